package solmevia.comandaeletronica.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TCPClient {

	private String serverAddress="";
	private int serverPort=0;
	// sends message received notifications
	private OnTcpMessageReceived mMessageListener = null;
	private Socket mSocket = null;
	// used to send messages
	private PrintWriter out = null;
	// used to read messages from the server
	private BufferedReader in = null;
	// while this is true, the client will continue running
	private volatile  boolean isRunning = false;
	
	
	public TCPClient(String serverAddress,int serverPort,OnTcpMessageReceived message) {
		this.serverAddress=serverAddress;
		this.serverPort=serverPort;
		mMessageListener=message;
	}

	/**
	 * Tries at most three passes. When no usable writer exists a pass only connects, so the
	 * message goes out on the next pass. An IOException is rethrown only on the third pass. A null
	 * or blank message is never written and makes the loop run out without an error.
	 */
	public void SendMessage(String message) throws Exception {
		int cont=1;
		do {
			try {
				// one pass connects, the next one sends
				if (out != null && !out.checkError()) {
					if (message != null && message.trim().length() > 0) {
						out.print(message);
						out.flush();
						return;
					}
				} else {
					Connect();
				}
			}catch(IOException ex){
				if(cont==3)
					throw new Exception(ex);
			}
			cont++;
		} while (cont <= 3);
	}

	private void Connect() throws IOException {
		InetAddress serverAddr = InetAddress.getByName(serverAddress);
        mSocket = new Socket(serverAddr, serverPort);
        // Reads block for at most 10 seconds. Start() treats that timeout as fatal while it is
        // still running.
        mSocket.setSoTimeout(10000);
        // sends the message to the server
        out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream())), true);

        // receives the message which the server sends back
        in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
	}
	
	/**
	 * Public method for starting the TCPClient
	 * 
	 * @throws Exception
	 */
	public void Start() throws IOException,Exception {
		try {
			// Conecta no servidor
			Connect();
			isRunning = true;
			// The listener gets whatever one read returns, up to 1024 chars. One server message
			// may come split across calls, or several may arrive together.
			char[] inputChars = new char[1024];
			while (isRunning) {
				try{
					int charsRead = in.read(inputChars);
					
					// At end of stream the read returns -1 at once. The loop then keeps spinning
					// until Stop() is called.
					if (charsRead != -1) {
						String messageReceived=new String(inputChars, 0, charsRead);
						if (messageReceived != null && mMessageListener != null) {
							// chama o método messageReceived da classe que abriu o socket
							mMessageListener.messageReceived(messageReceived,mSocket.getInetAddress());
						}
						
					}
				}
				catch(SocketTimeoutException e) {
					// A timeout after Stop() was called is swallowed, so the loop exits normally.
					if (isRunning){
						Stop();
						throw new Exception("Tempo esgotado");
					}
				}
			}
		} catch (IOException ex) {
			System.out.println("ERRO TCPClient -> Start!");
			ex.printStackTrace();
			throw ex;
		} finally {
			// Runs on every exit path. Each shutdown step is tried on its own so that one failure
			// doesn't skip the close.
			Abort();
		}
	}

	private void Abort() {
		try {
			mSocket.shutdownInput();
		} catch (IOException e) {
		}
		try {
			mSocket.shutdownOutput();
		} catch (IOException e) {
		}
		try {
			mSocket.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Public method for stopping the TCPClient from another class
	 */
	public void Stop() {
		// Takes effect only when the blocked read returns, at the latest on the next read timeout.
		isRunning=false;
	}
}
