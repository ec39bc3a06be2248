/*
 * Reads and writes Comanda rows and their related rows (PrivilegioComanda, ComandaServico,
 * ComandaTablet) through the shared connection from Global.getDB(). Each read builds SQL text with
 * the argument values written straight into it, runs ExecutaQuery, maps the first or every row
 * through getComanda, and closes the ResultSet with DBCon.CloseDataReaderWithoutErrors on the
 * success path and on each catch path before wrapping SQLException in Excecao. Each write fills a
 * LinkedHashMap of column names to values and hands it to GravaRegistro or GravaValoresCampos,
 * taking new keys from GetIdentity first. Results also depend on shared settings read from Global
 * at call time, such as Empresa, MesaAtual, TipoComanda, LimiteTempoAbrirComanda and the operator
 * and PDA ids. Any query whose rows go to getComanda must return every column it reads, including
 * the pcmPrivilegioMinimo alias.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds no fields, so instances are interchangeable; the connection and all configuration come
 * from Global on each call.
 */
public class ComandaDB 
{
	
	/**
	 * Returns the comStatus '0' row for the table with the highest idComanda, or null when there
	 * is none; the inner join with mesas means a row whose comMesa has no mesas row is never
	 * returned.
	 */
	public final Comanda BuscaUltimaComandaAberta(int idMesa)
	{
		ResultSet dr = null;
		try
		{
			// The isnull around the subquery yields 0 when PrivilegioComanda has no row for this
			// number and Global.Empresa, so getComanda always finds an integer in
			// pcmPrivilegioMinimo.
			String campoPrivilegio = "         ,isnull((select top 1 pcmPrivilegioMinimo from PrivilegioComanda where pcmNumeroComanda = comNumero  and pcmEmpresa = "+
							Global.Empresa +"),0) as pcmPrivilegioMinimo \n";
			
            // Comanda.* supplies the other columns getComanda reads; mesNumero is selected but
            // never read by getComanda.
            String sql =  "  \n SELECT TOP 1 Comanda.*, mesas.mesNumero \n" + campoPrivilegio +
                    " FROM Comanda \n      inner join mesas ON mesas.idMesa = Comanda.comMesa \n" +
                    " WHERE comMesa = '"+ new Integer(idMesa).toString() +"' \n and comStatus = '0'  \n ORDER BY idComanda desc \n ";
			dr = Global.getDB().ExecutaQuery(sql);
            Comanda ret = null;
			if(dr.next()) 
				ret = getComanda(dr);
			// Closing before the return and again in each catch keeps the ResultSet from staying
			// open whichever way the method exits.
			DBCon.CloseDataReaderWithoutErrors(dr);
			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			// An Excecao from the query layer is passed on unchanged, with no step information
			// added.
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}
	
	/**
	 * Takes the next value of the "::NumeradorPedidos" counter from GetIdentity, writes it into
	 * comNroUltPedido of the given row and returns that same value to the caller.
	 */
	public final int AtualizaNumeroPedido(int idComanda)
	{
		try
		{
			int idOpe = Global.getDB().GetIdentity("::NumeradorPedidos");
			
			String cv = "   comNroUltPedido = "+ idOpe ;
			String where = " where idComanda = "+ idComanda;
            String sql = " Update comanda set " + cv + where;
			Global.getDB().ExecutaSql(sql, false);
			return idOpe;
		}
		catch(Exception ex)
		{
			throw new Excecao(ex);	
		}
	}
	
	/**
	 * Looks for the row matching table, number and comStatus '0' and returns the first one mapped
	 * by getComanda, or null when nothing matches.
	 */
	public final Comanda GetComandaAberta(int idMesa, int NoComanda)
	{	
		Comanda ret = null;
		ResultSet dr = null;
		// passo records how far the method got (1 building SQL, 2 running the query, 3 reading, 4
		// closing) and goes into the error text; a failure inside ExecutaQuery produces a message
		// ending in "(GetComandaAberta 1:<connected flag>/2)".
		int passo = 1;
		try
		{
			String campoPrivilegio = "         ,isnull((select top 1 pcmPrivilegioMinimo from PrivilegioComanda where pcmNumeroComanda = comNumero  and pcmEmpresa = "+
					Global.Empresa +"),0) as pcmPrivilegioMinimo \n";

            // The left join keeps rows with no Cliente match; isnull then prefers cliNome from
            // Cliente and falls back to the name typed into comNomeCliente.
            String sql =             " SELECT idComanda                                     \n" +
                    "         ,comNumero                                     \n" +
                    "         ,comMesa                                       \n" +
                    "         ,comAbertura                                   \n" +
                    "         ,comFechamento                                 \n" +
                    "         ,comStatus                                     \n" +
                    "         ,comCliente                                    \n" +
                    "         ,comEntregador                                 \n" +
					"         ,COALESCE(comNroPessoas, 0) comNroPessoas      \n" + 
					"         ,isnull(comEletronica, 0) as comEletronica     \n" + 
					"         ,isnull(cliNome, comNomeCliente) as comNomeCliente \n"+
    				"         ,isnull(comDesc,0) as comDesc                  \n"  +
                    campoPrivilegio +    
    				" FROM Comanda                                        \n" +
                    "         left join Cliente on idCliente = comCliente    \n" +
                    " WHERE                                               \n" + 
                    "    comMesa = '"+ new Integer(idMesa).toString() +"' and                        \n" +
                    "    comStatus = '0' and                                    \n" +
                    "    comNumero = '"+ new Integer(NoComanda).toString() +"'                                     \n" +
    				" ORDER BY comNumero                                 \n";

			passo = 2;
			dr = Global.getDB().ExecutaQuery(sql);
			passo = 3;
			// The null check lets a query layer that returns no ResultSet end with ret still null
			// instead of failing on next().
			if(dr != null && dr.next()) 
				ret = getComanda(dr);

			
			passo = 4;
			DBCon.CloseDataReaderWithoutErrors(dr);
			
			return ret;
		}
		catch(Excecao ex)
		{
			// The new Excecao carries only the message text plus the step and connection state, so
			// the original exception object is not attached.
			String err = ex.getMessage() + " (GetComandaAberta 1:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);

			throw new Excecao( err);
		}
        catch(SQLException sqlex)
        {
			String err = sqlex.getMessage() + " (GetComandaAberta 2:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);

			throw new Excecao(err);
        }


	}

	/**
	 * Same columns and error reporting as GetComandaAberta, but matches any comStatus '0' row of
	 * the table regardless of its number.
	 */
	public final Comanda GetComandaUnica(int idMesa)
	{
		Comanda ret = null;
		ResultSet dr = null;
		int passo = 1;
		try
		{

			String campoPrivilegio = "         ,isnull((select top 1 pcmPrivilegioMinimo from PrivilegioComanda where pcmNumeroComanda = comNumero  and pcmEmpresa = "+
					Global.Empresa +"),0) as pcmPrivilegioMinimo \n";

            // TOP 1 with no ORDER BY returns whichever matching row the database yields first when
            // the table has several.
            String sql =             "   SELECT top 1 idComanda                                     \n" +
                    "         ,comNumero                                     \n" +
                    "         ,comMesa                                       \n" +
                    "         ,comAbertura                                   \n" +
                    "         ,comFechamento                                 \n" +
                    "         ,comStatus                                     \n" +
                    "         ,comCliente                                    \n" +
                    "         ,comEntregador                                 \n" +
                    "         ,COALESCE(comNroPessoas, 0) comNroPessoas      \n" +
                    "         ,isnull(comEletronica, 0) as comEletronica     \n" +
                    "         ,isnull(cliNome, comNomeCliente) as comNomeCliente \n"+
                    "         ,isnull(comDesc,0) as comDesc                  \n" +
                    campoPrivilegio +
                    "    FROM Comanda                                        \n" +
                    "         left join Cliente on idCliente = comCliente    \n" +
                    "    WHERE                                               \n" +
                    "    comMesa = '"+ new Integer(idMesa).toString() +"' and                        \n" +
                    "    comStatus = '0' \n"; 

			passo = 2;
			dr = Global.getDB().ExecutaQuery(sql);
			passo = 3;
			if(dr != null && dr.next()) 
				ret = getComanda(dr);


			passo = 4;
			DBCon.CloseDataReaderWithoutErrors(dr);

			return ret;
		}
		catch(Excecao ex)
		{
			String err = ex.getMessage() + " (GetComandaUnica 1:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);

			throw new Excecao( err);
		}
        catch(SQLException sqlex)
        {
			String err = sqlex.getMessage() + " (GetComandaUnica 2:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);

			throw new Excecao(err);
        }


	}

	/**
	 * Returns every comStatus '0' row of the table as a list, which is empty rather than null when
	 * there are none.
	 */
	public final ArrayList<Comanda> GetTodasComandasAbertas(int idMesa) 
	{
		ResultSet dr = null;
		try
		{
			StringBuilder sql = new StringBuilder();
			sql.append("   SELECT idComanda                                     \n");
			sql.append("         ,comNumero                                     \n");
			sql.append("         ,comMesa                                       \n");
			sql.append("         ,comAbertura                                   \n");
			sql.append("         ,comFechamento                                 \n");
			sql.append("         ,comStatus                                     \n");
			sql.append("         ,comCliente                                    \n");
			sql.append("         ,comEntregador                                 \n");
	        sql.append("         ,COALESCE(comNroPessoas, 0) comNroPessoas      \n");
	        sql.append("         ,isnull(comEletronica, 0) as comEletronica     \n");
    		sql.append("         ,isnull(cliNome, comNomeCliente) as comNomeCliente \n"); 
    		sql.append("         ,isnull(comDesc,0) as comDesc                  \n");
			sql.append("         ,isnull((select top 1 pcmPrivilegioMinimo from PrivilegioComanda where pcmNumeroComanda = comNumero  and pcmEmpresa = "+Global.Empresa +"),0) as pcmPrivilegioMinimo \n");
			sql.append("    FROM Comanda                                        \n");
			sql.append("         left join Cliente on idCliente = comCliente    \n");
			sql.append("    WHERE                                               \n");
			sql.append("    \tcomMesa = '"+ new Integer(idMesa).toString() +"' and                        \n");
			sql.append("    \tcomStatus = '0'                                 \n");
			// When the current table is flagged FilaEspera, rows come in idComanda order, that is
			// insertion order; otherwise, and also when MesaAtual is null, they are sorted by
			// comNumero from highest to lowest.
			if (Global.MesaAtual !=null && Global.MesaAtual.FilaEspera) {
				sql.append("    ORDER BY idComanda           \n");	
			}
			else { 
				sql.append("    ORDER BY comNumero desc       \n");
            }
			ArrayList<Comanda> ret = new ArrayList<Comanda>();	

			dr = Global.getDB().ExecutaQuery(sql.toString());
			// posicao is 1-based and follows the chosen ordering; with FilaEspera and ids 10, 11
			// and 12 open, they get posicao 1, 2 and 3.
			int pos = 1;
			while(dr.next()) 
			{
				Comanda c = getComanda(dr);
				c.posicao = pos;
                pos++;
				ret.add(c);
			}
			DBCon.CloseDataReaderWithoutErrors(dr);

			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}
	
	
	
	/**
	 * COUNT(*) always yields exactly one row, so the loop sets ret to the count, 0 when nothing
	 * matches; -1 is returned only if no row comes back at all.
	 */
	public final int ContaComandasAbertas(int idMesa)
	{
		int ret = -1;
		ResultSet dr = null;
		try
		{
            String sql =  "   SELECT COUNT(*) Total     \n" +
                    "    FROM Comanda                                       \n" +
                    "    WHERE                                               \n" +
                    "    \tcomMesa = '"+ new Integer(idMesa).toString() +"' and                        \n" +
                    "    \tcomStatus = '0'                                     \n";

			dr = Global.getDB().ExecutaQuery(sql);
			while(dr.next()) 
			{
				ret = dr.getInt("Total");
			}
			DBCon.CloseDataReaderWithoutErrors(dr);
			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}
	
	/**
	 * Maps the current row without advancing the cursor; the caller must already have called
	 * next() and got true.
	 */
	private Comanda getComanda(ResultSet dr) throws SQLException
	{
		Comanda c = new Comanda();
		c.no_comanda = dr.getInt("comNumero");
		c.id_comanda = dr.getInt("idComanda");
		c.idMesa = dr.getInt("comMesa");
		// getTime returns a java.sql.Time, and comFechamento and comEntregador are not read even
		// where the query selects them.
		c.hr_abertura = dr.getTime("comAbertura");
        c.st_comanda = dr.getInt("comStatus");  
        c.NomeCliente =   dr.getString("comNomeCliente");      
        // ResultSet.getInt returns 0 for SQL NULL, so a row with no comCliente gives IdCliente 0.
        c.IdCliente =   dr.getInt("comCliente");
        c.ic_eletronica = dr.getInt("comEletronica");
        c.DescontoComanda = dr.getFloat("comDesc");
		c.PrivilegioMinimo = dr.getInt("pcmPrivilegioMinimo");
        c.NumeroPessoas =  dr.getInt("comNroPessoas");
		return c;
	}

	/**
	 * Keeps the caller's no_comanda by passing numeroAutomatico as false.
	 */
	public final boolean Grava(Comanda c) {
	    return Grava(c, false);
    }

	/**
	 * Inserts a new Comanda row from c and then one ComandaServico row for each service in
	 * c.Servicos, filling c with the new id and defaults as it goes.
	 */
	public final boolean Grava(Comanda c, boolean numeroAutomatico)
	{
		// The privilege check comes before any database call, so an operator with privilege 1 on a
		// comanda needing 2 gets the Excecao and nothing is written.
		if (Global.OperadorPrivilegio < c.PrivilegioMinimo)
			throw new Excecao("Você não possui permissão para lançar produtos nesta comanda!");

		int ret;
		try
		{
			LinkedHashMap  <String, Object> camposValores = new LinkedHashMap <String, Object>();

			// The new key is stored in c before the insert, so c keeps this id even if
			// GravaRegistro then fails.
			c.id_comanda =  Global.getDB().GetIdentity("comanda");
			camposValores.put("idComanda", c.id_comanda);

            // With numeroAutomatico the comanda number equals the generated key; for example, id
            // 731 gives comNumero 731.
            if (numeroAutomatico)
                c.no_comanda = c.id_comanda;

			// A client id of 0 or less leaves comCliente out of the insert.
			if (c.IdCliente > 0)
				camposValores.put("comCliente", c.IdCliente);

			camposValores.put("comMesa", c.idMesa);
			camposValores.put("comNumero", c.no_comanda);
			// Only the presence of hr_abertura is tested; the value passed is the string
			// "getdate()", the same form used for sysInc and cosHora, not the Java time held in c.
			if (c.hr_abertura != null)
				camposValores.put("comAbertura", "getdate()");	
			camposValores.put("comStatus", c.st_comanda);
			camposValores.put("comEletronica", c.ic_eletronica);

            if(Global.PedeMesa)
                camposValores.put("comDescrMesa",  c.DescrMesa);

			// The name is saved only when Global.PedeNome is set and the name is non-null and
			// non-empty.
			if ((c.NomeCliente != null) && (Global.PedeNome)  && c.NomeCliente.length() > 0 ) 
				camposValores.put("comNomeCliente", c.NomeCliente);

			// A count of 0 is saved as 1, and c itself is updated so the caller sees the 1 too.
			if (c.NumeroPessoas == 0) { c.NumeroPessoas = 1; }
			camposValores.put("comNroPessoas", c.NumeroPessoas);

			camposValores.put("opeInc", Global.OperadorAtual); 
    		camposValores.put("sysInc", "getDate()");

			if (Global.getIdCaixaOperador() > 0)
			    camposValores.put("comCaixaOperadorAbertura", Global.getIdCaixaOperador());

			// ret holds the value GravaRegistro returns, and the method's result is ret > 0.
			ret = Global.getDB().GravaRegistro("comanda",camposValores, false);
			
			if(c.Servicos != null)
			{
				for (Servico srv : c.Servicos)
				{
					// Services with IdServico of 0 or less are skipped; each saved one has
					// quantity 1, so cosValorTotal equals cosValorUnitario.
					if(srv.IdServico.intValue() >0)
					{
						
						int idComandaServico = Global.getDB().GetIdentity("ComandaServico");
						// The same map is cleared and refilled for each service, so no column from
						// the comanda insert or the previous service carries over.
						camposValores.clear();
						camposValores.put("idComandaServico", idComandaServico);
						camposValores.put("cosComanda", c.id_comanda);
						camposValores.put("cosServico", srv.IdServico);
						camposValores.put("cosValorUnitario", srv.ValorUnit);
						camposValores.put("cosQuantidade", 1);
						camposValores.put("cosValorTotal", srv.ValorUnit);
						camposValores.put("cosHora", "getdate()");
						camposValores.put("cosStatus", 1);
						camposValores.put("cosPDA", Global.IdPDA);
						camposValores.put("cosAtendente", Global.OperadorAtual);
						camposValores.put("cosVendedor",  Global.OperadorVendedor);
						camposValores.put("cosPercentual",srv.Percentual);
						camposValores.put("cosTipo", srv.Tipo);
						// ret is overwritten by each service insert, so the boolean result
						// reflects the last row written; a comanda insert returning 1 followed by
						// a service insert returning 0 makes the method return false.
						ret = Global.getDB().GravaRegistro("ComandaServico",camposValores, false);
					}
				}
				// written with the comanda, the services are now among its saved items
				c.Servicos.clear();
				
			}
			
		}
		catch(SQLException ex)
		{
			// Only SQLException is wrapped here; an Excecao from GetIdentity or GravaRegistro
			// reaches the caller unchanged.
			throw new Excecao(ex);
		}
		return ret > 0;
	}
	
	/**
	 * Returns true when the query finds at least one row; getComanda is called only to turn that
	 * row into a non-null marker.
	 */
	public final boolean ExisteComanda(int idMesa, int NoComanda) 
	{
		ResultSet dr = null;
		try
		{
			StringBuilder sql = new StringBuilder();	
			sql.append("  \n");
			sql.append(" SELECT TOP 1 idComanda,comNumero,comMesa,comAbertura,comStatus,comEletronica,comCliente\n");
			sql.append("         ,COALESCE(comNroPessoas, 0) comNroPessoas      \n");
    		sql.append("         ,isnull(cliNome, comNomeCliente) as comNomeCliente \n"); 
    		sql.append("         ,isnull(comDesc,0) as comDesc                  \n");
    		sql.append("         ,isnull((select top 1 pcmPrivilegioMinimo from PrivilegioComanda where pcmNumeroComanda = comNumero  and pcmEmpresa = "+Global.Empresa +"),0) as pcmPrivilegioMinimo \n");
			sql.append("    FROM Comanda                                        \n");
			sql.append("         left join Cliente on idCliente = comCliente    \n");
			sql.append("      inner join mesas ON mesas.idMesa = Comanda.comMesa \n");
			sql.append(" WHERE idMesa = "+ new Integer(idMesa).toString()+" \n");
            // The number and comStatus 0 filter is added only for SomenteControleComanda with a
            // positive NoComanda; in every other case any comanda on that table, in any status,
            // makes the result true.
            if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda && NoComanda > 0)
            {
                sql.append(" and comStatus = 0 and comNumero = "+ new Integer(NoComanda).toString() +" \n" );
            }

            Comanda ret = null;
			dr = Global.getDB().ExecutaQuery(sql.toString());
			if(dr.next()) 
			{
				ret = getComanda(dr);
			}
			DBCon.CloseDataReaderWithoutErrors(dr);

			return ret != null;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}    
	
	/**
	 * Returns the minimum privilege stored for this comanda number under Global.Empresa, or 0 when
	 * no row exists; Grava compares the operator's privilege against this same column.
	 */
	public final int GetPrivilegioMinimo(int NumeroComanda) 
	{
		ResultSet dr = null;
		try
		{
			String where    = "where pcmNumeroComanda = "+ NumeroComanda;
			String complemento = "  and pcmEmpresa = "+ Global.Empresa;
            String sql =  "select top 1 pcmPrivilegioMinimo from PrivilegioComanda " + where + complemento;
            int ret = 0;


			dr = Global.getDB().ExecutaQuery(sql);
			if(dr.next()) 
				ret = dr.getInt("pcmPrivilegioMinimo");
			
			DBCon.CloseDataReaderWithoutErrors(dr);
			
			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}
	
	/**
	 * An id of 0 returns 0 at once without a query; 0 is also returned when no row matches or when
	 * comOperacao is NULL, since getInt maps NULL to 0.
	 */
	public final int GetOperacao(int idComanda) 
	{
		ResultSet dr = null;
		if(idComanda == 0)		
			return 0;
		try
		{
			String where = " WHERE idComanda = "+ idComanda +" \n";
            String sql =  " SELECT TOP 1 \n    comOperacao \n FROM Comanda \n" + where;

			int ret = 0;

			dr = Global.getDB().ExecutaQuery(sql);
			if(dr.next()) 
				ret = dr.getInt("comOperacao");
			
			DBCon.CloseDataReaderWithoutErrors(dr);

			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}

	/**
	 * Each setter below calls VerificaConexao(false) first and then updates one column of the row
	 * whose IdComanda matches, returning the result of GravaValoresCampos; this one saves the
	 * current Global.IdPDA into comPDAPreConta.
	 */
	public boolean SetPreConta(int IdComanda)
	{
		Global.getDB().VerificaConexao(false);
		
		LinkedHashMap  <String, Object> cv = new LinkedHashMap <String, Object>();
		cv.put("comPDAPreConta", Global.IdPDA);
		
		return Global.getDB().GravaValoresCampos("Comanda",cv, "IdComanda", IdComanda);
	}	

	/**
	 * The name is passed through as given, whether null or empty.
	 */
	public boolean SetNomeCliente(int IdComanda,String NomeCliente)
	{
		Global.getDB().VerificaConexao(false);
		
		LinkedHashMap  <String, Object> cv = new LinkedHashMap <String, Object>();
		cv.put("comNomeCliente", NomeCliente);
		
		return Global.getDB().GravaValoresCampos("Comanda",cv, "IdComanda", IdComanda);
	}	
	
    public boolean SetNroPessoas(int IdComanda,int NroPessoas)
    {
            Global.getDB().VerificaConexao(false);

            LinkedHashMap  <String, Object> cv = new LinkedHashMap <String, Object>();
            cv.put("comNroPessoas", NroPessoas);

            return Global.getDB().GravaValoresCampos("Comanda",cv, "IdComanda", IdComanda);
    }
	
    public boolean SetCliente(int IdComanda,int IdCliente)
    {
            Global.getDB().VerificaConexao(false);

            LinkedHashMap  <String, Object> cv = new LinkedHashMap <String, Object>();
            cv.put("comCliente", IdCliente);

            return Global.getDB().GravaValoresCampos("Comanda",cv, "IdComanda", IdComanda);

	}	
	
	// ret: [0] comanda bloqueada, [1] motivo do bloqueio, [2] fechada dentro do limite de tempo, [3] aberta em outra mesa
	public Object[] GetComandaPermiteAbrir(int idMesa,int noComanda) 
	{
		// The fields start as false, "", false and false, meaning no flag is set, and keep those
		// values when the query returns no rows.
		Object[] ret = new Object[4];
		ResultSet dr = null;
		int passo = 0;
		try
		{
			ret[0]=false;
			ret[1]="";		
			ret[2]=false;
			ret[3]=false;
		
			passo = 1;
			StringBuilder sql = new StringBuilder();	

			// Tipo 0 rows are comStatus 3 entries for this table and number, carrying the
			// MotivoBloq description or '-' when no reason row matches.
			sql.append(" SELECT DISTINCT 0 as Tipo, comNumero, comStatus  ,            \n");
			sql.append("  isnull( (select mtbDescricao");
			sql.append("           from MotivoBloq");
			sql.append("           where idMotivoBloq = comMotivoBloq), '-') as mtbDescricao \n");
			sql.append(" FROM Comanda                                        \n");
			sql.append(" WHERE                                               \n");
			sql.append("    comMesa = '"+ new Integer(idMesa).toString() +"' and  \n");
			sql.append("    comStatus = 3 and  \n");
            sql.append("    comNumero = "+ String.valueOf(noComanda) + " \n");
            // Tipo 1 rows are added only for a non-zero limit: comStatus 1, 3, 4 or 6 with the
            // same table and number, opened no earlier than the computed number of hours before
            // now.
            if(Global.LimiteTempoAbrirComanda != 0.0)
            {
                    sql.append(" UNION ALL                     \n");
                    sql.append(" SELECT DISTINCT 1 as Tipo, comNumero, null ,null                    \n");
                    sql.append(" FROM Comanda                                        \n");
                    sql.append(" WHERE                                               \n");
                    sql.append("    comMesa = '"+ new Integer(idMesa).toString() +"' and  \n");
                    sql.append("    comStatus  in (1,3,4,6)                         and  \n");
                    sql.append("    comNumero = "+ String.valueOf(noComanda) + " and  \n");
                    // A limit strictly between 0.1 and 1.0 is multiplied by 100 before use as
                    // hours, so 0.5 looks back 50 hours, while 2.0 looks back 2 hours unchanged.
                    if((Global.LimiteTempoAbrirComanda > 0.1) && (Global.LimiteTempoAbrirComanda < 1.0))
                            sql.append(" comAbertura >= dateadd(hour, "+String.valueOf((Global.LimiteTempoAbrirComanda * 100.0) * -1.0) + ", getdate()) \n");
                    else
	        	        if(Global.LimiteTempoAbrirComanda != 0.0)
                            sql.append(" comAbertura >= dateadd(hour, "+String.valueOf(Global.LimiteTempoAbrirComanda * -1.0) + ", getdate()) \n");
            }

			// Tipo 2 rows, comStatus 0 with the same number on any other table, are added only
			// when the same number on another table is not allowed, numbering is manual per table
			// and PedeMesa is off.
			if (!Global.PermiteMesmoNumeroComandaMesa && Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual && !Global.PedeMesa) {
				// nao permite o mesmo numero de comanda - buscar comandas em qualquer mesa
				sql.append(" UNION ALL \n");
				sql.append(" SELECT DISTINCT 2 as Tipo, comNumero, comStatus , null           \n");
				sql.append(" FROM Comanda                                        \n");
				sql.append(" WHERE                                               \n");
				sql.append("    comMesa <> '"+ new Integer(idMesa).toString() +"' and  \n");
				sql.append("    comStatus = 0 and  \n");
				sql.append("    comNumero = "+ String.valueOf(noComanda) + " \n");
			}


			passo = 2;
			dr = Global.getDB().ExecutaQuery(sql.toString());
			passo = 3;
			// Only the first two rows are examined, and Tipo 0 is acted on only in the first; for
			// example, a Tipo 1 row followed by a Tipo 2 row first sets ret[2] to true, then the
			// second row resets ret[2] to false and sets ret[3] to true.
			if(dr != null) {
				if (dr.next()) {

					if(dr.getInt("Tipo") == 0) {

						// A Tipo 0 row returns at once with the block flag and reason, without
						// reading further rows.
						ret[0]=true;
						ret[1]=dr.getString("mtbDescricao").toString();	
						ret[2]=false;

						DBCon.CloseDataReaderWithoutErrors(dr);

						return ret;
					}
					else
					if(dr.getInt("Tipo") == 1) {
						
						ret[0]=false;
						ret[1]="";	        	                				
						ret[2]=true;
	        		}
					else
					if(dr.getInt("Tipo") == 2) {

						ret[0]=false;
						ret[1]="";
						ret[2]=false;
	        		    ret[3]=true;

					}
			
	        		if(dr.next()) {
	        			if(dr.getInt("Tipo") == 1) {
							ret[0]=false;
							ret[1]="";	        	                				
							ret[2]=true;
	        			}
						else
						if(dr.getInt("Tipo") == 2) {
							ret[0]=false;
							ret[1]="";
							ret[2]=false;
	        		    	ret[3]=true;
						}
	        		}
				}
			}
			
			passo = 4;
			DBCon.CloseDataReaderWithoutErrors(dr);
			return ret;
		}
		catch(Excecao ex)
		{
			String err = ex.getMessage() +" (GetComandaPermiteAbrir 1:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Excecao(err);
		}
        catch(SQLException sqlex)
        {
			String err = sqlex.getMessage() +" (GetComandaPermiteAbrir 2:"+ Global.getDB().IsDBConnected() +"/"+ passo+")";
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Excecao(sqlex);
        }
	}
	
	/**
	 * Inserts a ComandaTablet row with cotStatus 1 linking the comanda, this PDA (Global.IdPDA)
	 * and the table description, after logging the request; LiberaComandasDaMesa deletes these
	 * rows again.
	 */
	public final boolean AgrupaNaMesa(int id_comanda,String DescrMesa)
	{
		int ret;
		try
		{
		    Logger.Write("\t\t[ATENÇÃO: Pedido para comanda ["+id_comanda+"]/mesa ["+DescrMesa+"] EM BLOQUEIO...");
			LinkedHashMap  <String, Object> camposValores = new LinkedHashMap <String, Object>();

            // The key comes from GetIdentity before the insert; only SQLException is wrapped
            // below, so an Excecao reaches the caller as is.
            Integer IdComandaTablet =  Global.getDB().GetIdentity("ComandaTablet");
			camposValores.put("idComandaTablet", IdComandaTablet);
			camposValores.put("cotComanda", id_comanda);
			camposValores.put("cotTablet", Global.IdPDA);
			camposValores.put("cotMesa", DescrMesa);
			camposValores.put("cotStatus", 1);
			camposValores.put("sysRegistro", "getDate()");
			camposValores.put("sysInc", "getDate()");
			camposValores.put("opeInc", Global.OperadorAtual);
			camposValores.put("opeAlt",  Global.OperadorAtual);
			
			ret = Global.getDB().GravaRegistro("ComandaTablet",camposValores, false);
		}
		catch(SQLException ex)
		{
			throw new Excecao(ex);
		}
		return ret > 0;
	}
	
	
	/**
	 * Deletes the cotStatus 1 ComandaTablet rows for this table description that this PDA created,
	 * and returns true whenever no exception is thrown.
	 */
	public final boolean LiberaComandasDaMesa(String Mesa)
	{
		try
		{
		    Logger.Write("\t[ATENÇÃO] Liberando comandas da mesa {"+Mesa+"} para impressão (pressionou desbloqueio)...");
			// Doubling single quotes lets a description such as O'Brien sit inside the quoted
			// literal; a null Mesa is concatenated as the text null, so the filter becomes cotMesa
			// = 'null'.
			String mesaSql = (Mesa == null) ? null : Mesa.replace("'", "''");
			String where = " WHERE cotMesa = '"+ mesaSql +"' \n";
            String sql =  " DELETE FROM ComandaTablet  \n" + where;
			sql = sql + "   and cotTablet = "+ Global.IdPDA +" \n";
			sql = sql + "   and cotStatus = 1 \n";			
			Global.getDB().ExecutaSql(sql, false);
		}
		catch(Excecao ex)
		{
			throw ex;
		}
		return true;
	}	
	
	/**
	 * Reads the first row of dbo.fn_TotalComandaConsumo for the comanda and returns its Total,
	 * while also storing ValorConsumo and the card type on com; with no row it returns 0 and
	 * leaves com unchanged.
	 */
	public final double SomaTotalComanda(Comanda com) {
		ResultSet dr = null;
		try
		{
			String where = "FROM dbo.fn_TotalComandaConsumo( " + com.id_comanda + ")";
			double ret = 0;

			dr = Global.getDB().ExecutaQuery("SELECT CartaoConsumo, Total, ValorConsumo " + where);
			if(dr.next()) 
			{
				ret = dr.getDouble("Total");
                com.ValorConsumo = dr.getDouble("ValorConsumo");
                // CartaoConsumo is used as an ordinal into TipoDoCartao.values(), so a value
                // outside the enum's range throws ArrayIndexOutOfBoundsException, which neither
                // catch below handles.
                com.TipoCartao = Global.TipoDoCartao.values()[dr.getInt("CartaoConsumo")];
			}
			DBCon.CloseDataReaderWithoutErrors(dr);
			
			return ret;
		}
		catch(Excecao ex)
		{
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw ex;
		}
        catch(SQLException sqlex)
        {
                DBCon.CloseDataReaderWithoutErrors(dr);
                throw new Excecao(sqlex);
        }
	}

    public void VerificaMesaAberta() {
    }
	
    /**
     * comandasNumeros is placed as is inside IN (...), so it must already be a comma-separated
     * list of numbers such as "12,15".
     */
    public final HashMap<Integer, Integer> GetVerificaComandasAbertas(String comandasNumeros)
    {
    	ResultSet dr = null;
    	// The map is created only when the first row arrives, so the method returns null, not an
    	// empty map, when no comanda matches.
    	HashMap<Integer, Integer> retorno = null; 
    	try
        {
            
            String where    = "    comNumero in ("+ comandasNumeros +")\n"; 
            String sql      = " SELECT idComanda                         \n" +
                              "    , comNumero                           \n" +
            	              "    ,comMesa                              \n" +
                              "    ,comAbertura                          \n" +
                              "    ,comFechamento                        \n" +
                              "    ,comStatus                            \n" +
                              "    ,COALESCE(comNroPessoas, 0) comNroPessoas      \n" +
                              " FROM Comanda                             \n" +
                              " WHERE                                    \n" +
                              "    comStatus = '0' and                   \n"  + where +
                              " ORDER BY idComanda                       \n";
            
            dr = Global.getDB().ExecutaQuery(sql);

            if (dr != null) {
            	while( dr.next() )
            	{
            		if (retorno == null) {
            			retorno = new HashMap<Integer, Integer>();
                    }

                    // Rows come in ascending idComanda order and put overwrites earlier keys, so
                    // when number 12 is in status 0 under ids 40 and 55 the map holds 12 mapped to
                    // 55.
                    retorno.put(dr.getInt("comNumero"), dr.getInt("idComanda"));
            	}
            }
                  
            DBCon.CloseDataReaderWithoutErrors(dr);
                  
            return retorno;
		}
		catch(Excecao excecao) {
			// The error text names this method and the connection state but has no step counter,
			// unlike the other methods.
			String err = excecao.getMessage() +" (GetVerificaComandasAbertas 1:"+ Global.getDB().IsDBConnected() +")";
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Excecao( err);
		}
        catch(SQLException e) {
            String err = e.getMessage() +" (GetVerificaComandasAbertas 2:"+ Global.getDB().IsDBConnected() +")";
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao( err);
        }
	}
	
}
