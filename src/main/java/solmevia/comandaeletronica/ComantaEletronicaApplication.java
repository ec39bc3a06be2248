/*
 * Android Application subclass whose onCreate only runs the platform's default startup work.
 */
package solmevia.comandaeletronica;

import android.app.Application;

public class ComantaEletronicaApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
