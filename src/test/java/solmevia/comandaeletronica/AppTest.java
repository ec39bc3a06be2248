package solmevia.comandaeletronica;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import solmevia.comandaeletronica.activities.ListaPedido;
import solmevia.comandaeletronica.activities.MenuGrupos;
import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Serializer;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.uibl.ComandaFacade;
import sqlserver.SqlServerStub;

/**
 * What the app's tests share: settings written as ConfigEdit saves them, waiting on the app's threads, and the
 * user's steps: Principal as Login opens it, its buttons and menu, the keypad and the questions, the screens started
 * for a result, and selling on a comanda.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The back office's rows every test starts from: company 1, PDV 1, tablet 1 (profile 0), operator 1 (password 1234), tables 1 and 2. */
	protected static final String BASE =
			"INSERT INTO Empresa VALUES (1, '12.345.678/0001-90', '06:00', '23:59');"
			+ "INSERT INTO Ambiente VALUES (1, 'Salão');"
			+ "INSERT INTO PDV VALUES (1, 1, 1, 0, 1, 0, 0, 0, 0);"
			+ "INSERT INTO PDA (idPDA, pdaPDV, pdaPerfil, pdaLeitorCodBar, pdaLeitorMag, pdaEmpresa) VALUES (1, 1, 0, 0, 0, 1);"
			+ "INSERT INTO Parametro VALUES (0, 0, 1, 0, 0, 0, 0, 1, 6);"
			+ "INSERT INTO operador VALUES (1, 'Ana', '81dc9bdb52d04dc20036dbd8313ed055', 1, 9);"
			+ "INSERT INTO Mesas (idMesa, mesNumero, mesDescricao, mesStatus, mesSituacao, mesTele, mesOperacao, mesAmbiente, mesEmpresa)"
			+ " VALUES (1, 1, 'Mesa 1', 0, 1, 0, 0, 1, 1), (2, 2, 'Mesa 2', 0, 1, 0, 0, 1, 1);";

	/** Group 10 'Lanches' of environment 1; its products are added with PRODUTO. */
	protected static final String LANCHES = "INSERT INTO GrupoProduto (idGrupoProduto, grpDescricao, grpVende, grpStatus) VALUES (10, 'Lanches', 1, 1);"
			+ "INSERT INTO GrupoProdutoAmbiente VALUES (10, 1);";
	/**
	 * Ends with VALUES, so each test appends its own tuples in exactly this column order.
	 */
	protected static final String PRODUTO = "INSERT INTO Produto (idProduto, proDescricao, proGrupoProduto, proPrecoVenda, proPr_Status, proVende,"
			+ " proPedeQuantidade, proPermiteFracao, proPedeValor, proObs, proComposicao, proMontagem) VALUES ";
	/** Group 1 'Bebidas': Suco 8.00 and Água 4.00, in stock in company 1. */
	protected static final String BEBIDAS = "INSERT INTO GrupoProduto VALUES (1, 'Bebidas', NULL, 1, 1, 1, 1);"
			+ "INSERT INTO Produto (idProduto, proDescricao, proPedeQuantidade, proGrupoProduto, proPedeValor, proObs, proVende, proPrecoVenda, proPr_Status)"
			+ " VALUES (1, 'Suco', 0, 1, 0, 0, 1, 8.00, 1), (2, 'Água', 0, 1, 0, 0, 1, 4.00, 1);"
			+ "INSERT INTO EmpresaEstoque VALUES (1, 1), (2, 1);";

	/** The SQL Server stand-in this test talks to, when it started one. */
	protected SqlServerStub db;

	/** The Principal openPrincipal opened. */
	protected Principal principal;

	/** Starts the SQL Server stand-in with BASE and the test's own rows, and points the settings at it. */
	protected void startDb(String rows) throws Exception {
		// BASE goes first because the test's rows refer to its company, environment and tables.
		startDbWith(BASE + rows);
	}

	private void startDbWith(String sql) throws Exception {
		db = SqlServerStub.start(0);
		db.execute(sql);
		// The settings take the port from db.getPort(), so they always match the running server.
		pointSettingsAt(db.getPort());
	}

	/** Global as Inicio and Login leave it: connected, settings and caches loaded, operator 1 logged in. */
	protected void loggedIn(String rows) throws Exception {
		startDb(rows);
		logIn();
	}

	/** Starts the SQL Server stand-in with the start command's demo rows (stubs/sqlserver/sqlserver/demo.sql) alone, and points the settings at it. */
	protected void startDemoDb() throws Exception {
		startDbWith(new String(SqlServerStub.class.getResourceAsStream("/sqlserver/demo.sql").readAllBytes(), StandardCharsets.UTF_8));
	}

	/** As loggedIn, on the demo rows alone. */
	protected void loggedInOnTheDemo() throws Exception {
		startDemoDb();
		logIn();
	}

	private void logIn() throws Exception {
		// Steps in the order Inicio and Login take them: context, connection, then Inicializa
		// loading settings and caches from the rows just inserted.
		Global.PrincipalContext = RuntimeEnvironment.getApplication();
		Global.getDB().Conecta(true);
		Global.Inicializa(new android.os.Handler(Looper.getMainLooper()));
		// Operator 1 with privilege 9 matches BASE's operador row.
		Global.OperadorAtual = 1;
		Global.OperadorVendedor = 1;
		Global.OperadorPrivilegio = 9;
		Global.InitializeLicenseValidator();
	}

	@After
	public void stopDb() throws Exception {
		// Runs after every test. The connection closes before the server stops, and db is null
		// when the test started no server.
		Global.getDB().FechaConexao();
		if (db != null) db.stop();
	}

	/** Writes the settings as ConfigEdit saves them, pointing the database and the licence server at this machine. */
	protected static void pointSettingsAt(int dbPort) {
		Global.AppContext = RuntimeEnvironment.getApplication();
		ConfigData cd = new ConfigData();
		// The database and the licence server both point at this machine.
		cd.StringConexaoSqlServerServer = "127.0.0.1";
		cd.PortNumber = String.valueOf(dbPort);
		cd.ServidorLicencas = "127.0.0.1";
		new Serializer().Grava2(cd);
		Global.ReloadConfig();
	}

	/** A port on this machine where nothing listens. */
	protected static int freePort() throws Exception {
		// Bound to port 0, the system picks a free port. The socket closes on return, so nothing
		// listens there afterwards.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs what is due on the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many live threads have a name that starts with that prefix. */
	protected static long threads(String prefix) {
		// Only live threads count, so one that has ended no longer adds to the total.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().startsWith(prefix)).count();
	}

	/** Runs the main looper until the condition holds (the app's worker threads post back to it). */
	protected static void waitUntil(BooleanSupplier condition) {
		// Gives up after 20 seconds, polling every 20 ms. A time-out fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		fail("timed out waiting");
	}

	/** The message of the dialog shown last, "" when none. */
	protected static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// "" both when no dialog has been shown and when the last one has no message.
		return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
	}

	/** Presses a button of the question or message shown last. */
	protected static void answer(int button) {
		// Only AlertDialogs are seen here; the keypad is a plain Dialog and is reached through
		// keypad().
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Checks the question shown last and answers it with its positive button. */
	protected static void confirm(String question) {
		assertEquals(question, dialogMessage());
		answer(BUTTON_POSITIVE);
	}

	/** Types on the app's keypad dialog (common/InputBoxDialog) shown last and presses OK. */
	protected static void keypad(String number) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txtInput)).setText(number);
		d.findViewById(R.id.btnOk).performClick();
		idle();
	}

	/** Checks the keypad dialog's question, then types the answer and presses OK. */
	protected static void keypad(String question, String number) {
		// The keypad shows its question as the dialog's title, not as a message.
		assertEquals(question, shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		keypad(number);
	}

	/** The text the screen's view with that id shows. */
	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Opens Principal as Login leaves the app: no table chosen, no order open. */
	protected void openPrincipal() {
		// These are static and outlive a test in the same JVM, so they are reset before every
		// Principal.
		Global.MesaAtual = new Mesa();
		Principal.mPedidoAberto = false;
		ComandaFacade.ComandaSelecionada = null;
		principal = Robolectric.buildActivity(Principal.class).setup().get();
	}

	/** Clicks Principal's view with that id. */
	protected void click(int id) {
		principal.findViewById(id).performClick();
		idle();
	}

	/** Opens Principal's options menu and picks the item with that title. */
	protected void choose(String title) {
		// Opened first so the shadow has a built menu to search.
		principal.openOptionsMenu();
		Menu menu = shadowOf(principal).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
				return;
			}
		throw new AssertionError("no menu item " + title);
	}

	/** The screen the caller started for a result, built from the intent as Android hands it over (parcelled). */
	protected static <T extends Activity> T openStarted(Activity caller, Class<T> screen) {
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// If nothing was started, the failure shows the last dialog's message, usually the app's
		// reason.
		assertNotNull(dialogMessage(), started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Going through a Parcel makes extras travel as on a device, so one that cannot be
		// parcelled fails here.
		ActivityController<T> c = Robolectric.buildActivity(screen, parcelled(started.intent));
		shadowOf(c.get()).setCurrentFocus(new View(c.get())); // VendaComposta reads it
		return c.setup().get();
	}

	/** Hands the finished screen's result (parcelled) back to the screen that started it. */
	protected static void returnResult(Activity caller, Activity screen) {
		assertTrue(screen.isFinishing());
		// The screen's own intent identifies the request, so the caller gets back the request code
		// it started with.
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), parcelled(shadowOf(screen).getResultIntent()));
		idle();
	}

	/** Answers the barcode scan the caller started (the zxing integrator's request) with the text read. */
	protected static void answerScan(Activity caller, String read) {
		IntentForResult scan = shadowOf(caller).getNextStartedActivityForResult();
		// Fails if the next screen started is not the scan.
		assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
		shadowOf(caller).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", read));
		idle();
	}

	private static Intent parcelled(Intent i) {
		// A screen finished without result data passes null, as Android does.
		if (i == null) return null;
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewound so the read starts where writing began.
		p.setDataPosition(0);
		Intent c = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return c;
	}

	/** Logs in with the PDV in mode 2 (comandas without tables) and the rows, and opens Principal. */
	protected void openPrincipalInComandaMode(String rows) throws Exception {
		// Runs after BASE, because startDb prepends it, so the UPDATE finds the PDV row.
		loggedIn("UPDATE PDV SET pdvTipoComanda = 2;" + rows);
		openPrincipal();
	}

	/** Logs in with the tablet in mode 2, the rows and every product in stock, opens Principal and opens comanda 5 as the user does. */
	protected void loggedInWithNewComanda(String rows) throws Exception {
		// The stock insert comes last, so products added by the test's rows are covered too.
		loggedIn("UPDATE PDA SET pdaTipoComanda = 2;" + rows + "INSERT INTO EmpresaEstoque SELECT idProduto, 1 FROM Produto;");
		openPrincipal();
		typeComanda("5");
		// Opening an unknown number asks first; the positive answer opens it.
		confirm("Comanda [5] não está aberta, abrir?");
		assertEquals(5, Global.MesaAtual.getComanda().no_comanda);
	}

	/** Comanda button, then the number on the keypad. */
	protected void typeComanda(String number) {
		click(R.id.btnComanda);
		keypad(number);
	}

	/** Grupos, then the group at that position of MenuGrupos: its products fill Principal's grid. */
	protected void openGroup(int position) {
		click(R.id.btnGrupos);
		MenuGrupos menu = openStarted(principal, MenuGrupos.class);
		((AdapterView<?>) menu.findViewById(R.id.lvwGrupoProduto)).performItemClick(null, position, 0); // a grid on a tablet
		returnResult(principal, menu);
	}

	/** Taps the grid's button (the adapter's own view) showing that name, with or without its price. */
	protected static void tap(AdapterView<?> grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A fresh view per position, so buttons scrolled out of the grid are found too, each
			// with the adapter's own click listener.
			TextView b = (TextView) grid.getAdapter().getView(i, null, grid);
			// An exact name, or the name followed by " [" and the price. So "Suco" matches "Suco
			// [8,00]" but not "Suco Laranja".
			if (b.getText().toString().equals(name) || b.getText().toString().startsWith(name + " [")) {
				b.performClick();
				return;
			}
		}
		throw new AssertionError("não está na grade: " + name);
	}

	/** Sells a product of the first group as the user does: Grupos, the group, the product's button in the grid. */
	protected void sell(String name) {
		openGroup(0);
		tap((GridView) principal.findViewById(R.id.gridView1), name);
		idle();
	}

	/** The comanda's items as "name quantity x unit - discount", none saved yet. */
	protected static List<String> unsavedItems() {
		List<String> l = new ArrayList<>();
		for (ComandaProduto cp : Global.MesaAtual.getComanda().getPedidos()) {
			// Fails as soon as any item has already been saved.
			assertFalse(cp.GravadoNoDB);
			// Locale.ROOT keeps the decimal point, e.g. "Suco 1.000 x 8.00 - 0.00" for one juice
			// at 8 with no discount.
			l.add(String.format(Locale.ROOT, "%s %.3f x %.2f - %.2f", cp.getProdutoPedido().Nome, cp.quantidade, cp.getValorUnitario(), cp.getValorDesconto()));
		}
		return l;
	}

	/** The order list (Venda → ListaPedido) once its items are loaded. */
	protected ListView orderList() {
		click(R.id.btnVenda);
		ListView items = openStarted(principal, ListaPedido.class).findViewById(R.id.lvwListaPedido);
		// ListaPedido sets the adapter from a worker thread that posts back, so the test waits for
		// it.
		waitUntil(() -> items.getAdapter() != null);
		return items;
	}

	/** The description of a row of the order list, as the adapter draws it. */
	protected static TextView orderRow(ListView items, int position) {
		return items.getAdapter().getView(position, null, items).findViewById(R.id.lblDescricao);
	}

	/** The rows the query gives, as "[[a, b], [c, d]]". */
	protected String rowsOf(String sql) throws Exception {
		// deepToString prints nested rows, e.g. two rows of two columns as "[[1, 2], [3, 4]]".
		return Arrays.deepToString(db.query(sql).toArray());
	}
}
