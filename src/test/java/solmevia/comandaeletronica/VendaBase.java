package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.MenuGrupos;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.Mesa;

/** What the selling tests share: Principal in mode 2 (comanda only) with comanda 5 opened through btnComanda, and the screens it starts. */
public abstract class VendaBase extends AppTest {

	/** Group 10 'Lanches' of environment 1; products are added with PRODUTO and get stock in company 1. */
	protected static final String GRUPO = "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpVende, grpStatus) VALUES (10, 'Lanches', 1, 1);"
			+ "INSERT INTO GrupoProdutoAmbiente VALUES (10, 1);";
	protected static final String PRODUTO = "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPr_Status, proVende,"
			+ " proPedeQuantidade, proPermiteFracao, proPedeValor, proObs, proComposicao, proMontagem) VALUES ";

	protected Principal principal;

	/** Logs in with the rows, opens Principal and opens comanda 5 as the user does: btnComanda, the number, "Sim". */
	protected void comComanda(String rows) throws Exception {
		loggedIn("UPDATE PDA SET pdaTipoComanda = 2;" + rows + "INSERT INTO EmpresaEstoque SELECT idProduto, 1 FROM Produto;");
		Global.MesaAtual = new Mesa(); // as the app starts: no table, no order open
		Principal.mPedidoAberto = false;
		principal = Robolectric.buildActivity(Principal.class).setup().get();
		principal.findViewById(R.id.btnComanda).performClick();
		teclado("5");
		assertEquals("Comanda [5] não está aberta, abrir?", dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(5, Global.MesaAtual.getComanda().no_comanda);
	}

	/** btnGrupos, then the group at that position of MenuGrupos: its products fill Principal's grid. */
	protected void grupo(int posicao) {
		principal.findViewById(R.id.btnGrupos).performClick();
		MenuGrupos menu = abre(principal, MenuGrupos.class);
		((ListView) menu.findViewById(R.id.lvwGrupoProduto)).performItemClick(null, posicao, 0);
		devolve(principal, menu);
	}

	/** Taps the grid's button (the adapter's own view) showing that name, with or without its price. */
	protected static void toca(AdapterView<?> grid, String nome) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView b = (TextView) grid.getAdapter().getView(i, null, grid);
			if (b.getText().toString().equals(nome) || b.getText().toString().startsWith(nome + " [")) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("não está na grade: " + nome);
	}

	/** The screen the caller started for a result, built from the intent as Android hands it over (parcelled). */
	protected static <T extends Activity> T abre(Activity caller, Class<T> tela) {
		Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(tela.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(tela, copia(i));
		shadowOf(c.get()).setCurrentFocus(new View(c.get()));
		return c.setup().get();
	}

	/** Hands the finished screen's result (parcelled) back to the screen that started it. */
	protected static void devolve(Activity caller, Activity tela) {
		assertTrue(tela.isFinishing());
		shadowOf(caller).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), copia(shadowOf(tela).getResultIntent()));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static Intent copia(Intent i) {
		if (i == null) return null;
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent c = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return c;
	}

	/** Types on the keypad dialog shown last and presses OK. */
	protected static void teclado(String texto) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtInput)).setText(texto);
		d.findViewById(R.id.btnOk).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The comanda's items as "name quantity x unit - discount", none saved yet. */
	protected static List<String> itens() {
		List<String> l = new ArrayList<>();
		for (ComandaProduto cp : Global.MesaAtual.getComanda().getPedidos()) {
			assertFalse(cp.GravadoNoDB);
			l.add(String.format(Locale.ROOT, "%s %.3f x %.2f - %.2f", cp.getProdutoPedido().Nome, cp.quantidade, cp.getValorUnitario(), cp.getValorDesconto()));
		}
		return l;
	}
}
