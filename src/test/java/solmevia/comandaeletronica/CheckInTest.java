/*
 * Drives reservation check-in from start to finish against a seeded database holding two
 * reservations for today: 100 for Carla Reis with 4 of product 10, and 101 for Pedro Lima with 3.
 * The test lists the reservations, filters them by name and edits 100's quantity and table. It
 * then adds a product from the tablet's consumption profile and links 100 to a new comanda 3,
 * before splitting 101 over new comandas 4 and 5. Each step is checked twice: on screen, and by
 * reading the stored rows through linha. The steps must run in this order, because each one reads
 * rows the earlier steps wrote.
 */
package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

import solmevia.comandaeletronica.activities.CheckIn;
import solmevia.comandaeletronica.activities.ListaReservas;
import solmevia.comandaeletronica.activities.NumericInputBox;
import solmevia.comandaeletronica.activities.PesquisaProdutosReserva;
import solmevia.comandaeletronica.activities.ReservaDividirComandas;
import solmevia.comandaeletronica.activities.ReservaEdit;
import solmevia.comandaeletronica.common.Global;

/** Reservation check-in (profile 2, environment 1 set): list, search, edit a reservation, link it to a comanda or split it over several. */
public class CheckInTest extends AppTest {

	@Test
	public void editsAReservationAndLinksItToOneOrSeveralComandas() throws Exception {
		// Both reservations are stamped with the current time, formatted as a date-time literal
		// for the INSERT below.
		String agora = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		loggedIn("UPDATE PDA SET pdaPerfil = 2, pdaTipoComanda = 2;"
				+ "INSERT INTO Cliente (idCliente, cliNome, cliStatus) VALUES (1, 'Carla Reis', 1), (2, 'Pedro Lima', 1);"
				+ "INSERT INTO Produto (idProduto, proDescricao, proQtMaxPermitida, proPr_Status, proVende, proPrecoVenda)"
				+ " VALUES (10, 'Adulto', 8, 1, 1, 50), (12, 'Infantil', 0, 1, 1, 25);"
				+ "INSERT INTO EmpresaEstoque VALUES (10, 1), (12, 1);"
				+ "INSERT INTO PerfilConsumo VALUES (1); INSERT INTO PerfilConsumoTablet VALUES (1, 1); INSERT INTO PerfilConsumoProduto VALUES (1, 12, null);"
				+ "INSERT INTO OcorrenciaReserva VALUES (100, 1, '" + agora + "', null, 2, null, 0), (101, 2, '" + agora + "', null, 2, null, 0);"
				+ "INSERT INTO OcorrenciaReservaItem (idOcorrenciaReservaItem, oriOcorrenciaReserva, oriProduto, oriValorUnitario, oriQuantidade, oriStatus)"
				+ " VALUES (1000, 100, 10, 50, 4, 0), (1010, 101, 10, 50, 3, 0);");
		// the start reloaded the PDV's environment and kept it in the settings
		assertEquals("Salão", Global.getConfig().DescrAmbienteMarcado);
		CheckIn checkIn = Robolectric.buildActivity(CheckIn.class).setup().get();
		idle();
		ListView reservas = checkIn.findViewById(R.id.lvwListaReservas);
		assertEquals(2, reservas.getAdapter().getCount());
		// Seven is the sum of the two seeded item quantities, 4 for reservation 100 plus 3 for
		// 101.
		assertEquals("Lugares: 7", text(checkIn, R.id.txtTotalLugares));
		// screens nothing opens still open when started directly
		assertEquals(2, ((ListView) Robolectric.buildActivity(ListaReservas.class).setup().get().findViewById(R.id.lvwListaReservas)).getAdapter().getCount());
		// Builds the numeric input screen with no extras, only to prove it opens.
		Robolectric.buildActivity(NumericInputBox.class).setup();

		// searched by name, opened
		((TextView) checkIn.findViewById(R.id.txtPesquisaReserva)).setText("Carla");
		checkIn.findViewById(R.id.btnPesquisarReserva).performClick();
		idle();
		// Only reservation 100, whose client is Carla Reis, matches the search.
		assertEquals(1, reservas.getAdapter().getCount());
		reservas.performItemClick(null, 0, 0);
		ReservaEdit edit = openStarted(checkIn, ReservaEdit.class);
		ListView produtos = edit.findViewById(R.id.lvwEditListaReservasProdutos);
		// Reservation 100 has a single item, row 1000.
		assertEquals(1, produtos.getAdapter().getCount());

		// a quantity beyond the product's maximum (8) is refused; 6 is written
		produtos.performItemClick(null, 0, 0);
		// Nine is over product 10's proQtMaxPermitida of 8, so it is refused and nothing is
		// written.
		keypad("9");
		assertEquals("Quantidade máxima para venda foi excedida!", dialogMessage());
		produtos.performItemClick(null, 0, 0);
		keypad("6");
		// The new quantity goes to oriQuantidadeAjustadaTablet, while the seeded 4 is kept as
		// oriQuantidadeAnterior.
		assertEquals("6.0000 4.0000", linha("SELECT oriQuantidadeAjustadaTablet, oriQuantidadeAnterior FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = 1000"));

		// the table
		edit.findViewById(R.id.btnDescricaoMesa).performClick();
		keypad("7");
		assertEquals("Mesa 7", text(edit, R.id.lblEditMesaReserva));
		// The typed number is stored as the table's text, "Mesa 7", not as a bare number.
		assertEquals("Mesa 7", linha("SELECT oreMesa FROM OcorrenciaReserva WHERE idOcorrenciaReserva = 100"));

		// a product of the tablet's consumption profile
		edit.findViewById(R.id.btnNovoProduto).performClick();
		PesquisaProdutosReserva pesquisa = openStarted(edit, PesquisaProdutosReserva.class);
		ListView lista = pesquisa.findViewById(R.id.lvwProdutosReserva);
		// Only product 12 is in consumption profile 1, which is tied to the tablet, so Adulto is
		// not offered.
		assertEquals(1, lista.getAdapter().getCount());
		lista.performItemClick(null, 0, 0);
		keypad("2");
		returnResult(edit, pesquisa);
		assertEquals(2, produtos.getAdapter().getCount());
		// The added item has no original quantity (0). Its adjusted quantity is the 2 typed, and
		// its unit price is Infantil's proPrecoVenda of 25.
		assertEquals("12 0.0000 2.0000 25.0000", linha("SELECT oriProduto, oriQuantidade, oriQuantidadeAjustadaTablet, oriValorUnitario"
				+ " FROM OcorrenciaReservaItem WHERE oriOcorrenciaReserva = 100 AND idOcorrenciaReservaItem <> 1000"));

		// linked to a new comanda 3: the comanda takes the reservation's items
		edit.findViewById(R.id.btnVincularComanda).performClick();
		keypad("3");
		confirm("Comanda [3] não está aberta, abrir?");
		assertTrue(edit.isFinishing());
		// Eight is the sum of the adjusted quantities, 6 Adulto plus 2 Infantil, not the
		// reservation's original 4.
		assertEquals("100 8.0000", linha("SELECT comOcorrenciaReserva, SUM(copQuantidade) FROM Comanda INNER JOIN ComandaProduto ON copComanda = idComanda"
				+ " WHERE comNumero = 3 GROUP BY comOcorrenciaReserva"));

		// back on the list only Pedro's reservation is pending; split over comandas 4 (1 person) and 5 (2)
		((TextView) checkIn.findViewById(R.id.txtPesquisaReserva)).setText("");
		// The search text is cleared first, so the reload on return is not filtered to "Carla".
		// Only 101 then remains, because 100 is now linked.
		returnResult(checkIn, edit);
		assertEquals(1, reservas.getAdapter().getCount());
		reservas.performItemClick(null, 0, 0);
		edit = openStarted(checkIn, ReservaEdit.class);
		edit.findViewById(R.id.btnVincularVariasComanda).performClick();
		ReservaDividirComandas divide = openStarted(edit, ReservaDividirComandas.class);
		ListView comandas = divide.findViewById(R.id.lvwListaComandasDivididas);
		ListView itens = divide.findViewById(R.id.lvwListaProdutoComandasDivididas);
		// Each pass opens one comanda and gives it part of the single item: k = 0 opens comanda 4
		// with quantity 1, and k = 1 opens comanda 5 with quantity 2.
		for (int k = 0; k < 2; k++) {
			divide.findViewById(R.id.btnAddComanda).performClick();
			keypad(String.valueOf(4 + k));
			confirm("Comanda [" + (4 + k) + "] não está aberta, abrir?");
			comandas.performItemClick(null, 0, 0); // new comandas go at the top
			itens.performItemClick(null, 0, 0);
			keypad(String.valueOf(1 + k));
		}
		assertEquals(2, comandas.getAdapter().getCount());
		divide.findViewById(R.id.btnVincularComandaDivisao).performClick();
		assertTrue(divide.isFinishing());
		assertEquals("4 101 1.0000", linha("SELECT comNumero, comOcorrenciaReserva, copQuantidade FROM Comanda INNER JOIN ComandaProduto ON copComanda = idComanda WHERE comNumero = 4"));
		assertEquals("5 101 2.0000", linha("SELECT comNumero, comOcorrenciaReserva, copQuantidade FROM Comanda INNER JOIN ComandaProduto ON copComanda = idComanda WHERE comNumero = 5"));
		// The split quantities 1 + 2 add up to 3, the item's seeded quantity.
		assertEquals("3.0000", linha("SELECT oriQuantidadeAjustadaTablet FROM OcorrenciaReservaItem WHERE idOcorrenciaReservaItem = 1010"));
	}

	/** The first row of the query, its values joined by spaces. */
	private String linha(String sql) throws Exception {
		// Each value is appended through StringBuilder.append(Object), so a SQL NULL shows as
		// "null". Values are separated by single spaces.
		StringBuilder sb = new StringBuilder();
		for (Object v : db.query(sql).get(0))
			sb.append(sb.length() > 0 ? " " : "").append(v);
		return sb.toString();
	}
}
