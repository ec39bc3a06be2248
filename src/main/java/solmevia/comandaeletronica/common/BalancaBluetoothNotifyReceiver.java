/*
 * Abstract NotifyReceiver base that keeps the Context given to its constructor in mContext for
 * subclasses to use.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;

import solmevia.comandaeletronica.uibl.NotifyReceiver;

public abstract class BalancaBluetoothNotifyReceiver implements NotifyReceiver {
	protected Context mContext = null;
	
	public BalancaBluetoothNotifyReceiver(Context context) {
		mContext = context;
	}

}
