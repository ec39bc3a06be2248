/*
 * Runs the main order-taking screen. The user picks a table and/or comanda by magnetic card,
 * barcode scan or typed entry, taps products in a group grid to sell them, then closes or cancels
 * the order. Button listeners and the context and options menus open dialogs, facades and child
 * activities, and most of their answers come back through onActivityResult under request codes
 * that are layout ids. Order and table state is kept in Global.MesaAtual and in ComandaFacade's
 * static fields, which the facades share, while the TAG_MESA_* fields track a table locked for
 * grouped orders. The single handler carries background results and card-reader callbacks back to
 * the main thread, either by message code or as posted Runnables. onCreate binds the views before
 * Initialize, can start the card reader and the Bluetooth scale, and registers receivers that
 * onDestroy unregisters before it ends the process.
 */
package solmevia.comandaeletronica.activities;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ProdutoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteCredito;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.data.IBluetoothDevice;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.ProfileDatabase;
import solmevia.comandaeletronica.data.Servico;
import solmevia.comandaeletronica.data.TipoControleComanda;
import solmevia.comandaeletronica.services.LicenseMonitorService;
import solmevia.comandaeletronica.services.LicenseToken;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import solmevia.comandaeletronica.uibl.MesaFacade;
import solmevia.comandaeletronica.uibl.NotifyReceiver;
import solmevia.comandaeletronica.uibl.ServicoFacade;
import solmevia.comandaeletronica.uibl.VendaProduto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

/**
 * Receives the card reader's and its SDK tool's messages through the onReceiveMsg* and
 * getUserGrant methods, and the Bluetooth search result through onSearchFinished.
 */
@SuppressWarnings({ "deprecation", "static-access" })
public class Principal extends BaseActivity
		implements uniMagReaderMsg, uniMagReaderToolsMsg, BluetoothSearchDevices.ISearchBluetoothListener {
	
	// Request codes for startActivityForResult. Most child screens use their layout id as the
	// request code, and onActivityResult tells the answers apart by these values, so a new code
	// must not equal one already in use.
	private static final int REQUEST_GET_XML_FILE = 1;
	private static final int REQUEST_GET_BIN_FILE = 2;
	private static final int REQUEST_GET_ENCRYPTED_BIN_FILE = 3;
	private static final int START_SWIPE_CARD = 1;
	
	// Options-menu item ids dispatched by the switch in onOptionsItemSelected. Two equal values
	// there would not compile, so a new id needs a fresh number.
	private static final int SETTINGS_ITEM = 3;
	private static final int SUB_SAVE_LOG_ITEM = 4;	
	private static final int SUB_USE_AUTOCONFIG_PROFILE = 5;
	private static final int SUB_USE_COMMAND_TO_CONNECT = 6;
	private static final int SUB_SUPPORT_STATUS = 105;
	private static final int SUB_ATTACHED_TYPE = 104;
	private static final int SUB_LOAD_XML = 7;
	private static final int SUB_LOAD_BIN = 8;
	private static final int SUB_LOAD_ENCRYPTED_BIN = 15;
	private static final int MENU_SAIR = 14;
	// Values of TAG_MESA_STATUS. Only MESA_BLOQ changes behaviour: it supplies the table number
	// used when closing an order, makes btnMesa offer to release the table and stops SairPrograma
	// from exiting. MESA_UNBLOQ and MESA_UNKNOWN both count as not locked.
	private static final int MESA_UNBLOQ = 0;
	private static final int MESA_BLOQ = 1;
	private static final int ABOUT_ITEM = 13;
	// Static and volatile, so every thread and instance sees the latest value. While it is true,
	// btnMesa refuses to release a locked table and btnComanda refuses to open another comanda.
	// CancelarPedidoInicio clears it.
	public static volatile boolean mPedidoAberto = false;
	private static final int MESA_UNKNOWN = -1;
	private static final int SUB_START_AUTOCONFIG = 9;
	private static final int SUB_STOP_AUTOCONFIG = 11;
	private static final int DELETE_LOG_ITEM = 12;
	private static final int MENU_CONFIG = 16;
	private static final int MENU_AMBIENTE = 17;
	private static final int LIST_BLUETOOTH_DEVICE = 18;
	private static final int BT_ENABLE_REQUEST = 10;
	
	private TextView lblNoComanda;
	private TextView lblNoComandaLablel;
	private TextView lblMesa;
	private Button btnComanda;
	private Button btnVenda;
	private Button btnMesa;
	private Button btnOutros;
	private Button btnGrupos;
	private TextView lblNome;
	private ViewGroup detNome;
	private GridView gridProdutos;
	private TextView lblStatusPedido;
	private TextView lblStatusBluetooth;
	private TextView lblStatusBalanca;
	private TextView lblStatusServidor;
	private Button btnFecharPedido;
	private Button btnCancelarPedido;
	private Button btnPesquisarProduto;
	private TextView lblMesaLabel;
	// Sale in progress. It is kept from ProdutoClick until the observacoes or vendacomposta screen
	// answers in onActivityResult, and it is set back to null when the sale or the order ends.
	private VendaProduto vendaProdutoAtual;
	// Stays null unless Global.PossuiLeitorMagnetico is set. initializeReader releases the old
	// instance before it builds a new one. The "Magnético" submenu is added only when that flag is
	// set, so its handlers run only when a reader exists.
	private uniMagReader myUniMagReader = null;
	private uniMagSDKTools firmwareUpdateTool = null;
	// True from a successful startAutoConfig until completion, disconnection or
	// SUB_STOP_AUTOCONFIG. SUB_STOP_AUTOCONFIG does nothing while it is false.
	private boolean autoconfig_running = false;
	// Reader profile read from profileDatabase or produced by auto-config, and passed to
	// connectWithProfile by doConnectUsingProfile.
	private StructConfigParameters profile = null;
	
	private UniMagTopDialog dlgTopShow = null;
	private UniMagTopDialog dlgSwipeTopShow = null;
	private UniMagTopDialogYESNO dlgYESNOTopShow = null;
	// Last card swipe, as text and as a copy of the raw bytes. Callbacks set msrData to null
	// before they post doUpdateStatus.
	private String strMsrData = null;
	private byte[] msrData = null;
	// Set by swipe, timeout and calibration callbacks. doShowTimeoutMsg re-enables itemStartSC
	// only while it is true, and then clears it.
	private boolean enableSwipeCard = false;
	// Text passed from reader callbacks to the dialog runnables. It must be assigned before the
	// matching runnable is posted, because the runnable reads the field when it runs.
	private String popupDialogMsg = null;
	// Loaded from profileDatabase in onCreate. When true, initializeReader connects with the
	// stored profile instead of the bundled XML configuration.
	private boolean isUseAutoConfigProfileChecked = false;
	// Set by the connect and disconnect callbacks. The auto-config-profile and connect-by-command
	// options can be changed only while it is false.
	private boolean isReaderConnected = false;
	private boolean isExitButtonPressed = false;
	// While true, btnComanda will not start a swipe. onResume and the timeout, calibration,
	// failure and disconnect callbacks reset it.
	private boolean isWaitingForCommandResult = false;

	private boolean isSaveLogOptionChecked = false;
	// Chooses the three-argument uniMagReader constructor in initializeReader. Changing it through
	// the menu rebuilds the reader.
	private boolean isConnectWithCommand = true;
	private MenuItem itemStartSC = null;
	private MenuItem itemSubSaveLog = null;
	private MenuItem itemSubUseAutoConfigProfile = null;
	private MenuItem itemSubUseCommandToConnect = null;
	private MenuItem itemSubLoadXML = null;
	private MenuItem itemSubStartAutoConfig = null;
	private MenuItem itemSubStopAutoConfig = null;
	private int percent = 0;
	private String statusText = null;
	private SubMenu sub = null;
	// Stays null unless Global.PermiteSelecionarAmbiente is set. The MENU_AMBIENTE result that
	// renames it can only arrive when that submenu was added.
	private SubMenu ambienteMenu = null;
	private ProfileDatabase profileDatabase = null;
	// Global.Ambiente saved before MenuAmbiente opens, and put back if Global.ReloadAmbiente
	// fails.
	private int AmbienteAnterior = MESA_UNKNOWN;
    private int TAG_MESA_STATUS = MESA_UNKNOWN;
    private String TAG_MESA_NUMERO = "";
    // Progress dialog shared by both scale receivers. Each branch dismisses the previous one so
    // that a new one can replace it.
    private ProgressDialog btProgressDialog = null;
    // Lets onDestroy call unregisterReceiver only after a registration. Android's
    // unregisterReceiver throws IllegalArgumentException for a receiver that was never registered.
    private boolean registrouBroadcastBluetooth = false;
    
	// Listens for the license monitor's result broadcast. An invalid token shows its message, and
	// closing that message finishes the activity. A missing token or a valid one does nothing.
	private final BroadcastReceiver LicenseBoadcastReceiver = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent intent) {
				String msgLicense = null;
			 	LicenseToken tkn = intent.getParcelableExtra("License");
		    	if (tkn != null && !tkn.checkValidate()) {
		    		 msgLicense = tkn.getMessage();
		    	}
		    	if (msgLicense != null) {
		    		Dialogs.MostraMensagem(Principal.this, msgLicense, new DialogInterface.OnClickListener(){
		    			@Override
						public void onClick(DialogInterface dialogInterface, int which) {
		    				Principal.this.finish();
		    			}
		    		});
		    	}
		    }
	};
	
	// Mirrors scale connection state, which arrives through Global.NotificadorAcoes: the status
	// label turns green or red, and a progress dialog is shown while connecting or disconnecting.
	// A missing state extra reads as 9.
	private final NotifyReceiver mBalancaConnectionStatusReceiver = new NotifyReceiver() {
		@Override
		public void onReceive(Intent intent) {
			if (intent.getAction().equals
		            ("solmevia.comandaeletronica.balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED")) {
		        final int state = intent.getIntExtra("solmevia.comandaeletronica.balanca.BALANCA_CONNECTION_STATE", 9);
		        String message = intent.getStringExtra("solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE");
		        switch(state) {
		        	case Balanca.STATE_CONNECTED:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
        				lblStatusBalanca.setTextColor(Color.GREEN);
		        		Toast.makeText(Global.PrincipalContext, message,Toast.LENGTH_SHORT).show();
		        		break;
		        		
		        	case Balanca.STATE_DISCONNECTED:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
        				lblStatusBalanca.setTextColor(Color.RED);
        				Toast.makeText(Principal.this, message,Toast.LENGTH_SHORT).show();
	        			// After a disconnect, offers to reconnect, showing the message carried by
	        			// the notification.
	        			validaRetornoAtivacaoBalanca(message);
		        		break;
		        		
		        	case Balanca.STATE_CONNECTING:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
		        		btProgressDialog = ProgressDialog.show(Principal.this, "Aguarde...", message);
		        		break;

		        	case Balanca.STATE_DISCONNECTING:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
		        		btProgressDialog = ProgressDialog.show(Principal.this, "Aguarde...", message);
		        		break;
		        		
		        	default:
	        			if (btProgressDialog != null) btProgressDialog.dismiss();
		        		break;		        		
		        }
			}
		}
	};

	// Follows a weight read: it shows a wait dialog while data is awaited, closes it when data
	// arrives and shows the error text on failure. A missing state extra is read as BT_DATA_ERROR.
	private final NotifyReceiver mBTDataReceiver = new NotifyReceiver() {
		
		@Override
		public void onReceive(Intent intent) {
			if (intent.getAction().equals("solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED")) {
				final int state = intent.getIntExtra("solmevia.comandaeletronica.balanca.BALANCA_DATA_STATE", Balanca.BT_DATA_ERROR);
				String message = intent.getStringExtra("solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE");
				switch(state) {
					case Balanca.BT_DATA_WAITING:
						btProgressDialog = ProgressDialog.show(Principal.this, "Aguarde...", message);
						break;
				
					case Balanca.BT_DATA_RECEIVED:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
						break;
						
					case Balanca.BT_DATA_ERROR:
        				if (btProgressDialog != null) btProgressDialog.dismiss();
        				Dialogs.MostraMensagem(Principal.this, message); 
						break;
						
					default:
						break;
				}
			}
		}
	};

	// System broadcast for adapter state. ON paints the Bluetooth label green. OFF paints it red
	// and at once asks the user to turn Bluetooth on again, so turning it off loops back through
	// enableBluetooth.
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	            // A missing EXTRA_STATE reads as Integer.MIN_VALUE, which matches no case and
	            // falls to default.
	            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
	            
	            switch(state){
	                case BluetoothAdapter.STATE_ON:
	                	Toast.makeText(Global.PrincipalContext, "Bluetooth ativado!",Toast.LENGTH_SHORT).show();
	                	lblStatusBluetooth.setTextColor(Color.GREEN);
	                	break;
	                	
	                case BluetoothAdapter.STATE_OFF:
	                	Toast.makeText(Global.PrincipalContext, "Bluetooth desligado!",Toast.LENGTH_SHORT).show();
	                	lblStatusBluetooth.setTextColor(Color.RED);
	        			enableBluetooth();
	        			break;
	        			
	                default:
	                	break;
	            }            
	        }
	    }
	};
	
	// Behaves in one of three ways. Without AgrupaPedidoMesa it runs MesaFacade's table selection.
	// With it, a locked table gets a release prompt, and any other state gets a prompt for the
	// number of the table to lock.
	private View.OnClickListener btnMesa_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.Write(">> [Click Mesa] <<");
			Global.VibraTecla();
			if (!Global.AgrupaPedidoMesa){
				MesaFacade mf = new MesaFacade(Principal.this);
				mf.SelecionaMesa();
				// Assigned after SelecionaMesa() has been called. Messages the facade sends
				// through AtualizaTelaHandler refresh the labels and controls.
				mf.AtualizaTelaHandler = new Handler() {
					 @Override
					 public void handleMessage(Message msg) {
						 AtualizaLabelsEControlesCfeStatus();
					 }
				};
			} 
			else if (TAG_MESA_STATUS == MESA_BLOQ) { // Se é mesa bloqueada
				// Release asks for confirmation. The table is unlocked only if
				// Comanda.LiberaComandasDaMesa returns true, and only then are the TAG_MESA fields
				// and the button look reset.
				Dialogs.MostraPergunta(Principal.this, 
						"Liberar a mesa " + TAG_MESA_NUMERO + "?",
						"Comanda Eletrônica",
				new DialogInterface.OnClickListener(){
		            	@Override
		            	public void onClick(DialogInterface dialog, int buttonId) {
		            		if (buttonId == DialogInterface.BUTTON_POSITIVE) {
		            			try{
		            				// Refused while an order is being saved. Excecao is caught
		            				// below and shown as an error.
		            				if (mPedidoAberto)
		            					throw new Excecao("Gravação do pedido ainda não foi concluída! Tente novamente.");
		            				Comanda cmd = new Comanda();
				            		if (cmd.LiberaComandasDaMesa(TAG_MESA_NUMERO)){
				            			Logger.Write("[MESA {"+ TAG_MESA_NUMERO +"} DESBLOQUEADA PARA IMPRESSAO DE PEDIDO!");
				            			TAG_MESA_STATUS = MESA_UNBLOQ;
				            			TAG_MESA_NUMERO = "";
				            			btnMesa.setText("Bloq.Mesa");
				            			btnMesa.setBackgroundResource(R.drawable.btn_toolbar_yellow);
				            			btnMesa.setPressed(false);
				            		}
				            		else
				            			Dialogs.MostraMensagem(Principal.this,"Não liberada a mesa " + TAG_MESA_NUMERO);
		            			}catch(Excecao e){
		            				Dialogs.MostraMensagemErro(Principal.this, e);
		            			}
		            		}
		            	}
		        }
		        ); }else{
		        	
					// Reached when the table is not locked (MESA_UNBLOQ or MESA_UNKNOWN). A
					// positive answer with non-empty text locks that number. Cancel or empty input
					// leaves the state as it was.
					Dialogs.InputBox(Principal.this,"Informe o número da mesa:",
					new OnClickListenerPlus() {
						
						@Override
						public void onClick(DialogInterface dialog, int buttonId, String inputText) {
							if (buttonId == DialogInterface.BUTTON_POSITIVE && inputText != null && !inputText.equals("")) {
								TAG_MESA_STATUS = MESA_BLOQ;
								TAG_MESA_NUMERO = inputText;
								Logger.Write("[MESA {"+ inputText +"} BLOQUEADA PARA IMPRESSAO DE PEDIDO!");
								btnMesa.setText("M: " + inputText);
								btnMesa.setBackgroundResource(R.drawable.btn_toolbar_red);
								btnMesa.setPressed(true);
							}
						}
					});
		        }
		}
	};
	
	private View.OnClickListener btnOutros_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.Write(">> [Click Outros] << ");
			Global.VibraTecla();
		    openContextMenu(v);
		}
	};
	
	// Chooses how to get a comanda in order of priority: magnetic reader, then the barcode
	// scanner, whose answer arrives in onActivityResult under IntentIntegrator.REQUEST_CODE, then
	// typed entry through ComandaFacade.
	private View.OnClickListener btnComanda_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Logger.Write(">> [Click Comanda] <<");			
			Global.VibraTecla();
			
			if (Global.PossuiLeitorMagnetico){
                  if(myUniMagReader != null){
        			  if(!isWaitingForCommandResult){
        	              // startSwipeCard returning false means the swipe did not start; the user
        	              // is told the reader is disconnected. Card data later arrives in
        	              // onReceiveMsgCardData.
        	              if (myUniMagReader.startSwipeCard()){
        	                  Log.d("Demo Info >>>>>", "to startSwipeCard");
        	              }else{
        	                  Log.d("Demo Info >>>>>", "cannot startSwipeCard");
        	                  Dialogs.MostraMensagem(Principal.this, "Leitor desconectado! Conecte o leitor magnético e tente novamente.");
        	              }
        			  }
        			  else
                          Dialogs.MostraMensagem(Principal.this, "Leitor mag. aguardando comando");
                  }else
                      Dialogs.MostraMensagem(Principal.this, "Não configurado leitor mag.");
		    }
			else if (Global.PossuiLeitorCodBar) {
				//Scan Barras
				IntentIntegrator.initiateScan(Principal.this,
						R.layout.capture, R.id.capture_viewfinder_view,
						R.id.capture_preview_view, true);
			} 
			else {
				//Digita a comanda manualmente
				//Verifica se tem pedido aberto
				if (mPedidoAberto || mPedidoEmFechamento == true) {
					// Typed entry is refused while an order is open or closing, so the comanda of
					// an unfinished order cannot be swapped.
					Dialogs.MostraMensagem(Principal.this,
							"Existe um pedido em andamento para a comanda [" + Global.MesaAtual.getComanda().no_comanda + "]. Confirme ou cancele o pedido antes de selecionar outra comanda.");
				}else{
					 ComandaFacade cf = new ComandaFacade();
					 // RecemCriada is cleared before ComandaButtonClick. Later code reads it to
					 // decide whether to offer service selection for a newly created comanda.
					 ComandaFacade.RecemCriada = false;
					 cf.context = Principal.this;
					 cf.handler = handler;
					 cf.ComandaButtonClick();
				}
		   }
		}
	};
	
	 // Opens the order list only after a table is selected. A comanda must also be selected,
	 // except in ControleMesaSemComanda mode, where an order is opened on the table instead.
	 private View.OnClickListener btnVenda_Click = new View.OnClickListener() {
			public void onClick(View v) {
				Logger.Write(">> [Click Venda] <<");
				Global.VibraTecla();
				try {
					if(!Global.MesaAtual.getMesaSelecionada()) 
						throw new Exception("Não há mesa selecionada.");
					if(!Global.MesaAtual.getComandaSelecionada()) {
						if(Global.TipoComanda != TipoControleComanda.ControleMesaSemComanda)
							throw new Exception("Não há comanda selecionada.");
							else
								Global.MesaAtual.AbrirPedido();
					}
					Intent myIntent = new Intent(Principal.this, ListaPedido.class);
					// The layout id serves as the request code. onActivityResult has no case for
					// it, so its answer falls to default.
					startActivityForResult(myIntent, R.layout.listapedido);
				} 
				catch(Exception e) {
					Global.VibraError();
					Dialogs.MostraMensagem(Principal.this, e.getMessage());
				}
			}
		};
	
		private View.OnClickListener btnGrupos_Click = new View.OnClickListener() {
			public void onClick(View v) {
				Logger.Write(">> [Click Grupos] <<");
				Global.VibraTecla();
				Intent myIntent = new Intent(Principal.this, MenuGrupos.class);
				startActivityForResult(myIntent, R.layout.menugrupos);
			}
		};

		@Override
		public void onPreExecute(){
			
		}
		
		// Checks the license on every touch. If the monitor service is not active, or there is no
		// token and no evaluation license, a message is shown and the activity finishes.
		// super.onUserInteraction is called only when the check passes.
		@Override
		public void onUserInteraction(){
			
			String msgLicense = null;
			if (!LicenseMonitorService.isActive()) {
				msgLicense = "Validador de licenças não conseguiu inicializar! O aplicativo será finalizado.";
			}else
			if (LicenseMonitorService.getLicenseToken() == null && !LicenseMonitorService.isEvaluateLicense()) {
				msgLicense = "Não foi possível validar a licença para uso deste aplicativo! O aplicativo será finalizado.";
			}
			if (msgLicense != null) {
				Dialogs.MostraMensagem(this, msgLicense, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();
					}					
				});
			}else
				super.onUserInteraction();
		}
		
		private View.OnClickListener btnFecharPedido_Click = new View.OnClickListener() {
			public void onClick(View v) {
				Logger.Write(">> [Click Fechar Pedido] <<");
				Global.VibraTecla();
				FecharPedidoInicio();
			}
		};

		private View.OnClickListener btnCancelarPedido_Click = new View.OnClickListener() {
			public void onClick(View v) {
				Logger.Write(">> [Click Cancelar Pedido] <<");
				Global.VibraTecla();
				CancelarPedidoInicio();
			}
		};
		
		private View.OnClickListener btnPesquisarProduto_Click = new View.OnClickListener() {
			public void onClick(View v) {
				Logger.Write(">> [Click Pesquisa Produto] <<");
				Global.VibraTecla();
				Intent myIntent = new Intent(Principal.this, PesquisaProdutos.class);
				startActivityForResult(myIntent, R.layout.pesquisaprodutos);
			}
		};

		
		// Each product view built by ProdutoAdapter carries its Produto as the view tag. A view
		// with another tag would fail the cast.
		private View.OnClickListener Click_Produtos = new View.OnClickListener() {
			public void onClick(View v) {
				ProdutoClick((Produto)v.getTag());
			}
		};

		// Indica pedido em fechamento; impede selecionar outra comanda
		private volatile boolean mPedidoEmFechamento = false;
		
		// Created with the activity on the main thread. Background work (the order save, facades)
		// and reader callbacks use it to reach the UI. An Exception in msg.obj is checked first,
		// whatever the message code. Codes: 1 means the order was saved, 2 sets the comanda label
		// to msg.obj, 3 refreshes the screen, and 4 also opens service selection.
		final Handler handler = new Handler() {
			 @Override
			 public void handleMessage(Message msg) {
				 // FecharPedidoConinua sends failures as code -1 carrying the exception. This
				 // branch also closes the wait dialog that was opened before saving.
				 if(msg!=null && msg.obj instanceof Exception) {
					 Global.VibraError();
					 Dialogs.MostraMensagem(Principal.this, ((Exception)msg.obj).getMessage()); 
					 Dialogs.FechaAguarde();
				 }
				 else if(msg.what == 1) { // Gravou o pedido
                     Logger.Write("Pedido gravado!!!");
                     Toast.makeText(Principal.this,"Pedido Gravado", Toast.LENGTH_SHORT).show();
					 Global.VibraOK();
                     // The saved order's screen is reset the same way as a refused or cancelled
                     // one.
                     FecharPedidoAtualizaTela();
				 }
				 else if (msg.what == 2) {
					 lblNoComanda.setText(Global.getString(msg.obj));
				 }
				 else if (msg.what == 3 || msg.what== 4) {
					 // atualiza os controles conforme o status
					AtualizaLabelsEControlesCfeStatus();
					if (msg.what == 4)
						SelecionaServico();
				 }
			 }
		};
		
		// Falls back to typed comanda entry. The swipe dialog's Cancel button posts it after
		// stopping the swipe.
		private Runnable doComandaManualmente = new Runnable() {
			@Override
			public void run() {
				try {
					ComandaFacade cf = new ComandaFacade();
					ComandaFacade.RecemCriada = false;
					cf.context = Principal.this;
					cf.handler = handler;
					cf.ComandaButtonClick();
				} catch(Exception ex){
					ex.printStackTrace();
				} 
			}
		};
		
		// These Runnables let reader callbacks show or hide dialogs. Posting them through handler
		// runs the UI work on the main thread.
		private Runnable doShowTopDlg  = new Runnable() {
			public void run() {
				showTopDialog(popupDialogMsg);
			}
		};
		
		private Runnable doHideTopDlg  = new Runnable() {
			public void run() {
				hideTopDialog();
			}
		};

		// Shows popupDialogMsg as an alert. onReceiveMsgSDCardDFailed posts it after setting that
		// message.
		private Runnable doShowTimeoutMsg  = new Runnable() {
			public void run() {
                if (itemStartSC != null && enableSwipeCard)
                    itemStartSC.setEnabled(true);
    			enableSwipeCard = false;
				showDialog(popupDialogMsg);
			}
		};
		
		// Waits about a second inside the posted runnable before connectWithProfile. It does
		// nothing if the reader was released and set to null in the meantime.
		private Runnable doConnectUsingProfile = new Runnable() {
			@Override
			public void run(){
		        if (myUniMagReader != null) {
	                 try { 
	                	 Thread.sleep(1000); 
	                 } catch (InterruptedException e) {
	                         e.printStackTrace();
	                 }
		        	 myUniMagReader.connectWithProfile(profile);
	            }		
			}
		};

		// Shows the auto-config progress text in lblNome. The progress callbacks reuse that label
		// while auto-config runs.
		private Runnable doUpdateAutoConfigProgress =  new Runnable() {
			@Override
			public void run(){			
		        try { 
		        	if(strProgressInfo != null)
		        		lblNome.setText(strProgressInfo);
		        	else
		        		lblNome.setText(strProgressInfo);
		        } catch (Exception ex) {
		                ex.printStackTrace();
		        }
			}
		};
		
		// Progress text written by the auto-config callbacks and read by the two progress
		// runnables. SUB_START_AUTOCONFIG and disconnection set it to null.
		String strProgressInfo = "";
		private Runnable doUpdateAutoConfigProgressInfo =  new Runnable() {
			@Override
			public void run(){			
		        try { 
		        	if(strProgressInfo != null)
		        		lblNome.setText(strProgressInfo);
		        	else
		        		lblNome.setText(strProgressInfo);
		        } catch (Exception ex) {
		                ex.printStackTrace();
		        }
			}
		};
		
		private Runnable doUpdateStatus = new Runnable() {
			@Override
			public void run(){
				try{
					if (msrData != null) {
						StringBuffer hexString = new StringBuffer();
						hexString.append("<");
				    	// Formats each byte as two lower-case hex digits inside angle brackets,
				    	// with a space after every fourth byte except the last. For bytes 01 02 03
				    	// 04 05 this gives <01020304 05>.
				    	for (int i=0; i < msrData.length; i++) {
				    		String fix = Integer.toHexString(0xFF & msrData[i]);
				    		if (fix.length() == 1) fix = "0" + fix;
				    		hexString.append(fix);				    		
				    		if ((i+1) % 4 == 0 && i != msrData.length - 1)
				    			hexString.append(' ');
				    	}
						hexString.append(">");
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		private Runnable doHideSwipeTopDlg  = new Runnable() {
			public void run() {
				hideSwipeTopDialog();
			}
		};
		
		private Runnable doShowSwipeTopDlg  = new Runnable() {
			public void run() {
				showSwipeTopDialog();
			}
		};
		
		private Runnable doShowYESNOTopDlg  = new Runnable() {
			public void run() {
				showYesNoDialog();
			}
		};
		
		// Shows a connected or disconnected toast, whichever isReaderConnected holds when the
		// runnable runs.
		private Runnable doUpdateTV = new Runnable() {
			@Override
			public void run(){
				Context context = getApplicationContext();
				if (!isReaderConnected){
					Toast.makeText(context, "<<DISCONNECTED>>", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, "<<CONNECTED>>", Toast.LENGTH_SHORT).show();
				}
			}
		};

		// After a connection, shows a toast and re-enables itemStartSC if that item exists.
		private Runnable doUpdateToast = new Runnable() {
			@Override
			public void run(){
				try{
					Context context = getApplicationContext();
					if (isReaderConnected){
						CharSequence text = "Leitor conectado!";
						int duration = Toast.LENGTH_SHORT;
						Toast.makeText(context, text, duration).show();
						if (itemStartSC != null)
							itemStartSC.setEnabled(true);
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		
	@Override
	public void onCreate(Bundle savedInstanceState){
		// Views must be bound before Initialize, which changes their visibility and text.
		// Global.PrincipalContext is set afterwards and is later used as the toast and dialog
		// context for Bluetooth events.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.principal2);
		Logger.Write("[ TELA PRINCIPAL ]");
		BindLocalVariable();
		Initialize();
		Global.PrincipalContext = this;
		if (Global.PossuiLeitorMagnetico){
			// Card-reader setup runs only when that reader is configured. The profile database is
			// opened first because initializeReader may read a stored profile from it.
			profileDatabase = new ProfileDatabase(this);
			profileDatabase.initializeDB();
			isUseAutoConfigProfileChecked = profileDatabase.getIsUseAutoConfigProfile();
			Dialogs.MostraAguarde(this, "Iniciando leitor Magnético");
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			initializeReader();		
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			String strManufacture = myUniMagReader.getInfoManufacture();
			String strModel = myUniMagReader.getInfoModel();
			String strSDK =  myUniMagReader.getSDKVersionInfo();
			String release = Build.VERSION.RELEASE;
			Dialogs.FechaAguarde();
		}
		//ativa o bluetooth pra pegar peso na balança
		if (Global.Balanca != null) {
			try {
				// Starts the Bluetooth manager and, if the adapter is off, asks the user to turn
				// it on. The answer returns under BT_ENABLE_REQUEST. The receivers are registered
				// before connectToBalanca so the connection events are not missed. Any exception
				// is shown rather than stopping onCreate.
				Global.BTManager.Start();
				if (!Global.BTManager.getBTAdapter().isEnabled())
					enableBluetooth();
				else
					lblStatusBluetooth.setTextColor(Color.GREEN);
					
				broadcastInfoBluetoothState(true);
				broadcastInfoBalancaBluetooth(true);
				broadcastBalancaReceiver(true);
				connectToBalanca();
			} catch (Exception ex) {
				Dialogs.MostraMensagemErro(this, ex);
			}			
		}
		// Registered on every start, matching the unconditional unregister in onDestroy.
		broadcastLicenseValidate(true);
	}
	private void broadcastLicenseValidate(boolean register){
		if (register) {
			IntentFilter intentFilter = new IntentFilter();
	        intentFilter.addAction("solmevia.comandaeletronica.services.licensemonitorservice.ACTION_LICENSE_RESULT");
	        registerReceiver(LicenseBoadcastReceiver, intentFilter);			
		}else
			unregisterReceiver(LicenseBoadcastReceiver);
	}
	
	// The system enable dialog answers through onActivityResult under BT_ENABLE_REQUEST, which is
	// handled by validaRetornoAtivacaoBluetooth.
	private void enableBluetooth() {
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, BT_ENABLE_REQUEST);
	}

	private void validaRetornoAtivacaoBluetooth(int resultCode, Intent data){
		// Any result but RESULT_OK offers another enable attempt, or warns that no weight
		// will be read.
		if (resultCode != RESULT_OK){
			try{
			Dialogs.MostraPergunta(this, "Não foi possível ativar o Bluetooth no dispositivo! Tentar novamente?", "Bluetooth",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Yes sends another enable request, which comes back here through
						// BT_ENABLE_REQUEST, so the user can retry as often as they want.
						if(DialogInterface.BUTTON_POSITIVE == which) {
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, BT_ENABLE_REQUEST);
						}
						else{
							Dialogs.MostraMensagem(Global.PrincipalContext,
									"Bluetooth não foi ativado! Não será possível ler peso da balança.");
						}
					}
				});
			}
			catch (Exception ex) {
				Dialogs.MostraMensagemErro(this, ex);
			}
		}
	}
	
	// With the adapter on, lists devices through a BluetoothManager; with it off, the enable
	// prompt is shown instead. The search result arrives in onSearchFinished.
	private void showBluetoothDeviceList() {
		try {
			Global.BTManager.Start();
			if (!Global.BTManager.getBTAdapter().isEnabled())
				enableBluetooth();
			else {
				BluetoothManager manager = new BluetoothManager();
				manager.ListDevices(this);
			}
		}
		catch (Exception ex) {
			Dialogs.MostraMensagemErro(this, ex);
		}
	}

	
	// Only the registration is recorded, so a false call before any true call does nothing.
	private void broadcastInfoBluetoothState(boolean registra) {
		if (registra) {
			registrouBroadcastBluetooth = true;
			IntentFilter btFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
			registerReceiver(mBTReceiver, btFilter);
		}
		else {
			if (registrouBroadcastBluetooth)
				unregisterReceiver(mBTReceiver);
		}		
	}
	
	// These scale receivers go through Global.NotificadorAcoes and its action strings, not through
	// Android's registerReceiver.
	private void broadcastInfoBalancaBluetooth(boolean registra) {
		if (registra)
			Global.NotificadorAcoes.registerReceiver(mBalancaConnectionStatusReceiver, "solmevia.comandaeletronica.balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED");
		else
			Global.NotificadorAcoes.unregisterReceiver(mBalancaConnectionStatusReceiver);
	}
	
	public  void broadcastBalancaReceiver(boolean register){
		if (register) 
			Global.NotificadorAcoes.registerReceiver(mBTDataReceiver, "solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED");
		else
			Global.NotificadorAcoes.unregisterReceiver(mBTDataReceiver);
	}

	// Connection progress and failures are reported later through
	// mBalancaConnectionStatusReceiver. Only an exception thrown by Conectar itself is shown here.
	private void connectToBalanca() {
		try{
			Global.Balanca.Conectar();
		} catch (Exception e) {
			Dialogs.MostraMensagemErro(this, e);
		}
	}
	
	// Yes calls connectToBalanca again. Another failure brings this prompt back through the
	// disconnect event.
	private void validaRetornoAtivacaoBalanca(String mensagemErro){
		try{
			Dialogs.MostraPergunta(this, "Erro em tentativa de conexão com a balança: " + mensagemErro + "\nTentar novamente?", "Erro/Balança",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if(DialogInterface.BUTTON_POSITIVE == which) 
							connectToBalanca();
					}
				});
		}
		catch (Exception ex) {
			Dialogs.MostraMensagemErro(this, ex);
		}
	}
	
	// Connects to the paired device whose address equals Global.Balanca.EnderecoBluetooth. An
	// empty list, an unset address or no match marks the scale inactive (IsInativo) and shows why.
	// The address comparison is exact and case-sensitive.
	@Override
	public void onSearchFinished(List<IBluetoothDevice> devices){
		BluetoothDevice btDeviceFound = null;
		try{
			if (devices == null || devices.size() == 0){
				Global.Balanca.IsInativo=true;
				throw new Exception(
						"O tablet está configurado para utilizar balança bluetooth, porém não foi encontrado nenhum dispositivo bluetooth pareado.\n" +
						"Faça o pareamento do dispoitivo e tente novamente.\nNão será possível ler peso da balança.");
			}
			if (Global.Balanca.EnderecoBluetooth == null || Global.Balanca.EnderecoBluetooth.trim().equals("")) {
				Global.Balanca.IsInativo=true;
				throw new Exception(
						"Endereço da balança bluetooth não foi configurado.\n" +
						"Revise a configuração da balança " + Global.Balanca.Descricao + " e tente novamente.\nNão será possível ler peso da balança.");
			}
			// Stops at the first device whose address matches.
			for(IBluetoothDevice bt : devices) {
				if (bt.getBluetoothDevice().getAddress().equals(Global.Balanca.EnderecoBluetooth) ) {
					btDeviceFound = bt.getBluetoothDevice();
				}
				if (btDeviceFound != null)
					break;
			}
			if (btDeviceFound != null)
				Global.BTManager.ConnectToDevice(btDeviceFound);
			else{
				Global.Balanca.IsInativo=true;
				throw new Exception(
						"Endereço da balança bluetooth " + Global.Balanca.EnderecoBluetooth + " não encontrado entre os dispositivos bluetooth pareados.\n" +
						"Revise a configuração da balança " + Global.Balanca.Descricao + " ou o pareamento de dispositivos e tente novamente.\nNão será possível ler peso da balança.");				
			}
		}
		catch (Exception ex) {
			Dialogs.MostraMensagemErro(this, ex);
		}
	}
	
	@Override
	public void onErrorOccurred(Exception ex){

	}
	
	private void BindLocalVariable(){
		// Each button gets its listener here. Those listeners need the fields bound in this
		// method, so binding has to finish before the user can press anything.
		btnComanda = (Button)findViewById(R.id.btnComanda);
		btnComanda.setOnClickListener(btnComanda_Click);
		
		btnVenda = (Button)findViewById(R.id.btnVenda);
		btnVenda.setOnClickListener(btnVenda_Click);
		
		btnMesa = (Button)findViewById(R.id.btnMesa);
		btnMesa.setOnClickListener(btnMesa_Click);
		
		btnOutros = (Button)findViewById(R.id.btnOutros);
		btnOutros.setOnClickListener(btnOutros_Click);

		// Lets btnOutros_Click's openContextMenu show the menu built in onCreateContextMenu.
		registerForContextMenu(btnOutros);
		
		btnGrupos = (Button)findViewById(R.id.btnGrupos);
		btnGrupos.setOnClickListener(btnGrupos_Click);
		
		btnFecharPedido = (Button)findViewById(R.id.btnFecharPedido);
		btnFecharPedido.setOnClickListener(btnFecharPedido_Click);

		btnCancelarPedido = (Button)findViewById(R.id.btnCancelarPedido);
		btnCancelarPedido.setOnClickListener(btnCancelarPedido_Click);
		
		lblMesa = (TextView)findViewById(R.id.lblMesa);
		lblMesaLabel = (TextView)findViewById(R.id.lblMesaDescription);
		lblStatusPedido = (TextView)findViewById(R.id.lblStatusPedido);
		lblStatusServidor = (TextView)findViewById(R.id.lblStatusServidor);
		lblStatusBluetooth = (TextView)findViewById(R.id.lblStatusBluetooth);
		lblStatusBalanca = (TextView)findViewById(R.id.lblStatusBalanca);
		lblNoComanda = (TextView)findViewById(R.id.lblNoComanda);
		lblNoComandaLablel = (TextView)findViewById(R.id.lblNoComandaLabel);
 		lblNome = (TextView)findViewById(R.id.lblNome);
		// DETALHE2 is a LinearLayout in the large and xlarge layouts and a RelativeLayout in the
		// others. A mismatch between the screen class and the layout would throw
		// ClassCastException.
		if( Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_XLARGE )
			detNome = (LinearLayout)findViewById(R.id.DETALHE2);
		else
			detNome = (RelativeLayout) findViewById(R.id.DETALHE2);
		gridProdutos = (GridView)findViewById(R.id.gridView1);
		
		btnPesquisarProduto = (Button)findViewById(R.id.btnPesquisarProduto);
		btnPesquisarProduto.setOnClickListener(btnPesquisarProduto_Click);
	}
	
	// Ok writes the typed name to the current comanda through Global.MesaAtual and to the label.
	// Cancel clears only the label.
	private void SetaNomeCliente() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Comanda");
		alert.setMessage("Informe o Nome do Cliente");

		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();
		  Global.MesaAtual.SetaNomeClienteComanda(value);
		  lblNome.setText(value);
		  }
		});

		alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			// Canceled.
				lblNome.setText("");
			}
		});

		alert.show();
		
	}
	
	// Adapts the screen to the comanda-control mode. ControleMesaSemComanda hides every comanda
	// and name control. SomenteControleComanda hides the table labels and shows btnMesa only for
	// grouped orders.
	public void Initialize(){ 
		if(Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda) {
			btnComanda.setVisibility(View.GONE);
			lblNoComanda.setVisibility(View.GONE);
			lblNoComandaLablel.setVisibility(View.GONE);
			detNome.setVisibility(View.GONE);
			lblNome.setVisibility(View.GONE);
		}
		else if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
			if (!Global.AgrupaPedidoMesa) {
				btnMesa.setVisibility(View.GONE);
			}else{
				// Restores a table lock stored on the current Mesa, so the locked state and
				// btnMesa's look match getMesaBloqueada.
				String mbloq = Global.MesaAtual.getMesaBloqueada();

				if (mbloq != null && !mbloq.equals("")) {
					btnMesa.setBackgroundResource(R.drawable.btn_toolbar_red);
					btnMesa.setText("M " + mbloq);
					
					TAG_MESA_STATUS = MESA_BLOQ;
					TAG_MESA_NUMERO = mbloq;
					btnMesa.setPressed(true);
				}
				else {
					btnMesa.setBackgroundResource(R.drawable.btn_toolbar_yellow);
					btnMesa.setText("Bloq.Mesa");
					TAG_MESA_STATUS = MESA_UNKNOWN;
					TAG_MESA_NUMERO = "";
				}
			}
			lblMesa.setVisibility(View.GONE);
			lblMesaLabel.setVisibility(View.GONE);
		}
		
		
		
		// With no customer link and no name prompt, the name area is hidden. On small screens the
		// grid is re-anchored below DETALHE so it takes that space.
		if (!Global.VinculaCliente && !Global.PedeNome){
			detNome.setVisibility(View.GONE);
			lblNome.setVisibility(View.GONE);
			// re-define o top do gridProdutos
			if(Global.LayoutScreen!=Configuration.SCREENLAYOUT_SIZE_LARGE && Global.LayoutScreen!=Configuration.SCREENLAYOUT_SIZE_XLARGE){
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.gridView1).getLayoutParams();
				layoutParams.addRule(RelativeLayout.BELOW, R.id.DETALHE);
			}
		}
		else {
			lblNome.setText("");
		}
		Global.StatusServidor = true;
		// Server connection states reported by the database arrive here as text and are shown by
		// DB_StateChange.
		Global.getDB().StateHandler = new Handler() {
			 @Override
			 public void handleMessage(Message msg) {
				 DB_StateChange(Global.getString(msg.obj));
			 }
		};
	}
	
	// Opens an order on the table first if none is open, then starts a VendaProduto for the
	// product. The outcome comes back through the Handler below or, for screens it opens, through
	// onActivityResult.
	private void ProdutoClick(Produto p) {
		try{
			Logger.Write(">> [Click Produto] <<");
			Logger.Write("Produto: [" + p.IdProduto + "] - " + p.Nome);
			
	        // Verifica se existe pedido aberto, se não tiver, abre neste momento
	        if(!Global.MesaAtual.getPedidoAberto()) {
	            Global.MesaAtual.AbrirPedido();
	        	AtualizaLabelsEControlesCfeStatus();
	        }
        	
	        // Efetua a venda do produto e controla a finalizacao do processo
	        vendaProdutoAtual = new VendaProduto(Global.MesaAtual,this);
	        vendaProdutoAtual.IniciaVendaProduto(p,
	        	new Handler() {
				 @Override
				 public void handleMessage(Message msg) {
		            // Every outcome first stops the sale's broadcast receiver. Code 1 carries the
		            // sold-product text, shown by MudaStatusUltimoProdutoVendido, which also ends
		            // the sale.
		            vendaProdutoAtual.startBroadcastReceiver(false);
					 if(msg.what == 1) {
			        	MudaStatusUltimoProdutoVendido(Global.getString(msg.obj));
			        	Global.VibraTecla();
					 } else if(msg!=null && msg.obj instanceof Exception) {
						 Dialogs.MostraMensagem(Principal.this, ((Exception)msg.obj).getMessage());
						 Dialogs.FechaAguarde();
					 }
				 }
			});
	        
		}
		catch(Excecao err) {
			Dialogs.MostraMensagemErro(this,err);
		}
		catch(RuntimeException err) {
			Dialogs.MostraMensagem(this,err.getMessage());
		}
	}
	
	// Rebuilds the table, comanda and name labels from Global.MesaAtual. The placeholders are
	// "000" for no table and "000000" for no comanda. It ends by showing the order status as A
	// (open) or F.
	private void AtualizaLabelsEControlesCfeStatus(){
		// Atualiza número da mesa/comanda e seus labels na tela
		if(Global.MesaAtual.getMesaSelecionada()) {
			lblMesa.setText(Global.getString(Global.MesaAtual.NoMesa));
		}
		else {
			lblMesa.setText("000");
			lblNome.setText("");
		}
		
		if(Global.MesaAtual.getComandaSelecionada()) {
			// In ControleMesaSemComanda and ControleMesaNumeracaoManual modes, the comanda number
			// and name show only while a table is also selected.
			if(Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda || Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual ) {
				if(Global.MesaAtual.getMesaSelecionada()){
					lblNoComanda.setText(Global.getString(Global.MesaAtual.getComanda().no_comanda));
					lblNome.setText(Global.getString(Global.MesaAtual.getComanda().NomeCliente));
				}
				else {
					lblNoComanda.setText("000000");
					lblNome.setText("");
				}
			}
			else {
				lblNoComanda.setText(Global.getString(Global.MesaAtual.getComanda().no_comanda));
	        	lblNome.setText(Global.getString(Global.MesaAtual.getComanda().NomeCliente));
			}
			// A name that ended up shown as the text "null" is blanked.
			if(lblNome.getText().equals("null"))
				lblNome.setText("");
			btnVenda.setEnabled(true);
		}
		else {
			// Without a comanda the product grid's views are removed, but the order button stays
			// enabled.
			gridProdutos.removeAllViewsInLayout();
			btnVenda.setEnabled(true);
			lblNoComanda.setText("000000");
			lblNome.setText("");
		}
		
		if(Global.MesaAtual.getPedidoAberto())
			MudaStatusPedidoTela("A");
		else
			MudaStatusPedidoTela("F");
	}
	
	@Override
	protected void onResume(){
		if (myUniMagReader != null) {
			if(isSaveLogOptionChecked){
				myUniMagReader.setSaveLogEnable(true);
			}else{
				myUniMagReader.setSaveLogEnable(false);
			}
		}
		if (itemStartSC != null)
			itemStartSC.setEnabled(true);
		 isWaitingForCommandResult = false;
		 String msgLicense = null;
		 LicenseToken tkn = LicenseMonitorService.getLicenseToken();
		if (tkn != null && !tkn.checkValidate()) {
			 msgLicense = tkn.getMessage();
		}
		if (msgLicense != null) {
			Dialogs.MostraMensagem(this, msgLicense, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}					
			});
		}
		super.onResume();		
	}

	@Override
	protected void onPause(){
		// Stops any swipe in progress and closes both reader dialogs. Their fields are set to
		// null, so the next show recreates them.
		if (myUniMagReader != null) {
			myUniMagReader.stopSwipeCard();
		}
        hideTopDialog();
        hideSwipeTopDialog();
		super.onPause();
	}
	
	// Retorno das telas chamadas pela principal
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
	    super.onActivityResult(requestCode, resultCode, data);
	    // The whole switch is inside one try: an exception in any branch, including missing
	    // extras, is shown as a message and does not crash.
	    switch (requestCode) {
	    case BT_ENABLE_REQUEST:
	        validaRetornoAtivacaoBluetooth(resultCode, data);
	        break;
	    case IntentIntegrator.REQUEST_CODE: // retorno da leitura do código de barras
	    {
	        // A scanned value is used only if it reads as a positive number and, when
	        // ComandaValidaDV is set, passes Global.ValidaChecksum. Any other value offers typed
	        // entry. A null scan only shows a toast.
	        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
	        String result = scanResult.getContents();
	        if (result != null) {
	            Global.MesaAtual.idMesa = Global.MesaPadrao;
	            int vl = Global.getInt(result);
	            if (vl > 0 && (!Global.ComandaValidaDV || Global.ValidaChecksum(vl))) {
	                // ComandaFacade.IdMesa at 0 means no table was chosen, so the default table is
	                // used for the lookup.
	                if (ComandaFacade.IdMesa == 0)
	                    ComandaFacade.IdMesa = Global.MesaPadrao;
	                Comanda c = new Comanda();
	                c = c.GetComandaSeExiste(ComandaFacade.IdMesa, vl);
	                if (c != null) {
	                    ComandaFacade.ComandaSelecionada = c;
	                    Global.MesaAtual.setComanda(c);
	                    AtualizaLabelsEControlesCfeStatus();
	                    // Service selection runs only for a comanda the facade flagged as newly
	                    // created.
	                    if (ComandaFacade.RecemCriada)
	                        SelecionaServico();
	                }
	                else
	                    Dialogs.MostraMensagem(this, "Comanda não selecionada: " + Global.getString(vl));
	            }
	            else {
	                Dialogs.MostraPergunta(this, "Comanda [" + result + "] inválida, informar manualmente?", "Comanda Eletrônica",
	                    new DialogInterface.OnClickListener(){
	                        @Override
	                        public void onClick(DialogInterface dialog, int buttonId) {
	                            if (buttonId == DialogInterface.BUTTON_POSITIVE) {
	                                ComandaFacade cf = new ComandaFacade();
	                                cf.context = Principal.this;
	                                cf.handler = handler;
	                                cf.ComandaButtonClick();
	                            }
	                        }
	                    });
	            }
	        }
	        else
	            Toast.makeText(getBaseContext(), "Código inválido ou inexistente.", Toast.LENGTH_SHORT).show();
	        break;
	    }
	    // On OK the facade applies ComandaFacade.ComandaSelecionada and checks the number of
	    // people, and its Handler then refreshes the screen. On cancel the table number is reset
	    // to 0, so the table counts as not opened.
	    case R.layout.listacomandas:
	        if (resultCode == RESULT_OK) {
	            ComandaFacade cf = new ComandaFacade();
	            cf.DefineComandaAtualEValidaNumeroPessoas(ComandaFacade.ComandaSelecionada, new Handler() {
	                @Override
	                public void handleMessage(Message msg) {
	                    if (ComandaFacade.RecemCriada)
	                        SelecionaServico();
	                    AtualizaLabelsEControlesCfeStatus();
	                }
	            });
	        }
	        else if (resultCode == RESULT_CANCELED) {
	            Global.MesaAtual.NoMesa = 0;
	            Dialogs.MostraMensagem(this, "Nenhuma comanda selecionada, mesa não aberta.");
	            AtualizaLabelsEControlesCfeStatus();
	        }
	        break;
	    case R.layout.menuambiente:
	        // A successful Global.ReloadAmbiente empties the product grid, resets the labels,
	        // starts a new Mesa and renames the submenu. A failure puts back the Global.Ambiente
	        // saved in AmbienteAnterior and the generic title.
	        if (resultCode == RESULT_OK) {
	            int IdAmbiente = data.getExtras().getInt("IdAmbiente");
	            String DescrAmbiente = data.getExtras().getString("ambDescricao");
	            if (Global.ReloadAmbiente(this, IdAmbiente, DescrAmbiente)) {
	                // The lock is taken on the grid object itself, so the null check inside can
	                // only ever see a non-null value.
	                synchronized (gridProdutos) {
	                    if (gridProdutos != null) {
	                        ProdutoAdapter adapter = (ProdutoAdapter) gridProdutos.getAdapter();
	                        if (adapter != null) {
	                            adapter.Clear();
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
	                }
	                btnVenda.setEnabled(true);
	                lblNoComanda.setText("000000");
	                lblMesa.setText("000");
	                lblNome.setText("");
	                Global.MesaAtual = new Mesa();
	                ambienteMenu.getItem().setTitle("Amb.:" + DescrAmbiente);
	                System.gc();
	                Dialogs.MostraMensagem(this, "Você está no Ambiente: " + DescrAmbiente);
	            }
	            else {
	                Global.Ambiente = AmbienteAnterior;
	                ambienteMenu.getItem().setTitle("AMBIENTE");
	                System.gc();
	                Dialogs.MostraMensagemErro(this, new Excecao("Não foi possível trocar o ambiente!\nRefaça o processo!"));
	            }
	        }
	        break;
	    case R.layout.menugrupos:
	        if (resultCode == RESULT_OK) {
	            int IdGrupoProduto = data.getExtras().getInt("IdGrupoProduto");
	            AtualizaGridProdutos(IdGrupoProduto);
	        }
	        break;
	    case R.layout.menuservico:
	        // Adds every loaded service whose positive id equals IdServico or IdServicoExtra.
	        // Missing extras read as 0 and match nothing. For example, with IdServico 3 and
	        // IdServicoExtra 0 only service 3 is added. The comanda is saved only if it then holds
	        // services.
	        if (resultCode == RESULT_OK) {
	            int IdServico = data.getExtras().getInt("IdServico");
	            int IdServicoExtra = data.getExtras().getInt("IdServicoExtra");
	            if (IdServico > 0 || IdServicoExtra > 0) {
	                for (Servico srv : Global.DBLoadedData.getServicos()) {
	                    if (srv.IdServico.intValue() > 0 && (srv.IdServico.intValue() == IdServico
	                            || srv.IdServico.intValue() == IdServicoExtra)) {
	                        Global.MesaAtual.AddServico(srv);
	                    }
	                }
	            }
	            if (!Global.MesaAtual.getComanda().Servicos.isEmpty())
	                Global.MesaAtual.getComanda().Gravar();
	        }
	        break;
	    case R.layout.observacoes:
	        // OK hands the chosen observations, extra value and extra text to the pending sale.
	        // Any other result stops the sale's receiver.
	        if (resultCode == RESULT_OK && vendaProdutoAtual != null) {
	            vendaProdutoAtual.ProssegueComObs((ArrayList) data.getExtras().get("obsSelecionadas"),
	                    (ArrayList) data.getExtras().get("obsTodas"),
	                    (Double) data.getExtras().get("valorExtra"), (String) data.getExtras().get("obsExtra"));
	        } else if (vendaProdutoAtual != null)
	            vendaProdutoAtual.startBroadcastReceiver(false);
	        break;
	    case R.layout.pesquisacliente:
	        // Only the name is shown. The returned IdCliente is read but not stored here.
	        if (resultCode == RESULT_OK) {
	            data.getExtras().getInt("IdCliente");
	            String Nome = data.getExtras().getString("Nome");
	            lblNome.setText(Nome);
	        }
	        break;
	    case R.layout.pesquisaprodutos:
	        // A product picked in the search screen goes through the same path as tapping it in
	        // the grid.
	        if (resultCode == RESULT_OK) {
	            int IdProduto = data.getExtras().getInt("IdProduto");
	            ProdutoClick(Global.DBLoadedData.getProduto(IdProduto));
	        }
	        break;
	    case R.layout.vendacomposta:
	        // The receiver is stopped whatever the result. Only OK ends the sale and shows the
	        // sold-product text.
	        if (vendaProdutoAtual != null) vendaProdutoAtual.startBroadcastReceiver(false);
	        if (resultCode == RESULT_OK) {
	            String DsProdutoVendido = data.getExtras().getString("DsProdutoVendido");
	            MudaStatusUltimoProdutoVendido(DsProdutoVendido);
	            vendaProdutoAtual = null;
	        }
	        break;
	    case REQUEST_GET_XML_FILE:
	        // The chosen file path is handed to the reader, which then reloads its configuration
	        // from that XML.
	        if (resultCode == RESULT_OK && myUniMagReader != null) {
	            myUniMagReader.setXMLFileNameWithPath(data.getExtras().getString("RESULT_PATH"));
	            myUniMagReader.loadingConfigurationXMLFile(true);
	        }
	        break;
	    default:
	        break;
	    }
		}catch(Exception e){
			e.printStackTrace();
			Dialogs.MostraMensagem(this, e.getMessage());
		}
	}

     // The "Magnético" submenu is built only when a card reader is configured, and the environment
     // submenu only when environments may be chosen. Its title shows the marked environment when
     // IdAmbienteMarcado is non-negative.
     public boolean onCreateOptionsMenu(Menu menu){        
        menu.add(0, MENU_CONFIG, 0, "Config");
        menu.add(0, LIST_BLUETOOTH_DEVICE, 0, "Balanças Bluetooth");
        
        if (Global.PossuiLeitorMagnetico){
	        sub = menu.addSubMenu(0, SETTINGS_ITEM, 0,"Magnético");
            itemSubSaveLog = sub.add(0, SUB_SAVE_LOG_ITEM, 0, "Ativar log.");
            itemSubUseAutoConfigProfile = sub.add(1, SUB_USE_AUTOCONFIG_PROFILE, 0, "Usar Auto Config.");
            itemSubUseCommandToConnect = sub.add(1, SUB_USE_COMMAND_TO_CONNECT, 0, "Comando para conectar");
            itemSubLoadXML = sub.add(1, SUB_LOAD_XML, 0, "Reload XML");
            itemSubStartAutoConfig = sub.add(4, SUB_START_AUTOCONFIG, 0, "Iniciar Auto Config");
            itemSubStopAutoConfig = sub.add(6, SUB_STOP_AUTOCONFIG, 0, "Parar Auto Config");

            itemSubSaveLog.setCheckable(true);
            itemSubUseAutoConfigProfile.setCheckable(true);
            itemSubUseCommandToConnect.setCheckable(true);
            itemSubLoadXML.setEnabled(true);
            itemSubStartAutoConfig.setEnabled(true);
            itemSubStopAutoConfig.setEnabled(true);
        }
        
        menu.add(0, MENU_SAIR, 0, "Sair");
        if (Global.PermiteSelecionarAmbiente){
        	if(Global.getConfig().IdAmbienteMarcado > -1)
        		ambienteMenu = menu.addSubMenu(0, MENU_AMBIENTE, 0, "Amb.:" + Global.getConfig().DescrAmbienteMarcado);
        	else
        		ambienteMenu = menu.addSubMenu(0, MENU_AMBIENTE, 0, "AMBIENTE");
        }
        return super.onCreateOptionsMenu(menu); 
     } 

     // Every item uses the button's id, so onContextItemSelected can only tell them apart by
     // title. "Cliente" appears only when VinculaCliente is set and a comanda can be read; "Pré
     // Conta" always appears.
     public void onCreateContextMenu(ContextMenu menu, View v,
             ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, v, menuInfo);
         menu.setHeaderTitle("Outras Opções");
         Comanda c = null;
         // Any exception from getComanda leaves c null, which only hides the "Cliente" item.
         try{
        	 c = Global.MesaAtual.getComanda();
         }catch(Exception e){}
         if (Global.VinculaCliente && c != null) {
        	 menu.add(0, v.getId(), 0, "Cliente");
         }
         if (Global.PedeNome) {
             menu.add(0, v.getId(), 0, "Nome Cliente");
         }
         if (Global.PedirPessoas==1) {
             menu.add(0, v.getId(), 0, "Nro. Pessoas");
         }
         menu.add(0, v.getId(), 0, "Pré Conta");
     }
     
     // Dispatches on the same title strings onCreateContextMenu uses, so both methods must keep
     // their titles identical. A title that matches nothing returns false.
     public boolean onContextItemSelected(MenuItem item) {
    	 
         boolean handled = true;
         Global.VibraTecla();
         
        if (item.getTitle()=="Nome Cliente") {
        	SetaNomeCliente();
        } else if (item.getTitle()=="Cliente") {
        	Intent myIntent = new Intent(Principal.this, PesquisaCliente.class);
			startActivityForResult(myIntent, R.layout.pesquisacliente);        	
         } else if (item.getTitle()=="Nro. Pessoas") {
	        	SetaNroPessoas();
        } else if (item.getTitle()=="Pré Conta") {
        	try {
    			Global.MesaAtual.getComanda().SetPreConta();
    			Toast.makeText(Principal.this,"Pré Conta solicitada, verifique na impressora", Toast.LENGTH_LONG).show();
    		} catch (Exception e) {
    			Dialogs.MostraMensagemErro(this, e);
    		}
         } else {
             handled = false;
         }
         
         return handled;
     }
     // Does nothing when PermiteServico is Nenhum. Otherwise ServicoFacade shows its list and
     // reports to the shared handler.
     public void SelecionaServico() {
  		// seleciona serviço
 		if (Global.PermiteServico != Global.PermiteServicoTipo.Nenhum ) {
 		 	ServicoFacade sf = new ServicoFacade();
		 	sf.context = this;
		 	sf.handler = handler;
		 	sf.ShowListaServicos();
 		}
     }
     
     // Needs a table: a null Mesa or an idMesa of 0 stops here. A comanda is also needed, except
     // in ControleMesaSemComanda mode.
     private void SetaNroPessoas() {
        	if(Global.MesaAtual==null || Global.MesaAtual.idMesa == 0) {
        		Dialogs.MostraMensagem(this, "Selecione a mesa antes!", "Comanda Eletrônica");
        		return;
        	}

        	final ComandaFacade cf = new ComandaFacade();
        	cf.context = this;
        	cf.handler = handler;
        	
        	// A comanda selected earlier gives way to the one the table shows now (the keypad
        	// selection never sets ComandaSelecionada).
        	if (ComandaFacade.ComandaSelecionada == null || (Global.MesaAtual.getComandaSelecionada()
        			&& ComandaFacade.ComandaSelecionada != Global.MesaAtual.getComanda())) {
        		if (!Global.MesaAtual.getComandaSelecionada()){
                   	if(Global.TipoComanda != TipoControleComanda.ControleMesaSemComanda) {
                  		Dialogs.MostraMensagem(Principal.this, "Selecione a comanda antes!",
                  				"Comanda Eletrônica");
                  		return;
                   	}
        		}
    			
    				// For example, if ComandaSelecionada is null and the table shows comanda X,
    				// ComandaSelecionada becomes X before the prompt opens.
    				ComandaFacade.ComandaSelecionada = Global.MesaAtual.getComanda();
    				
        	}
    		
     		// Once the number is entered, it is copied to the table's comanda and message 3
     		// refreshes the screen.
     		cf.PedeNumeroPessoas(this, ComandaFacade.ComandaSelecionada, new Handler() {
   			 @Override
   			 public void handleMessage(Message msg) {
   				Global.MesaAtual.SetaNumeroPessoasComanda(ComandaFacade.ComandaSelecionada.NumeroPessoas);
   				handler.sendEmptyMessage(3);
   			 }
     		 });
     }
     
     
     @Override
     public boolean onOptionsItemSelected(MenuItem item){
         try {
             // Every case is inside one try: an exception in any of them, including a call on a
             // null reader, is shown in an "Erro" alert.
             switch (item.getItemId()){
                 case START_SWIPE_CARD:
                     if (myUniMagReader != null) {
                         myUniMagReader.startSwipeCard();
                     }
                     break;
                 // Opening the submenu syncs its check marks with the fields. Android does not
                 // toggle checkable options-menu items by itself, so the handlers below read
                 // isChecked as the state before the tap.
                 case SETTINGS_ITEM:
                     if (itemSubSaveLog != null)
                     	itemSubSaveLog.setChecked(isSaveLogOptionChecked);
                     if (itemSubUseAutoConfigProfile != null)
                     	itemSubUseAutoConfigProfile.setChecked(isUseAutoConfigProfileChecked);
                     if (itemSubUseCommandToConnect != null)
                     	itemSubUseCommandToConnect.setChecked(isConnectWithCommand);
                     break;
                 // Unchecking always turns the log off. Checking turns it on only while a swipe is
                 // running; otherwise the tap does nothing.
                 case SUB_SAVE_LOG_ITEM:	// enable/disable save log to mainSDCard
                     if (item.isChecked()) {
                     	myUniMagReader.setSaveLogEnable(false);
                         item.setChecked(false);
                         isSaveLogOptionChecked = false;
                     }else{
                     	if(myUniMagReader.isSwipeCardRunning()){	//enable log only when swipecard running
                             item.setChecked(true);
                             myUniMagReader.setSaveLogEnable(true);
                             isSaveLogOptionChecked = true;
                      	}

                     }
                     break;
                 // Unchecking rebuilds the reader without a profile. Checking needs a stored
                 // profile from updateProfileFromDB and only warns when there is none.
                 case SUB_USE_AUTOCONFIG_PROFILE: // select/unselect using auto config file when connecting with headset
                 	//disable the setting functionality when connected
         			if(!isReaderConnected){
                     	if (item.isChecked()) {
                             item.setChecked(false);
                             isUseAutoConfigProfileChecked = false;
                             profileDatabase.uncheckOnUseAutoConfigProfile();
                             //dismiss current connect and connect without profile
                             initializeReader();
                             break;
                         }     	
                     	if(profileDatabase.updateProfileFromDB()){
                     		profile = profileDatabase.getProfile();
                            item.setChecked(true);
 							isUseAutoConfigProfileChecked = true;
 	                        profileDatabase.checkOnUseAutoConfigProfile();  
 	                        break;
                     	}
                 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 		builder.setTitle("Warning");
                 		builder.setMessage("No profile found. Please run AutoConfig first.");
                 		builder.setNegativeButton("OK", new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	                    		
							}
                 		});
                 		AlertDialog alert = builder.create();
                 		alert.show();
                 		break;
         			}else{
                 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 		builder.setTitle("Aviso");
                 		builder.setMessage("Por favor, desconecte o leitor magnético para prosseguir.");
                 		builder.setNegativeButton("OK", new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	                    		
							}
                 		});
                 		AlertDialog alert = builder.create();
                 		alert.show();
         				break;
         			}                     
                 // Unchecking rebuilds the reader at once without the command connection. Checking
                 // asks for confirmation first, and OK rebuilds it with the command connection.
                 case SUB_USE_COMMAND_TO_CONNECT: // select/unselect use command to connect peripheral
                 	//disable the setting functionality when connected
         			if(!isReaderConnected){
         				if (item.isChecked()) {
         					isConnectWithCommand = false;
         					//dismiss current connect and connect without command type
        					initializeReader();
         					break;
         				} 
         				
                 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 		builder.setTitle("Caution");
                 		builder.setMessage("Please note that older generation of UniMag Readers (UniMag & UniMag Pro) won't be connected if this option checked.");
                 		builder.setNegativeButton("Cancel", new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	                    		
							}
                 		}); 
                 		builder.setPositiveButton("OK", new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								isConnectWithCommand = true;
								//dismiss current connect and connect with command type
								initializeReader();
							}
                 		});
                 		AlertDialog alert = builder.create();
                 		alert.show();
         			}else{
                 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                 		builder.setTitle("Informação");
                 		builder.setMessage("Por favor, desconecte o leitor magnético para alterar a configuração.");
                 		builder.setNegativeButton("OK", new  DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
	                    		
							}
                 		});
                 		AlertDialog alert = builder.create();
                 		alert.show();
         			}
                 	break;
                 	
                 // Returns false without calling super when no external storage is mounted.
                 // Otherwise a file picker opens at the storage root, and its answer arrives under
                 // the matching request code.
                 case SUB_LOAD_XML:
                     String strTmpFileName = getMyStorageFilePath();
                     if(strTmpFileName == null)  return false;
                     FileDialog fileDialog = new FileDialog();
                     Intent intent = new Intent(getBaseContext(),
                     		fileDialog.getClass());
                     intent.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());
                     startActivityForResult(intent, REQUEST_GET_XML_FILE);                 
                     break;
                 case SUB_LOAD_BIN:
                     String strTmpFileNameBin = getMyStorageFilePath();
                     if(strTmpFileNameBin == null)  return false;
                     FileDialog fileDialogBin = new FileDialog();
                     Intent intentBin = new Intent(getBaseContext(),
                     		fileDialogBin.getClass());
                     intentBin.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());                 
                     startActivityForResult(intentBin, REQUEST_GET_BIN_FILE);                 
                     break;        
                 case SUB_LOAD_ENCRYPTED_BIN:
                     String strTmpFileNameEnBin = getMyStorageFilePath();
                     if(strTmpFileNameEnBin == null)  return false;
                     FileDialog fileDialogEnBin = new FileDialog();
                     Intent intentEnBin = new Intent(getBaseContext(),
                     		fileDialogEnBin.getClass());
                     intentEnBin.putExtra("START_PATH", Environment.getExternalStorageDirectory().getPath());                 
                     startActivityForResult(intentEnBin, REQUEST_GET_ENCRYPTED_BIN_FILE);                 
                     break;
                 case MENU_SAIR:
                	 SairPrograma();
                     break;
                 // Starts auto-config with the bundled XML when it could be copied, or with null
                 // otherwise. On success the progress fields are reset and lblNome is shown to
                 // display progress.
                 case SUB_START_AUTOCONFIG://run AutoConfig
                     String fileNameWithPath = getAutoConfigProfileFileFromRaw();
                     if(!isFileExist(fileNameWithPath))
                             fileNameWithPath = null;
                     boolean startAcRet = myUniMagReader.startAutoConfig(fileNameWithPath, true);
                     if(startAcRet){
                         lblNome.setVisibility(View.VISIBLE);
                         lblNome.setText("");
                         strProgressInfo = null;
                         percent = 0;
                         handler.post(doUpdateAutoConfigProgressInfo);    
                         autoconfig_running = true;
                     }
                     break;
                 // Restores lblNome's normal visibility, stops auto-config, fully releases the
                 // reader and builds a new one, so the reader is connected again with the current
                 // settings.
                 case SUB_STOP_AUTOCONFIG: 
					if (!autoconfig_running) {
						break;
					}
					if(!Global.VinculaCliente && !Global.PedeNome){
	        			lblNome.setVisibility(View.GONE);
	        		} else{
	        			lblNome.setVisibility(View.VISIBLE);
	        		}
	                lblNome.setText("");
					myUniMagReader.stopAutoConfig();
					myUniMagReader.unregisterListen();
					myUniMagReader.release();
					percent = 0;
					initializeReader();
					autoconfig_running = false;
					break;
                 case DELETE_LOG_ITEM:
                	 if(myUniMagReader != null)
                		 myUniMagReader.deleteLogs();
                	 break;
                 case MENU_CONFIG:
             		//Verifica a senha diária
            		final int senhadiaria = Global.GetSenhaDiaria();
            		Dialogs.InputBox(Principal.this, "Informe a senha diária:",
            		new OnClickListenerPlus() {
						@Override
						public void onClick(DialogInterface dialog, int buttonId, String inputText) {
							if (buttonId == DialogInterface.BUTTON_POSITIVE) {
								if (inputText != null && !inputText.trim().equals("")
										&& Global.getInt(inputText.trim()) == senhadiaria) {
									startActivity(new Intent(Principal.this, ConfigEdit.class));
								}
								else {
									Dialogs.MostraMensagem(Principal.this, "Senha inválida!");
								}
							}
						}
					});
                	break;
                case MENU_AMBIENTE:
            		// The environment cannot change while an order is open. The current
            		// environment is saved first so a failed reload can put it back.
            		if (Global.MesaAtual.getPedidoAberto())
            		{
						Dialogs.MostraMensagem(Principal.this, "Pedido aberto, não será possível trocar o Ambiente.");
						break;
            		}
            	
					AmbienteAnterior = Global.Ambiente;
					Intent myIntent = new Intent(Principal.this, MenuAmbiente.class);
					myIntent.putExtra("IdAmbienteAtual", Global.getConfig().IdAmbienteMarcado);
					startActivityForResult(myIntent, R.layout.menuambiente);

            		break;
                case LIST_BLUETOOTH_DEVICE:
                	showBluetoothDeviceList();
                	break;
                case SUB_ATTACHED_TYPE:
                    uniMagReader.ReaderType attachedType = myUniMagReader.getAttachedReaderType();
                    if(attachedType == uniMagReader.ReaderType.UNKNOWN){
                    }else{
                    }
                    break;
                case SUB_SUPPORT_STATUS:
                    for (uniMagReader.ReaderType type : uniMagReader.ReaderType.values())
                    {
                    }
                    break;
                 default:
                     break;
             }
         } catch (Exception ex){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Erro");				
				builder.setMessage(ex.getMessage());
				builder.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
         }
         // super is called on every path except the storage-missing returns.
         return super.onOptionsItemSelected(item);
     }
     
    // Builds a new ProdutoAdapter for the group on each call, wired to Click_Produtos, and
    // replaces the grid's adapter. Any error is shown and leaves the old grid in place.
    public void AtualizaGridProdutos(int IdGrupoProduto) {
    	try{
    	//Carrega produtos 
    	GrupoProduto grupoProduto = Global.DBLoadedData.getGrupoProduto(IdGrupoProduto);
    	
    	ProdutoAdapter adapter = new ProdutoAdapter(this, Click_Produtos, grupoProduto);
    	gridProdutos.setAdapter(adapter);
    	System.gc();
    	
    	}
    	catch(Exception e){
    		Dialogs.MostraMensagemErro(this, e);
    	}
    }

	// Only "A" is drawn in white. Every other status, such as "F", is grey.
	private void MudaStatusPedidoTela(String status){
    		lblStatusPedido.setText(status);
    		if (status.equals("A")) 
    			lblStatusPedido.setTextColor(Color.WHITE);
    		else
    			lblStatusPedido.setTextColor(Color.GRAY);
    }

    
    // Shows the sale result and clears vendaProdutoAtual, which marks the sale as finished.
    private void MudaStatusUltimoProdutoVendido(String text)
    {
    	Toast.makeText(this,text, Toast.LENGTH_LONG).show();
    	vendaProdutoAtual = null;
    }
    
    // Reads the comanda's operation code before saving. 0, or no comanda, goes straight on; 1
    // (pre-bill) asks first; 2 to 5 refuse and reset the screen. A code above 5 leaves the text
    // empty but still refuses. The finally logs the end of the process even while a confirmation
    // is still open.
    private void FecharPedidoInicio()
    {
        vendaProdutoAtual = null;
        Logger.Write("---->> Iniciando processo de fechamento do pedido <<----");

    	// Verifica a operação da comanda antes de gravar o pedido;
    	// só prossegue (com confirmação) se a comanda estiver em pré-conta
    	try {
            Comanda cmd = Global.MesaAtual.getComanda();
    		int operacao = 0;
    		if(cmd != null) {
    			operacao = cmd.GetOperacao(cmd.id_comanda);
    		}
    		if(operacao > 0) {
    			String texto = "";
    			switch(operacao) {
    				case 1: texto = "em pré-conta"; break;
    				case 2: texto = "em pagamento";	break;
    				case 3: texto = "bloqueada"; break;
    				case 4: texto = "em pagamento por dispositivo móvel";break;
    				case 5: texto = "paga por dispositivo móvel";break;
    			}
    			if(operacao == 1) {
    				Dialogs.MostraPergunta(this, "Comanda [" + cmd.no_comanda + "] " + texto + ", prosseguir?", "Comanda Eletrônica",
    					new DialogInterface.OnClickListener(){
    		            	@Override
    		            	public void onClick(DialogInterface dialog, int buttonId) {
    		            		if (buttonId == DialogInterface.BUTTON_POSITIVE) {
    		            			FecharPedidoInicio2();
    		            		}
    		            	}
    		        }
    		        );
    			}
    			else {
    				// For example, code 2 shows "em pagamento" and "Pedido não será gravado". The
    				// screen is then reset as if the order had been cancelled.
    				Dialogs.MostraMensagem(this, "Comanda [" + cmd.no_comanda + "] " + texto + ". Pedido não será gravado.",
    						"Comanda Eletrônica");
    				Toast.makeText(this,"Pedido Cancelado", Toast.LENGTH_SHORT).show();
    				FecharPedidoAtualizaTela();	        		
    			}
    			return;
    		}
    		FecharPedidoInicio2();
    	}
    	catch (Exception e) {
			Dialogs.MostraMensagemErro(this, e);
			return;
		}
    	finally {
			Logger.Write("---->> Fim do processo de fechamento do pedido <<----");
    	}
    }
    
    private void FecharPedidoInicio2()
    {
	    // A locked table supplies its number directly. Otherwise, in SomenteControleComanda mode
	    // with PedeMesa, the user types one. Empty input starts the whole closing over, including
	    // the operation check. Cancel only logs.
	    if(Global.AgrupaPedidoMesa && TAG_MESA_STATUS == MESA_BLOQ) {	
	    	Global.MesaAtual.getComanda().DescrMesa = TAG_MESA_NUMERO;
	    	FecharValidaLimitesClienteEComanda();
	   	}
	    else {
	    	if(Global.PedeMesa && Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
				Dialogs.InputBox(this,"Informe o número da mesa:",new
						OnClickListenerPlus() {
								@Override
								public void onClick(DialogInterface dialog, int buttonId, String inputText) {
									if (buttonId == DialogInterface.BUTTON_POSITIVE) {
										if (inputText != null && !inputText.equals("")) {
											Logger.Write("\t{Mesa " + inputText+"}");
											Global.MesaAtual.getComanda().DescrMesa = inputText;
											FecharValidaLimitesClienteEComanda();
										}
										else {
											FecharPedidoInicio();
										}
									}
									else {
										Logger.Write("\t{Cancelou}");
									}
								}
						});
    		}
    		else {
    			FecharValidaLimitesClienteEComanda();
	        }
	    }
    }
    
    // Runs the credit checks before saving: the prepaid-card balance, or the linked customer's
    // limit. Either one can block the order and show the amount by which it would be exceeded. If
    // neither applies, or no comanda is found, the order goes straight to FecharPedidoConinua.
    private void FecharValidaLimitesClienteEComanda()
    {
        if ( (Global.ValidaLimiteCliente && Global.VinculaCliente) || Global.ValidaLimiteCreditoComanda) {
	    	Comanda com = Global.MesaAtual.getComanda();
	    	if(com != null) {
	    		Cliente cl = new Cliente();
				try {
					double curTotalComanda = com.getSomaTotalComanda(); 
					double curExcede = 0;
					if (Global.ValidaLimiteCliente || (Global.ValidaLimiteCreditoComanda && com.TipoCartao == Global.TipoDoCartao.PrePago )) {
						// Prepaid: curExcede = tolerance + total - (unsaved + consumption). For
						// example, with tolerance 5, total 50, unsaved 40 and consumption 20, this
						// gives 5 + 50 - 60 = -5. A negative value blocks the order when the
						// global card type allows it, and 5.00 is shown as the excess.
						if (Global.UtilizaCredito && Global.ValidaLimiteCreditoComanda && com.TipoCartao == Global.TipoDoCartao.PrePago) {
							
				        	// Verificação de crédito (PrePago) 
							curExcede = Global.ValorTolerancia + curTotalComanda - (com.getVlTotalComandaNaoGravado() + com.ValorConsumo);
							if (curExcede < 0 && (Global.TipoCartao == Global.TipoDoCartao.PrePago
							     || (com.TipoCartao == Global.TipoDoCartao.PrePago  // Cartão já é PrePago
							     && Global.TipoCartao == Global.TipoDoCartao.PosPrePago))) {
								curExcede = Global.Abs(curExcede);
								Dialogs.MostraMensagem(this, "Pedido não permitido, situação: L01\nExcede em: " + Global.FormatNumber(curExcede, "0.00"));
								return;
							}
	
							
						} else if(com.IdCliente > 0) {
					        // Validações de crédito (limite do pedido sobre o limite disponível para o cliente)
							ClienteCredito clr = cl.ValidaLimiteCliente(com);
						
							// Customer limit: for example, with 30 unsaved, a TotalComanda of 80,
							// a limit of 100, tolerance 5 and consumption 0, the sum of 110 is
							// above 105, so Situacao becomes 0 and the excess is 5.00.
							double somaGeralComanda = com.getVlTotalComandaNaoGravado()  + clr.TotalComanda;
							if ( somaGeralComanda > (clr.Limite + Global.ValorTolerancia + com.ValorConsumo)) {
								clr.Situacao = 0;
								curExcede = somaGeralComanda - clr.Limite - Global.ValorTolerancia - com.ValorConsumo;
							}
							
							// Situacao may already be 0 from ValidaLimiteCliente. In that case
							// curExcede stays 0 and the message shows 0.00.
							if (clr.Situacao == 0) {
								curExcede = Global.Abs(curExcede);
								Dialogs.MostraMensagem(this, "Pedido não permitido, situação: L01\nExcede em: " + Global.FormatNumber(curExcede, "0.00"));
								return;
							}					
					    }
					}							
	    		} catch (Excecao ex) {
					Dialogs.MostraMensagemErro(this, ex);
	    			return;
	    		}
	    	}
	    }			    		
        FecharPedidoConinua();
    }
        
	// The save runs on a new thread so the wait dialog stays responsive. The outcome reaches the
	// main thread through handler as code 1, or as -1 with the exception, and either path closes
	// the wait dialog.
	private void FecharPedidoConinua() {
		Dialogs.MostraAguarde(this, "Gravando pedido...");
		new Thread(new Runnable() {
		    public void run() {
		    	try {
		    		// A locked table (MESA_BLOQ) is passed as true. This is the only place the
		    		// lock reaches the save.
		    		Global.MesaAtual.FecharPedido(TAG_MESA_STATUS == MESA_BLOQ);
		    		handler.sendEmptyMessage(1);
		    	} catch(Exception err) {
		    		handler.sendMessage(handler.obtainMessage(-1,err));
		    	}
          }
		}).start();
	}
   
   // Limpa a mesa atual e atualiza a tela
    private void FecharPedidoAtualizaTela()
    {
        // Replaces the current Mesa with a new one. The refresh that follows overwrites the
        // temporary "0000" comanda label with the new Mesa's values.
        Global.MesaAtual = new Mesa();

        lblNoComanda.setText("0000");
        
        AtualizaLabelsEControlesCfeStatus();
        
        Dialogs.FechaAguarde();
        vendaProdutoAtual = null;
    }
   
    // On confirmation, clears both order flags and resets the screen to a new Mesa. Nothing is
    // sent to the database here.
    private void CancelarPedidoInicio()
    {
    	Dialogs.MostraPergunta(this, "Deseja cancelar o pedido atual?", "Cancelamento Pedido",
    	new DialogInterface.OnClickListener(){
        	
        	@Override
        	public void onClick(DialogInterface dialog, int buttonId) {
        		if (buttonId == DialogInterface.BUTTON_POSITIVE) {
        			mPedidoEmFechamento = false;
        		    mPedidoAberto = false;
        		    Toast.makeText(Principal.this,"Pedido Cancelado", Toast.LENGTH_SHORT).show();
        			FecharPedidoAtualizaTela();
        		}
        	}
        }
        );
    }
    
    // Colours the server status: O green, C blue, R yellow, F red. Any other text keeps the
    // previous colour.
    private void DB_StateChange(String state) {
        lblStatusServidor.setText(state);
        if (state.equals("O")) lblStatusServidor.setTextColor(Color.GREEN);
        else if (state.equals("C")) lblStatusServidor.setTextColor(Color.BLUE);
        else if (state.equals("R")) lblStatusServidor.setTextColor(Color.YELLOW);
        else if (state.equals("F")) lblStatusServidor.setTextColor(Color.RED);
    }
    
    @Override
    public void onBackPressed() {
       		SairPrograma();
    }
    
	private void SairPrograma(){
    	Global.VibraTecla();
        // A table locked for grouped orders must be released before exiting. On confirmation the
        // Wi-Fi lock is released and the reader is shut down before finish().
        if(TAG_MESA_STATUS == MESA_BLOQ && Global.AgrupaPedidoMesa) {
        	Dialogs.MostraMensagem(this, "Você deve desbloquear a Mesa ["+ TAG_MESA_NUMERO +"] antes de encerrar o programa!", "Comanda Eletrônica");
        }
        else {
            Dialogs.MostraPergunta(Principal.this, "Deseja sair do programa?", new DialogInterface.OnClickListener(){
            	@Override
            	public void onClick(DialogInterface dialog, int which) {
            		if(which==DialogInterface.BUTTON_POSITIVE) {
	                	Global.VibraOK();
	            	    Global.WifiUnLock();
	            	    isExitButtonPressed = true;
	            	    if (myUniMagReader != null) {
	                        myUniMagReader.unregisterListen();
	                        myUniMagReader.stopSwipeCard();
	                        myUniMagReader.release();
	            		}
	            	    finish();
                	}
                }
        	});                	        	
        }    	
    }
	
    protected void onDestroy() {
    	if (myUniMagReader != null) {
    		// profileDatabase is created under the same condition as the reader in onCreate, so a
    		// non-null reader means the database is open.
    		profileDatabase.closeDB();
            myUniMagReader.unregisterListen();
            myUniMagReader.stopSwipeCard();
            myUniMagReader.release();
		}
    	// Every receiver registered in onCreate is removed. The scale device is disconnected
    	// synchronously and the license monitor is stopped. System.exit then ends the process
    	// after super.onDestroy.
    	broadcastLicenseValidate(false);
    	broadcastInfoBluetoothState(false);
    	broadcastInfoBalancaBluetooth(false);
    	broadcastBalancaReceiver(false);
    	if (Global.Balanca != null) {
    		Global.BTManager.DisconnectDeviceSync(Global.Balanca.getBluetoothDevice());
    	}
    	LicenseMonitorService.actionStop(this.getBaseContext());
		super.onDestroy();
		System.exit(0);
    }

    private void initializeReader() {
        // The old reader is released before a new one is built, so there is only one live instance
        // and one registered listener.
        if(myUniMagReader != null){
            myUniMagReader.unregisterListen();
            myUniMagReader.release();
            myUniMagReader = null;
        }
		
        if (isConnectWithCommand) {
            myUniMagReader = new uniMagReader(this, this, true);
        } else {
            myUniMagReader = new uniMagReader(this, this);
        }

		myUniMagReader.setVerboseLoggingEnable(true);
        myUniMagReader.registerListen();
        // The bundled configuration is copied to private storage. If the copy fails or the file is
        // missing the path becomes null, and setXMLFileNameWithPath receives null.
        String fileNameWithPath = getConfigurationFileFromRaw();
        if (!isFileExist(fileNameWithPath))
                fileNameWithPath = null;
		
        // With the profile option on, the reader connects only if a stored profile is found.
        // Without one, no XML is loaded on this path either.
        if(isUseAutoConfigProfileChecked){
        	if(profileDatabase.updateProfileFromDB()){
        		profile = profileDatabase.getProfile();
        		handler.post(doConnectUsingProfile);
        	}
        }
        else{
            myUniMagReader.setXMLFileNameWithPath(fileNameWithPath);
            myUniMagReader.loadingConfigurationXMLFile(true);
        }
        //initialize SDK Tool instance 
        firmwareUpdateTool = new uniMagSDKTools(this, this);
        // The SDK tool is bound to this reader in both directions, so it is rebuilt whenever the
        // reader is rebuilt.
        firmwareUpdateTool.setUniMagReader(myUniMagReader);
        myUniMagReader.setSDKToolProxy(firmwareUpdateTool.getSDKToolProxy());
    }
	  
    private String getConfigurationFileFromRaw() {
        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
	}
    
    private String getAutoConfigProfileFileFromRaw() {
        return getXMLFileFromRaw("idt_unimagcfg_default.xml");
    }

    // Copies the raw resource idt_unimagcfg_default into the app's private files, replacing any
    // older copy, and returns its absolute path. The resource and the returned file name are
    // fixed. Both callers pass that same name, so the written file and the returned path match.
    // Any exception returns null.
    private String getXMLFileFromRaw(String fileName) {
    	String fileNameWithPath = fileName;
    	try {
    		InputStream in = this.getResources().openRawResource(R.raw.idt_unimagcfg_default);
    		// The buffer is sized by available() and filled by a single read(), on the assumption
    		// that the raw resource is readable in full at once.
    		int length = in.available();
    		byte[] buffer = new byte[length];
    		in.read(buffer);
    		in.close();
    		deleteFile(fileNameWithPath);
    		FileOutputStream fout = openFileOutput(fileNameWithPath, MODE_PRIVATE);
    		fout.write(buffer);
    		fout.close();
    		File fileDir = this.getFilesDir();
    		// Rebuilds the files directory path from its parent and name, then appends the file
    		// name.
    		fileNameWithPath = fileDir.getParent() + File.separator + fileDir.getName();
    		fileNameWithPath = fileNameWithPath + File.separator + "idt_unimagcfg_default.xml";
    	} catch (Exception e) {
        	e.printStackTrace();
        	fileNameWithPath = null;
    	}
    	return fileNameWithPath;
    }
    
    @SuppressWarnings("unused")
	private String getHexStringFromBytes(byte[] data) {
    	if (data.length <= 0) return null;
    	StringBuffer hexString = new StringBuffer();
    	for(int i = 0; i < data.length; i++) {
    		String fix = Integer.toHexString(0xFF & data[i]);
    		if (fix.length() == 1) fix = "0" + fix;
    		hexString.append(fix);
    	}
    	return hexString.toString();
    }
    
    // Parses pairs of hex digits: "0aFF" gives {0x0a, (byte)0xFF}. An odd length or a non-hex pair
    // returns null. An empty string returns an empty array.
    public byte [] getBytesFromHexString(String strHexData){
    	byte [] bytes;
    	if (1 == (strHexData.length() % 2)) return null;
    	bytes = new byte [strHexData.length() / 2];
    	try {
    		for(int i = 0; i < strHexData.length() / 2; i++) {
    			bytes[i] = (byte)Integer.parseInt(strHexData.substring(i * 2, (i + 1) * 2), 16);
    		}		
    	}catch(Exception ex) {
    		ex.printStackTrace();
        	bytes = null;
    	}
    	return bytes;
    }
    
    // Returns the external storage root only while its state is MEDIA_MOUNTED, and null otherwise.
    // The menu handlers treat null as a reason to stop.
    private static String getMyStorageFilePath(){
    	String path = null;
    	if (isStorageExist()){
    		path = Environment.getExternalStorageDirectory().toString();
    	}
    	return path;
    }
    
    // A null path counts as missing.
    private boolean isFileExist(String path){
    	boolean exists = false;
    	if(path != null){
    		File file = new File(path);
    		if(file.exists()) 
    			exists = true;
    	}
    	return exists;
    }
    
    private static boolean isStorageExist(){
    	return Environment.getExternalStorageState().equals(
    			Environment.MEDIA_MOUNTED);
    }
    
    private long getCurrentTime(){
    	return System.currentTimeMillis();
    }
    
    private String getTimeInfo(long timeBase){
    	// The millisecond difference is cast to int before the division, so the result holds only
    	// for spans below about 24.8 days. For example, 3,725,000 ms gives 3725 s and "1:2:5",
    	// with no zero padding.
    	int time = (int)(getCurrentTime() - timeBase) / 1000;
    	int hour = time/3600;
    	int min = (time % 3600) / 60;
    	int sec = time % 60;
    	return hour + ":" + min + ":" + sec;
    }
    
    private String getTimeInfoMs(long timeBase){
    	// Formats elapsed seconds with "%03f": six decimals and a minimum width of 3, so 1.5 s
    	// gives "1.500000".
    	float time = (getCurrentTime() - timeBase) / 1000f;
    	return String.format("%03f", time);
    }
    
    //show dialog in the top of window
	private void showTopDialog(String strTitle){
		// Any earlier top dialog is closed first, so at most one is open. The text shown comes
		// from popupDialogMsg, not from the parameter. If building the dialog fails, the field is
		// set back to null.
		hideTopDialog();
		if(dlgTopShow == null){
			dlgTopShow = new UniMagTopDialog(this);
		}
        try {
            dlgTopShow.getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
        	dlgTopShow.setTitle("Comanda Eletrônica");
        	dlgTopShow.setContentView(R.layout.dlgtopview);
        	TextView myTV = (TextView)dlgTopShow.findViewById(R.id.TView_Info);
        	myTV.setText(popupDialogMsg);
        	// The listener consumes every key except Back, which goes on to the dialog's own key
        	// methods.
        	dlgTopShow.setOnKeyListener( new Dialog.OnKeyListener() {
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			if ( keyCode == KeyEvent.KEYCODE_BACK ) return false;
        			return true;
        		}
        	} );

        	dlgTopShow.show();			
        }catch(Exception ex){
        	ex.printStackTrace();
        	dlgTopShow = null;
        }
	}
	
	// The field is set to null even if dismiss throws, so the next show always builds a fresh
	// dialog.
	private void hideTopDialog(){
		if(dlgTopShow != null){
			try{
				dlgTopShow.hide();
				dlgTopShow.dismiss();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			dlgTopShow = null;
		}
	}
	//end of hide top dialog
	
	private class UniMagTopDialog extends Dialog{
		public UniMagTopDialog(Context context){
			super(context);
		}

		//ban back/home/search key in touch screen devices
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// Back, home and search return false without calling Dialog's handling, so Back does
			// not cancel the dialog this way. Every other key goes to Dialog's default handling.
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}

		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyMultiple(keyCode, repeatCount, event);
			}
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event){
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyUp(keyCode, event);
			}
		}
	}
	//end of UniMagTopDialog class
	
	private class UniMagTopDialogYESNO extends Dialog{
		public UniMagTopDialogYESNO(Context context){
			super(context);
		}

		//ban back/home/search key in touch screen devices
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event){
			// Blocks the same keys in the same way as UniMagTopDialog.
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyDown(keyCode, event);
			}
		}
		@Override
		public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyMultiple(keyCode, repeatCount, event);
			}
		}
		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event){
			if( keyCode == KeyEvent.KEYCODE_BACK 
					|| KeyEvent.KEYCODE_HOME == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode ){
				return false;
			}else{
				return super.onKeyUp(keyCode, event);
			}
		}
	}
	//end of UniMagTopDialogYESNO class
	
	//Yes/No dialog
	private void showYesNoDialog(){
		// Closes the swipe dialog first. The instance is reused once built, and its content and
		// listeners are set again on each call.
		hideSwipeTopDialog();
        try {
    		if(dlgYESNOTopShow == null){
    			dlgYESNOTopShow = new UniMagTopDialogYESNO(this);
    		}
            dlgYESNOTopShow.getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
        	dlgYESNOTopShow.setTitle("Warning");
        	dlgYESNOTopShow.setContentView(R.layout.dlgtopview2bnt);
        	TextView myTV = (TextView)dlgYESNOTopShow.findViewById(R.id.TView_Info);
        	myTV.setTextColor(0xff0ff000);
        	Button myBtnYES = (Button)dlgYESNOTopShow.findViewById(R.id.btnYes);
        	Button myBtnNO= (Button)dlgYESNOTopShow.findViewById(R.id.btnNo);
        	myTV.setText("Upgrading the firmware might cause the device to not work properly. " + "\n" + "Are you sure you want to continue? ");
        	myBtnYES.setOnClickListener( new View.OnClickListener(){
        		public void onClick(View v){
        			dlgYESNOTopShow.dismiss();
        		}
        	});
        	myBtnNO.setOnClickListener( new View.OnClickListener(){
        		public void onClick(View v){
        			dlgYESNOTopShow.dismiss();
        		}
        	});
        	dlgYESNOTopShow.setOnKeyListener( new Dialog.OnKeyListener() {
        				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        					if ( keyCode == KeyEvent.KEYCODE_BACK ) return false;
        					return true;
        				}
        	} );
        	dlgYESNOTopShow.show();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	//end of showYesNoDialog
	
	private void showSwipeTopDialog(){
		// The title comes from popupDialogMsg. Cancel stops the swipe, clears the swipe data and
		// falls back to typed comanda entry through doComandaManualmente.
		hideSwipeTopDialog();
        try {
        	if(dlgSwipeTopShow == null){
        		dlgSwipeTopShow = new UniMagTopDialog(this);
        	}
            dlgSwipeTopShow.getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
            dlgSwipeTopShow.setTitle(popupDialogMsg);
        	dlgSwipeTopShow.setContentView(R.layout.dlgswipetopview);
        	TextView myTV = (TextView)dlgSwipeTopShow.findViewById(R.id.TView_Info);
        	Button myBtn = (Button)dlgSwipeTopShow.findViewById(R.id.btnCancel);
        	myTV.setText("");
        	myBtn.setOnClickListener( new View.OnClickListener(){
        		public void onClick(View v){
                    myUniMagReader.stopSwipeCard();
        			if(dlgSwipeTopShow != null){
        				msrData = null;
        				handler.post(doUpdateStatus);
        				dlgSwipeTopShow.dismiss();
	                    handler.post(doComandaManualmente);
        			}
        		}
        	});
        	dlgSwipeTopShow.setOnKeyListener( new Dialog.OnKeyListener() {

        			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        				if ( keyCode == KeyEvent.KEYCODE_BACK ) return false;
        				return true;
        			}
        		} );
        	dlgSwipeTopShow.show();
        }catch(Exception ex){
        	ex.printStackTrace();
        }
	}
	//end of show swipe top dialog
	
	//hide swipe card top dialog
	private void hideSwipeTopDialog(){
		// Any exception is caught and printed, and the field is set to null only after dismiss
		// succeeds.
		try{
			if(dlgSwipeTopShow != null){
				dlgSwipeTopShow.hide();
				dlgSwipeTopShow.dismiss();
				dlgSwipeTopShow = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	//end of hide swipe dialog
	
	//show dialog result show
	private void showDialog(String strTitle){		
		// Builds a fresh alert on each call. Errors while building are printed and swallowed.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Comanda Eletrônica");				
			builder.setMessage(strTitle);
			builder.setPositiveButton( "Ok", new android.content.DialogInterface.OnClickListener(){
			  public void onClick(DialogInterface dialog, int whichButton) { 
				  dialog.dismiss();
			  } 
			});
			builder.create().show();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
	//end of showDialog

    //MSG handler implement start
	@Override
	public void onReceiveMsgToConnect() {
		// Both reader dialogs are hidden before the connecting message is shown. popupDialogMsg is
		// set before posting so doShowTopDlg reads the new text.
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		popupDialogMsg = "Conectando leitor magnético...";
		handler.post(doShowTopDlg);
	}

	@Override
	public void onReceiveMsgConnected() {
		// isReaderConnected is set before the toast runnables are posted, so they report the
		// connected state. lblNome gets back its normal visibility and an empty text after any
		// auto-config progress shown there.
		isReaderConnected = true;
		if(percent != 0) percent = 0;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		handler.post(doUpdateTV);
		handler.post(doUpdateToast);		
		msrData = null;
		handler.post(doUpdateStatus);
		handler.post(doUpdateAutoConfigProgressInfo);
        String strManufacture = myUniMagReader.getInfoManufacture();
        String strModel = myUniMagReader.getInfoModel();
        String strSDK =  myUniMagReader.getSDKVersionInfo();
        String release = Build.VERSION.RELEASE;
        Toast.makeText(this,"Leitor magnético conectado: " + strManufacture+" / " + strModel, Toast.LENGTH_LONG).show();
        
        if(!Global.VinculaCliente && !Global.PedeNome){
        	lblNome.setVisibility(View.GONE);
        } else {
        	lblNome.setVisibility(View.VISIBLE);
        }
        lblNome.setText("");
	}

	@Override
	public void onReceiveMsgDisconnected() {
		// Clears progress, connection, pending-command and auto-config state. Reader options can
		// be changed again because isReaderConnected is now false.
		percent = 0;
		strProgressInfo = null;
		isReaderConnected = false;
		isWaitingForCommandResult = false;
		autoconfig_running = false;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		Toast.makeText(this,"Leitor magnético desconectado!", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onReceiveMsgCommandResult(int commandID, byte[] result) {
	}

	@Override
	public void onReceiveMsgCardData(byte cardDataFlag, byte[] cardData) {
		byte flag = (byte) (cardDataFlag & 0x04);
			
		if(flag == 0x00){
			strMsrData = new String(cardData);
		}
		if(flag == 0x04){
			strMsrData = new String(cardData);
		}	
		msrData = new byte[cardData.length];
		System.arraycopy(cardData, 0, msrData, 0, cardData.length);
		enableSwipeCard = true;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		if (strMsrData.contains("?")) {
			String nro = "";
			Pattern p = Pattern.compile("([\\%|\\;])(\\d+)(\\?)");
			Matcher m = p.matcher(strMsrData.trim());
	        
			// as trilhas lidas devem trazer o mesmo número
			while (m.find()) {
				// A second number that differs from the first empties nro and stops the scan.
				if (!nro.equals(m.group(2)) && !nro.equals("")) {
					nro = "";
					break;
				} else {
					nro = m.group(2);
				}
			}
			
			if(!nro.equals("")) {
				Toast.makeText(this,"Comanda: " + nro, Toast.LENGTH_SHORT).show();
				ComandaFacade cf = new ComandaFacade();
				ComandaFacade.RecemCriada = false;
				cf.context = this;
				cf.handler = handler;
				// nro holds only digits here; a number longer than int range reads as 0, an invalid
				// comanda.
				cf.ComandaButtonClick(Global.getInt(nro));
			} else { 
				myUniMagReader.startSwipeCard();
			}
		} else {
			myUniMagReader.startSwipeCard();
		}
	}

	@Override
	public void onReceiveMsgProcessingCardData(){
		msrData = null;
		handler.post(doUpdateStatus);
	}
	
	@Override
	public void onReceiveMsgToCalibrateReader() {
		isWaitingForCommandResult = false;
		enableSwipeCard = true;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		Toast.makeText(this,"Necessário calibrar o leitor!", Toast.LENGTH_LONG).show();
		msrData = null;
		handler.post(doUpdateStatus);
	}

    @Override 
    public void onReceiveMsgSDCardDFailed(String desp) {
            // The failure text goes into popupDialogMsg before doShowTimeoutMsg is posted, so it
            // appears in the alert.
            popupDialogMsg = desp;
			handler.post(doHideTopDlg);
			handler.post(doHideSwipeTopDlg);
			handler.post(doShowTimeoutMsg);

    }

	@Override
	public void onReceiveMsgTimeout(String strTimeoutMsg) {
		isWaitingForCommandResult = false;
		enableSwipeCard = true;
		handler.post(doHideTopDlg);
		handler.post(doHideSwipeTopDlg);
		Toast.makeText(this,"Não foi encontrado leitor magnético: Timeout!", Toast.LENGTH_LONG).show();
		msrData = null;
		handler.post(doUpdateStatus);
	}

	@Override
	public void onReceiveMsgFailureInfo(int nFailureReason, String fault) {
		// With a stored profile, the reader reconnects through it. Otherwise the status is
		// cleared. In both cases startAutoConfig(false) is then called.
		isWaitingForCommandResult = false;
		if(profileDatabase.updateProfileFromDB()){
				profile = profileDatabase.getProfile();
				handler.post(doConnectUsingProfile);
		}else{
			msrData = null;
			handler.post(doUpdateStatus);
		}
			
        if (myUniMagReader.startAutoConfig(false)) {
        }
	}
	
	@Override
	public void onReceiveMsgAutoConfigProgress(int percent) {
		Log.d("Demo Info >>>>> AutoConfigProgress", "v = " + percent);
		this.percent = percent;
		this.statusText = "Searching the configuration automatically, " + percent + "% finished.";
		this.strProgressInfo = "Auto Config: " + percent + "%";
		msrData = null;
		handler.post(doUpdateAutoConfigProgress);
	}
	
	@Override
	public void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName) {
		strProgressInfo = "Auto Config: "+percent + "%";
		Log.d("**__@__**", "demo = "+strProgressInfo);
		handler.post(doUpdateAutoConfigProgressInfo);
	}

	@Override
	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile) {
		Log.d("Demo Info >>>>> AutoConfigCompleted", "A profile has been found, trying to connect...");
		autoconfig_running = false;
		this.profile = profile;
		profileDatabase.setProfile(profile);
		profileDatabase.insertResultIntoDB();
		handler.post(doConnectUsingProfile);
	}

	
	@Override
	public void onReceiveMsgUpdateFirmwareResult(int result) {
	}

	@Override
	public void onReceiveMsgUpdateFirmwareProgress(int currentPackage) {
	}

	@Override
	public void onReceiveMsgChallengeResult(int result, byte[] response) {
	}

	@Override
	public boolean getUserGrant(int option, String msg) {
		boolean getUserGranted = false;
		switch(option){
			case 0:
				getUserGranted = true;
				break;
			case 1:
				getUserGranted = true;
				break;
			case 2:
				getUserGranted = true;
				break;
			case 4:
				getUserGranted = true;
				break;
			default:
				break;
		}
		return getUserGranted;
	}
}
