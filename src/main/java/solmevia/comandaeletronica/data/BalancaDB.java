/*
 * Loads one Balanca configuration row by id and copies its columns into a new Balanca. Returns
 * null when no row matches.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BalancaDB {
	public final Balanca Load(int idBalanca){
		Balanca b=null;
		ResultSet dr = null;
		try {
			// idBalanca is an int, so only digits are concatenated into the SQL.
			String where=" FROM Balanca WHERE idBalanca = " + idBalanca  + " \n";
				
			dr = Global.getDB().ExecutaQuery(" SELECT \n" +
					"    idBalanca " +
					"    ,balDescricao" +
					"    ,balTipo" +
					"    ,balBaudRate" +
					"    ,balPorta" +
					"    ,balIntervaloLeitura" +
					"    ,balMascara" +
					"    ,balMascaraEnvioValor" +
					"    ,balEnderecoBluetooth" + where);
		
			// If several rows matched, the last one wins. Each new Balanca registers its Bluetooth
			// receivers in its constructor, so the caller should call Libera on the returned scale
			// when finished with it.
			while(dr.next()){
				b=new Balanca();
				
				b.Id=dr.getInt("idBalanca");
				// String.valueOf turns a null column into the text "null" instead of a null
				// reference.
				b.Descricao=String.valueOf(dr.getString("balDescricao"));
				b.Protocolo=dr.getInt("balTipo");
				b.Baudrate=dr.getInt("balBaudRate");
				b.Porta=String.valueOf(dr.getString("balPorta"));
				b.IntervaloLeituraMS=dr.getInt("balIntervaloLeitura");
				b.MascaraLeitura=String.valueOf(dr.getString("balMascara"));
				b.MascaraEnvioValor=String.valueOf(dr.getString("balMascaraEnvioValor"));
				b.EnderecoBluetooth=String.valueOf(dr.getString("balEnderecoBluetooth"));
			}
			
			// The reader is closed on every exit path; SQLException is rethrown wrapped in
			// Excecao.
			DBCon.CloseDataReaderWithoutErrors(dr);
			return b;
		} catch (Excecao excecao) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw excecao;
		} catch (SQLException e) {
			DBCon.CloseDataReaderWithoutErrors(dr);
			throw new Excecao(e);
		}
	}

}
