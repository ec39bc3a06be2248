/*
 * Shows one level of product groups and lets the user drill down until they pick a group that has
 * no children. Large and extra-large screens get a tile grid and other screens a list. Tapping a
 * group with children starts another instance of this same activity for that group. When that
 * instance returns RESULT_OK, onActivityResult passes the chosen id on through Fecha, so the final
 * pick travels back through every open level. A group without children finishes this level at once
 * with its own id.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.GrupoProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.GrupoProduto;

public class MenuGrupos extends BaseActivity {	
	/**
	 * Built in onCreate; the click listener reads items from it by position, so it must exist
	 * before any tap.
	 */
	GrupoProdutoAdapter gpa;
	/**
	 * Only one of grd and lvw is assigned; the later lvw != null test chooses between them.
	 */
	private GridView grd;
	private ListView lvw;
	private TextView txtNaoEncontrado;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		try{
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.menugrupos);
	        
	        txtNaoEncontrado = (TextView) findViewById(R.id.lblNenhumGrupoEncontrado);
	        
	        boolean tileStyle = false;
	        
	        // The same view id is cast to a GridView or a ListView according to
	        // Global.LayoutScreen, so the inflated layout must hold that widget type. Otherwise
	        // the cast throws and the catch below reports it; tileStyle tells the adapter which
	        // item look to use.
	        if(Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE){            	
            	grd = (GridView) findViewById(R.id.lvwGrupoProduto);
            	tileStyle = true;
        	} else {
        		lvw = (ListView) findViewById(R.id.lvwGrupoProduto);
        	}
	        
	        // Nested levels receive the clicked group's id; without extras the adapter gets -1 in
	        // place of a parent id.
	        Bundle bundle = this.getIntent().getExtras();
			if(bundle != null){
				int IdGrupoProduto = bundle.getInt("IdGrupoProduto");
				gpa = new GrupoProdutoAdapter(this,IdGrupoProduto,tileStyle);
			}else{
				gpa = new GrupoProdutoAdapter(this,-1,tileStyle);
			}
			
			// The "not found" label stays visible only when the adapter has no items.
			if(gpa.getCount() > 0)
				txtNaoEncontrado.setVisibility(View.GONE);
			
			if(lvw != null){
				lvw.setAdapter(gpa);
				lvw.setOnItemClickListener(grupoItem_Click);
			} else {
				// Grid mode also hands the listener to the adapter's own field, which list mode
				// leaves unset.
				gpa._OnClickListener = grupoItem_Click;
				grd.setAdapter(gpa);
				grd.setOnItemClickListener(grupoItem_Click);
			}
		} catch (Exception e) {
			// Any setup failure is shown in an error dialog instead of ending the activity.
			Dialogs.MostraMensagemErro(this, e);
		}
    }
    
    private AdapterView.OnItemClickListener grupoItem_Click = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try{
				Global.VibraTecla();
				GrupoProduto o = (GrupoProduto) gpa.getItem(position);
				if(o.getFilhos(true).size() > 0){
					Intent myIntent = new Intent(MenuGrupos.this, MenuGrupos.class);
					myIntent.putExtra("IdGrupoProduto", o.IdGrupoProduto);
					// The layout id serves as the request code and is matched again in
					// onActivityResult.
					startActivityForResult(myIntent, R.layout.menugrupos);
				} else {
					Fecha(o.IdGrupoProduto);					
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	  @Override
       public void onActivityResult(int requestCode, int resultCode, Intent data) {
       	try{
	   		super.onActivityResult(requestCode, resultCode, data);
	   		switch(requestCode) {
	   	    	case R.layout.menugrupos:
	   	    		// A child that is cancelled (for example with back) leaves this level open so
	   	    		// the user can choose again.
	   	    		if (resultCode == RESULT_OK) {
       	    			int IdGrupoProduto = data.getExtras().getInt("IdGrupoProduto");
	       	    		Fecha(IdGrupoProduto);
	   	    		} 
	   	    		break;
	   		}
		} catch(Exception e){
			e.printStackTrace();
		}
   	}
     
     /**
      * Reached both from a leaf tap and from a child's OK result, so each level finishes in turn
      * with the same id.
      */
     private void Fecha(int IdGrupoProduto){
    	try {
    		Intent ret = new Intent();
			ret.putExtra("IdGrupoProduto", IdGrupoProduto);
			setResult(RESULT_OK, ret);
			finish();
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
