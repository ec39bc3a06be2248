package solmevia.comandaeletronica.uibl;

import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.CustomHandlerListener;

/**
 * Input box listener for a comanda number that carries the client and the listener given to
 * ComandaFacade.NovaComanda, and the comanda the subclass finds. Its fields are private so the
 * anonymous subclass still sees ComandaFacade's members by their plain names.
 */
public abstract class InformarComandaListener implements OnClickListenerPlus {
	private Cliente _cliente;
	private CustomHandlerListener _listener;
	/**
	 * null until the subclass calls setComanda.
	 */
	private Comanda _comanda;

	/**
	 * Both are kept as given; null is not checked here.
	 */
	public InformarComandaListener(Cliente cliente, CustomHandlerListener listener) {
		_cliente = cliente;
		_listener = listener;
	}

	public Cliente getCliente() {
		return _cliente;
	}

	public CustomHandlerListener getListener() {
		return _listener;
	}

	public Comanda getComanda() {
		return _comanda;
	}

	public void setComanda(Comanda comanda) {
		_comanda = comanda;
	}
}
