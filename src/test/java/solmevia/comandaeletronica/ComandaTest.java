/*
 * Covers how Principal picks a comanda. In mode 2 the number is typed: an open comanda binds, a
 * blocked one is refused with its block reason, and an unknown one is offered for opening, after
 * which the client name and head count are asked. In mode 0 the table is chosen first and
 * ListaComandas lists that table's comandas or opens a new one. A last test renders ListaComandas
 * rows on a large screen and reuses a row drawn for one comanda to show another.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.activities.ListaComandas;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.uibl.ComandaFacade;

/** The typed comanda (mode 2) and a table's comandas in ListaComandas (mode 0). */
public class ComandaTest extends AppTest {

	@Test
	public void mode2BindsATypedComandaOrOpensANewOne() throws Exception {
		// Comanda 3 is open (status 0). Comanda 5 has status 3 and block reason 1, whose
		// description appears in the refusal message.
		loggedIn("UPDATE PDA SET pdaTipoComanda = 2, pdaComandaVincCliente = 1; UPDATE Parametro SET parPedirPessoas = 1;"
				+ "INSERT INTO ParametroEmpresa VALUES (82, 1, '1'); INSERT INTO MotivoBloq VALUES (1, 'Cartão 100% perdido');"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura, comMotivoBloq) VALUES"
				+ " (7, 3, 1, 0, NOW(), NULL), (8, 5, 1, 3, NOW(), 1);");
		openPrincipal();
		click(R.id.btnComanda);
		keypad("3");
		assertEquals("3", text(principal, R.id.lblNoComanda));
		click(R.id.btnComanda);
		keypad("5");
		assertEquals("Comanda [5] bloqueada: Cartão 100% perdido", dialogMessage());
		click(R.id.btnComanda);
		keypad("4");
		assertEquals("Comanda [4] não está aberta, abrir?", dialogMessage());
		// The first positive answer opens comanda 4, the second confirms the client name typed
		// into the dialog, and the keypad then gives the number of people.
		answer(DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Bia");
		answer(DialogInterface.BUTTON_POSITIVE);
		keypad("2");
		assertEquals("4", text(principal, R.id.lblNoComanda));
		assertEquals("Bia", text(principal, R.id.lblNome));
		assertEquals(2, Global.MesaAtual.getComanda().NumeroPessoas);
	}

	@Test
	public void mode0PicksATablesComandaOrStartsANewOne() throws Exception {
		loggedIn("UPDATE Mesas SET mesStatus = 1;"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura) VALUES"
				+ " (7, 3, 1, 0, NOW()), (8, 4, 1, 0, NOW()), (9, 2, 2, 0, NOW());");
		openPrincipal();
		click(R.id.btnMesa);
		keypad("1");
		ListaComandas lista = openStarted(principal, ListaComandas.class);
		assertEquals("Mesa 1", text(lista, R.id.lblMesaCaption));
		ListView comandas = lista.findViewById(R.id.lvwListaComandas);
		// Only comandas 3 and 4 belong to table 1; comanda 2 is on table 2.
		assertEquals(2, comandas.getCount());
		// Position 1 is comanda 3, because the list shows 4 before 3.
		comandas.performItemClick(null, 1, 0);
		returnResult(principal, lista);
		assertEquals("3", text(principal, R.id.lblNoComanda));

		click(R.id.btnComanda);
		lista = openStarted(principal, ListaComandas.class);
		lista.findViewById(R.id.btnNovaComanda).performClick();
		idle();
		keypad("2");
		// Comanda 2 is already open on table 2, so it cannot be started on table 1.
		assertEquals("Comanda [2] já está aberta em outra mesa!", dialogMessage());
		lista.findViewById(R.id.btnNovaComanda).performClick();
		idle();
		keypad("5");
		returnResult(principal, lista);
		assertEquals("5", text(principal, R.id.lblNoComanda));
	}

	/** On a tablet (large screen), a row drawn for a comanda without a client and reused for one with a client shows the name. */
	@Test
	@Config(qualifiers = "large")
	public void aReusedRowShowsTheClientsName() throws Exception {
		loggedIn("UPDATE Mesas SET mesStatus = 1;"
				+ "INSERT INTO Comanda (idComanda, comNumero, comMesa, comStatus, comAbertura, comNomeCliente) VALUES"
				+ " (7, 3, 1, 0, NOW(), NULL), (8, 4, 1, 0, NOW(), 'Bia');");
		// Sets the current table directly, without going through Principal, so the list can be
		// built on its own for table 1.
		Global.MesaAtual = new Mesa();
		ComandaFacade.IdMesa = 1;
		ListView comandas = Robolectric.buildActivity(ListaComandas.class).setup().get().findViewById(R.id.lvwListaComandas);
		// Draws the row for comanda 3, which has no client, and then passes it as the recycled
		// view for position 0, comanda 4 of Bia.
		View linha = comandas.getAdapter().getView(1, null, comandas); // comanda 3, listed after 4
		TextView nome = comandas.getAdapter().getView(0, linha, comandas).findViewById(R.id.lblNome);
		// Measuring with unspecified size shows whether the name view takes any height after
		// reuse.
		linha.measure(0, 0);
		assertEquals("Bia", nome.getText().toString());
		assertEquals(View.VISIBLE, nome.getVisibility());
		assertTrue(nome.getMeasuredHeight() > 0);
	}
}
