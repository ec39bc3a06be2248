/*
 * Searches reservable products as the user types and then asks for the quantity, plus a sale value
 * when the product requires one. The search uses the same background-thread and numbered-Handler
 * scheme, over ListaTodosProdutosReserva, with a plain case-insensitive name filter. After a tap,
 * a quantity dialog validates the input and either finishes with the product's PrecoVenda or opens
 * a second dialog for a value when proPedeValor > 0. The chosen product and quantity are kept in
 * fields so the second dialog's listener can use them later. The result carries IdProduto,
 * Quantidade and Valor.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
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
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.PesquisaProdutoReservaAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Produto;

import java.util.ArrayList;

public class PesquisaProdutosReserva extends BaseActivity {
	
    ListView lvw;
	PesquisaProdutoReservaAdapter ppa;
	EditText txtPesqProduto;
	private int pesquisaAtual;
	
	/**
	 * Set on tap and read later by InformaValorInputBoxListener.
	 */
	Produto produtoSelecionado;
	/**
	 * Written only after the quantity passes every check, so the value dialog always sees a valid,
	 * rounded quantity.
	 */
	Double quantidadeInformada = 0.0D;
	Double valorInformado = 0.0D;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pesquisaprodutosreserva);
        
        lvw = (ListView) findViewById(R.id.lvwProdutosReserva);
        txtPesqProduto = (EditText) findViewById(R.id.txtProdutoReservaPesquisa);
        txtPesqProduto.addTextChangedListener(TextWatcherListener);
        
        try{
        	ppa = new PesquisaProdutoReservaAdapter(this);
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
			final int pesquisa = ++pesquisaAtual;
			new Thread(new Runnable() {			
				@Override
				public void run() {
					if(string != null){
						ArrayList<Produto> listProduto = new ArrayList<Produto>();
						for (Produto p : Global.DBLoadedData.ListaTodosProdutosReserva.values()){
							// Products with a null Nome are skipped; there is no Ambiente or
							// sale-flag filter here.
							if(p.Nome != null && p.Nome.toLowerCase().contains(string.toLowerCase())) {
								listProduto.add(p);
							}
						}
						// As in the main search, arg1 carries this search's number for the
						// Handler's check.
						handler.sendMessage(handler.obtainMessage(1, pesquisa, 0, listProduto));
					}
				}
			}).start();
		}
	};
	
	private final Handler handler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Results from a search older than the latest are dropped.
			if (msg.arg1 != pesquisaAtual) return;
			ppa.UpdateSearchAdapterItems((ArrayList<Produto>) msg.obj);
			ppa.notifyDataSetChanged();
		}		
	};
	
	private AdapterView.OnItemClickListener ProdutoItem_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
        	Global.VibraTecla();
			Produto o = (Produto) ppa.getItem(position);
			produtoSelecionado = o;
			Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe a quantidade", new OnClickListenerPlus() {
        		@Override
        		public void onClick(DialogInterface dialog, int buttonId, String inputText) {
        			if(buttonId == DialogInterface.BUTTON_POSITIVE){
        				// A comma becomes a dot, so a quantity typed as "1,5" reaches getDouble as
        				// "1.5".
        				double ret = Global.getDouble(inputText.replace(",", "."));
        				// Checks run in order: positive, then fraction allowed, then maximum. Each
        				// failure only shows a toast, so nothing is returned and the user taps a
        				// product again.
        				if(ret <= 0) {
        					Toast.makeText(PesquisaProdutosReserva.this, "Quantidade inválida.", Toast.LENGTH_LONG).show();	
        				} else if(!produtoSelecionado.ValidarProdutoFracionado(ret)) {
        					Toast.makeText(PesquisaProdutosReserva.this, "Produto não pode ser vendido com quantidade fracionada!", Toast.LENGTH_LONG).show();
        				} else if(!produtoSelecionado.ValidarQuantidadeMaxima(ret)) {
        					Toast.makeText(PesquisaProdutosReserva.this, "Quantidade máxima para venda foi excedida!", Toast.LENGTH_LONG).show();    	
        				} else {
        					// The quantity is stored through Global.Round with 3 decimal places
        					// before it is used.
        					quantidadeInformada = Global.Round(ret,3);        					
        					// When proPedeValor is above 0, the value comes from a second dialog.
        					// Otherwise the product's own PrecoVenda is returned.
        					if(o.proPedeValor > 0) {
        						Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe o valor da venda", InformaValorInputBoxListener);		        					
        					} else {
        						Fecha(o.IdProduto, quantidadeInformada, o.PrecoVenda);	        							        					
        					}
        				}
        			}
        		}
        	});			
        }
    };
    
    private OnClickListenerPlus InformaValorInputBoxListener = new OnClickListenerPlus(){
		@Override
    	public void onClick(DialogInterface dialog, int buttonId, String inputText) {
    		// Any other button, or empty text, returns nothing and leaves the screen open.
    		if(buttonId == DialogInterface.BUTTON_POSITIVE && !inputText.equals("")){
    			double ValorInformado = Global.getDouble(inputText.replace(",", "."));
    			// A value of zero or less shows a message and reopens this same dialog, so it
    			// repeats until a positive value is entered or the dialog is dismissed.
    			if(ValorInformado <= 0){    				
					Dialogs.MostraMensagem(PesquisaProdutosReserva.this, "Valor informado inválido");		        					
					Dialogs.InputBox(PesquisaProdutosReserva.this, "Informe o valor da venda", InformaValorInputBoxListener);
    			} else {
    				valorInformado = ValorInformado;
					Fecha(produtoSelecionado.IdProduto, quantidadeInformada, valorInformado);	        							        					    				
    			}
    		}
    	}
    };    
    
    /**
     * Quantity and value travel as double extras next to the int IdProduto.
     */
    private void Fecha(int IdProduto, double quantidade, double valor){
		Intent ret = new Intent();
		ret.putExtra("IdProduto", IdProduto);
		ret.putExtra("Quantidade", quantidade);
		ret.putExtra("Valor", valor);
		setResult(RESULT_OK, ret);
		finish();
    }
}
