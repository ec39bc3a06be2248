/*
 * Runs a live product search. Every text change starts a background thread that filters
 * Global.DBLoadedData's products by name, by Global.Ambiente and by the two sale flags. The thread
 * posts the resulting list to a Handler on the UI thread, which updates the adapter. Each search
 * takes the next number from pesquisaAtual, and the handler ignores lists from any older search.
 * Tapping a product returns its IdProduto as RESULT_OK.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.PesquisaProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PesquisaProdutos extends BaseActivity {
	
    ListView lvw;
	PesquisaProdutoAdapter ppa;
	EditText txtPesqProduto;
	/**
	 * Incremented in afterTextChanged and compared in the Handler, both on the UI thread, so the
	 * background threads never touch it.
	 */
	private int pesquisaAtual;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisaprodutos);
        
        lvw = (ListView) findViewById(R.id.lvwProdutos);
        txtPesqProduto = (EditText) findViewById(R.id.txtProdutoPesquisa);
        txtPesqProduto.addTextChangedListener(TextWatcherListener);
        
        try{
        	ppa = new PesquisaProdutoAdapter(this);
            lvw.setAdapter(ppa);
            lvw.setOnItemClickListener(ProdutoItem_Click);
        }catch(Exception e){
        	Dialogs.MostraMensagemErro(this, e);
        }
    }
	
	private TextWatcher TextWatcherListener = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(final Editable s) {
			// The text and the search's number are taken here, on the UI thread.
			final String string = s.toString();
			// Pre-increment, so the first search is number 1; the thread carries its own copy.
			final int pesquisa = ++pesquisaAtual;
			new Thread(new Runnable() {			
				@Override
				public void run() {
					if(string != null){
						ArrayList<Produto> listProduto = new ArrayList<Produto>();
						for (Produto p : Global.DBLoadedData.getTodosProdutos().values()){
							boolean ignorar = true;
							
							// Criterion 0 matches a substring and 1 a prefix, both lower-cased:
							// "ca" finds "Picanha" under 0 but not under 1. Any other value leaves
							// ignorar true, so nothing matches.
							if(Global.CriterioBuscaProduto == 0){
								if(p.Nome.toLowerCase().contains(string.toLowerCase())){
									ignorar = false;
								}
							} else if(Global.CriterioBuscaProduto == 1){
								if(p.Nome.toLowerCase().startsWith(string.toLowerCase())){
									ignorar = false;
								}
							}
							
							if(!ignorar) {
								// With an Ambiente above 0, a product with a non-empty
								// AmbientesGrupo must list that number among its comma-separated
								// values. Ambiente 2 passes "1,2" but not "12" or "1, 2", because
								// the split keeps the space. Products with null or empty
								// AmbientesGrupo pass, and every branch still needs Vende and
								// GrupoVende.
								if(Global.Ambiente > 0){
									if(p.AmbientesGrupo != null && !p.AmbientesGrupo.equals("")){
										String[] vet = p.AmbientesGrupo.split(",");
										List<String> l = Arrays.asList(vet);
										if(l.contains(String.valueOf(Global.Ambiente))){
											if(p.Vende && p.GrupoVende){
												listProduto.add(p);
											}
										}
									}else{
										if(p.Vende && p.GrupoVende){
											listProduto.add(p);
										}
									}
								}else{
									if(p.Vende && p.GrupoVende){
										listProduto.add(p);
									}
								}
							}
						}
						// arg1 carries the search number, which handleMessage compares with
						// pesquisaAtual; obj carries the list.
						handler.sendMessage(handler.obtainMessage(1, pesquisa, 0, listProduto));
					}
				}
			}).start();
		}
	};
	
	/**
	 * Threads can finish out of order, so only the latest search's result is shown.
	 */
	private final Handler handler = new Handler(){
		// Created as a field, so it is bound to the looper of the thread that builds the activity,
		// where handleMessage runs.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != pesquisaAtual) return;
			ppa.UpdateSearchAdapterItems((ArrayList<Produto>) msg.obj);
			ppa.notifyDataSetChanged();
		}		
	};
	
	private AdapterView.OnItemClickListener ProdutoItem_Click = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        	Global.VibraTecla();
			// The position indexes the adapter's latest list as set by UpdateSearchAdapterItems.
			Produto o = (Produto) ppa.getItem(position);
			Fecha(o.IdProduto);			
        }

    };
    
    /**
     * Returns only the product id; the caller handles quantity.
     */
    private void Fecha(int IdProduto){
		Intent ret = new Intent();
		ret.putExtra("IdProduto", IdProduto);
		setResult(RESULT_OK, ret);
		finish();
    }
}
