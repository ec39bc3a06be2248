/*
 * Callback interface that hands a CustomMessageHandler result to its implementer.
 */
package solmevia.comandaeletronica.data;

public interface CustomHandlerListener
{
	void onReceiveMessage(CustomMessageHandler msgHandle);
}
