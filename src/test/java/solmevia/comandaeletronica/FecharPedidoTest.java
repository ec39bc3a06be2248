package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.VendaComposta;

/** Jobs: close (save) the order, with the table label and the client's credit check; cancel the order. */
public class FecharPedidoTest extends PedidoBase {

	@Before
	public void abre() throws Exception {
		// the table asked at closing, clients' limits checked; Suco asks its observations ("Sem gelo" and, as its
		// composition, Laranja, both ticked); Combo is assembled (X-Salada); comanda 5 of client Bia (limit 20.00)
		// in pre-bill, 8.00 saved
		abrePrincipal(PRODUTOS + "UPDATE PDV SET pdvPedeMesa = 1, pdvComandaVincCliente = 2;"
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
		comanda("4");
		sim(); // "Comanda [4] não está aberta, abrir?"
		vendeSuco();
		vende("Combo");
		VendaComposta combo = abre(principal, VendaComposta.class);
		GridView itensCombo = combo.findViewById(R.id.gridView1);
		itensCombo.getAdapter().getView(0, null, itensCombo).performClick(); // X-Salada
		combo.findViewById(R.id.btnFinalizar).performClick();
		devolve(principal, combo);
		clica(R.id.btnFecharPedido);
		teclado("12"); // "Informe o número da mesa:"
		waitUntil(() -> "Pedido Gravado".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("000000", texto(principal, R.id.lblNoComanda));
		assertEquals("[[1, 12, 1, 1, 2, 12, 1, 3, null], [1, 12, 4, 2, 2, 12, null, null, 1]]", consulta("SELECT comMesa,"
				+ " comDescrMesa, copProduto, copItemNo, copItemQt, copDescrMesa, cpoObs, cpcProduto, cpmMontagem FROM Comanda INNER JOIN ComandaProduto"
				+ " ON copComanda = idComanda LEFT JOIN ComandaProdutoObs ON cpoComandaProduto = idComandaProduto LEFT JOIN ComandaProdutoComposicao"
				+ " ON cpcComandaProduto = idComandaProduto LEFT JOIN ComandaProdutoMontagem ON cpmComandaProduto = idComandaProduto"
				+ " WHERE comNumero = 4 ORDER BY copItemNo"));

		// reopened, the comanda lists the item as saved
		comanda("4");
		ListView itens = listaPedido();
		assertEquals(2, itens.getAdapter().getCount());
		assertEquals(itens.getResources().getColor(R.color.vermelho_item_pedido), linha(itens, 0).getCurrentTextColor());

		// Bia's comanda: 8.00 saved and 16.00 more pass her 20.00 limit
		comanda("5");
		vendeSuco();
		vendeSuco();
		clica(R.id.btnFecharPedido);
		assertEquals("Comanda [5] em pré-conta, prosseguir?", dialogMessage());
		sim();
		teclado("12");
		assertEquals("Pedido não permitido, situação: L01\nExcede em: 4,00", dialogMessage());
		assertEquals("[[1]]", consulta("SELECT COUNT(*) FROM ComandaProduto WHERE copComanda = 10"));
	}

	@Test
	public void cancellingTheOrderWritesNothing() throws Exception {
		comanda("4");
		sim();
		vendeSuco();
		clica(R.id.btnCancelarPedido);
		assertEquals("Deseja cancelar o pedido atual?", dialogMessage());
		responde(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("4", texto(principal, R.id.lblNoComanda));
		clica(R.id.btnCancelarPedido);
		sim();
		assertEquals("Pedido Cancelado", ShadowToast.getTextOfLatestToast());
		assertEquals("000000", texto(principal, R.id.lblNoComanda));
		assertEquals("[[1, 1]]", consulta("SELECT (SELECT COUNT(*) FROM Comanda), COUNT(*) FROM ComandaProduto"));
	}

	/** Sells Suco, its observations confirmed as offered. */
	private void vendeSuco() {
		vende("Suco");
		ListaObs obs = abre(principal, ListaObs.class);
		obs.findViewById(R.id.btnObsOk).performClick();
		devolve(principal, obs);
	}
}
