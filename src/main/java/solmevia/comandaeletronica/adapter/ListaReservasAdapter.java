/*
 * Supplies one row per reservation to an Android list. The constructor loads the whole list once
 * through ReservaDB with a name filter, and getView fills a reusable row layout from each Reserva.
 * The first call for a row inflates the layout and stores its child views in a ViewHolder kept as
 * the row's tag; later calls read that tag back. On every call the row's background, each data
 * field's text and the visibility of each optional caption and value pair are set again, so a
 * recycled row keeps nothing from the reservation it showed before. Colors and visibilities all
 * come from the Reserva.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class ListaReservasAdapter extends BaseAdapter {
	/**
	 * Filled once by the constructor. getCount, getItem, getReserva and getItemId all index it
	 * directly, so a list position is an index here. getListReserva hands out this same object, so
	 * whatever a caller does to it is what the adapter shows.
	 */
	private ArrayList<Reserva> listReserva;
	Activity context;
	private String filtroNome = "";

	/**
	 * Any exception from the query propagates out of the constructor, so no adapter exists without
	 * a loaded list.
	 */
	public ListaReservasAdapter(Activity context, String filtroNome, boolean pesquisaReservasVinculadas) throws Exception {
		this.context=context;
		this.filtroNome = filtroNome;

		ReservaDB cdb = new ReservaDB();
		// The name filter reaches ReservaDB as a field rather than an argument, so it is set
		// before GetReservas is called.
		cdb.FiltroNome = filtroNome;
        listReserva = cdb.GetReservas(pesquisaReservasVinculadas);
	}
	
	public int getCount() {
		return listReserva.size();
	}

	public Object getItem(int position) {
		return listReserva.get(position);
	}
	
	public Reserva getReserva(int position) {
		return listReserva.get(position);
	}

	public long getItemId(int position) {
		// Item ids are reservation ids, so an id stays tied to its reservation whatever its
		// position in the list.
		return listReserva.get(position).getIdReserva();
	}
	
	public ArrayList<Reserva> getListReserva() {
		return listReserva;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Caso seja a primeira vez é feito o inflate
		if (convertView == null) {
			// With a null root the inflater has no parent, so layout_ attributes on the row's root
			// element are not applied at this point.
			convertView = context.getLayoutInflater().inflate(R.layout.listareservasitem, null);

			// Configura o ViewHolder
			viewHolder = new ViewHolder();
			// Id do Reserva
			viewHolder.id = (TextView) convertView.findViewById(R.id.lblIdReserva);
			viewHolder.data = (TextView) convertView.findViewById(R.id.lblDataReserva);
			viewHolder.hora = (TextView) convertView.findViewById(R.id.lblHoraReserva);
			// Captio responsavel Reserva
            viewHolder.captionResponsavel = (TextView) convertView.findViewById(R.id.lblCaptionResponsavelReserva);
			// Cliente da Reserva
			viewHolder.cliente = (TextView) convertView.findViewById(R.id.lblClienteReserva);
            // responsavel da Reserva
            viewHolder.responsavel = (TextView) convertView.findViewById(R.id.lblResponsavelReserva);
			// Mesa da Reserva
			viewHolder.mesa = (TextView) convertView.findViewById(R.id.lblMesaReserva);
			// Número de pax
            viewHolder.captionNumeroPessoas = (TextView) convertView.findViewById(R.id.lblCaptioNumeroPessoas);
            viewHolder.numeroPessoas = (TextView) convertView.findViewById(
                    R.id.lblNumeroPessoas);
			// Captio da comanda associada
			viewHolder.captionComanda = (TextView) convertView.findViewById(R.id.lblCaptionComanda);
			// Número da comanda associada
            viewHolder.numeroComanda = (TextView) convertView.findViewById(R.id.lblNumeroComanda);
			// Status da comanda associada
			viewHolder.statusComanda = convertView.findViewById(R.id.statusComanda);
            // Número de pagamentos na reserva
            viewHolder.numeroPagamentos = (TextView) convertView.findViewById(R.id.lblNumeroPagamentos);
			// Atualiza as alterações
            convertView.setTag(viewHolder);

		} else {
			// Recupera o ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Recupera o Reserva para exibir
		Reserva r = getReserva(position);

        // Atualiza os dados do Reserva
        if (position % 2==0) {
            // Even positions take the reservation's par color and odd ones its impar color.
            // Position 0 uses getListColorPar and position 3 uses getListColorImpar. Both come
            // from the Reserva, so two rows of the same parity can still differ.
            convertView.setBackgroundResource(r.getListColorPar());
        } else {
            convertView.setBackgroundResource(r.getListColorImpar());
        }

		viewHolder.id.setText(Global.getString(r.getIdReserva()));
		// One timestamp fills two labels: day and month without the year, then 24-hour hours and
		// minutes.
		viewHolder.data.setText(Global.FormatDateTime(r.getDataHoraReserva(),"dd/MM"));
		viewHolder.hora.setText(Global.FormatDateTime(r.getDataHoraReserva(),"HH:mm"));
        viewHolder.responsavel.setText(r.getResponsavelNome());
		viewHolder.mesa.setText(r.getDescricaoMesa());
        // The "#0.00" pattern always prints two decimals and at least one integer digit. 4 becomes
        // 4.00 and 0.5 becomes 0.50, using the default locale's decimal separator.
        NumberFormat formatter = new DecimalFormat("#0.00");
        String nPess = formatter.format(r.getNumeroPessoas());
        viewHolder.numeroPessoas.setText(nPess);
        viewHolder.numeroComanda.setText(r.getNumeroComandasTexto());
        viewHolder.numeroPagamentos.setText(Global.getString(r.getNumeroPagamentos()));
        viewHolder.cliente.setText(r.getNomeClienteView());

		// Configura a visibilidade dos campos da Reserva
        viewHolder.captionResponsavel.setVisibility(r.getResponsavelVisibility());
        viewHolder.responsavel.setVisibility(r.getResponsavelVisibility());
        viewHolder.captionNumeroPessoas.setVisibility(r.getNumeroPessoasVisibility());
		viewHolder.numeroPessoas.setVisibility(r.getNumeroPessoasVisibility());
		viewHolder.captionComanda.setVisibility(r.getNumeroComandasVisibility());
		viewHolder.numeroComanda.setVisibility(r.getNumeroComandasVisibility());
		viewHolder.statusComanda.setVisibility(r.getIconePagamentoComandaVisibility());
        viewHolder.numeroPagamentos.setVisibility(r.getNumeroPagamentosVisibility());

		// Retorna o layout
		return convertView;
	}

	/**
	 * Caches the child views of one inflated row, so findViewById runs only when a row is inflated
	 * and not on every scroll.
	 */
	static class ViewHolder {
		protected TextView id;
		protected TextView data;
		protected TextView hora;
        protected TextView captionResponsavel;
        protected TextView cliente;
        protected TextView responsavel;
        protected TextView mesa;
        protected TextView captionNumeroPessoas;
        protected TextView numeroPessoas;
		protected TextView captionComanda;
		protected TextView numeroComanda;
		protected View statusComanda;
        protected TextView numeroPagamentos;
	}
}
