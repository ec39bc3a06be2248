package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.Login;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.TipoControleComanda;

/** The start connects, loads the device's settings and caches, and opens Login; on failure it offers the settings. */
public class StartTest extends AppTest {

	@Test
	public void loadsTheDeviceFromTheServerAndOpensLogin() throws Exception {
		// Company 2 has a formatted CNPJ, and the device's row is moved to it with comanda type 1.
		startDb("INSERT INTO Empresa VALUES (2, '98.765.432/0001-10', '06:00', '23:59');"
				+ "UPDATE PDA SET pdaEmpresa = 2, pdaTipoComanda = 1;");
		Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so the array keeps the one the poll found.
		waitUntil(() -> (started[0] = shadowOf(inicio).getNextStartedActivity()) != null);
		assertEquals(Login.class.getName(), started[0].getComponent().getClassName());
		assertEquals(2, Global.Empresa);
		// The CNPJ keeps only digits: '98.765.432/0001-10' gives "98765432000110".
		assertEquals("98765432000110", Global.CNPJ);
		assertEquals(TipoControleComanda.ControleMesaSemComanda, Global.TipoComanda);
		Login login = Robolectric.buildActivity(Login.class, started[0]).setup().get();
		assertEquals("ID: 1", ((TextView) login.findViewById(R.id.lblIdTablet)).getText().toString());
	}

	@Test
	public void aDeviceWithNoRowIsRefused() throws Exception {
		startDb("DELETE FROM PDA;");
		Robolectric.buildActivity(Inicio.class).setup();
		// Waits for the question, then checks the cause given before it.
		waitUntil(() -> dialogMessage().contains("Abrir a tela de configuração?"));
		assertTrue(dialogMessage().contains("Este dispositivo não está cadastrado!"));
	}

	@Test
	public void withNoServerTheStartOffersTheSettings() throws Exception {
		pointSettingsAt(freePort());
		Robolectric.buildActivity(Inicio.class).setup();
		waitUntil(() -> dialogMessage().endsWith("Abrir a tela de configuração?"));
	}
}
