package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solmevia.comandaeletronica.activities.Login;
import solmevia.comandaeletronica.activities.MenuAmbiente;
import solmevia.comandaeletronica.common.Global;

/** The environment chosen from Login's label or Principal's menu reloads the caches for it and is kept in the settings. */
public class AmbienteTest extends AppTest {

	/** Parameter 153 on; environments Deck 01..14, Salão (1) and Varanda (2) with a table each; juice at 5,00, 9,50 on the Varanda. */
	private static final String ROWS = "INSERT INTO ParametroEmpresa VALUES (153, 1, '1');"
			+ "INSERT INTO Ambiente VALUES (2, 'Varanda');"
			+ "INSERT INTO Ambiente SELECT X + 2, 'Deck ' || LPAD(X, 2, '0') FROM SYSTEM_RANGE(1, 14);"
			+ "INSERT INTO Mesas (idMesa, mesNumero, mesDescricao, mesStatus, mesSituacao, mesTele, mesOperacao, mesAmbiente, mesEmpresa)"
			+ " VALUES (3, 3, 'Mesa 3', 0, 1, 0, 0, 2, 1);"
			+ "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpEmpresa, grpVende, grpStatus) VALUES (10, 'Bebidas', 1, 1, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proVende, proPrecoVenda, proPr_Status) VALUES (100, 'Suco', 10, 1, 5, 1);"
			+ "INSERT INTO EmpresaEstoque VALUES (100, 1);"
			+ "INSERT INTO ProdutoPrecoAmbiente VALUES (100, 2, 9.5);";

	@Test
	public void loginsLabelSwitchesTheMarkedEnvironmentOrKeepsItWhenRefused() throws Exception {
		loggedIn(ROWS); // the start marked the PDV's environment, Salão
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		TextView label = login.findViewById(R.id.lblAmbiente);
		assertEquals("Ambiente: Salão", label.getText().toString());

		label.performClick();
		MenuAmbiente ambientes = openStarted(login, MenuAmbiente.class);
		// Sixteen environments do not fit on the screen, so the rows checked are the ones visible
		// once scrolled to the end.
		List<String> rows = scrollDown(ambientes);
		assertTrue(rows.contains("Salão (ATUAL)"));
		// Exactly one row carries the current-environment mark.
		assertEquals(1, rows.stream().filter(r -> r.endsWith("(ATUAL)")).count());
		pick(ambientes, "Varanda");
		returnResult(login, ambientes);

		assertEquals("Você está no Ambiente: Varanda", dialogMessage());
		assertEquals("Ambiente: Varanda", label.getText().toString());
		// Global.Ambiente holds the environment's id; 2 is Varanda.
		assertEquals(2, Global.Ambiente);
		// -1 as the default, so a missing key fails the check instead of reading as some id.
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences(Global.ConfigurationFileName, Context.MODE_PRIVATE)
				.getInt("IdAmbienteMarcado", -1));

		// one with no table is refused and the environment shown stays in force
		label.performClick();
		ambientes = openStarted(login, MenuAmbiente.class);
		scrollDown(ambientes);
		// Deck 14 has id 16, and no table has mesAmbiente 16, so the switch is refused.
		pick(ambientes, "Deck 14");
		returnResult(login, ambientes);
		assertEquals("Não foi possível trocar o ambiente!\nRefaça o processo!", dialogMessage());
		assertEquals("Ambiente: Varanda", label.getText().toString());
		assertEquals(2, Global.Ambiente);
	}

	/** On a tablet (layout-large, LayoutScreen 3 as the start sets it), where only the adapter's notice makes the grid drop its buttons. */
	@Test
	@Config(qualifiers = "large")
	public void principalsMenuSwitchesTheEnvironmentAndClearsTheProductGrid() throws Exception {
		loggedIn(ROWS);
		Global.LayoutScreen = 3;
		openPrincipal();
		GridView grid = principal.findViewById(R.id.gridView1);
		openGroup(0);
		// Salão has no ProdutoPrecoAmbiente row, so the product's own price of 5 is shown.
		assertEquals("Suco [5,00]", ((Button) grid.getChildAt(0)).getText().toString());

		choose("Amb.:Salão");
		MenuAmbiente ambientes = openStarted(principal, MenuAmbiente.class);
		scrollDown(ambientes);
		pick(ambientes, "Varanda");
		returnResult(principal, ambientes);

		assertEquals("Você está no Ambiente: Varanda", dialogMessage());
		idle();
		// The grid is emptied by the switch itself, before any group is opened again.
		assertEquals(0, grid.getChildCount());
		openGroup(0);
		// Varanda's ProdutoPrecoAmbiente row (9.5) replaces the base price of 5.
		assertEquals("Suco [9,50]", ((Button) grid.getChildAt(0)).getText().toString());
	}

	/** Scrolls the environments to the end, as a user looking for one below the screen does; returns the rows then shown. */
	private static List<String> scrollDown(MenuAmbiente ambientes) {
		ListView list = ambientes.findViewById(R.id.lvwAmbiente);
		// Scrolls 40 pixels at a time and idles after each step so the list lays out the new rows.
		// It stops once the last one is visible.
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(40);
			idle();
		}
		List<String> rows = new ArrayList<>();
		// Only attached children are read, so these are the rows on screen, not the whole adapter.
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		return rows;
	}

	private static void pick(Activity ambientes, String descricao) {
		ListView list = ambientes.findViewById(R.id.lvwAmbiente);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i)).getText().toString().startsWith(descricao)) {
				// Child indexes count from the first visible row, so the adapter position adds
				// getFirstVisiblePosition.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		throw new AssertionError("no row " + descricao);
	}
}
