/*
 * Loads the service list from the database with one SQL batch and maps each row to a Servico. The
 * batch fills a table variable with active services and their groups, adds one header row per
 * group, then selects everything sorted by group. An optional environment id limits the result to
 * groups linked to that environment or to no environment at all. The reader is closed on success
 * and on each caught error.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ServicoDB {

	/**
	 * Passing 0 skips the environment filter; an Excecao from the query propagates unchanged.
	 */
	public final ArrayList<Servico> ListTodosServicos() {		
		try {
			return ListTodosServicos(0);
		} catch (Excecao e) {
			throw e;
		}
	}

	/**
	 * Any idAmbiente of zero or less returns every group; a positive value keeps only rows whose
	 * group lists it or lists no environment.
	 */
	public final ArrayList<Servico> ListTodosServicos(int idAmbiente)
	{
		
		Servico p;

		ResultSet dr = null;

		try {
			
			//crie a sqstring para realizar a query no banco de dados.

			StringBuilder sql = new StringBuilder();

            // Temporary table holding both service rows and group header rows before the final
            // select.
            sql.append(" declare @tb as table ( \n");
            sql.append(" \t  idServico int \n");
            sql.append(" \t, srvDescricao varchar(40) \n");
            sql.append(" \t, srvValorUnitario money \n");
            sql.append(" \t, srvPercentual money \n");
            sql.append(" \t, srvTipo tinyint \n");
            sql.append(" \t, srvMarcado tinyint \n");

            sql.append(" \t, grsDescricao varchar(100) \n");
            sql.append(" \t, idGrupoServico int \n");
            sql.append(" \t, srvValorConsumo money null \n");

            sql.append(" \t, AmbientesGrupo varchar(1000) null \n");

            sql.append(" ) \n\n");


            // Active services not flagged srvTele, each with its group if that group is active; a
            // service without a group gets the group name 'SERVIÇOS' and group id 0.
            sql.append(" insert into @tb\t \n");
            sql.append(" \tSELECT  \n");
            sql.append(" \t\t   idServico  \n");
            sql.append(" \t\t  ,srvDescricao  \n");
            sql.append(" \t\t  ,srvValorUnitario   \n");
            sql.append(" \t\t  ,srvPercentual   \n");
            sql.append(" \t\t  ,srvTipo  \n");
            sql.append(" \t\t  ,isnull(srvMarcado ,0) as srvMarcado  \n");
            sql.append(" \t\t  ,isnull(grsDescricao,'SERVIÇOS') as grsDescricao  \n");
            sql.append(" \t\t  ,isnull(idGrupoServico, 0) as idGrupoServico \n");
			sql.append(" \t\t  ,isnull(srvValorConsumo, 0) as srvValorConsumo  \n");
            // Builds a comma list of the group's environments: for environments 3 and 7 the
            // subquery gives ",3,7" and substring from position 2 drops the leading comma, giving
            // "3,7"; a group with no environments gets null.
            sql.append(" \t\t  ,substring( (  select ',' + cast(gsaAmbiente as varchar) \n");
            sql.append(" \t\t                 from GrupoServicoAmbiente \n");
            sql.append(" \t\t                 where gsaGrupoServico = idGrupoServico \n");
            sql.append("                         for xml path('') ), 2, 8000) AmbientesGrupo \n");
            sql.append(" \tFROM Servico  \n");
            sql.append(" \t\t left join GrupoServico on srvGrupoServico = idGrupoServico and isnull(grsStatus, 1) = 1  \n");
            sql.append(" \tWHERE srvStatus = 1  \n");
            sql.append(" \t  and isnull(srvTele, 0) = 0  \n");

            // Adds one header row per group and environment list among rows with a null
            // percentage, using id 0, the group name as description and null price, percentage,
            // type and marked flag.
            sql.append(" insert into @tb \n");
            sql.append(" \tselect 0, grsDescricao, null, null, null, null, grsDescricao, null, 0, AmbientesGrupo  \n");
            sql.append(" \tfrom @tb \n");
            sql.append(" \twhere srvPercentual is null \n");
            sql.append(" \tgroup by grsDescricao, AmbientesGrupo \n");

            sql.append(" select * \n");
            sql.append(" from @tb WHERE 0=0 \n");

            if (idAmbiente > 0)
                sql.append("AND " + idAmbiente + " IN (SELECT value FROM dbo.fn_split(AmbientesGrupo, ',')) OR AmbientesGrupo IS NULL");

            // Sorting by group then id puts each group's header row (id 0) before its services
            // with positive ids.
            sql.append(" order by grsDescricao, idServico \n");

            ArrayList<Servico> ret = new ArrayList<Servico>();

			dr = Global.getDB().ExecutaQuery(sql.toString());
			while(dr.next()){

				p = new Servico();
				
				p.IdServico = dr.getInt("idServico");
				p.Descricao = String.valueOf(dr.getString("srvDescricao"));
				p.DescricaoGrupo = String.valueOf(dr.getString("grsDescricao"));

				// Only a stored value of 1 marks the service; 0 and the header rows' null both
				// give false.
				p.Marcado = false;
				if (dr.getInt("srvMarcado") == 1)
					p.Marcado = true;

				// getInt and getDouble return 0 for SQL NULL, so header rows end up with type,
				// percentage and prices of 0.
				p.Tipo = dr.getInt("srvTipo");
				p.Percentual = dr.getDouble("srvPercentual");
				p.ValorUnit = dr.getDouble("srvValorUnitario");
				p.ValorConsumo = dr.getDouble("srvValorConsumo");
					
				ret.add(p);			
			}
			
			// Closed here and in each catch so the reader is released whatever the outcome.
			DBCon.CloseDataReaderWithoutErrors(dr);
			
			return ret;
			
		} catch (Excecao e) {
            DBCon.CloseDataReaderWithoutErrors(dr);
            throw e;
		} catch (SQLException e){
            DBCon.CloseDataReaderWithoutErrors(dr);
            // SQL errors are wrapped so callers only have to handle Excecao.
            throw new Excecao(e);
        }
	}

}
