/*
 * Supplies a list view with one bold text row per environment loaded in Global.DBLoadedData, and
 * marks the row whose IdAmbiente equals the id given at construction. The constructor copies the
 * loaded list once and closes the wait dialog on every path, so later changes to the loaded data
 * do not reach this adapter. Each row's TextView carries its Ambiente as its tag, where click
 * handlers can read it.
 */
package solmevia.comandaeletronica.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;

import java.util.ArrayList;

public class AmbienteAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Ambiente> listAmbiente = null;
    /**
     * Compared against each row's IdAmbiente in getView; a value that no row carries, such as -1,
     * leaves every row white.
     */
    private int IdAmbienteAtual = -1;
    public AmbienteAdapter(Context pContext, int idAmbienteAtual){
        this.context = pContext;
        this.IdAmbienteAtual = idAmbienteAtual;
        // Starts empty so that, if loading throws, the adapter shows zero rows instead of holding
        // null.
        listAmbiente = new ArrayList<Ambiente>();
        try {
            listAmbiente = new ArrayList<>(Global.DBLoadedData.getAmbientes());
            Dialogs.FechaAguarde();
        } catch (Excecao err) {
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagemErro(context, err);
        }catch (Exception err) {
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagem(context, err.getMessage());
        }
    }

    public int getCount() {
        return (listAmbiente != null ? listAmbiente.size() : 0);
    }

    public Object getItem(int position) {
        return listAmbiente.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so callers identify a row by its position or by the view's tag.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt = null;
        try{
            String strAtual = "";
            // New views get fixed styling: bold 18 text and a 40 dp height converted to pixels.
            // Recycled views keep the styling they were created with.
            if(convertView==null){
                txt = new TextView(context);
                txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
                txt.setTextSize(18);
                txt.setTypeface(null, Typeface.BOLD);
                txt.setHeight(Global.DipToPixel(context, 40));
            }
            else{
                txt = (TextView)convertView;
            }
            // Colour and the " (ATUAL)" suffix are decided on every call, so a recycled view
            // shows its own row's.
            if(IdAmbienteAtual == listAmbiente.get(position).IdAmbiente){
                txt.setTextColor(context.getResources().getColor(R.color.GREEN));
                strAtual = " (ATUAL)";
            } else {
                txt.setTextColor(context.getResources().getColor(R.color.WHITE));
            }
            // The tag holds the Ambiente itself, so click handlers can read it back from the view.
            txt.setTag(listAmbiente.get(position));
            txt.setText(listAmbiente.get(position).Descricao + strAtual);
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
        return txt;
    }
}
