/*
 * Loads a product's montagem configuration as three queries a caller can chain.
 * LoadMontagensGrupoByProduto gives the product's active groups with their item count and
 * exact-count flag. Each group's idMontagemGrupo then feeds LoadMontagemItensByMontagemGrupo for
 * that group's items. LoadAllMontagemObs returns the observations of all items at once, each
 * tagged with idMontagemItem so callers can match them to items. Each method maps rows into new
 * objects in query order and closes the ResultSet on success and on Excecao or SQLException,
 * wrapping the latter in Excecao.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class MontagemDB
{
	public final ArrayList<MontagemGrupo> LoadMontagensGrupoByProduto(int idProduto)
	{
		ResultSet dr = null;
        try
        {
            // Only rows with pmgStatus 1 are kept, ordered by pmgOrdem; an empty list means the
            // product has no active groups.
            String where = "         pmgProduto = " + idProduto + " \n";
            ArrayList<MontagemGrupo> ret = new ArrayList<MontagemGrupo>();
            dr = Global.getDB().ExecutaQuery(
            		"                 select                                \n"
            		+"        idMontagemGrupo,                               \n"
            		+"       idProdutoMontagemGrupo,\t                       \n"
            		+"       mgrDescricao,                                   \n"
            		+"       pmgQtdeItens,                                   \n"
            		+"       pmgObrigaQtdeExata                              \n"
            		+"                                                       \n"
            		+"    from MontagemGrupo mg                              \n"
            		+"       inner join ProdutoMontagemGrupo pmg on          \n"
            		+"        mg.idMontagemGrupo = pmg.pmgMontagemGrupo      \n"
            		+"    where \n"
            		+"         pmgStatus = 1 and  \n" + where                        
            		+"     order by pmgOrdem  \n");

            while (dr.next())
            {
                MontagemGrupo mg = new MontagemGrupo();
                mg.idMontagemGrupo = dr.getInt("idMontagemGrupo");
                mg.idProdutoMontagemGrupo = dr.getInt("idProdutoMontagemGrupo");
                // String.valueOf turns a null description into the text "null" instead of a null
                // field.
                mg.mgrDescricao = String.valueOf(dr.getString("mgrDescricao"));
                mg.pmgObrigaQtdeExata = dr.getInt("pmgObrigaQtdeExata");
                mg.pmgQtdeItens = dr.getInt("pmgQtdeItens");
                ret.add(mg);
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
	
	public final ArrayList<MontagemItem> LoadMontagemItensByMontagemGrupo(int idMontagemGrupo)
	{  	
        ResultSet dr = null;
        try
        {
            // The group id is compared as quoted text. Items with a null monAcaoVenda count as 0
            // and a null monStatus counts as active, and the order treats a null monOrdem as 0.
            String where = " where m.monMontagemGrupo = '" + idMontagemGrupo + "' \n";
            ArrayList<MontagemItem> ret = new ArrayList<MontagemItem>();
            dr = Global.getDB().ExecutaQuery(
                           " select                                           \n"
                       +   "        m.idMontagem,                                 \n"
                       +   "        idMontagemItem,                               \n"
                       +   "        moiDescricao,                                 \n"
                       +   "        moiPossuiMontagemObs,                         \n"
                       +   "        monValorUnitario,                             \n"
                       +   "        monQuantidade,                             \n"
                       +   "        monPedeQtde,                              \t  \n"
                       +   "        moiDescrReduzida                              \n"
                       +   " from MontagemItem mi                             \n"
                       +   "      inner join Montagem m on mi.idMontagemItem = m.monMontagemItem         \n"
                       +   where
                       +   "   and isnull(monAcaoVenda,0) = 0 \n"
                       +   "   and isnull(monStatus,1) = 1 \n"
                        + " order by isnull(monOrdem,0) "
            );
            
            while (dr.next())
            {
                MontagemItem mi = new MontagemItem();
                mi.idMontagem = dr.getInt("idMontagem");
                mi.idMontagemItem = dr.getInt("idMontagemItem");
                // The short description is preferred, and the full one is used when Global.isEmpty
                // reports the short one empty; a null result becomes the text "null".
                mi.moiDescricao = String.valueOf(Global.isEmpty(dr.getString("moiDescrReduzida")) ? dr.getString("moiDescricao") : dr.getString("moiDescrReduzida")); 
                // Only the value 1 counts as true, so nulls, which getInt reads as 0, become
                // false.
                mi.PossuiObs = dr.getInt("moiPossuiMontagemObs") == 1;
                mi.PedeQuantidade = dr.getInt("monPedeQtde") == 1;
                // getDouble reads SQL null as 0, so a missing price or quantity loads as 0.
                mi.ValorUnitario = dr.getDouble("monValorUnitario");
                mi.Quantidade = dr.getDouble("monQuantidade");
                ret.add(mi);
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
	 * Retorna observações de montagem
	 * @return
	 */
	public final ArrayList<MontagemObs> LoadAllMontagemObs()
	{
        ResultSet dr = null;
        try
        {
        	// No filter is applied: every observation of every item is loaded. The order by
        	// mobOrdem (null as 0), then idMontagemObs, then description keeps ties in a fixed
        	// order.
        	StringBuilder sql = new StringBuilder();
	        sql.append("  \n");
	        sql.append(" select                              \n");
	        sql.append("\tidObs,                           \n");
	        sql.append("\tobsMarcado,\t                     \n");
	        sql.append("\tobsDescricao,                    \n");
	        sql.append("\tobsDescrReduzida,                \n");
	        sql.append("\tidMontagemObs,                   \n");
	        sql.append("\tmobMontagemItem,                 \n");
	        sql.append("\tcoalesce(mobOrdem, 0) Ordenacao  \n");
	        sql.append(" from Observacoes o                  \n");
	        sql.append("\tinner join MontagemObs mo on     \n");
	        sql.append("\t\to.idObs = mo.mobObs          \n");
	        sql.append(" Order by Ordenacao, idMontagemObs, obsDescricao   \n");
        	
            ArrayList<MontagemObs> ret = new ArrayList<MontagemObs>();
            dr = Global.getDB().ExecutaQuery(sql.toString());
            while (dr.next())
            {
                MontagemObs po = new MontagemObs();
                // Same fallback as the items: the short description when it is not empty,
                // otherwise the full one.
                po.setText(String.valueOf(Global.isEmpty(dr.getString("obsDescrReduzida")) ? dr.getString("obsDescricao") :
                					  dr.getString("obsDescrReduzida")));
                po.idMontagemItem = dr.getInt("mobMontagemItem");
                po.idMontagemObs = dr.getInt("idMontagemObs");                
                // An observation whose obsMarcado is 1 starts out checked.
                po.setChecked(dr.getInt("obsMarcado") == 1);

                ret.add(po);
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
