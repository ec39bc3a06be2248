/*
 * Shows the open orders of one table, loaded once through ComandaDB when the adapter is built, in
 * rows inflated from listacomandasrow. Each bind attaches a click listener that calls
 * OnComandaClick on the owning activity with the row's position, so the activity passed in must be
 * a ListaComandas. getView sets separate rules for the number shown, the client name and the
 * people count. On large screens, a row without a client name collapses its name field.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaComandas;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaDB;

import java.util.ArrayList;

public class ListaComandaAdapter extends BaseAdapter {
    Activity context;
    /**
     * Set by the constructor; getView inflates through its own inflater instead.
     */
    private LayoutInflater inflater=null;
    private ArrayList<Comanda> listComanda;
    public AdapterView.OnItemClickListener _OnClickListener;

    /**
     * True only for the LARGE size class; XLARGE and smaller sizes leave it false.
     */
    private boolean _isLargeScreen = false;

    /**
     * Holds the row's position at bind time. The cast in onClick throws ClassCastException if
     * context is not a ListaComandas.
     */
    private class OnItemClickListener implements View.OnClickListener
    {
        private int mPosition;

        OnItemClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            ((ListaComandas)context).OnComandaClick(mPosition);
        }
    }

    static class ViewHolder {
        protected TextView id;
        protected TextView numero;
        protected TextView hora;
        protected TextView nome;
        protected TextView pessoas;
        protected TextView captionPessoas;
    }

    public ListaComandaAdapter(Activity cont, int idMesa) {
        context = cont;
        ComandaDB cdb = new ComandaDB();
        listComanda = cdb.GetTodasComandasAbertas(idMesa);
        // The mask extracts the size bits from screenLayout before the comparison.
        if ((cont.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            _isLargeScreen = true;
        }
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listComanda.size();
    }

    @Override
    public Object getItem(int position) {
        return listComanda.get(position);
    }

    public Comanda getComanda(int position) {
        return listComanda.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the orders' id_comanda values.
        return listComanda.get(position).id_comanda;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null){
            rowView = LayoutInflater.from(context).inflate(R.layout.listacomandasrow, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.id = (TextView)rowView.findViewById(R.id.lblIdComanda);
            viewHolder.numero = (TextView)rowView.findViewById(R.id.lblNoComanda);
            viewHolder.hora = (TextView)rowView.findViewById(R.id.lblHoraAbertura);
            viewHolder.nome = (TextView)rowView.findViewById(R.id.lblNome);
            viewHolder.captionPessoas = (TextView)rowView.findViewById(R.id.lblComandaNumeroPessoas);
            viewHolder.pessoas = (TextView)rowView.findViewById(R.id.lblComandaPessoas);
            rowView.setTag(viewHolder);
        }
        // Replaced on every bind so that a recycled row reports its current position.
        rowView.setOnClickListener(new OnItemClickListener(position));
        ViewHolder viewHolder  = (ViewHolder)rowView.getTag();
        Comanda c = getComanda(position);
        viewHolder.hora.setText(Global.FormatDateTime(c.hr_abertura, "HH:mm"));
        viewHolder.id.setText(Global.getString(c.id_comanda));
        // Example: posicao 3 shows "3", while posicao 0 or below falls back to no_comanda.
        if (c.posicao>0) {
            viewHolder.numero.setText(Global.getString(c.posicao));
        } else {
            viewHolder.numero.setText(Global.getString(c.no_comanda));
        }
        if (c.NomeCliente!=null) {
            viewHolder.nome.setVisibility(View.VISIBLE);
            // setHeight(0) in the large-screen branch pins the height at zero. Lifting the max
            // height here lets a recycled row grow again to show the name.
            viewHolder.nome.setMaxHeight(Integer.MAX_VALUE);
            viewHolder.nome.setText(Global.getString(c.NomeCliente));
        } else if (_isLargeScreen) {
            viewHolder.nome.setVisibility(View.GONE);
            viewHolder.nome.setHeight(0);
        } else {
            // On smaller screens a missing name shows "-" and the field stays visible.
            viewHolder.nome.setText("-");
        }

        if (c.NumeroPessoas<=0){
            // The caption may be absent from some layout variants, hence the null check; the count
            // view has no such check.
            if (viewHolder.captionPessoas != null) viewHolder.captionPessoas.setVisibility(View.GONE);
            viewHolder.pessoas.setVisibility(View.GONE);
        } else {
            if (viewHolder.captionPessoas != null) viewHolder.captionPessoas.setVisibility(View.VISIBLE);
            viewHolder.pessoas.setVisibility(View.VISIBLE);
        }
        // The count text is set even when the views are hidden, so the value is current if a later
        // bind shows them.
        viewHolder.pessoas.setText(Global.getString(c.NumeroPessoas));
        return rowView;
    }
}
