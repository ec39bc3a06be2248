/*
 * Builds SQL Server query text from Global settings (Ambiente, MultiEmpresa, Empresa, IdPDA) and
 * maps each result row into Produto or ProdutoObs objects. LoadByIdGrupoProduto fills the most
 * Produto fields and also registers each product in Global.DBLoadedData.ListaTodosProdutos.
 * LoadAllProdutosReserva fills a smaller set of fields for products reached through
 * PERFILCONSUMOTABLET rows of Global.IdPDA. LoadAllProdutoOBS returns observations, optionally
 * preceded by composition components. Every method runs its query through Global.getDB() and
 * closes the reader on success and on both catch paths. Each rethrows SQLException wrapped in
 * Excecao, which these methods throw without a throws clause, so it is unchecked.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class ProdutoDB {
	/**
	 * Returns active, sellable products stocked for Global.Empresa, limited to one group when
	 * IdGrupoProduto is above 0 (0 or less returns every group); OrdemProduto 1 sorts by
	 * description first, any other value by button colour first.
	 */
	public final ArrayList<Produto> LoadByIdGrupoProduto( int IdGrupoProduto, int OrdemProduto) {
		ResultSet dr = null;
		StringBuilder sql = new StringBuilder();
		try {
			sql.append("  \n");
			sql.append(" SELECT Produto.idProduto \n");
			sql.append("       ,Produto.proDescricao \n");
			sql.append("       ,Produto.proDescNota \n");
			sql.append("       ,Produto.proPedeQuantidade \n");
			// With MultiEmpresa the group from EmpresaProduto overrides the product's own group,
			// and the same expression is reused in the WHERE filter so the selected group and the
			// reported proGrupoProduto agree.
			if (Global.MultiEmpresa)
				sql.append("       ,isnull(ep.eprGrupoProduto, Produto.proGrupoProduto) as proGrupoProduto \n");
			else
				sql.append("       ,Produto.proGrupoProduto \n");
			// These ISNULL/COALESCE defaults give null columns a value before mapping: no maximum
			// (0), no fractions, no composition, no scale reading, and sellable (1) for both the
			// product and its group.
			sql.append("       ,ISNULL(Produto.proQtMaxPermitida, 0) proQtMaxPermitida \n");
			sql.append("       ,ISNULL(proPermiteFracao, 0) proPermiteFracao \n");
			sql.append("       ,Produto.proPedeValor \n");
			sql.append("       ,Produto.proObs \n");
			sql.append("       ,COALESCE(Produto.proComposicao, 0) proComposicao \n");
			sql.append("       ,COALESCE(Produto.proLePeso, 0) proLePeso \n");
			sql.append("       ,COALESCE(Produto.proVende, 1) proVende \n");
			sql.append("       ,COALESCE(grpVende, 1) grpVende \n");
			// cfg comes from a left join, so a product without a VFConfigProduto row gets null
			// colours, which getInt later reads as 0.
			sql.append("       ,cfg.vfcCorBotao \n");
			sql.append("       ,cfg.vfcCorBotaoTexto \n");
			// Global.Ambiente 0 uses the base price. Otherwise a ProdutoPrecoAmbiente price wins,
			// and NULLIF turns a stored 0 into null so ISNULL falls back to the base price: an
			// ambient price of 0 with a base of 12.50 gives 12.50.
			if (Global.Ambiente == 0){
				if (Global.MultiEmpresa)
					sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) as proPrecoVenda \n");
				else
					sql.append("       , Produto.proPrecoVenda \n");
			}else {
				sql.append("       ,ISNULL( (select NULLIF(praPrecoVenda,0) \n");
				sql.append("                 From ProdutoPrecoAmbiente \n");
				sql.append("                 where praAmbiente = " + Global.Ambiente + "\n");
				sql.append("                   and praProduto  = Produto.idProduto) \n");
				sql.append("             " );
				
				// This fallback becomes ISNULL's second argument, so it must be appended before
				// the closing parenthesis and the proPrecoVenda alias.
				if (Global.MultiEmpresa)
					sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) \n");
				else
					sql.append("       , Produto.proPrecoVenda \n");
				
				sql.append(") as proPrecoVenda \n");
			}
			// Yields 1 when at least one active PromocaoItem of the product belongs to an active
			// Promocao and 0 otherwise; the mapper treats any value above 0 as a promotion.
			sql.append("    \t\t, isnull( (select top 1 1 \n");
			sql.append("    \t\t\t\t   from  PromocaoItem \n");
			sql.append("    \t\t\t\t         INNER JOIN Promocao on idPromocao = priPromocao  \n");
			sql.append("    \t\t\t\t   where priProduto = Produto.idProduto \n");
			sql.append("    \t\t\t\t     and priStatus  = 1 \n");
			sql.append("    \t\t\t\t\t     and prmStatus  = 1 \n");
			sql.append("    \t\t\t   ) ,0) as PossuiPromocao \n");
			sql.append("    , Produto.proMontagem \n");
			sql.append("    , isnull(Produto.proIncideServico,1) as proIncideServico \n");
			// FOR XML PATH('') concatenates the group's gpaAmbiente values as ',3,5', substring
			// from position 2 drops the leading comma to give '3,5', and a group with no rows
			// yields ''.
			sql.append("    ,ISNULL(substring( (  select ',' + cast(gpaAmbiente as varchar) \n");
			sql.append(" \t\t           from GrupoProdutoAmbiente \n");
			sql.append(" \t\t           where gpaGrupoProduto = proGrupoProduto \n");
			sql.append("                         for xml path('') ), 2, 8000), '') AmbientesGrupo \n");
			// Several fragments here end without a newline, so the next fragment's leading spaces
			// are what keep keywords such as FROM and WHERE apart from the previous token.
			sql.append("    ,ISNULL(Produto.proQtMaxItensMontagem,0) proQtMaxItensMontagem ");
			sql.append("   FROM Produto \n");
			// The inner join to EmpresaEstoque drops products with no stock row, and the
			// eesEmpresa filter below keeps only rows of the current company.
			sql.append(" \t\tinner join EmpresaEstoque ee on Produto.idProduto = ee.eesProduto \n");

			if (Global.MultiEmpresa){
				// Under MultiEmpresa only products with an EmpresaProduto row for Global.Empresa
				// come back, and ep supplies the company group and price used in the select list.
				sql.append(" \tinner join EmpresaProduto ep on ep.eprProduto = Produto.idProduto and \n");
				sql.append(" \t\t\t\t\t\t\t\t\tep.eprEmpresa = "+Global.Empresa+" \n");
			}
			
			sql.append("        inner join GrupoProduto on proGrupoProduto = idGrupoProduto");
			
			sql.append("   \tleft join VFConfigProduto cfg on Produto.idProduto = cfg.vfcProduto ");

			sql.append("   WHERE ");
			sql.append("   Produto.proPr_Status = 1 \n");
			// This if has no braces, so the else belongs to the inner MultiEmpresa check; when
			// IdGrupoProduto is 0 or less no group filter is appended at all.
			if (IdGrupoProduto > 0)
				if (Global.MultiEmpresa)
					sql.append(" and isnull(ep.eprGrupoProduto, Produto.proGrupoProduto) = " + IdGrupoProduto);
				else
					sql.append(" and  Produto.proGrupoProduto = " + IdGrupoProduto);
			
			// Only products whose proVende is 1 or null pass; grpVende is only read, so products
			// of groups with grpVende 0 still come back with GrupoVende false.
			sql.append("   and coalesce(proVende, 1) = 1");
			sql.append("    and ee.eesEmpresa = '"+Global.Empresa+"' \n");
			// With OrdemProduto 1 products are alphabetical. Otherwise they are grouped by button
			// colour, where a missing colour becomes 999999999 in the sort key and so sorts after
			// smaller stored colours.
			if(OrdemProduto == 1)
				sql.append("   ORDER BY Produto.proDescricao, isnull(cfg.vfcCorBotao, 999999999) ");
			else
				sql.append("   ORDER BY isnull(cfg.vfcCorBotao, 999999999), Produto.proDescricao ");

			ArrayList<Produto> ret = new ArrayList<Produto>();
			dr = Global.getDB().ExecutaQuery(sql.toString());

            /*TODO: Esse mapeamento já possui um padrão (de um certo "campo Android"
            para um "campo PC"), fazer uma classe que retorna os meto de
            obter o valor do campo e conversão dado o padrão ao invés de usar string fixa
            como o ENUM ou TableString*/
			while (dr.next()) {
				Produto p = new Produto();

				p.IdProduto = dr.getInt("idProduto");
				// proDescNota is used when Global.isEmpty reports it has content; otherwise the
				// name falls back to proDescricao.
				p.Nome = String.valueOf(Global.isEmpty(dr.getString("proDescNota")) ? dr.getString("proDescricao") : dr.getString("proDescNota"));
				p.PrecoVenda = dr.getFloat("proPrecoVenda");
				// Integer flags count as true only when exactly 1, and a null column read through
				// getInt is 0, so it maps to false.
				p.PedeQuantidade = dr.getInt("proPedeQuantidade") == 1;
				p.proPedeValor = dr.getInt("proPedeValor");
				p.PedeObservacoes = dr.getInt("proObs") == 1;
				p.LePesoBalanca = dr.getInt("proLePeso") == 1;
				p.Composicao = dr.getInt("proComposicao") == 1;
				p.IncideServico = dr.getInt("proIncideServico") == 1;

				// A missing cfg row leaves both colours at 0, which skips the conversions below
				// and keeps 0.
				p.CorExibicaoFundo = dr.getInt("vfcCorBotao");
				p.CorExibicaoTexto = dr.getInt("vfcCorBotaoTexto");

				p.AmbientesGrupo = dr.getString("AmbientesGrupo");
				p.IdGrupoProduto = dr.getInt("proGrupoProduto");
				
				p.Vende = dr.getInt("proVende") == 1;
				p.GrupoVende = dr.getInt("grpVende") == 1;

				// Converte a cor para o tipo de loucura do Spot/Android
				if (p.CorExibicaoFundo > 0) {
					p.CorExibicaoFundo = Global.ConvertoLongColorToIntColor(p.CorExibicaoFundo);
				}

				if (p.CorExibicaoTexto > 0) {
					p.CorExibicaoTexto = Global.ConvertoLongColorToIntColor(p.CorExibicaoTexto);
				}

				// proMontagem is read as a string so a null can be told apart before Global.getInt
				// parses it; null means no montagem.
				if(dr.getString("proMontagem") != null)
					p.PossuiMontagem = Global.getInt(dr.getString("proMontagem")) == 1;
				else
					p.PossuiMontagem = false;

				p.PossuiPromocao = Global.getInt(dr.getString("PossuiPromocao")) > 0;

				// proQtMaxPermitida is already defaulted to 0 in the query, which
				// Produto.ValidarQuantidadeMaxima treats as no limit.
				p.QuantidadeMaximaPermitida = dr.getFloat("proQtMaxPermitida");
				p.PermiteFracao = dr.getInt("proPermiteFracao") == 1;
				p.QtdMaxItensMontagem = dr.getInt("proQtMaxItensMontagem");
				ret.add(p);

				// Coloca todos produtos na lista global de produtos carregados
				if (!Global.DBLoadedData.ListaTodosProdutos.containsKey(p.IdProduto)) {
					Global.DBLoadedData.ListaTodosProdutos.put(p.IdProduto, p);
				}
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

	/**
	 * Returns products that tablet Global.IdPDA reaches through PERFILCONSUMOTABLET, PERFILCONSUMO
	 * and PERFILCONSUMOPRODUTO. Only id, name, price, proPedeValor, scale, group, fraction,
	 * maximum and the group's ambient list are filled; other Produto fields keep their defaults.
	 */
	public final ArrayList<Produto> LoadAllProdutosReserva( ) {
		ResultSet dr = null;
		StringBuilder sql = new StringBuilder();
		try {
			sql.append(" SELECT ");
			sql.append("    idProduto ");
			sql.append("    , proDescricao ");
			sql.append("    , proPedeValor \n");
			sql.append("    , isnull(proLePeso, 0) proLePeso\n");
			sql.append("    , ISNULL(proGrupoProduto, 0) proGrupoProduto\n");
			sql.append("    , ISNULL(proPermiteFracao, 0) proPermiteFracao \n");
			sql.append("    , ISNULL(proQtMaxPermitida, 0) proQtMaxPermitida \n");
			sql.append("    , ISNULL(proDescricao, 0) proLePeso ");
			// The price follows the same Ambiente and MultiEmpresa rules as LoadByIdGrupoProduto,
			// with a zero ambient price falling back to the base price.
			if (Global.Ambiente == 0){
				if (Global.MultiEmpresa)
					sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) as proPrecoVenda \n");
				else
					sql.append("       , Produto.proPrecoVenda \n");
			}else {
				sql.append("       ,ISNULL( (select NULLIF(praPrecoVenda,0) \n");
				sql.append("                 From ProdutoPrecoAmbiente \n");
				sql.append("                 where praAmbiente = " + Global.Ambiente + "\n");
				sql.append("                   and praProduto  = Produto.idProduto) \n");
				sql.append("             " );
				
				if (Global.MultiEmpresa)
					sql.append("       , isnull( ep.eprPrecoVenda, Produto.proPrecoVenda) \n");
				else
					sql.append("       , Produto.proPrecoVenda \n");
				
				sql.append(") as proPrecoVenda \n");
			}
			sql.append("    ,ISNULL(substring( (  select ',' + cast(gpaAmbiente as varchar) \n");
			sql.append(" \t\t           from GrupoProdutoAmbiente \n");
			sql.append(" \t\t           where gpaGrupoProduto = proGrupoProduto \n");
			sql.append("                         for xml path('') ), 2, 8000), '') AmbientesGrupo \n");
			sql.append(" FROM PERFILCONSUMOTABLET "); 
			sql.append(" INNER JOIN PERFILCONSUMO ON "); 
			sql.append("        tapPerfilConsumo = idPerfilConsumo ");
			sql.append("    INNER JOIN PERFILCONSUMOPRODUTO ON "); 
			sql.append("        pcpPerfilConsumo = idPerfilConsumo ");
			sql.append("    INNER JOIN PRODUTO ON "); 
			// A product matches a profile row either by its own id or by its group, so several
			// matching rows yield the same product more than once, each as its own Produto.
			sql.append("        idProduto = pcpProduto OR proGrupoProduto = pcpGrupoProduto ");
			sql.append(" \t\tinner join EmpresaEstoque ee on Produto.idProduto = ee.eesProduto \n");
			if (Global.MultiEmpresa){
				sql.append(" \tinner join EmpresaProduto ep on ep.eprProduto = Produto.idProduto and \n");
				sql.append(" \t\t\t\t\t\t\t\t\tep.eprEmpresa = "+Global.Empresa+" \n");
			}
			sql.append(" WHERE ");
			sql.append("    tapTablet = " + Global.IdPDA );
			sql.append("    and Produto.proPr_Status = 1");
			// Equivalent to coalesce(proVende, 1) = 1: null counts as sellable.
			sql.append("    and (proVende = 1 or proVende is null)");
			sql.append("    and ee.eesEmpresa = '"+Global.Empresa+"'");
			
			ArrayList<Produto> ret = new ArrayList<Produto>();
			dr = Global.getDB().ExecutaQuery(sql.toString());

			while (dr.next()) {
				Produto p = new Produto();

				p.IdProduto = dr.getInt("idProduto");
				p.Nome = dr.getString("proDescricao");
				p.PrecoVenda = dr.getFloat("proPrecoVenda");
				p.proPedeValor = dr.getInt("proPedeValor");
				int lePeso = dr.getInt("proLePeso");
				if(lePeso == 1){
					p.LePesoBalanca = true;
				}else{
					p.LePesoBalanca = false;
				}
				p.AmbientesGrupo = dr.getString("AmbientesGrupo");
				p.QuantidadeMaximaPermitida = dr.getFloat("proQtMaxPermitida");
				// Only exactly 1 allows fractions; a null read through getInt is 0.
				int permiteFracao = dr.getInt("proPermiteFracao");
				if(permiteFracao == 1){
					p.PermiteFracao = true;
				}else{
					p.PermiteFracao = false;
				}
				p.IdGrupoProduto = dr.getInt("proGrupoProduto");
				// Unlike LoadByIdGrupoProduto, products loaded here are not added to
				// Global.DBLoadedData.ListaTodosProdutos.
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

	@Deprecated
	public final ArrayList<Integer> LoadCodSubGrupoComposicao(int CodProduto) {
		ResultSet dr = null;
		try {
			String where = "  codproduto = '" + CodProduto + "' \n";

			ArrayList<Integer> ret = new ArrayList<Integer>();
			dr = Global
					.getDB()
					.ExecutaQuery(
							"  \n          select codsubgrupocomposicao  \n  from subgrupocomposicao  \n  inner join SubGrupo on  \n  SubGrupo.codSubGrupo = subgrupocomposicao.codsubgrupocomposicao and  \n  SubGrupo.ic_situacao = 1  \n  where \n"
									+ where + "  and ic_ativo = 1 \n     order by ordem \n");
			while (dr.next())
				ret.add(dr.getInt("codsubgrupocomposicao"));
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

	/**
	 * Returns the observations of all products in one list, each carrying its IdProduto, ordered
	 * by Ordenacao, product id and description.
	 */
	public final ArrayList<ProdutoObs> LoadAllProdutoOBS() {
		ResultSet dr = null;
		try {
			StringBuilder sql = new StringBuilder();

			// When UtilizaComposicaoComoObs is set, each active, displayed composition component
			// of an active, sellable product is emitted as a pre-checked observation (obsMarcado
			// 1). It carries its quantity, unit, divisor, increase, decrease and price, with idObs
			// null and Ordenacao fixed at 0.
			if(Global.UtilizaComposicaoComoObs){
	 sql.append(" select cast(null as int) as idObs, \n"); 
	 sql.append("        coalesce(p2.proDescNota, p2.proDescricao) as obsDescricao, \n"); 
	 sql.append("        p.idProduto idProduto, \n"); 
	 sql.append("        cast(1 as tinyint) as obsMarcado,\n"); 
	 sql.append("        p2.idProduto as IdProdComp,\n");
	 sql.append("        prcQuantidade as Quant,\n");
	 sql.append("        prcUnidade as Unidade,\n");
	 sql.append("        prcDivisorQuant as Divisor, \n"); 
	 sql.append("        prcVLAumento as Aumento, \n"); 
	 sql.append("        prcVLDiminui as Diminui, \n"); 
	 sql.append("        isnull(prcExibeVF,0) as ExibeVF, \n"); 
	 sql.append("        isnull(prcPreco,0) as Valor, \n"); 
	 sql.append("        idProdutoComposicao, \n"); 
	 sql.append("        cast(0 as int) as Ordenacao \n"); 
	 sql.append(" from Produto p\n"); 
	 sql.append("      inner join ProdutoComposicao pc on p.idProduto = pc.prcProdutoPrincipal \n");  
	 sql.append("      inner join Produto p2 on p2.idProduto = pc.prcProduto \n");
	 
	 // EmpresaProduto is left-joined for both the main product and the component so each group can
	 // fall back to proGrupoProduto; under MultiEmpresa the eprEmpresa filters then require both
	 // rows to exist for Global.Empresa.
	 sql.append("      left  join EmpresaProduto ep on ep.eprProduto = p.idProduto \n");  
	 // The inner joins to GrupoProduto drop rows whose resolved group has no GrupoProduto record.
	 sql.append("      INNER JOIN GrupoProduto g    ON g.idGrupoProduto  = isnull(ep.eprGrupoProduto , p.proGrupoProduto)\n");
	
	 sql.append("      left  join EmpresaProduto ep2 on ep2.eprProduto = p2.idProduto \n");  
	 sql.append("      INNER JOIN GrupoProduto g2    ON g2.idGrupoProduto = isnull(ep2.eprGrupoProduto, p2.proGrupoProduto)\n");
	 
	 sql.append("Where prcStatus       = 1 \n"); 
	 sql.append("  and p.proPr_Status  = 1 \n");
	 sql.append("  and p2.proPr_Status = 1 \n");
	 sql.append("  and p.proVende      = 1 \n");
	 sql.append("  and prcExibeVF      = 1 \n\n");
	 if (Global.MultiEmpresa)
		 sql.append(" and ep.eprEmpresa = "+Global.Empresa+" \n"
			+ " and ep2.eprEmpresa = "+Global.Empresa+" \n");
				
	 // UNION ALL keeps duplicates and needs both branches to list the same fourteen columns in the
	 // same order, which is why the observation branch casts nulls for the composition-only
	 // columns.
	 sql.append("\n UNION ALL \n\n") ;
			}
			
			sql.append(" select idObs, \n"); 
			sql.append("        coalesce(o.obsDescrReduzida, o.obsDescricao) as obsDescricao, \n"); 
			sql.append("        p.idProduto idProduto, \n"); 
			sql.append("        coalesce(o.obsMarcado,0) as obsMarcado,\n"); 
			sql.append("        cast(Null as int) as IdProdComp,\n");
			sql.append("        cast(Null as money) Quant,\n");
			sql.append("        cast(Null as varchar) as Unidade,\n");
			sql.append("        cast(Null as money) as Divisor,\n");
			sql.append("        cast(Null as money) as Aumento,\n");
			sql.append("        cast(Null as money) as Diminui,\n");
			sql.append("        cast(Null as tinyint) as ExibeVF,\n");
			sql.append("        cast(Null as money) as Valor,\n");
			sql.append("        cast(Null as int) as idProdutoComposicao,\n");
			sql.append("\n");
			
			// Ordenacao closes the select list, so each branch appends its FROM right after it.
			// Under MultiEmpresa observations come from EmpresaProdutoObs of Global.Empresa;
			// otherwise they come from ProdutoOBS, each with its own order column defaulting to 0.
			if (Global.MultiEmpresa) {
				sql.append("        coalesce(epo.epoOrdem, 0) as Ordenacao\n");			
				sql.append("from Produto p \n");
				sql.append("     INNER  join EmpresaProduto ep on eprProduto = p.idProduto \n");
				sql.append("     INNER  join EmpresaProdutoObs epo on epo.epoEmpresaProduto = ep.idEmpresaProduto \n");
				sql.append("     inner join Observacoes o on o.idObs = epo.epoObs \n");
				sql.append("Where eprEmpresa = "+Global.Empresa+"\n");
				
			} else {
				sql.append("        coalesce(po.pobOrdem, 0) as Ordenacao\n");	
				sql.append(" from ProdutoOBS po\n");
				sql.append("      inner join Produto p     on p.idProduto = po.pobProduto\n");
				sql.append("      inner join Observacoes o on o.idObs     = po.pobObs\n");	
			}
			// This ORDER BY applies to the whole UNION result, so composition rows and observation
			// rows are interleaved by Ordenacao and product id.
			sql.append(" order by Ordenacao, idProduto, obsDescricao \n");

			ArrayList<ProdutoObs> ret = new ArrayList<ProdutoObs>();
			dr = Global.getDB().ExecutaQuery(sql.toString());
			while (dr.next()) {
				ProdutoObs po = new ProdutoObs();
				// Text and checked state feed the CheckBoxItemBase side, while Descricao and
				// Marcado hold the same values in ProdutoObs's own fields.
				po.setText(dr.getString("obsDescricao"));
				po.setChecked(dr.getInt("obsMarcado") == 1);
				po.Marcado = dr.getInt("obsMarcado") == 1;
				// MarcadoOriginal and QuantOriginal start equal to the loaded Marcado and Quant.
				po.MarcadoOriginal = po.Marcado;
				po.IdProduto = dr.getInt("idProduto");
				// Composition rows have a null idObs and observation rows have null composition
				// columns; getInt and getFloat read those nulls as 0, so only Unidade can stay
				// null.
				po.idObs = dr.getInt("idObs");
				po.Descricao = dr.getString("obsDescricao");

				po.IdProdComp = dr.getInt("IdProdComp");
				po.Quant = dr.getFloat("Quant");
				po.QuantOriginal = po.Quant;
				po.Unidade = dr.getString("Unidade");
				po.Divisor = dr.getFloat("Divisor");
				po.Aumento = dr.getFloat("Aumento");
				po.Diminui = dr.getFloat("Diminui");
				po.ExibeVF = dr.getInt("ExibeVF") == 1;
				po.Valor = dr.getFloat("Valor");
				po.IdProdutoComposicao = dr.getInt("idProdutoComposicao");

				ret.add(po);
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
