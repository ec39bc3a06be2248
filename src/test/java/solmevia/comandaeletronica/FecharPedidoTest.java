/*
 * Seeds a comanda-mode setup and checks saving and cancelling an order. Saving asks for the table
 * label and writes the items with their observations, composition and assembly. It refuses an
 * order that takes a client over their credit limit and leaves the stored rows untouched.
 * Cancelling an order writes nothing. The shared abre runs before each test, and vendeSuco goes
 * through the observation screen that Suco opens.
 */
package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.VendaComposta;

/** Close (save) the order, with the table label and the client's credit check; cancel the order. */
public class FecharPedidoTest extends AppTest {

	@Before
	public void abre() throws Exception {
		// the table asked at closing, clients' limits checked; Suco asks its observations ("Sem gelo" and, as its
		// composition, Laranja, both ticked); Combo is assembled (X-Salada); comanda 5 of client Bia (limit 20.00)
		// in pre-bill, 8.00 saved
		openPrincipalInComandaMode(BEBIDAS + "UPDATE PDV SET pdvPedeMesa = 1, pdvComandaVincCliente = 2;"
				+ "UPDATE Parametro SET parValidaLimiteCliente = 1;"
				+ "INSERT INTO ParametroEmpresa VALUES (82, 1, '1'), (159, 1, '1');"
				+ "UPDATE Produto SET proObs = 1, proComposicao = 1 WHERE idProduto = 1;"
				+ "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proVende, proPrecoVenda, proPr_Status, proMontagem)"
				+ " VALUES (3, 'Laranja', 1, 0, 1.00, 1, 0), (4, 'Combo', 1, 1, 0, 1, 1);"
				+ "INSERT INTO EmpresaEstoque VALUES (4, 1);"
				+ "INSERT INTO MontagemGrupo VALUES (1, 'Lanche');"
				+ "INSERT INTO ProdutoMontagemGrupo VALUES (1, 4, 1, 1, 1, 1, 1);"
				+ "INSERT INTO MontagemItem VALUES (1, 'X-Salada', NULL, 0);"
				+ "INSERT INTO Montagem (idMontagem, monMontagemGrupo, monMontagemItem, monValorUnitario, monQuantidade, monPedeQtde, monOrdem)"
				+ " VALUES (1, 1, 1, 15.00, 1, 0, 1);"
				+ "INSERT INTO Observacoes VALUES (1, 'Sem gelo', NULL, 1);"
				+ "INSERT INTO ProdutoOBS VALUES (1, 1, 1);"
				+ "INSERT INTO ProdutoComposicao VALUES (1, 1, 3, 1, 'UN', NULL, 0, 0, 1, 0, 1);"
				+ "INSERT INTO Cliente (idCliente, cliNome, cliStatus, cliLimiteCredito) VALUES (1, 'Bia', 1, 20.00);"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comAbertura, comStatus, comEletronica, comCliente, comOperacao)"
				+ " VALUES (10, 5, 1, NOW(), 0, 1, 1, 1);"
				+ "INSERT INTO ComandaProduto (idComandaProduto, copComanda, copProduto, copQuantidade, copValorUnitario, copValorTotal, copStatus)"
				+ " VALUES (1, 10, 1, 1, 8.00, 8.00, 1);");
	}

	@Test
	public void savesTheOrderAndRefusesOneOverTheClientsLimit() throws Exception {
		// Comanda 4 does not exist yet, so the positive answer opens it as a new one.
		typeComanda("4");
		answer(BUTTON_POSITIVE); // "Comanda [4] não está aberta, abrir?"
		vendeSuco();
		sell("Combo");
		VendaComposta combo = openStarted(principal, VendaComposta.class);
		GridView itensCombo = combo.findViewById(R.id.gridView1);
		itensCombo.getAdapter().getView(0, null, itensCombo).performClick(); // X-Salada
		combo.findViewById(R.id.btnFinalizar).performClick();
		returnResult(principal, combo);
		click(R.id.btnFecharPedido);
		// Twelve becomes the comanda's and each item's descriptive table label (comDescrMesa,
		// copDescrMesa), while comMesa stays 1.
		keypad("12"); // "Informe o número da mesa:"
		waitUntil(() -> "Pedido Gravado".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("000000", text(principal, R.id.lblNoComanda));
		// The first row is Suco, item 1 of 2, with observation 1, composition product 3 (Laranja)
		// and the typed text in copObs. The second is Combo, item 2, with assembly 1.
		assertEquals("[[1, 12, 1, 1, 2, 12, 1, 3, null, Gelo, limão], [1, 12, 4, 2, 2, 12, null, null, 1, null]]", rowsOf("SELECT comMesa,"
				+ " comDescrMesa, copProduto, copItemNo, copItemQt, copDescrMesa, cpoObs, cpcProduto, cpmMontagem, copObs FROM Comanda INNER JOIN ComandaProduto"
				+ " ON copComanda = idComanda LEFT JOIN ComandaProdutoObs ON cpoComandaProduto = idComandaProduto LEFT JOIN ComandaProdutoComposicao"
				+ " ON cpcComandaProduto = idComandaProduto LEFT JOIN ComandaProdutoMontagem ON cpmComandaProduto = idComandaProduto"
				+ " WHERE comNumero = 4 ORDER BY copItemNo"));

		// reopened, the comanda lists the item as saved
		typeComanda("4");
		ListView itens = orderList();
		assertEquals(2, itens.getAdapter().getCount());
		// Items already saved are drawn in the vermelho_item_pedido color, which sets them apart
		// from new ones.
		assertEquals(itens.getResources().getColor(R.color.vermelho_item_pedido), orderRow(itens, 0).getCurrentTextColor());

		// Bia's comanda: 8.00 saved and 16.00 more pass her 20.00 limit
		typeComanda("5");
		vendeSuco();
		vendeSuco();
		click(R.id.btnFecharPedido);
		assertEquals("Comanda [5] em pré-conta, prosseguir?", dialogMessage());
		answer(BUTTON_POSITIVE);
		keypad("12");
		// The saved 8.00 plus 16.00 gives 24.00, which is 4,00 over the 20.00 limit and matches
		// the "Excede em" figure.
		assertEquals("Pedido não permitido, situação: L01\nExcede em: 4,00", dialogMessage());
		// The refused order leaves comanda 10 with only its seeded item.
		assertEquals("[[1]]", rowsOf("SELECT COUNT(*) FROM ComandaProduto WHERE copComanda = 10"));
	}

	@Test
	public void cancellingTheOrderWritesNothing() throws Exception {
		typeComanda("4");
		answer(BUTTON_POSITIVE);
		vendeSuco();
		click(R.id.btnCancelarPedido);
		assertEquals("Deseja cancelar o pedido atual?", dialogMessage());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("4", text(principal, R.id.lblNoComanda));
		click(R.id.btnCancelarPedido);
		answer(BUTTON_POSITIVE);
		assertEquals("Pedido Cancelado", ShadowToast.getTextOfLatestToast());
		assertEquals("000000", text(principal, R.id.lblNoComanda));
		// Only the seeded comanda 10 and its one item exist. The cancelled comanda 4 and its Suco
		// were never stored.
		assertEquals("[[1, 1]]", rowsOf("SELECT (SELECT COUNT(*) FROM Comanda), COUNT(*) FROM ComandaProduto"));
	}

	/** Sells Suco, its observations confirmed as offered. */
	private void vendeSuco() {
		// Suco has proObs set, so selling it opens ListaObs. The text typed there becomes the
		// item's copObs.
		sell("Suco");
		ListaObs obs = openStarted(principal, ListaObs.class);
		((TextView) obs.findViewById(R.id.txtObsExtra)).setText("Gelo, limão");
		obs.findViewById(R.id.btnObsOk).performClick();
		returnResult(principal, obs);
	}
}
