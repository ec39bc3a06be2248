/*
 * Tests that ConfigEdit writes server, port and device id to the shared preferences only after the
 * daily key from Global.GetSenhaDiaria is typed. Both Inicio's failed start and Principal's Config
 * menu lead to that screen. The update screen, reached with the same key, starts a view intent for
 * a package found in Downloads. Saved values are read back from the preferences file named
 * Global.ConfigurationFileName and reach Global.getConfig() only through Global.ReloadConfig.
 */
package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import solmevia.comandaeletronica.activities.ConfigEdit;
import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.UpdateApp;
import solmevia.comandaeletronica.common.Global;

/** The settings save only with the daily key; with it, the update hands the package to the installer. */
public class SettingsTest extends AppTest {

	@Test
	public void theStartsQuestionOpensTheSettingsWhichSaveOnlyWithTheDailyKey() throws Exception {
		// No server answers on this port, so Inicio's connection fails and it asks to open the
		// settings.
		pointSettingsAt(freePort());
		Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
		waitUntil(() -> dialogMessage().endsWith("Abrir a tela de configuração?"));
		answer(BUTTON_POSITIVE);
		// Robolectric records started activities instead of running them, so ConfigEdit is built
		// here from the recorded intent.
		Intent started = shadowOf(inicio).getNextStartedActivity();
		assertEquals(ConfigEdit.class.getName(), started.getComponent().getClassName());
		ConfigEdit config = Robolectric.buildActivity(ConfigEdit.class, started).setup().get();
		((EditText) config.findViewById(R.id.txtConfigDBServer)).setText("10.1.1.5");
		((EditText) config.findViewById(R.id.txtConfigPort)).setText("1433");
		((EditText) config.findViewById(R.id.txtConfigNoPda)).setText("7");

		config.findViewById(R.id.btnConfigSalvar).performClick();
		// One more than the day's key is refused: the stored address stays and the screen stays
		// open.
		keypad("Informe a CHAVE:", String.valueOf(Global.GetSenhaDiaria() + 1));
		assertEquals("Chave INVÁLIDA", dialogMessage());
		assertEquals("127.0.0.1", settings().getString("StringConexaoSqlServerServer", null));
		assertFalse(config.isFinishing());

		config.findViewById(R.id.btnConfigSalvar).performClick();
		keypad("Informe a CHAVE:", String.valueOf(Global.GetSenhaDiaria()));
		// With the right key the screen saves and finishes.
		assertTrue(config.isFinishing());
		assertEquals("10.1.1.5", settings().getString("StringConexaoSqlServerServer", null));
		assertEquals("1433", settings().getString("PortNumber", null));
		// The device id is stored as an int, while the port is stored as a string.
		assertEquals(7, settings().getInt("IdPDA", 0));
		// The reload reads the saved preferences into Global.getConfig().
		Global.ReloadConfig();
		assertEquals("10.1.1.5", Global.getConfig().StringConexaoSqlServerServer);
	}

	@Test
	public void principalsConfigMenuAsksTheDailyPassword() throws Exception {
		loggedIn("");
		openPrincipal();
		choose("Config");
		// Assumes the day's password is not 1: the wrong password shows a message and starts
		// nothing.
		keypad("Informe a senha diária:", "1");
		assertEquals("Senha inválida!", dialogMessage());
		assertEquals(null, shadowOf(principal).getNextStartedActivity());
		choose("Config");
		keypad("Informe a senha diária:", String.valueOf(Global.GetSenhaDiaria()));
		assertEquals(ConfigEdit.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theKeyOpensTheUpdateWhichHandsThePackageToTheInstaller() throws Exception {
		pointSettingsAt(freePort());
		// Built with no intent, as the settings screen opens when started directly.
		ConfigEdit config = Robolectric.buildActivity(ConfigEdit.class).setup().get();
		config.findViewById(R.id.btnConfigAtu).performClick();
		keypad("Informe a CHAVE:", String.valueOf(Global.GetSenhaDiaria()));
		Intent started = shadowOf(config).getNextStartedActivity();
		assertEquals(UpdateApp.class.getName(), started.getComponent().getClassName());
		UpdateApp update = Robolectric.buildActivity(UpdateApp.class, started).setup().get();
		assertEquals("1.0.0", text(update, R.id.tvInstallVersion));

		// With no package in the public Downloads folder, the check reports none and starts
		// nothing.
		update.findViewById(R.id.btnCheckUpdates).performClick();
		assertTrue(dialogMessage().startsWith("Nenhuma atualização encontrada"));
		assertEquals(null, shadowOf(update).getNextStartedActivity());

		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		File apk = new File(downloads, "ComandaEletronica.apk");
		// An empty file is enough; createNewFile returning true proves it did not exist before the
		// first check.
		assertTrue(apk.createNewFile());
		update.findViewById(R.id.btnCheckUpdates).performClick();
		Intent installer = shadowOf(update).getNextStartedActivity();
		// The installer is reached through a view intent carrying the file's URI and the
		// package-archive type.
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	/**
	 * The same private preferences file the settings screen writes.
	 */
	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Global.ConfigurationFileName, Context.MODE_PRIVATE);
	}
}
