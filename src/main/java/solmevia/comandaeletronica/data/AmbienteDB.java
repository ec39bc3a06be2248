/*
 * Reads every Ambiente row, sorted by description, into a list of Ambiente objects, using the
 * shared connection from Global.getDB().
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class AmbienteDB{
	

	public final ArrayList<Ambiente> LoadAll(){
		ResultSet dr = null;
		try {
			
			StringBuilder sql=new StringBuilder();
			sql.append("  \n");
			sql.append(" SELECT idAmbiente \n");
			sql.append("       ,ambDescricao \n");
			sql.append(" FROM Ambiente \n");
			// Column 2 is ambDescricao, so the list comes back sorted by description.
			sql.append(" order by  2 ");
			
			ArrayList<Ambiente> ret=new ArrayList<Ambiente>();
			
			dr = Global.getDB().ExecutaQuery(sql.toString());
			
			while(dr.next()){
				Ambiente p=new Ambiente();
				
				p.IdAmbiente=dr.getInt("idAmbiente");
				// String.valueOf on a null column gives the text "null", so Descricao is never a
				// null reference.
				p.Descricao=String.valueOf(dr.getString("ambDescricao"));
				
				ret.add(p);
			}
			
			// The reader is closed on the normal path and on both error paths; Excecao must be
			// unchecked because LoadAll declares no throws.
			DBCon.CloseDataReaderWithoutErrors(dr);
			return ret;
		} catch (Excecao excecao) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw excecao;
		} catch (SQLException e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			// SQLException is wrapped so callers only deal with Excecao.
			throw new Excecao(e);
		}
	}
}
