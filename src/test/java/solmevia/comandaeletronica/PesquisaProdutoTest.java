/*
 * Tests the product search screen opened from Principal. Text typed in its box filters the
 * products listed: by prefix when parameter 194 is 1, by substring otherwise. Picking a row adds
 * that product to the comanda as an unsaved item. pesquisa drives the screen and waits for its
 * list to fill, and lista reads the rows' texts.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import solmevia.comandaeletronica.activities.PesquisaProdutos;

/** Typed text lists the environment's products (contains, or starts-with per parameter 194); a pick sells it. */
public class PesquisaProdutoTest extends AppTest {

	/**
	 * Group 20 is tied only to environment 2, so 'Chá gelado' is never listed in either test,
	 * though it matches "CH".
	 */
	private static final String PRODUTOS = LANCHES + "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpVende, grpStatus) VALUES (20, 'Chás', 1, 1);"
			+ "INSERT INTO GrupoProdutoAmbiente VALUES (20, 2);"
			+ PRODUTO + "(1, 'Chocolate quente', 10, 7.50, 1, 1, 0, 0, 0, 0, 0, 0), (2, 'Sanduíche', 10, 15.00, 1, 1, 0, 0, 0, 0, 0, 0),"
			+ " (3, 'Chá gelado', 20, 6.00, 1, 1, 0, 0, 0, 0, 0, 0);";

	@Test
	public void startsWithPerParameter194AndAPickSells() throws Exception {
		loggedInWithNewComanda(PRODUTOS + "INSERT INTO ParametroEmpresa VALUES (194, 1, '1');");
		PesquisaProdutos tela = pesquisa("CH");
		// A prefix match drops "Sanduíche", whose "ch" is inside the word.
		assertEquals(Arrays.asList("Chocolate quente"), lista(tela));
		((ListView) tela.findViewById(R.id.lvwProdutos)).performItemClick(null, 0, 0);
		// Hands the search screen's result back to principal, which adds the picked product.
		returnResult(principal, tela);
		assertEquals(Arrays.asList("Chocolate quente 1.000 x 7.50 - 0.00"), unsavedItems());
	}

	@Test
	public void containsByDefault() throws Exception {
		loggedInWithNewComanda(PRODUTOS);
		// By substring, "Sanduíche" now matches as well.
		assertEquals(Arrays.asList("Chocolate quente", "Sanduíche"), lista(pesquisa("CH")));
	}

	/** btnPesquisarProduto, then the text typed into the search box. */
	private PesquisaProdutos pesquisa(String texto) {
		principal.findViewById(R.id.btnPesquisarProduto).performClick();
		PesquisaProdutos tela = openStarted(principal, PesquisaProdutos.class);
		((TextView) tela.findViewById(R.id.txtProdutoPesquisa)).setText(texto);
		ListView lvw = tela.findViewById(R.id.lvwProdutos);
		// The list fills after the text changes, so this waits for a row; pesquisa therefore needs
		// text matching at least one product.
		waitUntil(() -> lvw.getAdapter().getCount() > 0);
		return tela;
	}

	private static List<String> lista(PesquisaProdutos tela) {
		ListView lvw = tela.findViewById(R.id.lvwProdutos);
		List<String> l = new ArrayList<>();
		// getView with no row to reuse builds a fresh row per position; the pattern cuts from the
		// first " [" to the end, so "X [1,00]" gives "X".
		for (int i = 0; i < lvw.getAdapter().getCount(); i++)
			l.add(((TextView) lvw.getAdapter().getView(i, null, lvw)).getText().toString().replaceAll(" \\[.*", ""));
		return l;
	}
}
