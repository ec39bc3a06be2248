/*
 * Exposes the Android BluetoothDevice behind an implementation.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;

public interface IBluetoothDevice {
    public BluetoothDevice getBluetoothDevice();
}
