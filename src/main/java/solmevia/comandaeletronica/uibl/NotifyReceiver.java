/*
 * Callback that NotifyActions invokes with the broadcast Intent for each action the receiver
 * registered for.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Intent;

public interface NotifyReceiver {

    public void onReceive(Intent intent);
}
