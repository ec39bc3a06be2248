package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.ProdutoObs;

/** Observations, composition items with their extra and free text, while selling and when editing an unsaved item. */
public class ObservacoesTest extends AppTest {

	@Test
	public void choosesObservationsAndEditingKeepsTheExtraOnce() throws Exception {
		loggedInWithNewComanda(LANCHES + "INSERT INTO ParametroEmpresa VALUES (159, 1, '1');" // composition shown as observations
				+ PRODUTO + "(1, 'X-Burger', 10, 10.00, 1, 1, 1, 0, 0, 1, 1, 0), (2, 'Bacon', 10, 3.00, 1, 1, 0, 0, 0, 0, 0, 0),"
				+ " (3, 'Queijo', 10, 2.00, 1, 1, 0, 0, 0, 0, 0, 0);"
				+ "INSERT INTO Observacoes (idObs, obsDescricao, obsMarcado) VALUES (1, 'Sem cebola', 0), (2, 'Bem passado', 0);"
				+ "INSERT INTO ProdutoOBS VALUES (1, 1, 1), (1, 2, 2);"
				+ "INSERT INTO ProdutoComposicao (idProdutoComposicao, prcProdutoPrincipal, prcProduto, prcQuantidade, prcUnidade,"
				+ " prcDivisorQuant, prcVLAumento, prcExibeVF, prcStatus) VALUES (1, 1, 2, 1, 'UN', 1, 2.00, 1, 1), (2, 1, 3, 2, 'UN', null, 1.50, 1, 1);");
		openGroup(0);
		tap((GridView) principal.findViewById(R.id.gridView1), "X-Burger");

		// the observations open before the quantity: one more bacon (+2.00), one cheese less than the recipe's two (-1.50),
		// "Sem cebola", free text
		ListaObs obs = openStarted(principal, ListaObs.class);
		// Composition rows come first. Bacon's recipe is 1, and one more adds 2.00.
		View bacon = linha(obs, 0);
		bacon.findViewById(R.id.btnObsMais).performClick();
		assertEquals("Bacon\n2 un (1,000un)", ((TextView) bacon.findViewById(R.id.txtObs)).getText().toString());
		View queijo = linha(obs, 1);
		// Queijo's recipe is 2. One fewer is 1 and takes off 1.50.
		queijo.findViewById(R.id.btnObsMenos).performClick();
		assertEquals("Queijo\n1 UN", ((TextView) queijo.findViewById(R.id.txtObs)).getText().toString());
		// Row 2, after the two composition rows, is the first plain observation, "Sem cebola".
		linha(obs, 2).findViewById(R.id.checkBoxObs).performClick();
		((TextView) obs.findViewById(R.id.txtObsExtra)).setText("Sem sal");
		obs.findViewById(R.id.btnObsOk).performClick();
		returnResult(principal, obs);
		keypad("1");
		// 10.00 + 2.00 - 1.50 = 10.50.
		assertEquals(Arrays.asList("X-Burger 1.000 x 10.50 - 0.00"), unsavedItems());
		ComandaProduto cp = Global.MesaAtual.getComanda().getPedidos().get(0);
		assertEquals("Sem sal", cp.Observacao);
		List<String> escolhidas = new ArrayList<>();
		for (ProdutoObs o : cp.ProdutoObservacoes)
			escolhidas.add(o.Descricao + " " + o.Quant);
		// Composition rows carry their new quantity, and a plain observation carries 0.
		assertEquals(Arrays.asList("Bacon 2.0", "Queijo 1.0", "Sem cebola 0.0"), escolhidas);

		// edited from the order list and confirmed twice: the unit price carries the extra once
		principal.findViewById(R.id.btnVenda).performClick();
		ListaPedido lista = openStarted(principal, ListaPedido.class);
		ListView itens = lista.findViewById(R.id.lvwListaPedido);
		waitUntil(() -> itens.getAdapter() != null);
		// Confirmed twice: were the extra re-applied on each confirm, the price would grow by 0.50
		// each time.
		for (int vez = 0; vez < 2; vez++) {
			itens.performItemClick(null, 0, 0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Observação"
			ListaObs edita = openStarted(lista, ListaObs.class);
			assertEquals("Sem sal", text(edita, R.id.txtObsExtra));
			edita.findViewById(R.id.btnObsOk).performClick();
			ListAdapter antes = itens.getAdapter();
			returnResult(lista, edita);
			// The new adapter marks that the edit is applied.
			waitUntil(() -> itens.getAdapter() != antes);
			assertEquals("10,50", text(lista, R.id.lblTotalValue));
		}
		assertEquals(Arrays.asList("X-Burger 1.000 x 10.50 - 0.00"), unsavedItems());
	}

	@Test
	public void rowsShowTheirOwnItemAndEveryStepCounts() throws Exception {
		loggedInWithNewComanda(LANCHES + "INSERT INTO ParametroEmpresa VALUES (159, 1, '1');"
				+ PRODUTO + "(1, 'Picanha', 10, 50.00, 1, 1, 1, 0, 0, 1, 1, 0), (2, 'Carne', 10, 0, 1, 1, 0, 0, 0, 0, 0, 0),"
				+ " (3, 'Queijo', 10, 2.00, 1, 1, 0, 0, 0, 0, 0, 0);"
				+ "INSERT INTO Observacoes (idObs, obsDescricao, obsMarcado) VALUES (1, 'Sem cebola', 0);"
				+ "INSERT INTO ProdutoOBS VALUES (1, 1, 1);"
				+ "INSERT INTO ProdutoComposicao (idProdutoComposicao, prcProdutoPrincipal, prcProduto, prcQuantidade, prcUnidade,"
				+ " prcDivisorQuant, prcVLAumento, prcExibeVF, prcStatus) VALUES (1, 1, 2, 0.9, 'KG', 0.3, 5.00, 1, 1), (2, 1, 3, 1, 'UN', null, 1.50, 1, 1);");
		openGroup(0);
		tap((GridView) principal.findViewById(R.id.gridView1), "Picanha");
		ListaObs obs = openStarted(principal, ListaObs.class);
		ListView lvw = obs.findViewById(R.id.lvwObs);

		// 0.9 kg of meat in portions of 0.3 kg: one portion more (+5.00)
		linha(obs, 0).findViewById(R.id.btnObsMais).performClick();
		// 0.9 kg plus one 0.3 kg portion is 1.2 kg.
		assertEquals(1.2, ((ProdutoObs) lvw.getAdapter().getItem(0)).Quant, 0.001);
		// rows reused while scrolling: the one that showed "Sem cebola" shows the cheese with its buttons; the cheese taken
		// out, the one that showed the meat shows the cheese's name
		View queijo = lvw.getAdapter().getView(1, linha(obs, 2), lvw);
		assertEquals(View.VISIBLE, queijo.findViewById(R.id.btnObsMais).getVisibility());
		queijo.findViewById(R.id.btnObsMenos).performClick();
		// With the cheese taken out, the reused row shows only its name, with an empty quantity
		// line.
		assertEquals("Queijo\n", ((TextView) lvw.getAdapter().getView(1, linha(obs, 0), lvw).findViewById(R.id.txtObs)).getText().toString());
		// put back and one more than the recipe (+1.50)
		queijo.findViewById(R.id.btnObsMais).performClick();
		// From 0 back to the recipe's 1, then 2, which adds 1.50.
		queijo.findViewById(R.id.btnObsMais).performClick();
		obs.findViewById(R.id.btnObsOk).performClick();
		returnResult(principal, obs);
		keypad("1");
		// 50.00 + 5.00 + 1.50 = 56.50.
		assertEquals(Arrays.asList("Picanha 1.000 x 56.50 - 0.00"), unsavedItems());
	}

	/** The observation list's row at that position, as its adapter binds it. */
	private static View linha(ListaObs obs, int posicao) {
		ListView lvw = obs.findViewById(R.id.lvwObs);
		// A null convertView makes the adapter inflate a fresh row.
		return lvw.getAdapter().getView(posicao, null, lvw);
	}
}
