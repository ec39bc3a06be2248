/*
 * Drives the comanda-number readers of Principal in comanda mode 2: a barcode scan, a magnetic
 * card swipe, and the magnetic reader's options menu for auto-config and for a chosen settings
 * XML. Each test seeds COMANDAS plus a flag that turns on one reader, then acts through the shared
 * AppTest helpers. The menu helper rebuilds the options menu and walks into submenus by title,
 * while campo reads private fields by reflection so the reader object itself can be checked.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import solmevia.comandaeletronica.activities.FileDialog;

/** The comanda read by barcode and by magnetic card (mode 2). */
public class LeitoresTest extends AppTest {

	/**
	 * Sets comanda mode 2 and opens comandas 7 and 8, numbered 3 and 4, on table 1; each test
	 * appends its own reader flag.
	 */
	private static final String COMANDAS = "UPDATE PDA SET pdaTipoComanda = 2;"
			+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (7, 3, 1, 0, NOW()), (8, 4, 1, 0, NOW());";

	@Test
	public void theScannedComandaIsBound() throws Exception {
		loggedIn(COMANDAS + "UPDATE PDA SET pdaLeitorCodBar = 1;");
		openPrincipal();
		click(R.id.btnComanda);
		answerScan(principal, "3");
		assertEquals("3", text(principal, R.id.lblNoComanda));
		click(R.id.btnComanda);
		// A non-numeric scan is not bound; answering yes falls back to the keypad, where 4 binds
		// the second comanda.
		answerScan(principal, "abc");
		assertEquals("Comanda [abc] inválida, informar manualmente?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		keypad("4");
		assertEquals("4", text(principal, R.id.lblNoComanda));
	}

	@Test
	public void theSwipedCardBindsItsComandaAndTheReaderKeepsItsSettings() throws Exception {
		// Comanda 7 is renumbered 123 so the card swiped below carries a number that exists.
		loggedIn(COMANDAS + "UPDATE PDA SET pdaLeitorMag = 1; UPDATE Comanda SET comNumero = 123 WHERE idComanda = 7;");
		openPrincipal();
		uniMagReader leitor = leitor();
		// Opening Principal writes the reader's settings XML into the app's files directory and
		// points the reader at it.
		assertEquals(new File(principal.getFilesDir(), "idt_unimagcfg_default.xml").getPath(), campo(leitor, "xmlFileNameWithPath"));
		assertTrue(new File(principal.getFilesDir(), "idt_unimagcfg_default.xml").exists());
		click(R.id.btnComanda);
		assertTrue(leitor.isSwipeCardRunning());
		// This swipe leaves the label at 000000, while the next one binds comanda 123.
		principal.onReceiveMsgCardData((byte) 0, "%123?;456?".getBytes());
		idle();
		assertEquals("000000", text(principal, R.id.lblNoComanda));
		principal.onReceiveMsgCardData((byte) 0, "%B123?;123?".getBytes());
		idle();
		assertEquals("123", text(principal, R.id.lblNoComanda));
		// a number past the int range is an invalid comanda
		principal.onReceiveMsgCardData((byte) 0, "%12345678901?;12345678901?".getBytes());
		idle();
		assertEquals("Código da comanda inválido", dialogMessage());

		// the reader unplugged: the profile can be chosen only once auto-config found one
		principal.onReceiveMsgDisconnected();
		menu("Magnético", "Usar Auto Config.");
		assertEquals("No profile found. Please run AutoConfig first.", dialogMessage());
		menu("Magnético", "Iniciar Auto Config");
		// Once auto-config completes, choosing the same option succeeds instead of showing the
		// message above.
		principal.onReceiveMsgAutoConfigCompleted(new StructConfigParameters());
		idle();
		menu("Magnético", "Usar Auto Config.");

		// A second Principal builds a new reader, which still carries the profile, and the option
		// stays checked.
		openPrincipal();
		assertNotNull(campo(leitor(), "profile"));
		assertTrue(((RoboMenu) menu("Magnético").getSubMenu()).findMenuItem("Usar Auto Config.").isChecked());

		// External storage is mounted and an empty leitor.xml is created so FileDialog can list
		// it; its row is found by its key, selected, and returned to Principal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File xml = new File(Environment.getExternalStorageDirectory(), "leitor.xml");
		xml.getParentFile().mkdirs();
		xml.createNewFile();
		menu("Magnético", "Reload XML");
		FileDialog dialogo = openStarted(principal, FileDialog.class);
		ListView arquivos = dialogo.findViewById(android.R.id.list);
		for (int i = 0; i < arquivos.getCount(); i++)
			if ("leitor.xml".equals(((Map<?, ?>) arquivos.getItemAtPosition(i)).get("key")))
				arquivos.performItemClick(null, i, 0);
		dialogo.findViewById(R.id.fdButtonSelect).performClick();
		returnResult(principal, dialogo);
		assertEquals(xml.getPath(), campo(leitor(), "xmlFileNameWithPath"));
	}

	/** Opens the options menu and taps each title in turn (a submenu's title opens it); returns the last item. */
	private MenuItem menu(String... titulos) {
		// Built afresh on each call so the items reflect Principal's current settings, such as the
		// checked option.
		RoboMenu menu = new RoboMenu(principal);
		principal.onCreateOptionsMenu(menu);
		MenuItem item = null;
		for (String titulo : titulos) {
			item = menu.findMenuItem(titulo);
			principal.onOptionsItemSelected(item);
			// The next title is looked up inside the submenu just opened.
			if (item.hasSubMenu()) menu = (RoboMenu) item.getSubMenu();
		}
		idle();
		return item;
	}

	private uniMagReader leitor() throws Exception {
		return (uniMagReader) campo(principal, "myUniMagReader");
	}

	/**
	 * getDeclaredField looks only at the object's own class, so a field declared in a superclass
	 * is not found; setAccessible opens private fields.
	 */
	private static Object campo(Object o, String nome) throws Exception {
		Field f = o.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		return f.get(o);
	}
}
