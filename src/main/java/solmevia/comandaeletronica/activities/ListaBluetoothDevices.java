/*
 * Lists Bluetooth devices and drives a scale connection through the shared Global.BTManager and
 * Global.Balanca. A BluetoothSearchDevices search fills the list through this activity's listener
 * callbacks. Tapping a row marks it selected, and the connect button uses that selection.
 * Connection changes arrive as broadcasts that rewrite the connect button's text and colour, and
 * that text in turn decides what the next click does. Scale readings arrive through
 * Global.NotificadorAcoes and are parsed and shown in a dialog; both receivers are registered in
 * onCreate and released in onDestroy.
 */
package solmevia.comandaeletronica.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaBluetoothAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.IBluetoothDevice;
import solmevia.comandaeletronica.data.RetornoBalancaUrano;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

import java.util.List;

public class ListaBluetoothDevices extends BaseActivity implements BluetoothSearchDevices.ISearchBluetoothListener {

	/**
	 * Created once and kept. It reports back through onPreExecute, onSearchFinished and
	 * onErrorOccurred.
	 */
	private BluetoothSearchDevices btSearchDevices;
	/**
	 * Set only when connecting, from the adapter's selected row. The disconnect call passes this
	 * same value.
	 */
	private BluetoothDevice btSelectedDevice;
	private ListView lvw;
	private ListaBluetoothAdapter adpt;
	/**
	 * Shared by the search and the connection-state handling. Each ProgressDialog.show replaces
	 * the reference, and dismissals act on the latest one.
	 */
	private ProgressDialog progressDialog;
	private Button btnConectarDesconectar, btnLePeso, btnEnviaPreco;
	private Context _context;
	/**
	 * Set once both receivers are registered, so the unregister path is skipped when registration
	 * never happened.
	 */
	private boolean registrouBroadcast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Assigned first so the click handlers can use it as the context for error dialogs.
			_context = this;

			super.onCreate(savedInstanceState);
			setContentView(R.layout.list_bt_devices);

			btnConectarDesconectar = (Button) findViewById(R.id.btnConectarBTDevice);
			// Reflects a connection that the shared manager already has open when this screen
			// opens.
			if(Global.BTManager.getIsConnected()) {
				btnConectarDesconectar.setText("Desconectar");
				btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_red_noborder);
			}
			btnConectarDesconectar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The button label doubles as state: 'Conectar' connects and 'Desconectar'
						// disconnects. While the label reads 'Conectando...' or
						// 'Desconectando...', a click matches neither and does nothing.
						if(btnConectarDesconectar.getText().equals("Conectar")) {
							btSelectedDevice = adpt.getSelectedItem() == null ? null : adpt.getSelectedItem().getBluetoothDevice();
							// With no row tapped, getSelectedItem is null, and the exception turns
							// into an error dialog.
							if(btSelectedDevice == null) {
								throw new Exception("Nenhum dispositivo bluetooth selecionado!");
							}
							// No result is handled here. The button changes only when the state
							// broadcast reaches mBTReceiver.
							Global.BTManager.ConnectToDevice(btSelectedDevice);
						} else if(btnConectarDesconectar.getText().equals("Desconectar")) {
							Global.BTManager.DisconnectDevice(btSelectedDevice);
						}
					} catch (Exception ex) {
						Dialogs.MostraMensagemErro(_context, ex);
					}
				}
			});
			
			btnLePeso = (Button) findViewById(R.id.btnCapturaPeso);
			btnLePeso.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The reading does not come back as a return value; it arrives later
						// through mBTDataReceiver.
						Global.Balanca.CapturaInfoPeso();
					} catch (Exception ex) {
						Dialogs.MostraMensagemErro(ListaBluetoothDevices.this, ex);
					}			
				}
			});
			
			btnEnviaPreco = (Button) findViewById(R.id.btnEnviaPreco);
			btnEnviaPreco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Dialogs.InputBox(ListaBluetoothDevices.this, "Informe o valor", new OnClickListenerPlus() {
							@Override
							public void onClick(DialogInterface dialog,
									int buttonId, String inputText) {
								if (buttonId == DialogInterface.BUTTON_POSITIVE
										&& inputText != null) {
									try {
										// Commas become dots, so '12,50' parses as 12.5. Text such
										// as 'abc' throws NumberFormatException and shows 'Valor
										// inválido!'.
										float vl = Float.parseFloat(inputText.replace(',', '.'));

										Global.Balanca.EnviaPreco(vl);
									} catch (NumberFormatException e) {
										Global.VibraError();
										Dialogs.MostraMensagem(ListaBluetoothDevices.this, "Valor inválido!");
									} catch (Exception e) {
										Global.VibraError();
										Dialogs.MostraMensagemErro(ListaBluetoothDevices.this, e);
									}
								}
							}
						});
					} catch (Exception ex) {
						Dialogs.MostraMensagemErro(_context, ex);
					}						
				}
			});
			
			lvw = (ListView) findViewById(R.id.lvwListaBluetooth);
			adpt = new ListaBluetoothAdapter(this);
			lvw.setAdapter(adpt);

			lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// Only marks the row; connecting waits for the button.
					adpt.setSelectedIndex(position);
				}
			});

			// The search starts as soon as the screen opens, after the receivers are in place.
			if (btSearchDevices == null) {
				btSearchDevices = new BluetoothSearchDevices();
				btSearchDevices.AddListener(this);
			}
			
			startBroadcastInfoBluetoothState(true);
			btSearchDevices.execute();
		} catch(Exception ex) {
			Dialogs.MostraMensagemErro(this, ex);
		}
	}

	/**
	 * Reuses the existing searcher when one is present, creating and wiring it otherwise, and runs
	 * the search again.
	 */
	private void atualizaListagemDispositivos() {
		if (btSearchDevices == null) {
			btSearchDevices = new BluetoothSearchDevices();
			btSearchDevices.AddListener(this);
		}
		btSearchDevices.execute();
	}
	
	/**
	 * true registers the platform receiver for connection changes and the NotificadorAcoes
	 * receiver for scale data. false removes both, but only if registration got that far.
	 */
	private void startBroadcastInfoBluetoothState(boolean registra) {
		if(registra) {
			IntentFilter btFilter = new IntentFilter("solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED");
			registerReceiver(mBTReceiver, btFilter);	
			Global.NotificadorAcoes.registerReceiver(mBTDataReceiver, "solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED");
			registrouBroadcast = true;
		} else if (registrouBroadcast) {
			// onCreate may have failed before registering; unregistering an unregistered receiver throws.
			unregisterReceiver(mBTReceiver);
			Global.NotificadorAcoes.unregisterReceiver(mBTDataReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases both receivers so they stop updating this activity's views once it is
		// destroyed.
		startBroadcastInfoBluetoothState(false);
	}
	
	@Override
	public void onPreExecute() {
		// Shown when a search starts and closed by onSearchFinished or onErrorOccurred.
		progressDialog = ProgressDialog.show(this, "Aguarde...",
				"Listando dispositivos...");
	}

	@Override
	public void onSearchFinished(List<IBluetoothDevice> devices) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Replaces the listed devices with the search result.
		adpt.replaceItems(devices);
	}

	@Override
	public void onErrorOccurred(Exception ex) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Shows the search failure's message with a plain OK button and no action.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Erro");
		builder.setMessage(ex.getMessage());
		builder.setPositiveButton("OK", null);

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private final BroadcastReceiver mBTReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED")) {
				// A missing state extra is treated as disconnected.
				int state = intent.getIntExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_STATE", BluetoothManager.BT_STATE_DISCONNECTED);
				String message = intent.getStringExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_MESSAGE");
				
				switch (state) {
				// Connected and disconnected close the wait dialog and reset the labels.
				// Connecting and disconnecting open a new wait dialog and set a transitional label
				// that the click handler ignores.
				case BluetoothManager.BT_STATE_CONNECTED: // conectado
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					// This toast uses the shared Global.PrincipalContext, while the disconnected
					// case uses the receiver's own context.
					Toast.makeText(Global.PrincipalContext, message, Toast.LENGTH_SHORT).show();
					
					btnConectarDesconectar.setText("Desconectar");
					btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_red_noborder);
					btnLePeso.setText("Capturar Peso");
					
					adpt.notifyDataSetChanged();
					break;
				case BluetoothManager.BT_STATE_CONNECTING: // conectando
					progressDialog = ProgressDialog.show(context, "Aguarde...", message);
					
					btnConectarDesconectar.setText("Conectando...");
					btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
					break;
				case BluetoothManager.BT_STATE_DISCONNECTING: // desconectando
					progressDialog = ProgressDialog.show(context, "Aguarde...", message);
					
					btnConectarDesconectar.setText("Desconectando...");
					btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
					break;
				case BluetoothManager.BT_STATE_DISCONNECTED: // desconectado
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					
					btnConectarDesconectar.setText("Conectar");
					btnConectarDesconectar.setBackgroundResource(R.drawable.w8_button_green_noborder);
					btnLePeso.setText("Capturar Peso");
					
					adpt.notifyDataSetChanged();
					break;
				// Any other state only closes an open wait dialog.
				default:
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
					break;
				}
			}
		}
	};
	
	private final NotifyReceiver mBTDataReceiver = new NotifyReceiver() {
		@Override
		public void onReceive(Intent intent) {
			if (intent.getAction().equals("solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED")) {
				// A missing state extra counts as BT_DATA_ERROR. Both that state and
				// BT_DATA_RECEIVED display the message, and any other state is ignored.
				int state = intent.getIntExtra("solmevia.comandaeletronica.balanca.BALANCA_DATA_STATE", Balanca.BT_DATA_ERROR);
				String message = intent.getStringExtra("solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE");
				
				switch (state) {
				case Balanca.BT_DATA_RECEIVED:			
					mostraDadosCapturados(message);
					break;
				case Balanca.BT_DATA_ERROR:
					mostraDadosCapturados(message);
					break;
				}
			}
		}
	};
	
	private void mostraDadosCapturados(final String message) {
		// Posts to the UI thread so the dialog is built there, whatever thread delivered the
		// notification.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Parses the raw scale message and shows weight, unit value, total value, tare,
				// date and expiry date, one per line.
				RetornoBalancaUrano rbu = new RetornoBalancaUrano(message);
				
				StringBuilder sb = new StringBuilder();
				sb.append("Peso/kg: ").append(rbu.getPeso()).append("\n");
				sb.append("Vl. Unit. R$: ").append(rbu.getValorUnitario()).append("\n");
				sb.append("Vl. Total R$: ").append(rbu.getValorTotal()).append("\n");
				sb.append("Tara/kg: ").append(rbu.getTara()).append("\n");
				sb.append("Data: ").append(rbu.getData()).append("\n");
				sb.append("Data Validade: ").append(rbu.getDataValidade());
				
				Dialogs.MostraMensagem(ListaBluetoothDevices.this, sb.toString());
			}
		});
	}
}
