/*
 * Runs an entry-check loop for comanda numbers. SolicitaComanda reads a number from the barcode
 * scanner when Global.PossuiLeitorCodBar is set, or from an input box otherwise. ValidaPortaria
 * checks the number, queries the database, and shows a message with an accept or reject image. The
 * UITimer built around SolicitaComanda is stopped on each request and started again after each
 * validation, while the three buttons request a new number at once. Leaving the screen through the
 * back key stops the timer after a confirmation.
 */
package solmevia.comandaeletronica.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.common.UITimer;

import jim.h.common.android.zxinglib.integrator.IntentIntegrator;
import jim.h.common.android.zxinglib.integrator.IntentResult;

public class Portaria_old extends BaseActivity {

	private Handler handler = new Handler();
	private UITimer timer = null; 
	private TextView txtScanResult;
	private Button btnScan;
	private ImageView imgAceita, imgRejeita;
	/**
	 * The timer is stopped first, so it cannot fire another request while the scanner or the input
	 * box is open.
	 */
	private Runnable SolicitaComanda = new Runnable(){
		
		@Override
		public void run() {
			
			timer.stop();
			
			if (Global.PossuiLeitorCodBar)	{
				
				IntentIntegrator.initiateScan(Portaria_old.this, R.layout.capture,
						R.id.capture_viewfinder_view, R.id.capture_preview_view, true);
				
			}	else	{
				
				Dialogs.InputBox(Portaria_old.this, "Informe o número da comanda:", ComandaClickInputBoxListener);
			
			}
			
		}
		
	};
	
	/**
	 * An empty or null input is ignored; ValidaPortaria is not called, so the timer stays stopped
	 * until a button is pressed. A parse error from Global.getInt is shown as a message.
	 */
	private OnClickListenerPlus ComandaClickInputBoxListener = new OnClickListenerPlus()	{
		
		@Override
		public void onClick(DialogInterface dialog, int buttonId, String inputText)	{
			
			String ret = inputText;
		
			if (ret != null && !ret.equals(""))	{ 
				
				try	{
					
					int vl = Global.getInt(ret);
					
					ValidaPortaria(vl);
					
				}	catch (Exception ex)	{
						
					Dialogs.MostraMensagem(Portaria_old.this, ex.getMessage());
						
				}
				
				
			}
			
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portaria_old);

		txtScanResult = (TextView) findViewById(R.id.scan_result);
		btnScan = (Button) findViewById(R.id.btnScan);
		imgAceita = (ImageView) findViewById(R.id.imgAceita);
		imgRejeita = (ImageView) findViewById(R.id.imgRejeita);
		
		imgAceita.setVisibility(View.INVISIBLE);
		imgRejeita.setVisibility(View.INVISIBLE);
		
		// Each image hides itself and clears the text before posting a new request.
		imgAceita.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				
				Global.VibraTecla();
				imgAceita.setVisibility(View.INVISIBLE);
				txtScanResult.setText("");
				handler.post(SolicitaComanda);
				
			}
		});
		
		imgRejeita.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				
				Global.VibraTecla();
				imgRejeita.setVisibility(View.INVISIBLE);
				txtScanResult.setText("");
				handler.post(SolicitaComanda);	
				
			}
		});		
		
		btnScan.setOnClickListener(new View.OnClickListener() { 
			
			@Override
			public void onClick(View v) {
				
				Global.VibraTecla();
				imgRejeita.setVisibility(View.INVISIBLE);
				imgAceita.setVisibility(View.INVISIBLE);
				txtScanResult.setText("");
				handler.post(SolicitaComanda);	
				
			}
		});		
		
		timer = new UITimer(handler, SolicitaComanda, 2000);
		
		
		}
	
	private void ValidaPortaria(int NoComanda)	{
		
		timer.stop();
		
		// The number stays invalid when it is 0 or less, or when the check throws, which is only
		// logged.
		boolean ComandaValida = false;
		
		if (NoComanda > 0)	{
			
			try	{
				
				if (Global.ComandaValidaDV)	{
					
					// With check digits on, the number must pass ValidaChecksum and lie strictly
					// between MinDigitosCartao and MaxDigitosCartao; both bounds are excluded.
					if ( (Global.ValidaChecksum(NoComanda))  && (NoComanda > Global.MinDigitosCartao && NoComanda < Global.MaxDigitosCartao) )	
						ComandaValida = true;
					
				}	else	{
					
					ComandaValida = true;
					
				}
				
			}	catch (Exception ex)	{ 
				
				ex.printStackTrace();
				
			}
			
		}
		
		if (ComandaValida)	{
		
		// Starting at 9 means a failed stored-procedure call is shown as an invalid comanda.
		int sitCliente = 9;
		
		try	{
			
			sitCliente = Global.getDB().CallSP_spc_valida_portaria(NoComanda);
		
		}	catch (Exception Ex)	{
			
			Ex.printStackTrace();
		
		}
		
		String Mensagem = "";
		
		// Only the codes -1, 0, 1, 3 and 9 have texts; any other code leaves the message empty but
		// is still rejected below.
		if (sitCliente == -1)
			Mensagem = "COMANDA INATIVA '" + Global.getString(NoComanda) + "'!";
		else if (sitCliente == 0)
			Mensagem = "Dirija-se ao Caixa!";
		else if (sitCliente == 1)
			Mensagem = "Volte Sempre!";
		else if (sitCliente == 3)
			Mensagem = "COMANDA BLOQUEADA '" + Global.getString(NoComanda) + "'!";
		else if (sitCliente == 9)
			Mensagem = "COMANDA INVÁLIDA '" + Global.getString(NoComanda) + "'!";
		
		txtScanResult.setText(Mensagem);
		
		// Only code 1 is accepted.
		if (sitCliente != 1)	{
			
			Global.VibraError();
			imgAceita.setVisibility(View.INVISIBLE);
			imgRejeita.setVisibility(View.VISIBLE);
			
		}	else	{
			
			Global.VibraOK();
			imgRejeita.setVisibility(View.INVISIBLE);
			imgAceita.setVisibility(View.VISIBLE);
			
		}
		
		
		}	else	{
			
			// A number failing the local checks is rejected without querying the database; the
			// double "!!" tells it apart from code 9.
			txtScanResult.setText("COMANDA INVÁLIDA '" + Global.getString(NoComanda) + "'!!");
			imgAceita.setVisibility(View.INVISIBLE);
			imgRejeita.setVisibility(View.VISIBLE);
			
		}
		
		// The timer restarts after either outcome, so the next request follows without user
		// action.
		timer.start();
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch(requestCode)	{
		
		case IntentIntegrator.REQUEST_CODE:
			
		IntentResult scanResult =
	    IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		
			// A null result or null contents, as when the scan is cancelled, does nothing, and the
			// timer stays stopped.
			if (scanResult != null)	{
				
				final String result = scanResult.getContents();
				
				if (result != null)	{
					
					// Validation is posted to the handler and runs in a later message on the main
					// thread, after onActivityResult returns.
					handler.post(new Runnable()	{
		
					@Override
					public void run()	{
						
						try	{
							
							int vl = Global.getInt(result);
							ValidaPortaria(vl);
							
						}	catch (Exception ex)	{
							
							Dialogs.MostraMensagem(Portaria_old.this, ex.getMessage());
							
						}
							
						}
						
					});
				
				}
				
			}
			
			
			break;
			
		}
		
	}
	
	@Override 
	public void onBackPressed()	{
		
		
		SairPrograma();
		
	}
		
	private void SairPrograma()	{
		
		Global.VibraTecla();
		Dialogs.MostraPergunta(this, "Deseja sair do programa?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
		
					if (which == DialogInterface.BUTTON_POSITIVE)	{
					
						Global.VibraOK();
						// The timer is stopped before finish so SolicitaComanda cannot run on a
						// closing activity.
						timer.stop();
						finish();
						
					}
					
				}
				
			});
		
	}

}
