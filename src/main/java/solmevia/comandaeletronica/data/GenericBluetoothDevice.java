/*
 * Wraps an Android BluetoothDevice as an IBluetoothDevice; the getter returns exactly the instance
 * passed to the constructor.
 */
package solmevia.comandaeletronica.data;

import android.bluetooth.BluetoothDevice;

public class GenericBluetoothDevice implements IBluetoothDevice {

    private BluetoothDevice _BTDevice = null;

    public GenericBluetoothDevice(BluetoothDevice device) {
        _BTDevice = device;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return _BTDevice;
    }

}
