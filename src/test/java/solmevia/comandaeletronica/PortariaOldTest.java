package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.Portaria_old;
import solmevia.comandaeletronica.common.Global;

/** Gate check of a comanda (Portaria_old, opened directly): each number typed or scanned gets the server's answer, then the next is asked for. */
public class PortariaOldTest extends AppTest {

	private Portaria_old tela;

	@Test
	public void answersEachComandaAndAsksForTheNext() throws Exception {
		// The answers below show each status's meaning. Status 1 passes, status 0 is sent to the
		// cashier, and status 3 is blocked. Number 2 has no row and is called inactive.
		loggedIn("UPDATE PDA SET pdaPerfil = 1;"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus) VALUES (1, 3, 1, 0), (2, 4, 1, 1), (3, 5, 1, 3);");
		tela = Robolectric.buildActivity(Portaria_old.class).setup().get();
		tela.findViewById(R.id.btnScan).performClick();

		digita("4", "Volte Sempre!", R.id.imgAceita);
		digita("3", "Dirija-se ao Caixa!", R.id.imgRejeita);
		digita("5", "COMANDA BLOQUEADA '5'!", R.id.imgRejeita);
		digita("2", "COMANDA INATIVA '2'!", R.id.imgRejeita);
		// a number of 0 is refused before the server is asked
		digita("0", "COMANDA INVÁLIDA '0'!!", R.id.imgRejeita);

		// the device has a barcode reader: the timer's next request scans
		Global.PossuiLeitorCodBar = true;
		// With a barcode reader, the timer's next request starts a scan instead of the keypad.
		// answerScan then replies to it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		answerScan(tela, "4");
		assertEquals("Volte Sempre!", text(tela, R.id.scan_result));

		// leaving the screen stops the requests
		tela.onBackPressed();
		confirm("Deseja sair do programa?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Two more seconds pass after the exit is confirmed, and no new scan request appears.
		assertNull(shadowOf(tela).getNextStartedActivityForResult());
	}

	/** Waits for the keypad (the Scan button's or the timer's request), types the number and checks the answer and its icon. */
	private void digita(String numero, String resposta, int icone) {
		// The earlier dialog is kept so the next assert proves that a new keypad opened, rather
		// than reading the old one.
		Dialog anterior = ShadowDialog.getLatestDialog();
		// Two idle seconds let the timer make its next request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotSame(anterior, ShadowDialog.getLatestDialog());
		keypad(numero);
		assertEquals(resposta, text(tela, R.id.scan_result));
		assertEquals(View.VISIBLE, tela.findViewById(icone).getVisibility());
	}
}
