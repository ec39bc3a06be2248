/*
 * Shows clients as bold white text rows, each tagged with its Cliente. The list comes from one of
 * three sources: a ClienteDB search run in the constructor, a list handed in, or a later
 * setListaCliente call after the one-argument constructor. The list is held by reference, so a
 * list passed in or set later is the one read on each getCount and getView. Row size depends on
 * Global.LayoutScreen: large and extra-large screens get bigger text and taller rows.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.res.Configuration;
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
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;

import java.util.ArrayList;

public class ClienteAdapter extends BaseAdapter {
    private Activity context;
    private ArrayList<Cliente> listCliente = null;
    public ClienteAdapter(Activity pContext){
        // Leaves listCliente null, so getCount reports 0 rows until setListaCliente supplies a
        // list.
        this.context = pContext;
    }
    public ClienteAdapter(Activity pContext, int IdCliente, String Nome, String Doc, String Fone, String RgIe){
        this.context = pContext;
        // Starts empty so that a failed search leaves zero rows rather than null.
        listCliente = new ArrayList<Cliente>();
        try {
            ClienteDB cli = new ClienteDB();
            // The search runs with the four text filters Nome, Doc, Fone and RgIe.
            listCliente = cli.Pesquisa(Nome, Doc, Fone, RgIe);
            Dialogs.FechaAguarde();
        } catch (Excecao err) {
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagemErro(context, err);
        }catch (Exception err) {
            Dialogs.FechaAguarde();
            Dialogs.MostraMensagem(context, err.getMessage());
        }
    }
    public ClienteAdapter(Activity pContext, ArrayList<Cliente> lstCliente){
        this.context = pContext;
        listCliente = lstCliente;
    }
    public ClienteAdapter(Activity pContext, int IdCliente){
        // Delegates to the search constructor with every text filter empty.
        this(pContext, IdCliente, "", "", "", "");
    }

    public void setListaCliente(ArrayList<Cliente> lstCliente){
        // Only the reference is replaced and no change notification is sent here, so the list view
        // picks up the new list on its next refresh.
        listCliente = lstCliente;
    }
    public int getCount() {
        return (listCliente != null ? listCliente.size() : 0);
    }
    public Object getItem(int position) {
        return listCliente.get(position);
    }
    public long getItemId(int position) {
        return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt = null;
        try{
            if(convertView==null){
                txt = new TextView(context);
                txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
                txt.setTextColor(context.getResources().getColor(R.color.WHITE));
                // Example: a LARGE or XLARGE layout gives text size 25 and a 50 dp height; any
                // other layout gives 18 and 40 dp.
                if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    txt.setTextSize(25);
                    txt.setHeight(Global.DipToPixel(context, 50));
                } else {
                    txt.setTextSize(18);
                    txt.setHeight(Global.DipToPixel(context, 40));
                }
                txt.setTypeface(null, Typeface.BOLD);
            }
            else{
                // Recycled views keep their colour, size and height, and only the tag and text
                // change below.
                txt = (TextView)convertView;
            }
            txt.setTag(listCliente.get(position));
            txt.setText(listCliente.get(position).Nome);
        }catch(Resources.NotFoundException e){
            e.printStackTrace();
        }
        return txt;
    }
}
