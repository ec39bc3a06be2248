/*
 * Exercises the Outros dialog on comanda 4 of two open comandas: binding a client found by name or
 * newly registered, typing a client name and a people count, and asking for the pre-bill. The
 * options offered follow the seeded settings: pdvComandaVincCliente 2 offers client records and 1
 * offers a typed name, while parPedirPessoas adds the people count. Results from nested screens
 * are returned innermost first, and each choice is then checked in the Comanda table.
 */
package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.CadastrarCliente;
import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.PesquisaCliente;

/** The "Outros" menu of a comanda: its client (searched or registered), client name, people count, pre-bill. */
public class OutrosTest extends AppTest {

	/** Comandas 4 and 5 open. */
	private static final String ROWS = "INSERT INTO Comanda (idComanda, comNumero, comMesa, comAbertura, comStatus, comEletronica)"
			+ " VALUES (10, 4, 1, NOW(), 0, 1), (11, 5, 1, NOW(), 0, 1);";

	@Test
	public void theClientIsSearchedOrRegisteredAndBoundToTheComanda() throws Exception {
		// Three names contain Bia, but Bia Antiga is inactive (cliStatus 0), so the search below
		// lists two.
		openPrincipalInComandaMode(ROWS + "UPDATE PDV SET pdvComandaVincCliente = 2; INSERT INTO ParametroEmpresa VALUES (82, 1, '1');"
				+ "INSERT INTO Cliente (idCliente, cliNome, cliStatus) VALUES (1, 'Bia Souza', 1), (2, 'Bianca Lima', 1), (3, 'Carlos', 1), (4, 'Bia Antiga', 0);");
		typeComanda("4");
		assertEquals(Arrays.asList("Cliente", "Pré Conta"), outros("Cliente"));
		PesquisaCliente pesquisa = openStarted(principal, PesquisaCliente.class);
		((EditText) pesquisa.findViewById(R.id.txtPesqNome)).setText("Bia");
		pesquisa.findViewById(R.id.btnPesqCliOk).performClick();
		MenuClientes clientes = openStarted(pesquisa, MenuClientes.class);
		ListView lista = clientes.findViewById(R.id.lvwClientes);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Bianca Lima", ((TextView) lista.getAdapter().getView(1, null, lista)).getText().toString());
		// Picks Bianca Lima; the result goes back from the client list to the search, then from
		// the search to Principal, in that order.
		lista.performItemClick(null, 1, 0);
		returnResult(pesquisa, clientes);
		returnResult(principal, pesquisa);
		assertEquals("Bianca Lima", text(principal, R.id.lblNome));
		assertEquals("[[2]]", rowsOf("SELECT comCliente FROM Comanda WHERE idComanda = 10"));

		// a new client, registered from the search
		outros("Cliente");
		pesquisa = openStarted(principal, PesquisaCliente.class);
		pesquisa.findViewById(R.id.btnNovoCliente).performClick();
		CadastrarCliente cadastro = openStarted(pesquisa, CadastrarCliente.class);
		((EditText) cadastro.findViewById(R.id.txtNomeCliente)).setText("Caio Prado");
		((EditText) cadastro.findViewById(R.id.txtFone)).setText("5555-1234");
		cadastro.findViewById(R.id.btnSalvarCliente).performClick();
		returnResult(pesquisa, cadastro);
		returnResult(principal, pesquisa);
		assertEquals("Caio Prado", text(principal, R.id.lblNome));
		// The new client takes id 5, after the four seeded ones. It keeps its phone, is active
		// with an insert stamp, and is bound to comanda 10.
		assertEquals("[[5, 5555-1234, 1, true, 5]]", rowsOf("SELECT idCliente, cliTelefone, cliStatus, sysInc IS NOT NULL,"
				+ " (SELECT comCliente FROM Comanda WHERE idComanda = 10) FROM Cliente WHERE cliNome = 'Caio Prado'"));
	}

	@Test
	public void nameAndPeopleGoToTheComandaShownAndThePreBillIsAsked() throws Exception {
		openPrincipalInComandaMode(ROWS + "UPDATE PDV SET pdvComandaVincCliente = 1; UPDATE Parametro SET parPedirPessoas = 1;");
		typeComanda("4");
		assertEquals(Arrays.asList("Nome Cliente", "Nro. Pessoas", "Pré Conta"), outros("Nome Cliente"));
		AlertDialog nome = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nome).getView()).setText("Duda");
		answer(BUTTON_POSITIVE);
		assertEquals("Duda", text(principal, R.id.lblNome));
		outros("Nro. Pessoas");
		keypad("3");
		outros("Pré Conta");
		assertEquals("Pré Conta solicitada, verifique na impressora", ShadowToast.getTextOfLatestToast());
		// The name, people count and pre-bill flag all land on comanda 10, which carries number 4.
		assertEquals("[[Duda, 3, 1]]", rowsOf("SELECT comNomeCliente, comNroPessoas, comPDAPreConta FROM Comanda WHERE idComanda = 10"));

		// on the next comanda the count is its own
		typeComanda("5");
		// Switching to comanda 5 keeps comanda 4's count of 3 and gives comanda 5 its own 2.
		outros("Nro. Pessoas");
		keypad("2");
		assertEquals("5", text(principal, R.id.lblNoComanda));
		assertEquals("[[3], [2]]", rowsOf("SELECT comNroPessoas FROM Comanda ORDER BY idComanda"));
	}

	/** Opens "Outros" and picks an option; gives the options offered. */
	private List<String> outros(String opcao) {
		principal.findViewById(R.id.btnOutros).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter itens = menu.getListView().getAdapter();
		List<String> opcoes = new ArrayList<>();
		// Each row of the dialog's list is a MenuItem; its title is collected so the assertion can
		// report what was offered.
		for (int i = 0; i < itens.getCount(); i++)
			opcoes.add(((MenuItem) itens.getItem(i)).getTitle().toString());
		// Fails with the offered titles in its message when the option is missing.
		assertTrue(opcoes + "", opcoes.contains(opcao));
		shadowOf(menu).clickOnItem(opcoes.indexOf(opcao));
		// Runs the work the choice posted before returning.
		idle();
		return opcoes;
	}
}
