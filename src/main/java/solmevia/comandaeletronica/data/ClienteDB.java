/*
 * Searches, reads and inserts rows of the Cliente table by building SQL text, with quotes doubled
 * by EscapaSql, and running it through the shared connection from Global.getDB(). Both Pesquisa
 * overloads select the same columns and map each row to a Cliente in the same way. The list search
 * adds a WHERE clause for each non-empty filter, and the single search matches by id.
 * ValidaLimiteCliente hands the comanda's unsaved total to a stored-procedure call, and
 * SalvarCliente inserts a new row under an id it fetches before the insert.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no state, so a new instance can be created for each call.
 */
public class ClienteDB {

    /// <summary>
    /// Duplica as aspas simples para que o valor possa ser usado dentro de um literal SQL.
    /// </summary>
    private static String EscapaSql(String valor) {
        // A null value stays null and is not turned into text.
        if (valor == null)
            return null;
        // Each single quote becomes two, so O'Brien is written into the literal as O''Brien and
        // the quote does not end the literal early.
        return valor.replace("'", "''");
    }

    /// <summary>
    /// Pesquisa clientes baseado nos parametros e regras de negocio implementadas.
    /// </summary>
    public final ArrayList<Cliente> Pesquisa(String Nome, String Doc, String Fone, String RgIe) {
        // Declared outside the try so that both catch blocks can close the reader opened inside
        // it.
        ResultSet dr = null;
        try {

            StringBuilder sql = new StringBuilder();
            sql.append("  \n");
            // The list search returns at most 50 rows, sorted by name.
            sql.append(" SELECT top 50 \n");
            sql.append("        idCliente \n");
            sql.append("       ,cliNome \n");
            sql.append("       ,cliCpfCnpj  \n");
            sql.append("       ,cliRgIe  \n");
            sql.append("       ,cliTelefone \n");
            sql.append("       ,cliCelular  \n");
            // The observation column reaches the caller only when cliTipoObs is 1; otherwise it
            // comes back null and Obs keeps its default.
            sql.append("       ,case when cliTipoObs = 1 then cliObservacao else null end as cliObservacao \n");
            // Gives 1 when today's month and day equal those of cliDataNasc, ignoring the year,
            // and 0 otherwise. A client born on 15 March counts as a birthday on every 15 March.
            sql.append("       ,case when month(getdate())=month(cliDataNasc) and day(getdate())=day(cliDataNasc) then 1 else 0 end as Aniversariante \n");
            sql.append(" FROM Cliente \n");
            sql.append(" WHERE ");
            // The status test always starts the WHERE clause, so each optional filter below can be
            // added with a leading "and".
            sql.append("       cliStatus = 1 ");

            // All four filters must be non-null, because equals is called on them directly. An
            // empty string leaves that filter out. The name is trimmed and matched as a substring
            // anywhere in cliNome.
            if (!Nome.equals(""))
            {
                sql.append("  and  cliNome like '%" + EscapaSql(Nome.trim()) + "%' ");
            }

            if (!Doc.equals(""))
            {
                // The document is an exact match, after trimming, against dbo.fn_GetOnlyInt of
                // either cliRgIe or cliCpfCnpj. The OR is wrapped in parentheses so it does not
                // escape the surrounding AND chain.
                sql.append("  and  (dbo.fn_GetOnlyInt(cliRgIe) = '" + EscapaSql(Doc.trim()) + "' " +
                                 "or dbo.fn_GetOnlyInt(cliCpfCnpj) = '" + EscapaSql(Doc.trim()) + "')");
            }

            if (!Fone.equals(""))
            {
                // The phone is a substring match against dbo.fn_GetOnlyInt of either the landline
                // or the mobile column, again grouped in parentheses.
                sql.append("  and  (dbo.fn_GetOnlyInt(cliTelefone) like '%" + EscapaSql(Fone.trim()) + "%' " +
                                 "or dbo.fn_GetOnlyInt(cliCelular) like '%" + EscapaSql(Fone.trim()) + "%')");
            }

            if (!RgIe.equals(""))
            {
                sql.append("  and  cliRgIe like '%" + EscapaSql(RgIe.trim()) + "%' ");
            }

            sql.append(" ORDER BY cliNome ");



            ArrayList<Cliente> ret = new ArrayList<Cliente>();
            // The query runs on the shared connection returned by Global.getDB().
            dr = Global.getDB().ExecutaQuery(sql.toString());

            while (dr.next()) {
                Cliente p = new Cliente();
                p.IdCliente = dr.getInt("idCliente");
                p.Nome = String.valueOf(dr.getString("cliNome"));

                // Documento prefers the CPF/CNPJ column and falls back to RG/IE. If both are null
                // it keeps the Cliente default.
                if (dr.getString("cliCpfCnpj") != null)
                    p.Documento = String.valueOf(dr.getString("cliCpfCnpj"));
                else if (dr.getString("cliRgIe") != null)
                    p.Documento = String.valueOf(dr.getString("cliRgIe"));

                // Fone prefers the landline and falls back to the mobile number.
                if (dr.getString("cliTelefone") != null)
                    p.Fone = String.valueOf(dr.getString("cliTelefone"));
                else if (dr.getString("cliCelular") != null)
                    p.Fone = String.valueOf(dr.getString("cliCelular"));

                if (dr.getString("cliObservacao") != null)
                    p.Obs = String.valueOf(dr.getString("cliObservacao"));

                if (dr.getString("Aniversariante") != null)
                    p.Aniversariante = dr.getInt("Aniversariante");

                ret.add(p);
            }

            // The reader is closed before returning, on the normal path as well as in each catch
            // below.
            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;

        } catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            // Pesquisa declares no checked exceptions, so Excecao is unchecked. It is rethrown as
            // it is, while SQLException is wrapped in it.
            throw e;

        } catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

    /// <summary>
    /// Busca dados de um cliente específico.
    /// </summary>
    public final Cliente Pesquisa(int idCliente)
    {
        ResultSet dr = null;

        try {
            // The id is an int, so it is concatenated without quotes or escaping.
            String where = "       idCliente = " + idCliente;
            Cliente p = null;

            dr = Global.getDB().ExecutaQuery(" SELECT \n" +
                                    "        idCliente \n" +
                                    "       ,cliNome \n" +
                                    "       ,cliCpfCnpj  \n" +
                                    "       ,cliRgIe  \n" +
                                    "       ,cliTelefone \n" +
                                    "       ,cliCelular  \n" +
                                    "       ,case when cliTipoObs = 1 then cliObservacao else null end as cliObservacao \n" +
                                    "       ,case when month(getdate())=month(cliDataNasc) and day(getdate())=day(cliDataNasc) then 1 else 0 end as Aniversariante \n" +
                                    " FROM Cliente \n" +
                                    " WHERE " + where +
                                    "       and cliStatus = 1 " +
                                    " ORDER BY cliNome ");

            // Only the first row is read. The method returns null when no active client has this
            // id.
            if (dr.next()) {
                    p = new Cliente();
                    p.IdCliente = dr.getInt("idCliente");
                    p.Nome = String.valueOf(dr.getString("cliNome"));

                    if (dr.getString("cliCpfCnpj") != null)
                        p.Documento = String.valueOf(dr.getString("cliCpfCnpj"));
                    else if (dr.getString("cliRgIe") != null)
                        p.Documento = String.valueOf(dr.getString("cliRgIe"));

                    if (dr.getString("cliTelefone") != null)
                        p.Fone = String.valueOf(dr.getString("cliTelefone"));
                    else if (dr.getString("cliCelular") != null)
                        p.Fone = String.valueOf(dr.getString("cliCelular"));

                    if (dr.getString("cliObservacao") != null)
                        p.Obs = String.valueOf(dr.getString("cliObservacao"));

                    if (dr.getString("Aniversariante") != null)
                        p.Aniversariante = dr.getInt("Aniversariante");

                }

            DBCon.CloseDataReaderWithoutErrors(dr);
            return p;

        } catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;

        } catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

    /// <summary>
    /// Executa SP para validar credito do cliente passando os valores como parametro, limitados ao valor total dos itens ainda não gravados da comanda atual.
    /// </summary>
    public ClienteCredito ValidaLimiteCliente(Comanda com)
    {
        ClienteCredito clr = new ClienteCredito();
        // ValorInformado is the sum of the comanda's unsaved items that are not service-fee lines,
        // as computed by getVlTotalComandaNaoGravado.
        clr.IdCliente = com.IdCliente;
        clr.ValorInformado = com.getVlTotalComandaNaoGravado();

        try {
            // The same ClienteCredito instance passed to the call is returned to the caller. A
            // SQLException becomes an Excecao whose message carries the driver's text.
            Global.getDB().CallSP_spc_limite_cliente_comanda(clr);
        } catch (SQLException e) {
            throw new Excecao("Erro ao validar limite do cliente: " + e.getMessage());
        }

        return clr;
    }

    public int SalvarCliente(boolean pessoaFisica, String nome, String fone, String doc, String RGIE)
            throws Exception
    {
        try {
            StringBuilder sql = new StringBuilder();
            // The id is fetched before the insert and written explicitly, so it is known even
            // though ExecutaSql only reports an affected-row count.
            int id = Global.getDB().GetIdentity("Cliente");
            sql.append(" INSERT INTO Cliente (");
            sql.append("     idCliente, ");
            sql.append("     cliNome, ");
            sql.append("     cliCpfCnpj, ");
            sql.append("     cliRgIe, ");
            sql.append("     cliTelefone, ");
            sql.append("     cliPr_TipoPessoa, ");
            sql.append("     sysInc, ");
            sql.append("     opeInc, ");
            sql.append("     cliStatus, ");
            sql.append("     nodeDest ");
            sql.append(" ) VALUES ( ");
            sql.append("     " + id + ", ");
            sql.append("     '" + EscapaSql(nome) + "', ");
            sql.append("     '" + EscapaSql(doc) + "', ");
            sql.append("     '" + EscapaSql(RGIE) + "', ");
            sql.append("     '" + EscapaSql(fone) + "', ");
            // cliPr_TipoPessoa is written as 2 when pessoaFisica is true and as 1 otherwise.
            sql.append("     " + (pessoaFisica ? 2 : 1) + ", ");
            // sysInc holds the device's local time, formatted as day/month/year
            // hours:minutes:seconds.
            sql.append("     '" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()) + "', ");
            // The operator, the status 1 and the company code come from Global at the moment of
            // the insert.
            sql.append("     " + Global.OperadorAtual + ", ");
            sql.append("     1, ");
            sql.append("     " + Global.Empresa + ")");

            int ret = Global.getDB().ExecutaSql(sql.toString(), false);
            // A positive row count returns the new id. Zero rows raises an Exception instead of
            // returning an id.
            if (ret > 0)
                return id;
            else
                throw new Exception("Solicitação não foi executada! Nenhum registro foi adicionado.");

        } catch (Exception e) {
            throw e;
        }
    }
}
