/*
 * Lists the items of one reservation as quantity and product description. At first it shows the
 * Reserva's own item list. ReloadProdutos replaces that list with a fresh query by the
 * reservation's id. Rows are recycled through a ViewHolder tag. Zero-quantity items get a red
 * gradient and yellow text, and the rest get white text on alternating selectors.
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
import solmevia.comandaeletronica.data.ReservaItem;

import java.util.List;

public class ListaReservasProdutosAdapter extends BaseAdapter {
	private List<ReservaItem> listReservaProdutos;
	Activity context;
	/**
	 * Kept so that ReloadProdutos can query again by this reservation's id.
	 */
	private Reserva _reserva = null;
	
	public ListaReservasProdutosAdapter(Activity context, Reserva reserva) {
		this.context=context;
		_reserva = reserva;
		listReservaProdutos = reserva.getItensReserva();

	}
	
	/**
	 * Only swaps the list; it does not call notifyDataSetChanged, so the list view draws the new
	 * rows only after that is called. If the query throws, the assignment never happens and the
	 * old list stays.
	 */
	public void ReloadProdutos() throws Exception {
		listReservaProdutos = new ReservaDB().GetProdutosReserva(_reserva.getIdReserva());
	}
	
	public int getCount() {
		return listReservaProdutos.size();
	}

	public Object getItem(int position) {
		return listReservaProdutos.get(position);
	}
	
	public ReservaItem getReservaProduto(int position) {
		return listReservaProdutos.get(position);
	}

	public long getItemId(int position) {
		// The id is the reservation-item id, not the position.
		return listReservaProdutos.get(position).getIDReservaProduto();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Caso seja a primeira vez é feito o inflate
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.listareservasprodutos, null);

			// Configura o ViewHolder
			viewHolder = new ViewHolder();
			viewHolder.quantidade= (TextView) convertView.findViewById(R.id.lblQuantidade);
			viewHolder.descricao = (TextView) convertView.findViewById(R.id.lblDescricao);
			viewHolder.X = (TextView) convertView.findViewById(R.id.lblX);
			// Atualiza as alterações
			convertView.setTag(viewHolder);

		} else {
			// Recupera o ViewHolder
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Recupera o produto da Reserva para exibir
		ReservaItem r = getReservaProduto(position);

		viewHolder.quantidade.setText(Global.getString(r.getQuantidade()));
		viewHolder.descricao.setText(r.getDescricaoProduto());
			
		// Both branches set all three text colors and the background, so a recycled row that
		// changes state keeps no old colors. An item with quantity 0 gets grad_red and yellow
		// text. An item with quantity 2 at position 3 gets selector2 and white text.
		if (r.getQuantidade() == 0) {
			convertView.setBackgroundResource(R.drawable.grad_red);
			viewHolder.quantidade.setTextColor(context.getResources().getColor(R.color.YELLOW));
			viewHolder.descricao.setTextColor(context.getResources().getColor(R.color.YELLOW));
			viewHolder.X.setTextColor(context.getResources().getColor(R.color.YELLOW));
		} else {
			viewHolder.quantidade.setTextColor(context.getResources().getColor(R.color.WHITE));
			viewHolder.descricao.setTextColor(context.getResources().getColor(R.color.WHITE));
			viewHolder.X.setTextColor(context.getResources().getColor(R.color.WHITE));
			if (position % 2==0) {
				convertView.setBackgroundResource(R.drawable.selector1);
			} else {
				convertView.setBackgroundResource(R.drawable.selector2);
			}
		}

		// Retorna o layout
		return convertView;
	}

	static class ViewHolder {
		protected TextView quantidade;
		protected TextView descricao;	
		/**
		 * Holds the separator label between quantity and description; its color follows the other
		 * two labels.
		 */
		protected TextView X;		
	}
}
