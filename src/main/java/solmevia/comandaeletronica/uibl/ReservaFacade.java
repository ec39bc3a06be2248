/*
 * Links reservations to comandas and shows reservation details. A single reservation is linked
 * either by capturing a comanda through ComandaFacade and then calling the linking stored
 * procedure, or it is split across several comandas in one SQL batch that links each product
 * quantity and updates adjusted quantities inside a transaction. Results travel two ways: Handler
 * messages through the public handler field, and CustomMessageHandler objects sent to every
 * listener added with AddHandllerListener. The reservation in _reserva is shared state written by
 * SetReserva, MostraDetalhesReserva or VinculaReservaComanda and read later by the callbacks, so
 * it must be set before a comanda arrives.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ReservaEdit;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaDB;
import solmevia.comandaeletronica.data.CustomError;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;
import solmevia.comandaeletronica.data.Reserva;
import solmevia.comandaeletronica.data.ReservaComanda;
import solmevia.comandaeletronica.data.ReservaDB;
import solmevia.comandaeletronica.data.ReservaItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReservaFacade implements CustomHandlerListener {

    /**
     * Outer result handler, possibly null, so every forward checks it. It receives 0 for a linked
     * reservation, 2 when the stored procedure failed, other codes unchanged, and exception
     * messages as they arrived.
     */
    public Handler handler;
    /**
     * Notified in the order added; duplicates are not filtered, so a listener added twice is
     * notified twice.
     */
    private ArrayList<CustomHandlerListener> listeners = new ArrayList<CustomHandlerListener>();
    private Reserva _reserva;
    private Context _context;

    /**
     * Given to ComandaFacade as its handler in VinculaReservaComanda; it turns ComandaFacade's
     * messages into the codes described for handler.
     */
    final Handler comandaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message carrying an Exception in obj is forwarded as the same Message object
            // rather than resent.
            if (msg != null && msg.obj instanceof Exception) {
                if (handler != null) {
                    handler.handleMessage(msg);
                }
            } else if(msg.what == 0){
                if (Global.MesaAtual.getComanda() != null) {
                    try {
                        Global.getDB().CallSP_spc_vincula_reserva(Global.MesaAtual.getComanda(),_reserva);
                        if (handler != null) {
                            handler.sendEmptyMessage(0);
                        }
                    }catch(SQLException e){
                        // The SQL error is shown here, and the outer handler gets only code 2, not
                        // the exception.
                        Dialogs.MostraMensagem(_context, e.getMessage());
                        if (handler != null) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }
            else{
                // Any other code is passed on as an empty message with the same what.
                if (handler != null) {
                    handler.sendEmptyMessage(msg.what);
                }
            }
        }
    };

    public ReservaFacade(Context context)
    {
        _context = context;
    }

    public void AddHandllerListener(CustomHandlerListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Runs synchronously on the caller's thread; a listener that throws stops the loop, so later
     * listeners are not notified.
     */
    private void NotifyHandlerListeners(CustomMessageHandler message)
    {
        for (CustomHandlerListener listener: listeners) {
            listener.onReceiveMessage(message);
        }
    }

    public void SetReserva(Reserva reserva)
    {
        _reserva = reserva;
    }

    /**
     * Opens ReservaEdit with the reservation as the RESERVA extra; the layout id serves as request
     * code, so the result returns under R.layout.reservaedit. A null reservation, or a _context
     * that is not an Activity, ends in an error dialog instead.
     */
    public void MostraDetalhesReserva(Reserva reserva){
        try {
            Global.VibraTecla();

            if(reserva == null) {
                throw new Exception("Nenhuma reserva selecionada!");
            }

            // Stored so the comanda callbacks later link this reservation.
            _reserva = reserva;

            Dialogs.FechaAguarde();

            Intent myIntent = new Intent(_context, ReservaEdit.class);
            myIntent.putExtra("RESERVA", reserva);
            ((Activity)_context).startActivityForResult(myIntent, R.layout.reservaedit);

        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    /**
     * Starts comanda capture and returns at once; linking happens later, in onReceiveMessage when
     * ComandaFacade notifies this facade as listener, and in comandaHandler when it posts code 0.
     */
    public void VinculaReservaComanda(Reserva reserva){

        try {
            Global.VibraTecla();

            if(reserva == null){
                throw new Exception("Nenhuma reserva selecionada!");
            }

            _reserva = reserva;

            ComandaFacade cf = new ComandaFacade();
            cf.AddHandllerListener(this);
            // RecemCriada is a static ComandaFacade flag, cleared before each capture.
            ComandaFacade.RecemCriada = false;
            cf.context = _context;
            cf.handler = comandaHandler;
            cf.CapturaComanda();

        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    /**
     * Captures a comanda only to report it: the handler given to ComandaFacade discards every
     * message, so the result reaches the caller only through infoNumeroComandaListener, and no
     * reservation is linked here.
     */
    public void SolictaNumeroComanda(CustomHandlerListener infoNumeroComandaListener){

        try {
            Global.VibraTecla();

            ComandaFacade cf = new ComandaFacade();
            cf.AddHandllerListener(infoNumeroComandaListener);
            ComandaFacade.RecemCriada = false;
            cf.context = _context;
            cf.handler = new Handler (){
                @Override
                public void handleMessage(Message msg) {
                }
            };
            cf.CapturaComanda();

        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(_context, ex);
        }
    }

    /**
     * Handles a captured comanda: an unsaved comanda is stored first, then the stored procedure
     * links it to _reserva, and the message is rewritten to success text or to a failure carrying
     * the SQL error code and text.
     */
    @Override
    public void onReceiveMessage(CustomMessageHandler message) {
        // A message that already failed is dropped without notifying listeners; a successful one
        // is passed on even when no comanda is set.
        if(message.Success) {
            if (Global.MesaAtual.getComanda() != null) {

                Comanda c = Global.MesaAtual.getComanda();

                try{
                    if (c != null && !c.getGravadoNoDB()) {
                        ComandaDB cdb = new ComandaDB();
                        cdb.Grava(c);
                    }

                    // _reserva must already be set, or this log line throws.
                    Logger.Write("  Vinculando reserva [" + String.valueOf(_reserva.getIdReserva()) + "]  à Comanda: " + (c == null ? "#" : String.valueOf(c.no_comanda)) + "...");

                    Global.getDB().CallSP_spc_vincula_reserva(Global.MesaAtual.getComanda(), _reserva);

                    Logger.Write("  Vinculada com sucesso!");

                    message.Message = "Reserva vinculada com sucesso!";

                }catch(SQLException e){

                    // Only SQLException becomes a failed message; any other exception leaves this
                    // method.
                    message.Success = false;
                    message.Error = new CustomError();
                    message.Error.Codigo = e.getErrorCode();
                    message.Error.Mensagem = e.getMessage();

                    Logger.Write("  !!! Erro vinculando reserva: " + String.valueOf(_reserva.getIdReserva()) + "  à Comanda: " + (c == null ? "#" : String.valueOf(c.no_comanda)) + "\nDescrição: " + e.getMessage());

                }
            }

            NotifyHandlerListeners(message);
        }
    }

    /**
     * Splits one reservation over several comandas. It validates every comanda, resolves database
     * ids of open comandas by number, saves unsaved comandas, then builds one T-SQL batch with an
     * EXEC for each positive product quantity and an UPDATE for each reservation product, and runs
     * it with ExecutaSql. The outcome, success text or error text, goes to the listeners in one
     * call.
     */
    public void VinculaReservaVariasComandas(Reserva reserva, List<ReservaComanda> listComandas)
    {
        CustomMessageHandler message = new CustomMessageHandler();
        StringBuilder sb = new StringBuilder();

        try{

            Logger.Write("  ----- DIVISÃO DE RESERVA ------");

            ComandaDB comandaDB = new ComandaDB();
            ReservaDB reservaDB = new ReservaDB();

            // Read before any change; it decides below whether the UPDATEs add to or overwrite the
            // adjusted quantities.
            boolean reservaJaPossuiComandaVinculada = reservaDB.IsVinculada(reserva.getIdReserva());

            Logger.Write("  Verifica se reserva já possui comanda vinculada... => " + String.valueOf(reservaJaPossuiComandaVinculada));

            // Total quantity for each reservation product across all comandas, keyed by
            // IDReservaProduto.
            HashMap<Integer, Double> hashQtdItemReserva = new HashMap<Integer, Double>();
            Comanda c;

            String coms = new String();

            Logger.Write("  Validando dados antes da vinculação...");

            // This first pass only validates and collects numbers, so a comanda whose
            // getNumeroPessoas is zero aborts before any comanda is saved or any SQL is built.
            for(ReservaComanda rc : listComandas){

                if(rc.getNumeroPessoas() == 0){
                    throw new Excecao("A comanda " + rc.getComanda().no_comanda + " nao possui nenhum produto com quantidade maior que ZERO definida!");
                }

                // Builds a comma list of comanda numbers; for comandas 12 and 15 it becomes 12,
                // 15.
                coms = coms + (coms.length() > 0 ? ", " + rc.getComanda().no_comanda : rc.getComanda().no_comanda);

            }

            // Maps comanda number to database id for the comandas reported as open; a null result
            // leaves every id unchanged.
            HashMap<Integer, Integer> ca = comandaDB.GetVerificaComandasAbertas(coms);

            if(ca != null){
                for(ReservaComanda rc : listComandas){
                    if(ca.containsKey(rc.getComanda().no_comanda)){
                        // Copies the id so the EXEC lines below pass the database id of comandas
                        // that already exist.
                        rc.getComanda().id_comanda = ca.get(rc.getComanda().no_comanda);
                    }
                }
            }

            // Monta um único lote SQL executado dentro de uma transação
            sb.append(" BEGIN TRY \n");
            sb.append("     BEGIN TRAN \n");


            for(ReservaComanda rc : listComandas){

                c = rc.getComanda();

                // Unsaved comandas are saved with Grava here, ahead of the batch sent at the end
                // and outside its BEGIN TRAN.
                if(c != null && !c.getGravadoNoDB())
                {
                    ComandaDB cdb = new ComandaDB();
                    cdb.Grava(c);

                    Logger.Write("      Comanda Nº " + String.valueOf(c.no_comanda) + " gravada no banco de dados.");

                }

                Logger.Write("  Divisão para a comanda Nº " +  String.valueOf(c.no_comanda) + " na Reserva: " + reserva.getIdReserva());

                // Reset for each comanda, so @VerificaComandaReserva = 1 goes only on that
                // comanda's first EXEC; for items with quantities 2, 0 and 1, the item of 2 gets
                // it and the item of 1 does not.
                boolean verificou = false;

                for(ReservaItem ri : rc.getItensReserva())
                {
                    // Every item is summed, zero quantities included, so each product seen gets an
                    // UPDATE even without an EXEC; for example 2.0 in one comanda and 3.0 in
                    // another give 5.0.
                    if(hashQtdItemReserva.containsKey(ri.getIDReservaProduto())){
                        hashQtdItemReserva.put(ri.getIDReservaProduto(), hashQtdItemReserva.get(ri.getIDReservaProduto()) + ri.getQuantidade());
                    }else{
                        hashQtdItemReserva.put(ri.getIDReservaProduto(), ri.getQuantidade());
                    }

                    if(ri.getQuantidade() > 0) {

                        Logger.Write("  Vinculando produto: " + ri.getIDReservaProduto() + " / Quantidade: " + String.valueOf(ri.getQuantidade()).replace(",", "."));

                        sb.append("     EXEC spc_VinculaProdutoReservaComanda ");
                        sb.append("  @Empresa            = " + Global.Empresa);
                        sb.append(" ,@idComanda          = " + c.id_comanda);
                        sb.append(" ,@idReserva          = " + reserva.getIdReserva());
                        sb.append(" ,@idReservaProduto   = " + ri.getIDReservaProduto());
                        sb.append(" ,@QuantidadeDefinida = " + String.valueOf(ri.getQuantidade()).replace(",", "."));
                        sb.append(" ,@PDA                = " + Global.IdPDA);
                        sb.append(" ,@PDV                = " + Global.PDV);
                        // Single quotes in the table description are doubled to keep the T-SQL
                        // string literal intact; a null description is sent as SQL null.
                        sb.append(" ,@DescricaoMesa      = " + (reserva.getDescricaoMesa() == null ? "null" : "'" + reserva.getDescricaoMesa().replace("'", "''") + "'") + "\n");

                        if (!verificou) {
                            sb.append(" ,@VerificaComandaReserva = 1");
                            verificou = true;
                            Logger.Write("      ***Marcado para VerificarComandaReserva na SP...(verificar)");
                        }

                        sb.append(" ,@idOperadorCheckin = " + Global.OperadorAtual);
                    }
                }
            }

            // Soma à quantidade ajustada se a reserva já estiver vinculada; caso contrário, substitui
            Iterator<Map.Entry<Integer, Double>> it = hashQtdItemReserva.entrySet().iterator();
            while (it.hasNext()) {

                Map.Entry pairs = it.next();

                // With a total of 5.0, an already linked reservation has its adjusted quantity
                // raised by 5.0, while one not yet linked has it set to 5.0.
                if(reservaJaPossuiComandaVinculada){

                    sb.append("     UPDATE OcorrenciaReservaItem SET oriQuantidadeAjustadaTablet = oriQuantidadeAjustadaTablet + " + String.valueOf(pairs.getValue()).replace(",", ".") + " WHERE idOcorrenciaReservaItem = " + pairs.getKey() + "\n");

                }else{

                    sb.append("     UPDATE OcorrenciaReservaItem SET oriQuantidadeAjustadaTablet = " + String.valueOf(pairs.getValue()).replace(",", ".") + " WHERE idOcorrenciaReservaItem = " + pairs.getKey() + "\n");

                }

            }

            sb.append("     COMMIT TRAN \n");
            sb.append(" END TRY \n");

            // On any error the CATCH block rolls back the whole batch and re-raises the message
            // with the original severity and state.
            sb.append(" BEGIN CATCH \n");
            sb.append("     ROLLBACK TRAN \n");
            sb.append("     DECLARE @ErrorMessage NVARCHAR(max) \n");
            sb.append("     DECLARE @ErrorSeverity INT \n");
            sb.append("     DECLARE @ErrorState INT \n");
            sb.append("     SELECT @ErrorMessage = ERROR_MESSAGE(), \n");
            sb.append("     @ErrorSeverity = ERROR_SEVERITY(), \n");
            sb.append("     @ErrorState = ERROR_STATE() \n");
            sb.append("     SET @ErrorMessage = ERROR_MESSAGE() \n");
            sb.append("     RAISERROR(@ErrorMessage, @ErrorSeverity, @ErrorState) \n");
            sb.append(" END CATCH \n");

            Global.getDB().ExecutaSql(sb.toString(), false);

            Logger.Write(" Vínculo efetuado com sucesso!");

            message.Message = "Reserva vinculada com sucesso!";
            message.Success = true;

        }catch(Exception e){

            // Only the message text is kept here; no error code is copied.
            message.Success = false;
            message.Error = new CustomError();
            message.Error.Mensagem = e.getMessage();

            // The batch text built up to the failure is logged together with the error.
            Logger.Write("  !!! Erro dividindo reserva: " + String.valueOf(reserva.getIdReserva()) +"\nDescrição: " + e.getMessage() + "\nQuery: " + sb.toString());
        }

        // Listeners are notified once per call, with either the success text or the error text.
        NotifyHandlerListeners(message);

    }
}
