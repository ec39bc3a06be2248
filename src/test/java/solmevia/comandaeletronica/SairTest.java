package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sair and Back ask before leaving, and are refused while a table is locked for printing. The exit itself ends the process, so it is never confirmed. */
public class SairTest extends AppTest {

	@Test
	public void sairAsksAndIsRefusedWhileATableIsLocked() throws Exception {
		// Parameter 163 with comanda type 2 makes the Mesa button lock the table it opens, which
		// is what blocks the exit below.
		loggedIn("INSERT INTO ParametroEmpresa VALUES (163, 1, '1');"
				+ "UPDATE PDA SET pdaTipoComanda = 2;");
		openPrincipal();

		choose("Sair");
		assertEquals("Deseja sair do programa?", dialogMessage());
		answer(BUTTON_NEGATIVE);
		assertFalse(principal.isFinishing());
		// Reset so dialogMessage reads the dialog from the next step, not the earlier one.
		ShadowAlertDialog.reset();
		principal.onBackPressed();
		assertEquals("Deseja sair do programa?", dialogMessage());

		Button mesa = principal.findViewById(R.id.btnMesa);
		mesa.performClick();
		keypad("Informe o número da mesa:", "5");
		assertEquals("M: 5", mesa.getText().toString());
		// Back and Sair give the same refusal, and the program stays open.
		String refusal = "Você deve desbloquear a Mesa [5] antes de encerrar o programa!";
		ShadowAlertDialog.reset();
		principal.onBackPressed();
		assertEquals(refusal, dialogMessage());
		ShadowAlertDialog.reset();
		choose("Sair");
		assertEquals(refusal, dialogMessage());
		assertFalse(principal.isFinishing());
	}
}
