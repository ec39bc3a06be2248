package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.activities.ListaServicos;

/** Job: the service charge chosen for a new comanda (ListaServicos), saved with it. */
public class ServicoTest extends AppTest {

	@Test
	public void aNewComandaTakesAServiceOfItsEnvironment() throws Exception {
		// value services (parameter 109 = 3); group Varanda belongs to environment 2 only
		openPrincipalInComandaMode("INSERT INTO ParametroEmpresa VALUES (109, 1, '3');"
				+ "INSERT INTO Ambiente VALUES (2, 'Varanda');"
				+ "INSERT INTO GrupoServico VALUES (1, 'Couvert', 1), (2, 'Varanda', 1);"
				+ "INSERT INTO GrupoServicoAmbiente VALUES (1, 1), (2, 2);"
				+ "INSERT INTO Servico VALUES (7, 'Couvert artístico', 15.00, NULL, 0, 0, 0, 1, 1, 0),"
				+ " (8, 'Couvert varanda', 12.00, NULL, 0, 0, 0, 2, 1, 0), (9, 'Rolha', 20.00, NULL, 0, 0, 0, NULL, 1, 0),"
				+ " (5, 'Taxa 10%', NULL, 10, 1, 1, 0, NULL, 1, 0);");
		typeComanda("4");
		answer(BUTTON_POSITIVE); // "Comanda [4] não está aberta, abrir?"

		ListaServicos servicos = openStarted(principal, ListaServicos.class);
		ListView lista = servicos.findViewById(R.id.lvwServico);
		ListAdapter adaptador = lista.getAdapter();
		String[] linhas = new String[adaptador.getCount()];
		for (int i = 0; i < linhas.length; i++)
			linhas[i] = ((TextView) adaptador.getView(i, null, lista)).getText().toString();
		assertArrayEquals(new String[] {"Couvert", "Couvert artístico", "SERVIÇOS", "Rolha"}, linhas);
		// a recycled row shows its own position's service
		assertEquals("Rolha", ((TextView) adaptador.getView(3, adaptador.getView(1, null, lista), lista)).getText().toString());

		lista.performItemClick(null, 1, 0);
		returnResult(principal, servicos);
		assertEquals("[[1, 7, 15.0000]]", rowsOf("SELECT comMesa, cosServico, cosValorUnitario FROM Comanda"
				+ " INNER JOIN ComandaServico ON cosComanda = idComanda WHERE comNumero = 4 AND comStatus = 0"));

		// the order lists the service chosen in it as not saved, and it may be dropped
		ListView itens = orderList();
		ListAdapter antes = itens.getAdapter();
		int ultima = antes.getCount() - 1;
		assertEquals("Couvert artístico", orderRow(itens, ultima).getText().toString());
		assertEquals(itens.getResources().getColor(R.color.azul_1), orderRow(itens, ultima).getCurrentTextColor());
		itens.performItemClick(null, ultima, 0);
		AlertDialog opcoes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Couvert artístico", shadowOf(opcoes).getTitle().toString());
		shadowOf(opcoes).clickOnItem(0); // "Excluir Item"
		answer(BUTTON_POSITIVE);
		waitUntil(() -> itens.getAdapter() != antes);
		assertEquals(ultima, itens.getAdapter().getCount());
	}
}
