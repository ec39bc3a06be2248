// Stand-in for the back office's Microsoft SQL Server: a TDS 7.1 (TDS 8.0 in jTDS terms) listener on
// 127.0.0.1 that jTDS 1.3.1 talks to, handing the SQL to an in-memory H2 database (MSSQLServer mode).
package sqlserver;

import org.h2.tools.RunScript;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.*;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SqlServerStub {
	private static final AtomicInteger bancos = new AtomicInteger();
	// Latin1_General_CI_AS (LCID 0x0409, cp1252)
	static final byte[] COLACAO = {0x09, 0x04, (byte) 0xD0, 0x00, 0x00};

	private final String url;
	private final Connection conexao;
	private final ServerSocket servidor;
	private final List<Socket> clientes = new CopyOnWriteArrayList<>();

	/** Starts on 127.0.0.1:porta (0 = a free port) with the schema only. */
	public static SqlServerStub start(int porta) throws Exception {
		return new SqlServerStub(porta);
	}

	/** Command line: [port (1433)] [data .sql file (default: the demo data)]. */
	public static void main(String[] args) throws Exception {
		SqlServerStub s = start(args.length > 0 ? Integer.parseInt(args[0]) : 1433);
		if (args.length > 1)
			s.execute(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		else
			s.script("/sqlserver/demo.sql");
		System.out.println("SQL Server stand-in on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}

	private SqlServerStub(int porta) throws Exception {
		url = "jdbc:h2:mem:sqlserver" + bancos.incrementAndGet() + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
				+ ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE;IGNORECASE=TRUE;LOCK_TIMEOUT=10000"
				+ ";INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";
		conexao = DriverManager.getConnection(url);
		script("/sqlserver/schema.sql");
		servidor = new ServerSocket(porta, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this::aceita, "sqlserver-stub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return servidor.getLocalPort();
	}

	/** Runs plain H2 SQL (one or more statements separated by ';') directly in the database. */
	public void execute(String sql) throws SQLException {
		RunScript.execute(conexao, new StringReader(sql));
	}

	/** Rows of a plain H2 query, each as an array of column values. */
	public List<Object[]> query(String sql) throws SQLException {
		return Rotinas.consulta(conexao, sql);
	}

	public void stop() throws Exception {
		servidor.close();
		for (Socket s : clientes)
			s.close();
		try (Statement st = conexao.createStatement()) {
			st.execute("SHUTDOWN");
		}
	}

	void script(String recurso) throws SQLException {
		RunScript.execute(conexao, new InputStreamReader(SqlServerStub.class.getResourceAsStream(recurso), StandardCharsets.UTF_8));
	}

	private void aceita() {
		while (!servidor.isClosed()) {
			try {
				Socket s = servidor.accept();
				clientes.add(s);
				Thread t = new Thread(() -> atende(s), "sqlserver-stub-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// servidor fechado
			}
		}
	}

	// One client connection: its own H2 session; reads TDS messages and answers each one.
	private void atende(Socket s) {
		try (Socket so = s; Connection c = DriverManager.getConnection(url)) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
			OutputStream out = new BufferedOutputStream(so.getOutputStream());
			while (!servidor.isClosed()) {
				ByteArrayOutputStream msg = new ByteArrayOutputStream();
				byte[] h = new byte[8];
				do {
					in.readFully(h);
					byte[] b = new byte[(((h[2] & 0xff) << 8) | (h[3] & 0xff)) - 8];
					in.readFully(b);
					msg.write(b);
				} while ((h[1] & 1) == 0);
				Resposta r = new Resposta();
				Tsql t = new Tsql(c, r);
				switch (h[0]) {
					case 0x12: r.prelogin(); break;
					case 0x10: r.login(ByteBuffer.wrap(msg.toByteArray())); break;
					case 0x01: t.lote(new String(msg.toByteArray(), StandardCharsets.UTF_16LE)); break;
					case 0x03: t.rpc(ByteBuffer.wrap(msg.toByteArray())); break;
					case 0x06: r.done(0xFD, 0x20, 0); break; // attention (query timeout): acknowledged
					default: r.erro(0, "Tipo de pacote TDS não suportado: " + h[0]);
				}
				r.envia(out);
			}
		} catch (Exception e) {
			// conexão encerrada
		} finally {
			clientes.remove(s);
		}
	}

	/** The TDS tokens of one response, sent in packets of up to 4096 bytes. */
	static class Resposta {
		private final ByteArrayOutputStream b = new ByteArrayOutputStream();
		private int ultimoDone = -1;

		void u8(int v) { b.write(v); }
		void u16(int v) { b.write(v); b.write(v >> 8); }
		void u32(int v) { u16(v); u16(v >>> 16); }
		void u64(long v) { u32((int) v); u32((int) (v >>> 32)); }
		void ucs(String s) { for (char ch : s.toCharArray()) u16(ch); }
		void bvarchar(String s) { u8(s.length()); ucs(s); }

		void envia(OutputStream out) throws IOException {
			if (ultimoDone < 0)
				done(0xFD, 0, 0);
			byte[] d = b.toByteArray();
			d[ultimoDone + 1] &= ~1; // the last DONE ends the response
			int p = 0, n = 1;
			do {
				int len = Math.min(4096 - 8, d.length - p);
				out.write(new byte[]{4, (byte) (p + len == d.length ? 1 : 0), (byte) ((len + 8) >> 8), (byte) (len + 8), 0, 0, (byte) n++, 0});
				out.write(d, p, len);
				p += len;
			} while (p < d.length);
			out.flush();
		}

		void prelogin() {
			// VERSION (8.0.2039) and ENCRYPTION = 2 (not supported)
			u8(0); u8(0); u8(11); u8(0); u8(6);
			u8(1); u8(0); u8(17); u8(0); u8(1);
			u8(0xFF);
			u8(8); u8(0); u8(0x07); u8(0xF7); u8(0); u8(0);
			u8(2);
		}

		/**
		 * Only the database name is read from the login record; the user name and password are
		 * never checked, so any login succeeds, whereas SQL Server authenticates them.
		 */
		void login(ByteBuffer m) {
			m.order(java.nio.ByteOrder.LITTLE_ENDIAN);
			int pos = m.getShort(68) & 0xffff, len = m.getShort(70) & 0xffff;
			String banco = new String(m.array(), pos, len * 2, StandardCharsets.UTF_16LE);
			envchange(1, banco.isEmpty() ? "master" : banco, "master");
			u8(0xE3); u16(8); u8(7); u8(5); b.write(COLACAO, 0, 5); u8(0);
			envchange(4, "4096", "4096");
			String produto = "Microsoft SQL Server";
			u8(0xAD); u16(10 + produto.length() * 2); u8(1);
			u8(7); u8(1); u8(0); u8(0); // TDS 7.1
			bvarchar(produto);
			u8(8); u8(0); u8(0x07); u8(0xF7);
			done(0xFD, 0, 0);
		}

		void envchange(int tipo, String novo, String velho) {
			u8(0xE3); u16(3 + (novo.length() + velho.length()) * 2); u8(tipo); bvarchar(novo); bvarchar(velho);
		}

		void done(int token, int status, int linhas) {
			ultimoDone = b.size();
			u8(token); u16(status | 1); u16(0); u32(linhas);
		}

		void erro(int numero, String msg) {
			if (msg == null)
				msg = "Erro";
			if (msg.length() > 4000)
				msg = msg.substring(0, 4000);
			u8(0xAA); u16(32 + msg.length() * 2); u32(numero); u8(1); u8(16);
			u16(msg.length()); ucs(msg); bvarchar("SQLSTANDIN"); bvarchar(""); u16(1);
			done(0xFD, 0x02, 0);
		}

		void resultado(ResultSet rs) throws SQLException {
			ResultSetMetaData m = rs.getMetaData();
			int n = m.getColumnCount(), linhas = 0;
			char[] t = new char[n];
			int[] e = new int[n];
			u8(0x81); u16(n);
			for (int i = 0; i < n; i++) {
				t[i] = tipo(m.getColumnType(i + 1), m.getColumnTypeName(i + 1));
				e[i] = Math.max(0, Math.min(18, m.getScale(i + 1)));
				u16(0); u16(1);
				tipoInfo(t[i], e[i]);
				bvarchar(m.getColumnLabel(i + 1));
			}
			while (rs.next()) {
				linhas++;
				u8(0xD1);
				for (int i = 0; i < n; i++)
					valor(t[i], e[i], t[i] == 'T' ? rs.getTimestamp(i + 1) : t[i] == 'D' ? rs.getBigDecimal(i + 1) : t[i] == 'S' ? rs.getString(i + 1) : rs.getObject(i + 1));
			}
			done(0xFD, 0x10, linhas);
		}

		// an OUT parameter of an RPC (RETURNVALUE token)
		void retorno(Object v) {
			char t = v == null || v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof Boolean ? 'I'
					: v instanceof Long ? 'L' : v instanceof String ? 'S' : v instanceof Timestamp ? 'T' : 'F';
			u8(0xAC); u16(0); bvarchar(""); u8(1); u32(0);
			tipoInfo(t, 0);
			valor(t, 0, v);
		}

		static char tipo(int tipoJdbc, String nome) {
			switch (tipoJdbc) {
				case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BOOLEAN: case Types.BIT: return 'I';
				case Types.BIGINT: return 'L';
				case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 'F';
				case Types.NUMERIC: case Types.DECIMAL: return nome.startsWith("DECFLOAT") ? 'F' : 'D';
				case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 'T';
				default: return 'S';
			}
		}

		void tipoInfo(char t, int escala) {
			switch (t) {
				case 'I': u8(0x26); u8(4); break;              // INTN int
				case 'L': u8(0x26); u8(8); break;              // INTN bigint
				case 'F': u8(0x6D); u8(8); break;              // FLTN float
				// Decimal columns are always described with precision 38, whereas SQL Server
				// reports each column's declared precision.
				case 'D': u8(0x6A); u8(17); u8(38); u8(escala); break; // DECIMALN
				case 'T': u8(0x6F); u8(8); break;              // DATETIMN datetime
				// Any other JDBC type, binary included, goes out as NVARCHAR(4000), and longer
				// values are cut at 4000 characters, whereas SQL Server sends the column's own
				// type.
				default: u8(0xE7); u16(8000); b.write(COLACAO, 0, 5); // NVARCHAR(4000)
			}
		}

		void valor(char t, int escala, Object v) {
			if (v == null) {
				if (t == 'S') u16(0xFFFF); else u8(0);
				return;
			}
			switch (t) {
				case 'I': u8(4); u32(v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue()); break;
				case 'L': u8(8); u64(((Number) v).longValue()); break;
				case 'F': u8(8); u64(Double.doubleToLongBits(((Number) v).doubleValue())); break;
				case 'D':
					BigDecimal d = ((BigDecimal) v).setScale(escala, RoundingMode.HALF_UP);
					byte[] m = d.unscaledValue().abs().toByteArray();
					u8(17); u8(d.signum() < 0 ? 0 : 1);
					for (int i = 0; i < 16; i++) u8(i < m.length ? m[m.length - 1 - i] : 0);
					break;
				case 'T':
					LocalDateTime dt = ((Timestamp) v).toLocalDateTime();
					u8(8);
					u32((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), dt.toLocalDate()));
					u32((int) Math.min(25919999, Math.round(dt.toLocalTime().toNanoOfDay() * 3 / 10_000_000.0)));
					break;
				default:
					String s = v.toString();
					if (s.length() > 4000) s = s.substring(0, 4000);
					u16(s.length() * 2); ucs(s);
			}
		}
	}
}
