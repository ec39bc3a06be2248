/*
 * Lists the assembly items of an order product in reverse order, so the last item in the given
 * list shows first, in rows inflated from vendacompostarow. The constructor takes a shallow copy
 * of the given list and reverses only that copy, so the caller's list keeps its order and later
 * additions to it do not appear here. Row widgets are cached in a ViewHolder stored as the row's
 * tag.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProdutoMontagem;

import java.util.ArrayList;
import java.util.Collections;

public class ComandaProdutoMontagemAdapter extends BaseAdapter {
    private ArrayList<ComandaProdutoMontagem> listMontagens = null;
    private Activity context;
    public ComandaProdutoMontagemAdapter(Activity pcontext, ArrayList<ComandaProdutoMontagem> listMontagemItens) {
        // ArrayList.clone is shallow, so the ComandaProdutoMontagem objects are shared with the
        // caller and only the ordering is separate. Example: input [A, B, C] is shown as C, B, A.
        // A null list throws here.
        listMontagens = (ArrayList<ComandaProdutoMontagem>) listMontagemItens.clone();
        context = pcontext;
        Collections.reverse(listMontagens);
    }
    @Override
    public int getCount() {
        return listMontagens.size();
    }

    @Override
    public Object getItem(int position) {
        return listMontagens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder {
        protected TextView NoItem;
        protected TextView Produto;
        protected TextView Hora;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null){
            // Inflated with a null parent, so layout params from the row's root element are not
            // applied.
            rowView = context.getLayoutInflater().inflate(R.layout.vendacompostarow, null);

            viewHolder = new ViewHolder();
            viewHolder.NoItem = (TextView) rowView.findViewById(R.id.lblNoItem);
            viewHolder.Produto = (TextView) rowView.findViewById(R.id.lblProduto);
            viewHolder.Hora = (TextView) rowView.findViewById(R.id.lblHora);
            rowView.setTag(viewHolder);
        } else {
            // A recycled row already holds its ViewHolder, so the findViewById lookups above run
            // only once per row view.
            viewHolder = (ViewHolder) rowView.getTag();
        }
        ComandaProdutoMontagem cpm = listMontagens.get(position);
        viewHolder.NoItem.setText(Global.getString(cpm.NoItem));
        viewHolder.Produto.setText(Global.getString(cpm.Montagem.moiDescricao));
        // The time shown is read from the clock at bind time, so it changes whenever the row is
        // redrawn.
        viewHolder.Hora.setText(Global.FormatDateTime(Global.Now(), "HH:mm:ss"));
        return rowView;
    }
}
