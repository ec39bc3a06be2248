package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.ListaComandas;
import solmevia.comandaeletronica.activities.ListaServicos;
import solmevia.comandaeletronica.common.Global;

/** The service charge chosen for a new comanda (ListaServicos), saved with it. */
public class ServicoTest extends AppTest {

	/**
	 * Taxa 10% is a percentage service and is never offered here. Couvert varanda's group belongs
	 * to environment 2.
	 */
	@Test
	public void aNewComandaTakesAServiceOfItsEnvironment() throws Exception {
		// value services (parameter 109 = 3); group Varanda belongs to environment 2 only
		openPrincipalInComandaMode("INSERT INTO ParametroEmpresa VALUES (109, 1, '3');"
				+ "INSERT INTO Ambiente VALUES (2, 'Varanda');"
				+ "INSERT INTO GrupoServico VALUES (1, 'Couvert', 1), (2, 'Varanda', 1);"
				+ "INSERT INTO GrupoServicoAmbiente VALUES (1, 1), (2, 2);"
				+ "INSERT INTO Servico VALUES (7, 'Couvert artístico', 15.00, NULL, 0, 0, 0, 1, 1, 0),"
				+ " (8, 'Couvert varanda', 12.00, NULL, 0, 0, 0, 2, 1, 0), (9, 'Rolha', 20.00, NULL, 0, 0, 0, NULL, 1, 0),"
				+ " (5, 'Taxa 10%', NULL, 10, 1, 1, 0, NULL, 1, 0);" + BEBIDAS);
		typeComanda("4");
		// Opening comanda 4 starts ListaServicos.
		answer(BUTTON_POSITIVE); // "Comanda [4] não está aberta, abrir?"

		ListaServicos servicos = openStarted(principal, ListaServicos.class);
		ListView lista = servicos.findViewById(R.id.lvwServico);
		ListAdapter adaptador = lista.getAdapter();
		String[] linhas = new String[adaptador.getCount()];
		for (int i = 0; i < linhas.length; i++)
			linhas[i] = ((TextView) adaptador.getView(i, null, lista)).getText().toString();
		// Group names and "SERVIÇOS" are header rows. Services with no group, such as Rolha, come
		// under "SERVIÇOS". Environment 2's group does not appear.
		assertArrayEquals(new String[] {"Couvert", "Couvert artístico", "SERVIÇOS", "Rolha"}, linhas);
		// another environment's services are its own, not this one's kept in the cache
		String varanda = Global.DBLoadedData.getServicos(2).stream().map(sv -> sv.Descricao).collect(Collectors.toList()).toString();
		assertTrue(varanda, varanda.contains("Couvert varanda") && !varanda.contains("Couvert artístico"));
		// a recycled row shows its own position's service
		assertEquals("Rolha", ((TextView) adaptador.getView(3, adaptador.getView(1, null, lista), lista)).getText().toString());

		// Position 0 is the Couvert header, so 1 picks Couvert artístico.
		lista.performItemClick(null, 1, 0);
		returnResult(principal, servicos);
		// Choosing the service writes it at once, at its value of 15.00.
		assertEquals("[[1, 7, 15.0000]]", rowsOf("SELECT comMesa, cosServico, cosValorUnitario FROM Comanda"
				+ " INNER JOIN ComandaServico ON cosComanda = idComanda WHERE comNumero = 4 AND comStatus = 0"));

		// written with the comanda, the service is one of its saved items: listed and counted once, and saving the
		// order does not write it again
		sell("Água");
		ListView itens = orderList();
		// Two rows: Água and the service.
		assertEquals(2, itens.getAdapter().getCount());
		assertEquals("Couvert artístico", orderRow(itens, 1).getText().toString());
		assertEquals(itens.getResources().getColor(R.color.vermelho_item_pedido), orderRow(itens, 1).getCurrentTextColor());
		// 19,00 is the service's 15,00 plus Água's price.
		assertEquals("19,00", text((Activity) itens.getContext(), R.id.lblTotalValue));
		click(R.id.btnFecharPedido);
		waitUntil(() -> "Pedido Gravado".equals(ShadowToast.getTextOfLatestToast()));
		// Still one row after saving, so the service is not written twice.
		assertEquals("[[1]]", rowsOf("SELECT COUNT(*) FROM ComandaServico"));
	}

	/** The start command's demo rows: a new comanda of table 1 offers the demo's service and takes it. */
	@Test
	public void theDemosNewComandaOffersItsService() throws Exception {
		// In the demo data, table 1 is closed. Its new comanda 5 offers the percentage service
		// first, which is saved with 10%.
		loggedInOnTheDemo();
		openPrincipal();
		click(R.id.btnMesa);
		keypad("1");
		confirm("Mesa 1 fechada, abrir?");
		ListaComandas comandas = openStarted(principal, ListaComandas.class);
		comandas.findViewById(R.id.btnNovaComanda).performClick();
		// Lets the new comanda's keypad show before it is answered.
		idle();
		keypad("5");
		returnResult(principal, comandas);
		ListaServicos servicos = openStarted(principal, ListaServicos.class);
		ListView lista = servicos.findViewById(R.id.lvwServico);
		assertEquals("Taxa de serviço 10%", ((TextView) lista.getAdapter().getView(0, null, lista)).getText().toString());
		lista.performItemClick(null, 0, 0);
		returnResult(principal, servicos);
		assertEquals("[[5, 1, 10.0000]]", rowsOf("SELECT comNumero, cosServico, cosPercentual FROM Comanda INNER JOIN ComandaServico ON cosComanda = idComanda"));
	}
}
