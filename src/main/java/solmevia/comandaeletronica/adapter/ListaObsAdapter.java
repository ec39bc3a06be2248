/*
 * Shows a product's observation options as checkable rows and lets the user raise or lower the
 * quantity of the options tied to a component, updating each ProdutoObs in the list as it goes.
 * getView binds a row and tags its checkbox, text and buttons with the row position. The plus and
 * minus listeners rebind that row and then call Adiciona, which changes Quant and
 * ContadorQuantidade and marks the item while Quant is above zero. Clicks on the checkbox or the
 * text go to the listener passed in, which can call Mark to flip Marcado. The caller reads the
 * results back through getCheckedItems, getAllItems or getValorExtra.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ProdutoObs;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

public class ListaObsAdapter extends BaseAdapter {
	
	/**
	 * Held by reference: the caller's list and the ProdutoObs objects in it are changed in place,
	 * and getAllItems returns this same list. A null list gives an empty view.
	 */
	private ArrayList<ProdutoObs> listObs=null;
	private Activity context;
	/**
	 * Listener for clicks on the checkbox and the description. It finds the item through the
	 * Integer position tag that getView puts on those views.
	 */
	private View.OnClickListener clickevent;
	
	public ListaObsAdapter(Activity context, View.OnClickListener clickEvent, ArrayList<ProdutoObs> listaObs) {
		this.context = context;
		this.listObs = listaObs;
		this.clickevent = clickEvent;
	} 
	
	@Override
	public int getCount() {
		return (listObs==null ? 0 : listObs.size());		
	}

	@Override
	public Object getItem(int position) {
		return (listObs==null ? null : listObs.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The item's idObs is used as the row id, and zero is returned when there is no list.
		return (listObs==null ? 0 : listObs.get(position).idObs);
	}

	/**
	 * Sums Aumento times ContadorQuantidade over marked items whose Quant differs from
	 * QuantOriginal: added when above the original, subtracted when below (where the counter is
	 * negative). Example: Aumento 2.5, counter 3, Quant above original gives +7.5. Throws if the
	 * list is null.
	 */
	public double getValorExtra(){
		double ret=0;
		for(ProdutoObs obs : listObs){
			if (obs.Quant==obs.QuantOriginal || obs.Aumento<=0 || obs.Marcado==false)
				continue;
			if(obs.Quant>obs.QuantOriginal){
				ret+=(obs.Aumento * obs.ContadorQuantidade);
			}else if(obs.Quant<obs.QuantOriginal){
				ret-=(obs.Aumento * Math.abs(obs.ContadorQuantidade));
			}
		}
		return ret;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View rowView = convertView;
		ViewHolder viewHolder;
		// Only a new row is inflated and wired. A recycled row keeps its listeners and its
		// ViewHolder in the tag, so only the data is bound below.
		if (rowView == null) {
			// 1. Create inflater 
			final LayoutInflater inflater = this.context.getLayoutInflater();
		    // 2. Get rowView from inflater
			rowView = inflater.inflate(R.layout.observacoes_row, null);
		    // 3. Get the row's views and attach the listeners
		    viewHolder = new ViewHolder();
			viewHolder.Chk = (CheckBox) rowView.findViewById(R.id.checkBoxObs);
			viewHolder.Chk.setOnClickListener(clickevent);
			viewHolder.descricao = (TextView) rowView.findViewById(R.id.txtObs);
			viewHolder.descricao.setOnClickListener(clickevent);
			viewHolder.btnMais = (Button) rowView.findViewById(R.id.btnObsMais);
			// The plus and minus buttons use this adapter's own listeners rather than clickevent.
			viewHolder.btnMais.setOnClickListener(btnMais_Click);
			viewHolder.btnMenos = (Button) rowView.findViewById(R.id.btnObsMenos);
			viewHolder.btnMenos.setOnClickListener(btnMenos_Click);
			viewHolder.btnMais.setTextSize(13);
			viewHolder.btnMenos.setTextSize(13);
			// 4. Set the rowView tag to be viewHolder
			rowView.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) rowView.getTag();
		}
		ProdutoObs pob = (ProdutoObs)getItem(position);
		viewHolder.Chk.setChecked(pob.Marcado);	
		// The position tag must be set again on every bind, because a recycled row may have
		// belonged to another position.
		viewHolder.Chk.setTag(Integer.valueOf(position));
		String descricao = pob.Descricao;
		String sQuant = "";
		if (pob.IdProdComp==0)//se for adicional não tem quantidade
		{
			viewHolder.btnMenos.setVisibility(View.GONE);
			viewHolder.btnMais.setVisibility(View.GONE);
			viewHolder.descricao.setText(descricao + "\n" + sQuant);
		}
		else
		{
			viewHolder.btnMenos.setVisibility(View.VISIBLE);
			viewHolder.btnMais.setVisibility(View.VISIBLE);
			double curQuant = pob.Quant;
			// When Quant is zero or less only the description is shown, with no quantity.
			if(curQuant > 0) {
				// With a Divisor, the text counts units of that size. For example, Quant 1.5 and
				// Divisor 0.5 show 3.0 un, followed by the divisor and the lowercased unit.
				if(pob.Divisor > 0) {
					curQuant = curQuant / pob.Divisor;
					sQuant = curQuant + " un ("+Global.FormatNumber(pob.Divisor, "0.000")+pob.Unidade.toLowerCase()+")";
				} else {
					// Whole quantities use the pattern 0, so 2.0 shows as 2. Any other value uses
					// 0.000.
					if(curQuant - Math.floor(curQuant) == 0) {
						sQuant = Global.FormatNumber(curQuant, "0");
					} else {
						sQuant = Global.FormatNumber(curQuant, "0.000");
					}					
					sQuant += " " + pob.Unidade.toLowerCase();
				}
			}
			viewHolder.descricao.setText(descricao + "\n" + sQuant);
		}
		
		viewHolder.descricao.setTag(Integer.valueOf(position));
		viewHolder.btnMenos.setTag(position);
		viewHolder.btnMais.setTag(position);
		return rowView;
	}
	
	//Ouvinte de evento do botao Mais
	private View.OnClickListener btnMais_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Rebinds the button's parent as the row, which refreshes the text from the current
			// Quant before Adiciona changes it. The button's tag supplies the position.
			View rowView = getView((Integer)v.getTag(), (View)v.getParent(), null);
			Adiciona(rowView, (Integer)v.getTag(), 1);
		}
	};
	
	//Ouvinte de evento do botao Menos
	private View.OnClickListener btnMenos_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View rowView = getView((Integer)v.getTag(), (View)v.getParent(), null);
			Adiciona(rowView, (Integer)v.getTag(), -1);
		}
	};
	
	/**
	 * Adds lUnidade (+1 or -1) units to the item at position and rewrites the second line of the
	 * row text. With a Divisor, Quant is turned into a unit count, changed and turned back: Quant
	 * 1.0 and Divisor 0.5 give 2 units, a minus makes 1, so Quant becomes 0.5. Without a Divisor,
	 * Quant changes by one, unless it has a fraction; then a message is shown and nothing changes.
	 */
	private void Adiciona(View rowView, int position, int lUnidade) {
		if(rowView == null)
			return;
		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		if(viewHolder==null)
			return;
		ProdutoObs produtoObs = (ProdutoObs) getItem(position);
		// The first increase from zero sets Quant to one unit (Divisor, or 1) instead of adding to
		// it, and counts that unit in ContadorQuantidade.
		if(lUnidade > 0 && produtoObs.Quant <= 0) {
			// Set to zero so that the block below only formats the new Quant instead of adding a
			// second unit.
			lUnidade = 0;
			produtoObs.ContadorQuantidade++;
			if(produtoObs.Divisor > 0) {
				produtoObs.Quant = produtoObs.Divisor;
			} else {
				produtoObs.Quant = 1;
			}
		}
		// When Quant is already zero or less, a minus click skips this block and only clears the
		// mark below.
		if(produtoObs.Quant > 0) {
			String sQuant;
			if(produtoObs.Divisor > 0) {
					BigDecimal pQt = new BigDecimal(produtoObs.Quant);
					BigDecimal pDiv = new BigDecimal(produtoObs.Divisor);
					// Rounded to 16 digits when the quotient has no exact decimal form, e.g. Quant 1
					// and Divisor 0.3.
					BigDecimal auxQuant = pQt.divide(pDiv, MathContext.DECIMAL64);
					auxQuant = auxQuant.add(new BigDecimal(lUnidade));
					produtoObs.ContadorQuantidade += lUnidade;
					pQt = (auxQuant.multiply(pDiv));
					produtoObs.Quant = pQt.doubleValue();
					
					sQuant = auxQuant + " un ("+Global.FormatNumber(produtoObs.Divisor, "0.000")+produtoObs.Unidade.toLowerCase()+")";
			} else {
				if((produtoObs.Quant-Math.floor(produtoObs.Quant)) > 0)	{
					Dialogs.MostraMensagem(context, "Não é possível diminuir a quantidade para itens com casas decimais!");
					return;
				}else{
					produtoObs.Quant+=lUnidade;
					produtoObs.ContadorQuantidade += lUnidade;
				}
				if(produtoObs.Quant - Math.floor(produtoObs.Quant) == 0) {
					sQuant = Global.FormatNumber(produtoObs.Quant, "0");
				} else {
					sQuant = Global.FormatNumber(produtoObs.Quant, "0.000");
				}
				sQuant += " " + produtoObs.Unidade;
			}
			// Keeps only the first line, the description, before appending the new quantity.
			String descricao = (String)viewHolder.descricao.getText();
			if (descricao.contains("\n")) {
				String[] sArr = descricao.split("\n");
				descricao = sArr[0];
			}
			viewHolder.descricao.setText(descricao+"\n"+sQuant);
		}
		// Reached on every path except the fractional-quantity message. The mark follows Quant, so
		// a minus from 0.5 with Divisor 0.5 leaves Quant at 0 and unchecks the item.
		if(produtoObs.Quant <= 0)
			produtoObs.Marcado = false;
		else
			produtoObs.Marcado = true;
		viewHolder.Chk.setChecked(produtoObs.Marcado);
	}

	static class ViewHolder {
		protected CheckBox Chk;
		protected TextView descricao;
		protected Button btnMais;
		protected Button btnMenos;
	}
	
	/**
	 * Items with IdProdComp above zero are always returned, whether marked or not; the others only
	 * when Marcado is true. Throws if the list is null.
	 */
	public ArrayList<ProdutoObs> getCheckedItems()
	{
		ArrayList<ProdutoObs> selecteds = new ArrayList<ProdutoObs>();		
		for(ProdutoObs pob: listObs)
		{
			if(pob.IdProdComp <= 0 && pob.Marcado == false)
				continue;
			selecteds.add(pob);
		}
		return selecteds;
	}
	
	public ArrayList<ProdutoObs> getAllItems()
	{
		return listObs;
	}

	/**
	 * Flips Marcado for the row that holds v. The position is read from btnMais's tag, which
	 * getView sets on every row.
	 */
	public void Mark(View v) {
		View rowView = getView((Integer)v.getTag(), (View)v.getParent(), null);
		if(rowView == null)
			return;
		ViewHolder viewHolder = (ViewHolder)rowView.getTag();
		int position = (Integer)viewHolder.btnMais.getTag();
		ProdutoObs pob = (ProdutoObs) getItem(position);
		pob.Marcado = !pob.Marcado;
		viewHolder.Chk.setChecked(pob.Marcado);
	}

}
