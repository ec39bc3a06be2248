package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.Principal;

/** Issue 8 job 5: Sair and Back ask before leaving, and are refused while a table is locked for printing. The exit itself ends the process, so it is never confirmed. */
public class SairTest extends AppTest {

	@Test
	public void sairAsksAndIsRefusedWhileATableIsLocked() throws Exception {
		loggedIn("INSERT INTO ParametroEmpresa VALUES (163, 1, '1');"
				+ "UPDATE PDA SET pdaTipoComanda = 2;");
		Principal principal = Robolectric.buildActivity(Principal.class).setup().get();

		choose(principal, "Sair");
		assertEquals("Deseja sair do programa?", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(principal.isFinishing());
		ShadowAlertDialog.reset();
		principal.onBackPressed();
		assertEquals("Deseja sair do programa?", dialogMessage());

		Button mesa = principal.findViewById(R.id.btnMesa);
		mesa.performClick();
		Dialog keypad = ShadowDialog.getLatestDialog();
		assertEquals("Informe o número da mesa:", shadowOf(keypad).getTitle().toString());
		((EditText) keypad.findViewById(R.id.txtInput)).setText("5");
		keypad.findViewById(R.id.btnOk).performClick();
		assertEquals("M: 5", mesa.getText().toString());
		String refusal = "Você deve desbloquear a Mesa [5] antes de encerrar o programa!";
		ShadowAlertDialog.reset();
		principal.onBackPressed();
		assertEquals(refusal, dialogMessage());
		ShadowAlertDialog.reset();
		choose(principal, "Sair");
		assertEquals(refusal, dialogMessage());
		assertFalse(principal.isFinishing());
	}

	/** Opens the options menu and picks the item with that title. */
	private static void choose(Principal principal, String title) {
		principal.openOptionsMenu();
		Menu menu = shadowOf(principal).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}
}
