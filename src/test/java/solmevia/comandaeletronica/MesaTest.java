/*
 * Drives Principal's Mesa button in each comanda mode set by pdaTipoComanda, checking the dialogs,
 * the database rows and the screen labels. Mode 0 opens a closed table and starts ListaComandas.
 * Mode 1 binds the comanda already open on the table. Mode 2 locks a table in ComandaTablet for
 * the orders closed until it is released.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import solmevia.comandaeletronica.activities.ListaComandas;
import solmevia.comandaeletronica.common.Global;

/** Select a table (modes 0 and 1), lock a table for grouped printing (mode 2). */
public class MesaTest extends AppTest {

	@Test
	public void mode0OpensAClosedTableAndListsItsComandas() throws Exception {
		loggedIn("");
		openPrincipal();
		click(R.id.btnMesa);
		keypad("2");
		assertEquals("Mesa 2 fechada, abrir?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Answering yes marks table 2 open (mesStatus 1) before its comanda list starts.
		assertEquals(1, ((Number) db.query("SELECT mesStatus FROM Mesas WHERE idMesa = 2").get(0)[0]).intValue());
		IntentForResult lista = shadowOf(principal).getNextStartedActivityForResult();
		assertEquals(ListaComandas.class.getName(), lista.intent.getComponent().getClassName());
		assertEquals("2", text(principal, R.id.lblMesa));
	}

	@Test
	public void mode1TakesTheOpenTablesComanda() throws Exception {
		loggedIn("UPDATE PDA SET pdaTipoComanda = 1; UPDATE Mesas SET mesStatus = 1 WHERE idMesa = 1;"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (7, 1, 1, 0, NOW());");
		openPrincipal();
		click(R.id.btnMesa);
		keypad("9");
		// Table 9 has no row in Mesas, so it is refused.
		assertEquals("Mesa não cadastrada.", dialogMessage());
		click(R.id.btnMesa);
		keypad("1");
		assertEquals("1", text(principal, R.id.lblMesa));
		// Table 1 binds the comanda seeded open on it, id 7.
		assertEquals(7, Global.MesaAtual.getComanda().id_comanda);
	}

	@Test
	public void mode2LocksATableForTheOrdersAndReleasesIt() throws Exception {
		loggedIn("UPDATE PDA SET pdaTipoComanda = 2; INSERT INTO ParametroEmpresa VALUES (163, 1, '1');"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES (7, 3, 1, 0, NOW());"
				+ "INSERT INTO GrupoProduto VALUES (1, 'Bebidas', NULL, 1, 1, 1, 1); INSERT INTO GrupoProdutoAmbiente VALUES (1, 1);"
				+ "INSERT INTO Produto (idProduto, proDescricao, proPedeQuantidade, proGrupoProduto, proPedeValor, proObs, proVende,"
				+ " proPrecoVenda, proPr_Status) VALUES (2, 'Água mineral', 0, 1, 0, 0, 1, 4.00, 1); INSERT INTO EmpresaEstoque VALUES (2, 1);");
		openPrincipal();
		Button btnMesa = principal.findViewById(R.id.btnMesa);
		// With no table locked the button reads Bloq.Mesa; locking table 5 turns it into M: 5.
		assertEquals("Bloq.Mesa", btnMesa.getText().toString());
		click(R.id.btnMesa);
		keypad("5");
		assertEquals("M: 5", btnMesa.getText().toString());
		click(R.id.btnComanda);
		keypad("3");
		click(R.id.btnPesquisarProduto);
		// Answers the product search with product 2, so an item is sold on comanda 3.
		shadowOf(principal).receiveResult(shadowOf(principal).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("IdProduto", 2));
		waitUntil(() -> "A".equals(text(principal, R.id.lblStatusPedido)));
		click(R.id.btnFecharPedido);
		waitUntil(() -> rows("SELECT * FROM ComandaTablet") > 0);
		Object[] row = db.query("SELECT cotComanda, cotMesa, cotTablet FROM ComandaTablet").get(0);
		// Closing the order records comanda 7 on table 5 for tablet 1.
		assertEquals("7 5 1", row[0] + " " + row[1] + " " + row[2]);
		waitUntil(() -> "000000".equals(text(principal, R.id.lblNoComanda)));
		click(R.id.btnMesa);
		// With a table locked, the button asks to release it; yes deletes the row and restores the
		// label.
		assertEquals("Liberar a mesa 5?", dialogMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(db.query("SELECT * FROM ComandaTablet").isEmpty());
		assertEquals("Bloq.Mesa", btnMesa.getText().toString());
	}

	/**
	 * Counts the rows a query returns, rethrowing any failure unchecked so it can be called from
	 * the waitUntil condition.
	 */
	private int rows(String sql) {
		try {
			return db.query(sql).size();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
