package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A product from the group grid, priced for the environment, sold through its prompts and promotion as an unsaved item. */
public class VendaTest extends AppTest {

	@Test
	public void sellsFromTheGroupGrid() throws Exception {
		// Picanha kg costs 90.00 in environment 1 and 70.00 in environment 2. The grid shows 90,00
		// for this comanda.
		loggedInWithNewComanda(LANCHES + "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpVende, grpStatus) VALUES (11, 'Bebidas', 1, 1);"
				+ PRODUTO + "(1, 'Picanha kg', 10, 80.00, 1, 1, 1, 1, 0, 0, 0, 0), (2, 'Refrigerante', 10, 5.00, 1, 1, 1, 0, 0, 0, 0, 0),"
				+ " (3, 'Bolo', 10, 4.00, 1, 1, 0, 0, 2, 0, 0, 0), (4, 'Chopp', 10, 10.00, 1, 1, 1, 0, 0, 0, 0, 0), (5, 'Água', 11, 3.00, 1, 1, 0, 0, 0, 0, 0, 0);"
				+ "INSERT INTO ProdutoPrecoAmbiente VALUES (1, 1, 90.00), (1, 2, 70.00);"
				+ "INSERT INTO Promocao VALUES (1, 1, 'Happy hour'); INSERT INTO PromocaoItem VALUES (1, 1, 4, 1, 8.00, 2);");
		TextView status = principal.findViewById(R.id.lblStatusPedido);
		// "F" before any sale, "A" once an item is pending.
		assertEquals("F", status.getText().toString());

		openGroup(1); // Bebidas, Lanches
		GridView grid = principal.findViewById(R.id.gridView1);
		// Lanches, the second group, has four products. Água belongs to Bebidas.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("Picanha kg [90,00]", ((TextView) grid.getAdapter().getView(2, null, grid)).getText().toString());

		tap(grid, "Picanha kg");
		// A fraction is accepted for Picanha kg and sold as 0.500 at 90.00.
		keypad("0,5");
		assertEquals("A", status.getText().toString());

		// a fraction of a product sold whole is refused, then a whole quantity sells
		tap(grid, "Refrigerante");
		keypad("1,5");
		assertEquals("Produto não pode ser vendido com quantidade fracionada!", dialogMessage());
		tap(grid, "Refrigerante");
		keypad("2");

		tap(grid, "Bolo");
		// For Bolo the keypad takes the price: one unit is sold at 12.50.
		keypad("12,50");

		// promotion for 2 per comanda: 3 split into 2 at the promotional price and 1 at the full price
		tap(grid, "Chopp");
		keypad("3");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Promoção: Happy hour"));

		assertEquals(Arrays.asList("Picanha kg 0.500 x 90.00 - 0.00", "Refrigerante 2.000 x 5.00 - 0.00", "Bolo 1.000 x 12.50 - 0.00",
				"Chopp 2.000 x 10.00 - 2.00", "Chopp 1.000 x 10.00 - 0.00"), unsavedItems());
		// Nothing is written to the database until the order is saved.
		assertEquals(0, db.query("SELECT * FROM ComandaProduto").size());
	}
}
