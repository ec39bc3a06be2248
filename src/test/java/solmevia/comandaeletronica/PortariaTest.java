package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import solmevia.comandaeletronica.activities.MenuClientes;
import solmevia.comandaeletronica.activities.Portaria;

/** Entrance check-in (profile 1): the client is found or registered and a comanda is opened for them. */
public class PortariaTest extends AppTest {

	@Test
	public void checksInANewClientAndOneOfSeveralFoundIntoAnOpenComanda() throws Exception {
		// Both clients have "Silva" in the name, so searching "Silva" finds two. Rita has no CPF.
		loggedIn("UPDATE PDA SET pdaPerfil = 1;"
				+ "INSERT INTO Cliente (idCliente, cliNome, cliCpfCnpj, cliStatus) VALUES (7, 'João Silva', '111.222.333-44', 1), (8, 'Rita Silva', null, 1);");
		ActivityController<Portaria> tela = Robolectric.buildActivity(Portaria.class).setup();
		Portaria portaria = tela.get();

		// unknown client with no CPF: refused
		checkIn(portaria, "", "Zé Ninguém", "");
		// With an empty CPF and no matching name, nothing is registered and no comanda is asked
		// for.
		assertEquals("Cliente não encontrado! Informe o CPF para cadastrá-lo.", dialogMessage());

		// unknown client with CPF and name: registered with the comanda
		checkIn(portaria, "98765432100", "Maria Nova", "11 5555-0000");
		keypad("3");
		confirm("Comanda: 3\nCliente: Maria Nova");
		assertEquals("Check-in realizado com sucesso!", ShadowToast.getTextOfLatestToast());
		// A successful check-in clears the form.
		assertEquals("", text(portaria, R.id.txtCheckInNome));
		List<Object[]> novo = db.query("SELECT idCliente, cliNome, cliTelefone FROM Cliente WHERE cliCpfCnpj = '98765432100'");
		assertEquals("Maria Nova", novo.get(0)[1]);
		assertEquals("11 5555-0000", novo.get(0)[2]);
		// The comanda's client is the id of the row just registered.
		assertEquals(novo.get(0)[0], comCliente(3));

		// two clients found: picked from the list, into comanda 3 already open, which takes her as its client
		checkIn(portaria, "", "Silva", "");
		MenuClientes menu = openStarted(portaria, MenuClientes.class);
		ListView lvw = menu.findViewById(R.id.lvwClientes);
		assertEquals(2, lvw.getAdapter().getCount());
		// Position 1 is Rita Silva, as the confirmation below shows.
		lvw.performItemClick(null, 1, 0);
		keypad("3");
		confirm("Comanda: 3\nCliente: Rita Silva");
		assertEquals("[[8]]", rowsOf("SELECT comCliente FROM Comanda WHERE comNumero = 3"));
		// Only the two seeded clients and Maria exist. Picking a found client adds no row.
		assertEquals(3, db.query("SELECT idCliente FROM Cliente").size());

		// the date's clock runs while the screen shows
		assertEquals(1, threads("Tempo"));
		// Stopping the screen ends the "Tempo" thread. Restarting starts exactly one again, not a
		// second.
		tela.pause().stop();
		waitUntil(() -> threads("Tempo") == 0);
		tela.restart().resume();
		assertEquals(1, threads("Tempo"));
	}

	private void checkIn(Portaria p, String cpf, String nome, String fone) {
		((TextView) p.findViewById(R.id.txtCheckInCPF)).setText(cpf);
		((TextView) p.findViewById(R.id.txtCheckInNome)).setText(nome);
		((TextView) p.findViewById(R.id.txtCheckInTelefone)).setText(fone);
		p.findViewById(R.id.btnCheckInComanda).performClick();
	}

	private int comCliente(int numero) throws Exception {
		return ((Number) db.query("SELECT comCliente FROM Comanda WHERE comNumero = " + numero).get(0)[0]).intValue();
	}
}
