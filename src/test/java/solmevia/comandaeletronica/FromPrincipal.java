package solmevia.comandaeletronica;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Mesa;

/** What the jobs started from Principal share: the screen as Login opens it, its buttons, the keypad and the questions. */
public abstract class FromPrincipal extends AppTest {

	protected Principal principal;

	/** Opens Principal as Login leaves the app, with no table chosen yet. */
	protected void open() {
		Global.MesaAtual = new Mesa();
		principal = Robolectric.buildActivity(Principal.class).setup().get();
	}

	protected void click(int id) {
		principal.findViewById(id).performClick();
		waitUntil(() -> true);
	}

	protected String text(int id) {
		return ((TextView) principal.findViewById(id)).getText().toString();
	}

	/** Types the number on the app's keypad dialog and presses OK. */
	protected static void keypad(String number) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtInput)).setText(number);
		d.findViewById(R.id.btnOk).performClick();
		waitUntil(() -> true);
	}

	/** Presses a button of the question or message shown last. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		waitUntil(() -> true);
	}

	protected int rows(String sql) {
		try {
			return db.query(sql).size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
