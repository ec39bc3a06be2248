/*
 * Loads the items of a comanda from the database and saves new ones, all through Global.getDB().
 * LoadByIdComanda first refreshes the prices of time-priced products, then turns each detail row
 * into a ComandaProduto marked as already stored. Grava checks the operator's privilege and
 * reserves an identity. It then inserts the item row and, keyed by that id, the item's
 * observations or compositions and its assembly parts with their own observations. Finally it
 * resets the pre-account and operation flags on Comanda, and on Mesas for table-control modes. SQL
 * errors are wrapped in Excecao.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ComandaProdutoDB {

	/**
	 * Returns the items of the given comanda with prices, discounts, gross totals, type, service
	 * percentage and consumption read from the database. The reader is closed on success and on
	 * both error paths.
	 */
	public final ArrayList<ComandaProduto> LoadByIdComanda(final Comanda comanda) {
		ResultSet dr = null;
		try {
	                StringBuilder sql = new StringBuilder();    
	                StringBuilder sqlAtu = new StringBuilder();
	                
	                // The time-price refresh runs only for a stored comanda. isnull keeps the
	                // existing unit price and total when the function yields no time value.
	                if (comanda.id_comanda > 0) {
		sqlAtu.append(" UPDATE comandaProduto set ");
		sqlAtu.append("     copValorUnitario = isnull(ValorTempo, copValorUnitario), ");
		sqlAtu.append("     copValorTotal    = isnull(ValorTempo, copValorTotal ) ");
		sqlAtu.append(" FROM ComandaProduto ");
		sqlAtu.append("     CROSS APPLY dbo.fn_CalcProdTempo(idComandaProduto) ");
		sqlAtu.append(" WHERE copComanda = " + comanda.id_comanda);
		sqlAtu.append("       and ProdTempo  = 1 ");
		
	    Global.getDB().ExecutaSql(sqlAtu.toString(), false);	
	                }

					sql.append("     select *         \n");
					// The service percentage is looked up with the original item id, so rows
					// without a matching Servico get null, which getDouble reads as 0.
					sql.append("     \t, (select srvPercentual from Servico where idServico = idItemOrig) as Percentual \n");
					sql.append("     from  dbo.fn_TotalComandasDet3(" + comanda.id_comanda + ") \n");
				    // Only types 0 and 1 are loaded.
				    sql.append("     where Tipo in (0,1) \n");

				    ComandaProduto cp = null;
				    ArrayList<ComandaProduto> ret = new ArrayList<>();

				    dr = Global.getDB().ExecutaQuery(sql.toString());

				    while (dr.next()) {

				        cp = new ComandaProduto(comanda);
				        cp.id_pedido = dr.getInt("idItem");
				        // Presetting the unit price stops getValorUnitario from recalculating it
				        // from the product unless the stored value is 0.
				        cp.setValorUnitario(dr.getDouble("ValorUnit"));

				        cp.id_comanda = comanda.id_comanda;
				        cp.IdProduto = dr.getInt("idItemOrig");
				        
				        // wasNull refers to idItemOrig, so a missing original id falls back to the
				        // row's own item id.
				        if(dr.wasNull()){
				        	cp.IdProduto = dr.getInt("idItem");
				        }
				        
				        cp.quantidade = dr.getDouble("Quantidade");
				        cp.setValorDesconto(dr.getDouble("DescontoItem"));
				        // A positive stored total becomes the cached gross total, so
				        // getVlTotalBruto returns it instead of recomputing.
				        cp.setValorTotalBruto(dr.getDouble("Valor"));
							cp.Tipo = dr.getInt("Tipo");
							cp.TxServico = dr.getDouble("Percentual");
							cp.ValorConsumo = dr.getDouble("ValorConsumo");
							cp.GravadoNoDB = true;
				        ret.add(cp);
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
	
	/**
	 * Returns false when the insert reports no affected rows, and throws Excecao on SQL errors or
	 * missing privilege.
	 */
	public final boolean Grava(ComandaProduto objeto) {
        boolean retorno = true;
        
        // The privilege check comes before any database work, so a refused item leaves no rows
        // behind.
        if (Global.OperadorPrivilegio < objeto.Comanda.PrivilegioMinimo) {
            Logger.Write("!!! Voc\u00ea n\u00e3o possui permiss\u00e3o para lan\u00e7ar produtos nesta comanda !!! ");
            throw new Excecao("Voc\u00ea n\u00e3o possui permiss\u00e3o para lan\u00e7ar produtos nesta comanda!");
        }

        try {
        	LinkedHashMap<String, Object> camposValores = new LinkedHashMap<String, Object>();
        	
        	// The identity has to be known before the insert, because observation and assembly
        	// rows reference it.
        	objeto.id_pedido = Global.getDB().GetIdentity("ComandaProduto");  
                    
            // Requires the product to resolve; a null product throws NullPointerException here.
            int idProduto = objeto.getProdutoPedido().IdProduto;

            camposValores.put("idComandaProduto", objeto.id_pedido);
            camposValores.put("copComanda", objeto.id_comanda);
            camposValores.put("copProduto", idProduto);
            camposValores.put("copObs", objeto.Observacao);
            // The time column receives the text getDate() rather than the object's hr_pedido
            // value, and only when hr_pedido is non-null.
            if (objeto.hr_pedido != null) {
            	camposValores.put("copHora", "getDate()");
            }
            camposValores.put("copQuantidade", objeto.quantidade);
            // These getters may calculate and cache the unit price, gross total and discount at
            // this point.
            camposValores.put("copValorUnitario", objeto.getValorUnitario());
            camposValores.put("copValorTotal", objeto.getVlTotalBruto());
            camposValores.put("copDesc ", objeto.getValorDesconto());
            
            // Promotion, PDV, environment and order-number columns are written only when their
            // values are positive.
            if(objeto.PromocaoItem > 0)
            {
			    camposValores.put("copPromocaoItem",  objeto.PromocaoItem);
            }
            
            camposValores.put("copItemNo", objeto.copItemNo);
            camposValores.put("copItemQt", objeto.copItemQt);

            if (Global.PDV > 0) {
                camposValores.put("copPDV", Global.PDV);
            }

            if (Global.Ambiente > 0) {
                camposValores.put("copAmbiente", Global.Ambiente);
            }

            camposValores.put("copPDA", Global.getConfig().IdPDA);
            camposValores.put("copAtendente", Global.OperadorAtual);
            camposValores.put("copVendedor", Global.OperadorVendedor);
            camposValores.put("copStatus", 1);
            camposValores.put("copSituacao", 0);

            if (objeto.copNumeroPedido > 0) {
                camposValores.put("copNroUltPedido", objeto.copNumeroPedido);
            }

            // With table entry enabled, the table description goes both to the item and, below, to
            // the Comanda row.
            if (Global.PedeMesa) {
                camposValores.put("copDescrMesa", objeto.DescrMesa);
            }

            Logger.Write("\t\tGravando item: ");
            Logger.Write("\t\t\tId Pedido Item: " + objeto.id_pedido);
            Logger.Write("\t\t\tId Comanda....: " + objeto.id_comanda);
            Logger.Write("\t\t\tId Produto....: " + idProduto);
            Logger.Write("\t\t\tQuantidade....: " + objeto.quantidade);
            Logger.Write("\t\t\tAmbiente......: " + Global.Ambiente);
            Logger.Write("\t\t\tOperador......: " + Global.OperadorAtual);
            Logger.Write("\t\t\tID PDA........: " + Global.IdPDA);       

            
            int ret = Global.getDB().GravaRegistro("ComandaProduto", camposValores, false);
            
            // Each observation or composition and each assembly part is stored under the new item
            // id. Their own return values are ignored.
            for (ProdutoObs po : objeto.ProdutoObservacoes){
                GravaComandaProdutoObs(objeto.id_pedido, po);
            }
            
            for (ComandaProdutoMontagem cpm : objeto.Montagens){
                GravaMontagem(objeto.id_pedido, cpm);
            }

            // Both branches reset comPreConta and comOperacao to 0 on the comanda; only the table
            // branch also writes comDescrMesa.
            if (Global.PedeMesa) {
            	camposValores.clear();
            	LinkedHashMap<String, Object> camposValoresMesa = new LinkedHashMap<String, Object>();
            	camposValoresMesa.put("comDescrMesa", objeto.DescrMesa);
            	camposValoresMesa.put("comPreConta", 0);
            	camposValoresMesa.put("comOperacao", 0);
            	Global.getDB().GravaValoresCampos("Comanda", camposValoresMesa, "idComanda", objeto.id_comanda);
            } else {
            	camposValores.clear();
            	LinkedHashMap<String, Object> camposValoresPreConta = new LinkedHashMap<String, Object>();
            	camposValoresPreConta.put("comPreConta", 0);
            	camposValoresPreConta.put("comOperacao", 0);
            	Global.getDB().GravaValoresCampos("Comanda", camposValoresPreConta, "idComanda", objeto.id_comanda);
            }
            
            // Only the two table-control modes clear the table's operation flag, using idMesa.
            if ((Global.TipoComanda == TipoControleComanda.ControleMesaNumeracaoManual) || (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda))
            {
            	camposValores.clear();
            	LinkedHashMap<String, Object> camposValoresMesaOperacao = new LinkedHashMap<String, Object>();
            	camposValoresMesaOperacao.put("mesOperacao", 0);
            	Global.getDB().GravaValoresCampos("Mesas", camposValoresMesaOperacao, "idMesa", objeto.idMesa);
            }

            // Set before the row count is checked, so the item is flagged as stored even when the
            // method returns false.
            objeto.GravadoNoDB = true;
            
            if (ret <= 0) {
                retorno = false;
            }
        }
        catch (SQLException e) {
        	Logger.Write("[ERRO GRAVA\u00c7\u00c3O DE ITEM: " + e.getMessage() + "]");
            throw new Excecao(e);
        }
        
        return retorno;
    }
	
	/**
	 * Stores one assembly part under the given item id, followed by its observations. It returns
	 * true only when the part row reports affected rows.
	 */
	private boolean GravaMontagem(int idComandaProduto, ComandaProdutoMontagem cpm) {
        boolean retorno = false;
        LinkedHashMap<String, Object> camposValores = new LinkedHashMap<String, Object>();
        int idComandaProdutoMontagem;
        
        try
        {
        	idComandaProdutoMontagem = Global.getDB().GetIdentity("ComandaProdutoMontagem");
        }
        catch (SQLException e)
        {
        	throw new Excecao(e);
        }
        
        camposValores.put("idComandaProdutoMontagem", idComandaProdutoMontagem);
        camposValores.put("cpmComandaProduto", idComandaProduto);
        // cpm.Montagem must be non-null; its id and unit value are stored next to the part's
        // quantity and net value.
        camposValores.put("cpmMontagem", cpm.Montagem.idMontagem);
        camposValores.put("cpmQuantidade", cpm.getQuantidade());
        camposValores.put("cpmValorUnitario", cpm.Montagem.ValorUnitario);
        camposValores.put("cpmValorLiquido", cpm.getValorLiquido());
        camposValores.put("cpmObs", cpm.Observacao);
        
        int ret = Global.getDB().GravaRegistro("ComandaProdutoMontagem", camposValores, false);
 
        // Observations are written with the part's identity whatever the insert count was.
        for (MontagemObs mo : cpm.MontagemObservacoes){
            GravaComandaProdutoMontagemObs(idComandaProdutoMontagem, mo);
        }
 
        if (ret > 0) {
            return true;
        }
        
        return retorno;
    }
	
	/**
	 * Links one assembly observation to a stored part and returns true only when the insert
	 * reports affected rows.
	 */
	private boolean GravaComandaProdutoMontagemObs(int idComandaProdutoMontagem, MontagemObs mo)
	{
        boolean retorno = false;
        
        try
        {
            LinkedHashMap<String, Object> camposValores = new LinkedHashMap<String, Object>();
            camposValores.put("idComandaProdutoMontagemObs", Global.getDB().GetIdentity("ComandaProdutoMontagemObs"));
            camposValores.put("cmoComandaProdutoMontagem", idComandaProdutoMontagem);
            camposValores.put("cmoMontagemObs", mo.idMontagemObs);
            
            int ret = Global.getDB().GravaRegistro("ComandaProdutoMontagemObs", camposValores, false);
            
            if (ret > 0) {
                return true;
            }
        }
        catch (SQLException e) {
            throw new Excecao(e);
        }
        
        return retorno;
    }
	
	/**
	 * Returns false when the insert reports no affected rows. A SQLException, including one from
	 * the identity lookup, becomes Excecao.
	 */
	public final boolean GravaComandaProdutoObs(int idComandaProduto, ProdutoObs po) {
        boolean retorno = true;
        LinkedHashMap<String, Object> camposValores = new LinkedHashMap<String, Object>();
        try {
            int ret;
            // IdProdComp 0 marks a plain observation stored in ComandaProdutoObs; any other value
            // is a composition component with quantity, unit, value and marked state.
            if (po.IdProdComp == 0) {
                camposValores.put("idComandaProdutoObs", Global.getDB().GetIdentity("ComandaProdutoObs"));
                camposValores.put("cpoComandaProduto", idComandaProduto);
                camposValores.put("cpoObs", po.idObs);
                ret = Global.getDB().GravaRegistro("ComandaProdutoObs", camposValores, false);
            }
            else {
                camposValores.put("idComandaProdutoComposicao", Global.getDB().GetIdentity("ComandaProdutoComposicao"));
                camposValores.put("cpcComandaProduto", idComandaProduto);
                camposValores.put("cpcProduto", po.IdProdComp);
                camposValores.put("cpcQuantidade", po.Quant);
                // Marcado is stored as 1 or 0.
                camposValores.put("cpcStatus", (po.Marcado ? 1 : 0));
                camposValores.put("cpcDivisor", po.Divisor);
                camposValores.put("cpcUnidade", po.Unidade);
                camposValores.put("cpcQuantOriginal", po.QuantOriginal);
                camposValores.put("cpcValor", po.Valor);
                camposValores.put("cpcProdutoComposicao", po.IdProdutoComposicao);
                // Audit times are passed as the text getdate(), and both operator columns take the
                // current operator.
                camposValores.put("sysRegistro", "getdate()");
               camposValores.put("sysInc", "getdate()");
               camposValores.put("opeInc",Global.OperadorAtual);
               camposValores.put("opeAlt", Global.OperadorAtual);
               
               ret = Global.getDB().GravaRegistro("ComandaProdutoComposicao", camposValores, false);
            }

            if (ret <= 0) {
                retorno = false;
            }
        }

        catch (SQLException e) {
            throw new Excecao(e);
        }
        
        return retorno;
    }
}
