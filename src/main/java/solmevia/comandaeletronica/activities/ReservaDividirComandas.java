/*
 * Splits one reservation's items across several comandas, then asks the server to link the
 * reservation to all of them. The Reserva comes in through the launching Intent and fills the
 * header labels, and each comanda added through ReservaFacade gets its own zero-quantity copy of
 * every reservation item. Selecting a comanda shows its products, and tapping a product asks for a
 * whole-number quantity. Every change is followed by AtualizaTotalizadores, which compares the
 * reservation's pax total with the sum over all comandas. The link result reaches
 * onReceiveMessage, which either reports the error or finishes with RESULT_OK.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservaComandaProdutosAdapter;
import solmevia.comandaeletronica.adapter.ListaReservaComandasAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaItem;
import solmevia.comandaeletronica.uibl.ReservaFacade;

import java.text.SimpleDateFormat;

/**
 * Implements CustomHandlerListener so that ReservaFacade can deliver the result of the link
 * request in btnVincularComandas_Click back to this activity.
 */
public class ReservaDividirComandas extends BaseActivity implements
		CustomHandlerListener {

	/**
	 * Reservation being split, read once in onCreate; its items are the template for new comandas
	 * and the source of the original pax total.
	 */
	private Reserva reserva;
	/**
	 * Comanda last tapped in the list; btnDelComanda_Click acts only on it and resets it to null
	 * after a removal.
	 */
	private ReservaComanda comandaSelecionada = null;
	ListView lvwComandasProdutos;
	TextView tvMesa;
	TextView tvCaptionResponsavel;
	TextView tvResponsavel;
	TextView tvCliente;
	TextView tvData;
	TextView tvHora;
	TextView tvIDReserva;
	Button btnVoltar;
	Button btnVincularComandas;
	ListView lvwComandas;
	ImageButton btnAddComanda;
	ImageButton btnDelComanda;
	private ListaReservaComandasAdapter adpt;
	/**
	 * Replaced with a new adapter each time a comanda is selected, so it always reflects the
	 * comanda currently shown in lvwComandasProdutos.
	 */
	private ListaReservaComandaProdutosAdapter adptProdutosComanda;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reservadividircomandas);

		// The launching Intent must carry a Reserva under the key RESERVA, since every header
		// field below reads from it.
		this.reserva = getIntent().getExtras().getParcelable("RESERVA");

		tvIDReserva = (TextView) findViewById(R.id.lblIdReserva);
		tvIDReserva.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvIDReserva.setTypeface(null, Typeface.BOLD);
		tvIDReserva.setText(String.valueOf(reserva.getIdReserva()));

		tvMesa = (TextView) findViewById(R.id.lblEditMesaReserva);
		tvMesa.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvMesa.setTypeface(null, Typeface.BOLD);
		tvMesa.setText(reserva.getDescricaoMesa());

		tvCaptionResponsavel = (TextView) findViewById(R.id.lblEditCaptionResponsavelReserva);
		tvResponsavel = (TextView) findViewById(R.id.lblEditResponsavelReserva);
		tvResponsavel.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvResponsavel.setTypeface(null, Typeface.BOLD);
		tvResponsavel.setText(reserva.getResponsavelNome());

		tvCliente = (TextView) findViewById(R.id.lblEditClienteReserva);
		tvCliente.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvCliente.setTypeface(null, Typeface.BOLD);
		tvCliente.setText(reserva.getCliente().Nome);

		tvData = (TextView) findViewById(R.id.lblEditDataReserva);
		tvData.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvData.setTypeface(null, Typeface.BOLD);
		tvData.setText(new SimpleDateFormat("dd/MM").format(reserva
				.getDataHoraReserva()));

		tvHora = (TextView) findViewById(R.id.lblEditHoraReserva);
		tvHora.setTextColor(this.getResources().getColor(R.color.WHITE));
		tvHora.setTypeface(null, Typeface.BOLD);
		tvHora.setText(new SimpleDateFormat("HH:mm").format(reserva
				.getDataHoraReserva()));

		// A null or blank table description hides the table label instead of showing an empty
		// field.
		if (reserva.getDescricaoMesa() == null
				|| reserva.getDescricaoMesa().trim().equals("")) {
			tvMesa.setVisibility(View.GONE);
		}

		// Caption and value are hidden together, so no "responsible" caption is left without a
		// name.
		if (reserva.getResponsavelNome() == null
				|| reserva.getResponsavelNome().trim().equals("")) {
			tvCaptionResponsavel.setVisibility(View.GONE);
			tvResponsavel.setVisibility(View.GONE);
		}

		btnAddComanda = (ImageButton) findViewById(R.id.btnAddComanda);
		btnAddComanda.setOnClickListener(btnAddComanda_Click);
		btnDelComanda = (ImageButton) findViewById(R.id.btnDelComanda);
		btnDelComanda.setOnClickListener(btnDelComanda_Click);
		btnVoltar = (Button) findViewById(R.id.btnCancelarDivisao);
		btnVoltar.setOnClickListener(btnCancelar_Click);
		btnVincularComandas = (Button) findViewById(R.id.btnVincularComandaDivisao);
		btnVincularComandas.setOnClickListener(btnVincularComandas_Click);

		// A failure while building the lists is shown through Dialogs.MostraMensagemErro, and
		// onCreate carries on to the totals.
		try {
			this.lvwComandas = (ListView) findViewById(R.id.lvwListaComandasDivididas);
			adpt = new ListaReservaComandasAdapter(this);
			this.lvwComandas.setAdapter(adpt);
			this.lvwComandas.setOnItemClickListener(Comanda_Click);

			this.lvwComandasProdutos = (ListView) findViewById(R.id.lvwListaProdutoComandasDivididas);
			// Stays hidden until Comanda_Click has a comanda whose products it can show.
			this.lvwComandasProdutos.setVisibility(View.GONE);

		} catch (Exception e1) {
			Dialogs.MostraMensagemErro(this, e1);
		}

		// Fills both pax counters once, so they show before any edit.
		AtualizaTotalizadores();

	}

	/**
	 * Evento para selecao de uma comanda dentro da lista de comandas vinculadas
	 * a reserva.
	 */
	private AdapterView.OnItemClickListener Comanda_Click = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Global.VibraTecla();
			// Marks the row in the adapter, keeps the comanda for the delete button and builds a
			// fresh product adapter bound to it.
			adpt.SelectItem(position);
			ReservaComanda rc = adpt.getComanda(position);
			comandaSelecionada = rc;
			adptProdutosComanda = new ListaReservaComandaProdutosAdapter(
					ReservaDividirComandas.this, rc);
			lvwComandasProdutos.setAdapter(adptProdutosComanda);
			lvwComandasProdutos.setVisibility(View.VISIBLE);
			lvwComandasProdutos.setOnItemClickListener(reservaProduto_Click);
			((BaseAdapter) lvwComandas.getAdapter()).notifyDataSetChanged();

		}
	};

	private View.OnClickListener btnAddComanda_Click = new View.OnClickListener() {

		public void onClick(View v) {

			/**
			 * Ao incluir uma nova comanda aberta para a reserva, sera chamada
			 * uma funcao da camada UIBL que ira solicitar ao servidor um
			 * numero disponivel de sequencia de comanda para o app.
			 */

			Global.VibraTecla();

			/*
			 * Obtem funcao na camada UIBL para obter um novo numero de
			 * comanda (N_Comanda)
			 */
			ReservaFacade resFacade = new ReservaFacade(
					ReservaDividirComandas.this);
			// The callback receives no number; on success the new comanda is read from
			// Global.MesaAtual, and if that is null nothing is added.
			resFacade
					.SolictaNumeroComanda(new CustomHandlerListener() {

						public void onReceiveMessage(
								CustomMessageHandler message) {
							if (message.HasError()) {
								Global.VibraError();
								Dialogs.MostraMensagem(
										ReservaDividirComandas.this,
										message.Error.Mensagem);
							} else {
								/*
								 * Caso o numero da comanda tenha obtida com
								 * sucesso a partir do servidor entao recupera da
								 * variavel global de sessao
								 * Global.MesaAtual.getComanda() e exibe para o
								 * usuario a nova comanda.
								 */

								if (Global.MesaAtual.getComanda() != null) {
									Comanda c = Global.MesaAtual.getComanda();
									ReservaComanda rc = new ReservaComanda();
									rc.setComanda(c);

									ReservaItem novo;
									for (ReservaItem ri : reserva
											.getItensReserva()) {
										// Each copy keeps the product and reservation ids, so the
										// comanda item stays tied to the reservation line it came
										// from.
										novo = new ReservaItem();

										novo.setDescricaoProduto(ri
												.getDescricaoProduto());
										novo.setIDProduto(ri.getIDProduto());
										novo.setIDReserva(ri.getIDReserva());
										novo.setIDReservaProduto(ri
												.getIDReservaProduto());
										// Copies start at zero and keep the same maximum, so a new
										// comanda adds 0 to the comanda total until quantities are
										// typed in.
										novo.setQuantidade(0.0d);
										novo.setQuantidadeMaximaPermitida(ri
												.getQuantidadeMaximaPermitida());

										rc.AddItem(novo);
									}

									adpt.AddComanda(rc);

									// Setting the adapter again makes the list reload its rows, so
									// the added comanda appears.
									lvwComandas.setAdapter(adpt);
									lvwComandas
											.setOnItemClickListener(Comanda_Click);
								}

							}
						}
					});

		}
	};

	private View.OnClickListener btnCancelar_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Global.VibraTecla();
			// Returns RESULT_CANCELED and discards every comanda built here; nothing has been sent
			// to the server.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private View.OnClickListener btnDelComanda_Click = new View.OnClickListener() {
		public void onClick(View v) {

			Global.VibraTecla();
			// Without a selected comanda the button does nothing; with one, removal waits for the
			// positive answer in the confirmation.
			if (comandaSelecionada != null) {
				Dialogs.MostraPergunta(ReservaDividirComandas.this,
						"Deseja retirar a comanda "
								+ comandaSelecionada.getComanda().no_comanda
								+ " da divisão?",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {

									adpt.DelComanda(comandaSelecionada);
									// Clearing the selection and hiding the product list keeps the
									// removed comanda's items from being edited.
									comandaSelecionada = null;
									lvwComandasProdutos
											.setVisibility(View.GONE);
									((BaseAdapter) lvwComandas.getAdapter())
											.notifyDataSetChanged();// Refrescando
									// a lista de
									// comandas
									AtualizaTotalizadores();
								}
							}
						});
			}

		}
	};

	private AdapterView.OnItemClickListener reservaProduto_Click = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			Global.VibraTecla();
			// Seleciona o item da reserva
			final ReservaItem reservaItem = (ReservaItem) adptProdutosComanda.getItem(position);

			// Closes any open wait dialog before the quantity input box is shown.
			Dialogs.FechaAguarde();

			Dialogs.InputBox(ReservaDividirComandas.this,
					"Informe a quantidade", new OnClickListenerPlus() {

						public void onClick(DialogInterface dialog,
								int buttonId, String inputText) {
							if (buttonId == DialogInterface.BUTTON_POSITIVE) {
								// Commas become dots so a decimal comma is read, e.g. "2,5"
								// becomes 2.5.
								double ret = Global.getDouble(inputText.replace(
										",", "."));
								// Only non-negative whole numbers pass: "3" gives 3.0 and is
								// accepted, while 2.5 (floor 2) and -1 are rejected with a toast
								// and no change.
								if (ret < 0 || Math.floor(ret) != ret) {
									Toast.makeText(ReservaDividirComandas.this,
											"Quantidade inválida.",
											Toast.LENGTH_LONG).show();
									return;
								}

								// When the item's maximum check fails, the quantity is left
								// unchanged and an error message is shown.
								if (!reservaItem.ValidarQuantidadeMaxima(ret)) {
									Global.VibraError();
									Dialogs.MostraMensagem(
											ReservaDividirComandas.this,
											"Quantidade máxima para venda foi excedida!");
								} else {
									Double qtd = Global.Round(ret, 3);
									reservaItem.setQuantidade(qtd);
									((BaseAdapter) lvwComandas.getAdapter())
									.notifyDataSetChanged();
									((BaseAdapter) lvwComandasProdutos
											.getAdapter()).notifyDataSetChanged();
									// Both lists are notified and the totals recomputed, so the
									// rows and the pax counters show the new quantity.
									AtualizaTotalizadores();
								}
							}

						}
					});
		}
	};

	/**
	 * Recomputes the two pax counters from scratch on each call: the sum of the reservation's item
	 * quantities and the sum of item quantities over every comanda in adpt. With reservation items
	 * 4 and 2 (6.0) and comandas holding 3 and 2 (5.0), the comanda counter turns yellow; once it
	 * also reaches 6.0 it turns white.
	 */
	private void AtualizaTotalizadores() {
		double geralOriginal = 0.0d;
		double geralComandas = 0.0d;

		TextView tGeralOriginal = (TextView) findViewById(R.id.txtContadorGeralPaxs);
		TextView tGeralComandas = (TextView) findViewById(R.id.txtContadorGeralPaxsComandas);

		for (ReservaItem ri : this.reserva.getItensReserva()) {
			geralOriginal += ri.getQuantidade();
		}

		for (ReservaComanda c : adpt.getListComandas()) {
			for (ReservaItem ri : c.getItensReserva()) {
				geralComandas += ri.getQuantidade();
			}
		}

		tGeralOriginal.setText("Reserva Paxs: " + geralOriginal);
		tGeralComandas.setText("Comandas Paxs: " + geralComandas);

		// Exact double comparison; it works because accepted quantities are whole numbers.
		if (geralComandas != geralOriginal) {
			tGeralComandas.setTextColor(Color.YELLOW);
		} else {
			tGeralComandas.setTextColor(Color.WHITE);
		}

	}

	private View.OnClickListener btnVincularComandas_Click = new View.OnClickListener() {
		public void onClick(View v) {

			Global.VibraTecla();

			ReservaFacade resFacade = new ReservaFacade(
					ReservaDividirComandas.this);
			// Registers this activity so that the facade's result reaches onReceiveMessage.
			resFacade
					.AddHandllerListener(ReservaDividirComandas.this);
			// Sends the reservation together with every comanda currently in the adapter's list,
			// including those whose quantities are all zero.
			resFacade.VinculaReservaVariasComandas(
					ReservaDividirComandas.this.reserva,
					ReservaDividirComandas.this.adpt.getListComandas());

		}
	};

	/**
	 * Handles the link result. An error vibrates, shows the message and closes the wait dialog
	 * while keeping the screen open for another try. Success shows the server message and closes
	 * with RESULT_OK. A message with neither an error nor Success set changes nothing.
	 */
	public void onReceiveMessage(CustomMessageHandler message) {

		if (message.HasError()) {
			Global.VibraError();
			Dialogs.MostraMensagem(ReservaDividirComandas.this,
					message.Error.Mensagem);
			Dialogs.FechaAguarde();
		} else if (message.Success) {
			Toast.makeText(this, message.Message, Toast.LENGTH_SHORT).show();
			Global.VibraOK();
			this.setResult(RESULT_OK);
			this.finish();
		}

	}
}
