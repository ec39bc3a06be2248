/*
 * Reads and updates reservations (OcorrenciaReserva) and their items by building SQL text and
 * running it through Global.getDB(). ExecutaSql handles writes and is expected to affect at least
 * one row, and ExecutaQuery returns a ResultSet for reads. The readers keep only today's
 * reservations with oreSituacao = 2, narrowed further by the optional
 * Global.HoraInicioDia/HoraFimDia window. GetReservas also applies the public FiltroNome field,
 * which is shared state set before the call. Every reader closes its ResultSet through
 * DBCon.CloseDataReaderWithoutErrors on both the success path and the failure path.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no connection itself; the only instance state is FiltroNome, so an instance reused with a
 * leftover filter keeps filtering later GetReservas calls.
 */
public class ReservaDB
{

    //region Public Methods
    public String FiltroNome = null;

    /**
     * Adds a product to a reservation as a new active item, with no discount and with the current
     * operator and PDA recorded.
     */
    public void InsereProduto(int idReserva, int idProduto,
                              double quantidade, double valorUnitario) throws Exception
    {
        try
        {
            // The INSERT lists idOcorrenciaReservaItem explicitly, so the key is obtained from
            // GetIdentity for this table before the statement is built.
            int            id      = Global.getDB().GetIdentity("OcorrenciaReservaItem");
            String idPart                      = "     " + id + ", ";
            String produtoPart                 = "     " + idProduto + ", ";
            String valorUnitarioPart           = "     " + valorUnitario + ", ";
            String valorUnitarioAjustadoPart   = "     " + valorUnitario + ", ";
            String quantidadePart              = "     " + quantidade + ", ";
            // Total and net total are the same rounded product because the discount is written as
            // 0; for example, 3 × 12.5 gives 37.5 in both columns.
            String valorTotalPart              = "     " + Global.Round((quantidade * valorUnitario), 2) + ", ";
            String valorTotalLiquidoPart       = "     " + Global.Round((quantidade * valorUnitario), 2) + ", ";
            // The inclusion time is sent as a quoted 'dd/MM/yyyy HH:mm:ss' literal taken from the
            // device clock.
            String dataPart                    = "     '" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "', ";
            String operadorPart                = "     " + Global.OperadorAtual + ", ";
            String pdaPart                     = "     " + Global.IdPDA + ",";
            String reservaPart                 = "     " + idReserva + ") ";
            StringBuilder sql = new StringBuilder();
            sql.append(" INSERT INTO OCORRENCIARESERVAITEM ");
            sql.append("     ( ");
            sql.append("     idOcorrenciaReservaItem, ");
            sql.append("     oriProduto, ");
            sql.append("     oriValorUnitario, ");
            sql.append("     oriValorUnitarioAjustado, ");
            sql.append("     oriQuantidade, ");
            sql.append("     oriQuantidadeAjustadaTablet, ");
            sql.append("     oriValorTotal, ");
            sql.append("     oriValorTotalLiquido, ");
            sql.append("     sysInc, ");
            sql.append("     opeInc, ");
            sql.append("     oriStatus, ");
            sql.append("     oriDesconto, ");
            sql.append("     oriPDA, ");
            sql.append("     oriOcorrenciaReserva ");
            sql.append(" ) ");
            sql.append(" VALUES ");
            sql.append(" ( ");
            sql.append(idPart);
            sql.append(produtoPart);
            sql.append(valorUnitarioPart);
            sql.append(valorUnitarioAjustadoPart);
            // This 0 fills oriQuantidade: the item was not in the reservation, so the quantity goes
            // in oriQuantidadeAjustadaTablet, which the reads take first. Values must stay in the
            // same order as the column list above, and a new column needs its value at the same
            // position.
            sql.append("     0, ");
            sql.append(quantidadePart);
            sql.append(valorTotalPart);
            sql.append(valorTotalLiquidoPart);
            sql.append(dataPart);
            sql.append(operadorPart);
            // oriStatus 0 keeps the item visible to the readers, which filter on oriStatus = 0 or
            // treat a null status as 0. The next value, 0, is oriDesconto.
            sql.append("     0, ");
            sql.append("     0, ");
            sql.append(pdaPart);
            sql.append(reservaPart);
            // A result of zero or less means no row was inserted, and that is reported as an
            // exception, not as a return value.
            int ret = Global.getDB().ExecutaSql(sql.toString(),false);
            if (ret <= 0)  {
                throw new Exception("Solicitação não foi executada! Nenhum registro foi adicionado.");
            }
        }
        catch (Exception e)
        {
            // The exception is rethrown unchanged, so callers see the same type ExecutaSql or the
            // check above threw.
            throw e;
        }
    }

    /**
     * Changes the item's quantity through the tablet-adjusted column and recomputes its totals in
     * the same UPDATE.
     */
    public void SetQuantidade(ReservaItem item) throws Exception
    {
        try
        {
            String quantidade           = String.valueOf(item.getQuantidade());
            String query = "UPDATE OCORRENCIARESERVAITEM SET";
            query += "    oriQuantidadeAjustadaTablet = '" + quantidade + "',";
            // Copies the current oriQuantidade into oriQuantidadeAnterior only when it is still
            // null, so repeated adjustments keep the first original quantity.
            query += "    oriQuantidadeAnterior = CASE WHEN oriQuantidadeAnterior Is Null THEN oriQuantidade ELSE oriQuantidadeAnterior END,";
            // The adjusted unit price wins over the original when present. For example, quantity 4
            // at 10.00 with a discount of 5 gives a total of 40.00 and a net of 35.00.
            query += "    oriValorTotal = Round(" + quantidade + "* ISNULL(oriValorUnitarioAjustado, oriValorUnitario), 2),";
            query += "    oriValorTotalLiquido = Round((" + quantidade + "* ISNULL(oriValorUnitarioAjustado, oriValorUnitario)) - ISNULL(oriDesconto, 0), 2)";
            // The row is chosen by getIDReservaProduto, which getItemReserva fills from
            // idOcorrenciaReservaItem.
            query += "WHERE idOcorrenciaReservaItem = "+item.getIDReservaProduto();
            int ret = Global.getDB().ExecutaSql(query,false);
            if (ret <= 0)
            {
                throw new Exception("Solicitação não foi executada! Nenhum registro foi alterado.");
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Stores the reservation's table description and fails if the reservation id matches no row.
     */
    public void SetMesa(Reserva reserva) throws Exception
    {
        try
        {
            // Apostrophes are doubled so the description stays inside the SQL literal; Mesa 'A' is
            // sent as Mesa ''A''.
            String sql = "UPDATE OCORRENCIARESERVA SET oreMesa = '" + String.valueOf(reserva.getDescricaoMesa()).replace("'", "''") + "' "
                    + " WHERE idOcorrenciaReserva = " + reserva.getIdReserva();
            int ret    = Global.getDB().ExecutaSql(sql, false);
            if (ret <= 0)
            {
                throw new Exception("Solicitação não foi executada! Nenhum registro foi alterado.");
            }
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Lists a reservation's active items, with each quantity already resolved to the
     * tablet-adjusted value when one exists.
     */
    public final List<ReservaItem> GetProdutosReserva(int idReserva) throws Exception
    {
        ResultSet dri = null;
        try
        {
            List<ReservaItem> ret            = new ArrayList<>();
            // Starts with spaces because it is appended straight after the literal "AND".
            String                 filtroReserva = "   idOcorrenciaReserva = " + idReserva;
            dri = Global.getDB().ExecutaQuery(" SELECT "
                    + "   idOcorrenciaReserva, "
                    + "   idOcorrenciaReservaItem, "
                    + "   oriProduto, "
                    + "   proDescricao, "
                    + "   proQtMaxPermitida, \n"
                    + "   ISNULL(oriQuantidadeAjustadaTablet, oriQuantidade) oriQuantidade"
                    + " FROM OcorrenciaReservaItem "
                    + "   INNER JOIN OcorrenciaReserva ON "
                    + "       idOcorrenciaReserva = oriOcorrenciaReserva "
                    + "   INNER JOIN PRODUTO ON "
                    + "       idProduto = oriProduto "
                    + " WHERE "
                    + "   ISNULL(oriStatus, 0) = 0 AND" + filtroReserva);
            while (dri.next())
            {
                ret.add(getItemReserva(dri));
            }
            DBCon.CloseDataReaderWithoutErrors(dri);
            return ret;
        }
        catch (Exception e)
        {
            DBCon.CloseDataReaderWithoutErrors(dri);
            throw e;
        }
    }

    /**
     * Counts today's confirmed reservations that have no table, using the query text from
     * getQueryReservasSemMesa.
     */
    public int GetNumeroReservasSemMesa() {
        int     ret    = 0;
        ResultSet dr     = null;
        try {
            StringBuilder sql = getQueryReservasSemMesa();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            // The count query returns a single row, so the loop runs once and 0 stays only if no
            // row comes back.
            while (dr.next()) {
                ret = dr.getInt("TOTAL_RESERVAS_SEM_MESA");
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
        }
        catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        catch (Exception e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        return ret;
    }

    /**
     * Returns the number of seats (people) for the current period, combining reservations already
     * turned into comandas with those not yet turned into one.
     */
    public double GetNumeroTotalLugares() {
        double     ret    = 0;
        ResultSet dr     = null;
        try {
            StringBuilder sql = getQueryNumeroPessoas();

            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                ret = dr.getDouble("TotalLugares");
            }

            DBCon.CloseDataReaderWithoutErrors(dr);
        }
        catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        catch (Exception e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        return ret;
    }
    /**
     * Builds a two-part sum. The first part counts the comanda products tied to reservation items
     * on open comandas (comStatus = 0), and the second counts reserved quantities of reservations
     * that have no comanda at all.
     */
    private StringBuilder getQueryNumeroPessoas() {
        StringBuilder sql = new StringBuilder();

        // SUM over no rows yields NULL, so each subtotal is coalesced before the outer sum, and
        // the result is 0 when nothing matches.
        sql.append(" SELECT SUM(COALESCE(TotalLugares,0)) AS TotalLugares FROM ( ");

        sql.append("    SELECT ");
        sql.append("        SUM(COALESCE(copQuantidade,0)) TotalLugares ");
        sql.append("        FROM ComandaProduto ");
        sql.append("        INNER JOIN OcorrenciaReservaItem ON copOcorrenciaReservaItem = idOcorrenciaReservaItem ");
        sql.append("        INNER JOIN Comanda ON copComanda = idComanda ");
        sql.append("        INNER JOIN OcorrenciaReserva ON oriOcorrenciaReserva = idOcorrenciaReserva ");
        sql.append("    WHERE ");
        sql.append("        oreSituacao = 2 \n");
        sql.append("        and oriStatus = 0 \n");
        sql.append("        and (comStatus = 0) \n");
        // Today's date in dd/MM/yyyy; every date range below is built on it.
        String dt = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        if(Global.HoraInicioDia != null && Global.HoraFimDia != null) {
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null;
            Date horaFim    = null;
            try {
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim    = sdfConvert.parse(Global.HoraFimDia);
                // Formatting the current time to HH:mm and parsing it back gives it the same base
                // date as the two parsed bounds, so before and after compare only hour and minute.
                horaAtual  = sdfConvert.parse(sdfConvert.format(horaAtual));
            }catch (Exception e){

            }
            // Outside the window the filter keeps today's reservations from the end hour to
            // midnight or from midnight to the start hour. With 06:00 to 18:00 at 20:15, that is
            // 18:00 to 23:59:59 or 00:00:00 to 06:00. When the current minute equals either bound,
            // neither branch appends anything, so no date condition is added.
            if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                sql.append(" and (oreDataHoraReserva between '" + dt + " " + Global.HoraFimDia + "' and '" + dt + " 23:59:59' OR " +
                        "      oreDataHoraReserva between '" + dt + " 00:00:00' and '" + dt + " " + Global.HoraInicioDia + "')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                sql.append(" and (oreDataHoraReserva between '" + dt + " " + Global.HoraInicioDia + "' and '" + dt +" " + Global.HoraFimDia + "')");
            }
        } else {
            // With no window configured, the whole current day counts, from midnight to 23:59:59.
            sql.append("    \tand oreDataHoraReserva between '"+dt+"'and '"+dt+" 23:59:59'\n");
        }
        // UNION ALL keeps both subtotals even when they are equal. A plain UNION would collapse 10
        // and 10 into a single row and give 10 instead of 20.
        sql.append(" UNION ALL ");
        sql.append("    SELECT ");
        sql.append("        SUM(COALESCE(oriQuantidadeAjustadaTablet, oriQuantidade ,0)) TotalLugares ");
        sql.append("    FROM OcorrenciaReservaItem ");
        sql.append("        INNER JOIN OcorrenciaReserva ON idOcorrenciaReserva = oriOcorrenciaReserva ");
        sql.append("        LEFT JOIN Comanda ON comOcorrenciaReserva = idOcorrenciaReserva ");
        sql.append("    WHERE ");
        sql.append("        oreSituacao = 2 \n");
        sql.append("        and oriStatus = 0 \n");
        // Only reservations with no comanda are counted here, so seats already carried into
        // comanda products are not added a second time.
        sql.append("        and (comOcorrenciaReserva IS NULL) \n");
        if(Global.HoraInicioDia != null && Global.HoraFimDia != null) {
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null;
            Date horaFim    = null;
            try {
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim    = sdfConvert.parse(Global.HoraFimDia);
                horaAtual  = sdfConvert.parse(sdfConvert.format(horaAtual));
            }catch (Exception e){

            }
            // Same window test and ranges as the first part, so both subtotals cover the same
            // period.
            if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                sql.append(" and (oreDataHoraReserva between '" + dt + " " + Global.HoraFimDia + "' and '" + dt + " 23:59:59' OR " +
                        "      oreDataHoraReserva between '" + dt + " 00:00:00' and '" + dt + " " + Global.HoraInicioDia + "')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                sql.append(" and (oreDataHoraReserva between '" + dt + " " + Global.HoraInicioDia + "' and '" + dt +" " + Global.HoraFimDia + "')");
            }
        } else {
            sql.append("    \tand oreDataHoraReserva between '"+dt+"'and '"+dt+" 23:59:59'\n");
        }


        sql.append(" ) t ");

        return sql;
    }

    /**
     * Reports whether at least one comanda points to the reservation.
     */
    public boolean IsVinculada(int idReserva) throws Exception
    {
        boolean ret = false;
        ResultSet       dr  = null;
        try
        {
            String filtroReserva = "   WHERE idOcorrenciaReserva = " + idReserva;
            dr = Global.getDB().ExecutaQuery(
                          "   SELECT COALESCE(COUNT(idOcorrenciaReserva), 0) Total                 \n"
                        + "   FROM OcorrenciaReserva                                               \n"
                        + "         INNER JOIN Comanda on comOcorrenciaReserva = idOcorrenciaReserva\n"
                        + filtroReserva);
            while (dr.next())
            {
                // COUNT always returns a row, so a reservation without comandas yields Total 0 and
                // false.
                if (dr.getInt("Total") > 0)
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            return ret;
        }
        catch (Excecao e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (SQLException e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (Exception e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
    }

    /**
     * Shorthand for the filtered listing: passing todas = false keeps the comanda filter chosen by
     * inclusiveVinculadas.
     */
    public final ArrayList<Reserva> GetReservas(boolean inclusiveVinculadas) throws Exception
    {
        return GetReservas(inclusiveVinculadas, false);
    }

    /**
     * Lists today's confirmed reservations that have at least one active item. The query yields
     * one row per linked comanda, and the loop below folds those rows back into one Reserva each.
     */
    public final ArrayList<Reserva> GetReservas(boolean inclusiveVinculadas,boolean todas ) throws Exception
    {
        ResultSet dr = null;
        try
        {
            StringBuilder          sql = new StringBuilder();
            sql.append("   SELECT idOcorrenciaReserva                               \n");
            sql.append("         ,oreDataHoraReserva                                \n");
            sql.append("         ,oreMesa                                           \n");
            sql.append("         ,idCliente                                         \n");
            sql.append("         ,COALESCE(cliFantasia, cliNome) cliNome            \n");
            sql.append("         ,oreGuia Responsavel                               \n");
            sql.append("         ,oreMesa                                           \n");
            // ISNULL turns a reservation without a comanda into idComanda 0, which the loop uses
            // to tell linked rows from unlinked ones.
            sql.append("         ,ISNULL(idComanda, 0) idComanda                    \n");
            sql.append("         ,ISNULL(comNumero, 0) comNumero                    \n");
            sql.append("         ,ISNULL(comStatus, 0) comStatus                    \n");
            sql.append("         ,ISNULL(oreTransporteProprio, 0) Transporte        \n");
            sql.append("         ,SUM(COALESCE(oriQuantidadeAjustadaTablet, oriQuantidade, 0)) numeroPessoas \n");
            // Correlated subquery counting the reservation's payments whose status is null or 0.
            sql.append("         ,(SELECT COUNT(idOcorrenciaReservaPagamento) FROM OCORRENCIARESERVAPAGAMENTO WHERE orpOcorrenciaReserva = idOcorrenciaReserva and ISNULL(orpStatus, 0) = 0) NumeroPagamentos \n");
            sql.append("    FROM OcorrenciaReserva                                  \n");
            sql.append("         inner join Cliente on idCliente = oreCliente       \n");
            sql.append("         left join Comanda on comOcorrenciaReserva = idOcorrenciaReserva \n");
            // Inner join plus oriStatus = 0 in the WHERE drops reservations that have no active
            // items.
            sql.append("         inner join OcorrenciaReservaItem on oriOcorrenciaReserva = idOcorrenciaReserva \n");
            sql.append("    WHERE                                                   \n");

            if(FiltroNome != null && !FiltroNome.isEmpty()) {
                // Plain numbers, optionally signed or decimal, are treated as a reservation id:
                // "123" gives idOcorrenciaReserva = 123, while "Ana" gives LIKE '%Ana%' on both
                // name columns.
                if (FiltroNome.matches("-?\\d+(\\.\\d+)?")) {
                    sql.append("        (idOcorrenciaReserva = "+ FiltroNome +") and \n");
                } else {
                    String filtro = FiltroNome.replace("'", "''");
                    sql.append("        (cliNome like '%" + filtro + "%' or cliFantasia like '%" + filtro + "%') and \n");
                }
            }

            sql.append("        oreSituacao = 2                                 \n");
            sql.append("        and oriStatus = 0                               \n");
            // Style 103 renders the date as dd/mm/yyyy, matching the Java format, so this keeps
            // only reservations dated today.
            sql.append("    \tand CONVERT(nvarchar(10), oreDataHoraReserva, 103) = '" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "' \n");
            if(!todas) {
                if (inclusiveVinculadas) {
                    // Linked mode keeps reservations whose comanda has no closing date or has
                    // comStatus 1. Unlinked mode keeps those with no comanda, and todas skips
                    // both.
                    sql.append("        and (Not comOcorrenciaReserva IS NULL AND (comFechamento IS NULL OR comStatus = 1))");
                } else {
                    sql.append("        and comOcorrenciaReserva IS NULL");
                }
            }
            if(Global.HoraInicioDia != null && Global.HoraFimDia != null) {
                SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
                Date horaAtual = new Date();
                Date horaInicio = null;
                Date horaFim    = null;
                try {
                    horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                    horaFim    = sdfConvert.parse(Global.HoraFimDia);
                    horaAtual  = sdfConvert.parse(sdfConvert.format(horaAtual));
                }catch (Exception e){

                }
                // Compares HH:mm text, which orders correctly because both sides are zero-padded.
                // Outside the window it keeps times at or after the end or at or before the start;
                // inside the window it keeps times between the bounds. When the current minute
                // equals a bound, no time condition is added.
                if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                    sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) >= '"+ Global.HoraFimDia +"' or " +
                                " CONVERT(VARCHAR(5),oreDataHoraReserva,108) <= '"+ Global.HoraInicioDia +"')");
                }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                    sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) between '"+ Global.HoraInicioDia +"' and '"+ Global.HoraFimDia +"')");
                }
            }
            // Every non-aggregate select expression must be listed here. Because idComanda is one
            // of them, a reservation with two comandas produces two rows.
            sql.append(" GROUP BY \n");
            sql.append("    idOcorrenciaReserva");
            sql.append("   ,oreDataHoraReserva");
            sql.append("   ,oreMesa");
            sql.append("   ,idCliente");
            sql.append("   ,COALESCE(cliFantasia, cliNome)");
            sql.append("   ,oreGuia");
            sql.append("   ,oreMesa");
            sql.append("   ,ISNULL(idComanda, 0)");
            sql.append("   ,ISNULL(comNumero, 0)");
            sql.append("   ,ISNULL(comStatus, 0)");
            sql.append("   ,ISNULL(oreTransporteProprio, 0) \n");
            sql.append(" ORDER BY oreDataHoraReserva, cliNome       \n");

            ArrayList<Reserva> ret = new ArrayList<>();
            dr = Global.getDB().ExecutaQuery(sql.toString());
            int                       cont  = 0;
            // Maps a reservation id to its index in ret, so later rows for the same reservation
            // can be attached to the Reserva already built.
            HashMap<Integer, Integer> hashReservas = new HashMap<>();
            while (dr.next())
            {
                Reserva r = getReserva(dr);
                // A repeat row only contributes its comanda id and number; its other columns, such
                // as status and people count, are ignored in favour of the first row.
                if (hashReservas.containsKey(r.getIdReserva()))
                {
                    Reserva r1 = ret.get(hashReservas.get(r.getIdReserva()));
                    r1.addIdComanda(dr.getInt("idComanda"));
                    // Comandas with status 2 get a "(C)" suffix. For example, comandas 3 and 4
                    // with the second at status 2 give the numbers "3" and "4(C)".
                    r1.addNumeroComanda((dr.getInt("comNumero")) + 
                                            (dr.getInt("comStatus") == 2 ? "(C)" :""));
                    continue;
                }
                // Only reservations with a real comanda are registered in the map; an unlinked
                // reservation has a single row from the left join and needs no merging.
                if (dr.getInt("idComanda") > 0)
                {
                    r.addIdComanda(dr.getInt("idComanda"));
                    r.addNumeroComanda((dr.getInt("comNumero")) + 
                                            (dr.getInt("comStatus") == 2 ? "(C)" :""));
                    // cont equals ret.size() at this point, so it is the index the upcoming add
                    // will use.
                    hashReservas.put(r.getIdReserva(), cont);
                }

                ret.add(r);
                cont++;
            }
            DBCon.CloseDataReaderWithoutErrors(dr);
            return ret;
        }
        catch (Excecao e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
        catch (SQLException e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
        catch (Exception e)
        {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        }
    }

    /**
     * Builds the count of today's confirmed reservations without a table, with the same date and
     * time filters that GetReservas applies.
     */
    public StringBuilder getQueryReservasSemMesa() throws Exception {
        StringBuilder sql = new StringBuilder();

        sql.append("   SELECT ISNULL(COUNT(1), 0) TOTAL_RESERVAS_SEM_MESA  \n");
        sql.append("    FROM OcorrenciaReserva                                  \n");
        sql.append("    WHERE                                                   \n");
        sql.append("        oreSituacao = 2                                 \n");
        // Null and empty descriptions both count as having no table.
        sql.append("        and COALESCE(oreMesa, '') = ''                                 \n");
        sql.append("    \tand CONVERT(nvarchar(10), oreDataHoraReserva, 103) = '" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + "' \n");
        if(Global.HoraInicioDia != null && Global.HoraFimDia != null){
            SimpleDateFormat sdfConvert = new SimpleDateFormat("HH:mm");
            Date horaAtual = new Date();
            Date horaInicio = null;
            Date horaFim    = null;
            try{
                horaInicio = sdfConvert.parse(Global.HoraInicioDia);
                horaFim    = sdfConvert.parse(Global.HoraFimDia);
                horaAtual  = sdfConvert.parse(sdfConvert.format(horaAtual));
            }catch (Exception e){

            }
            // Same window rule as GetReservas, so this count matches the reservations that listing
            // would show for the current period.
            if(horaAtual.before(horaInicio) || horaAtual.after(horaFim)){
                sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) >= '"+ Global.HoraFimDia +"' or " +
                        " CONVERT(VARCHAR(5),oreDataHoraReserva,108) <= '"+ Global.HoraInicioDia +"')");
            }else if(horaAtual.before(horaFim) && horaAtual.after(horaInicio)){
                sql.append(" and (CONVERT(VARCHAR(5),oreDataHoraReserva,108) between '"+ Global.HoraInicioDia +"' and '"+ Global.HoraFimDia +"')");
            }
        }

        return sql;
    }
    //endregion

    //region Private Methods
    private Reserva getReserva(ResultSet dr) throws SQLException
    {
        Reserva r = new Reserva();
        r.setIdReserva(dr.getInt("idOcorrenciaReserva"));
        r.setDataHoraReserva(dr.getTimestamp("oreDataHoraReserva"));
        r.setResponsavelNome(dr.getString("Responsavel"));
        r.setDescricaoMesa(dr.getString("oreMesa"));
        // Only the value 1 means the client provides its own transport; null was already turned
        // into 0 by the query.
        r.setTransporteProprio(dr.getInt("Transporte") == 1);
        // Status comes from the comanda and is 0 when the reservation has no comanda.
        r.setStatus(dr.getInt("comStatus"));
        Cliente c = new Cliente();
        c.IdCliente = dr.getInt("idCliente");
        c.Nome = dr.getString("cliNome");
        r.setCliente(c);
        r.setNumeroPessoas(dr.getDouble("numeroPessoas"));
        r.setNumeroPagamentos(dr.getInt("NumeroPagamentos"));
        return r;
    }

    private ReservaItem getItemReserva(ResultSet dr) throws SQLException
    {
        ReservaItem ri = new ReservaItem();
        ri.setIDReserva(dr.getInt("idOcorrenciaReserva"));
        ri.setIDReservaProduto(dr.getInt("idOcorrenciaReservaItem"));
        ri.setIDProduto(dr.getInt("oriProduto"));
        ri.setDescricaoProduto(dr.getString("proDescricao"));
        // Reads the aliased quantity, which is the tablet-adjusted value when present and
        // otherwise the original quantity.
        ri.setQuantidade(dr.getDouble("oriQuantidade"));
        ri.setQuantidadeMaximaPermitida(dr.getDouble("proQtMaxPermitida"));
        return ri;
    }
    //endregion
}
