package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import solmevia.comandaeletronica.activities.FileDialog;

/** Jobs 5 and 6 of the comandas: the comanda read by barcode and by magnetic card (mode 2). */
public class LeitoresTest extends FromPrincipal {

	private static final String COMANDAS = "UPDATE PDA SET pdaTipoComanda = 2;"
			+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (7, 3, 1, 0, NOW()), (8, 4, 1, 0, NOW());";

	@Test
	public void theScannedComandaIsBound() throws Exception {
		loggedIn(COMANDAS + "UPDATE PDA SET pdaLeitorCodBar = 1;");
		open();
		scan("3");
		assertEquals("3", text(R.id.lblNoComanda));
		scan("abc");
		assertEquals("Comanda [abc] inválida, informar manualmente?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		keypad("4");
		assertEquals("4", text(R.id.lblNoComanda));
	}

	@Test
	public void theSwipedCardBindsItsComandaAndTheReaderKeepsItsSettings() throws Exception {
		loggedIn(COMANDAS + "UPDATE PDA SET pdaLeitorMag = 1; UPDATE Comanda SET comNumero = 123 WHERE idComanda = 7;");
		open();
		uniMagReader leitor = leitor();
		assertEquals(new File(principal.getFilesDir(), "idt_unimagcfg_default.xml").getPath(), campo(leitor, "xmlFileNameWithPath"));
		assertTrue(new File(principal.getFilesDir(), "idt_unimagcfg_default.xml").exists());
		click(R.id.btnComanda);
		assertTrue(leitor.isSwipeCardRunning());
		principal.onReceiveMsgCardData((byte) 0, "%123?;456?".getBytes());
		waitUntil(() -> true);
		assertEquals("000000", text(R.id.lblNoComanda));
		principal.onReceiveMsgCardData((byte) 0, "%B123?;123?".getBytes());
		waitUntil(() -> true);
		assertEquals("123", text(R.id.lblNoComanda));

		// the reader unplugged: the profile can be chosen only once auto-config found one
		principal.onReceiveMsgDisconnected();
		menu("Magnético", "Usar Auto Config.");
		assertEquals("No profile found. Please run AutoConfig first.", dialogMessage());
		menu("Magnético", "Iniciar Auto Config");
		principal.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
		waitUntil(() -> true);
		menu("Magnético", "Usar Auto Config.");

		open();
		assertNotNull(campo(leitor(), "profile"));
		assertTrue(((RoboMenu) menu("Magnético").getSubMenu()).findMenuItem("Usar Auto Config.").isChecked());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File xml = new File(Environment.getExternalStorageDirectory(), "leitor.xml");
		xml.getParentFile().mkdirs();
		xml.createNewFile();
		menu("Magnético", "Reload XML");
		IntentForResult pedido = shadowOf(principal).getNextStartedActivityForResult();
		FileDialog dialogo = Robolectric.buildActivity(FileDialog.class, pedido.intent).setup().get();
		ListView arquivos = dialogo.findViewById(android.R.id.list);
		for (int i = 0; i < arquivos.getCount(); i++)
			if ("leitor.xml".equals(((Map<?, ?>) arquivos.getItemAtPosition(i)).get("key")))
				arquivos.performItemClick(null, i, 0);
		dialogo.findViewById(R.id.fdButtonSelect).performClick();
		shadowOf(principal).receiveResult(pedido.intent, shadowOf(dialogo).getResultCode(), shadowOf(dialogo).getResultIntent());
		assertEquals(xml.getPath(), campo(leitor(), "xmlFileNameWithPath"));
	}

	/** Taps Comanda and answers the camera's scan with the text read. */
	private void scan(String lido) {
		click(R.id.btnComanda);
		IntentForResult pedido = shadowOf(principal).getNextStartedActivityForResult();
		assertEquals(IntentIntegrator.REQUEST_CODE, pedido.requestCode);
		shadowOf(principal).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", lido));
		waitUntil(() -> true);
	}

	/** Opens the options menu and taps each title in turn (a submenu's title opens it); returns the last item. */
	private MenuItem menu(String... titulos) {
		RoboMenu menu = new RoboMenu(principal);
		principal.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (String titulo : titulos) {
			item = menu.findMenuItem(titulo);
			principal.onOptionsItemSelected(item);
			if (item.hasSubMenu()) menu = (RoboMenu) item.getSubMenu();
		}
		waitUntil(() -> true);
		return item;
	}

	private uniMagReader leitor() throws Exception {
		return (uniMagReader) campo(principal, "myUniMagReader");
	}

	private static Object campo(Object o, String nome) throws Exception {
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}
}
