/*
 * Shows one reservation received from the launching intent: its header fields, a list of its
 * products, and buttons to link it to one comanda, split it across several comandas, set its
 * table, add a product, or cancel. Product quantities are edited in place through an input dialog,
 * saved with ReservaDB, and the list adapter then reloads. Both linking buttons first re-read the
 * reservation from ReservaDB by its id and replace the `reserva` field before acting. Results
 * return by two routes: onActivityResult for the product search and split screens, and
 * onReceiveMessage for the link done by ReservaFacade. A success on either route finishes this
 * screen with RESULT_OK.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaReservasProdutosAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.data.ReservaItem;
import solmevia.comandaeletronica.uibl.ReservaFacade;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Implements CustomHandlerListener so that, once registered on a ReservaFacade, the outcome of a
 * comanda link arrives in onReceiveMessage.
 */
public class ReservaEdit extends BaseActivity implements CustomHandlerListener{

	TextView tvIDReserva; 
	TextView tvMesa;
	TextView tvCaptionResponsavel;
	TextView tvResponsavel;
	TextView tvCliente;
	TextView tvData;
	TextView tvHora;
	private Button btnVincularComanda;
	private Button btnVincularDivisaoComanda;
	private Button btnCancelar;
	private Button btnInformarMesa;
	private Button btnNovoProduto;
	/**
	 * Starts as the copy taken from the intent and is replaced by a fresh database read whenever
	 * either linking button is pressed. Later table edits and product inserts then use that
	 * replacement.
	 */
	private Reserva reserva;
	/**
	 * Created once in PopulateListViewItens and reused by ReloadProdutosReserva, so a reload must
	 * not happen before onCreate has run.
	 */
	private ListaReservasProdutosAdapter adpt; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.reservaedit);
    	Logger.Write("[ TELA EDIÇÃO DE RESERVA ]");
    	
    	// The intent must carry a Parcelable under "RESERVA"; without it getExtras() or the
    	// reservation is null and the screen cannot open.
    	reserva = this.getIntent().getExtras().getParcelable("RESERVA");
    	tvIDReserva = (TextView)findViewById(R.id.lblIdReserva);
		tvIDReserva.setTextColor(getResources().getColor(R.color.WHITE));
		tvIDReserva.setTypeface(null, Typeface.BOLD);	
		tvIDReserva.setText(String.valueOf(reserva.getIdReserva()));
		
		tvMesa = (TextView)findViewById(R.id.lblEditMesaReserva);
		tvMesa.setTextColor(getResources().getColor(R.color.WHITE));
		tvMesa.setTypeface(null, Typeface.BOLD);	
		tvMesa.setText(reserva.getDescricaoMesa());

		tvCaptionResponsavel = (TextView)findViewById(R.id.lblEditCaptionResponsavelReserva);
		tvResponsavel = (TextView)findViewById(R.id.lblEditResponsavelReserva);
		tvResponsavel.setTextColor(getResources().getColor(R.color.WHITE));
		tvResponsavel.setTypeface(null, Typeface.BOLD);	
		tvResponsavel.setText(reserva.getResponsavelNome());
		
		tvCliente = (TextView)findViewById(R.id.lblEditClienteReserva);
		tvCliente.setTextColor(getResources().getColor(R.color.WHITE));
		tvCliente.setTypeface(null, Typeface.BOLD);	
		tvCliente.setText(reserva.getCliente().Nome);
		
		tvData = (TextView)findViewById(R.id.lblEditDataReserva);
		tvData.setTextColor(getResources().getColor(R.color.WHITE));
		tvData.setTypeface(null, Typeface.BOLD);	
		// "dd/MM" has no year, so a reservation on the 25th of December shows as 25/12; the hour
		// below uses the 24-hour "HH:mm" form, such as 19:30.
		tvData.setText(new SimpleDateFormat("dd/MM").format(reserva.getDataHoraReserva()));
		
		tvHora = (TextView)findViewById(R.id.lblEditHoraReserva);
		tvHora.setTextColor(getResources().getColor(R.color.WHITE));
		tvHora.setTypeface(null, Typeface.BOLD);	
		tvHora.setText(new SimpleDateFormat("HH:mm").format(reserva.getDataHoraReserva()));
		
		btnVincularComanda = (Button)findViewById(R.id.btnVincularComanda);
		btnVincularComanda.setOnClickListener(btnVincularComanda_Click);
		btnVincularDivisaoComanda = (Button) findViewById(R.id.btnVincularVariasComanda);
		btnVincularDivisaoComanda.setOnClickListener(btnVincularVariasComanda_Click);
		btnCancelar = (Button)findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(btnCancelar_Click);
		btnInformarMesa = (Button)findViewById(R.id.btnDescricaoMesa);
		btnInformarMesa.setOnClickListener(btnDescricaoMesa_Click);
		btnNovoProduto = (Button)findViewById(R.id.btnNovoProduto);
		btnNovoProduto.setOnClickListener(btnNovoProduto_Click);
		
		// A blank table label is hidden here, and btnDescricaoMesa_Click makes it visible again
		// once a table is set.
		if (reserva.getDescricaoMesa() == null || reserva.getDescricaoMesa().trim().equals(""))
			tvMesa.setVisibility(View.GONE);
		if (reserva.getResponsavelNome() == null || reserva.getResponsavelNome().trim().equals(""))
		{
			tvCaptionResponsavel.setVisibility(View.GONE);
			tvResponsavel.setVisibility(View.GONE);
		}
		
		/* Verifica se reserva já foi vinculada a alguma comanda */
		ReservaDB rDB = new ReservaDB();
		try
		{ 
			// If this check throws, the error is only printed and both buttons stay visible.
			if (rDB.IsVinculada(reserva.getIdReserva()))
			{
				// A reservation that is already linked can't get new products or a single-comanda
				// link, but the split button stays available.
				btnNovoProduto.setVisibility(View.GONE);
				btnVincularComanda.setVisibility(View.GONE);				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		PopulateListViewItens();
	}

	/**
	 * Builds the adapter from the current reservation and binds it to the list. The item click
	 * handler is attached only here, based on the comanda ids known when the screen opens.
	 */
	private void PopulateListViewItens()
    {
    	//Code to fill the LISTVIEW
    	ListView list = (ListView)findViewById(R.id.lvwEditListaReservasProdutos);
    	adpt = new ListaReservasProdutosAdapter(this,reserva);
    	list.setAdapter(adpt);
    	if (reserva.getIdComandas().size()==0) //Só permite alterar quantidades se a reserva ainda não possui comanda
    		list.setOnItemClickListener(reservaProduto_Click);
    }
	
	/**
	 * Asks the adapter to reload its products, then sets it on the ListView again so the list
	 * redraws. Exceptions go to the caller, which handles rollback and messages.
	 */
	private void ReloadProdutosReserva() throws Exception
	{
		ListView list = (ListView)findViewById(R.id.lvwEditListaReservasProdutos);
		adpt.ReloadProdutos();	
		list.setAdapter(adpt);
	}
	
	/**
	 * Opens an input box for a new quantity for the tapped item. Only whole, non-negative numbers
	 * that pass the item's maximum check are saved.
	 */
	private AdapterView.OnItemClickListener reservaProduto_Click = new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		
    		Global.VibraTecla();
			final ReservaItem reservaItem = (ReservaItem) adpt.getItem(position);
			Logger.Write(">> [Click no produto: " + reservaItem.getDescricaoProduto() + " - Qtd: " + String.valueOf(reservaItem.getQuantidade()) + "] <<");
			Dialogs.FechaAguarde();			
			//Abre dialog solicitando nova quantidade
			Dialogs.InputBox(ReservaEdit.this,"Informe a quantidade", new OnClickListenerPlus() {
				
				public void onClick(DialogInterface dialog, int buttonId, String inputText) 
				{
					if (buttonId==DialogInterface.BUTTON_POSITIVE) //Usuario clicou em OK
					{
						// A comma-decimal entry such as "2,5" is passed to Global.getDouble as
						// "2.5".
						double ret = Global.getDouble(inputText.replace(",", "."));
						// For example, 3 and 0 pass, 2.5 fails because floor gives 2, and -1 fails
						// for being negative.
						if (ret<0 || Math.floor(ret) != ret) //Nao permite quantidades negativas em reservas, alem de nao permitir quantidades fracionadas
						{
							Logger.Write("  Quantidade: " + String.valueOf(ret) + " inválida!");
							Toast.makeText(ReservaEdit.this, "Quantidade inválida.", Toast.LENGTH_LONG).show();
						}
						else
						{
							if (!reservaItem.ValidarQuantidadeMaxima(ret))
							{
								Logger.Write("  Quantidade: " + String.valueOf(ret) + " excedeu quantidade máxima permitida!");
								Global.VibraError();
								Dialogs.MostraMensagem(ReservaEdit.this, "Quantidade máxima para venda foi excedida!");
							}
							else
							{		
								// The previous quantity is kept so the in-memory item can be put
								// back if the update or the reload throws.
								Double qtdAnt = reservaItem.getQuantidade();
								// The value is already whole at this point, so rounding to three
								// decimals leaves, for example, 4.0 unchanged.
								Double qtd = Global.Round(ret, 3);
								reservaItem.setQuantidade(qtd);
								Logger.Write("  Nova quantidade: " + qtd);
								
								//Faz update na quantidade na tabela de itens
								try
								{									
									ReservaDB rdb = new ReservaDB();
									rdb.SetQuantidade(reservaItem);
									Logger.Write("      Atualizou no BD.");
									ReloadProdutosReserva();
								}
								catch (Exception e)
								{
									// Only the in-memory item is restored. This runs whether
									// SetQuantidade or ReloadProdutosReserva threw.
									reservaItem.setQuantidade(qtdAnt);
									Global.VibraError();
									Dialogs.MostraMensagem(ReservaEdit.this, e.getMessage());
								}
							}
						}
					}
				}
			});
    	}
    };
	
	
    /**
     * Shows a wait dialog and registers this activity as the facade's listener before starting the
     * link. The wait dialog is closed as soon as VinculaReservaComanda returns, and the final
     * outcome is handled in onReceiveMessage.
     */
    private View.OnClickListener btnVincularComanda_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            try {
                Dialogs.MostraAguarde(ReservaEdit.this, "Vinculando reserva...");
                Global.VibraTecla();
                ReservaFacade resFacade = new ReservaFacade(ReservaEdit.this);
                resFacade.AddHandllerListener(ReservaEdit.this);

                ReservaDB reservaDB = new ReservaDB();
                // The id is set as the name filter and the first match replaces the current
                // reservation, so the link works on current database data and not on the intent's
                // copy.
                reservaDB.FiltroNome = String.valueOf(reserva.getIdReserva());
                List<Reserva> reservas = reservaDB.GetReservas(true, true);

                if (reservas != null && reservas.size()!=0) {
                    reserva = reservas.get(0);
                }
                else{
                    // Throwing here goes to the catch below, which closes the wait dialog and
                    // shows the error.
                    throw new Exception("Reserva " + reserva.getIdReserva() + " não encontrada!");
                }

                resFacade.VinculaReservaComanda(reserva);

                Dialogs.FechaAguarde();
            }
            catch (Exception e)
            {
                Dialogs.FechaAguarde();
                Dialogs.MostraMensagemErro(ReservaEdit.this, e);
            }

        }
    };
		
	/**
	 * Re-reads the reservation, fills in its items, and opens ReservaDividirComandas with it under
	 * "RESERVA". The layout id serves as the request code that onActivityResult matches.
	 */
	private View.OnClickListener btnVincularVariasComanda_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

			Global.VibraTecla();

            try {
                ReservaDB reservaDB = new ReservaDB();
                reservaDB.FiltroNome = String.valueOf(reserva.getIdReserva());
                List<Reserva> reservas = reservaDB.GetReservas(true, true);

                if (reservas != null && reservas.size()!=0) {
                    reserva = reservas.get(0);
                    // Items are loaded with GetProdutosReserva and set on the re-read reservation
                    // before it is passed on.
                    reserva.setItensReserva(reservaDB.GetProdutosReserva(reserva.getIdReserva()));
                }
                else{
                    throw new Exception("Reserva " + reserva.getIdReserva() + " não encontrada!");
                }

                Intent myIntent = new Intent(ReservaEdit.this, ReservaDividirComandas.class);
                myIntent.putExtra("RESERVA", reserva);
                startActivityForResult(myIntent , R.layout.reservadividircomandas);
            }
            catch (Exception e)
            {
                Dialogs.MostraMensagemErro(ReservaEdit.this, e);
            }

        }
    };
		
	/**
	 * Leaves with RESULT_CANCELED and makes no database change.
	 */
	private View.OnClickListener btnCancelar_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Global.VibraTecla();
			setResult(Activity.RESULT_CANCELED);
			finish();
        }
    };
	
	/**
	 * A non-empty entry is prefixed with "Mesa ", so "12" becomes "Mesa 12", and is saved with
	 * SetMesa. Cancel or empty text does nothing.
	 */
	private View.OnClickListener btnDescricaoMesa_Click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			Global.VibraTecla();

            Dialogs.InputBox(ReservaEdit.this, "Informe o número da mesa:", new OnClickListenerPlus() {

                @Override
                public void onClick(DialogInterface dialog, int buttonId, String inputText) {
                    if (buttonId == DialogInterface.BUTTON_POSITIVE ) //OK
                    {
                        if (inputText != null && !inputText.equals("")) {
                            String descricaoMesaAnterior = reserva.getDescricaoMesa();
                            reserva.setDescricaoMesa("Mesa " + inputText);

                            //Atualiza a mesa da reserva no BD
                            try {
                                ReservaDB rdb = new ReservaDB();
                                rdb.SetMesa(reserva);
                            } catch (Exception e) {
                                // The previous description is restored in memory when the update
                                // fails.
                                reserva.setDescricaoMesa(descricaoMesaAnterior);
                                Global.VibraError();
                                Dialogs.MostraMensagem(ReservaEdit.this, e.getMessage());
                            }
                            // The label is refreshed after both success and failure, so after a
                            // failure it shows the restored value. This handler only ever makes
                            // the label visible, never hides it.
                            tvMesa.setText(reserva.getDescricaoMesa());
                            if (reserva.getDescricaoMesa() != null && !reserva.getDescricaoMesa().trim().equals(""))
                                tvMesa.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };
	
	/**
	 * Opens the product search only when the profile's product list has entries, using its layout
	 * id as the request code. Otherwise it shows an error.
	 */
	private View.OnClickListener btnNovoProduto_Click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
			Logger.Write("  >> [Click para adicionar novo produto a reserva] <<");

			if (Global.DBLoadedData.ListaTodosProdutosReserva == null || Global.DBLoadedData.ListaTodosProdutosReserva.isEmpty())
			{
				Global.VibraError();
				Dialogs.MostraMensagem(ReservaEdit.this, "Nenhum produto configurado no perfil de consumo para este equipamento!");
			}
			else
			{
				Global.VibraTecla();
				Intent myIntent = new Intent(ReservaEdit.this , PesquisaProdutosReserva.class);
				startActivityForResult(myIntent , R.layout.pesquisaprodutosreserva);
			}				
        }
    };
    
    
    
    /* Callback's de retorno de chamadas da própria activity (chamadas para outras activities) - Hand shake entre activities */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Layout resource ids double as request codes and must match the ones used in
        // startActivityForResult above.
        switch (requestCode)
        {
        	case (R.layout.pesquisaprodutosreserva) :  
        		if (resultCode == Activity.RESULT_OK)
        		{
        			try
        			{
        				// Expects the extras IdProduto, Quantidade and Valor. Bundle.getInt and
        				// getDouble return 0 for a missing key.
        				Bundle b = data.getExtras();
        				int idProduto = b.getInt("IdProduto");
        				// The quantity is rounded to three decimals before the whole-number check,
        				// and the value to two decimals before being stored.
        				double quantidade = Global.Round(b.getDouble("Quantidade"), 3);
        				double valor = Global.Round(b.getDouble("Valor"), 2);
        				
        				//Não permite adicionar novo item com quantidade fracionada
        				if (Math.floor(quantidade) != quantidade) //Nao permite quantidades fracionadas
        				{
        					// This Excecao lands in the catch below, where it is logged and shown,
        					// and nothing is inserted.
        					throw new Excecao("Não é permitido informar quantidade fracionada!");								
        				}
    					//Insere novo produto com dados de quantidade informada
						ReservaDB rdb = new ReservaDB();
						Logger.Write("      Inserindo novo produto na reserva: Reserva [" + reserva.getIdReserva() + "] / Id Produto: [" + idProduto + "] / Qtd.: [" + String.valueOf(quantidade) + "] / Valor: [" + String.valueOf(valor) + "]");
						rdb.InsereProduto(reserva.getIdReserva(), idProduto, quantidade, valor);
						ReloadProdutosReserva();
                        Logger.Write("      Produto inserido com sucesso!");
						Toast.makeText(this, "Item incluído com sucesso!", Toast.LENGTH_SHORT).show();	
        				Global.VibraOK();																
        			}
        			catch (Exception e)
        			{
        				Logger.Write("      !!! Erro incluindo produto na reserva: " + e.getMessage());
        				Dialogs.MostraMensagemErro(ReservaEdit.this,e);				
        			}
        		}
        	break;
			// After a successful split this screen also closes with RESULT_OK. Any other result
			// leaves it open.
			case (R.layout.reservadividircomandas) :
				if (resultCode == Activity.RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
            break;
        }
    }

    /**
     * Handles the message sent by ReservaFacade after VinculaReservaComanda. On error it shows the
     * message and closes the wait dialog. On success it shows a toast and finishes with RESULT_OK.
     * A message with neither error nor Success set does nothing.
     */
    public void onReceiveMessage(CustomMessageHandler message) {
        if(message.HasError()){
            Global.VibraError();
            Dialogs.MostraMensagem(ReservaEdit.this, message.Error.Mensagem);
            Dialogs.FechaAguarde();
        }else{
            if(message.Success){
                Toast.makeText(ReservaEdit.this, message.Message, Toast.LENGTH_SHORT).show();
                Global.VibraOK();
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
