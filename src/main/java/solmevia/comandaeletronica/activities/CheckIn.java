package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservasAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.uibl.ReservaFacade;
import solmevia.comandaeletronica.uibl.SearchParameterizedThread;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Check-in screen (profile CheckIn): today's reservations, searched by name or reservation id,
 * either those still without a comanda or those already linked (btnConsumidas switches). A tap
 * opens the reservation in ReservaEdit; the list reloads when it comes back with RESULT_OK.
 */
public class CheckIn extends BaseActivity {
	private ListView lvwListaReservas;
	private EditText txtPesquisaReserva;
	private TextView txtDataHoraAtual, txtTotalLugares;
	private Button btnConsumidas;
	private ListaReservasAdapter adpt;
	/**
	 * false lists reservations still without a comanda, true those already linked; btnConsumidas
	 * flips it and reloads.
	 */
	private boolean pesquisaReservasVinculadas = false;
	/**
	 * Created on the main thread, so the posted search runs there after the current event and may
	 * touch the views.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin);

		txtDataHoraAtual = (TextView) findViewById(R.id.txtDataHoraAtual);
		txtTotalLugares = (TextView) findViewById(R.id.txtTotalLugares);
		txtPesquisaReserva = (EditText) findViewById(R.id.txtPesquisaReserva);

		lvwListaReservas = (ListView) findViewById(R.id.lvwListaReservas);
		lvwListaReservas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// adpt is set by the search job, and the list only has rows to tap once that job
				// has set an adapter.
				Reserva r = adpt.getReserva(position);
				try {
					// ReservaEdit lists the products the reservation carries
					r.setItensReserva(new ReservaDB().GetProdutosReserva(r.getIdReserva()));
				} catch (Exception e) {
					Dialogs.MostraMensagemErro(CheckIn.this, e);
					// A reservation whose items cannot be read is not opened.
					return;
				}
				ReservaFacade rf = new ReservaFacade(CheckIn.this);
				rf.MostraDetalhesReserva(r);
			}
		});

		btnConsumidas = (Button) findViewById(R.id.btnConsumidas);
		btnConsumidas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				// Every press flips the choice and reloads at once, so the list always matches the
				// button's caption.
				pesquisaReservasVinculadas = !pesquisaReservasVinculadas;
				Pesquisa();
			}
		});

		Button btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				Pesquisa();
			}
		});

		Button btnPesquisarReserva = (Button) findViewById(R.id.btnPesquisarReserva);
		btnPesquisarReserva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				Pesquisa();
			}
		});

		Pesquisa();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a result for the reservaedit request with RESULT_OK reloads; a cancelled edit keeps
		// the list as it is.
		if (requestCode == R.layout.reservaedit && resultCode == RESULT_OK)
			Pesquisa();
	}

	/**
	 * Reloads the list with the typed filter and the linked/unlinked choice, and the header with
	 * the date, time and total seats. The search runs as a job posted to the screen's handler.
	 */
	private void Pesquisa() {
		// The button names the list it switches to.
		btnConsumidas.setText(pesquisaReservasVinculadas ? "Pendentes" : "Vinculadas");

		// The flag is handed over as _param when the job is built, and the filter is set before
		// posting. The job therefore uses the values from the moment of the press, not from when
		// it runs.
		SearchParameterizedThread pesquisa = new SearchParameterizedThread(pesquisaReservasVinculadas) {
			@Override
			public void run() {
				try {
					txtDataHoraAtual.setText(Global.FormatDateTime(new Date(), "dd/MM/yyyy HH:mm"));
					// "#0" shows the total with no decimal places.
					txtTotalLugares.setText("Lugares: " + new DecimalFormat("#0").format(new ReservaDB().GetNumeroTotalLugares()));

					set_listaReservasAdapter(new ListaReservasAdapter(CheckIn.this, get_filtro(), (Boolean) _param));
					adpt = get_listaReservasAdapter();
					lvwListaReservas.setAdapter(adpt);
				} catch (Exception e) {
					// An error here leaves the previous adapter on the list, though the header may
					// already show the new date.
					Dialogs.MostraMensagemErro(CheckIn.this, e);
				}
			}
		};
		pesquisa.set_filtro(txtPesquisaReserva.getText().toString().trim());
		handler.post(pesquisa);
	}
}
