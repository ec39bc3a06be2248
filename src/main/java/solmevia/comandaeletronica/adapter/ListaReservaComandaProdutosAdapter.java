/*
 * Lists the items of one reservation comanda, with each row showing the quantity and the product
 * description. Rows come from the list given by getItensReserva on the ReservaComanda passed to
 * the constructor or to ReloadProdutos. getView reads them by position from that list.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaItem;

import java.util.List;

public class ListaReservaComandaProdutosAdapter extends BaseAdapter {
	
	
	Activity context;

	private ReservaComanda reservaComanda = null;
	private List<ReservaItem> listReservaProdutos; 
	
	public ListaReservaComandaProdutosAdapter(Activity context, ReservaComanda comanda) { 
		this.context = context;
		reservaComanda = comanda;
		// The row count, the items and the row ids all come from this list.
		listReservaProdutos = reservaComanda.getItensReserva();		
	}
	
	/**
	 * Only swaps the comanda and its item list; nothing here asks the view to redraw.
	 */
	public void ReloadProdutos(ReservaComanda comanda) throws Exception {
		reservaComanda = comanda;		
		listReservaProdutos = reservaComanda.getItensReserva();
	}
	
	@Override
	public int getCount() {
		return listReservaProdutos.size();		
	}

	@Override
	public Object getItem(int position) {
		return listReservaProdutos.get(position);
	}
	
	public ReservaItem getReservaProduto(int position) {
		return listReservaProdutos.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row id is the reservation item's own id.
		return listReservaProdutos.get(position).getIDReservaProduto();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		
		// Views are inflated and looked up only for new rows. Recycled rows reuse the ViewHolder
		// kept in their tag.
		if (rowView == null) {
		    final LayoutInflater inflater = this.context.getLayoutInflater();		
		    rowView = inflater.inflate(R.layout.listareservascomandaprodutos, null);
		    		    
		    viewHolder = new ViewHolder();
		    viewHolder.quantidade = (TextView) rowView.findViewById(R.id.lblQuantidadeProdutoComandaReserva);
		    viewHolder.descricao = (TextView) rowView.findViewById(R.id.lblDescricaoProdutoComandaReserva);		    
			rowView.setTag(viewHolder);
		}
		else { 
			viewHolder = (ViewHolder) rowView.getTag();
		}
		
		ReservaItem r = getReservaProduto(position);
		// The quantity is converted to text through Global.getString before it is shown.
		viewHolder.quantidade.setText(Global.getString(r.getQuantidade()));
		viewHolder.descricao.setText(r.getDescricaoProduto());
		
		return rowView;
	}
	
	
	static class ViewHolder {
		protected TextView descricao;
		protected TextView quantidade;		
	}
}
