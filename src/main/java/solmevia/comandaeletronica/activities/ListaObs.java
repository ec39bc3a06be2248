/*
 * Shows a product's observation options as a checkable list plus a free-text extra note, and
 * returns the user's choices to the caller. The caller passes the full observation list under
 * "obss" and any previous note under "obsExtra"; ListaObsAdapter keeps the check state as rows are
 * tapped. Confirming returns RESULT_OK with the extra price, the checked and full lists and the
 * note, while Back asks for confirmation before returning RESULT_CANCELED.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaObsAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ProdutoObs;

import java.util.ArrayList;

public class ListaObs extends BaseActivity {
	private ListaObsAdapter adpt;
	private Button btnObsOk;
	private ListView lvwObs;
	private EditText txtObsExtra;
	private LinearLayout linearLayoutExtra;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.observacoes);

		linearLayoutExtra = (LinearLayout) findViewById(R.id.linearLayoutExtra);
		txtObsExtra = (EditText) findViewById(R.id.txtObsExtra);

		// Trata o botão de
		// confirmação do pedido de
		// preparo extra.
		btnObsOk = (Button) findViewById(R.id.btnObsOk);
		btnObsOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Fecho o pedido de
				// preparos e retorno os
				// valores para a tela de
				// pedido.
				Global.VibraTecla();
				Intent ret = new Intent();
				// These keys must match what ListaPedido.onActivityResult reads: valorExtra,
				// obsSelecionadas, obsTodas and obsExtra.
				ret.putExtra("valorExtra", adpt.getValorExtra());
				ret.putExtra("obsSelecionadas", adpt.getCheckedItems());
				ret.putExtra("obsTodas", adpt.getAllItems());
				ret.putExtra("obsExtra", txtObsExtra.getText().toString());
				setResult(RESULT_OK, ret);
				finish();

			}
		});

		lvwObs = (ListView) findViewById(R.id.lvwObs);
		lvwObs.setClickable(true);
		lvwObs.setItemsCanFocus(true);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			// A missing or empty list only hides the ListView; the adapter is still created with
			// that list, so the OK button always has an adapter to read from.
			ArrayList<ProdutoObs> arr = (ArrayList<ProdutoObs>) data.get("obss");
			if (data.get("obsExtra") != null) {
				txtObsExtra.setText((String) data.get("obsExtra"));
			}
			if (arr == null) {
				lvwObs.setVisibility(View.GONE);
			} else if (arr.size() == 0) {
				lvwObs.setVisibility(View.GONE);
			}
			adpt = new ListaObsAdapter(this, this.Click_Item, arr);
		} else {
			adpt = new ListaObsAdapter(this, this.Click_Item, null);
		}

		lvwObs.setAdapter(adpt);
	}

	@Override
	public void onBackPressed() {
		Global.VibraTecla();
		CancelarVenda();
	}

	private View.OnClickListener Click_Item = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Global.VibraTecla();
				// Mark toggles the tapped row in the adapter; an Excecao from it is caught and
				// nothing is shown.
				adpt.Mark(v);
			} catch (Excecao ex) {
			}
		}
	};

	private void CancelarVenda() {
		Dialogs.MostraPergunta(this,"Deseja cancelar este item?",new DialogInterface.OnClickListener() {                               
			public void onClick(DialogInterface dialog, int which) {
				// Only a positive answer closes the screen; any other button leaves the user on
				// the list.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

	}

}
