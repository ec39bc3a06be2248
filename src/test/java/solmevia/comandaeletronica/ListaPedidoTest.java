/*
 * Opens the order list of comanda 4, where one Suco is already saved and new Água items are sold.
 * It checks the rows, colours and totals as a new item is deleted and then all new ones are
 * cancelled. New rows show in blue and can be deleted, while saved rows show in red and open no
 * menu. The service charge and the consumption credit come from ComandaServico rows seeded with
 * the comanda.
 */
package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The order list (Venda → ListaPedido) of a comanda holding saved items and new ones. */
public class ListaPedidoTest extends AppTest {

	@Test
	public void tellsSavedFromNewItemsWithTheServiceChargeAndDropsNewOnes() throws Exception {
		// comanda 4: Suco saved, with the 10% service charge
		openPrincipalInComandaMode(BEBIDAS + "INSERT INTO Servico VALUES (7, 'Taxa 10%', NULL, 10, 1, 1, 0, NULL, 1, 0);"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comAbertura, comStatus, comEletronica) VALUES (10, 4, 1, NOW(), 0, 1);"
				+ "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copProduto, copQuantidade, copValorUnitario, copValorTotal, copStatus)"
				+ " VALUES (1, 10, 1, 1, 8.00, 8.00, 1);"
				+ "INSERT INTO ComandaServico (idComandaServico, cosComanda, cosServico, cosValorUnitario, cosQuantidade, cosValorTotal, cosStatus, cosPercentual)"
				+ " VALUES (1, 10, 7, 0, 1, 0, 1, 10);");
		typeComanda("4");
		sell("Água");
		sell("Água");
		ListView itens = orderList();
		Activity lista = (Activity) itens.getContext();
		int azul = lista.getResources().getColor(R.color.azul_1), vermelho = lista.getResources().getColor(R.color.vermelho_item_pedido);
		assertEquals(4, itens.getAdapter().getCount()); // the new two, Suco, the service charge's saved row (not shown)
		assertEquals("Água", orderRow(itens, 0).getText().toString());
		assertEquals(azul, orderRow(itens, 0).getCurrentTextColor());
		assertEquals("Suco", orderRow(itens, 2).getText().toString());
		assertEquals(vermelho, orderRow(itens, 2).getCurrentTextColor());
		// The items sum to 16,00 (Suco 8,00 and two Água at 4,00), and the 10% charge of 1,60
		// gives 17,60.
		assertEquals("17,60", text(lista, R.id.lblTotalValue));
		assertEquals("1,60", text(lista, R.id.lblTotalTxValue));

		// a new item is deleted; a saved one offers nothing
		ListAdapter antes = itens.getAdapter();
		// Row 0 is a new Água; the first item of its menu deletes it after a yes, and the list
		// installs a new adapter, which the wait detects.
		itens.performItemClick(null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "Excluir Item"
		answer(BUTTON_POSITIVE);
		waitUntil(() -> itens.getAdapter() != antes);
		assertEquals(3, itens.getAdapter().getCount());
		// 12,00 of items plus 1,20 of charge.
		assertEquals("13,20", text(lista, R.id.lblTotalValue));
		AlertDialog ultimo = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 is now the saved Suco; clicking it opens no dialog, so the latest dialog is
		// unchanged.
		itens.performItemClick(null, 1, 0);
		assertSame(ultimo, ShadowAlertDialog.getLatestAlertDialog());

		// "Cancelar Todos" leaves the saved ones
		ListAdapter antes2 = itens.getAdapter();
		lista.findViewById(R.id.btnCancelarTodos).performClick();
		answer(BUTTON_POSITIVE);
		waitUntil(() -> itens.getAdapter() != antes2);
		assertEquals(2, itens.getAdapter().getCount());
		// Only Suco is left: 8,00 plus 0,80.
		assertEquals("8,80", text(lista, R.id.lblTotalValue));

		lista.findViewById(R.id.btnPreConta).performClick();
		// The pre-bill is flagged on the comanda, and ComandaProduto still holds only the saved
		// row because the new items were dropped first.
		assertEquals("[[1, 1]]", rowsOf("SELECT comPDAPreConta, (SELECT COUNT(*) FROM ComandaProduto) FROM Comanda"));
	}

	@Test
	public void aConsumptionCreditShowsWhatIsLeftOrExceeded() throws Exception {
		// comanda 4: Suco saved and a 10,00 consumption credit
		openPrincipalInComandaMode(BEBIDAS + "INSERT INTO Servico VALUES (8, 'Consumação', 0, NULL, 0, 0, 10, NULL, 1, 0);"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comAbertura, comStatus, comEletronica) VALUES (10, 4, 1, NOW(), 0, 1);"
				+ "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copProduto, copQuantidade, copValorUnitario, copValorTotal, copStatus)"
				+ " VALUES (1, 10, 1, 1, 8.00, 8.00, 1);"
				+ "INSERT INTO ComandaServico (idComandaServico, cosComanda, cosServico, cosValorUnitario, cosQuantidade, cosValorTotal, cosStatus)"
				+ " VALUES (1, 10, 8, 0, 1, 0, 1);");
		typeComanda("4");
		sell("Água");
		ListView itens = orderList();
		Activity lista = (Activity) itens.getContext();
		// Suco 8,00 plus Água 4,00 is 12,00, which is 2,00 past the 10,00 credit, shown in red.
		assertEquals("Excedeu: 2,00", text(lista, R.id.lblRestam) + text(lista, R.id.lblRestamValue));
		assertEquals(Color.RED, ((TextView) lista.findViewById(R.id.lblRestamValue)).getCurrentTextColor());

		ListAdapter antes = itens.getAdapter();
		lista.findViewById(R.id.btnCancelarTodos).performClick();
		answer(BUTTON_POSITIVE);
		waitUntil(() -> itens.getAdapter() != antes);
		// With Água cancelled, 8,00 leaves 2,00 of the credit, in the label's own colour.
		assertEquals("Restam: 2,00", text(lista, R.id.lblRestam) + text(lista, R.id.lblRestamValue));
		assertEquals(((TextView) lista.findViewById(R.id.lblRestam)).getCurrentTextColor(),
				((TextView) lista.findViewById(R.id.lblRestamValue)).getCurrentTextColor());
	}
}
