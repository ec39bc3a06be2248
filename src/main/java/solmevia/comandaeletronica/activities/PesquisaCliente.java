/*
 * Collects search fields for a customer and either sends them to MenuClientes or opens
 * CadastrarCliente to register a new one. When either screen comes back with data, the customer's
 * id and name are written into the current table's comanda through Global.MesaAtual. The same
 * values are then returned to this screen's caller as RESULT_OK. Each request code is the target
 * screen's layout id, and both codes go down the same path. Cancel closes with RESULT_CANCELED.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;

public class PesquisaCliente extends BaseActivity {	
	private final int PESQOK = 1;
	private final int CANCELAR = 2;
	private Button btnPesqCliOk, btnNovoCliente, btnPesqCliCanc;
	private EditText txtPesqNome, txtPesqFone, txtPesqDoc, txtPesqRgIE;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pesquisacliente);
		
		btnPesqCliOk = (Button) findViewById(R.id.btnPesqCliOk);
		btnPesqCliOk.setOnClickListener(btnPesqCliOk_Click);
		
		btnNovoCliente = (Button) findViewById(R.id.btnNovoCliente);
		btnNovoCliente.setOnClickListener(btnNovoCliente_Click);
		
		btnPesqCliCanc = (Button) findViewById(R.id.btnPesqCliCanc);
		btnPesqCliCanc.setOnClickListener(btnPesqCliCanc_Click);
		
		txtPesqNome = (EditText) findViewById(R.id.txtPesqNome);
		txtPesqFone = (EditText) findViewById(R.id.txtPesqFone);
		txtPesqDoc = (EditText) findViewById(R.id.txtPesqDoc);
		txtPesqRgIE = (EditText) findViewById(R.id.txtPesqRGIE);
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        
        switch (item.getItemId()) {
        
        	case PESQOK:        		                
                break;

            case CANCELAR:        		                
                break;
                
        	// Unknown menu ids return false so the framework can go on handling them.
        	default:
        	    result = false;
                break;
        }
        
        return result;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both child screens are handled alike; any non-null data counts as a selection, whatever
		// resultCode says.
		if(requestCode == R.layout.menuclientes || requestCode == R.layout.cadastrarcliente){
	    	if(data != null){
	    		Bundle extras = data.getExtras();
	    		int IdCliente = extras.getInt("IdCliente");
	    		String Nome = extras.getString("Nome");
	    		
	    		// The customer is applied to the current comanda before this screen finishes, so
	    		// the caller sees it already set.
	    		Global.MesaAtual.getComanda().IdCliente = IdCliente;
	    		Global.MesaAtual.getComanda().NomeCliente = Nome;
	    		Global.MesaAtual.SetaClienteComanda(IdCliente);
	    		
	    		// The caller receives the same id and name under the same keys the child used.
	    		Intent ret = new Intent();
	    		ret.putExtra("IdCliente", IdCliente);
	    		ret.putExtra("Nome", Nome);
	    		
	    		setResult(RESULT_OK, ret);
	    		finish();
	    	}
	    	else
	    		setResult(RESULT_CANCELED);
    	}
    }
    
	private View.OnClickListener btnPesqCliOk_Click = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			// All four fields are sent as typed, empty strings included.
			String Nome = txtPesqNome.getText().toString();
			String Fone = txtPesqFone.getText().toString();
			String Doc = txtPesqDoc.getText().toString();
			String RG = txtPesqRgIE.getText().toString();			
			
			Intent myIntent = new Intent(v.getContext(), MenuClientes.class);
			myIntent.putExtra("Nome", Nome);
			myIntent.putExtra("Fone", Fone);
			myIntent.putExtra("Doc", Doc);
			myIntent.putExtra("RGIE", RG);
			// Request code menuclientes is matched in onActivityResult.
			startActivityForResult(myIntent, R.layout.menuclientes);
		}
	};
	
	private View.OnClickListener btnNovoCliente_Click = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			Intent myIntent = new Intent(v.getContext(), CadastrarCliente.class);
			// Request code cadastrarcliente goes down the same result path as a search.
			startActivityForResult(myIntent, R.layout.cadastrarcliente);							
		}
	};
	
	private View.OnClickListener btnPesqCliCanc_Click = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			// Closes without touching the comanda.
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
}
