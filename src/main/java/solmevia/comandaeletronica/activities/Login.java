/*
 * Logs an operator in against the local operator table, then opens the screen that matches
 * Global.Perfil. The login button shows a wait dialog and runs the check on a new thread. Each
 * outcome is posted to handler, which runs on the thread the activity was created on. Message 0
 * shows an error text, 2 starts the licence step, and 1 opens the next screen and finishes this
 * one. An on-screen digit pad types into whichever field last got focus, while the system keyboard
 * is kept hidden.
 */
package solmevia.comandaeletronica.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.LicenseOld;
import solmevia.comandaeletronica.services.ConfigLicenseMonitor;
import solmevia.comandaeletronica.services.LicenseMonitorService;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Login extends BaseActivity {
	/**
	 * Port handed to the licence monitor service together with the configured licence server
	 * address.
	 */
	private static final int SERVERPORT = 20333;
	
	EditText txtNome, txtSenha, txtInputBox;
	TextView lblIdTablet;
	TextView lblVrAppLogin;
	TextView lblIPTablet;
	TextView lblIPServidor;
	TextView lblAmbiente;
	View layoutAmbiente;
	private boolean connectedGO;
	LicenseOld myLicenseOld = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(solmevia.comandaeletronica.R.layout.login);
		/// Inicia Serviço de Validacao de Licencas
		LicenseMonitorService.actionStart(this.getBaseContext(), new ConfigLicenseMonitor(Global.getConfig().ServidorLicencas, SERVERPORT, 5000, Global.getConfig().IdPDA, Global.CNPJ));
		
		txtNome = (EditText) findViewById(solmevia.comandaeletronica.R.id.txtLogin);
		txtSenha = (EditText) findViewById(solmevia.comandaeletronica.R.id.txtSenha);
		lblIdTablet = (TextView) findViewById(solmevia.comandaeletronica.R.id.lblIdTablet);
		lblVrAppLogin = (TextView) findViewById(solmevia.comandaeletronica.R.id.lblVrAppLogin);
		lblIPTablet = (TextView) findViewById(solmevia.comandaeletronica.R.id.lblTabletIP);
		lblIPServidor = (TextView) findViewById(solmevia.comandaeletronica.R.id.lblIpServidor);
		lblAmbiente = (TextView) findViewById(solmevia.comandaeletronica.R.id.lblAmbiente);
		layoutAmbiente = findViewById(solmevia.comandaeletronica.R.id.layoutAmbiente);
		connectedGO = false;

		Button btnLogin = (Button) findViewById(solmevia.comandaeletronica.R.id.btnLogin);
		Button btnCancelar = (Button) findViewById(solmevia.comandaeletronica.R.id.btnCancelar);
		
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		// The layout has its own digit pad, so the soft keyboard is hidden for both fields and for
		// the window.
		inputMgr.hideSoftInputFromWindow(txtNome.getWindowToken(), 0);
		inputMgr.hideSoftInputFromWindow(txtSenha.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/// Login action
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialogs.MostraAguarde(Login.this);
				new Thread(new Runnable() {
                    @Override
                    public void run() {
                    	EfetuaLogin();
                    }
				}).start();
			}
		});
		// Cancel stops the licence service and then ends the whole process with System.exit, not
		// just this activity.
		btnCancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Try stop
				LicenseMonitorService.actionStop(Login.this.getBaseContext());
				
				/// Fecha Sistema
				Login.this.finish();
				System.exit(0);
			}
		});
		
		/// Seta Focus
		txtNome.setOnFocusChangeListener(focusListener);
		txtSenha.setOnFocusChangeListener(focusListener);
		// Keypad input goes to the name field until another field gains focus.
		txtInputBox = txtNome;
		
		lblIdTablet.setText("ID: " + Global.IdPDA);
		lblVrAppLogin.setText("Versão: " + Global.GetAppVersion());
		lblIPTablet.setText("IP Tablet: " + Global.GetLocalIpAddress());
		lblIPServidor.setText("IP Serv.: " + Global.getConfig().StringConexaoSqlServerServer);
		
		/// Seleciona Ambiente
		if (Global.getConfig().IdAmbienteMarcado > -1)
		{
			lblAmbiente.setText("Ambiente: " + Global.getConfig().DescrAmbienteMarcado);
			layoutAmbiente.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EscolheAmbiente();
				}
			});
			lblAmbiente.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EscolheAmbiente();
				}
			});
		}
		else
		{
			layoutAmbiente.setVisibility(View.GONE);
		}
		
		BindComponents();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens the environment list with the current marked id. The layout id serves as the request
	 * code and is matched in onActivityResult.
	 */
	private void EscolheAmbiente()
	{
		Intent myIntent = new Intent(this, MenuAmbiente.class);
		myIntent.putExtra("IdAmbienteAtual", Global.getConfig().IdAmbienteMarcado);
		startActivityForResult(myIntent, R.layout.menuambiente);
	}

	/**
	 * Runs on the worker thread started by the login button and closes the wait dialog once the
	 * check returns.
	 */
	public void EfetuaLogin() {
		EfetuaLogin(txtNome.getText().toString(), txtSenha.getText().toString());
		Dialogs.FechaAguarde();
	}
	
	
	/**
	 * Looks the typed name up first as idOperador and, if that query returns null, as opeNome, so
	 * either the id or the name can be typed. For example, typing 12 tries idOperador 12 before
	 * opeNome 12. If the name or password is empty, nothing is posted and only the wait dialog
	 * closes.
	 */
	public void EfetuaLogin(String nome, String senha) {
		try {
			// Realiza o Login
			if (nome.length() > 0 && senha.length() > 0) {
				String[] campos =  { "idOperador", "opeSenha", "opeVendedor", "opePrivilegio" };
				HashMap<String, Object> ret = Global.getDB().GetValoresCampos("operador", campos, "idOperador", nome);
								
				if (ret == null) {
					ret = Global.getDB().GetValoresCampos("operador", campos, "opeNome", nome);
				}

				if (ret.isEmpty()) {
					handler.sendMessage(handler.obtainMessage(0, "Usuário ou senha inválidos."));
				} else {
					// Comparar as Senha
					String md5key = String.valueOf(ret.get("opeSenha"));
					String md5Senha = Global.md5(senha);
					if (md5key.equalsIgnoreCase(md5Senha)) {
						// Efetuar Login
						Global.getConfig().UltimoUsuario = nome;
						Global.ConfigSave();
						
						Global.OperadorAtual = Global.getInt(ret.get("idOperador"));
						Global.OperadorVendedor = Global.getInt(ret.get("opeVendedor"));
						Global.OperadorPrivilegio = Global.getInt(ret.get("opePrivilegio"));
											
						
						// An operator with seller 0 is rejected even with a correct password; only
						// a linked seller moves on to message 2.
						if (Global.OperadorVendedor == 0) {
							handler.sendMessage(handler.obtainMessage(0,"Você deve vincular o vendedor ao operador, no Cadastro de Operadores (SolmeviaSis)."));
						} else {
							// Segue para a validação de licenças
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendMessage(handler.obtainMessage(0, "Usuário ou senha inválidos."));
					}
				}
			}
		} catch (Excecao err) {
			// Failures thrown as Excecao reach the user through the same message 0 path as a wrong
			// password.
			handler.sendMessage(handler.obtainMessage(0, err.getMessage()));
		}
	}
	
	
	
	/**
	 * Runs from handler on message 2. It swaps the wait dialog for a licence one, pauses 500 ms on
	 * that thread and posts message 1. The returned value stays false.
	 */
	private boolean LockVerify()
	{
		boolean ret = false;
		Dialogs.FechaAguarde();
		Dialogs.MostraAguarde(this,"Validando Licenças...");
		
		try {
			Thread.sleep(500);
			handler.sendEmptyMessage(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return ret;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Before the next screen opens, the licence validator is initialised. The profile then
			// picks Principal, Portaria or CheckIn, and this activity finishes.
			if (msg.what == 1) { /// Carrega Menu Principal
				Global.VibraOK();
				
				Dialogs.FechaAguarde();
				
				Global.InitializeLicenseValidator();
				
								
				Intent myIntent = null;
				// Abre o menu conforme o perfil
				if (Global.Perfil.equals(Global.AndroidPerfil.ComandaEletronica)) {
					myIntent = new Intent(Login.this, Principal.class);
				} else if (Global.Perfil.equals(Global.AndroidPerfil.Portaria)) {
					myIntent = new Intent(Login.this, Portaria.class);
				} else if (Global.Perfil.equals(Global.AndroidPerfil.CheckIn)) {
					myIntent = new Intent(Login.this, CheckIn.class);
				}
				
				Login.this.startActivityForResult(myIntent, 0);
				Login.this.finish();
			} else if (msg.what == 0) {
				Global.VibraError();
				Dialogs.MostraMensagem(Login.this, Global.getString(msg.obj));
			} else if (msg.what == 2) {
				LockVerify();
			}
		}
	};

	/// Teclado / Numerico
	private View.OnClickListener btnNumericClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The text appended is the tapped button's own label, and the cursor is then moved to
			// the end of the field.
			String inputData = ((Button) v).getText().toString();
			if (inputData.equals(",")) {
			}
			txtInputBox.append(inputData);
			txtInputBox.setSelection(txtInputBox.getText().length());
			Global.VibraTecla();
		}
	};
	
	private View.OnClickListener btnBackClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The back key clears the whole field rather than one character.
			txtInputBox.setText("");
			Global.VibraTecla();
		}
	};
	
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
			// Only EditText views become the keypad target. The keyboard is hidden at once and
			// again 150 ms later from a Timer, which cancels itself after that one run.
			if (hasFocus && v instanceof EditText) {
				txtInputBox = (EditText) v;
                InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                inputMgr.hideSoftInputFromWindow(txtInputBox.getWindowToken(), 0);
                
                Timer timer = new Timer();
   		     	timer.schedule(new TimerTask() {
   		     		public void run() {
   		     			InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
   		     			inputMgr.hideSoftInputFromWindow(txtInputBox.getWindowToken(), 0);
   		     			timer.cancel();
   		     		}
   		     	}, 150);
			}
		}
	};
	
	
	/**
	 * Wires the ten digit buttons to the shared append handler and btnBack to the clear handler.
	 */
	private void BindComponents() {

		Button btn1 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn1);
		btn1.setOnClickListener(btnNumericClick);

		Button btn2 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn2);
		btn2.setOnClickListener(btnNumericClick);

		Button btn3 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn3);
		btn3.setOnClickListener(btnNumericClick);

		Button btn4 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn4);
		btn4.setOnClickListener(btnNumericClick);

		Button btn5 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn5);
		btn5.setOnClickListener(btnNumericClick);

		Button btn6 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn6);
		btn6.setOnClickListener(btnNumericClick);

		Button btn7 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn7);
		btn7.setOnClickListener(btnNumericClick);

		Button btn8 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn8);
		btn8.setOnClickListener(btnNumericClick);

		Button btn9 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn9);
		btn9.setOnClickListener(btnNumericClick);
		
		Button btn0 = (Button) findViewById(solmevia.comandaeletronica.R.id.btn0);
		btn0.setOnClickListener(btnNumericClick);
		
		Button btnClear = (Button) findViewById(solmevia.comandaeletronica.R.id.btnBack);
		btnClear.setOnClickListener(btnBackClick);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case R.layout.menuambiente:
				if (resultCode == RESULT_OK) {
					int IdAmbiente = data.getExtras().getInt("IdAmbiente");
					String DescrAmbiente = data.getExtras().getString("ambDescricao");
					// The previous Global.Ambiente is kept so it can be restored if ReloadAmbiente
					// reports failure; on success the label shows the new description.
					int AmbienteAnterior = Global.Ambiente;
					if (Global.ReloadAmbiente(this, IdAmbiente, DescrAmbiente))
					{
						lblAmbiente.setText("Ambiente: " + Global.getConfig().DescrAmbienteMarcado);
						
						System.gc();
						Dialogs.MostraMensagem(this, "Você está no Ambiente: " + DescrAmbiente);
					}
					else
					{
						Global.Ambiente = AmbienteAnterior;
						System.gc();
						Dialogs.MostraMensagemErro(this, new Excecao("Não foi possível trocar o ambiente!\nRefaça o processo!"));
					}
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
