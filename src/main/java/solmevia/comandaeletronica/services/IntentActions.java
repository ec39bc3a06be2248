/*
 * Shared intents whose action strings name keep-alive start, stop, ping and reconnect requests,
 * plus a helper that points an intent at LicenseMonitorService.
 */
package solmevia.comandaeletronica.services;

import android.content.Context;
import android.content.Intent;

public class IntentActions
{
	/**
	 * These are single shared instances, so any change made to one, such as by createImplicity, is
	 * seen by every later user.
	 */
	public static final Intent KEEP_ALIVE_SERVICE_START = new Intent("solmevia.comandaeletronica.services.intentactions.KEEP_ALIVE_SERVICE_START");
	public static final Intent KEEP_ALIVE_SERVICE_STOP = new Intent("solmevia.comandaeletronica.services.intentactions.KEEP_ALIVE_SERVICE_STOP");
	public static final Intent KEEP_ALIVE_SERVICE_PING_SERVER = new Intent("solmevia.comandaeletronica.services.intentactions.KEEP_ALIVE_SERVICE_PING_SERVER");
	public static final Intent KEEP_ALIVE_SERVICE_RECONECT = new Intent("solmevia.comandaeletronica.services.intentactions.KEEP_ALIVE_SERVICE_RECONECT");

	/**
	 * Sets the target component to LicenseMonitorService on the given intent itself and returns
	 * that same object, so passing one of the constants above changes the shared constant.
	 */
	public static Intent createImplicity(Context context, Intent original)
	{
		original.setClass(context, LicenseMonitorService.class);
		return original;
	}
}
