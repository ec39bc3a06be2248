package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaComandas;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.MessageBoxIcon;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Cliente;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.CustomError;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.TipoControleComanda;

import java.util.ArrayList;

public class ComandaFacade {
    /**
     * Set false when the client-name prompt is answered and true right after what 1 is sent,
     * including when the prompt is skipped. ComandaClickListener's callback reads it, which works
     * because sendEmptyMessage only queues the message, so the assignment lands before
     * handleMessage runs.
     */
    public static boolean VarAux = false;

    /**
     * Table number and id used to build new Comanda objects. Being static, a value written through
     * one instance is seen by all; IdMesa is replaced by Global.MesaPadrao when it is still 0 at
     * creation time.
     */
    public static int NoMesa;
    public static int IdMesa;
    /**
     * Result of the selection flows, set when an existing comanda is chosen or a new one is
     * accepted. In the code here it is cleared only by AbreComandaUnica when the people count is
     * cancelled.
     */
    public static Comanda ComandaSelecionada = null;
    /**
     * Activity that EfetivaCriacaoDaComanda and AbreComandaeFechaTela finish with RESULT_OK; the
     * open-and-close path through AbreComandaeFechaTela needs it set.
     */
    public ListaComandas activityListaComanda;
    /**
     * Receives what codes 0, 2, 3 and 4 from the input-box listeners, ComandaButtonClick(int) and
     * ComandaClickListener. It starts null, so it must be assigned before any of those run.
     */
    public Handler handler = null;
    /**
     * True when the selection is a comanda being opened rather than one already open. Several
     * paths raise it before the user confirms, and AbreComandaUnica lowers it again on cancel.
     */
    public static boolean RecemCriada = false;
    /**
     * Context for dialogs. SolicitaComanda fills it only while it is null, and
     * DefineComandaAtualEValidaNumeroPessoas falls back to Global.PrincipalContext.
     */
    public Context context;
    /**
     * Subscribers are notified in insertion order and are never removed; a listener added twice is
     * called twice.
     */
    private ArrayList<CustomHandlerListener> listeners = new ArrayList<CustomHandlerListener>();

    public void AddHandllerListener(CustomHandlerListener listener) {
        listeners.add(listener);
    }

    /**
     * Hands the same message object to each listener on the calling thread; an exception thrown by
     * one listener stops delivery to the rest.
     */
    private void NotifyHandlerListeners(CustomMessageHandler message) {
        for (CustomHandlerListener listener : listeners)
            listener.onReceiveMessage(message);
    }

    /**
     * Casts context to Activity, so a non-Activity context throws ClassCastException. The layout
     * id R.layout.listacomandas doubles as the request code the caller's onActivityResult
     * receives.
     */
    public void ShowListaComandas(Context context) {
        Intent myIntent = new Intent(context, ListaComandas.class);
        ((Activity) context).startActivityForResult(myIntent, R.layout.listacomandas);
    }

    /**
     * Manual branch of NovaComanda(): forwards the typed text to EfetivaCriacaoDaComanda with no
     * comanda to save.
     */
    private OnClickListenerPlus NovaComandaClickInputBoxListener = new OnClickListenerPlus() {
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {
            EfetivaCriacaoDaComanda(inputText, false, null);
        }
    };

    /**
     * Input-box listener used by ComandaButtonClick() in table-less mode. An empty entry sends
     * what 3, and every later failure is reported by dialog.
     */
    private OnClickListenerPlus ComandaClickInputBoxListener = new OnClickListenerPlus() {
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {
            if (inputText == null || inputText.equals("")) {
                handler.sendEmptyMessage(3);
                return;
            }
            int vl = Global.getInt(inputText);
            try {
                // The number must be positive, must pass the check digit when
                // Global.ComandaValidaDV is on, and must lie strictly between
                // Global.MinDigitosCartao and Global.MaxDigitosCartao. For example, with a minimum
                // of 100 an entry of 100 is rejected here.
                if (!(vl > 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl)) || (vl <= Global.MinDigitosCartao) || (vl >= Global.MaxDigitosCartao)) {
                    Dialogs.MostraMensagem(context, "Código da comanda inválido");
                    return;
                }

                Comanda c = new Comanda();
                // A null result sends the flow to the opening rules below; the instance created
                // just before is only the vehicle for the call.
                c = c.GetComandaSeExiste(Global.MesaAtual.idMesa, vl);

                if (c != null) {
                    // An existing comanda goes straight to the people-count step. The callback
                    // sends what 3 whatever the answer, since msg.what is not read.
                    DefineComandaAtualEValidaNumeroPessoas(c, new Handler() {
                        public void handleMessage(Message msg) {
                            handler.sendEmptyMessage(3);
                        }
                    });
                } else {
                    // Opening is offered only when Global.AbreComanda is set; otherwise the user
                    // is told the comanda is not open.
                    if (Global.AbreComanda) {
                        //Verifica regras abertura comanda
                        Comanda c1 = new Comanda();
                        // sit is read by position. Index 0 blocks, with index 1 as the reason
                        // text; index 2 counts only when Global.LimiteTempoAbrirComanda is
                        // non-zero; index 3 blocks with the other-table message. The checks run in
                        // that order and the first hit ends the flow with what 3.
                        Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);
                        if ((Boolean) sit[0]) {
                            Dialogs.MostraMensagem(context, "Comanda [" + vl + "] bloqueada: " + sit[1].toString(), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2]) {
                            Dialogs.MostraMensagem(context, String.format("Número de comanda [" + vl + "] já utilizado no período!"), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        if ((Boolean) sit[3]) {
                            Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] já está aberta em outra mesa!"), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        //Fim verifica regras abertura comanda

                        ComandaClickListener ccl = new ComandaClickListener(vl);
                        // The open question is asked only after all three checks pass;
                        // ComandaClickListener carries the number into the answer.
                        Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                    } else {
                        Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] não está aberta!"), "Comandas");
                        handler.sendEmptyMessage(3);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from the lookups, only shows its message, and no
                // handler message is sent.
                Dialogs.MostraMensagem(context, e.getMessage());
            }
        }
    };

    /**
     * Same flow as ComandaClickInputBoxListener without the Min/Max range check. It sends what 2
     * for empty input, a block, a period reuse or a comanda not open, what 3 for the other-table
     * conflict, and what 0 after an existing comanda passes the people-count step.
     */
    private OnClickListenerPlus ComandaInformadaListener = new OnClickListenerPlus() {
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {
            if (inputText == null || inputText.equals("")) {
                handler.sendEmptyMessage(2);
                return;
            }
            int vl = Global.getInt(inputText);
            try {
                // Only positivity and the optional check digit are tested, so a number outside the
                // Min/Max bounds is accepted.
                if (!(vl > 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl))) {
                    Dialogs.MostraMensagem(context, "Código da comanda inválido");
                    return;
                }

                Comanda c = new Comanda();
                c = c.GetComandaSeExiste(Global.MesaAtual.idMesa, vl);
                if (c != null) {
                    DefineComandaAtualEValidaNumeroPessoas(c, new Handler() {
                        public void handleMessage(Message msg) {
                            handler.sendEmptyMessage(0);
                        }
                    });
                } else {
                    if (Global.AbreComanda) {
                        //Verifica regras abertura comanda
                        Comanda c1 = new Comanda();
                        Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);
                        if ((Boolean) sit[0]) {
                            Dialogs.MostraMensagem(context, "Comanda [" + vl + "] bloqueada: " + sit[1].toString(), "Comandas");
                            handler.sendEmptyMessage(2);
                            return;
                        }
                        if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2]) {
                            Dialogs.MostraMensagem(context, String.format("Número de comanda [" + vl + "] já utilizado no período!"), "Comandas");
                            handler.sendEmptyMessage(2);
                            return;
                        }
                        if ((Boolean) sit[3]) {
                            Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] já está aberta em outra mesa!"), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        //Fim verifica regras abertura comanda

                        ComandaClickListener ccl = new ComandaClickListener(vl);
                        Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                    } else {
                        Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] não está aberta!"), "Comandas");
                        handler.sendEmptyMessage(2);
                    }
                }
            } catch (Exception e) {
                Dialogs.MostraMensagem(context, e.getMessage());
            }
        }
    };

    /**
     * Variant used by CapturaComanda that reports to the registered listeners instead of handler.
     * Empty input yields CustomError Codigo 1 and a rule block yields Codigo 2, and neither shows
     * a dialog.
     */
    private OnClickListenerPlus ComandaSolicitadaListener = new OnClickListenerPlus() {
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {
            if (inputText == null || inputText.equals("")) {
                CustomMessageHandler message = new CustomMessageHandler();
                CustomError error = new CustomError();
                error.Codigo = 1;
                error.Mensagem = "Nenhuma comanda informada!";
                message.Error = error;
                NotifyHandlerListeners(message);
                return;
            }
            int vl = Global.getInt(inputText);
            try {
                if (!(vl > 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl)) || (vl <= Global.MinDigitosCartao) || (vl >= Global.MaxDigitosCartao)) {
                    Dialogs.MostraMensagem(context, "Código da comanda inválido");
                    return;
                }

                Comanda c = new Comanda();
                c = c.GetComandaSeExiste(Global.MesaAtual.idMesa, vl);
                if (c != null) {
                    // The success notification goes out for any callback result, including a
                    // cancelled people count, because msg.what is not checked.
                    DefineComandaAtualEValidaNumeroPessoas(c, new Handler() {
                        public void handleMessage(Message msg) {
                            CustomMessageHandler message = new CustomMessageHandler();
                            message.Success = true;
                            message.Message = "Reserva vinculada com sucesso!";
                            NotifyHandlerListeners(message);
                        }
                    });
                } else {
                    if (Global.AbreComanda) {
                        //Verifica regras abertura comanda
                        Comanda c1 = new Comanda();
                        Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);
                        // Here the three checks are chained with else-if, so exactly one
                        // notification is sent for the first rule that applies, and the open
                        // prompt appears only when none apply.
                        if ((Boolean) sit[0]) {
                            CustomMessageHandler message = new CustomMessageHandler();
                            CustomError error = new CustomError();
                            error.Codigo = 2;
                            error.Mensagem = "Comanda [" + vl + "] bloqueada: " + sit[1].toString();
                            message.Error = error;
                            NotifyHandlerListeners(message);
                        } else if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2]) {
                            CustomMessageHandler message = new CustomMessageHandler();
                            CustomError error = new CustomError();
                            error.Codigo = 2;
                            error.Mensagem = String.format("Número de comanda [" + vl + "] já utilizado no período!");
                            message.Error = error;
                            NotifyHandlerListeners(message);
                        } else if ((Boolean) sit[3]) {
                            CustomMessageHandler message = new CustomMessageHandler();
                            CustomError error = new CustomError();
                            error.Codigo = 2;
                            error.Mensagem = String.format("Comanda [" + vl + "] já está aberta em outra mesa!");
                            message.Error = error;
                            NotifyHandlerListeners(message);
                        } else {
                            //Fim verifica regras abertura comanda

                            ComandaClickListener ccl = new ComandaClickListener(vl);
                            Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                        }
                    } else {
                        // When opening is not allowed the outcome is only a dialog; the listeners
                        // get no message on this path.
                        Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] não está aberta!"), "Comandas");
                    }
                }
            } catch (Exception e) {
                Dialogs.MostraMensagem(context, e.getMessage());
            }
        }
    };

    /**
     * Handles the open-comanda confirmation from the table-less flows, keeping the number typed
     * earlier.
     */
    private class ComandaClickListener implements Dialog.OnClickListener {
        private int vl;

        ComandaClickListener(int vl) {
            this.vl = vl;
        }

        public void onClick(DialogInterface dialog, int buttonId) {
            // A positive answer chains two prompts, client name and then people count, each
            // continuing from the previous Handler callback.
            if (buttonId == Dialog.BUTTON_POSITIVE) {
                try {
                    // Both constructor arguments are the current table id. RecemCriada is raised
                    // before either prompt is answered.
                    Comanda c = new Comanda(Global.MesaAtual.idMesa, Global.MesaAtual.idMesa);
                    c.no_comanda = vl;
                    RecemCriada = true;

                    DefineComandaESetaNomeCliente(c, new Handler() {
                        public void handleMessage(Message msg) {
                            // Goes on only when the name prompt confirmed (what 1) and VarAux was
                            // set after that send. A cancelled name (what 0) stops here without
                            // handler or listener messages.
                            if (msg.what == 1 && VarAux) {
                                // Reads the comanda back from Global.MesaAtual, where
                                // DefineComandaESetaNomeCliente stored it before sending what 1.
                                Comanda comanda = Global.MesaAtual.getComanda();
                                DefineComandaAtualEValidaNumeroPessoas(comanda, new Handler() {
                                    public void handleMessage(Message msg) {
                                        // A confirmed count sends what 4 to handler and Success
                                        // true to the listeners. A cancel removes the comanda from
                                        // Global.MesaAtual, then sends what 3 and Success false.
                                        if (msg.what == 1) {
                                            handler.sendEmptyMessage(4);
                                            CustomMessageHandler message = new CustomMessageHandler();
                                            message.Success = true;
                                            NotifyHandlerListeners(message);
                                        } else {
                                            Global.MesaAtual.setComanda(null);
                                            handler.sendEmptyMessage(3);
                                            CustomMessageHandler message = new CustomMessageHandler();
                                            message.Success = false;
                                            NotifyHandlerListeners(message);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    Dialogs.MostraMensagem(context, e.getMessage());
                }
            } else {
                // Declining sends what 3 and a message carrying the cancel text, with Success left
                // at its default.
                handler.sendEmptyMessage(3);
                CustomMessageHandler message = new CustomMessageHandler();
                message.Message = "Operação cancelada!";
                NotifyHandlerListeners(message);
            }
        }
    }

    /**
     * Confirmation for opening a comanda in SomenteControleComanda mode. Without a listener, a yes
     * stores the selection and closes ListaComandas through AbreComandaeFechaTela. With a
     * listener, a yes hands a new Comanda for IdMesa and NoMesa, not saved here, to that listener
     * only, bypassing the registered list. Declining does nothing.
     */
    private class ComandaAbrirClickListener implements Dialog.OnClickListener {
        private int vl;
        private CustomHandlerListener listener;

        ComandaAbrirClickListener(int vl, CustomHandlerListener listener) {
            this.vl = vl;
            this.listener = listener;
        }

        ComandaAbrirClickListener(int vl) {
            this.vl = vl;
        }

        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == Dialog.BUTTON_POSITIVE) {
                if (listener == null) {
                    RecemCriada = true;
                    AbreComandaeFechaTela(vl);
                } else {
                    Comanda c = new Comanda(IdMesa, NoMesa);
                    c.no_comanda = vl;
                    CustomMessageHandler message = new CustomMessageHandler();
                    message.Success = true;
                    message.Data = c;
                    listener.onReceiveMessage(message);
                }
            }
        }
    }

    /**
     * Saves the comanda on a positive answer and selects it only afterwards. If Gravar throws,
     * ComandaSelecionada keeps its previous value and the error is shown.
     */
    private class ComandaGravarClickListener implements Dialog.OnClickListener {
        private Comanda c;

        ComandaGravarClickListener(Comanda c) {
            this.c = c;
        }

        public void onClick(DialogInterface dialog, int buttonId) {
            if (buttonId == Dialog.BUTTON_POSITIVE) {
                try {
                    c.Gravar();
                    ComandaSelecionada = c;
                } catch (Exception e) {
                    Dialogs.MostraMensagem(context, e.getMessage());
                }
            }
        }
    }

    /**
     * Asks for a number, then either selects it when ExisteComanda finds it on IdMesa or offers to
     * create and save it. Inside the listener, context means the method argument, which shadows
     * the field; the field itself is filled only while null.
     */
    public final void SolicitaComanda(Context context) {
        if (this.context == null)
            this.context = context;

        Dialogs.InputBox(context, "Informe o número da Comanda:", new OnClickListenerPlus() {
            public void onClick(DialogInterface dialog, int buttonId, String inputText) {
                String ret = inputText;
                // Empty input ends the flow silently.
                if (ret == null || ret.equals("")) return;
                int NoComanda = Global.getInt(ret);

                try {
                    // Same bounds as the box listeners: positive, check digit when enabled, and
                    // strictly between the Min and Max limits.
                    if ((NoComanda <= 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(NoComanda)) || (NoComanda <= Global.MinDigitosCartao) || (NoComanda >= Global.MaxDigitosCartao)) {
                        Dialogs.MostraMensagem(context, "Código da comanda inválido");
                        return;
                    }
                    Comanda c = new Comanda(IdMesa, NoMesa);
                    c.no_comanda = NoComanda;

                    // The existing branch selects c, the object just built with the typed number,
                    // not a record loaded from storage.
                    if (c.ExisteComanda(IdMesa, NoComanda))
                        ComandaSelecionada = c;
                    else {
                        ComandaGravarClickListener ccl = new ComandaGravarClickListener(c);
                        Dialogs.MostraPergunta(context, "Comanda [" + NoComanda + "] não existe, criar?", ccl);
                    }
                } catch (Exception e) {
                    Dialogs.MostraMensagem(context, e.getMessage());
                }
            }
        });
    }

    /**
     * Replaces the selection with whatever GetComandaUnica returns for IdMesa. On an exception no
     * assignment happens and the old selection stays.
     */
    public final void SelecionaComandaExistente() {
        try {
            Comanda c = new Comanda(IdMesa, NoMesa);
            ComandaSelecionada = c.GetComandaUnica(IdMesa);
        } catch (Exception e) {
            Dialogs.MostraMensagem(context, e.getMessage());
        }
    }

    /**
     * For a waiting-queue table, a comanda for IdMesa and NoMesa, with no_comanda left unset here,
     * goes to the automatic path of EfetivaCriacaoDaComanda. Otherwise the number is typed into a
     * box.
     */
    public void NovaComanda() {
        if ((Global.MesaAtual != null) && Global.MesaAtual.FilaEspera) { // Se for fila de espera gera automaticamente
            Comanda c = new Comanda(IdMesa, NoMesa);
            EfetivaCriacaoDaComanda("", true, c);
        } else
            Dialogs.InputBox(context, "Informe o número da comanda:", NovaComandaClickInputBoxListener);
    }

    /**
     * Variant for a known client that reports to the given listener rather than the registered
     * list. The pending wait indicator is closed before the input box opens.
     */
    public void NovaComanda(Cliente cliente, CustomHandlerListener listener) {
        Dialogs.FechaAguarde();
        Dialogs.InputBox(context, "Informe o número da comanda:", new InformarComandaListener(cliente, listener) {
            public void onClick(DialogInterface dialog, int which, String inputText) {
                String ret = inputText;
                // An empty entry ends silently, so the listener gets no message.
                if (ret == null || ret.equals("")) return;
                int vl = Global.getInt(ret);

                try {
                    // These bounds are inclusive and only zero is rejected, not negatives: with a
                    // minimum of 100, an entry of 100 passes here while the other flows reject it.
                    // The thrown exception lands in the catch below like every other failure.
                    if ((vl == 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl)) || (vl < Global.MinDigitosCartao) || (vl > Global.MaxDigitosCartao))
                        throw new Excecao("Código de comanda inválido!");

                    // A zero table id falls back to Global.MesaPadrao, and the static field keeps
                    // that value for later calls.
                    if (IdMesa == 0) IdMesa = Global.MesaPadrao;

                    Comanda c = new Comanda();
                    c = c.GetComandaSeExiste(IdMesa, vl);
                    if (c != null) { // Comanda já existe
                        // An already-open comanda takes the supplied client's id and name on the
                        // loaded object before being passed on.
                        if (getCliente() != null) { // Já enviou um cliente, mas a comanda já estava aberta
                            c.IdCliente = getCliente().IdCliente;
                            c.NomeCliente = getCliente().Nome;
                        }
                        setComanda(c);

                        if (getListener() != null) {
                            CustomMessageHandler messageHandler = new CustomMessageHandler();
                            messageHandler.Success = true;
                            messageHandler.Data = getComanda();
                            getListener().onReceiveMessage(messageHandler);
                        }
                    } else { // Comanda ainda não existe
                        Comanda c1 = new Comanda();
                        if (getCliente() != null) {
                            c1.IdCliente = getCliente().IdCliente;
                            c1.NomeCliente = getCliente().Nome;
                        }
                        // The opening rules are checked against Global.MesaAtual.idMesa, not the
                        // IdMesa just defaulted. Each failure becomes an exception so the catch
                        // can report it.
                        Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);

                        if ((Boolean) sit[0])
                            throw new Exception("Comanda [" + vl + "] bloqueada: " + sit[1].toString());

                        if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2])
                            throw new Exception(String.format("Número de comanda [" + vl + "] já utilizado no período!"));

                        if ((Boolean) sit[3])
                            throw new Exception(String.format("Comanda [" + vl + "] já está aberta em outra mesa!"));

                        // In table-less mode a confirmation is still asked and RecemCriada is set
                        // before the answer. The listener is passed along so a yes returns the new
                        // Comanda to it.
                        if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) { // Se estiver no modo Somente Controle de comanda
                            if (Global.AbreComanda) {
                                RecemCriada = true;
                                ComandaAbrirClickListener ccl = new ComandaAbrirClickListener(vl, getListener());
                                Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                            } else {
                                RecemCriada = false;
                                throw new Exception(String.format("Comanda [" + vl + "] não está aberta!", vl));
                            }
                        } else { // Caso contrário, se o processamento de comanda terá uma mesa associada
                            // With a table, the new comanda carrying the client data goes to the
                            // listener at once, with no confirmation and nothing saved here.
                            Comanda c2 = new Comanda(IdMesa, NoMesa);
                            c2.no_comanda = vl;
                            c2.IdCliente = c1.IdCliente;
                            c2.NomeCliente = c1.NomeCliente;
                            CustomMessageHandler message = new CustomMessageHandler();
                            message.Success = true;
                            message.Data = c2;
                            getListener().onReceiveMessage(message);
                        }
                    }
                } catch (Exception e) {
                    // Failures reach the listener as Success false with the exception text. With
                    // no listener they fall back to a dialog, and with no context they are
                    // dropped.
                    if (getListener() != null) {
                        CustomMessageHandler messageHandler = new CustomMessageHandler();
                        messageHandler.Success = false;
                        messageHandler.Error = new CustomError();
                        messageHandler.Error.Mensagem = e.getMessage();
                        getListener().onReceiveMessage(messageHandler);
                    } else if (context != null)
                        Dialogs.MostraMensagem(context, e.getMessage());
                }
            }
        });
    }

    /**
     * Automatic mode (geracaoAutomatica with a comanda) runs the people-count prompt and saves the
     * comanda only on a confirmed count, notifying listeners with the saved object or the error.
     * Otherwise inputText is checked and resolved like the box listeners, and the flow ends by
     * selecting the comanda and closing ListaComandas.
     */
    private void EfetivaCriacaoDaComanda(String inputText, boolean geracaoAutomatica, Comanda comandaGravar) {
        try {
            String ret = inputText;
            if (geracaoAutomatica && comandaGravar != null) {
                PedeNumeroPessoas(context, comandaGravar, new Handler() {
                    public void handleMessage(Message msg) {
                        try {
                            // A cancelled count (what 0) neither saves nor notifies.
                            if (msg.what != 0) {
                                comandaGravar.Gravar();
                                CustomMessageHandler message = new CustomMessageHandler();
                                message.Success = true;
                                message.Data = comandaGravar;
                                NotifyHandlerListeners(message);
                            }
                        } catch (Exception e) {
                            // The exception itself travels in Error.Extra alongside its message.
                            CustomMessageHandler message = new CustomMessageHandler();
                            message.Success = false;
                            message.Error = new CustomError();
                            message.Error.Mensagem = e.getMessage();
                            message.Error.Extra = e;
                            NotifyHandlerListeners(message);
                        }
                    }
                });

            } else {
                // Automatic mode with a null comanda also lands here, where an empty text ends
                // silently.
                if (ret == null || ret.equals("")) return;
                int vl = Global.getInt(ret);
                if (!(vl > 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl)) || (vl <= Global.MinDigitosCartao) || (vl >= Global.MaxDigitosCartao)) {
                    Dialogs.MostraMensagem(context, "Código da comanda inválido");
                    return;
                }
                if (IdMesa == 0)
                    IdMesa = Global.MesaPadrao;
                Comanda c = new Comanda();
                c = c.GetComandaSeExiste(IdMesa, vl);
                // An existing comanda is selected, and any attached list activity is finished with
                // RESULT_OK so its caller can pick up the selection.
                if (c != null) {                                              // Comanda já existe
                    ComandaSelecionada = c;
                    if (activityListaComanda != null) {
                        activityListaComanda.setResult(Activity.RESULT_OK);
                        activityListaComanda.finish();
                    }
                } else {                                                              // Comanda ainda não existe
                    //Verifica regras abertura comanda
                    Comanda c1 = new Comanda();
                    // Rule failures are thrown and shown by the outer catch, leaving RecemCriada
                    // and the selection untouched.
                    Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);
                    if ((Boolean) sit[0])
                        throw new Exception("Comanda [" + vl + "] bloqueada: " + sit[1].toString());

                    if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2])
                        throw new Exception(String.format("Número de comanda [" + vl + "] já utilizado no período!"));

                    if ((Boolean) sit[3])
                        throw new Exception(String.format("Comanda [" + vl + "] já está aberta em outra mesa!"));
                    //Fim verifica regras abertura comanda

                    if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
                        // The question goes to ComandaAbrirClickListener without a listener, so a
                        // yes ends in AbreComandaeFechaTela. With a table, the comanda is opened
                        // directly instead.
                        if (Global.AbreComanda) {
                            RecemCriada = true;
                            ComandaAbrirClickListener ccl = new ComandaAbrirClickListener(vl);
                            Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                        } else {
                            RecemCriada = false;
                            Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] não está aberta!", vl), "Comandas");
                        }
                    } else
                        AbreComandaeFechaTela(vl);
                }
            }
        } catch (Exception e) {
            Dialogs.MostraMensagem(context, e.getMessage());
        }
    }

    /**
     * Selects a new comanda for IdMesa and NoMesa, not yet saved, and finishes ListaComandas with
     * RESULT_OK and an empty Intent. ComandaSelecionada and RecemCriada are assigned before the
     * activity call, so they stay set even if that call throws.
     */
    private void AbreComandaeFechaTela(int NoComanda) {
        try {
            Comanda c = new Comanda(IdMesa, NoMesa);
            c.no_comanda = NoComanda;
            ComandaSelecionada = c;
            RecemCriada = true;
            Intent data = new Intent();
            activityListaComanda.setResult(Activity.RESULT_OK, data);
            activityListaComanda.finish();
        } catch (Exception e) {
            Dialogs.MostraMensagem(context, e.getMessage());
        }
    }

    /**
     * Opens a comanda whose number is the table number: it is selected first, then the people
     * count is asked for in Global.PrincipalContext.
     */
    public void AbreComandaUnica() {
        try {
            RecemCriada = true;
            Comanda c = new Comanda(IdMesa, NoMesa);
            c.no_comanda = NoMesa;
            ComandaSelecionada = c;
            // A cancelled people count leaves no comanda selected.
            PedeNumeroPessoas(Global.PrincipalContext, ComandaSelecionada, new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        ComandaSelecionada = null;
                        RecemCriada = false;
                    }
                }
            });
        } catch (Exception e) {
            Dialogs.MostraMensagem(context, e.getMessage());
        }
    }

    /**
     * Returns the count from ContaComandasAbertas for IdMesa.
     */
    public int ContaComandasMesa() {
        Comanda c = new Comanda(IdMesa, NoMesa);
        return c.ContaComandasAbertas(IdMesa);
    }

    /**
     * Handles a comanda number the caller already has. The missing-table guard is outside any try,
     * so its Excecao propagates to the caller, unlike in ComandaButtonClick().
     */
    public void ComandaButtonClick(int NroComanda) {
        // A table is required when none is selected and either numbering is manual or there is no
        // default table. For example, a default table of 5 in another mode lets the call go on
        // without a selection.
        if (!Global.MesaAtual.getMesaSelecionada() && (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual || Global.MesaPadrao == 0))
            throw new Excecao("Mesa não selecionada", MessageBoxIcon.Exclamation);
        if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {                   // Modo sem mesa
            // Table-less mode points the current table at the default table before the lookups, so
            // GetComandaSeExiste and GetComandaPermiteAbrir use it.
            Global.MesaAtual.NoMesa = Global.MesaPadrao;
            Global.MesaAtual.idMesa = Global.MesaPadrao;

            try {
                int vl = NroComanda;
                // There is no Min/Max range check here, only positivity and the optional check
                // digit.
                if (!(vl > 0) || (Global.ComandaValidaDV && !Global.ValidaChecksum(vl))) {
                    Dialogs.MostraMensagem(context, "Código da comanda inválido");
                    return;
                }

                Comanda c = new Comanda();
                c = c.GetComandaSeExiste(Global.MesaAtual.idMesa, vl);
                if (c != null) {
                    DefineComandaAtualEValidaNumeroPessoas(c, new Handler() {
                        public void handleMessage(Message msg) {
                            handler.sendEmptyMessage(3);
                        }
                    });
                } else {
                    if (Global.AbreComanda) {
                        //Verifica regras abertura comanda
                        Comanda c1 = new Comanda();
                        Object[] sit = c1.GetComandaPermiteAbrir(Global.MesaAtual.idMesa, vl);
                        if ((Boolean) sit[0]) {
                            Dialogs.MostraMensagem(context, "Comanda [" + vl + "] bloqueada: " + sit[1].toString(), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        if (Global.LimiteTempoAbrirComanda != 0 && (Boolean) sit[2]) {
                            Dialogs.MostraMensagem(context, String.format("Número de comanda [" + vl + "] já utilizado no período!"), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        if ((Boolean) sit[3]) {
                            Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] já está aberta em outra mesa!"), "Comandas");
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        //Fim verifica regras abertura comanda

                        ComandaClickListener ccl = new ComandaClickListener(vl);
                        Dialogs.MostraPergunta(context, "Comanda [" + vl + "] não está aberta, abrir?", ccl);
                    } else {
                        Dialogs.MostraMensagem(context, String.format("Comanda [" + vl + "] não está aberta!"), "Comandas");
                        handler.sendEmptyMessage(3);
                    }
                }
            } catch (Exception e) {
                Dialogs.MostraMensagem(context, e.getMessage());
            }
        } else                                      // Caso contrário, se o processamento de comanda terá uma mesa associada
            ShowListaComandas(context);
    }

    /**
     * Box-based entry point. After the same table guard, table-less mode asks for the number
     * through ComandaClickInputBoxListener and other modes open ListaComandas. An Excecao is shown
     * with its own error dialog; any other exception is shown by message.
     */
    public void ComandaButtonClick() {
        try {
            if (!Global.MesaAtual.getMesaSelecionada() && (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual || Global.MesaPadrao == 0))
                throw new Excecao("Mesa não selecionada", MessageBoxIcon.Exclamation);
            if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {                   // Modo sem mesa
                Global.MesaAtual.NoMesa = Global.MesaPadrao;
                Global.MesaAtual.idMesa = Global.MesaPadrao;
                Dialogs.InputBox(context, "Informe o número da comanda:", ComandaClickInputBoxListener);
            } else                                      // Caso contrário, se o processamento de comanda terá uma mesa associada
                ShowListaComandas(context);
        } catch (Excecao exc) {
            Dialogs.MostraMensagemErro(context, exc);
        } catch (Exception err) {
            Dialogs.MostraMensagem(context, err.getMessage());
        } finally {
            // Runs on every path, including a failed guard.
            Dialogs.FechaAguarde();
        }
    }

    /**
     * Asks for the people count only when Global.PedirPessoas is 1 and there is a comanda.
     * Otherwise it stores the comanda, even a null one, on Global.MesaAtual and reports what 1 at
     * once. callback must not be null, as every branch sends to it.
     */
    public void PedeNumeroPessoas(Context context, final Comanda comanda, final Handler callback) {

        if ((Global.PedirPessoas == 1) && (comanda != null)) {
            Dialogs.InputBox(context, "Informe o número de Pessoas", new OnClickListenerPlus() {
                public void onClick(DialogInterface dialog, int which, String inputText) {
                    // Only the positive button with a value above zero is accepted. An entry of 0,
                    // or one Global.getInt does not read as positive, counts as cancel: a toast is
                    // shown and what 0 is reported without touching Global.MesaAtual.
                    if ((which == Dialog.BUTTON_POSITIVE) && (Global.getInt(inputText) > 0)) {
                        comanda.NumeroPessoas = Global.getInt(inputText);
                        Global.MesaAtual.setComanda(comanda);
                        callback.sendEmptyMessage(1); // Retorno positivo
                    } else {
                        Toast.makeText(Global.PrincipalContext, "Abertura comanda cancelada", Toast.LENGTH_SHORT).show();
                        callback.sendEmptyMessage(0); // Retorno negativo
                    }
                }
            });
        } else {
            Global.MesaAtual.setComanda(comanda);
            callback.sendEmptyMessage(1); // Retorno positivo
        }
    }

    /**
     * Client-name step of ComandaClickListener, shaped like PedeNumeroPessoas. It prompts only
     * when Global.VinculaClienteNome is on and there is a comanda, stores the trimmed name, and
     * reports what 1 or 0, with VarAux following the outcome.
     */
    private void DefineComandaESetaNomeCliente(final Comanda comanda, final Handler callback) {
        if (Global.VinculaClienteNome && (comanda != null)) {
            Dialogs.InputBox(Global.PrincipalContext, "Informe o Nome do Cliente", "", InputType.TYPE_CLASS_TEXT, new OnClickListenerPlus() {
                public void onClick(DialogInterface dialog, int which, String inputText) {
                    VarAux = false;
                    // A name of only spaces trims to empty and counts as cancel.
                    if ((which == Dialog.BUTTON_POSITIVE) && (inputText.trim().length() > 0)) {
                        comanda.NomeCliente = inputText.trim();
                        Global.MesaAtual.setComanda(comanda);
                        callback.sendEmptyMessage(1); // Retorno positivo
                        VarAux = true;
                    } else {
                        Toast.makeText(Global.PrincipalContext, "Abertura comanda cancelada", Toast.LENGTH_SHORT).show();
                        callback.sendEmptyMessage(0); // Retorno negativo
                    }
                }
            });
        } else {
            Global.MesaAtual.setComanda(comanda);
            callback.sendEmptyMessage(1); // Retorno positivo
            VarAux = true;
        }
    }

    /**
     * Same as PedeNumeroPessoas, but the prompt is skipped for a comanda already saved
     * (getGravadoNoDB). Such a comanda keeps its count and simply becomes current on
     * Global.MesaAtual with what 1.
     */
    public void DefineComandaAtualEValidaNumeroPessoas(final Comanda comanda, final Handler callback) {

        if ((Global.PedirPessoas == 1) && (comanda != null) && !comanda.getGravadoNoDB()) {
            // The fallback is written to the field, so later dialogs from this instance also use
            // Global.PrincipalContext.
            if (context == null)
                context = Global.PrincipalContext;
            Dialogs.InputBox(context, "Informe o número de Pessoas", new OnClickListenerPlus() {
                public void onClick(DialogInterface dialog, int which, String inputText) {
                    if ((which == Dialog.BUTTON_POSITIVE) && (Global.getInt(inputText) > 0)) {
                        comanda.NumeroPessoas = Global.getInt(inputText);
                        Global.MesaAtual.setComanda(comanda);
                        callback.sendEmptyMessage(1); // Retorno positivo
                    } else {
                        Toast.makeText(Global.PrincipalContext, "Abertura comanda cancelada", Toast.LENGTH_SHORT).show();
                        callback.sendEmptyMessage(0); // Retorno negativo
                    }
                }
            });
        } else {
            Global.MesaAtual.setComanda(comanda);
            callback.sendEmptyMessage(1); // Retorno positivo
        }
    }

    /**
     * Same guard and branching as ComandaButtonClick(), but table-less mode uses
     * ComandaSolicitadaListener, so results reach the registered listeners instead of handler.
     */
    public void CapturaComanda() {
        try {
            if (!Global.MesaAtual.getMesaSelecionada() && (Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual || Global.MesaPadrao == 0))
                throw new Excecao("Mesa não selecionada", MessageBoxIcon.Exclamation);
            if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {                   // Modo sem mesa
                Global.MesaAtual.NoMesa = Global.MesaPadrao;
                Global.MesaAtual.idMesa = Global.MesaPadrao;
                Dialogs.InputBox(context, "Informe o número da comanda:", ComandaSolicitadaListener);
            } else                                      // Caso contrário, se o processamento de comanda terá uma mesa associada
                ShowListaComandas(context);
        } catch (Excecao exc) {
            Dialogs.MostraMensagemErro(context, exc);
        } catch (Exception err) {
            Dialogs.MostraMensagem(context, err.getMessage());
        } finally {
            Dialogs.FechaAguarde();
        }
    }
}
