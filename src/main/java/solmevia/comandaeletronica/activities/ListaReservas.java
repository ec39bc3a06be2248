/*
 * Shows the reservation list: onCreate styles the three header labels for date, time and client in
 * white bold, then PopulateListView2 sets a ListaReservasAdapter on the ListView.
 */
package solmevia.comandaeletronica.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservasAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;

public class ListaReservas extends BaseActivity
{
    private ListaReservasAdapter adpt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listareservas);

        // configuro o header do grid
        // dd/mm/aaaa
        TextView tv = (TextView)findViewById(R.id.lblDataReserva);
        // The same white bold style is applied to each of the three header labels.
        tv.setTextColor(getResources().getColor(R.color.WHITE));
        tv.setTypeface(null, Typeface.BOLD);

        // hh:mm
        tv = (TextView)findViewById(R.id.lblHoraReserva);
        tv.setTextColor(getResources().getColor(R.color.WHITE));
        tv.setTypeface(null, Typeface.BOLD);

        // Cliente
        tv = (TextView)findViewById(R.id.lblClienteReserva);
        tv.setTextColor(getResources().getColor(R.color.WHITE));
        tv.setTypeface(null, Typeface.BOLD);

        // exibe a listagem
        PopulateListView2();
    }


    private void PopulateListView2() 
    {
        try
        {
            ListView list = (ListView)findViewById(R.id.lvwListaReservas);
            // The adapter is built with an empty string and false as given; any exception while
            // building or setting it is shown in an error dialog and the screen stays open.
            adpt = new ListaReservasAdapter(this, "", false);
            list.setAdapter(adpt);
        }
        catch(Exception e)
        {
            Dialogs.MostraMensagemErro(this, e);
        }
    }

}
