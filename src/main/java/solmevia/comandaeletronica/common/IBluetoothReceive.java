/*
 * Package-private callback contract that receives each incoming chunk as a raw byte array.
 */
package solmevia.comandaeletronica.common;

interface IBluetoothReceive
{
    void onDataReceived(byte[] buffer);
}
