package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;
import org.robolectric.Robolectric;

import solmevia.comandaeletronica.activities.Login;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.DBCon;

/** The operator's id and password open the profile's screen; a wrong password or an operator with no seller is refused. */
public class LoginTest extends AppTest {

	@Test
	public void theOperatorsPasswordOpensPrincipal() throws Exception {
		// Operator 2 gets past the password but is refused for lacking a linked seller.
		loggedIn("INSERT INTO operador VALUES (2, 'Bia', '81dc9bdb52d04dc20036dbd8313ed055', 0, 9);");
		// Reset, so the later check on 1 proves the login set it.
		Global.OperadorAtual = 0;
		Login login = Robolectric.buildActivity(Login.class).setup().get();

		// Operator 1 with a wrong password.
		type(login, "1", "9999");
		login.findViewById(R.id.btnLogin).performClick();
		waitUntil(() -> dialogMessage().equals("Usuário ou senha inválidos."));

		type(login, "2", "1234");
		login.findViewById(R.id.btnLogin).performClick();
		waitUntil(() -> dialogMessage().startsWith("Você deve vincular o vendedor ao operador"));
		// The seller refusal starts no activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		type(login, "1", "1234");
		login.findViewById(R.id.btnLogin).performClick();
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so it is kept the moment it appears.
		waitUntil(() -> (started[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(Principal.class.getName(), started[0].getComponent().getClassName());
		assertEquals(1, Global.OperadorAtual);
		assertEquals(1, Global.OperadorVendedor);
		// each field's focus hid the keyboard once, with a timer that ends after it
		waitUntil(() -> threads("Timer-") == 0);

		// a query's statement is closed with its reader
		ResultSet rs = Global.getDB().ExecutaQuery("SELECT 1");
		Statement st = rs.getStatement();
		// Closing the reader must also close the statement that produced it.
		DBCon.CloseDataReaderWithoutErrors(rs);
		assertTrue(st.isClosed());
	}

	/** Clears both fields with the keypad's back key and types the operator and password on the keypad. */
	private static void type(Login login, String operador, String senha) {
		for (int field : new int[] { R.id.txtLogin, R.id.txtSenha }) {
			// Focus picks which field the keypad writes to. The back key then clears that field.
			login.findViewById(field).requestFocus();
			login.findViewById(R.id.btnBack).performClick();
			// c - '0' maps a digit to its key, so only digits 0 to 9 may be typed.
			for (char c : (field == R.id.txtLogin ? operador : senha).toCharArray())
				login.findViewById(KEYS[c - '0']).performClick();
		}
	}

	private static final int[] KEYS = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
			R.id.btn8, R.id.btn9 };
}
