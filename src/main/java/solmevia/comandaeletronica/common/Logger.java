package solmevia.comandaeletronica.common;

import android.util.Log;

/**
 * The app's log: messages go to the system log (android.util.Log) only while Global.GravarLog is
 * on. It needs no Context, so it works before Global.AppContext is set, and a null message is
 * written as "null" instead of failing.
 */
public class Logger {
	private static final String TAG = "Comanda";

	public static void Write(String msg) {
		// Global.GravarLog is read on every call, so turning it on or off takes effect at once.
		// Error logs at error level, Write at info.
		if (Global.GravarLog) Log.i(TAG, String.valueOf(msg));
	}

	public static void Error(String msg) {
		if (Global.GravarLog) Log.e(TAG, String.valueOf(msg));
	}
}
