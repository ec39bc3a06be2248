/*
 * Backs the product search list used for reservations. It starts out showing every reservation
 * product and is narrowed by UpdateSearchCriteria. Searches use Global.CriterioBuscaProduto: 0
 * matches a substring and 1 a prefix, both ignoring case. Searches scan getTodosProdutos, not the
 * getTodosProdutosReserva collection the constructor uses. Each row is a recycled bold TextView
 * tagged with its Produto, showing the name and, if enabled, the price.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;

public class PesquisaProdutoReservaAdapter extends BaseAdapter {
    private ArrayList<Produto> listProduto = null;
    private Context context;
    /**
     * Copied from Global.ExibePrecoProdutos at construction only.
     */
    private boolean ShowPrice;

    public PesquisaProdutoReservaAdapter(Context c) {
        context = c;
        // The values are copied into a new ArrayList, so the clear() in UpdateSearchCriteria
        // empties only this copy and never the loaded data.
        listProduto = new ArrayList<>(Global.DBLoadedData.getTodosProdutosReserva().values());
        ShowPrice = Global.ExibePrecoProdutos;
    }

    public int getCount() {
        return listProduto.size();
    }

    public Object getItem(int position) {
        return listProduto.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt;

        if (convertView == null) {
            txt = new TextView(context);
            txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            txt.setTextColor(context.getResources().getColor(R.color.WHITE));

            // Large and extra-large layouts get 25sp text in 50dip rows; all others get 16sp in
            // 40dip rows.
            if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                txt.setTextSize(25);
                txt.setHeight(Global.DipToPixel(context, 50));
            } else {
                txt.setTextSize(16);
                txt.setHeight(Global.DipToPixel(context, 40));
            }

            txt.setTypeface(null, Typeface.BOLD);
        } else {
            txt = (TextView) convertView;
        }

        Produto p = listProduto.get(position);

        txt.setTag(p);

        // A price of 0 always shows the bare name. Any other price is added in brackets only when
        // ShowPrice is set.
        if (p.PrecoVenda == 0) {
            txt.setText(p.Nome);
        } else {
            txt.setText(p.Nome + (ShowPrice ? " [" + p.getPrecoFormatado() + "]" : ""));
        }

        return txt;
    }

    /**
     * Null text leaves the list empty after the clear. Names that are null are skipped, and any
     * criterion besides 0 and 1 adds nothing. Nothing here notifies the list view.
     */
    public void UpdateSearchCriteria(String texto) {
        listProduto.clear();

        if (texto != null) {
            for (Produto p : Global.DBLoadedData.getTodosProdutos().values() ) {
                if (p.Nome != null) {
                    if (Global.CriterioBuscaProduto == 0){
                        if (p.Nome.toLowerCase().contains(texto.toLowerCase())) {
                            listProduto.add(p);
                        }
                    } else if (Global.CriterioBuscaProduto == 1) {
                        if (p.Nome.toLowerCase().startsWith(texto.toLowerCase())) {
                            listProduto.add(p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the caller's list object itself, so a later UpdateSearchCriteria clears the caller's
     * list as well.
     */
    public void UpdateSearchAdapterItems(ArrayList<Produto> lstProd) {
        listProduto = lstProd;
    }
}
