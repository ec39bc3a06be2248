/*
 * Shows the environment list, passing the caller's current environment to the adapter. A tap
 * returns the chosen IdAmbiente and ambDescricao with RESULT_OK, the keys Login reads back.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.AmbienteAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Ambiente;

public class MenuAmbiente extends BaseActivity {	    
	private ListView lvw;
	AmbienteAdapter ambAdapt;
	
	private int IdAmbienteAtual = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.menuambiente);
			lvw = (ListView) findViewById(R.id.lvwAmbiente);
			
			
			// Carrega os Ambientes
			Bundle data = getIntent().getExtras();
			// Login passes its marked environment under this key, and the adapter receives it as
			// the current one.
			IdAmbienteAtual = data.getInt("IdAmbienteAtual");
			ambAdapt = new AmbienteAdapter(this, IdAmbienteAtual);   
			lvw.setAdapter(ambAdapt);   
			
			lvw.setOnItemClickListener(ambienteItem_Click);
		} catch (Exception e) {
			Dialogs.MostraMensagemErro(this, e);
		}
	}
	
	private AdapterView.OnItemClickListener ambienteItem_Click = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Global.VibraTecla();
			try {
				Ambiente o = (Ambiente) ambAdapt.getItem(position);
				Intent ret = new Intent();
				// A single tap closes the list straight away with the chosen row.
				ret.putExtra("IdAmbiente", o.IdAmbiente);
				ret.putExtra("ambDescricao", o.Descricao);
				setResult(RESULT_OK, ret);
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
