/*
 * Saves a new client from the form, with a person/company radio that switches the document
 * captions. onCreate binds the views and listeners, then sets the captions once before any input.
 * Save checks the name, saves the client and sends back the new id. A failed save keeps the form
 * and its input on screen behind an error dialog.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ClienteDB;

/**
 * New client form: saves the client with ClienteDB.SalvarCliente and returns it as "IdCliente"
 * (int) and "Nome" with RESULT_OK. Cancel finishes with no data.
 */
public class CadastrarCliente extends BaseActivity {
	private RadioButton chkPessoaFisica;
	private TextView lblDocumento, lblRGIE;
	private EditText txtNomeCliente, txtDocumento, txtRgIE, txtFone;
	private Button btnSalvarCliente, btnCancelarCliente;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cadastrarcliente);

		chkPessoaFisica = (RadioButton) findViewById(R.id.chkPessoaFisica);
		lblDocumento = (TextView) findViewById(R.id.lblDocumento);
		lblRGIE = (TextView) findViewById(R.id.lblRGIE);
		txtNomeCliente = (EditText) findViewById(R.id.txtNomeCliente);
		txtDocumento = (EditText) findViewById(R.id.txtDocumento);
		txtRgIE = (EditText) findViewById(R.id.txtRgIE);
		txtFone = (EditText) findViewById(R.id.txtFone);

		btnSalvarCliente = (Button) findViewById(R.id.btnSalvarCliente);
		btnSalvarCliente.setOnClickListener(btnSalvarCliente_Click);

		btnCancelarCliente = (Button) findViewById(R.id.btnCancelarCliente);
		btnCancelarCliente.setOnClickListener(btnCancelarCliente_Click);

		chkPessoaFisica.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AtualizaTipoPessoa();
			}
		});
		// setChecked fires the listener only when the state changes, so the explicit
		// AtualizaTipoPessoa call below makes sure the captions are set even when the layout
		// already had the radio checked.
		chkPessoaFisica.setChecked(true);
		AtualizaTipoPessoa();
	}

	// The document captions follow the person type: CPF/RG for a person, CNPJ/IE for a company.
	private void AtualizaTipoPessoa() {
		if (chkPessoaFisica.isChecked()) {
			lblDocumento.setText("CPF:");
			lblRGIE.setText("RG:");
		} else {
			lblDocumento.setText("CNPJ:");
			lblRGIE.setText("IE:");
		}
	}

	private View.OnClickListener btnSalvarCliente_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			// The name is trimmed first, so a name of only spaces counts as empty and fails the
			// check below. The trimmed name is also what goes back in "Nome".
			String Nome = txtNomeCliente.getText().toString().trim();
			try {
				if (Nome.equals(""))
					throw new Excecao("Informe o nome do cliente!");

				ClienteDB cliDB = new ClienteDB();
				// The radio state is passed as the person/company flag, followed by name, phone,
				// document and RG/IE, each trimmed. The int this returns is the id handed back to
				// the caller.
				int IdCliente = cliDB.SalvarCliente(chkPessoaFisica.isChecked(), Nome,
						txtFone.getText().toString().trim(), txtDocumento.getText().toString().trim(),
						txtRgIE.getText().toString().trim());

				Intent ret = new Intent();
				ret.putExtra("IdCliente", IdCliente);
				ret.putExtra("Nome", Nome);

				// The result has to be set before finish, or the caller would see the default
				// RESULT_CANCELED.
				setResult(RESULT_OK, ret);
				finish();
			} catch (Exception e) {
				// Any failure, including the empty-name Excecao, only shows the error dialog. The
				// screen stays open with its input, so the user can correct it and save again.
				Dialogs.MostraMensagemErro(CadastrarCliente.this, e);
			}
		}
	};

	private View.OnClickListener btnCancelarCliente_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			setResult(RESULT_CANCELED);
			finish();
		}
	};
}
