/*
 * Runnable base that holds a filter string, a reservations list adapter and a constructor
 * parameter; run does nothing here, so a subclass supplies the work and reads these protected
 * fields.
 */
package solmevia.comandaeletronica.uibl;

import solmevia.comandaeletronica.adapter.ListaReservasAdapter;

public class SearchParameterizedThread implements Runnable{

    protected String _filtro;

    protected ListaReservasAdapter _listaReservasAdapter;

    protected Object _param;

    public SearchParameterizedThread(Object param){
        _param = param;
    }

    /**
     * Empty body; an instance that is not overridden does nothing when run.
     */
    @Override
    public void run(){}

    public String get_filtro() {
        return _filtro;
    }

    public void set_filtro(String _filtro) {
        this._filtro = _filtro;
    }

    public ListaReservasAdapter get_listaReservasAdapter() {
        return _listaReservasAdapter;
    }

    public void set_listaReservasAdapter(ListaReservasAdapter _listaReservasAdapter) {
        this._listaReservasAdapter = _listaReservasAdapter;
    }
}
