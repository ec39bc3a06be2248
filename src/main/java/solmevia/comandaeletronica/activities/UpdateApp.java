/*
 * Shows the installed version and, on request, looks for a fixed-name update package in the public
 * Download folder. When the package is there, it shows the package's version and hands the file to
 * the system installer through an ACTION_VIEW intent. A missing file or any failure is reported in
 * a dialog, and the screen stays open.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;

import java.io.File;

/**
 * Update screen: shows the installed version; "check" looks for the update package
 * ComandaEletronica.apk in the device's Download folder, shows its version and hands it to the
 * system's package installer.
 */
public class UpdateApp extends BaseActivity {
	/**
	 * The update is only found under this exact name in the Download folder.
	 */
	private static final String ARQUIVO_ATUALIZACAO = "ComandaEletronica.apk";

	private TextView lblApkVersao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateapp);

		TextView tvInstallVersion = (TextView) findViewById(R.id.tvInstallVersion);
		tvInstallVersion.setText(Global.GetAppVersion());

		lblApkVersao = (TextView) findViewById(R.id.lblApkVersao);

		Button btnCheckUpdates = (Button) findViewById(R.id.btnCheckUpdates);
		btnCheckUpdates.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				UpdateApp.this.VerificaAtualizacao();
			}
		});

		Button btnApkCancelar = (Button) findViewById(R.id.btnApkCancelar);
		btnApkCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.VibraTecla();
				UpdateApp.this.finish();
			}
		});
	}

	private void VerificaAtualizacao() {
		try {
			File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ARQUIVO_ATUALIZACAO);
			if (!apk.exists()) {
				// Clears the version shown by an earlier check, so it does not stay on screen once
				// the file is gone.
				lblApkVersao.setText("");
				Dialogs.MostraMensagem(this, "Nenhuma atualização encontrada: o arquivo " + ARQUIVO_ATUALIZACAO + " não está na pasta Download.");
				return;
			}

			// The version is shown when the package can be read; the installer checks the rest.
			PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
			// getPackageArchiveInfo gives null when the file cannot be read as a package. The
			// label is then left blank, and the installer is still started.
			lblApkVersao.setText(info != null ? info.versionName : "");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The Android package MIME type is what lets the system route this intent to its
			// package installer.
			intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			// Any failure here, such as no app handling the install intent, shows the error
			// dialog.
			Dialogs.MostraMensagemErro(this, e);
		}
	}
}
