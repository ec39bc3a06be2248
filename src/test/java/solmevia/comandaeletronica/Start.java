package solmevia.comandaeletronica;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import solmevia.comandaeletronica.activities.Inicio;
import solmevia.comandaeletronica.activities.Login;
import solmevia.comandaeletronica.services.LicenseMonitorService;
import stubs.license.ServidorLicencas;

/**
 * The README's start command, not a test of the suite (its name has no "Test"): starts the SQL Server
 * stand-in with the demo data and the licence stand-in on 127.0.0.1:20333, points the settings at them,
 * runs the app from Inicio under Robolectric until Login shows, prints Login and saves a picture of it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	/**
	 * Run on its own, not picked up by the suite's name pattern.
	 */
	@Test
	public void start() throws Exception {
		// surefire sends the test's System.out to a report file: the screen goes to the console's stderr
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.err), true, "UTF-8");
		startDemoDb();
		// Digits only, e.g. '98.765.432/0001-10' gives '98765432000110'.
		String cnpj = db.query("SELECT empCNPJ FROM Empresa").get(0)[0].toString().replaceAll("\\D", "");
		ServidorLicencas licencas = ServidorLicencas.start("127.0.0.1", ServidorLicencas.PORTA, cnpj);
		// Stays null until the service is built, so the finally destroys only what was created.
		ServiceController<LicenseMonitorService> servico = null;
		try {
			out.println("SQL Server stand-in (demo data) on 127.0.0.1:" + db.getPort()
					+ ", licence stand-in (always refuses) on 127.0.0.1:" + licencas.getPort());

			Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
			Intent[] next = new Intent[1];
			// A one-element array holds the intent, because the lambda cannot assign a local
			// variable.
			waitUntil(() -> (next[0] = shadowOf(inicio).getNextStartedActivity()) != null);
			// visible() lays out the views so they have a size to draw into.
			Login login = Robolectric.buildActivity(Login.class, next[0]).setup().visible().get();

			// Login started the licence service; the host creates it as Android would
			Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// Robolectric only records a started service. Here it is created and given a start
			// command with flags 0 and start id 1.
			servico = Robolectric.buildService(LicenseMonitorService.class, start).create().startCommand(0, 1);
			out.println("Licence stand-in got: " + licencas.proximoRegistro(20000));
			waitUntil(() -> LicenseMonitorService.getLicenseToken() != null);
			out.println("Licence service's token: " + LicenseMonitorService.getLicenseToken().getMessage());

			View tela = login.getWindow().getDecorView();
			out.println("Screen: " + login.getClass().getName());
			textos(tela, out);
			// The bitmap has the decor view's size. Real drawing needs the NATIVE graphics mode
			// set on the class.
			Bitmap bmp = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
			tela.draw(new Canvas(bmp));
			File png = new File("target/login.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream f = new FileOutputStream(png)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
			}
			out.println("Picture: " + png.getAbsolutePath());
		} finally {
			if (servico != null) servico.destroy();
			licencas.stop();
		}
	}

	private static void textos(View v, PrintStream out) {
		// Hidden views and everything under them are skipped.
		if (!v.isShown()) return;
		// EditText is tested first because it is also a TextView. Brackets mark input fields.
		if (v instanceof EditText) out.println("  [" + ((EditText) v).getText() + "]");
		else if (v instanceof TextView) out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				textos(((ViewGroup) v).getChildAt(i), out);
	}
}
