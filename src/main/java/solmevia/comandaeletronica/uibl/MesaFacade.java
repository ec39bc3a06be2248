/*
 * Chooses the current table for the order flow and then hands it to ComandaFacade to pick or open
 * a comanda. SelecionaMesa either uses Global.MesaPadrao directly when only comandas are
 * controlled, or asks for a number through an input box whose listener looks the table up, rejects
 * inactive or specially configured tables, and offers to open a closed one. Every accepted table
 * goes through SetMesaAtual, which stores it in Global.MesaAtual, sets ComandaFacade's static
 * table fields, branches on configuration and finally messages AtualizaTelaHandler. NoMesa and
 * idMesa carry the chosen table between these callbacks.
 */
package solmevia.comandaeletronica.uibl;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.data.MesaDB;
import solmevia.comandaeletronica.data.MesaStatus;
import solmevia.comandaeletronica.data.TipoControleComanda;

public class MesaFacade {

	/**
	 * Receives message 0 at the end of SetMesaAtual; it is used without a null check, so it must
	 * be assigned before any table is accepted.
	 */
	public Handler AtualizaTelaHandler;

	public Context context;

	/**
	 * Table number and id of the last lookup, shared by SelecionaMesa, the input-box listener and
	 * the nested open-table dialog; each SelecionaMesa call resets both to 0.
	 */
	private int NoMesa = 0;

	private int idMesa = 0;

	public MesaFacade(Context context) {
		this.context = context;
	}


	public void SelecionaMesa() {
		try {
			NoMesa = 0;
			idMesa = 0;
			// Somente controle de comanda: usa a mesa padrão
			if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
				NoMesa = Global.MesaPadrao;
				idMesa = 0;
				MesaDB mdb = new MesaDB();
				Mesa mesa = mdb.GetMesa(NoMesa);
				// In this branch each configuration check only shows a message and leaves
				// Global.MesaAtual unchanged; only a table that passes every check reaches
				// SetMesaAtual.
				if (mesa.Status == MesaStatus.Inexistente) {
					Dialogs.MostraMensagem(context, String.format(
							"Mesa %1$s não cadastrada!", NoMesa));
				} else if (mesa.TeleEntrega) {
					Dialogs.MostraMensagem(context, String.format(
							"Mesa %1$s configurada para Tele-entrega!", NoMesa));
				} else if (mesa.MicroTerminal) {
					Dialogs.MostraMensagem(context, String.format(
							"Mesa %1$s configurada para Microterminal!", NoMesa));
				} else if (mesa.Encomendas) {
					Dialogs.MostraMensagem(context, String.format(
							"Mesa %1$s configurada para Encomendas!", NoMesa));
				} else {
					SetMesaAtual(mesa);
				}
			} else {
				// Switching tables is refused while the current table has a selected comanda with
				// an open order; otherwise the choice continues in SelecionaMesaInputBoxListener
				// once the user answers.
				if (Global.MesaAtual.getComandaSelecionada()
						&& Global.MesaAtual.getPedidoAberto()) {
					Dialogs.MostraMensagem(context,
							"É necessário fechar o pedido para trocar de mesa.");
				} else {
					// Solicita o Número da Mesa
					Dialogs.InputBox(context, "Informe o número da mesa:",
							SelecionaMesaInputBoxListener);
				}
			}

		} catch (Excecao err) {
			// Excecao gets the error dialog, while other runtime errors show only their message.
			Dialogs.MostraMensagemErro(context, err);
		} catch (RuntimeException err) {
			Dialogs.MostraMensagem(context, err.getMessage());
		}
	}

	private OnClickListenerPlus SelecionaMesaInputBoxListener = new OnClickListenerPlus() {

		@Override
		public void onClick(DialogInterface dialog, int buttonId, String inputText) {

			// A null or empty entry is ignored without any message.
			if (inputText != null && !inputText.equals("")) {

				// A result of 0 from Global.getInt is treated as invalid, so table 0 can never be
				// chosen here.
				NoMesa = Global.getInt(inputText);
				idMesa = 0;
				if (NoMesa == 0) {
					Dialogs.MostraMensagem(context,
							"Numeração inválida.");
				} else {
					try {
						MesaDB mdb = new MesaDB();
						Mesa mesa = mdb.GetMesa(NoMesa);
						// The record's own number and id replace the typed value, so the
						// open-table dialog below uses the database id.
						NoMesa = mesa.NoMesa;
						idMesa = mesa.idMesa;
						if (mesa.Status == MesaStatus.Inexistente) {
							Dialogs.MostraMensagem(context,
									"Mesa não cadastrada.");
						}
						if (mesa.Status == MesaStatus.Inativa) {
							Dialogs.MostraMensagem(context,
									"Mesa está inativa.");
						} else if (mesa.TeleEntrega) {
							Dialogs.MostraMensagem(context,
									"Mesa configurada para tele-entrega.");
						} else if (mesa.Encomendas) {
							Dialogs.MostraMensagem(context,
									"Mesa configurada para encomendas.");
						} else if (mesa.MicroTerminal) {
							Dialogs.MostraMensagem(context,
									"Mesa configurada para microterminal.");
						} else if (mesa.Status == MesaStatus.Aberto) {
							// An open table is accepted at once, a closed one needs confirmation,
							// and any other status takes no further action.
							SetMesaAtual(mesa);
						} else if (mesa.Status == MesaStatus.Fechado) {
							// Pergunta se deseja abrir a mesa.
							Dialogs.MostraPergunta(context, "Mesa " + NoMesa
											+ " fechada, abrir?",
									"Abertura de Mesa",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Any answer other than the negative button opens the
											// table, a neutral button included.
											if (which != DialogInterface.BUTTON_NEGATIVE) {
												MesaDB mdb = new MesaDB();
												if (mdb.AbrirMesa(idMesa)) {
													// The table is read again after AbrirMesa so that
													// SetMesaAtual receives the state after opening, not
													// the closed record.
													Mesa m = mdb.GetMesa(NoMesa);
													SetMesaAtual(m);
												} else {
													Dialogs.MostraMensagem(
															context,
															"Falha ao abrir a mesa, tente novamente.");
												}
											}
										}
									});
						}
					} catch (Exception er) {
						Dialogs.MostraMensagem(context, er.getMessage());
					}
				}
			}
		}
	};

	/**
	 * A table with NoMesa of 0 or less is stored but skips all comanda handling; the refresh
	 * message is sent in either case.
	 */
	private void SetMesaAtual(Mesa mesa) {
		Global.MesaAtual = mesa;
		if (mesa.NoMesa > 0) {
			ComandaFacade cf = new ComandaFacade();
			// ComandaFacade reads the table from these static fields, so they are set before any
			// of its methods below run.
			ComandaFacade.IdMesa = mesa.idMesa;
			ComandaFacade.NoMesa = mesa.NoMesa;
			// With AbreComandaNroMesa the comanda count decides: for example 3 shows the list, 1
			// selects that comanda and attaches it to the table, and 0 opens a single new one.
			if (Global.AbreComandaNroMesa) {
				// Existe uma ou mais comandas para a Mesa?
				int iCont = cf.ContaComandasMesa();
				if (iCont > 1) {
					cf.ShowListaComandas(context);
				} else if (iCont == 1) {
					cf.SelecionaComandaExistente();
					Global.MesaAtual.setComanda(ComandaFacade.ComandaSelecionada);
				} else if (iCont == 0) {
					cf.AbreComandaUnica();
				}
			} else {
				// Otherwise TipoComanda decides; a type that matches none of the three branches
				// opens nothing.
				if (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual) {
					cf.ShowListaComandas(context);
				} else if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
					cf.SolicitaComanda(context);
				} else if (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda) {
					cf.SelecionaComandaExistente();
				}
			}

		}
		AtualizaTelaHandler.sendEmptyMessage(0);
	}

}
