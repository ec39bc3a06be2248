/*
 * Manages one RFCOMM link to a Bluetooth device. Start() fetches the default adapter, and
 * ConnectBluetoothDevice opens the socket in an AsyncTask with a 20-second limit. On success it
 * starts a ReadData thread that polls the socket input. The send methods connect first when needed
 * and write only after a connect has finished; replies come back asynchronously. Every state
 * change and result reaches the UI as a broadcast carrying an EXTRA_STATE code and an
 * EXTRA_MESSAGE text. The socket, the connection flags and timeReadData are shared by the UI
 * thread, the AsyncTask background threads and the reader thread.
 */
package solmevia.comandaeletronica.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import solmevia.comandaeletronica.activities.ListaBluetoothDevices;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothManager {
	
	/**
	 * Broadcast action for connect and disconnect progress; EXTRA_STATE holds one of the BT_STATE_
	 * codes and EXTRA_MESSAGE holds text for display.
	 */
	public static final String ACTION_CONNECTION_STATE_CHANGED = "solmevia.comandaeletronica.bt_balanca.ACTION_CONNECTION_STATE_CHANGED"; 
	public static final String EXTRA_STATE = "solmevia.comandaeletronica.bt_balanca.EXTRA_STATE";
	public static final String EXTRA_MESSAGE = "solmevia.comandaeletronica.bt_balanca.EXTRA_MESSAGE";
	/**
	 * Action the reader thread broadcasts with EXTRA_STATE set to BT_DATA_RECEIVED,
	 * BT_WAITING_DATA or BT_NO_DATA_RECEIVED.
	 */
	public static final String ACTION_DATA_RECEIVED = "solmevia.comandaeletronica.bt_balanca.ACTION_DATA_RECEIVED";

	public static final int BT_STATE_CONNECTING = 0;
	public static final int BT_STATE_CONNECTED = 1;
	public static final int BT_STATE_DISCONNECTED = 2;
	public static final int BT_STATE_DISCONNECTING = 3;
	public static final int BT_DATA_RECEIVED = 4;
	public static final int BT_WAITING_DATA = 5;
	public static final int BT_NO_DATA_RECEIVED = 6;
	public static final int BT_DATA_ERROR = 7;
	
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord on every connect.
     */
    private UUID _deviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket _BTSocket;
    /**
     * Devices added by each successful connect and removed on a failed connect or a disconnect;
     * Start() creates it.
     */
    private List<BluetoothDevice> _lstDevicesConnected;
    private boolean _isBluetoothConnected = false;
    private boolean _isInitialized = false;
    /**
     * True from a connect's start until its result is known; meanwhile no second connect starts
     * and nothing is written.
     */
    private boolean _isConnecting = false;
    private android.bluetooth.BluetoothAdapter _btAdapter = null;
    /**
     * Current reader; each connect stops it before opening a new socket, and a successful connect
     * replaces it.
     */
    private ReadData _ReadDataThread = null;
    /**
     * Seconds the reader thread waits for data; -1 means no read is pending, and the reader resets
     * it to -1 when a wait ends or the reader finishes.
     */
    private int timeReadData = -1;
    
    /**
     * Runs at the start of every send, so it must be repeatable: the device list is created once
     * and kept, while the adapter is fetched again each time. With no Bluetooth adapter it throws
     * and leaves _isInitialized false.
     */
    public void Start() throws Exception {
        try {
            if (_lstDevicesConnected == null)
                _lstDevicesConnected = new ArrayList<BluetoothDevice>();

            _btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (_btAdapter == null) {
                throw new Exception("Dispositivo não suporta Bluetooth!");
            }
            _isInitialized = true;
        } catch (Exception ex) {
            _isInitialized = false;
            throw ex;
        }
    }
    
    public BluetoothAdapter getBTAdapter() {
    	return _btAdapter;
    }

    public boolean IsInitialized() {
        return _isInitialized;
    }

    public boolean IsEnabled() {
       // A null adapter, because Start() has not run or has failed, counts as disabled.
       return _btAdapter == null ? false : _btAdapter.isEnabled();
    }

    public boolean getIsConnected() {
        return _isBluetoothConnected;
    }
    
    private void msg(Context context, String s)
    {
    	Toast.makeText(context.getApplicationContext(),s,Toast.LENGTH_SHORT).show();
    }

    public void ListDevices(Context context) {
        // The context must be an Activity or the cast throws; Dialogs.MostraMensagemErro then
        // shows the error. The layout id list_bt_devices doubles as the request code, so
        // onActivityResult has to match that value.
        try {
            Intent myIntent = new Intent(context, ListaBluetoothDevices.class);
            ((Activity)context).startActivityForResult(myIntent, solmevia.comandaeletronica.R.layout.list_bt_devices);
        }
        catch (Exception ex) {
            Dialogs.MostraMensagemErro(context, ex);
        }
    }

    public void ConnectToDevice(BluetoothDevice btDevice) {
    	// execute() runs onPreExecute on the calling thread, which sets _isConnecting at once, so
    	// a second call is ignored until onPostExecute clears the flag.
    	if (!_isConnecting) new ConnectBluetoothDevice(btDevice).execute();
    }
    
    
    public void DisconnectDevice(BluetoothDevice btDevice) {
    	// No _isConnecting check here; the close runs in the background, while the DISCONNECTING
    	// broadcast and the clearing of _ReadDataThread run in onPreExecute and onPostExecute.
    	new DisconnectBluetoothDevice(btDevice).execute();
    }
    
    /**
     * Runs executeSync on the caller's thread, so no DISCONNECTING broadcast goes out and
     * _ReadDataThread keeps the stopped reader instead of becoming null; a null device does
     * nothing.
     */
    public void DisconnectDeviceSync(BluetoothDevice btDevice) {
    	if (btDevice != null) {
    		new DisconnectBluetoothDevice(btDevice).executeSync(); 
    	}
    }
    
    /**
     * The return value is always 0. The weight arrives later through an ACTION_DATA_RECEIVED
     * broadcast from the reader thread. The connect runs asynchronously, so while it runs (as on
     * the first call) the start byte is not sent.
     */
    public float CapturaPesoBalanca(BluetoothDevice btDevice) {
    	float peso = 0f;
    	try {
    		Start();
    		if ((_BTSocket == null || 
    			!_isBluetoothConnected) && !_isConnecting) {
    			new ConnectBluetoothDevice(btDevice).execute();
    		}
    		// The reader picks this up only while idle, with its own waitingTime at -1; during a
    		// running countdown the new value waits until that countdown ends.
    		timeReadData = 15;
    		if (_BTSocket != null && !_isConnecting) {
    			byte[] info = new byte[1];
    			info[0] = 5; //Inicia leitura de dados da Balança
    			_BTSocket.getOutputStream().write(info);
    		}
    	} catch (Exception ex) {
    		// Any failure, including Start() finding no adapter or a write error, starts an
    		// asynchronous disconnect and reports DISCONNECTED with the exception text.
    		DisconnectDevice(btDevice);
    		sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_DISCONNECTED, 
    							"Dispositivo deconectado: " + ex.getMessage());
    	}
    	return peso;
    }

    /**
     * Same flow as CapturaPesoBalanca but with the caller's bytes; the reply arrives as an
     * ACTION_DATA_RECEIVED broadcast, or as BT_NO_DATA_RECEIVED after the 15-second countdown.
     */
    public void SendInfo(byte[] info, BluetoothDevice btDevice) {
    	try {
    		Start();
    		if ((_BTSocket == null || !_isBluetoothConnected) && !_isConnecting) {
    			new ConnectBluetoothDevice(btDevice).execute();
    		}
    		timeReadData = 15;
    		if (_BTSocket != null && !_isConnecting) {
    				_BTSocket.getOutputStream().write(info);
    		}
    	} catch (Exception ex) {
    		DisconnectDevice(btDevice);
    		sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_DISCONNECTED, 
    							"Dispositivo deconectado: " + ex.getMessage());
    	} 
    }
    
    /**
     * Does not block despite the timeout argument: it only sets the reader's wait, and the reply
     * still comes by broadcast.
     */
    public void SendInfoSync(byte[] info, BluetoothDevice btDevice, int timeOut) {
    	try {
    		Start();
    		if ((_BTSocket == null || !_isBluetoothConnected) && !_isConnecting) {
    			new ConnectBluetoothDevice(btDevice).execute();
    		}
    		// A timeout of zero or less becomes 10; for example, -5 gives a 10-second countdown.
    		if (timeOut <= 0) timeOut = 10;
    		timeReadData = timeOut;
    		if (_BTSocket != null && !_isConnecting) {
    				_BTSocket.getOutputStream().write(info);
    		}
    	} catch (Exception ex) {
    		DisconnectDevice(btDevice);
    		sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_DISCONNECTED, 
    							"Dispositivo deconectado: " + ex.getMessage());
    	} 
    }

    /**
     * Each notice goes out twice, as a system broadcast from Global.PrincipalContext and through
     * Global.NotificadorAcoes keyed by action. It is called from the UI, background and reader
     * threads.
     */
    private void sendBroadcastNotify(String action, int estado, String mensagem) {
    	Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_STATE, estado);
        intent.putExtra(EXTRA_MESSAGE, mensagem);
        Global.PrincipalContext.sendBroadcast(intent);
        Global.NotificadorAcoes.sendBroadcast(action, intent);
    }
    
    /**
     * Polling reader started after each successful connect. It runs until stop() is called or the
     * link drops; a received chunk or a timeout only ends the current wait.
     */
    private class ReadData implements Runnable {
    	/**
    	 * volatile so the loop sees a stop() made from another thread; the flag is checked only
    	 * between passes, so a stop takes effect after the current sleep of up to one second.
    	 */
    	private volatile boolean bStop = false;
    	private Thread t;
    	
    	public ReadData() {
    		// The thread starts in the constructor, so creating a ReadData is what starts reading.
    		t = new Thread(this, "Read data from Bluetooth - Thread");
    		t.start();
    	}
    	
    	public boolean isRunning() {
    		return t.isAlive();
    	}
    	
    	@Override
        public void run() {
    		boolean timeOut=false;
    		try {
        		if (_BTSocket != null)
        		{
        			// The stream is taken once, from the socket present when the thread starts; a
        			// socket replaced later is not followed.
        			InputStream inputAux = _BTSocket.getInputStream();
        			int waitingTime = -1;
        			while (!bStop)
        			{
        				// The timeout is taken from timeReadData on the first pass, and again
        				// after every chunk or timeout resets it to -1. If timeReadData is -1, the
        				// loop polls every 100 ms until data arrives or stop() is called.
        				if (waitingTime == -1) {
        					waitingTime = timeReadData;
        				}
        				
        				// A single read takes at most 150 bytes, so longer data arrives over
        				// several passes with a one-second pause between them.
        				byte buffer[] = new byte[150];
        				if (inputAux.available() > 0) {
    	        			inputAux.read(buffer);
    	        			String strInput = "";
    	        			for(int i=0;i<buffer.length;i++) {
    	        				strInput = new String(buffer, 0, 150);
    	        				System.out.println(strInput);
    	        			}
    	        			// Text that Global.isEmpty treats as empty is not broadcast, but it
    	        			// still ends the current wait.
    	        			if (!Global.isEmpty(strInput)) {
    	        				//Envia 
    	        				sendBroadcastNotify(BluetoothManager.ACTION_DATA_RECEIVED, 
    				            					BluetoothManager.BT_DATA_RECEIVED, 
    				            					strInput);
    	        			}
    	        			// Clearing both the local and the shared value ends the countdown; the
    	        			// next pass reads timeReadData again, normally -1, so the reader idles
    	        			// until a send sets a new wait.
    	        			waitingTime = -1;
    	        			timeReadData = waitingTime;
    			            // Dá um delay de 1 segundo entre a execução
    						Thread.sleep(1000);
        				}
    	            	else if (waitingTime >= 0) {
    	            	// Example: with a wait of 15, the broadcasts count down from 15s to 0s
    	            	// over 16 one-second passes, and when waitingTime reaches -1 the timeout
    	            	// notice follows.
    	            	sendBroadcastNotify(BluetoothManager.ACTION_DATA_RECEIVED, 
				            				BluetoothManager.BT_WAITING_DATA, 
				            				"Aguardando dados: " + String.valueOf(waitingTime) + "s");
			            // Dá um delay de 1 segundo entre a execução
						Thread.sleep(1000);
						waitingTime--;
	    					if (waitingTime < 0) {
	    						//Timeout
	    		            	sendBroadcastNotify(BluetoothManager.ACTION_DATA_RECEIVED, 
	    				            				BluetoothManager.BT_NO_DATA_RECEIVED , 
	    				            				"Nenhum dado recebido! Timeout expirado.");
	    	    				timeOut = true;
	    	    				// As after a chunk, the reader stays for the next send.
	    	    				timeReadData = waitingTime;
	    					}
    	            	}
    	            	else {
    	            		// No wait is pending, so check again in 100 ms without broadcasting.
    	            		Thread.sleep(100);
    	            	}
        			}
        		}
		    	else {
		    		// Without a socket the reader ends at once; the catch just below only prints
		    		// this exception.
		    		throw new InterruptedException("Sem conexão com dispositivo bluetooth! Tente reiniciar o aplicativo Comanda Eletrônica.");
		    	}
        	} catch (IOException e) {
        		System.out.println("IOException");
        		e.printStackTrace();
        		e.getMessage();
        		// The link dropped: it is closed and DISCONNECTED is broadcast, unless stop() came first.
        		if (!bStop) new DisconnectBluetoothDevice(null).executeSync();
	    	} catch (InterruptedException e) {
	    		System.out.println("InterruptedException");
	    		e.printStackTrace();
	    		e.getMessage();
	    	}
    		
    		timeReadData = -1;
        }
        
        public void stop() {
        	bStop = true;
        }
    }
    
    /**
     * Closes the link either as an AsyncTask or directly through executeSync, and both paths end
     * with a DISCONNECTED broadcast; a null device is allowed and named "Não identificado".
     */
    private class DisconnectBluetoothDevice extends AsyncTask<Void, Void, Void> {
        private BluetoothDevice _btDevice;
        private String errorMessage = "";

        public DisconnectBluetoothDevice(BluetoothDevice btDevice) {
            _btDevice = btDevice;         
        }

        @Override
        protected void onPreExecute() {
            sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_DISCONNECTING, 
    							"Desconectando: " + (_btDevice == null ? "Não identificado" : _btDevice.getName()));
        }
        
        /**
         * Stops the reader, closes the socket and ignores any close error, then broadcasts
         * DISCONNECTED and clears the connection state. It assumes Start() has created the device
         * list.
         */
        public void executeSync() {
			if (_ReadDataThread != null) _ReadDataThread.stop();
			try {
	            // A null socket also throws here and is swallowed like any close error, so a
	            // second disconnect still broadcasts DISCONNECTED.
	            _BTSocket.close();
	        }
	        catch (Exception e) {
	        }
            sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
								BluetoothManager.BT_STATE_DISCONNECTED, 
								"Desconectado: " + (_btDevice == null ? "Não identificado" : _btDevice.getName()));
            
            _BTSocket = null;
            _isBluetoothConnected = false;
            _lstDevicesConnected.remove(_btDevice);
		}

        @Override
        protected Void doInBackground(Void... params) {
            executeSync();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread after the background close; dropping the reference leaves no
            // reader until the next successful connect.
            if (_ReadDataThread != null) {
            	_ReadDataThread.stop();
            	_ReadDataThread = null;
            }
        }
    }

    /**
     * Opens the socket to one device; onPreExecute reads the device name, so the device must not
     * be null.
     */
    private class ConnectBluetoothDevice extends AsyncTask<Void, Void, Void> {
        private boolean _ConnectSuccessful = true;
        private String _errorMessage = "";
        private BluetoothDevice _device;
        /**
         * Seconds allowed for connect(); the loop below allows _timeOut + 1 one-second waits.
         */
        private int _timeOut = 20; //time out de 20s

        public ConnectBluetoothDevice(BluetoothDevice device) {
            _device = device;
        }

        @Override
        protected void onPreExecute() {
            sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_CONNECTING, 
    							"Conectando ao dispositivo: " + _device.getName());
            _isConnecting = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                // A connect while connected replaces that link: its reader stops and its socket closes.
                if (_ReadDataThread != null) _ReadDataThread.stop();
                if (_BTSocket != null) _BTSocket.close();
                _BTSocket = _device.createRfcommSocketToServiceRecord(_deviceUUID);
                // Discovery is cancelled before connecting because a running discovery slows down
                // socket connects.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // One-element array, because the anonymous Runnable can capture only effectively
                // final locals; through it the Runnable hands the connect error back.
                final IOException[] errorOnConnect = new IOException[] { null };
                Thread thConnect = new Thread(new Runnable() { 
				        @Override
				        public void run() {
				            try {
				                _BTSocket.connect();
				            } catch (IOException ex) {
				                errorOnConnect[0] = ex;
				            }
				        }
				    });
                // connect() blocks, so it runs on its own thread while this task checks it once
                // per second.
                thConnect.start();

                // Example: if connect() never returns, timeCount goes 20, 19, … 0 and then -1
                // after about 21 seconds, and the loop stops.
                int timeCount = _timeOut;
                while (thConnect.isAlive() && timeCount >= 0) {
                    try {
                    	// Dá um delay de 1 segundo entre a execução
        				Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    timeCount--;
                }
                //Verifique se a thread ainda está "viva"
                //Caso afirmativo, então interromper
                if (thConnect.isAlive())
                	thConnect.interrupt(); //interromper execução, caso tempo esgotado
                // A negative count is thrown as "Tempo esgotado" and lands in the generic catch,
                // which closes the socket.
                if (timeCount < 0) {
                    throw new Exception("Tempo esgotado."); //Mostra uma exceção de timeout e um erro
                }
                // Reached only when the connect thread finished in time; its IOException goes to
                // the IOException branch.
                if (errorOnConnect[0] != null) {
                    throw errorOnConnect[0]; // Se o erro não é nulo, então o dispositivo não pode ser acessado
                }
            }
            catch (IOException ex) {
    	        // Both catch branches close and drop the half-open socket, keep the message for
    	        // the DISCONNECTED broadcast and mark the attempt failed.
    	        if (_BTSocket != null) {
    	        	try {
    	        		_BTSocket.close();
    	        		_BTSocket = null;
    	        	} catch (IOException e) {
    	        		
    	        	}
    	        }
    	    	_errorMessage = "Não foi possível conectar ao dispositivo bluetooth!\n" + ex.getMessage();
    	        _ConnectSuccessful = false;
            }
            catch (Exception ex) {
    	        if (_BTSocket != null) {
    	        	try {
    	        		_BTSocket.close();
    	        		_BTSocket = null;
    	        	} catch (IOException e) {
    	        		
    	        	}
    	        }
    	        	_errorMessage = "Não foi possível conectar ao dispositivo bluetooth!\n" + ex.getMessage();
    	        	_ConnectSuccessful = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared first, on the UI thread, so sends and new connects are allowed again
            // whatever the result.
            _isConnecting = false;

            if (_ConnectSuccessful) {
                sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_CONNECTED, 
    							"Conectado a " + _device.getName());

                // Added on every success, so connecting the same device twice lists it twice.
                _lstDevicesConnected.add(_device);
                _isBluetoothConnected = true;
                // Inicie uma nova task de leitura de dados ao conectar-se corretamente
                // ao dispositivo 
                _ReadDataThread = new ReadData();
            }
            else {            
                if (_device != null)
                    _lstDevicesConnected.remove(_device);
                
                _BTSocket = null;
                
                if (_ReadDataThread != null) {
                	_ReadDataThread.stop();
                	_ReadDataThread = null;
                }
                
                _isBluetoothConnected = false;
                
                // Carries the message built in doInBackground: "Não foi possível conectar ao
                // dispositivo bluetooth!" followed by the exception text.
                sendBroadcastNotify(ACTION_CONNECTION_STATE_CHANGED, 
    							BluetoothManager.BT_STATE_DISCONNECTED, 
    							_errorMessage);
            }
        }
    }
}
