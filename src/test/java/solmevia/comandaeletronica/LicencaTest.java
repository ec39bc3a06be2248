/*
 * Runs the licence monitor service against a local licence server that refuses the device. The
 * test checks the registration line it receives, the refusal dialog and token, and that Principal
 * finishes only after that dialog's OK. A second test checks that Dialogs.MostraMensagem hands its
 * own dialog to the OK callback.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.services.ConfigLicenseMonitor;
import solmevia.comandaeletronica.services.LicenseMonitorService;
import solmevia.comandaeletronica.services.LicenseToken;
import stubs.license.ServidorLicencas;

/** The licence service registers the device with the licence server, and a refusal closes Principal. */
public class LicencaTest extends AppTest {

	@Test
	public void theServerRefusesAndPrincipalCloses() throws Exception {
		loggedIn("");
		Global.InicializaSerialDispositivo(); // as Inicio does before Login
		// Port 0 lets the system pick a free port, read back with getPort for the service's
		// config.
		ServidorLicencas servidor = ServidorLicencas.start("127.0.0.1", 0, Global.CNPJ);
		try {
			openPrincipal();

			// As Login.onCreate starts it, with the stand-in's port in place of 20333
			LicenseMonitorService.actionStart(RuntimeEnvironment.getApplication(), new ConfigLicenseMonitor(
					Global.getConfig().ServidorLicencas, servidor.getPort(), 5000, Global.getConfig().IdPDA, Global.CNPJ));
			// Under Robolectric, actionStart only records the start intent, so the service is
			// built from it and driven through create and startCommand by hand.
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			Robolectric.buildService(LicenseMonitorService.class, start).create().startCommand(0, 1);

			String reg = servidor.proximoRegistro(20000);
			// The line starts with the device type, 1 and the MD5 of the CNPJ, and ends with the
			// app path and the serial set up above.
			assertTrue(reg, reg.startsWith("REG-Dispositivo Movel (Tablet, PDA, Celular):1|" + Global.md5(Global.CNPJ)));
			assertTrue(reg, reg.endsWith("|01000000000/ComandaEletronica.apk/" + Global.SerialDispositivo()));

			waitUntil(() -> dialogMessage().equals(ServidorLicencas.MOTIVO));
			LicenseToken token = LicenseMonitorService.getLicenseToken();
			assertNotNull(token);
			assertFalse(token.checkValidate());
			assertEquals(ServidorLicencas.MOTIVO, token.getMessage());

			assertFalse(principal.isFinishing());
			answer(AlertDialog.BUTTON_POSITIVE);
			assertTrue(principal.isFinishing());
		} finally {
			// Stopped in finally so the server is shut down even when an assertion fails.
			servidor.stop();
		}
	}

	/** A message's OK hands its callback that message. */
	@Test
	public void aMessageHandsItsCallbackItself() throws Exception {
		// This test skips loggedIn, so the application context is set by hand before the dialog is
		// built.
		Global.AppContext = RuntimeEnvironment.getApplication();
		DialogInterface[] recebido = new DialogInterface[1];
		Dialogs.MostraMensagem(RuntimeEnvironment.getApplication(), "Licença", (d, b) -> recebido[0] = d);
		AlertDialog mensagem = ShadowAlertDialog.getLatestAlertDialog();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertSame(mensagem, recebido[0]);
	}
}
