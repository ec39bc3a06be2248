/*
 * Runs a check-in screen that links a client to a new comanda. While the activity is started, a
 * Timer writes the current date into txtCheckInData once per second. VerificaCliente searches
 * clients using the typed CPF, name and phone, and either builds a new Cliente or lets the user
 * pick from the matches. VinculaClienteComanda then asks ComandaFacade for a comanda, asks for
 * confirmation, and saves the client and the comanda. onActivityResult copies a client picked on
 * another screen into Global.MesaAtual's comanda and returns that client to the caller.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.UITimer;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.ClienteDB;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.uibl.ClienteFacade;
import solmevia.comandaeletronica.uibl.ComandaFacade;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Portaria extends BaseActivity {
	
	private Handler handler = new Handler();
	private UITimer timer = null; 
	private TextView txtCheckInData, txtCheckInCPF, txtCheckInNome, txtCheckInTelefone;
	private Button btnCheckInComanda;
	/**
	 * Created in onStart and cancelled in onStop; a cancelled java.util.Timer cannot take new
	 * tasks, so each start needs a fresh one.
	 */
	private Timer countTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.portaria);
		txtCheckInData = (TextView)findViewById(R.id.txtCheckInData);
		txtCheckInCPF = (TextView)findViewById(R.id.txtCheckInCPF);
		txtCheckInNome = (TextView)findViewById(R.id.txtCheckInNome);
		txtCheckInTelefone = (TextView)findViewById(R.id.txtCheckInTelefone);
		btnCheckInComanda = (Button)findViewById(R.id.btnCheckInComanda);
		
		btnCheckInComanda.setOnClickListener(new View.OnClickListener() { 
						
			@Override
			public void onClick(View v) {
				
				VerificaCliente();
				
			}
		}); 
		
	}
	
	@Override
	protected void onStart() {
		
		super.onStart();
		countTimer = new Timer("Tempo");
		final Calendar cal = Calendar.getInstance();
		final Runnable updateTask = new Runnable(){
			
			@Override
			public void run() {
				
				txtCheckInData.setText(getCurrentTimeString());
		    
			}};
			
			// first tick aligned to the start of the next second
			int n = cal.get(Calendar.MILLISECOND);
			// For example, at 12:00:00.250 n is 250, so the first tick waits 749 ms and the later
			// ones follow every 1000 ms.
			int firstDly = 999-n;
		    
		    countTimer.scheduleAtFixedRate(new TimerTask() {
		    @Override
		        public void run() {
		    	
		        // TimerTask runs on the Timer's own thread, and Android views may only be changed
		        // on the UI thread, so the update is handed over with runOnUiThread.
		        Portaria.this.runOnUiThread(updateTask);
		    
		        }
		
		    }, firstDly, 1000);
		
	}
	
	@Override
	protected void onStop() {
		countTimer.cancel();
		super.onStop();
	}
	
	private String getCurrentTimeString()
	{
		DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		return dateFormat.format(new Date());
		
	}
	
	private void VerificaCliente()	{
		
		try	{
		
		String cpf = txtCheckInCPF.getText().toString();
		String nome = txtCheckInNome.getText().toString();
		String telefone = txtCheckInTelefone.getText().toString();
		
		// At least one of the three fields must be filled before the search runs.
		if (cpf.length() == 0 && nome.length() == 0 && telefone.length() == 0 )	{
			
			throw new Excecao("Informe ao menos uma das informações do cliente solicitadas para vínculo!");
		
		}
		
		ClienteDB cliDB = new ClienteDB();
		ArrayList<Cliente> lstCli = cliDB.Pesquisa(nome, cpf, telefone,"");
		
		// A null or empty result counts as not found. A new client needs both a CPF and a name,
		// checked in that order; the phone stays optional.
		if (lstCli == null || lstCli.size() == 0)	{
			
			if (cpf.length() == 0 )	{
				
				throw new Excecao("Cliente não encontrado! Informe o CPF para cadastrá-lo.");
				
			}	else if (nome.length() == 0)	{
				
				throw new Excecao("Cliente não encontrado! Informe o nome para cadastrá-lo.");

				
			}	else	{
				
				// The client is not saved here. VinculaClienteComanda saves it only after the
				// check-in is confirmed, and only when its IdCliente is 0.
				Cliente cli = new Cliente();
				cli.Nome = nome;
				cli.Documento = cpf;
				cli.Fone = telefone;
				
				VinculaClienteComanda(cli);
				
			}
			
			
		}	else	{
			
			ClienteFacade cf = new ClienteFacade();
			// This callback runs later, outside the outer try, so it catches its own errors. A
			// message without Success is ignored and no comanda is requested.
			cf.ShowListaClientes(this, lstCli, new CustomHandlerListener()	{
				
				@Override 
				public void onReceiveMessage(CustomMessageHandler message)	{
					
					if (message.Success)	{
						
						Cliente cli = (Cliente) message.Data;
						
						try	{
							
							VinculaClienteComanda(cli);
							
						}	catch (Exception ex)	{
							
							Dialogs.FechaAguarde();
							Dialogs.MostraMensagemErro(Portaria.this, ex);
							
						}	
						
					} 
					
				}
				
			});
			
		}
		
		}	catch (Exception ex)	{
			
			Dialogs.FechaAguarde();
			Dialogs.MostraMensagemErro(this, ex);
		
		}
		
	}
	
	/**
	 * Errors raised while starting the request reach the caller's catch, but errors reported
	 * through the callback are shown here.
	 */
	private void VinculaClienteComanda(final Cliente cliente) throws Exception	{
		
		try	{
		
		ComandaFacade cf = new ComandaFacade();
		cf.context = this;
		cf.NovaComanda(cliente, new CustomHandlerListener()	{
			
			@Override
			public void onReceiveMessage(CustomMessageHandler message)	{
				
				try	{
			
				if (message.Success)	{
					
					final Comanda c = (Comanda) message.Data;
					
					// Nothing is written until the positive button is pressed; any other button
					// leaves the client and the comanda unsaved.
					Dialogs.MostraPergunta(Portaria.this, "Comanda: " + c.no_comanda + "\n" + "Cliente: " + cliente.Nome, "Confirma?", new DialogInterface.OnClickListener()	{
						
						public void onClick(DialogInterface dialog, int which)	{
							
							
							if (which == DialogInterface.BUTTON_POSITIVE)	{
								
								try	{
									
									ClienteDB cliDB = new ClienteDB();
									
									// IdCliente 0 marks a client that is not yet stored. It is
									// saved first so the comanda can point to its id, and a result
									// of 0 or less stops the flow before the comanda is touched.
									if (cliente.IdCliente == 0)	{
										
										int IdCliente = cliDB.SalvarCliente(true, cliente.Nome, cliente.Fone, cliente.Documento, "");
										
										if (IdCliente <= 0)
											throw new Excecao("Cliente não foi cadastrado!");
										
										cliente.IdCliente = IdCliente;
										
									}
									
									c.IdCliente = cliente.IdCliente;
									
									ComandaDB cDB = new ComandaDB();
									
									// A comanda already in the database only gets its client set;
									// otherwise it is written whole, carrying the IdCliente just
									// assigned.
									if (c.getGravadoNoDB())
										cDB.SetCliente(c.id_comanda, c.IdCliente);
									else
										cDB.Grava(c);
									
									// The fields are cleared only after every step succeeds, so a
									// failure leaves the input in place for a retry.
									txtCheckInCPF.setText("");
									txtCheckInNome.setText("");
									txtCheckInTelefone.setText("");
									
									Toast.makeText(Portaria.this, "Check-in realizado com sucesso!", Toast.LENGTH_SHORT).show();
									
								}	catch (Exception ex)	{
									
									Dialogs.MostraMensagemErro(Portaria.this, ex);
									
								}
								
							}
							
						}
						
					});
				
				}	else	{
					
					// A failure that carries no Error object ends silently; one with an Error is
					// rethrown so the catch below shows its message.
					if (message.Error != null)
						throw new Exception(message.Error.Mensagem);
					
				}
				
				}	catch (Exception ex)	{
					
					Dialogs.MostraMensagemErro(Portaria.this, ex);
						
				}
				
			}
			
		});
		
		}	catch (Exception ex)	{
			
			throw ex;
			
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// These request codes are layout ids, so the result must come from the client list or
		// client form screen.
		if(requestCode==R.layout.menuclientes || requestCode==R.layout.cadastrarcliente) {
			
			if(data!=null) {
				Bundle extras = data.getExtras();
				
				// Bundle.getInt returns 0 when the IdCliente key is absent.
				final int IdCliente = extras.getInt("IdCliente");
				final String Nome = extras.getString("Nome");
				
				// Global.MesaAtual and its comanda must already exist, or this throws.
				Global.MesaAtual.getComanda().IdCliente = IdCliente;
				Global.MesaAtual.getComanda().NomeCliente = Nome;
				Global.MesaAtual.SetaClienteComanda(IdCliente);
				
				Intent ret= new Intent();
				ret.putExtra("IdCliente", IdCliente);
				ret.putExtra("Nome", Nome);
				setResult(Activity.RESULT_OK, ret);
				
				finish();
			
			} else {
				
				// Without data the activity reports a cancel but stays open; only the success
				// branch calls finish.
				setResult(Activity.RESULT_CANCELED);
			
			}
		
		}
		
	}
	
}
