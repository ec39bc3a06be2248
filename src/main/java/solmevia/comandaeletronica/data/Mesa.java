/*
 * Keeps the state of one table on the device and enforces the order flow on it. A table counts as
 * selected once idMesa is positive. AbrirPedido then loads or creates its comanda and marks an
 * order open, VenderPedido appends products to that comanda in memory, and FecharPedido saves it
 * through Gravar and clears the flag. Opening and closing each broadcast an action string through
 * the instance's NotifyActions. ValidarOperacao reads the table's current operation code through
 * MesaDB and reports to a Handler with message 1 to proceed or 0 to cancel.
 */
package solmevia.comandaeletronica.data;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.MessageBoxIcon;
import solmevia.comandaeletronica.uibl.NotifyActions;
import solmevia.comandaeletronica.uibl.VendaProduto;

import java.util.ArrayList;

public class Mesa
{
	/**
	 * Action strings sent to the observers when an order opens or closes; listeners must match
	 * these exact values.
	 */
	public static final String ACTION_PEDIDO_ABERTO_SUCESSO = "solmevia.comandaeletronica.mesa.PEDIDO_ABERTO_SUCESSO";
	public static final String ACTION_PEDIDO_FECHADO_SUCESSO = "solmevia.comandaeletronica.mesa.PEDIDO_FECHADO_SUCESSO";
	
	/** ID da mesa */
	public int idMesa;
	/** Descrição da mesa */
	public String Descricao;
	/** Possui teleentrega? */
	public boolean TeleEntrega;
	/** Possui microterminal? */
	public boolean MicroTerminal;
	/** Possui encomendas? */
	public boolean Encomendas;
	/** Fila de espera */
	public boolean FilaEspera;
	/** Status da mesa */
	public MesaStatus Status;
	/** Pedido aberto */
	private boolean _PedidoAberto;
	/** Número da mesa */
	public int NoMesa;
	/** Comanda aberta no momento */
	private Comanda _Comanda;
	/** Nro de pessoas */
	public int NoPessoas;
	
	/**
	 * Created in the constructor and never reassigned, so Observers() returns a usable notifier
	 * for every constructed Mesa.
	 */
	private NotifyActions _notify;
	public NotifyActions Observers() { return _notify; };
	
	/**
	 * Defaults describe a table that does not exist: idMesa 0 makes getMesaSelecionada false, so
	 * the workflow methods refuse it until an id is set.
	 */
	public Mesa()
	{
		this.TeleEntrega = false;
		this.MicroTerminal = false;
		this.Encomendas = false;
		this.FilaEspera = false;
		this.Status = MesaStatus.Inexistente;
		_PedidoAberto = false;
		_notify = new NotifyActions();
		
		_Comanda = null;
		NoMesa = 0;
		this.idMesa = 0;
		
		_PedidoAberto = false;
		this.Status = MesaStatus.Inexistente;
		
	}
	public Mesa(int idMesa, int Mesa)
	{
		// this() runs first so the flags, the Inexistente status and the notifier exist before the
		// id and number are stored.
		this();
		_Comanda = null;
		this.NoMesa = Mesa;
		this.idMesa = idMesa;	
	}
	
	public final boolean getComandaSelecionada()
	{
		return (_Comanda != null);
	}

	/**
	 * The comanda is resolved lazily and cached. The held one is reused; otherwise the last open
	 * comanda for idMesa is looked up, and a new one is created if none is found.
	 */
	public final Comanda getComanda()
	{
		if (!getMesaSelecionada())
			throw new Excecao("Não há mesa selecionada.", MessageBoxIcon.Asterisk);
		
			if (_Comanda == null)
			{
				// In SomenteControleComanda mode the comanda must come from setComanda, so none is
				// looked up or created.
				if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda)
					throw new Excecao("Informe uma comanda", MessageBoxIcon.Exclamation);
				else
				{
					ComandaDB cdb = new ComandaDB();
					_Comanda = cdb.BuscaUltimaComandaAberta(this.idMesa);
					if (_Comanda == null)
					{
						_Comanda = new Comanda(this.idMesa, this.NoMesa);
						// A new comanda takes this table's NoPessoas only in
						// ControleMesaSemComanda mode with PedirPessoas equal to 1.
						if (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda)
						{
							if (Global.PedirPessoas == 1)
								_Comanda.NumeroPessoas = this.NoPessoas;
						}
					}
				}
			}
		return _Comanda;
	}

	public final void setComanda(final Comanda value)
	{
		_Comanda = value;
	}
	public final void AbrirPedido()
	{
		if (!this.getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		
		if (this.getPedidoAberto())
			throw new Excecao("já existe um pedido aberto.", MessageBoxIcon.Asterisk);
		// Called for its side effect: the comanda is loaded or created here, and any exception
		// stops the method before the open flag is set.
		this.getComanda();
		
		this._PedidoAberto = true;
		Principal.mPedidoAberto = true;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_ABERTO_SUCESSO);
		this.Observers().sendBroadcast(ACTION_PEDIDO_ABERTO_SUCESSO, intent);
	}
	public final void FecharPedido(boolean BloqMesa)
	{
		if (!this.getPedidoAberto())
		{
			Logger.Write("\t!!! O PEDIDO JÁ ESTÁ FECHADO !!!");
			throw new Excecao("O pedido já está fechado.", MessageBoxIcon.Asterisk);
		}

		// Gravar runs before the flag is cleared, so if it throws the order stays open and no
		// closed broadcast is sent.
		this.getComanda().Gravar(BloqMesa);
		this._PedidoAberto = false;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PEDIDO_FECHADO_SUCESSO);
		this.Observers().sendBroadcast(ACTION_PEDIDO_FECHADO_SUCESSO, intent);
	}
	/**
	 * Unlike getComanda, these setters never create a comanda; they throw if none is held and
	 * persist the single field right after setting it.
	 */
	public final void SetaNomeClienteComanda(final String NomeCliente)
	{
		if (!this.getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);

		_Comanda.NomeCliente = NomeCliente;
		_Comanda.GravaNomeCliente();
	}
	public final void SetaNumeroPessoasComanda(int NroPessoas)
	{
		if (!this.getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);
		_Comanda.NumeroPessoas = NroPessoas;
		_Comanda.GravaNroPessoas();
	}
	public final void SetaClienteComanda(int IdCliente)
	{
		if (!this.getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);
		_Comanda.IdCliente = IdCliente;
		_Comanda.GravaCliente();
	}
	
	/**
	 * The list is created on first use, and a service already present by contains is skipped, so
	 * duplicates are ignored; nothing is persisted here.
	 */
	public final void AddServico(final Servico srv)
	{
		if (!this.getMesaSelecionada())
			throw new Excecao("Para continuar é necessário abrir a mesa.", MessageBoxIcon.Asterisk);
		if (_Comanda == null)
			throw new Excecao("Para continuar é necessário selecionar a comanda.", MessageBoxIcon.Asterisk);
		
		if (_Comanda.Servicos == null)
		{
			_Comanda.Servicos = new ArrayList<Servico>();
		}
		
		if (!_Comanda.Servicos.contains(srv))
		{
			_Comanda.Servicos.add(srv);
		}
	}
	
	/**
	 * The product is only added to the in-memory order list; the returned text comes from
	 * VendaProduto.MontaTextoRetorno.
	 */
	public final String VenderPedido(ComandaProduto cp)
	{
		if (!this.getPedidoAberto())
			throw new Excecao("Para vender é necessário abrir um pedido.", MessageBoxIcon.Asterisk);

		this.getComanda().getPedidos().add(cp);
		return VendaProduto.MontaTextoRetorno(cp);
	}
	public final boolean getPedidoAberto()
	{
		return _PedidoAberto;
	}
	public final void setPedidoAberto(final boolean value)
	{
		_PedidoAberto = value;
	}
	public final boolean getMesaSelecionada()
	{
		return this.idMesa > 0;
	}
	
	/**
	 * Verifica se a mesa está bloqueada e retorna a mesma, ou vazio 
	 * @return Número da mesa bloqueada, ou vazio
	 */
	public final String getMesaBloqueada()
	{
		MesaDB m = new MesaDB();
		return m.getMesaBloqueada();
	}
	
	public final int GetOperacao(int idMesa)
	{
		MesaDB cdb = new MesaDB();
		return cdb.GetOperacao(idMesa);
	}
	public final int GetOperacao()
	{
		MesaDB cdb = new MesaDB();
		return cdb.GetOperacao(this.idMesa);
	}
	
	/**
	 * Codes map as follows: 1 asks the user and sends 1 only on the positive button, so declining
	 * sends nothing; any other positive code shows a notice and sends 0; 0 or less sends 1 at
	 * once. A code such as 4 gets empty text and takes the notice path.
	 */
	public final void ValidarOperacao(final Activity context, final Handler callback)
	{
		try
		{
			int operacao = GetOperacao();
			
			if (operacao > 0)
			{
				String texto = "";
				switch (operacao)
				{
				case 1:
					texto = "em pré-conta";
					break;
				case 2:
					texto = "em pagamento";
					break;
				case 3:
					texto = "bloqueada";
					break;
				}
				
				if (operacao == 1) // PERGUNTA SE QUER CONTINUAR...
					Dialogs.MostraPergunta(context, "Mesa [" + this.NoMesa + "] " + texto + ", prosseguir?", "Comanda Eletrônica", 
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int buttonId)
								{
									if (buttonId == DialogInterface.BUTTON_POSITIVE)
									{
										callback.sendEmptyMessage(1);
									}
								}
		
						    });
		
				else
				{
					Dialogs.MostraMensagem(context, "Mesa [" + this.NoMesa + "] " + texto + ". Operação não será efetuada.", 
							"Comanda Eletrônica");
					Toast.makeText(context,  "Operação Cancelada", Toast.LENGTH_SHORT).show();
					callback.sendEmptyMessage(0);
				}
			}
			else
			{
				callback.sendEmptyMessage(1);
			}
		}
		catch (Exception e)
		{
			// On any exception an error dialog is shown and the Handler receives neither 0 nor 1.
			Dialogs.MostraMensagemErro(context, e);
		}
	}	
}
