package solmevia.comandaeletronica;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import solmevia.comandaeletronica.common.ConfigData;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Serializer;
import sqlserver.SqlServerStub;

/** What the app's tests share: settings written as ConfigEdit saves them, and waiting on the app's threads. */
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

	/** The SQL Server stand-in this test talks to, when it started one. */
	protected SqlServerStub db;

	/** Starts the SQL Server stand-in with BASE and the test's own rows, and points the settings at it. */
	protected void startDb(String rows) throws Exception {
		db = SqlServerStub.start(0);
		db.execute(BASE + rows);
		pointSettingsAt(db.getPort());
	}

	/** Global as Inicio and Login leave it: connected, settings and caches loaded, operator 1 logged in. */
	protected void loggedIn(String rows) throws Exception {
		startDb(rows);
		Global.PrincipalContext = RuntimeEnvironment.getApplication();
		Global.getDB().Conecta(true);
		Global.Inicializa(new android.os.Handler(Looper.getMainLooper()));
		Global.OperadorAtual = 1;
		Global.OperadorVendedor = 1;
		Global.OperadorPrivilegio = 9;
		Global.InitializeLicenseValidator();
	}

	@After
	public void stopDb() throws Exception {
		Global.getDB().FechaConexao();
		if (db != null) db.stop();
	}

	/** Writes the settings as ConfigEdit saves them, pointing the database and the licence server at this machine. */
	protected static void pointSettingsAt(int dbPort) {
		Global.AppContext = RuntimeEnvironment.getApplication();
		ConfigData cd = new ConfigData();
		cd.StringConexaoSqlServerServer = "127.0.0.1";
		cd.PortNumber = String.valueOf(dbPort);
		cd.ServidorLicencas = "127.0.0.1";
		new Serializer().Grava2(cd);
		Global.ReloadConfig();
	}

	/** A port on this machine where nothing listens. */
	protected static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Runs the main looper until the condition holds (the app's worker threads post back to it). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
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
		return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
	}
}
