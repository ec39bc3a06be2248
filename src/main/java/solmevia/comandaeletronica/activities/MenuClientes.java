/*
 * Lists customers for selection, either from a ready list passed as the Lista extra or by
 * searching with the Nome, Doc, RGIE and Fone extras. A tap stores the customer in
 * ClienteFacade.ClienteSelecionado and closes through Fecha. Fecha reports the id and name to the
 * static Listener or, when none is set, as an activity result. With no matches, the list and
 * header are hidden and a not-found message is shown.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ClienteAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.uibl.ClienteFacade;

import java.util.ArrayList;

public class MenuClientes extends BaseActivity {	    
	ClienteAdapter cli;
	private ListView lvw;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.menuclientes);
			
			TextView tvwHeaderCliente = (TextView) findViewById(R.id.lblClienteTitulo);
			TextView tvwInfo = (TextView) findViewById(R.id.lblInfoClienteNaoEncontrado);
			lvw = (ListView) findViewById(R.id.lvwClientes);


			Bundle data = getIntent().getExtras();
			String Nome = data.getString("Nome");
			String Doc = data.getString("Doc");
			String RgIe = data.getString("RGIE");
			String Fone = data.getString("Fone");
			
			@SuppressWarnings("unchecked")
			ArrayList<Cliente> lstCliente = (ArrayList<Cliente>) data.get("Lista");
			if (lstCliente != null) {
				// Carrega os Clientes da lista recebida
				cli = new ClienteAdapter(this, lstCliente);
			} else {
				// Carrega os Clientes pelos filtros
				cli = new ClienteAdapter(this, 0, Nome, Doc, Fone, RgIe);
			}
			
			if (cli.getCount() == 0) {
				tvwHeaderCliente.setVisibility(View.GONE);
				lvw.setVisibility(View.GONE);
				tvwInfo.setVisibility(View.VISIBLE);
			} else {
				tvwHeaderCliente.setVisibility(View.VISIBLE);
				lvw.setVisibility(View.VISIBLE);
				tvwInfo.setVisibility(View.GONE);
				lvw.setAdapter(cli);   
				lvw.setOnItemClickListener(clienteItem_Click);
			}
		} catch (Exception e) {
			Dialogs.MostraMensagemErro(this, e);
		}
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			// A result from a child started with this layout id as request code is passed on
			// through Fecha, using the child's idCliente and Nome extras.
			case R.layout.menuclientes:
				if (resultCode == RESULT_OK) {
					int IdCliente = data.getExtras().getInt("idCliente");
					String Nome = data.getExtras().getString("Nome");
					Fecha(IdCliente, Nome);
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private AdapterView.OnItemClickListener clienteItem_Click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				Global.VibraTecla();
				Cliente o = (Cliente) cli.getItem(position);
				ClienteFacade.ClienteSelecionado = o;
				Fecha(o.IdCliente, o.Nome);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds both a result intent and a Cliente holding only id and name. A set Listener receives
	 * the Cliente with Success true; otherwise the intent becomes the RESULT_OK result. The
	 * activity finishes either way.
	 */
	private void Fecha(int IdCliente, String Nome)
	{
		try
		{
			Intent ret = new Intent();
			ret.putExtra("IdCliente", IdCliente);
			ret.putExtra("Nome", Nome);
			
			Cliente cliRetorno = new Cliente();
			cliRetorno.IdCliente = IdCliente;
			cliRetorno.Nome = Nome;
			
			if (Listener != null)
			{
				CustomMessageHandler message = new CustomMessageHandler();
				message.Success = true;
				message.Data = cliRetorno;
				Listener.onReceiveMessage(message);
			}
			else
			{
				setResult(RESULT_OK, ret);
			}
			finish();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so every instance shares it, and it stays set until some code assigns it again.
	 */
	public static CustomHandlerListener Listener = null; 
}
