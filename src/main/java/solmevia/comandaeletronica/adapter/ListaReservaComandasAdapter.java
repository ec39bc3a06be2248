/*
 * Keeps the comandas of a reservation and shows each one as its number and head count, with at
 * most one highlighted row. Comandas are matched by no_comanda when they are added or removed.
 * selectedItem holds the highlighted position, -1 for none, and AddComanda and DelComanda adjust
 * it as rows move. getView checks the selection each time it binds a row.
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

import java.util.ArrayList;
import java.util.List;

public class ListaReservaComandasAdapter extends BaseAdapter{

	private List<ReservaComanda> listComandas = new ArrayList<ReservaComanda>();
	/**
	 * Position of the highlighted row, where -1 means none. It stores a position, not a comanda,
	 * so it has to move whenever rows shift.
	 */
	private int selectedItem = -1;
	Activity context;

	public ListaReservaComandasAdapter(Activity context) throws Exception {
		this.context = context;
	}

	public List<ReservaComanda> getListComandas(){
		return listComandas;
	}

	/**
	 * Only stores the index, with no range check. The highlight appears when the rows are next
	 * bound.
	 */
	public void SelectItem(int index){
		selectedItem = index;
	}

	/**
	 * Removes the first comanda with the same no_comanda and, when one is found, clears the
	 * selection whichever row was highlighted. When nothing matches, the list and the selection
	 * stay as they are.
	 */
	public void DelComanda(ReservaComanda comanda){
		ReservaComanda r = null;

		for (ReservaComanda rcTemp: listComandas){
			boolean find = (rcTemp.getComanda().no_comanda == comanda.getComanda().no_comanda);

			if (find){
				r = rcTemp;
				selectedItem = -1;
				break;
			}
		}

		if (r != null){ 
			listComandas.remove(r);			
		}
	}

	/**
	 * Ignores a comanda whose number is already in the list; new ones go at the top, and the
	 * highlight moves down with its comanda.
	 */
	public void AddComanda(ReservaComanda comanda){
		boolean find = false;

		for (ReservaComanda rcTemp: listComandas){
			find = (rcTemp.getComanda().no_comanda == comanda.getComanda().no_comanda);

			if (find)
				break;
		}

		if (!find){
			if (listComandas == null){
				listComandas = new ArrayList<ReservaComanda>();	
			}
			listComandas.add(0, comanda);
			// For example, with row 2 highlighted, inserting the new comanda at 0 moves the
			// highlight to 3.
			if (selectedItem >= 0)
				selectedItem++;
		}
	}

	@Override
	public int getCount() {
		return listComandas.size();
	}

	@Override
	public Object getItem(int position) {
		return listComandas.get(position);
	}

	/**
	 * Replaces the list by reference and leaves selectedItem as it was.
	 */
	public void ReloadListaComandas(List<ReservaComanda> listaComandas) {
		this.listComandas = listaComandas;
	}

	public ReservaComanda getComanda(int position) {
		return listComandas.get(position);
	}


	@Override
	public long getItemId(int position) {
		// The comanda number doubles as the row id.
		return listComandas.get(position).getComanda().no_comanda;
	}


	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View rowView = view;
		ViewHolder viewHolder;
		
		if (rowView == null) {
		    final LayoutInflater inflater = this.context.getLayoutInflater();			
		    rowView = inflater.inflate(R.layout.comandadivisaoreserva, null);
		    viewHolder = new ViewHolder();
		    viewHolder.numeroComanda =  (TextView)rowView.findViewById(R.id.txtNumeroComandaReserva);
		    viewHolder.numeroPessoas =  (TextView)rowView.findViewById(R.id.txtNumeroPaxsComandaReserva);
			rowView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) rowView.getTag();			
		}		
		
		// The background is set on every bind, because a recycled row may still show the other
		// background.
		highLight(position, rowView);

		final ReservaComanda r = getComanda(position);
					
		viewHolder.numeroComanda.setText("C: " + Global.getString(r.getComanda().no_comanda));
		viewHolder.numeroPessoas.setText("Paxs: " + Global.getString(r.getNumeroPessoas()));
		
		return rowView;
	}

	/**
	 * The selected row gets the gray background, and every other row the dark orange one.
	 */
	private void highLight(int position, View v){
		if (position == selectedItem){
			v.setBackgroundResource(R.drawable.w8_button_gray_noborder);
		}else{
			v.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
		}
	}
	
	static class ViewHolder {
		protected TextView numeroComanda;
		protected TextView numeroPessoas;		
	}
	

}
