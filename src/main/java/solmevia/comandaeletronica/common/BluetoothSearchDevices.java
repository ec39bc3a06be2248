/*
 * Lists the adapter's bonded (paired) devices, wraps each in a GenericBluetoothDevice and reports
 * the list to registered listeners. As an AsyncTask, doInBackground builds the list and
 * onPostExecute reports it on the UI thread. executeSync does both steps on the caller's thread.
 * Errors go to each listener's onErrorOccurred. searchDeviceByAddress is a separate lookup among
 * the bonded devices.
 */
package solmevia.comandaeletronica.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import solmevia.comandaeletronica.data.GenericBluetoothDevice;
import solmevia.comandaeletronica.data.IBluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothSearchDevices extends AsyncTask<Void, Void, List<IBluetoothDevice>> {
	/**
	 * Replaced by a new list on each search; getListDevices returns what the last search built, or
	 * null before any search.
	 */
	List<IBluetoothDevice> _listDevices;
	List<ISearchBluetoothListener> _listeners;
	
	public List<IBluetoothDevice> getListDevices() {
		return _listDevices;
	}
	
	/**
	 * Add listeners before a search runs; with no listener, results and errors are dropped.
	 */
	public void AddListener(ISearchBluetoothListener listener) {
		if (_listeners == null)
			_listeners = new ArrayList<ISearchBluetoothListener>();
		_listeners.add(listener);
	}
	
	/**
	 * Returns the first bonded device whose address equals the argument exactly, or null when none
	 * matches; exceptions such as those from a missing adapter are rethrown to the caller.
	 */
	public BluetoothDevice searchDeviceByAddress(String address) throws Exception {
		BluetoothDevice btDevice = null;
		try {
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
	                for (BluetoothDevice d : pairedDevices) {
	                    if (d.getAddress().equals(address)) {
	                        btDevice = d;
	                        break;
	                    }
	                }
		} 
		catch (Exception ex) {
			throw ex;
		}
		return btDevice;
	}
	
	public void executeSync() {
		try {
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			
			_listDevices = new ArrayList<IBluetoothDevice>();
            
			for (BluetoothDevice d : pairedDevices) {
           	   IBluetoothDevice gbd = new GenericBluetoothDevice(d);
           	   _listDevices.add(gbd);
           }
            
            OnSearchFinished(_listDevices);
		}
		catch (Exception ex) {
			OnErrorOccurred(ex);
		}
	}

	@Override
	protected List<IBluetoothDevice> doInBackground(Void... params) {
			List<IBluetoothDevice> listBT = null;
			try {
				Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
				
				_listDevices = new ArrayList<IBluetoothDevice>();
                
				for (BluetoothDevice d : pairedDevices) {
					
                	   IBluetoothDevice gbd = new GenericBluetoothDevice(d);
                	   
                	   _listDevices.add(gbd);
                }
				listBT = _listDevices;
			}
			catch (Exception ex) {
				// On failure, listeners get onErrorOccurred from the background thread and null is
				// returned, and onPostExecute still calls onSearchFinished afterwards.
				OnErrorOccurred(ex);
			}
	
			return listBT;
	}

	@Override
	protected void onPostExecute(List<IBluetoothDevice> listBT) {
		super.onPostExecute(listBT);
		
		OnSearchFinished(listBT);
	}
	
	/**
	 * Each listener receives the _listDevices field, not the devices argument.
	 */
	private void OnSearchFinished(List<IBluetoothDevice> devices) {
		if (_listeners != null) {
			for (ISearchBluetoothListener listener : _listeners) {
				listener.onSearchFinished(_listDevices);
			}
		}
	}
	
	private void OnErrorOccurred(Exception ex) {
		if (_listeners != null) {
			for (ISearchBluetoothListener listener : _listeners) {
				listener.onErrorOccurred(ex);
			}
		}
	}
	
	public interface ISearchBluetoothListener {
		public void onPreExecute();
		public void onSearchFinished(List<IBluetoothDevice> devices);
		public void onErrorOccurred(Exception ex);
	}
	
}
