/*
 * Thread subclass that only stores a socket, host, port and timeout at construction. It overrides
 * no run method, so starting it runs Thread's default run, which does nothing when no Runnable was
 * given.
 */
package solmevia.comandaeletronica.license;

import android.net.ConnectivityManager;

import java.net.Socket;

public class ConnectionThread_old extends Thread
{
	/**
	 * Volatile so a flag set from another thread would be seen by this one.
	 */
	private volatile boolean mAbort = false;

	private final Socket mSocket;
	private final String mHost;
	private final int mPort;
	private final int mTimeout;
	private ConnectivityManager mConnMan;

	public ConnectionThread_old(Socket socket, String host, int port, int timeout)
	{
		this.mSocket = socket;
		this.mHost = host;
		this.mPort = port;
		this.mTimeout = timeout;
	}

	
}
