package solmevia.comandaeletronica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.activities.MenuGrupos;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.uibl.ComandaFacade;

/** What the order tests share: Principal with comandas without tables (mode 2), a comanda taken through btnComanda, the screens it starts. */
public abstract class PedidoBase extends AppTest {

	/** Group 1 'Bebidas': Suco 8.00 and Água 4.00, in stock in company 1. */
	protected static final String PRODUTOS = "INSERT INTO GrupoProduto VALUES (1, 'Bebidas', NULL, 1, 1, 1, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proPedeQuantidade, proGrupoProduto, proPedeValor, proObs, proVende, proPrecoVenda, proPr_Status)"
			+ " VALUES (1, 'Suco', 0, 1, 0, 0, 1, 8.00, 1), (2, 'Água', 0, 1, 0, 0, 1, 4.00, 1);"
			+ "INSERT INTO EmpresaEstoque VALUES (1, 1), (2, 1);";

	protected Principal principal;

	/** Logs in with the rows and opens Principal as Login leaves the app: no table, no order open. */
	protected void abrePrincipal(String rows) throws Exception {
		loggedIn("UPDATE PDV SET pdvTipoComanda = 2;" + rows);
		Global.MesaAtual = new Mesa();
		Principal.mPedidoAberto = false;
		ComandaFacade.ComandaSelecionada = null;
		principal = Robolectric.buildActivity(Principal.class).setup().get();
	}

	/** Comanda button, then the number on the keypad. */
	protected void comanda(String numero) {
		clica(R.id.btnComanda);
		teclado(numero);
	}

	/** Sells a product as the user does: Grupos, the group, the product's button in the grid. */
	protected void vende(String nome) {
		clica(R.id.btnGrupos);
		MenuGrupos grupos = abre(principal, MenuGrupos.class);
		((ListView) grupos.findViewById(R.id.lvwGrupoProduto)).performItemClick(null, 0, 0);
		devolve(principal, grupos);
		GridView grade = principal.findViewById(R.id.gridView1);
		for (int i = 0; i < grade.getAdapter().getCount(); i++) {
			TextView botao = (TextView) grade.getAdapter().getView(i, null, grade);
			if (botao.getText().toString().startsWith(nome)) {
				botao.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("não está na grade: " + nome);
	}

	/** The order list (Venda → ListaPedido) once its items are loaded. */
	protected ListView listaPedido() {
		clica(R.id.btnVenda);
		ListView itens = abre(principal, ListaPedido.class).findViewById(R.id.lvwListaPedido);
		waitUntil(() -> itens.getAdapter() != null);
		return itens;
	}

	/** The description of a row of the order list, as the adapter draws it. */
	protected static TextView linha(ListView itens, int posicao) {
		return itens.getAdapter().getView(posicao, null, itens).findViewById(R.id.lblDescricao);
	}

	/** The rows the query gives, as "[[a, b], [c, d]]". */
	protected String consulta(String sql) throws Exception {
		return Arrays.deepToString(db.query(sql).toArray());
	}

	protected void clica(int id) {
		principal.findViewById(id).performClick();
		idle();
	}

	protected static String texto(Activity tela, int id) {
		return ((TextView) tela.findViewById(id)).getText().toString();
	}

	/** The screen the caller started for a result, built from the intent as Android hands it over (parcelled). */
	protected static <T extends Activity> T abre(Activity quem, Class<T> tela) {
		Intent pedido = shadowOf(quem).getNextStartedActivityForResult().intent;
		assertEquals(tela.getName(), pedido.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(tela, copia(pedido));
		shadowOf(c.get()).setCurrentFocus(new View(c.get())); // VendaComposta reads it
		return c.setup().get();
	}

	/** Hands the finished screen's result (parcelled) back to the screen that started it. */
	protected static void devolve(Activity quem, Activity tela) {
		assertTrue(tela.isFinishing());
		shadowOf(quem).receiveResult(tela.getIntent(), shadowOf(tela).getResultCode(), copia(shadowOf(tela).getResultIntent()));
		idle();
	}

	private static Intent copia(Intent i) {
		if (i == null)
			return null;
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent c = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return c;
	}

	/** Types on the keypad dialog shown last and presses OK. */
	protected static void teclado(String valor) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtInput)).setText(valor);
		d.findViewById(R.id.btnOk).performClick();
		idle();
	}

	/** Presses a button of the question shown last. */
	protected static void responde(int botao) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
		idle();
	}

	protected static void sim() {
		responde(DialogInterface.BUTTON_POSITIVE);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
