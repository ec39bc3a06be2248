/*
 * Represents one Bluetooth scale and turns the Bluetooth manager's broadcasts into scale-level
 * broadcasts. Two receivers are registered with Global.NotificadorAcoes when an instance is built.
 * They track connection state and data states and rebroadcast them with this scale's Descricao.
 * The public actions (Conectar, EnviaPreco, CapturaInfoPeso) all go through testarConexaoOk. That
 * call finds the paired device and, if it is not connected, asks for a connection and returns
 * false. The command is then skipped, and the caller must retry after a STATE_CONNECTED broadcast.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import solmevia.comandaeletronica.common.BluetoothManager;
import solmevia.comandaeletronica.common.BluetoothSearchDevices;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.uibl.NotifyReceiver;

public class Balanca implements IBluetoothDevice {
	/**
	 * Protocol codes, compared against the Protocolo field.
	 */
	public final static  int B_BEMATECH=1;
	public final static  int B_ELGIN=2; 
	public final static  int B_PROTOCOLO1=3;
	public final static  int B_URANO=4; 
	public final static  int B_PROTOCOLO1_SOMENTEPESO=5;
	public final static  int B_PROTOCOLO2_SOMENTEPESO=6; 
	public final static  int B_PROTOCOLO3_SOMENTEPESO=7; 
	public final static  int B_PROTOCOLO4_PESOPRECOTOTAL=8; 
	public final static  int B_SA110_SOMENTEPESO=9; 
	public final static  int B_SA110_PESOPRECOTOTAL_ENVIAPRECO=10; 
	
	public final static String ACTION_BALANCA_CONNECTION_STATE_CHANGED = "solmevia.comandaeletronica.balanca.ACTION_BALANCA_CONNECTION_STATE_CHANGED";
    public final static String BALANCA_CONNECTION_STATE = "solmevia.comandaeletronica.balanca.BALANCA_CONNECTION_STATE";
    public final static String BALANCA_DESCRICAO = "solmevia.comandaeletronica.balanca.BALANCA_DESCRICAO";
    public final static String EXTRA_MESSAGE = "solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE";
    
    /**
     * Values put under BALANCA_CONNECTION_STATE in ACTION_BALANCA_CONNECTION_STATE_CHANGED
     * broadcasts.
     */
    public static final int STATE_CONNECTING = 0;
    public static final int STATE_CONNECTED = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_DISCONNECTED = 3;
    
    public final static String ACTION_DATA_RECEIVED = "solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED";
    public final static String BALANCA_DATA_STATE = "solmevia.comandaeletronica.balanca.BALANCA_DATA_STATE";
    /**
     * Values put under BALANCA_DATA_STATE in ACTION_DATA_RECEIVED broadcasts.
     */
    public static final int 
    	BT_STATE_ERROR=9,
    	BT_DATA_WAITING=10,
    	BT_DATA_RECEIVED=11,
    	BT_DATA_ERROR=12,
    	BT_NO_DATA=13;
    
	public int Id;
	public String Descricao;
	public int Protocolo;
	public String EnderecoBluetooth;
	public String MascaraLeitura;
	public String MascaraEnvioValor;
	public String Porta;
	public int Baudrate;
	public int IntervaloLeituraMS;
	
	public boolean IsInativo;
	/**
	 * Set only through setIsConnected, mostly from the connection receiver, so it reflects the
	 * last state the Bluetooth manager reported.
	 */
	private boolean _isConnected=false;
	private BluetoothDevice _btDevice=null;
	private boolean _flagWaitingDataToReceive;
	
	// maps the bluetooth connection states to the scale connection states
	private NotifyReceiver bluetoothReceiver=new NotifyReceiver(){
		@Override
		public void onReceive(Intent intent) {
			if(intent.getAction().equals("solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED")){
				
				final int state = intent.getIntExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_STATE", BluetoothManager.BT_STATE_DISCONNECTED);
				String message = intent.getStringExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_MESSAGE");
	            
				switch (state) {
	            	case BluetoothManager.BT_STATE_CONNECTING:
	            		sendBroadcastState(Balanca.STATE_CONNECTING,message);
	            		break;
	                case BluetoothManager.BT_STATE_CONNECTED:
	                	// This is the point where a connection requested in testarConexaoOk is
	                	// confirmed; later calls to testarConexaoOk then return true.
	                	setIsConnected(true);
	                	sendBroadcastState(Balanca.STATE_CONNECTED,message);
	                    
	                    break;
	                case BluetoothManager.BT_STATE_DISCONNECTED:
	                	// Clearing the connection also drops _btDevice, so the next action
	                	// searches for the device again.
	                	setIsConnected(false);
	                	sendBroadcastState(Balanca.STATE_DISCONNECTED,message);
	                    
	                    break;
	                case BluetoothManager.BT_STATE_DISCONNECTING:
	                	sendBroadcastState(Balanca.STATE_DISCONNECTING,message);
	                    break;
	                default:
	                    break;
	            }
			}
		}
	};
	
	
	
	// maps the bluetooth data states to the scale data states
	private NotifyReceiver bluetoothDeviceDataReceiver=new NotifyReceiver(){
		@Override
		public void onReceive(Intent intent) {
			if(intent.getAction().equals("solmevia.comandaeletronica.bt_balanca.ACTION_DATA_RECEIVED")){
				final int state = intent.getIntExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_STATE",BluetoothManager.BT_DATA_ERROR);
				String message = intent.getStringExtra("solmevia.comandaeletronica.bt_balanca.EXTRA_MESSAGE");
	            // True only while the manager reports BT_WAITING_DATA; any other data state clears
	            // it.
	            _flagWaitingDataToReceive=state==BluetoothManager.BT_WAITING_DATA;
	            
				switch (state) {
	            	case BluetoothManager.BT_NO_DATA_RECEIVED:
	            		sendBroadcastDataState(Balanca.BT_NO_DATA,message);
	            		break;
	                case BluetoothManager.BT_DATA_ERROR:
	                	sendBroadcastDataState(Balanca.BT_DATA_ERROR,message);
	                    
	                    break;
	                case BluetoothManager.BT_DATA_RECEIVED:
	                	// Received data is not rebroadcast directly; validateDataReceived logs it
	                	// and drops empty payloads.
	                	validateDataReceived(message);
	                    break;
	                case BluetoothManager.BT_WAITING_DATA:
	                	sendBroadcastDataState(Balanca.BT_DATA_WAITING,message);
	                    break;
	                default:
	                    break;
	            }
			}
		}
	};
	
	/**
	 * Each instance registers both receivers. The notifier holds them, so finalize never runs
	 * while they are registered; whoever drops the scale calls Libera to remove them.
	 */
	public Balanca(){
		Global.NotificadorAcoes.registerReceiver(bluetoothReceiver,"solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED");
		Global.NotificadorAcoes.registerReceiver(bluetoothDeviceDataReceiver,"solmevia.comandaeletronica.bt_balanca.ACTION_DATA_RECEIVED");
	}

	/**
	 * Removes both receivers registered by the constructor; after this the instance no longer
	 * reacts to Bluetooth broadcasts.
	 */
	public void Libera() {
		Global.NotificadorAcoes.unregisterReceiver(bluetoothReceiver);
		Global.NotificadorAcoes.unregisterReceiver(bluetoothDeviceDataReceiver);
	}
	
	@Override
	protected void finalize() throws Throwable {
		Global.NotificadorAcoes.unregisterReceiver(bluetoothReceiver);
		Global.NotificadorAcoes.unregisterReceiver(bluetoothDeviceDataReceiver);
		super.finalize();
	}
	
	public boolean getIsConnected() {
		return _isConnected;
	}

	public void setIsConnected(boolean value) {
		if(value!=_isConnected)
			_isConnected = value;
		// Dropping _btDevice on every false value forces testarConexaoOk to look the address up
		// again before reconnecting.
		if(!value)
			_btDevice=null;
	}

	/**
	 * Returns once the connection is requested; success is only known later, through a
	 * STATE_CONNECTED broadcast.
	 */
	public void Conectar() throws Exception {
		try {
			testarConexaoOk();
		} catch (Exception ex) {
			setIsConnected(false);
			throw ex;
		}
	}
	
	// [7][6 digits of the price][2 checksum bytes][CR][LF]
	public void EnviaPreco(float valor) throws Exception{
		byte[] buffer;
		try {
			if (testarConexaoOk()) {
				
				// Drops the decimal separator, whether it is a comma or a dot depending on locale.
				// Example: 12.5 gives "12.50", then "1250".
				String valueText = String.format("%.2f", valor).replace(",", "").replace(".", "");
				char[] chars = valueText.toCharArray();
				buffer=new byte[11];
				buffer[0]=7;
				
				// Left-pads with '0' so the digits fill buffer[1..6]. For "1250", buffer[1] and
				// buffer[2] become '0'.
				for (int i = 1; i <= 6 - valueText.length(); i++)
					buffer[i]='0';
				
				for(int i=0;i<valueText.length();i++){
					// Right-aligns the digits so the last one lands at index 6. For "1250",
					// '1','2','5','0' go to indexes 3 to 6.
					buffer[(7-valueText.length())+i]=(byte)chars[i];
				}
				
				//Checksum
				int checksum;
				// Sums the six ASCII digit bytes as unsigned values. For "001250":
				// 48+48+49+50+53+48 = 296.
				checksum=(buffer[1]&0xFF) + (buffer[2]&0xFF) + (buffer[3]&0xFF)+ (buffer[4]&0xFF)+ (buffer[5]&0xFF)+ (buffer[6]&0xFF) ;
			    
				// Formats the sum as four hex digits padded with zeros. For 296, hex "128" becomes
				// " 128", then "0128".
				String strHex=(String.format("%4s", Integer.toHexString(checksum)).replace(' ','0'));
				// "0128" becomes the two bytes 0x01 and 0x28, which fill buffer[7] and buffer[8].
				byte[] checksumBytes=hexStringToByteArray(strHex);
				
				for (int i = 0; i < checksumBytes.length; i++)
					buffer[7+i]=checksumBytes[i];
				//CR
				buffer[9]=(byte)0xD;
				//LF
				buffer[10]=(byte)0xA;
				
				// Sent only when testarConexaoOk returned true; otherwise this call only starts a
				// connection and the price is not sent.
				Global.BTManager.SendInfo(buffer, _btDevice);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void ListaBalancas() throws Exception{
		try {
			testarConexaoOk();
		} catch (Exception ex) {
			throw ex;
		}
	}

	private boolean testarConexaoOk() throws Exception {
		try {
			// Start runs on every check, before the device lookup and the connection test.
			Global.BTManager.Start();
			if(_btDevice==null){
				BluetoothSearchDevices btSearch=new BluetoothSearchDevices();
				_btDevice=btSearch.searchDeviceByAddress(EnderecoBluetooth);
				// A null result means the address was not found, so the error asks the user to
				// pair the device first.
				if(_btDevice==null){
					String errMessage="Dispositivo com o endereço "+EnderecoBluetooth+" não foi encontrado entre os dispositivos pareados.\nEfetue o pareamento e tente novamente.";
					throw new Exception(errMessage);
				}
			}
			if(!getIsConnected()){
				Global.BTManager.ConnectToDevice(_btDevice);
				// Returning false tells the caller the device is not ready yet, and the connection
				// request is still pending.
				return false;
			}else
				return true;
		} catch (Exception ex) {
			// Any failure resets the connection flag, which also clears _btDevice.
			setIsConnected(false);
			throw ex;
		}
	}
	
	private void sendBroadcastState(int state,String extraMessage){
		Intent intent = new Intent();
        intent.setAction(ACTION_BALANCA_CONNECTION_STATE_CHANGED);
        intent.putExtra(BALANCA_CONNECTION_STATE, state);
        // Descricao is attached so listeners can tell which scale sent the state.
        intent.putExtra(BALANCA_DESCRICAO, Descricao);
        intent.putExtra(EXTRA_MESSAGE, extraMessage);
        Global.NotificadorAcoes.sendBroadcast(ACTION_BALANCA_CONNECTION_STATE_CHANGED, intent);
	}
	
	private void sendBroadcastDataState(int state,String extraMessage){
		Intent intent = new Intent();
        intent.setAction(ACTION_DATA_RECEIVED);
        intent.putExtra(BALANCA_DATA_STATE, state);
        intent.putExtra(BALANCA_DESCRICAO, Descricao);
        intent.putExtra(EXTRA_MESSAGE, extraMessage);
        Global.NotificadorAcoes.sendBroadcast(ACTION_DATA_RECEIVED, intent);
	}
	
	@Override
	public BluetoothDevice getBluetoothDevice() {
		return _btDevice;
	}

	public void CapturaInfoPeso() throws Exception{
		byte[] buffer;
		try {
			if (testarConexaoOk()) {
				buffer=new byte[1];
				// A single command byte (4) asks the scale for a reading. No result is returned
				// here; data states reach listeners as ACTION_DATA_RECEIVED broadcasts.
				buffer[0]=4;
				Global.BTManager.SendInfo(buffer, _btDevice);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        // Each pair of hex characters becomes one byte: the high nibble is shifted left by 4
	        // and the low nibble added. For example, "28" gives 0x28.
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	public void validateDataReceived(String dataReceived){
		try{
			Logger.Write("["+dataReceived+"]");
			
			// Empty payloads are only logged; non-empty ones are rebroadcast as BT_DATA_RECEIVED.
			if(!Global.isEmpty(dataReceived))
				sendBroadcastDataState(Balanca.BT_DATA_RECEIVED, dataReceived);
		}catch(Exception e){
			// Any exception here becomes a BT_DATA_ERROR broadcast with the exception message.
			sendBroadcastDataState(Balanca.BT_DATA_ERROR, e.getMessage());
		}
	}
	
}
