package solmevia.comandaeletronica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Serializer;

/** What the app's tests share: settings written as ConfigEdit saves them, and waiting on the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** Writes the settings as ConfigEdit saves them, pointing the database and the licence server at this machine. */
	protected static void pointSettingsAt(int dbPort) {
		Global.AppContext = RuntimeEnvironment.getApplication();
		ConfigData cd = new ConfigData();
		cd.StringConexaoSqlServerServer = "127.0.0.1";
		cd.PortNumber = String.valueOf(dbPort);
		cd.ServidorLicencas = "127.0.0.1";
		new Serializer().Grava2(cd);
		Global.ReloadConfig();
	}

	/** A port on this machine where nothing listens. */
	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds (the app's worker threads post back to it). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("timed out waiting");
	}

	/** The message of the dialog shown last, "" when none. */
	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
	}
}
