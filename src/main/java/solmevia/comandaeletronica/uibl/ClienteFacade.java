/*
 * Holds static client search criteria and a selected client shared across screens, runs client
 * searches through Cliente, and opens the MenuClientes screen with a list of clients and a
 * listener.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.PesquisaCliente;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.CustomHandlerListener;

import java.util.ArrayList;

public class ClienteFacade {

	public static Cliente ClienteSelecionado = null;

	public static int IdCliente;

	public static String Nome;

	public static String Doc;

	public static String Fone;

	public static String RgIE;

	public PesquisaCliente activityPesquisaCliente;

	public Context context;

	public Handler handler = null;

	public ClienteFacade() {
	}

	public final void ShowListaClientes() {

		ClienteFacade cf = new ClienteFacade();
		cf.context = context;
		ArrayList<Cliente> listClientes = new ArrayList<Cliente>();
		// Searches with the static criteria on a fresh instance that shares this context.
		listClientes = cf.PesquisaCliente(Nome, Doc, Fone, RgIE);
	}

	public void ShowListaClientes(Context context, ArrayList<Cliente> listClientes, CustomHandlerListener listener) {
		Intent myIntent = new Intent(context, MenuClientes.class);
		// The listener goes through a static field rather than the Intent, so each call replaces
		// the listener of the previous call.
		MenuClientes.Listener = listener;

		// The layout id doubles as the request code, so the result comes back to the calling
		// activity's onActivityResult under R.layout.menuclientes; context must be an Activity or
		// the cast throws.
		myIntent.putExtra("Lista", listClientes);
		((Activity) context).startActivityForResult(myIntent,
				R.layout.menuclientes);
	}

	public final ArrayList<Cliente> PesquisaCliente(String Nome, String Doc,
			String Fone, String RgIe) {
		Cliente cli = new Cliente();
		ArrayList<Cliente> listClientes = new ArrayList<Cliente>();
		listClientes = cli.PesquisaCliente(Nome, Doc, Fone, RgIe);
		return listClientes;
	}
}
