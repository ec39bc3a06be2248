/*
 * Reads and updates rows of the Mesas table, plus one ComandaTablet lookup, through the connection
 * from Global.getDB(). SQL is built as text with the ids concatenated in. Global.Ambiente and
 * Global.Empresa filter the queries only when each is above zero. The read methods close their
 * ResultSet on success and in their catch blocks, wrapping SQLException in Excecao. A missing row
 * gives a neutral result: 0, an empty string, or a Mesa with status Inexistente.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.RefObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class MesaDB
{
	/**
	 * Abre uma mesa
	 * @return boolean Mesa Aberta
	 */
	public final boolean AbrirMesa(int idMesa)
    {
		// Status 1 marks the table open and FecharMesa writes 0; GetMesa reads 0 as Fechado and
		// any other value as Aberto.
		return this.MudaStatusMesa(idMesa, 1);
    }
	
	/**
	 * Muda o status da mesa
	 * @param IdMesa
	 * @param NovoStatus
	 * @return
	 */
	private boolean MudaStatusMesa(int IdMesa, int NovoStatus)
	{		
		// The LinkedHashMap keeps insertion order, so GravaValoresCampos receives status first,
		// then ambient and company when they are configured.
		LinkedHashMap<String, Object> cv = new LinkedHashMap<String, Object>();
		cv.put("mesStatus", NovoStatus);
		if (Global.Ambiente > 0)
			cv.put("mesAmbiente", Global.Ambiente);
		if (Global.Empresa > 0)
			cv.put("mesEmpresa", Global.Empresa);

		// Updates the mesas row whose idMesa matches and returns GravaValoresCampos' boolean as it
		// is.
		return Global.getDB().GravaValoresCampos("mesas", cv, "idMesa", IdMesa);
	}
	
	/**
	 * Fecha a mesa informada no parâmetro e retorna um booleano
	 * @param idMesa
	 * @return boolean Mesa Fechada
	 */
	public final boolean FecharMesa(int idMesa)
	{
		return this.MudaStatusMesa(idMesa, 0);
	}
	
	/**
	 * Looks a table up by its number, not its id. A new Mesa is returned in every case; when no
	 * row matches, idMesa stays 0 and Status becomes Inexistente, so getMesaSelecionada on the
	 * result is false.
	 */
	public Mesa GetMesa(int mesNumero)
	{		
		StringBuilder sql = new StringBuilder();
    	Mesa ret = new Mesa();
   	
    	sql.append(" SELECT \n ");
    	sql.append("    idMesa \n ");
    	sql.append("    ,mesDescricao \n ");
    	// With these COALESCE defaults a null mesSituacao reads as active (1) and the null flags
    	// read as off (0).
    	sql.append("    ,COALESCE(mesStatus, 0) mesStatus \n ");
    	sql.append("    ,COALESCE(mesSituacao, 1) mesSituacao \n ");
    	sql.append("    ,COALESCE(mesFilaEspera, 0) mesFilaEspera \n");
    	sql.append("    ,COALESCE(mesTele, 0) mesTele \n ");
    	sql.append("    ,COALESCE(mesMT, 0) mesMT \n ");
    	sql.append("    ,COALESCE(mesOrcamento, 0) mesOrcamento \n ");
    	sql.append("    ,mesOperacao \n ");
    	sql.append("    ,mesAmbiente \n ");
    	sql.append("    ,sysRegistro \n ");
    	sql.append("    ,COALESCE(mesNumero, 0) mesNumero \n ");
    	sql.append(" FROM Mesas \n ");
    	sql.append(" WHERE \n ");
    	sql.append(" mesNumero = '" + mesNumero + "' \n ");
    	// A row with a null ambient matches any configured ambient, while the company must match
    	// exactly.
    	if (Global.Ambiente > 0)
    		sql.append("  and  (mesAmbiente = '" + Global.Ambiente + "' or mesAmbiente is null) \n ");
    	if (Global.Empresa > 0)
    		sql.append("  and  mesEmpresa = '" + Global.Empresa + "' \n ");
    	
    	ResultSet dr = null;
    	try
    	{
    		dr = Global.getDB().ExecutaQuery(sql.toString());
    		if (dr.next())
    		{
    			ret.idMesa = dr.getInt("idMesa");
        		ret.Descricao = dr.getString("mesDescricao");
        		
        		// Suspension takes priority over open or closed. For example, situacao 0 with
        		// status 1 gives Inativa, situacao 1 with status 0 gives Fechado, and situacao 1
        		// with status 2 gives Aberto.
        		if (dr.getInt("mesSituacao") == 0)	// VERIFICA MESA SUSPENSA
        			ret.Status = MesaStatus.Inativa;
        		else if (dr.getInt("mesStatus") == 0)
                    ret.Status = MesaStatus.Fechado;
                else
                    ret.Status = MesaStatus.Aberto;
        		
        		ret.TeleEntrega = dr.getInt("mesTele") == 1;
        		ret.FilaEspera = dr.getInt("mesFilaEspera") == 1;
        		ret.MicroTerminal = dr.getInt("mesMT") == 1;
        		ret.Encomendas = dr.getInt("mesOrcamento") == 1;
        		ret.NoMesa = dr.getInt("mesNumero");
	    	}
	    	else
	    	{
	    		ret.Status =  MesaStatus.Inexistente;
	    	}

	    	// Closed here and again in each catch, because no finally block is used.
	    	DBCon.CloseDataReaderWithoutErrors(dr);
	    	return ret;
    	}
    	catch (SQLException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw new Excecao(e);
    	}
    	catch (Excecao e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
    	catch (RuntimeException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
	}
	
	/**
	 * A lighter lookup by table number that excludes delivery tables; rows whose mesTele is null
	 * do not match '0' in SQL. The id goes back through the RefObject, which is reset to 0 first
	 * so callers see 0 whenever no table is found.
	 */
	public final MesaStatus VerificaStatusMesa(int mesNumero, RefObject<Integer> idMesa)
	{
		StringBuilder sql = new StringBuilder();		 
		MesaStatus ret;    	
		idMesa.argvalue = 0;
		
		sql.append(" SELECT idMesa   \n ");
		sql.append("     ,mesDescricao           \n ");
		sql.append("     ,mesStatus              \n ");
		sql.append("     ,mesTele                \n ");
		sql.append("     ,mesOperacao            \n ");
		sql.append("     ,mesAmbiente            \n ");
		sql.append("     ,sysRegistro            \n ");
		sql.append("     ,mesNumero              \n ");
		sql.append(" FROM                        \n ");
		sql.append("         Mesas               \n ");
		sql.append(" WHERE                       \n ");
		sql.append(" mesNumero = '" + mesNumero + "' and         \n ");
		sql.append(" mesTele = '0'         \n ");	// NÃO PODE SER TELEENTREGA
		if (Global.Ambiente > 0)
			sql.append("  and  (mesAmbiente = '" + Global.Ambiente + "' or mesAmbiente is null)   \n ");
		if (Global.Empresa > 0)
			sql.append("  and  mesEmpresa = '" + Global.Empresa+ "'   \n ");
		
		ResultSet dr = null;
    	try
    	{
    		dr = Global.getDB().ExecutaQuery(sql.toString());
	    	if (dr.next())
	    	{
	    		// Suspension is not considered here, and a null mesStatus reads as 0 through
	    		// getInt, which gives Fechado.
	    		if (dr.getInt("mesStatus") > 0)
	    			ret = MesaStatus.Aberto;
	    		else
	    			ret = MesaStatus.Fechado;
	    		
	    		idMesa.argvalue = dr.getInt("idMesa");
	    	}
	    	else
	    		ret = MesaStatus.Inexistente;
	    	
	    	DBCon.CloseDataReaderWithoutErrors(dr);
	    	return ret;
    	}
    	catch (SQLException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw new Excecao(e);
    	}
    	catch (Excecao e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
    	catch (RuntimeException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
	}
	
	// Traz apenas mesas que não sejam de Teleentrega E somente da empresa / ambiente setados...
	public int getMesaPadrao()
	{
		StringBuilder sql = new StringBuilder();
		// With top 1 and no ORDER BY, the database decides which matching table comes first; the
		// result is 0 when none matches.
		sql.append("  SELECT top 1 idMesa  \n ");
		sql.append("  FROM Mesas  \n ");
		// The coalesce treats a null mesTele as not delivery, so such tables qualify here although
		// VerificaStatusMesa excludes them.
		sql.append("  WHERE coalesce(mesTele,0) <> 1 \n ");
		if (Global.Empresa > 0)
			sql.append("  and mesEmpresa = '" + Global.Empresa+ "'   \n ");
		if (Global.Ambiente > 0)
			sql.append("  and (mesAmbiente is null or mesAmbiente = " + Global.Ambiente + ")");

		ResultSet dr = null;
    	try
    	{
    		dr = Global.getDB().ExecutaQuery(sql.toString());
	    	int ret = 0;
	    	if (dr.next())
	    	{
	    		ret = dr.getInt("idMesa");
	    	}
	    	
	    	DBCon.CloseDataReaderWithoutErrors(dr);
	    	return ret;
    	}
    	catch (SQLException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw new Excecao(e);
    	}
    	catch (Excecao e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
    	catch (RuntimeException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
	}
	
	/**
	 * Verifica se a mesa está bloqueada e retorna a mesma, ou vazio 
	 * @return Número da mesa bloqueada, ou vazio
	 */
	public final String getMesaBloqueada()
	{
		// Only consulted when orders are grouped by table; otherwise the method returns empty
		// without querying.
		if (!Global.AgrupaPedidoMesa) return "";
		
		StringBuilder sql = new StringBuilder();
		sql.append("  SELECT top 1 cotMesa  \n ");
		sql.append("  FROM ComandaTablet  \n ");
		// Finds the table recorded for this device's Global.IdPDA; the returned text is null if
		// cotMesa is null in the row.
		sql.append("  WHERE cotTablet = " + Global.IdPDA + " \n ");

		ResultSet dr = null;
    	try
    	{
    		dr = Global.getDB().ExecutaQuery(sql.toString());
	    	String ret = "";
	    	if (dr.next())    		
	    		ret = dr.getString("cotMesa");
	    		
	    	DBCon.CloseDataReaderWithoutErrors(dr);
	    	return ret;
    	}
    	catch (SQLException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw new Excecao(e);
    	}
    	catch (Excecao e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
    	catch (RuntimeException e)
    	{
    		DBCon.CloseDataReaderWithoutErrors(dr);
    		throw e;
    	}
	}
	
	
	
	/**
	 * Retorna a operação em andamento na mesa
	 * @param IdMesa
	 * @return
	 */
	public final int GetOperacao(int IdMesa)
	{
		// The code is 0 when the row is missing and also, through getInt, when mesOperacao is
		// null; Mesa.ValidarOperacao treats 0 as free to proceed.
		ResultSet dr = null;
        String where;
        where = " WHERE idMesa = " + IdMesa + " \n";

        try
        {
            int ret = 0;
            dr = Global.getDB().ExecutaQuery(" SELECT TOP 1 \n " +
                                             "    mesOperacao \n" +
                                             " FROM Mesas \n" + where);
            if (dr.next())
            {
                ret = dr.getInt("mesOperacao");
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
	}
}
