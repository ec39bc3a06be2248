/*
 * Lists product groups either as tile buttons or as plain bold text rows, a choice fixed once by
 * the tileStyle flag. The constructor picks the source: the children of one group when the id is
 * positive, otherwise the top-level groups from Global.DBLoadedData. In tile mode each button
 * click is forwarded to the public _OnClickListener, which the owner must assign before any tile
 * is clicked. Text rows are instead tagged with their GrupoProduto for the owning view's own item
 * handling.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.GrupoProduto;

import java.util.ArrayList;

public class GrupoProdutoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<GrupoProduto> listGrupoProduto = null;
    private boolean _tileStyle = false;
    /**
     * Receives tile clicks with a null parent view, the tile's row view, its position, and the
     * group's IdGrupoProduto as the id.
     */
    public AdapterView.OnItemClickListener _OnClickListener;

    public GrupoProdutoAdapter(Context pContext){
        // -1 selects the top-level groups.
        this(pContext, -1);
    }

    public GrupoProdutoAdapter(Context pContext, int idGrupoProduto){
        this(pContext, idGrupoProduto, false);
    }

    public GrupoProdutoAdapter(Context pContext, int idGrupoProduto, boolean tileStyle){
        _tileStyle = tileStyle;
        this.context = pContext;
        listGrupoProduto = new ArrayList<GrupoProduto>();
        try {
            // Example: id 12 loads the children of group 12, while 0 or -1 loads the parent
            // groups.
            if (idGrupoProduto > 0){
                listGrupoProduto = Global.DBLoadedData.getGrupoProduto(idGrupoProduto).getFilhos(true);
            } else {
                // The values of the returned map are copied into a new list, in that map's
                // iteration order.
                listGrupoProduto = new ArrayList<GrupoProduto>(Global.DBLoadedData.getGruposProdutosPai(true).values());
            }
            Dialogs.FechaAguarde();
        } catch (Excecao err) {
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagemErro(context, err);
        }catch (Exception err) {
            // On a general exception the list stays empty.
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagem(context, err.getMessage());
        }
    }

    public int getCount() {
        return listGrupoProduto.size();
    }

    public Object getItem(int position) {
        return listGrupoProduto.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        Button btnGrupo;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi;
        // Read before the branch so both modes bind the same item, and final so the click listener
        // can capture it.
        final GrupoProduto item = listGrupoProduto.get(position);
        if (_tileStyle)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                vi = LayoutInflater.from(context).inflate(R.layout.menugrupositem, null);
                holder = new ViewHolder();
                holder.btnGrupo = (Button) vi.findViewById(R.id.grupoTile);
                vi.setTag(holder);
            } else {
                vi = convertView;
                holder = (ViewHolder) vi.getTag();
            }
            // A final copy of vi is needed for the anonymous listener, because vi is assigned in
            // two branches.
            final View viBak = vi;
            // A recycled view without a holder tag is returned unbound.
            if (holder != null)
            {
                holder.btnGrupo.setTag(item);
                holder.btnGrupo.setText(item.Nome);
                // A new listener is set on every bind, so a recycled tile reports its current
                // position and group, not the ones it was first built for.
                holder.btnGrupo.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        _OnClickListener.onItemClick(null, viBak, position, item.IdGrupoProduto);
                    }
                });
            }
        } else {
            TextView txt = null;
            try{
                // Text rows are white, bold, size 18 and 40 dp high. Recycled ones keep that
                // styling, and only the tag and text change.
                if(convertView==null){
                    txt = new TextView(context);
                    txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
                    txt.setTextColor(context.getResources().getColor(R.color.WHITE));
                    txt.setTextSize(18);
                    txt.setTypeface(null, Typeface.BOLD);
                    txt.setHeight(Global.DipToPixel(context, 40));
                }
                else{
                    txt = (TextView)convertView;
                }
                txt.setTag(item);
                txt.setText(item.Nome);
            }catch(Resources.NotFoundException e){
                e.printStackTrace();
            }
            vi = txt;
        }
        return vi;
    }
}
