/*
 * Lets the user pick a service, in one step or, in SimTodos mode, in two steps where the first
 * pick opens a second instance of this same activity. Results go back through setResult:
 * IdServico, plus IdServicoExtra in the two-step case. An empty list closes at once.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ServicoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Servico;

public class ListaServicos extends BaseActivity {	    
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
////	Variaveis
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	private ListView lvw;
	private ServicoAdapter adpt;
	/**
	 * Step index, 0 for the first list and 1 for the second. It is static so the outer instance
	 * still sees the value the inner one set when the inner result reaches onActivityResult.
	 */
	public static int PainelAtivo = 0;

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	Funções
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.menuservico);
			lvw = (ListView) findViewById(solmevia.comandaeletronica.R.id.lvwServico);
			
			// Carrega os Serviços
			Bundle data = getIntent().getExtras();
			// In SimTodos mode the step comes from the launching intent, and no extras means step
			// 0. Step 0 builds the adapter with false and step 1 builds it with true.
			if (Global.PermiteServico == Global.PermiteServicoTipo.SimTodos)
			{
				if (data == null) {
					PainelAtivo = 0;
				} else {
					PainelAtivo = data.getInt("PainelAtivo");
				}
				if (PainelAtivo == 0) {
					adpt = new ServicoAdapter(this, false);
				} else {
					adpt = new ServicoAdapter(this, true);
				}
				
			}
			else if (Global.PermiteServico == Global.PermiteServicoTipo.SimPercentual) {
				/// Percentual
				PainelAtivo = 0;
				adpt = new ServicoAdapter(this, true);
			}
			else if (Global.PermiteServico == Global.PermiteServicoTipo.SimValor) {
				/// Valor
				PainelAtivo = 0;
				adpt = new ServicoAdapter(this, false);
			}
			
			// There is nothing to choose, so the screen returns RESULT_OK with no intent, and the
			// caller gets no IdServico.
			if (adpt.getCount() == 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				lvw.setAdapter(adpt);
				// Events
				lvw.setOnItemClickListener(servicoItem_Click);		
			}
		} catch (Exception e) {
			Dialogs.MostraMensagemErro(this, e);
		}
	}
	
	@Override
    public void onBackPressed() {
        // Back steps one panel down. From step 1 the value becomes 0 and the inner screen cancels,
        // leaving the outer one on step 0. On the outer list the value would drop to -1, so the
        // user is told to pick a service, it is reset to 0 and the screen stays open.
        PainelAtivo--;
        if (PainelAtivo < 0)
        {
        	Dialogs.MostraMensagem(this, "Você deve selecionar o serviço!");
        	PainelAtivo = 0;
        	return;
        }
        else
        {
        	setResult(RESULT_CANCELED);
        	finish();
        	return;
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case R.layout.menuservico:
				if (resultCode == RESULT_OK) {
					// A RESULT_OK from the inner step is forwarded unchanged when PainelAtivo is
					// 1, and a cancelled inner step leaves this screen open.
					if (Global.PermiteServico == Global.PermiteServicoTipo.SimTodos)
					{
						if (PainelAtivo==1)
						{
							// Apenas fecha
							setResult(RESULT_OK, data);
							finish();
						}
					}
					else
					{
						// Apenas fecha
						setResult(RESULT_OK, data);
						finish();
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//	Events
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private AdapterView.OnItemClickListener servicoItem_Click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				Global.VibraTecla();
				Servico o = (Servico) adpt.getItem(position);
				// Rows whose IdServico is 0 do nothing when tapped.
				if (o.IdServico != 0) {
					if (Global.PermiteServico == Global.PermiteServicoTipo.SimTodos)
					{
						if (PainelAtivo==1)
						{
							Intent ret = new Intent();
							// The first pick arrives in this second-step instance's extras, so it
							// is returned as IdServico and the tapped row is returned as
							// IdServicoExtra.
							int IdServico = getIntent().getExtras().getInt("IdServico");
							ret.putExtra("IdServico", IdServico);
							ret.putExtra("IdServicoExtra", o.IdServico);
							setResult(RESULT_OK, ret);
							finish();
						}
						else
						{
							// The value is raised before launching, so the static field already
							// reads 1 when the inner result comes back.
							PainelAtivo++;
							Intent myIntent = new Intent(ListaServicos.this, ListaServicos.class);
							myIntent.putExtra("PainelAtivo", PainelAtivo);
							myIntent.putExtra("IdServico", o.IdServico);
							startActivityForResult(myIntent, R.layout.menuservico);
						}
					}
					else
					{
						// Fecha
						Intent ret = new Intent();
						int IdServico;
						// If the screen was launched with an IdServico extra, that id is returned;
						// otherwise the tapped row's id is returned.
						if (getIntent().hasExtra("IdServico")) IdServico = getIntent().getExtras().getInt("IdServico");
						else IdServico = o.IdServico;							
						ret.putExtra("IdServico", IdServico);
						setResult(RESULT_OK, ret);
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
