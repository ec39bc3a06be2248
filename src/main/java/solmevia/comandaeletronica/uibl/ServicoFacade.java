/*
 * Opens the service list screen from a caller activity and splits the services loaded in
 * Global.DBLoadedData into percentage-based and fixed ones.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Servico;

import java.util.ArrayList;

public class ServicoFacade {

    public static Servico ServicoSelecionado = null;
    public static int IdServico;
    public ListaServicos activityListaServicos;
    public Context context;
    public Handler handler = null;

    public final void ShowListaServicos() {
        // context must be an Activity, because it is cast to one; R.layout.menuservico serves as
        // the request code the caller receives with the result.
        Intent myIntent = new Intent(context, ListaServicos.class);
        ((Activity) context).startActivityForResult(myIntent, R.layout.menuservico);

    }

    public final ArrayList<Servico> ListaServicos(boolean PorPercentual) {
        ArrayList<Servico> servicos = new ArrayList<Servico>();
        // true keeps only services with Percentual above zero and false keeps only those at
        // exactly zero, so a negative Percentual appears in neither list.
        if (PorPercentual) {
            for (Servico servico : Global.DBLoadedData.getServicos()) {
                if (servico.Percentual > 0) {
                    servicos.add(servico);
                }
            }
        } else {
            for (Servico servico : Global.DBLoadedData.getServicos()) {
                if (servico.Percentual == 0) {
                    servicos.add(servico);
                }
            }
        }
        return servicos;
    }

}
