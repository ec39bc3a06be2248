package solmevia.comandaeletronica;

import org.junit.Test;
import org.robolectric.Robolectric;

import solmevia.comandaeletronica.activities.Inicio;

/** Job 1: the start. */
public class StartTest extends AppTest {

	@Test
	public void withNoServerTheStartOffersTheSettings() throws Exception {
		pointSettingsAt(freePort());
		Robolectric.buildActivity(Inicio.class).setup();
		waitUntil(() -> dialogMessage().endsWith("Abrir a tela de configuração?"));
	}
}
