/*
 * Builds the rows of an order for display, newest item first, followed by one row for each service
 * of the comanda, and colors each row by whether it is already saved. The constructor works on a
 * clone of the order list, so the service rows it appends do not enter the comanda's own list.
 * Service values are fixed once, at construction, from the product total. getView then takes the
 * text from the product or the service according to Tipo, and hides parts of percentage service
 * rows.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.Servico;

import java.util.ArrayList;
import java.util.Collections;

public class ListaPedidoAdapter extends BaseAdapter {
	
	Activity context; 

	 private ArrayList<ComandaProduto> _pedido;
	
	
	public ListaPedidoAdapter(Activity context, Comanda comanda) { 
		this.context = context;
		double ValorProd=0;

		// The clone is shallow: reversing it and appending to it leave the comanda's list
		// untouched, but the ComandaProduto objects themselves are still shared.
		_pedido = (ArrayList<ComandaProduto>) comanda.getPedidos(true).clone();

		//inverte a ordem de inserção
		Collections.
				reverse(_pedido);
		//inclui os serviços
		if(comanda.Servicos != null && comanda.Servicos.size() > 0) {
			// ValorProd is the net total of the order items only, summed before any service row is
			// appended.
			for(ComandaProduto p: _pedido)
				ValorProd += p.getVlTotalLiquido();
			
			for(Servico srv: comanda.Servicos) {
				ComandaProduto cp = new ComandaProduto(comanda);
				cp.id_comanda 				= comanda.id_comanda;
				cp.IdProduto			= srv.IdServico;
				// Tipo 1 makes getView take the row text from the service instead of a product.
				cp.Tipo                     = 1;

				cp.quantidade = 1.0;
				// A percentage service is valued on the product total: 10 percent of 250.00 gives
				// 25.00 as both the unit and the gross value. Otherwise the fixed ValorUnit is
				// used.
				if(srv.Percentual > 0) {
					cp.TxServico = srv.Percentual;
					cp.setValorUnitario(srv.Percentual * ValorProd / 100);
					cp.setValorTotalBruto(srv.Percentual * ValorProd / 100);
					cp.setValorDesconto(0.0);
				} else {
					cp.setValorUnitario(srv.ValorUnit);
					cp.setValorTotalBruto(srv.ValorUnit);
				}
				// Service rows start as unsaved, so they are drawn in the unsaved color.
				cp.GravadoNoDB = false;
				_pedido.add(cp);
			}
		}
	}
	
	@Override
	public int getCount() {
		return _pedido.size();		
	}

	@Override
	public Object getItem(int position) {
		return _pedido.get(position);
	}
	
	public ComandaProduto getComandaProduto(int position) {
		return _pedido.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return _pedido.get(position).id_pedido;
	}
	
	public int getPedeObs(int position) {
		return _pedido.get(position).PedeObs;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		
		if (rowView == null) {
		    final LayoutInflater inflater = this.context.getLayoutInflater();			
		    rowView = inflater.inflate(R.layout.listapedidorow, null);
		    
		    viewHolder = new ViewHolder();
		    viewHolder.Descricao = (TextView) rowView.findViewById(R.id.lblDescricao);
		    viewHolder.Quantidade = (TextView) rowView.findViewById(R.id.lblQuantidade);
		    viewHolder.VlTotal = (TextView) rowView.findViewById(R.id.lblValorTotal);
		    viewHolder.Desconto = (TextView) rowView.findViewById(R.id.lblValorDesconto);
		    
			rowView.setTag(viewHolder);
		}
		else { 
			viewHolder = (ViewHolder) rowView.getTag();
		}
		ComandaProduto cp = getComandaProduto(position);
		// Tipo 0 is a product, and any other value is read as a service.
		if(cp.Tipo == 0) 
			viewHolder.Descricao.setText(cp.getProdutoPedido().Nome);
		else
			viewHolder.Descricao.setText(cp.getServicoPedido().Descricao);
		viewHolder.Quantidade.setText(Global.FormatNumber(cp.quantidade, "0.000"));
		viewHolder.Desconto.setText(Global.FormatNumber(cp.getValorDesconto(), "0.00"));
		viewHolder.VlTotal.setText(Global.FormatNumber(cp.getVlTotalLiquido(), "0.00"));
		//Seta a cor do texto de acordo com a condição.
		//Vermelho: já gravado. Azul: ainda não gravado.
		if(cp.GravadoNoDB)
			SetColor(context.getResources().getColor(R.color.vermelho_item_pedido), viewHolder.Descricao, viewHolder.Quantidade, viewHolder.VlTotal, viewHolder.Desconto);
		else
			SetColor(context.getResources().getColor(R.color.azul_1), viewHolder.Descricao, viewHolder.Quantidade, viewHolder.VlTotal, viewHolder.Desconto);
		//Tira qualquer estilo de fonte que possa ser aplicado pra dar ênfase
		viewHolder.Descricao.setTypeface(null, Typeface.NORMAL);
		viewHolder.Quantidade.setTypeface(null, Typeface.NORMAL);
		viewHolder.Desconto.setTypeface(null, Typeface.NORMAL);
		viewHolder.VlTotal.setTypeface(null, Typeface.NORMAL);
		//Aplica a cor de fundo alternada conforme a linha é par ou ímpar
		if(Math.floor(position / 2) == position / 2.0) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.listview_background_cor_sim));
			SetBackColor(context.getResources().getColor(R.color.listview_background_cor_sim), viewHolder.Descricao, viewHolder.Quantidade, viewHolder.VlTotal);					
		} else	{
			rowView.setBackgroundColor(context.getResources().getColor(R.color.listview_background_cor_nao));
			SetBackColor(context.getResources().getColor(R.color.listview_background_cor_nao), viewHolder.Descricao, viewHolder.Quantidade, viewHolder.VlTotal);
		}
		// A percentage service row shows only its description while unsaved, and the whole row is
		// hidden once saved.
		if(cp.TxServico > 0) {
			if(!cp.GravadoNoDB) {
				rowView.setVisibility(View.VISIBLE);
				viewHolder.Descricao.setVisibility(View.VISIBLE);	    
				viewHolder.Quantidade.setVisibility(View.INVISIBLE);	    
				viewHolder.Desconto.setVisibility(View.INVISIBLE);	    
				viewHolder.VlTotal.setVisibility(View.INVISIBLE);	    			
			} else
				rowView.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.Descricao.setVisibility(View.VISIBLE);	    
			viewHolder.Quantidade.setVisibility(View.VISIBLE);	    
			viewHolder.Desconto.setVisibility(View.VISIBLE);	
			viewHolder.VlTotal.setVisibility(View.VISIBLE);
			// Every view is made visible again, because a recycled row may have hidden some of
			// them while it showed a percentage service.
			rowView.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}
	
	//Altera a cor do texto das labels
	private void SetColor(int color, TextView... textViews)
	{
		// Applies the same color to every label passed, in any number.
		for (TextView tv : textViews) {
			tv.setTextColor(color);
		}
	}
	
	//Altera a cor de fundo das labels
	private void SetBackColor(int color, TextView... textViews)
	{
		for (TextView tv : textViews) {
			tv.setBackgroundColor(color);
		}
	}
	
	private static final class ViewHolder {
		protected TextView Descricao;
		protected TextView Quantidade;
		protected TextView VlTotal;
		protected TextView Desconto;
	}
}
