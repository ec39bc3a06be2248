/*
 * Startup screen that shows a wait dialog and then, on a background thread, sets the shared
 * contexts, loads the config, connects to the database and runs Global.Inicializa. Results come
 * back through a main-thread Handler, which tells three message kinds apart. An Exception in obj
 * offers the config screen or quits, a what of 2 with a String updates the wait text, and anything
 * else opens Login and finishes this activity. The screen size class is stored in Global before
 * the thread starts.
 */
package solmevia.comandaeletronica.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.CoreDB;

public class Inicio extends BaseActivity {
	protected Context _context;

	/**
	 * Created while the activity is being constructed on the main thread, so the no-arg
	 * constructor binds it to the main looper and handleMessage can touch dialogs and start
	 * activities. The Exception check comes first because error messages keep what at 0, the same
	 * value the success path sends.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.obj != null && msg.obj instanceof Exception) {
				Dialogs.FechaAguarde();
				String error = ((Exception) msg.obj).getMessage();
				Logger.Error(error);
				Toast.makeText(Inicio.this, error, Toast.LENGTH_SHORT).show();
				Dialogs.MostraPergunta(Inicio.this, error + "\nAbrir a tela de configuração?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									Global.VibraTecla();
									Intent myIntent = new Intent(Inicio.this, ConfigEdit.class);
									Inicio.this.startActivityForResult(myIntent, 0);
									Inicio.this.finish();
								} else {
									// Any button other than the positive one closes this screen,
									// and System.exit(0) then ends the whole process.
									Inicio.this.finish();
									System.exit(0);
								}
							}
						});
			} else if (msg != null && msg.what == 2 && msg.obj != null && msg.obj instanceof String) {
				// Notificação da thread de inicialização
				Logger.Write(msg.obj.toString());
				Dialogs.MostraAguarde(Inicio.this._context, msg.obj.toString());
			} else {
				// Reached by the empty message (what 0, obj null) that the worker sends after a
				// successful startup.
				CoreDB cDB = new CoreDB();
				cDB.SetInfoTablet();

				Logger.Write("Apresentando login...");
				Intent myIntent = new Intent(Inicio.this, Login.class);
				Inicio.this.startActivityForResult(myIntent, 0);

				Dialogs.FechaAguarde();
				Logger.Write("Finalizando APP...");
				Inicio.this.finish();
			}
		}
	};

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inicio);
		
		this._context = this;
		Global.GravarLog = true;
		Logger.Write("***** Iniciando aplicativo *****");
		
		// Keeps only the size bits of screenLayout, which gives 0 (undefined) up to 4 (xlarge); a
		// large screen, for example, logs 3.
		Global.LayoutScreen = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		Logger.Write("\tLayoutScreen: " + Global.LayoutScreen);
		
		Dialogs.MostraAguarde(this, "Conectando com o Banco de Dados...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Global.AppContext = Inicio.this.getApplicationContext();
					Global.PrincipalContext = Inicio.this._context;
					Global.WifiLock();
					
					Logger.Write("Carregando configurações...");
					Global.getConfig();
					
					Global.InicializaSerialDispositivo();
					
					Logger.Write("Conectando a banco de dados...");
					Global.getDB().Conecta(true);
					Logger.Write("Conectado!");
					
					Logger.Write("Carregando configurações do banco de dados...");
					// An Excecao from here is rethrown with a connection-error prefix. Other
					// exceptions reach the outer catch with their own message.
					try {
						Global.Inicializa(Inicio.this.handler);
					}catch(Excecao ex) {
						throw new Exception("Não foi possível conectar com o servidor: " + ex.getMessage());
					}
					Logger.Write("Carregou configurações. Inicializando...");
					
					Logger.Write("\tEmpresa..............: " + Global.Empresa);
					Logger.Write("\tID PDA...............: " + Global.IdPDA);
					Logger.Write("\tTipo Controle Comanda: " + Global.TipoComanda);
					Logger.Write("\tPede Mesa............: " + Global.PedeMesa);
					Logger.Write("\tPedir Pessoas........: " + Global.PedirPessoas);
					
					// Avisa o handler para abrir a tela de login
					Inicio.this.handler.sendEmptyMessage(0);
					
					Dialogs.FechaAguarde();
				} catch (Exception err) {
					// Any failure is wrapped in a Message so the handler's Exception branch shows
					// it on the UI thread.
					Message msg = new Message();
					msg.obj = err;

					Inicio.this.handler.sendMessage(msg);
				}
			}
		}).start();
	}
}
