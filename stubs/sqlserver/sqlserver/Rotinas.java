// Stand-in for the back office's SQL Server functions (H2 aliases, see schema.sql) and stored
// procedures, each in its plainest form computing from the rows.
package sqlserver;

import org.h2.tools.SimpleResultSet;

import java.math.BigDecimal;
import java.sql.*;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Implements the database functions and the stored procedures that Tsql runs, each as plain JDBC
 * over the tables. executa picks a routine by the lower-cased procedure name and writes OUT values
 * back into the caller's parameter array at fixed positions, which Tsql.rpc then sends back.
 * porNome builds that array from named arguments in PARAMETROS order, using a declared default
 * when an argument is missing. The helpers run parameterised statements, and i and d read null as
 * zero. geraId keeps one counter row per name in GeraID, seeds a new name from that table's
 * largest id, and retries the update when the insert fails.
 */
public class Rotinas {
	// parameter names of the procedures called with named arguments (EXEC proc @nome = valor); "=" gives the default
	private static final Map<String, String[]> PARAMETROS = Map.of("spc_vinculaprodutoreservacomanda", new String[]{
			"Empresa", "idComanda", "idReserva", "idReservaProduto", "QuantidadeDefinida", "PDA", "PDV", "DescricaoMesa",
			"VerificaComandaReserva=0", "idOperadorCheckin"});

	// Products and services of the comanda (fn_TotalComandasDet3: Tipo 0 items, Tipo 1 services)
	private static final String ITENS = "select idComandaProduto idItem, copValorUnitario ValorUnit, copProduto idItemOrig, copQuantidade Quantidade,"
			+ " isnull(copDesc, 0) DescontoItem, copValorTotal Valor, 0 Tipo, cast(0 as money) ValorConsumo"
			+ " from ComandaProduto where copComanda = ?1 and copStatus = 1"
			+ " union all select idComandaServico, cosValorUnitario, cosServico, cosQuantidade, 0, cosValorTotal, 1, isnull(srvValorConsumo, 0) * cosQuantidade"
			+ " from ComandaServico left join Servico on idServico = cosServico where cosComanda = ?1 and cosStatus = 1";

	// ---- functions (H2 aliases) ----

	public static String fn_GetParam(Connection c, Integer numero, Integer empresa) throws SQLException {
		return (String) valor(c, "select parValor from ParametroEmpresa where parNumero = ? and parEmpresa = ?", numero, empresa);
	}

	public static String fn_GetOnlyInt(String s) {
		return s == null ? null : s.replaceAll("\\D", "");
	}

	public static ResultSet fn_split(String lista, String separador) {
		SimpleResultSet r = new SimpleResultSet();
		r.addColumn("value", Types.VARCHAR, 8000, 0);
		if (lista != null)
			for (String v : lista.split(Pattern.quote(separador)))
				r.addRow(v);
		return r;
	}

	public static ResultSet fn_TotalComandasDet3(Connection c, Integer idComanda) throws SQLException {
		return prepara(c, ITENS, idComanda).executeQuery();
	}

	// CartaoConsumo: parameter 17 of the table's company; Total: net items and services; ValorConsumo: services' consumption credit
	public static ResultSet fn_TotalComandaConsumo(Connection c, Integer idComanda) throws SQLException {
		return prepara(c, "select cast(isnull(dbo.fn_GetParam(17, (select mesEmpresa from Comanda inner join Mesas on idMesa = comMesa"
				+ " where idComanda = ?1)), 0) as int) CartaoConsumo, cast(isnull(sum(Valor - DescontoItem * Quantidade), 0) as money) Total,"
				+ " cast(isnull(sum(ValorConsumo), 0) as money) ValorConsumo from (" + ITENS + ") t", idComanda).executeQuery();
	}

	// Items of products sold by time (stand-in column Produto.proTempo = 1): price per hour times the hours since copHora
	public static ResultSet fn_CalcProdTempo(Connection c, Integer idComandaProduto) throws SQLException {
		return prepara(c, "select case when proTempo = 1 then 1 else 0 end ProdTempo, case when proTempo = 1 then"
				+ " cast(round(proPrecoVenda * datediff(minute, copHora, getdate()) / 60.0, 2) as money) end ValorTempo"
				+ " from ComandaProduto inner join Produto on idProduto = copProduto where idComandaProduto = ?", idComandaProduto).executeQuery();
	}

	// one column of a table function's first row (CROSS APPLY over a column, see Tsql.traduz)
	public static BigDecimal fn_AplicaColuna(Connection c, String funcao, Integer argumento, String coluna) throws SQLException {
		Object v = valor(c, "select " + coluna + " from dbo." + funcao + "(" + argumento + ")");
		return v == null ? null : new BigDecimal(v.toString());
	}

	// ---- procedures ----

	static void executa(Connection c, String nome, Object[] p) throws SQLException {
		switch (nome.toLowerCase()) {
			case "spc_geraid": p[1] = geraId(c, (String) p[0]); break;
			case "spc_valida_promocao": validaPromocao(c, p); break;
			case "spc_limite_cliente_comanda": limiteCliente(c, p); break;
			case "spc_vinculareservacomanda": vinculaReserva(c, p); break;
			case "spc_vinculaprodutoreservacomanda": vinculaProduto(c, p); break;
			case "spc_valida_portaria": p[2] = validaPortaria(c, i(p[0])); break;
			default: throw new SQLException("Could not find stored procedure '" + nome + "'.", "42000", 2812);
		}
	}

	static Object[] porNome(String proc, Map<String, Object> args) throws SQLException {
		String[] nomes = PARAMETROS.get(proc.toLowerCase());
		if (nomes == null)
			throw new SQLException("Could not find stored procedure '" + proc + "'.", "42000", 2812);
		Object[] p = new Object[nomes.length];
		for (int k = 0; k < nomes.length; k++) {
			String[] n = nomes[k].split("=");
			if (args.containsKey(n[0].toLowerCase()))
				p[k] = args.get(n[0].toLowerCase());
			else if (n.length > 1)
				p[k] = new BigDecimal(n[1]);
			else
				throw new SQLException("Procedure or function '" + proc + "' expects parameter '@" + n[0] + "', which was not supplied.", "42000", 201);
		}
		return p;
	}

	// next id per name (GeraID table of the stand-in); a name not yet there starts after the table's largest id<nome>
	static int geraId(Connection c, String nome) throws SQLException {
		Object id;
		while ((id = valor(c, "select ultimo from final table (update GeraID set ultimo = ultimo + 1 where nome = ?)", nome)) == null) {
			Object max = null;
			if (nome.matches("\\w+"))
				try {
					max = valor(c, "select max(id" + nome + ") from " + nome);
				} catch (SQLException e) {
					// sem tabela com esse nome
				}
			try {
				atualiza(c, "insert into GeraID (nome, ultimo) values (?, ?)", nome, max == null ? 1 : i(max) + 1);
				return max == null ? 1 : i(max) + 1;
			} catch (SQLException e) {
				// inserido por outra conexão ao mesmo tempo
			}
		}
		return i(id);
	}

	// 1 produto, 2 cond. pagamento, 3 cliente, 4 comanda, 5 itens não gravados "produto|qtde*...", 6 quantidade, 7 valor unitário;
	// OUT 8 descrição da promoção, 9 item da promoção, 10 desconto unitário, 11 -, 12 quantidade além da promoção, 13 excedeu o máximo
	static void validaPromocao(Connection c, Object[] p) throws SQLException {
		p[7] = null; p[8] = 0; p[9] = 0.0; p[10] = 0.0; p[11] = 0.0; p[12] = 0.0;
		List<Object[]> l = consulta(c, "select top 1 idPromocaoItem, prmDescricao, priValor, priQtMax from PromocaoItem inner join Promocao"
				+ " on idPromocao = priPromocao where priProduto = ? and priStatus = 1 and prmStatus = 1", p[0]);
		if (l.isEmpty())
			return;
		Object[] pr = l.get(0);
		p[7] = pr[1];
		double qt = d(p[5]), vendido = d(valor(c, "select isnull(sum(copQuantidade), 0) from ComandaProduto where copComanda = ?"
				+ " and copPromocaoItem = ? and copStatus = 1", p[3], pr[0]));
		for (String it : String.valueOf(p[4]).split("\\*"))
			if (it.startsWith(i(p[0]) + "|"))
				vendido += Double.parseDouble(it.substring(it.indexOf('|') + 1));
		double resta = pr[3] == null ? qt : d(pr[3]) - vendido;
		if (resta <= 0) {
			p[12] = 1.0;
			return;
		}
		p[8] = i(pr[0]);
		p[9] = pr[2] == null ? 0.0 : Math.max(0, d(p[6]) - d(pr[2]));
		if (qt > resta)
			p[11] = qt - resta;
	}

	// 1 cliente, 2 documento, 3 valor; IN/OUT 4 situação (1 permitido), 5 limite, 6 total das comandas abertas; 7 valor informado, 8 envia e-mail
	static void limiteCliente(Connection c, Object[] p) throws SQLException {
		double limite = d(valor(c, "select isnull(cliLimiteCredito, 0) from Cliente where idCliente = ?", p[0])), total = 0;
		for (Object[] co : consulta(c, "select idComanda from Comanda where comCliente = ? and comStatus = 0", p[0]))
			total += d(valor(c, "select Total from dbo.fn_TotalComandaConsumo(" + i(co[0]) + ")"));
		p[3] = total + d(p[6]) <= limite ? 1 : 0;
		p[4] = limite;
		p[5] = total;
	}

	// 1 empresa, 2 comanda, 3 reserva, 4 PDA, 5 PDV, 6 descrição da mesa, 7 operador: the comanda takes the reservation and its items
	static void vinculaReserva(Connection c, Object[] p) throws SQLException {
		vinculaComanda(c, p[1], p[2], p[5]);
		for (Object[] it : consulta(c, "select idOcorrenciaReservaItem, isnull(oriQuantidadeAjustadaTablet, oriQuantidade) from OcorrenciaReservaItem"
				+ " where oriOcorrenciaReserva = ? and isnull(oriStatus, 0) = 0 and isnull(oriQuantidadeAjustadaTablet, oriQuantidade) > 0", p[2]))
			insereItem(c, p[1], it[0], it[1], p[3], p[4], p[5], p[6]);
	}

	// @Empresa, @idComanda, @idReserva, @idReservaProduto, @QuantidadeDefinida, @PDA, @PDV, @DescricaoMesa, @VerificaComandaReserva, @idOperadorCheckin
	static void vinculaProduto(Connection c, Object[] p) throws SQLException {
		if (i(p[8]) == 1) {
			Object reserva = valor(c, "select comOcorrenciaReserva from Comanda where idComanda = ?", p[1]);
			if (reserva != null && i(reserva) != i(p[2]))
				throw new SQLException("A comanda já está vinculada a outra reserva.", "42000", 50000);
		}
		vinculaComanda(c, p[1], p[2], p[7]);
		insereItem(c, p[1], p[3], p[4], p[5], p[6], p[7], p[9]);
	}

	private static void vinculaComanda(Connection c, Object comanda, Object reserva, Object mesa) throws SQLException {
		if (atualiza(c, "update Comanda set comOcorrenciaReserva = ? where idComanda = ?", reserva, comanda) == 0)
			throw new SQLException("Comanda " + comanda + " não encontrada.", "42000", 50000);
		if (atualiza(c, "update OcorrenciaReserva set oreMesa = coalesce(cast(? as varchar(100)), oreMesa) where idOcorrenciaReserva = ?", mesa, reserva) == 0)
			throw new SQLException("Reserva " + reserva + " não encontrada.", "42000", 50000);
	}

	private static void insereItem(Connection c, Object comanda, Object item, Object qtde, Object pda, Object pdv, Object mesa, Object operador) throws SQLException {
		if (atualiza(c, "insert into ComandaProduto (idComandaProduto, copComanda, copProduto, copHora, copQuantidade, copValorUnitario, copValorTotal,"
				+ " copDesc, copPDV, copPDA, copAtendente, copVendedor, copStatus, copSituacao, copDescrMesa, copOcorrenciaReservaItem)"
				+ " select ?, ?, oriProduto, getdate(), ?, isnull(oriValorUnitarioAjustado, oriValorUnitario),"
				+ " round(? * isnull(oriValorUnitarioAjustado, oriValorUnitario), 2), 0, ?, ?, ?, ?, 1, 0, ?, idOcorrenciaReservaItem"
				+ " from OcorrenciaReservaItem where idOcorrenciaReservaItem = ?",
				geraId(c, "ComandaProduto"), comanda, qtde, qtde, pdv, pda, operador, operador, mesa, item) == 0)
			throw new SQLException("Item " + item + " da reserva não encontrado.", "42000", 50000);
	}

	// -1 no such comanda, 0 open (pay at the cashier), 3 blocked, 1 otherwise (may leave)
	static int validaPortaria(Connection c, int numero) throws SQLException {
		Object status = valor(c, "select top 1 isnull(comStatus, 0) from Comanda where comNumero = ? order by idComanda desc", numero);
		if (status == null)
			return -1;
		return i(status) == 0 || i(status) == 3 ? i(status) : 1;
	}

	// ---- helpers ----

	private static PreparedStatement prepara(Connection c, String sql, Object... args) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		for (int k = 0; k < args.length; k++)
			st.setObject(k + 1, args[k]);
		return st;
	}

	static List<Object[]> consulta(Connection c, String sql, Object... args) throws SQLException {
		List<Object[]> ret = new ArrayList<>();
		try (PreparedStatement st = prepara(c, sql, args); ResultSet rs = st.executeQuery()) {
			while (rs.next()) {
				Object[] l = new Object[rs.getMetaData().getColumnCount()];
				for (int k = 0; k < l.length; k++)
					l[k] = rs.getObject(k + 1);
				ret.add(l);
			}
		}
		return ret;
	}

	private static Object valor(Connection c, String sql, Object... args) throws SQLException {
		List<Object[]> l = consulta(c, sql, args);
		return l.isEmpty() ? null : l.get(0)[0];
	}

	private static int atualiza(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement st = prepara(c, sql, args)) {
			return st.executeUpdate();
		}
	}

	private static int i(Object o) {
		return o == null ? 0 : o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
	}

	private static double d(Object o) {
		return o == null ? 0 : o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
	}
}
