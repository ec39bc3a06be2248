// Stand-in for SQL Server's T-SQL batch handling: splits the batches and RPC calls jTDS sends into
// statements, rewrites the T-SQL forms H2 (MSSQLServer mode) does not take as written, runs them on
// H2 and writes the answer as SQL Server would.
package sqlserver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.*;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Tsql {
	private static final Set<String> INICIO = new HashSet<>(Arrays.asList(
			"SELECT", "INSERT", "UPDATE", "DELETE", "EXEC", "EXECUTE", "DECLARE", "BEGIN", "COMMIT", "ROLLBACK"));
	private static final Pattern TRY = Pattern.compile("(?is)\\s*BEGIN\\s+TRY\\s+(.*?)\\s*END\\s+TRY\\s+BEGIN\\s+CATCH\\s.*?END\\s+CATCH\\s*");
	private static final Pattern TABELA = Pattern.compile("(?i)declare\\s+@(\\w+)\\s+as\\s+table");
	private static final Pattern CONVERT = Pattern.compile("(?i)CONVERT\\(\\s*n?varchar\\((\\d+)\\)\\s*,\\s*([\\w.]+(?:\\([^()]*\\))?)\\s*,\\s*(103|108)\\s*\\)");
	private static final Pattern CROSS_APPLY = Pattern.compile(
			"(?is)\\s*UPDATE\\s+\\w+\\s+SET\\s+(.*?)\\s+FROM\\s+(\\w+)\\s+CROSS\\s+APPLY\\s+dbo\\.(\\w+)\\((\\w+)\\)\\s+WHERE\\s+(.*)");
	private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC(?:UTE)?\\s+(?:dbo\\.)?(\\w+)\\s*(.*?)\\s*");

	private final Connection c;
	private final SqlServerStub.Resposta r;

	Tsql(Connection c, SqlServerStub.Resposta r) {
		this.c = c;
		this.r = r;
	}

	/** An SQL batch: each statement answered in turn; an error ends the batch. */
	void lote(String sql) {
		List<String> variaveis = new ArrayList<>();
		try {
			if (sql.trim().toUpperCase().startsWith("SELECT @@MAX_PRECISION"))
				sql = "SELECT 38"; // the batch jTDS sends right after login (the SETs are SQL Server's defaults)
			Matcher t = TRY.matcher(sql);
			boolean tenta = t.matches();
			if (tenta)
				sql = t.group(1); // the CATCH block rolls back and raises the error again: done below
			// DECLARE @tb AS TABLE: a temporary table of this session for the batch
			for (Matcher m = TABELA.matcher(sql); m.find(); )
				variaveis.add(m.group(1));
			for (String v : variaveis)
				sql = sql.replaceAll("@" + v + "\\b", "tv_" + v);
			try {
				for (String s : divide(sql))
					comando(s);
			} catch (SQLException | RuntimeException e) {
				if (!c.getAutoCommit()) {
					c.rollback();
					c.setAutoCommit(true);
				}
				// Outside TRY any error ends the batch and rolls back an open transaction, while
				// SQL Server without XACT_ABORT only aborts the failing statement for most errors
				// and keeps the transaction.
				if (!tenta)
					throw e;
				throw new SQLException(mensagem(e), "42000", 50000);
			}
		} catch (SQLException | RuntimeException e) {
			r.erro(numero(e), mensagem(e));
		} finally {
			for (String v : variaveis)
				try (Statement st = c.createStatement()) {
					st.execute("DROP TABLE IF EXISTS tv_" + v);
				} catch (SQLException e) {
					// a tabela não chegou a ser criada
				}
		}
	}

	private void comando(String s) throws SQLException {
		String u = s.trim().toUpperCase();
		if (u.isEmpty())
			return;
		// Transactions do not nest: after two BEGIN TRAN a single COMMIT commits everything, while
		// SQL Server needs one COMMIT for each BEGIN TRAN.
		if (u.startsWith("BEGIN TRAN"))
			c.setAutoCommit(false);
		else if (u.startsWith("COMMIT")) {
			c.commit();
			c.setAutoCommit(true);
		} else if (u.startsWith("ROLLBACK")) {
			c.rollback();
			c.setAutoCommit(true);
		} else if (u.startsWith("EXEC"))
			exec(s);
		else
			try (Statement st = c.createStatement()) {
				if (st.execute(traduz(s)))
					r.resultado(st.getResultSet());
				else if (!u.startsWith("DECLARE"))
					r.done(0xFD, 0x10, st.getUpdateCount());
			}
	}

	// EXEC proc @nome = valor, ... (or positional values)
	private void exec(String s) throws SQLException {
		Matcher m = EXEC.matcher(s);
		m.matches();
		Map<String, Object> nomeados = new HashMap<>();
		List<Object> posicionais = new ArrayList<>();
		if (!m.group(2).isEmpty())
			for (String a : m.group(2).split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
				Matcher n = Pattern.compile("(?s)\\s*@(\\w+)\\s*=\\s*(.*?)\\s*").matcher(a);
				if (n.matches())
					nomeados.put(n.group(1).toLowerCase(), literal(n.group(2)));
				else
					posicionais.add(literal(a));
			}
		Rotinas.executa(c, m.group(1), nomeados.isEmpty() ? posicionais.toArray() : Rotinas.porNome(m.group(1), nomeados));
	}

	/**
	 * Arguments can only be NULL, quoted text or numbers, so a variable or OUTPUT argument fails
	 * here, while SQL Server accepts both.
	 */
	private static Object literal(String v) {
		v = v.trim();
		if (v.equalsIgnoreCase("null"))
			return null;
		if (v.endsWith("'"))
			return v.substring(v.indexOf('\'') + 1, v.length() - 1).replace("''", "'");
		return new BigDecimal(v);
	}

	/** An RPC ({ call proc(?, ...) }): positional parameters, OUT ones sent back as RETURNVALUE tokens. */
	void rpc(ByteBuffer d) {
		d.order(ByteOrder.LITTLE_ENDIAN);
		String nome = texto(d, d.getShort() & 0xffff);
		d.getShort();
		List<Object> valores = new ArrayList<>();
		List<Boolean> saida = new ArrayList<>();
		while (d.hasRemaining()) {
			texto(d, d.get() & 0xff);
			saida.add((d.get() & 1) != 0);
			valores.add(parametro(d));
		}
		Object[] p = valores.toArray();
		try {
			Rotinas.executa(c, nome.replaceFirst("(?i)^(dbo\\.)", ""), p);
		} catch (SQLException | RuntimeException e) {
			r.erro(numero(e), mensagem(e));
			return;
		}
		// The return status is always 0, while SQL Server returns the value the procedure gives in
		// RETURN.
		r.u8(0x79); r.u32(0); // RETURNSTATUS 0
		for (int i = 0; i < p.length; i++)
			if (saida.get(i))
				r.retorno(p[i]);
		r.done(0xFE, 0, 0);
	}

	private static String texto(ByteBuffer d, int caracteres) {
		byte[] b = new byte[caracteres * 2];
		d.get(b);
		return new String(b, StandardCharsets.UTF_16LE);
	}

	// a parameter value as jTDS writes it (TdsData.writeParam)
	private static Object parametro(ByteBuffer d) {
		int t = d.get() & 0xff, len;
		switch (t) {
			case 0x26: case 0x68: case 0x6D: case 0x6F: // INTN, BITN, FLTN, DATETIMN
				d.get();
				if ((len = d.get() & 0xff) == 0)
					return null;
				if (t == 0x68)
					return d.get() != 0;
				if (t == 0x6D)
					return len == 4 ? (double) d.getFloat() : d.getDouble();
				if (t == 0x6F) {
					int dias = d.getInt(), tiques = d.getInt();
					return Timestamp.valueOf(LocalDate.of(1900, 1, 1).plusDays(dias).atStartOfDay().plusNanos(tiques * 10_000_000L / 3));
				}
				return len == 8 ? (Object) d.getLong() : len == 4 ? d.getInt() : len == 2 ? d.getShort() : d.get() & 0xff;
			case 0x6A: case 0x6C: // DECIMALN, NUMERICN
				d.get(); d.get();
				int escala = d.get();
				if ((len = d.get() & 0xff) == 0)
					return null;
				boolean positivo = d.get() == 1;
				byte[] m = new byte[len - 1];
				for (int i = len - 2; i >= 0; i--)
					m[i] = d.get();
				BigDecimal v = new BigDecimal(new BigInteger(1, m), escala);
				return positivo ? v : v.negate();
			case 0x27: // VARCHAR (null from setObject(null))
				d.get();
				byte[] b = new byte[d.get() & 0xff];
				d.get(b);
				return b.length == 0 ? null : new String(b, Charset.forName("Cp1252"));
			case 0xA7: case 0xE7: // BIGVARCHAR, NVARCHAR
				d.getShort();
				d.position(d.position() + 5);
				if ((len = d.getShort() & 0xffff) == 0xffff)
					return null;
				byte[] s = new byte[len];
				d.get(s);
				return new String(s, t == 0xE7 ? StandardCharsets.UTF_16LE : Charset.forName("Cp1252"));
			default:
				throw new IllegalArgumentException("Tipo TDS de parâmetro não suportado: 0x" + Integer.toHexString(t));
		}
	}

	private static int numero(Exception e) {
		return e instanceof SQLException ? ((SQLException) e).getErrorCode() : 50000;
	}

	private static String mensagem(Exception e) {
		String m = String.valueOf(e.getMessage());
		int i = m.indexOf("; SQL statement:");
		return (i > 0 ? m.substring(0, i) : m).replaceAll("\\s*\\[\\d+-\\d+]$", "");
	}

	/** Splits a batch into statements: at ';' and at the keywords that start a statement (outside quotes and parentheses). */
	static List<String> divide(String b) {
		List<String> ret = new ArrayList<>();
		int ini = 0, nivel = 0;
		String primeira = null, anterior = "";
		boolean temSelect = false;
		for (int i = 0; i < b.length(); i++) {
			char ch = b.charAt(i);
			if (ch == '\'') {
				int j = i + 1;
				while ((j = b.indexOf('\'', j)) >= 0 && j + 1 < b.length() && b.charAt(j + 1) == '\'')
					j += 2;
				if (j < 0)
					break;
				i = j;
			} else if (ch == '(')
				nivel++;
			else if (ch == ')')
				nivel--;
			else if (ch == ';' && nivel == 0) {
				ret.add(b.substring(ini, i));
				ini = i + 1;
				primeira = null;
			} else if (Character.isLetter(ch) && (i == 0 || !nome(b.charAt(i - 1)))) {
				int j = i;
				while (j < b.length() && nome(b.charAt(j)))
					j++;
				String w = b.substring(i, j).toUpperCase();
				if (nivel == 0 && INICIO.contains(w)) {
					// SELECT goes on an INSERT ... SELECT or after UNION [ALL]
					boolean continua = w.equals("SELECT") && ("INSERT".equals(primeira) && !temSelect
							|| anterior.equals("UNION") || anterior.equals("ALL") || anterior.equals("EXCEPT") || anterior.equals("INTERSECT"));
					if (primeira != null && !continua) {
						ret.add(b.substring(ini, i));
						ini = i;
						primeira = null;
					}
					if (primeira == null) {
						primeira = w;
						temSelect = false;
					} else if (w.equals("SELECT"))
						temSelect = true;
				}
				if (w.equals("VALUES"))
					temSelect = true;
				anterior = w;
				i = j - 1;
			}
		}
		ret.add(b.substring(ini));
		return ret;
	}

	private static boolean nome(char ch) {
		return Character.isLetterOrDigit(ch) || ch == '_' || ch == '@' || ch == '#' || ch == '.';
	}

	/** Rewrites the T-SQL forms the app sends that H2 does not take as written (SQL Server's results). */
	String traduz(String s) throws SQLException {
		// ISNULL keeps the type of its first argument (varchar here)
		s = s.replaceAll("(?i)ISNULL\\(proDescricao, 0\\)", "ISNULL(proDescricao, '0')");
		// 'dd/MM/yyyy[ HH:mm[:ss]]' as datetime: the login's DATEFORMAT is dmy (Portuguese); not the text compared with style 103
		s = s.replaceAll("(?<!103\\)\\s{0,9}=\\s{0,9})'(\\d{2})/(\\d{2})/(\\d{4})((?: \\d{2}:\\d{2}(?::\\d{2})?)?)'", "'$3-$2-$1$4'");
		// CONVERT(varchar(n), data, 103 | 108): dd/mm/yyyy | hh:mi:ss
		s = CONVERT.matcher(s).replaceAll(m -> "LEFT(FORMATDATETIME(" + m.group(2) + ", '"
				+ (m.group(3).equals("103") ? "dd/MM/yyyy" : "HH:mm:ss") + "'), " + m.group(1) + ")");
		// (select ',' + x from ... for xml path('')): the rows' values concatenated
		s = s.replaceAll("(?is)\\(\\s*select\\s+((?:(?!\\bfrom\\b|\\bselect\\b).)+?)\\s+(from\\s[^()]+?)\\s*for\\s+xml\\s+path\\(''\\)\\s*\\)",
				"(select STRING_AGG($1, '') $2)");
		// v IN (SELECT value FROM dbo.fn_split(coluna, ',')): the table function over each row's column
		s = s.replaceAll("(?i)([\\w.]+)\\s+IN\\s*\\(\\s*SELECT\\s+value\\s+FROM\\s+dbo\\.fn_split\\(\\s*([\\w.]+)\\s*,\\s*'([^']*)'\\s*\\)\\s*\\)",
				"POSITION(CONCAT('$3', $1, '$3'), CONCAT('$3', $2, '$3')) > 0");
		// DATEADD truncates a fractional number
		s = s.replaceAll("(?i)(dateadd\\(\\s*\\w+\\s*,\\s*-?\\d+)\\.\\d+", "$1");
		s = s.replaceFirst("(?is)^\\s*declare\\s+(tv_\\w+)\\s+as\\s+table", "CREATE LOCAL TEMPORARY TABLE $1");
		// UPDATE t SET ... FROM t CROSS APPLY dbo.f(coluna) WHERE ...: the function's columns taken per row
		Matcher m = CROSS_APPLY.matcher(s);
		if (m.matches()) {
			String set = m.group(1), where = m.group(5);
			try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM dbo." + m.group(3) + "(NULL)")) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					String col = rs.getMetaData().getColumnLabel(i);
					String x = "dbo.fn_AplicaColuna('" + m.group(3) + "', " + m.group(4) + ", '" + col + "')";
					set = set.replaceAll("(?i)\\b" + col + "\\b", x);
					where = where.replaceAll("(?i)\\b" + col + "\\b", x);
				}
			}
			s = "UPDATE " + m.group(2) + " SET " + set + " WHERE " + where;
		}
		return s;
	}
}
