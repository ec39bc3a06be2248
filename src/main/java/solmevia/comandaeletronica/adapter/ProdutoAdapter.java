/*
 * Shows the sellable products of one group as buttons. The constructor sorts the group's products,
 * keeps only those whose Vende and GrupoVende flags are both set, and shows a wait dialog while
 * the group's products are not yet in memory. Each button is tagged with its Produto and shares
 * one click listener. Text color, background tint, tag and label are set again on every call, so
 * recycled buttons take on each product's own colors.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProdutoAdapter extends BaseAdapter {
	private ArrayList<Produto> listProdutos = null;
	private Context context;
	private boolean ShowPrice;
    /**
     * Assigned after the list is built and read by getView only when it creates a button, so
     * replacing it later affects only buttons created afterwards.
     */
    public View.OnClickListener _OnClickListener;

	public ProdutoAdapter(Context c, View.OnClickListener clickevent, GrupoProduto grupo) {
		context = c;
		ShowPrice = Global.ExibePrecoProdutos;
		AtualizaListaProdutos(grupo);
		_OnClickListener = clickevent;
	}
	
	/**
	 * Empties the list in place, after which getCount reports 0.
	 */
	public void Clear() {
		if (listProdutos != null) {
			listProdutos.clear();
		}
	}

	/**
	 * Takes an Object and casts it to GrupoProduto, so any other type throws ClassCastException;
	 * the constructor always passes a GrupoProduto.
	 */
	private void AtualizaListaProdutos(Object grupo) {
        final GrupoProduto grp = (GrupoProduto)grupo;

        listProdutos = new ArrayList<>();

        // The wait dialog opens only when getProdutosNaMemoria is false, before getTodosProdutos
        // is read. FechaAguarde is called either way once sorting and filtering finish.
        if (!grp.getProdutosNaMemoria()) {
            Dialogs.MostraAguarde(context);
        }

        List<Produto> produtosSorted = new ArrayList<>(grp.getTodosProdutos().values());
        // OrdemProduto 0 sorts by background color value, then by name. Any other value sorts by
        // name, with color breaking ties only between names equal ignoring case. With "Suco" in
        // color 1 and "Agua" in color 2, mode 0 puts Suco first and the other mode puts Agua
        // first. Sorting happens before filtering, so the kept products stay in this order.
        Collections.sort(produtosSorted, new Comparator<Produto>() {
            public int compare(Produto o1, Produto o2) {
                if (grp.OrdemProduto == 0) {
                    if (o1.CorExibicaoFundo == o2.CorExibicaoFundo) {
                        return o1.Nome.compareTo(o2.Nome);
                    } else {
                        return o1.CorExibicaoFundo - o2.CorExibicaoFundo;
                    }
                } else {
                    if (o1.Nome.equalsIgnoreCase(o2.Nome)) {
                        return (o1.CorExibicaoFundo - o2.CorExibicaoFundo);
                    } else {
                        return o1.Nome.compareTo(o2.Nome);
                    }
                }
            }
        });

        for (Produto p : produtosSorted) {
            if (p.Vende && p.GrupoVende) {
                listProdutos.add(p);
            }
        }

        Dialogs.FechaAguarde();
	}

	public int getCount() {
		return listProdutos.size();
	}

	public Object getItem(int position) {
		return listProdutos.get(position);
	}
	
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View _convertView, ViewGroup parent) {
		Button btn = null;

		Drawable drawable = context.getResources().getDrawable(R.drawable.btn_prod);

		try {
			if (_convertView == null) {
				btn = new Button(parent.getContext());
				btn.setPadding(8, 8, 8, 8);
				btn.setTextSize(13.0F);
				btn.setTextColor(Color.WHITE);
				btn.setLines(3);
                btn.setBackgroundDrawable(drawable);
                btn.setOnClickListener(_OnClickListener);
			} else {
				btn = (Button) _convertView;
			}

			Produto p = listProdutos.get(position);

            btn.setTag(p);

            // A text color of 0 falls back to white.
            if (p.CorExibicaoTexto != 0) {
                btn.setTextColor(p.CorExibicaoTexto);
            } else {
                btn.setTextColor(Color.WHITE);
            }

            // A nonzero background color tints the button's drawable by multiplication. A color of
            // 0 clears the filter, so a recycled button drops the tint of the product it showed
            // before.
            if (p.CorExibicaoFundo != 0) {
                btn.getBackground().setColorFilter(p.CorExibicaoFundo, PorterDuff.Mode.MULTIPLY);
            } else {
                btn.getBackground().setColorFilter(null);
            }

            // A price of 0 shows only the name. Otherwise the bracketed price is added only when
            // ShowPrice is true.
            if (p.PrecoVenda == 0) {
                btn.setText(p.Nome);
            } else {
                btn.setText(p.Nome + (ShowPrice ? " [" + p.getPrecoFormatado() + "]" : ""));
            }

        } catch (Exception ignored) { }

        return btn;
	}
}
