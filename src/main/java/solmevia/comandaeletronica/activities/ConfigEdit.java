/*
 * Lets an operator view and change the connection settings held in Global.getConfig(): server,
 * instance, port, database, user, password, device id and license server. It also opens the
 * UpdateApp screen. onCreate binds the eight text fields, fills them from the shared config
 * through LoadConfig, and wires three buttons. Saving and opening the update screen go through the
 * same key prompt: the typed value, parsed by Global.getInt, must equal Global.GetSenhaDiaria()
 * before anything is written or launched. Cancel closes the screen without touching the config.
 */
package solmevia.comandaeletronica.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;

public class ConfigEdit extends BaseActivity {

	/**
	 * Bound in onCreate and read by LoadConfig and SaveConfig, so they must be assigned before
	 * either of those runs.
	 */
	EditText txtDBServidor;
	EditText txtDBInstancia;
	EditText txtDBPorta;
	EditText txtDBName;
	EditText txtDBUsuario;
	EditText txtDBSenha;
	EditText txtConfigIdPda;
	EditText txtServidorLicencas;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configedit);

		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		this.txtDBServidor = (EditText) this.findViewById(R.id.txtConfigDBServer);
		this.txtDBInstancia = (EditText) this.findViewById(R.id.txtConfigInstance);
		this.txtDBPorta = (EditText) this.findViewById(R.id.txtConfigPort);
		this.txtDBName = (EditText) this.findViewById(R.id.txtConfigDBName);
		this.txtDBUsuario = (EditText) this.findViewById(R.id.txtConfigDBUser);
		this.txtDBSenha = (EditText) this.findViewById(R.id.txtConfigDBPassword);
		this.txtConfigIdPda = (EditText) this.findViewById(R.id.txtConfigNoPda);
		this.txtServidorLicencas = (EditText) this.findViewById(R.id.txtServidorLicencas);

		// Dismisses the soft keyboard for these fields, and the window mode set next keeps it
		// hidden when the screen opens instead of popping up on focus.
		inputMgr.hideSoftInputFromWindow(this.txtDBServidor.getWindowToken(), 0);
		inputMgr.hideSoftInputFromWindow(this.txtDBName.getWindowToken(), 0);
		inputMgr.hideSoftInputFromWindow(this.txtDBUsuario.getWindowToken(), 0);
		inputMgr.hideSoftInputFromWindow(this.txtDBSenha.getWindowToken(), 0);
		inputMgr.hideSoftInputFromWindow(this.txtConfigIdPda.getWindowToken(), 0);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Must come after the findViewById calls, because LoadConfig writes into these fields.
		this.LoadConfig();
		
		Button btnConfigSalvar = (Button) this.findViewById(R.id.btnConfigSalvar);
		btnConfigSalvar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				ConfigEdit.this.SaveConfig();
			}
		});

		Button btnConfigCancelar = (Button) this.findViewById(R.id.btnConfigCancelar);
		btnConfigCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				ConfigEdit.this.finish();
			}
		});

		Button btnConfigAtu = (Button) this.findViewById(R.id.btnConfigAtu);
		btnConfigAtu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				ConfigEdit.this.AbrirTelaAtualizacao();
			}
		});
	}

	/**
	 * Copies the shared config into the fields. IdPDA and ServidorLicencas go through
	 * Global.getString, and the rest are set from their stored strings.
	 */
	private void LoadConfig() {
		this.txtDBServidor.setText(Global.getConfig().StringConexaoSqlServerServer);
		this.txtDBInstancia.setText(Global.getConfig().InstanceName);
		this.txtDBPorta.setText(Global.getConfig().PortNumber);
		this.txtDBName.setText(Global.getConfig().StringConexaoSqlServerDatabase);
		this.txtDBUsuario.setText(Global.getConfig().StringConexaoSqlServerUsername);
		this.txtDBSenha.setText(Global.getConfig().StringConexaoSqlServerPassword);
		this.txtConfigIdPda.setText(Global.getString(Global.getConfig().IdPDA));
		this.txtServidorLicencas.setText(Global.getString(Global.getConfig().ServidorLicencas));
	}

	/**
	 * Only opens the key prompt. The config is overwritten only from the callback after the key
	 * matches, so cancelling or a wrong key leaves it unchanged.
	 */
	private void SaveConfig() {

		Dialogs.InputBox(this, "Informe a CHAVE:", new OnClickListenerPlus() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId, String inputText) {
				// Any other button, or null text, does nothing and leaves the screen open.
				if (buttonId == DialogInterface.BUTTON_POSITIVE && inputText != null) {
					if (Global.getInt(inputText) == Global.GetSenhaDiaria()) {
						// Every newline, tab and space is removed, not just those at the ends: '
						// srv 01' followed by a newline is stored as 'srv01'.
						Global.getConfig().StringConexaoSqlServerServer = ConfigEdit.this.txtDBServidor.getText().toString().replaceAll("[\\n\\t ]", "");
						Global.getConfig().InstanceName = ConfigEdit.this.txtDBInstancia.getText()
								.toString().replaceAll("[\\n\\t ]", "");
						Global.getConfig().PortNumber = ConfigEdit.this.txtDBPorta.getText().toString().replaceAll("[\\n\\t ]", "");
								
						Global.getConfig().StringConexaoSqlServerDatabase = ConfigEdit.this.txtDBName.getText().toString().replaceAll("[\\n\\t ]", "");
						Global.getConfig().StringConexaoSqlServerUsername = ConfigEdit.this.txtDBUsuario.getText().toString().replaceAll("[\\n\\t ]", "");
						Global.getConfig().StringConexaoSqlServerPassword = ConfigEdit.this.txtDBSenha.getText().toString().replaceAll("[\\n\\t ]", "");
						// IdPDA is stored as an int, parsed by Global.getInt from the stripped
						// text.
						Global.getConfig().IdPDA = Global.getInt(ConfigEdit.this.txtConfigIdPda.getText().toString().replaceAll("[\\n\\t ]", ""));
						Global.getConfig().ServidorLicencas = ConfigEdit.this.txtServidorLicencas.getText().toString().replaceAll("[\\n\\t ]", "");

						// Persists the shared config. It runs only after all eight values have
						// been assigned above.
						Global.ConfigSave();

						Global.VibraOK();
						ConfigEdit.this.finish();
					} else {
						// On a wrong key nothing is assigned: the error vibration plays, a message
						// is shown, and the screen stays open for another attempt.
						Global.VibraError();
						Dialogs.MostraMensagem(ConfigEdit.this, "Chave INVÁLIDA");
					}
				}
			}
		});

	}
	
	/**
	 * Uses the same key check as SaveConfig. On a match it starts UpdateApp and finishes this
	 * screen, which removes it from the back stack under the update screen.
	 */
	private void AbrirTelaAtualizacao() {

		Dialogs.InputBox(this, "Informe a CHAVE:", new OnClickListenerPlus() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId, String inputText) {
				if (buttonId == DialogInterface.BUTTON_POSITIVE && inputText != null) {
					if (Global.getInt(inputText) == Global.GetSenhaDiaria()) {
						Intent myIntent = new Intent(ConfigEdit.this, UpdateApp.class);
						ConfigEdit.this.startActivity(myIntent);
						
						Global.VibraOK();
						ConfigEdit.this.finish();
					} else {
						Global.VibraError();
						Dialogs.MostraMensagem(ConfigEdit.this, "Chave INVÁLIDA");
					}
				}
			}
		});

	}
}
