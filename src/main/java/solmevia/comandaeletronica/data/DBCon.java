/*
 * Wraps one JDBC connection to a SQL Server database, opened through the jTDS driver with settings
 * read from the global configuration, and runs every read, write and stored-procedure call over
 * it. Each public operation first calls VerificaConexao, which reconnects with retries when the
 * connection is missing or closed and reports progress to an optional Handler. The helpers that
 * read and write fields build their SQL text from field maps and quote values by doubling single
 * quotes. WorkStart is set while a statement runs, so another thread can use WorkingStatus to
 * detect a stalled call.
 */
package solmevia.comandaeletronica.data;

import android.os.Handler;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Properties;

public class DBCon {
    public int DelayEntreCadaTentativaConexao = 1;
    /**
     * After the first failed connection attempt, this many further attempts are made before giving
     * up; with 5, Conecta runs at most six times.
     */
    public int NroTentativaReconexaoParaExcecao = 5;
    /**
     * In seconds; used both as the per-statement query timeout and as the DriverManager login
     * timeout in Conecta.
     */
    public int Timeout = 5;
    /**
     * Shared by every method; IsDBConnected sets it back to null once it finds it closed.
     */
    private Connection _DBConnection = null;
    /**
     * Start time in milliseconds of the statement being run, or 0 when idle; read by
     * WorkingStatus.
     */
    private long WorkStart;

    /**
     * Optional; when set, it receives a message with what = 1 and a one-letter status as obj: C
     * connecting, R reconnecting, F failure, O ok.
     */
    public Handler StateHandler;

    /**
     * Runs a statement with no result set and returns the update count from executeUpdate; the
     * statement is closed before returning. SQL errors are logged and rethrown as Excecao.
     */
    public final int ExecutaSql(String sql, boolean GetIdentity) {
        // Throws Excecao when no connection can be made, before any timing starts.
        VerificaConexao();
        int ret;
        try {
            StartWorking();
            Statement st = _DBConnection.createStatement();
            try {
                st.setQueryTimeout(Timeout);
                if (GetIdentity) {
                    // o identity nao eh recuperado; retorna o numero de linhas afetadas
                    ret = st.executeUpdate(sql);
                } else {
                    ret = st.executeUpdate(sql);
                }
            } finally {
                st.close();
            }
        } catch (SQLException er) {
            StopWorking();
            Logger.Error("Erro executando query: " + er.getMessage() + "\n\tQuery: " + sql);
            throw new Excecao(er.getMessage());
        } catch (RuntimeException er) {
            StopWorking();
            throw new Excecao(er.getMessage() + "\n" + sql);
        } finally {
            // Runs on success too, so WorkStart is back at 0 on every exit.
            StopWorking();
        }
        return ret;
    }

    /**
     * Runs a query and returns its open ResultSet; the caller must pass it to
     * CloseDataReaderWithoutErrors, which also closes the Statement created here.
     */
    public final ResultSet ExecutaQuery(String sql) {

        // Does not throw on failure, so a missing connection surfaces as an error from the steps
        // below, carrying the step number.
        VerificaConexao(true);
        ResultSet dr = null;
        // Records the last step reached; it is put into the error text so the failing step can be
        // told apart, for example 5 to 9 meaning the retry path.
        @SuppressWarnings("UnusedAssignment") int passo = 1;
        try {
            Statement st;
            try {
                StartWorking();
                passo = 2;
                st = _DBConnection.createStatement();
                passo = 3;
                st.setQueryTimeout(Timeout);
                passo = 4;
                try {
                    // An SQLException from the first execution triggers one reconnection and a
                    // single retry; errors raised during the retry go to the outer catch.
                    dr = st.executeQuery(sql);
                } catch (SQLException e) { // caso houver problemas ele tenta iniciar uma nova
                    // conexao, apenas 1 vez. Soh erro de SQL exception
                    passo = 5;
                    _DBConnection.close();
                    passo = 6;
                    Conecta(false);
                    passo = 7;
                    st = _DBConnection.createStatement();
                    passo = 8;
                    st.setQueryTimeout(Timeout);
                    passo = 9;
                    dr = st.executeQuery(sql);
                }
            } catch (SQLException e) {
                String err =
                        e.getMessage() + "/ St " + e.getSQLState() + "/" + passo + " (ExecutaQuery:1)" + "(" +
                                IsDBConnected() + "/T " + Timeout + ")";
                // dr is usually still null here, because failures occur before the query returns;
                // the helper ignores null.
                DBCon.CloseDataReaderWithoutErrors(dr);
                StopWorking();
                throw new Excecao(err);
            } catch (Excecao e) {
                String err =
                        e.getMessage() + " (ExecutaQuery:2)" + "(" + IsDBConnected() + "/" + passo + ":T " + Timeout + ")";
                CloseDataReaderWithoutErrors(dr);
                StopWorking();
                throw new Excecao(err);
            } catch (RuntimeException e) {
                String err =
                        e.getMessage() + " (ExecutaQuery:3)" + "(" + IsDBConnected() + "/" + passo + ":T " + Timeout + ")";
                CloseDataReaderWithoutErrors(dr);
                StopWorking();
                throw new Excecao(err);
            }
            // StopWorking in the finally below runs after dr is chosen, so WorkStart is 0 while
            // the caller reads the rows.
            return dr;

        } finally {
            StopWorking();
        }
    }

    /**
     * Returns null when no row matches; a matching row whose column is NULL also yields null, so
     * the two cases look alike.
     */
    public final Object GetValorCampo(String tabela, String campo, String key, String key_value) {
        String[] campos = new String[]{campo};
        LinkedHashMap<String, Object> valores = GetValoresCampos(tabela, campos, key, key_value);
        if (valores.isEmpty()) {
            return null;
        } else {
            return valores.get(campo);
        }
    }

    /**
     * Builds a select over the parallel arrays keys and key_values, joined by and. For example,
     * campos {nome, preco}, keys {id}, key_values {O'Hara} gives " select nome, preco from produto
     * where  id = 'O''Hara'". Only the first row is read; the map keeps the order of campos and is
     * empty when no row matches.
     */
    public final LinkedHashMap<String, Object> GetValoresCampos(String tabela, String[] campos, String[] keys, String[] key_values) {
        ResultSet dr = null;
        LinkedHashMap<String, Object> ret = new LinkedHashMap<String, Object>();
        try {
            StringBuilder sql = new StringBuilder();
            sql.append(" select ");
            for (String cp : campos) {
                sql.append(cp);
                sql.append(", ");
            }
            // remove o virgula final...
            sql.delete(sql.length() - 2, sql.length());

            sql.append(" from ");
            sql.append(tabela);
            sql.append(" where  ");

            for (int i = 0; i < keys.length; i++) {
                if (i != 0) {
                    sql.append(" and ");
                }
                sql.append(keys[i]);
                sql.append(" = ");
                // Every key is compared as a quoted string literal, with each embedded quote
                // doubled.
                sql.append("'" + String.valueOf(key_values[i]).replace("'", "''") + "'");
            }
            dr = ExecutaQuery(sql.toString());
            if (dr.next()) {
                for (String cp : campos) {
                    ret.put(cp, dr.getObject(cp));
                }
            }

            // Closed here on success and in each catch, so the statement never outlives the call.
            CloseDataReaderWithoutErrors(dr);

            return ret;

        } catch (Excecao e) {
            CloseDataReaderWithoutErrors(dr);
            throw e;
        } catch (SQLException e) {
            CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

    public final LinkedHashMap<String, Object> GetValoresCampos(String tabela, String[] campos, String key, String key_value) {
        String[] keys = {key};
        String[] key_values = {key_value};
        return GetValoresCampos(tabela, campos, keys, key_values);
    }

    /**
     * Builds an insert from the map in its key order and returns the update count from ExecutaSql.
     * For example, {nome: Ana, dt: GETDATE()} gives " insert into t ( nome, dt ) values ('Ana',
     * GETDATE() ); ". Null values become the literal null.
     */
    public final int GravaRegistro(String tabela, LinkedHashMap<String, Object> camposValores, boolean RetornaIdentity) {
        try {
            StringBuilder sql = new StringBuilder();

            StringBuilder sqlvalues = new StringBuilder();

            sql.append(" insert into ");
            sql.append(tabela);
            sql.append(" ( ");

            for (String cp : camposValores.keySet()) {
                sql.append(cp);
                sql.append(", ");

                if (camposValores.get(cp) == null) {
                    sqlvalues.append("null");
                } else {
                    // valores iniciados com getdate sao enviados como expressao, sem aspas
                    if (String.valueOf(camposValores.get(cp)).toLowerCase().startsWith("getdate")) {
                        // Commas are turned into dots, so "getdate()+0,5" is sent as
                        // "getdate()+0.5".
                        sqlvalues.append(String.valueOf(camposValores.get(cp)).replace(",", "."));
                    } else {
                        sqlvalues.append("'" + String.valueOf(camposValores.get(cp)).replace("'", "''") + "'");
                    }
                }

                sqlvalues.append(", ");
            }

            // remove o virgula final...
            sql.delete(sql.length() - 2, sql.length());
            // Both builders end with ", ", so both are trimmed by two characters.
            sqlvalues.delete(sqlvalues.length() - 2, sqlvalues.length());

            sql.append(" ) values (");
            sql.append(sqlvalues.toString());
            sql.append(" ); ");

            return ExecutaSql(sql.toString(), RetornaIdentity);
        } catch (Excecao e) {
            throw e;
        }
    }

    /**
     * Builds an update of the mapped columns for rows where key equals key_value, and returns true
     * when at least one row changed. Unlike GravaRegistro, every non-null value is quoted,
     * including getdate text.
     */
    public final boolean GravaValoresCampos(String tabela, LinkedHashMap<String, Object> camposValores, String key, Object key_value) {
        try {
            boolean ret = false;
            StringBuilder sql = new StringBuilder();

            sql.append(" update ");
            sql.append(tabela);
            sql.append(" set ");

            for (String cp : camposValores.keySet()) {
                sql.append(cp);
                if (camposValores.get(cp) == null) {
                    sql.append(" = null");
                } else {
                    sql.append(" = '" + String.valueOf(camposValores.get(cp)).replace("'", "''") + "'");
                }
                sql.append(", ");
            }

            // remove o virgula final
            sql.delete(sql.length() - 2, sql.length());

            sql.append(" where  ");
            sql.append(key);
            sql.append(" = ");
            sql.append("'" + String.valueOf(key_value).replace("'", "''") + "'");

            int vUpdateCounted = ExecutaSql(sql.toString(), false);
            if (vUpdateCounted > 0) {
                ret = true;
            }
            return ret;
        } catch (Excecao e) {
            throw e;
        }
    }

    /**
     * Returns 1 when open, -1 when there is no connection, -2 when it was closed (and the field is
     * cleared), -3 when isClosed itself threw.
     */
    public final int IsDBConnected() {

        int resp = 1;
        if (_DBConnection == null) {
            resp = -1;
        } else {
            try {
                if (_DBConnection.isClosed()) {
                    _DBConnection = null;
                    resp = -2;
                }
            } catch (SQLException e) {
                e.printStackTrace();
                resp = -3;
            }
        }
        return resp;
    }

    /**
     * Opens a new connection with the configured server, database, credentials, port or instance,
     * and returns true when it is open afterwards. With MostraMsgErro false, driver and SQL errors
     * are printed and false is returned.
     */
    public final boolean Conecta(boolean MostraMsgErro) {
        boolean isConn = false;
        // Thrown even when MostraMsgErro is false, so VerificaConexao catches it as a failure.
        if (Global.getConfig().getStringConexaoSqlServerUrl() == null) {
            throw new Excecao("Servidor SQL não configurado");
        }
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");

            // timeout de login da conexao
            DriverManager.setLoginTimeout(Timeout);
            // bufferDir points jTDS at the app's temp folder for buffering large results.
            Properties prop = new Properties();
            prop.setProperty("bufferDir", Global.getTempPath()); // pasta temporaria do app
            prop.setProperty("servername", Global.getConfig().StringConexaoSqlServerServer);
            prop.setProperty("databasename", Global.getConfig().StringConexaoSqlServerDatabase);
            prop.setProperty("user", Global.getConfig().StringConexaoSqlServerUsername);
            prop.setProperty("password", Global.getConfig().StringConexaoSqlServerPassword);
            // With neither port nor instance set, the default SQL Server port 1433 is written back
            // into the global configuration and used from then on.
            if ("".equals(Global.getConfig().PortNumber) && "".equals(Global.getConfig().InstanceName)) {
                Global.getConfig().PortNumber = "1433";
            }
            if (!"".equals(Global.getConfig().PortNumber)) {
                prop.setProperty("portnumber", Global.getConfig().PortNumber);
            }
            if (!"".equals(Global.getConfig().InstanceName)) {
                prop.setProperty("instance", Global.getConfig().InstanceName);
            }
            prop.setProperty("appName", "Dispositivo Movel (Tablet, PDA, Celular)");

            String urlConn = Global.getConfig().getStringConexaoSqlServerUrl();
            _DBConnection = DriverManager.getConnection(urlConn, prop);

            if (IsDBConnected() == 1) {
                isConn = true;
            } else {
                isConn = false;
            }

        } catch (ClassNotFoundException ex) {
            if (MostraMsgErro) {
                throw new Excecao(ex.getMessage() + "(Conecta " + isConn + " - 1)");
            } else {
                ex.printStackTrace();
            }
        } catch (SQLException e) {
            if (MostraMsgErro) {
                throw new Excecao(e.getMessage() + "(Conecta " + isConn + " - 2)");
            } else {
                e.printStackTrace();
            }
        }

        return isConn;
    }

    /**
     * Always returns true. The field is not cleared, so IsDBConnected later reports -2 and clears
     * it.
     */
    public final boolean FechaConexao() {
        if (_DBConnection != null) {
            try {
                if (!_DBConnection.isClosed()) {
                    _DBConnection.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        return true;
    }

    public final boolean VerificaConexao() {
        return VerificaConexao(false);
    }

    /**
     * Returns whether a usable connection exists, reconnecting first if needed. The loop calls
     * Conecta until it succeeds or tentativa passes NroTentativaReconexaoParaExcecao: with 5,
     * attempts 1 to 6 run with a 300 ms pause between them. With NoThrowExcecao false, a failure
     * throws Excecao; otherwise false is returned.
     */
    public final boolean VerificaConexao(boolean NoThrowExcecao) {
        Excecao erro = null;
        boolean isConn = true;
        isConn = IsDBConnected() == 1 ? true : false;

        if (!isConn) {
            try {
                int tentativa = 0;
                while (true) {
                    // The first attempt reports C; each later one reports R.
                    if (tentativa++ == 0) {
                        AcionaEventoStatus("C"); // Conectando
                    } else {
                        AcionaEventoStatus("R"); // Reconectando
                    }
                    isConn = Conecta(false);
                    // tentativa has already been incremented, so it counts the attempts made so
                    // far.
                    if (tentativa > NroTentativaReconexaoParaExcecao || isConn) {
                        break;
                    }
                    try {
                        Thread.sleep(300); // espera antes da proxima tentativa
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Excecao e) {
                // Only Conecta's configuration check throws here; the loop stops at once and the
                // message is kept for the throw below.
                AcionaEventoStatus("F"); // Falha
                erro = new Excecao(e.getMessage() + " (VerificaConexao)");
            }

        }

        // When NoThrowExcecao is true, a failure returns false with no F status sent unless the
        // catch above already sent one.
        if (!isConn) {
            if (!NoThrowExcecao) {
                if (erro != null) {
                    AcionaEventoStatus("F"); // Falha
                    throw erro;
                } else {
                    AcionaEventoStatus("F"); // Falha
                    throw new Excecao("Erro ao conectar ao banco de dados");
                }
            }
        } else {
            AcionaEventoStatus("O"); // Ok
        }
        return isConn;

    }

    /**
     * Closes a result set and the statement that produced it, ignoring all errors; null is a
     * no-op.
     */
    public static void CloseDataReaderWithoutErrors(ResultSet rs) {
        if (rs != null) {
            try {
                Statement st = rs.getStatement(); // o statement aberto pelo ExecutaQuery fecha junto
                // The statement is fetched before the result set is closed, since JDBC allows
                // getStatement to fail on a closed result set.
                rs.close();
                st.close();
            } catch (SQLException e) {
                // erros ao fechar sao ignorados
            } catch (RuntimeException e) {
                // erros ao fechar sao ignorados
            }
        }
    }

    private void StartWorking() {
        WorkStart = System.currentTimeMillis();
    }

    private void StopWorking() {
        WorkStart = 0;
    }

    /**
     * True only while a statement is running and started more than TimeoutMS ago: WorkStart 10000,
     * TimeoutMS 3000 and now 13500 gives 10000 + 3000 < 13500, so true.
     */
    public final boolean WorkingStatus(int TimeoutMS) {
        return (WorkStart > 0 && ((WorkStart + TimeoutMS) < System.currentTimeMillis()));
    }

    /**
     * Does nothing without a handler; messages go to the handler's thread, so callers on any
     * thread can report status.
     */
    public final void AcionaEventoStatus(String status) {
        if (StateHandler != null) {
            StateHandler.sendMessage(StateHandler.obtainMessage(1, status));
        }
    }

    /**
     * Calls spc_geraID with the table name and returns its integer output parameter.
     */
    public final int GetIdentity(String table) throws SQLException {
        VerificaConexao();
        CallableStatement st = _DBConnection.prepareCall("{ call spc_geraID(?, ?) }");
        try {
            st.setString(1, table);
            st.registerOutParameter(2, Types.INTEGER); // saida
            st.execute();
            return st.getInt(2);
        } finally {
            st.close();
        }
    }

    /**
     * Does nothing unless the global cashier/operator id is positive; otherwise passes the order's
     * NumeroPessoas to spc_atu_caixa_acumuladores with operation "+".
     */
    public void CallSP_NumeroPessoas(Comanda c) throws SQLException {
        int id = Global.getIdCaixaOperador();
        if (id > 0) {
            VerificaConexao();

            CallableStatement st =
                    _DBConnection.prepareCall("{ call spc_atu_caixa_acumuladores(?, ?, ?, ?, ?) }");
            try {
                st.setInt(1, id); // C_Abe
                st.setString(2, "+"); // cd_operacao
                st.setInt(3, 7); // PED
                st.setInt(4, c.NumeroPessoas); // vv_acumulador
                st.setInt(5, Global.Empresa);
                st.execute();
            } finally {
                st.close();
            }
        }
    }

    /**
     * Calls spc_VinculaReservaComanda with the company, order, reservation, device, point of sale,
     * table description and current operator; nothing is returned.
     */
    public void CallSP_spc_vincula_reserva(Comanda comanda, Reserva reserva) throws SQLException {
        VerificaConexao();
        CallableStatement st =
                _DBConnection.prepareCall("{ call spc_VinculaReservaComanda(?, ?, ?, ?, ?, ?, ?) }");
        try {
            st.setInt(1, Global.Empresa);
            st.setInt(2, comanda.id_comanda);
            st.setInt(3, reserva.getIdReserva());
            st.setInt(4, Global.IdPDA);
            st.setInt(5, Global.PDV);
            st.setString(6, reserva.getDescricaoMesa());
            st.setInt(7, Global.OperadorAtual);
            st.execute();
        } finally {
            st.close();
        }
    }

    /**
     * Calls spc_valida_promocao for one order item and copies the outputs back onto the item:
     * discount, unit price, promotion id and description, exceeded quantity and the excess flag.
     */
    public void CallSP_spc_valida_promocao(ComandaProduto pedido) throws SQLException {
        VerificaConexao();
        CallableStatement st = _DBConnection.prepareCall("{ call spc_valida_promocao(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) }");
        try {
            st.setInt(1, pedido.IdProduto);
            st.setObject(2, null); // cond pagamento
            if (pedido.Comanda.IdCliente > 0) {
                st.setObject(3, pedido.Comanda.IdCliente); // cliente
            } else {
                // A client id of zero or less is sent as SQL NULL.
                st.setObject(3, null); // cliente
            }
            st.setInt(4, pedido.id_comanda); // comanda
            st.setString(5, pedido.Comanda.getItensVendidosFormatadoParaSP(pedido));
            st.setDouble(6, pedido.quantidade);
            // Parameters 6 and 7 are in/out: the current quantity and unit price go in and the
            // procedure may replace them.
            st.registerOutParameter(6, Types.DOUBLE); // saida

            st.setDouble(7, pedido.getValorUnitario());
            st.registerOutParameter(7, Types.DOUBLE); // saida
            st.registerOutParameter(8, Types.VARCHAR); // saida
            st.registerOutParameter(9, Types.INTEGER); // saida
            st.registerOutParameter(10, Types.DOUBLE); // saida
            st.registerOutParameter(11, Types.DOUBLE); // saida
            st.registerOutParameter(12, Types.DOUBLE); // saida
            st.registerOutParameter(13, Types.DOUBLE); // saida
            st.execute();
            pedido.ExcedeuQtMax = st.getInt(13);
            pedido.setValorDesconto(st.getDouble(10));
            pedido.setValorUnitario(st.getDouble(7));
            pedido.PromocaoItem = st.getInt(9);
            pedido.QuantidadeExedidaPromocao = st.getDouble(12);
            pedido.PromocaoDescricao = st.getString(8);
        } finally {
            st.close();
        }
    }

    /**
     * Returns the procedure's small-integer output for the given order number, with the card
     * argument fixed at 0.
     */
    public int CallSP_spc_valida_portaria(int NoComanda) throws SQLException {
        VerificaConexao();
        CallableStatement st = _DBConnection.prepareCall("{ call spc_valida_portaria(?, ?, ?) }");
        try {
            st.setInt(1, NoComanda);
            st.setInt(2, 0); // cartao
            st.registerOutParameter(3, Types.SMALLINT); // saida
            st.execute();
            return st.getInt(3);
        } finally {
            st.close();
        }
    }

    /**
     * Calls spc_limite_cliente_comanda with the client and the amount entered, stores situation,
     * limit and total on clr, and returns the situation again.
     */
    public int CallSP_spc_limite_cliente_comanda(ClienteCredito clr) throws SQLException {
        VerificaConexao();
        CallableStatement st = _DBConnection.prepareCall("{ call spc_limite_cliente_comanda(?, ?, ?, ?, ?, ?, ?, ?) }");
        try {
            st.setInt(1, clr.IdCliente); // idcliente
            st.setString(2, ""); // documento --> empty so para nao ficar null mandando para sp
            st.setDouble(3, 0); // vl comanda
            st.setInt(4, 0); // permite_fi
            st.setDouble(5, 0); // limite_fi
            st.setDouble(6, 0); // disponivel_fi
            st.setDouble(7, clr.ValorInformado); // valorinformado
            st.setInt(8, 0); // enviaemail

            // Parameters 4 to 6 are in/out and are seeded with 0 above so they are not sent as
            // null.
            st.registerOutParameter(4, Types.TINYINT); // saida
            st.registerOutParameter(5, Types.DOUBLE); // saida
            st.registerOutParameter(6, Types.DOUBLE); // saida
            st.execute();

            clr.Situacao = st.getInt(4);
            clr.Limite = st.getDouble(5);
            clr.TotalComanda = st.getDouble(6);
            return st.getInt(4);
        } finally {
            st.close();
        }
    }

}
