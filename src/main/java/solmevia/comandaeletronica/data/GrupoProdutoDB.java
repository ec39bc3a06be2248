/*
 * Loads every sellable, active product group visible to the current company and environment, in
 * description order, and maps each row onto a GrupoProduto. When the device has a consumption
 * profile, each group is flagged by whether any profile tied to this device includes it; otherwise
 * every group is flagged as inside. The result set is closed on success and on both error paths,
 * with SQL errors rethrown as Excecao.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class GrupoProdutoDB {

    public final ArrayList<GrupoProduto> LoadAll() {
        ResultSet dr = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("  \n");

            sql.append(" SELECT idGrupoProduto \n");
            sql.append("       ,grpDescricao \n");
            sql.append("       ,grpGrupoProdutoPai  \n");
            sql.append("       ,grpOrdemProduto  \n");
            if (Global.PossuiPerfilConsumoTablet) {
                // ISNULL turns "no matching profile row" into 0, so the column is 1 only when some
                // profile tied to Global.IdPDA lists this group.
                sql.append("   , ISNULL(           \n");
                sql.append("    (   select top 1 1 \n");
                sql.append("        from PerfilConsumoTablet \n");
                sql.append("             inner join PerfilConsumo on idPerfilConsumo = tapPerfilConsumo \n");
                sql.append("             inner join PerfilConsumoProduto on pcpPerfilConsumo = idPerfilConsumo and \n");
                sql.append("                                                pcpGrupoProduto = GrupoProduto.idGrupoProduto \n");
                sql.append("        where tapTablet = " + Global.IdPDA);
                sql.append("   ), 0) AS DentroPerfilConsumo \n");
            } else {
                sql.append("  , 1 AS DentroPerfilConsumo \n");
            }

            sql.append(" FROM GrupoProduto \n");
            sql.append("      Left JOIN Empresa emp ON GrupoProduto.grpEmpresa = emp.idEmpresa \n ");
            sql.append("      LEFT JOIN GrupoProdutoAmbiente gpa ON GrupoProduto.idGrupoProduto = gpa.gpaGrupoProduto \n ");
            sql.append(" WHERE ");
            // Groups with NULL selling or status flags are treated as selling and active.
            sql.append("       (grpVende = 1 or grpVende is null) ");
            sql.append("   and (grpStatus = 1 or grpStatus is null) ");

            // A value of 0 or less disables the environment filter; groups with no environment
            // link always pass it.
            if (Global.Ambiente > 0) {
                sql.append("   and (gpa.gpaAmbiente = " + Global.Ambiente + " or gpa.gpaAmbiente is null)");
            }
            // A value of 0 or less disables the company filter; groups with no company are shared
            // by all companies.
            if (Global.Empresa > 0) {
                sql.append("   and ( GrupoProduto.grpEmpresa is null or GrupoProduto.grpEmpresa = " + Global.Empresa + " ) ");
            }

            sql.append("   order by  grpDescricao  ");

            ArrayList<GrupoProduto> ret = new ArrayList<GrupoProduto>();

            dr = Global.getDB().ExecutaQuery(sql.toString());
            while (dr.next()){
                GrupoProduto p = new GrupoProduto();

                p.IdGrupoProduto = dr.getInt("idGrupoProduto");
                p.Nome = String.valueOf(dr.getString("grpDescricao"));
                // A NULL parent becomes 0, which GrupoProduto treats as a root group.
                if (dr.getObject("grpGrupoProdutoPai") == null) {
                    p.IdGrupoProdutoPai = 0;
                } else {
                    p.IdGrupoProdutoPai = dr.getInt("grpGrupoProdutoPai");
                }
                // A NULL product order defaults to 1.
                if (dr.getObject("grpOrdemProduto") == null) {
                    p.OrdemProduto = 1;
                } else {
                    p.OrdemProduto = dr.getInt("grpOrdemProduto");
                }
                p.DentroPerfilConsumo = dr.getInt("DentroPerfilConsumo") == 1 ? true : false;
                ret.add(p);
            }

            DBCon.CloseDataReaderWithoutErrors(dr);

            return ret;

        } catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
        } catch (SQLException e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw new Excecao(e);
        }
    }

}
