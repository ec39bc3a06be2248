/*
 * Tests VendaComposta over a Combo with two assembly groups, Lanche then Bebida, each requiring
 * exactly one item. Finalizar is refused below the minimum, a second item over the maximum is
 * refused, and each new sale of the same Combo starts at zero. finaliza moves to Bebida, picks the
 * drink, finalizes and returns the result to Principal; item taps a name in the screen's grid. The
 * last checks read the unsaved items' prices and the assembly parts kept on the current comanda's
 * orders.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.activities.VendaComposta;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.ComandaProdutoMontagem;

/** A composite product gets its items per assembly group within the groups' limits; each sale starts from zero. */
public class VendaCompostaTest extends AppTest {

	@Test
	public void sellsTheSameCompositeTwice() throws Exception {
		loggedInWithNewComanda("UPDATE Parametro SET parMontagemDefQtde = 1;" + LANCHES + PRODUTO + "(1, 'Combo', 10, 0, 1, 1, 0, 0, 0, 0, 0, 1);"
				+ "INSERT INTO MontagemGrupo VALUES (1, 'Lanche'), (2, 'Bebida');"
				+ "INSERT INTO ProdutoMontagemGrupo VALUES (1, 1, 1, 1, 1, 1, 1), (2, 1, 2, 1, 1, 1, 2);" // one item required in each
				+ "INSERT INTO MontagemItem VALUES (1, 'X-Salada', null, 0), (2, 'X-Bacon', null, 0), (3, 'Suco', null, 0);"
				+ "INSERT INTO Montagem (idMontagem, monMontagemGrupo, monMontagemItem, monValorUnitario, monQuantidade, monPedeQtde, monOrdem)"
				+ " VALUES (1, 1, 1, 15.00, 1, 0, 1), (2, 1, 2, 17.00, 1, 0, 2), (3, 2, 3, 6.00, 1, 0, 1);");
		openGroup(0);
		GridView grid = principal.findViewById(R.id.gridView1);

		tap(grid, "Combo");
		VendaComposta tela = openStarted(principal, VendaComposta.class);
		// The group's count starts at 0 of the required 1.
		assertEquals("0/1", text(tela, R.id.lblCnt));
		tela.findViewById(R.id.btnFinalizar).performClick();
		assertEquals("Devem ser vendidos [1] itens neste grupo e foi vendido [0].", dialogMessage());
		item(tela, "X-Salada");
		item(tela, "X-Bacon");
		// X-Bacon exceeds the maximum of 1, so only X-Salada stays in this sale.
		assertEquals("O máximo de itens permitido é: 1", dialogMessage());
		finaliza(tela, "Suco");

		// the second sale of the same composite starts from zero
		tap(grid, "Combo");
		tela = openStarted(principal, VendaComposta.class);
		// Nothing carries over from the first sale: the count is again 0 of 1.
		assertEquals("0/1", text(tela, R.id.lblCnt));
		item(tela, "X-Bacon");
		assertEquals("", text(tela, R.id.lblCnt));
		finaliza(tela, "Suco");

		// the combo counts the first group's items: one sold and deleted, then another
		tap(grid, "Combo");
		tela = openStarted(principal, VendaComposta.class);
		item(tela, "X-Salada");
		ListView itens = tela.findViewById(R.id.lvwItensMontagem);
		// A tap on the item opens a choice list; its first option asks to delete, and confirming
		// frees the group for X-Bacon.
		itens.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm("Deseja excluir o item 'X-Salada'?");
		item(tela, "X-Bacon");
		finaliza(tela, "Suco");

		// The Combo's own price is 0, so each price is its parts: X-Salada 15.00 + Suco 6.00 =
		// 21.00, X-Bacon 17.00 + 6.00 = 23.00.
		assertEquals(Arrays.asList("Combo 1.000 x 21.00 - 0.00", "Combo 1.000 x 23.00 - 0.00", "Combo 1.000 x 23.00 - 0.00"), unsavedItems());
		List<String> partes = new ArrayList<>();
		for (ComandaProduto cp : Global.MesaAtual.getComanda().getPedidos())
			for (ComandaProdutoMontagem cpm : cp.Montagens)
				partes.add(cpm.Montagem.moiDescricao);
		// The parts follow the order they were picked, and the deleted X-Salada of the third sale
		// is gone.
		assertEquals(Arrays.asList("X-Salada", "Suco", "X-Bacon", "Suco", "X-Bacon", "Suco"), partes);
	}

	/** Next group, its item, then Finalizar: the sale returns to Principal. */
	private void finaliza(VendaComposta tela, String bebida) {
		tela.findViewById(R.id.btnAvancar).performClick();
		// Checks that the advance reached Bebida before picking its item.
		assertEquals("Bebida", text(tela, R.id.lblMontagemGrupo));
		item(tela, bebida);
		tela.findViewById(R.id.btnFinalizar).performClick();
		// Delivers VendaComposta's result so Principal adds the Combo.
		returnResult(principal, tela);
	}

	private static void item(VendaComposta tela, String nome) {
		tap((GridView) tela.findViewById(R.id.gridView1), nome);
	}
}
