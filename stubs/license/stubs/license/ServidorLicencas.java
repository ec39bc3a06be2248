// Stand-in for the licence server (port 20333) that services/LicenseMonitorService talks to.
// It ALWAYS refuses: it sends HELLO with a session key, reads the device's REG and answers
// MSG-<motivo>. It never sends LIC-, so nothing here lets the app pass the licence check.
package stubs.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ServidorLicencas {

	public static final int PORTA = 20333;
	public static final String MOTIVO = "Dispositivo não licenciado para uso deste aplicativo.";
	private static final String LETRAS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private final ServerSocket servidor;
	private final String cnpj;
	private final SecureRandom random = new SecureRandom();
	private final LinkedBlockingQueue<String> registros = new LinkedBlockingQueue<>();
	private final Thread aceita;

	private ServidorLicencas(String host, int port, String cnpj) throws IOException {
		this.cnpj = cnpj;
		servidor = new ServerSocket(port, 50, InetAddress.getByName(host));
		aceita = new Thread(this::aceitaConexoes, "ServidorLicencas");
		aceita.setDaemon(true);
		aceita.start();
	}

	/** Escuta em host:port (port 0 = porta livre) e recusa todo dispositivo do CNPJ dado. */
	public static ServidorLicencas start(String host, int port, String cnpj) throws IOException {
		return new ServidorLicencas(host, port, cnpj);
	}

	public int getPort() {
		return servidor.getLocalPort();
	}

	/** Próxima mensagem REG recebida (já decodificada), ou null se nenhuma chegar dentro do tempo. */
	public String proximoRegistro(long timeoutMs) throws InterruptedException {
		return registros.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		try {
			servidor.close();
			aceita.join(); // só depois disso a porta deixa de aceitar conexões
		} catch (IOException | InterruptedException e) {
		}
	}

	private void aceitaConexoes() {
		while (!servidor.isClosed()) {
			try {
				final Socket s = servidor.accept();
				Thread t = new Thread(() -> atende(s), "ServidorLicencas-conexao");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// servidor fechado por stop()
			}
		}
	}

	private void atende(Socket s) {
		try {
			s.setSoTimeout(30000);
			OutputStream out = s.getOutputStream();
			InputStream in = s.getInputStream();

			StringBuilder chave = new StringBuilder();
			for (int i = 0; i < 32; i++) {
				chave.append(LETRAS.charAt(random.nextInt(LETRAS.length())));
			}
			envia(out, "HELLO-" + chave, cnpj.substring(2, 8));

			// O cliente manda o REG numa só escrita, sem terminador: uma leitura é uma mensagem.
			byte[] buf = new byte[4096];
			int n = in.read(buf);
			if (n > 0) {
				registros.add(xor(new String(buf, 0, n, StandardCharsets.UTF_8), chave.toString()));
				envia(out, "MSG-" + MOTIVO, chave.toString());
			}
			// Fecha a escrita e espera o cliente fechar, para a recusa não se perder num reset.
			s.shutdownOutput();
			while (in.read(buf) != -1) {
			}
		} catch (IOException e) {
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static void envia(OutputStream out, String texto, String chave) throws IOException {
		out.write(xor(texto, chave).getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** Mesmo XOR do cliente: out[i] = texto[i] ^ chave[i % chave.length()], por char. */
	private static String xor(String texto, String chave) {
		char[] r = new char[texto.length()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (char) (texto.charAt(i) ^ chave.charAt(i % chave.length()));
		}
		return new String(r);
	}

	/** Uso: ServidorLicencas <porta> <cnpj>  (escuta em 127.0.0.1) */
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Uso: ServidorLicencas <porta> <cnpj>   (o app usa a porta " + PORTA + ")");
			System.exit(1);
		}
		ServidorLicencas servidor = start("127.0.0.1", Integer.parseInt(args[0]), args[1]);
		System.out.println("Servidor de licenças (sempre recusa) em 127.0.0.1:" + servidor.getPort());
		while (true) {
			System.out.println("REG recebido: " + servidor.proximoRegistro(Long.MAX_VALUE));
		}
	}
}
