/*
 * Lets the user pick an open comanda of the current table, or open a new one, and hands the choice
 * back to the calling activity. onCreate fills a table header from Global.MesaAtual or
 * ComandaFacade.NoMesa, wires the two buttons and builds the list adapter for
 * ComandaFacade.IdMesa. A row click stores the chosen Comanda in the static
 * ComandaFacade.ComandaSelecionada and finishes with RESULT_OK, so the caller reads the choice
 * from that field rather than from an Intent. The new-comanda button runs the table's operation
 * check first and, once it answers, asks ComandaFacade to create the comanda and reloads the list
 * on success.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaComandaAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.uibl.ComandaFacade;

public class ListaComandas extends BaseActivity {

	private boolean _isLargeScreen = false;

	/**
	 * OnComandaClick reads the clicked Comanda from this adapter by position, so it must be the
	 * adapter currently set on the list; PopulateListView2 replaces it on every call.
	 */
	private ListaComandaAdapter adpt;

	/**
	 * One listener serves both the ListView and the adapter's own _OnClickListener hook, so either
	 * path ends in OnComandaClick with the row position.
	 */
	private AdapterView.OnItemClickListener comandaItem_Click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			OnComandaClick(position);
		}
	};

	private Button btnNovaComanda, btnCancelar;
	private LinearLayout layMesaDetalhes;
	private TextView titulo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listacomandas);

		_isLargeScreen = true;

		layMesaDetalhes = (LinearLayout) findViewById(R.id.layDetalheMesa);

		// Three header cases: a selected table shows its number and description; with no table but
		// ComandaFacade.NoMesa of 0 or less, only that number is shown (e.g. "Mesa 0") and the
		// description is hidden; otherwise the whole header is hidden.
		if (Global.MesaAtual != null) {
			// Exibe informações da mesa (MESA INDIVIDUAL)
			layMesaDetalhes.setVisibility(View.VISIBLE);
			TextView tvCaptionMesa = (TextView) findViewById(R.id.lblMesaCaption);
			TextView tvDescricaoMesa = (TextView) findViewById(R.id.lblMesaDescricao);
			tvCaptionMesa.setText("Mesa " + Global.MesaAtual.NoMesa);
			tvDescricaoMesa.setText(Global.MesaAtual.Descricao);
		} else if (ComandaFacade.NoMesa <= 0) {
			// Exibe informações da mesa (MESA AVULSA)
			layMesaDetalhes.setVisibility(View.VISIBLE);
			TextView tvCaptionMesa = (TextView) findViewById(R.id.lblMesaCaption);
			TextView tvDescricaoMesa = (TextView) findViewById(R.id.lblMesaDescricao);
			tvCaptionMesa.setText("Mesa " + ComandaFacade.NoMesa);
			tvDescricaoMesa.setVisibility(View.GONE);
		} else {
			layMesaDetalhes.setVisibility(View.GONE);
		}

		// Nova Comanda
		btnNovaComanda = (Button) findViewById(R.id.btnNovaComanda);
		btnNovaComanda.setOnClickListener(btnNovaComanda_Click);

		// Cancelar
		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(btnCancelar_Click);

		PopulateListView2();
	}

	private void PopulateListView2() {
		ListView list = (ListView) findViewById(R.id.lvwListaComandas);
		// A new adapter is built on each call, which is how a successful NovaComanda makes the new
		// comanda appear.
		adpt = new ListaComandaAdapter(this, ComandaFacade.IdMesa);
		adpt._OnClickListener = comandaItem_Click;
		list.setAdapter(adpt);
		list.setOnItemClickListener(comandaItem_Click);
	}

	public void OnComandaClick(int position) {
		Global.VibraTecla();
		ComandaFacade.ComandaSelecionada = (Comanda) this.adpt.getItem(position);
		// The pick is an existing comanda, so the just-created flag is cleared before returning.
		ComandaFacade.RecemCriada = false;

		setResult(Activity.RESULT_OK);
		finish();
	}

	/* ###################### MENU ###################### */
	private final int NOVA_COMANDA = Menu.FIRST;
	private final int CANCELAR = Menu.FIRST + 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case NOVA_COMANDA:
			break;
		case CANCELAR:
			break;
		default:
			// Ids other than the two menu constants return false so default menu handling goes on.
			ret = false;
			break;
		}
		return ret;
	}

	/* ###################### Botões ###################### */

	/**
	 * Botão Nova Comanda
	 */
	private View.OnClickListener btnNovaComanda_Click = new View.OnClickListener() {
		public void onClick(View v) {

			Global.VibraTecla();

			// Método que chama o validar Operação que irá em Mesa e verificará o modo de operação da mesa
			Global.MesaAtual.ValidarOperacao(ListaComandas.this, new Handler(new Handler.Callback() {

				@Override
				public boolean handleMessage(Message message) {

					if (message.what == 1) { // Identifica o método que enviou a mensagem

						ComandaFacade cf = new ComandaFacade();

						cf.AddHandllerListener(new CustomHandlerListener() {

							public void onReceiveMessage(CustomMessageHandler message) {
								// The facade answers through this listener: success rebuilds the
								// list; otherwise the error text is shown, or else a plain message
								// if there is one.
								if (message.Success) {
									ListaComandas.this.PopulateListView2();
								} else if (message.HasError()) {
									Dialogs.MostraMensagem(ListaComandas.this, message.Error.Mensagem);
								} else if (message.HasMessage()) {
									Dialogs.MostraMensagem(ListaComandas.this, message.Message);
								}
							}
						});

						ComandaFacade.RecemCriada = false;
						// The facade gets this activity both as its context and as the list
						// activity before NovaComanda is called.
						cf.context = ListaComandas.this;
						cf.activityListaComanda = ListaComandas.this;
						cf.NovaComanda();
					}

					return false;
				}
			}));
		}
	};

	/**
	 * Botão Cancelar
	 */
	private View.OnClickListener btnCancelar_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Global.VibraTecla();

			// Cancel returns RESULT_CANCELED without touching ComandaFacade.ComandaSelecionada.
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};

}
