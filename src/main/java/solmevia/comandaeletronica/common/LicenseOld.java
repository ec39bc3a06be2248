/*
 * Talks to a license server over a TCP socket. Conecta opens the socket on a background thread,
 * which reads incoming text in chunks and posts each chunk to a Handler bound to the thread that
 * built the object. On that thread each chunk is XOR-decoded with the current key. A reply
 * starting with "HELLO-" supplies a new key and triggers a registration line, encoded with that
 * key and written back on the same socket. The socket and the key are shared by the reader thread
 * and the handler thread, and ValidaLicenca separately polls lRetorno until a deadline passes.
 */
package solmevia.comandaeletronica.common;

import android.os.Handler;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseOld {

    /**
     * Read timeout in milliseconds, applied with setSoTimeout once the socket opens; 0 means reads
     * block indefinitely.
     */
    private int TimeOut;

    /**
     * Written by the reader thread, and read by the public methods and the handler callbacks, so
     * it stays null until the background connect succeeds.
     */
    private Socket mySocket = null;
    /**
     * new Handler() binds to the constructing thread's Looper, so the constructor must run on a
     * thread that has one, and every posted message is processed there.
     */
    Handler updateConversationHandler;

    private String Servidor;
    private int Porta;
    private int IdPonto;
    private String CNPJ;
    private String NomePrograma;

    public int lRetorno = 0;
    public String Retorno = "";
    /**
     * XOR key: six characters of the CNPJ until a HELLO reply replaces it with 32 characters taken
     * from the server.
     */
    private String ChaveMD5 = "";

    public LicenseOld(String servidor, int porta, int idPonto, String cnpj, String nomePrograma) {
        this.Servidor = servidor;
        this.Porta = porta;
        this.IdPonto = idPonto;
        this.CNPJ = cnpj;
        this.NomePrograma = nomePrograma;
        // Takes characters 2 to 7, so cnpj must be at least 8 characters long or substring throws.
        this.ChaveMD5 = cnpj.substring(2, 8);
        updateConversationHandler = new Handler();
    }

    public void Conecta(int timeOut) {
        TimeOut = timeOut;
        // Returns at once; the connect and the read loop happen on the new thread, so mySocket may
        // still be null right after this call.
        new Thread(new ClientThread()).start();
    }

    public void Desconecta() {

        if (mySocket != null) {
            try {
                mySocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public boolean IsConnected() {

        if (mySocket != null) {
            // Socket.isConnected stays true after the socket is closed, so this reports whether a
            // connection was ever made.
            return mySocket.isConnected();
        }
        return false;

    }

    class ClientThread implements Runnable {
        /**
         * Each read fills at most 1024 chars, so a longer server message reaches the handler as
         * several separate chunks.
         */
        char[] inputChars = new char[1024];
        int charsRead = 0;
        private BufferedReader input;

        @Override
        public void run() {

            try {
                InetAddress serverAddr = InetAddress.getByName(Servidor);
                mySocket = new Socket(serverAddr, Porta);
                // A read that exceeds this timeout throws SocketTimeoutException, an IOException,
                // which the inner catch logs before the loop reads again.
                mySocket.setSoTimeout(TimeOut);

                input = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));

                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        charsRead = input.read(inputChars);
                        // An end-of-stream result of -1 posts nothing.
                        if (charsRead != -1) {
                            String read = new String(inputChars, 0, charsRead);
                            // The updateUIThread object is built here on the reader thread, where
                            // it opens its writer, but its run executes later on the Handler's
                            // thread.
                            updateConversationHandler.post(new updateUIThread(read));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

        }
    }

    class CommunicationThread implements Runnable {
        private BufferedReader input;

        public CommunicationThread() {

            try {
                // Needs mySocket already open; constructing this before the connect succeeds
                // dereferences null.
                this.input = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {

            while (!Thread.currentThread().isInterrupted()) {

                try {
                    // Unlike ClientThread, this delivers whole lines, without the terminator.
                    String read = input.readLine();
                    updateConversationHandler.post(new updateUIThread(read));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class updateUIThread implements Runnable {
        private BufferedWriter output;
        private String strMsg = "";
        private String strDadosRecebidos;
        PrintWriter send = null;

        public updateUIThread(String dados) {
            this.strDadosRecebidos = dados;
            try {
                // Wraps the socket output in a fresh writer for every received chunk.
                output = new BufferedWriter(new OutputStreamWriter(mySocket.getOutputStream()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // XOR is its own inverse, so the same routine decodes incoming text and, below,
            // encodes the reply.
            strMsg = CriptografiaXor(this.strDadosRecebidos, ChaveMD5);
            if (strMsg.startsWith("HELLO-")) {
                // Takes characters 6 to 37 after the "HELLO-" prefix, a 32-character key that is
                // used for every later decode and encode.
                ChaveMD5 = strMsg.substring(6, 38);

                // Expects at least three numeric dot-separated parts; for example "1.2.3" is
                // formatted below as 01 + 0002 + 00003 = "01000200003".
                String[] version = Global.GetAppVersion().split("\\.", -1);
                DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
                Date date = new Date();

                // The line has the form REG-name:point|md5(CNPJ) followed by a six-digit ddMMyy
                // date|padded version/name.apk.
                strMsg = "REG-" + "ComandaEletronica" + ":" + IdPonto + "|" +
                        Global.md5(CNPJ) + dateFormat.format(date) + "|" +
                        String.format("%02d", Integer.parseInt(version[0])) + String.format("%04d", Integer.parseInt(version[1])) + String.format("%05d", Integer.parseInt(version[2])) + "/" +
                        "ComandaEletronica" + ".apk";

                strMsg = CriptografiaXor(strMsg, ChaveMD5);
                // Autoflush is on, so println sends the line immediately.
                send = new PrintWriter(output, true);
                send.println(strMsg);

                try {
                    // Blocks the Handler's thread for 200 ms after each registration line is sent.
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns a string whose every char is the text char XOR the key char at the same position,
     * with the key repeated as needed.
     */
    private String CriptografiaXor(String texto, String chave) {
        char t, c;
        String textoNovo = "";
        int valorChar;
        int charKey;

        // Repeat the key until it is as long as the text
        int diff = texto.length() - chave.length();
        // Example: text 14 and key 6 give diff 8, cont 1 and rest 2, so the key becomes 6 + 6 + 2
        // = 14 chars; when the text is shorter than the key only its leading chars are used.
        if (diff > 0) {
            int cont = diff / chave.length();
            int rest = diff % chave.length();
            String chaveAux = chave;
            for (int i = 0; i < cont; i++) {
                chaveAux += chave;
            }
            for (int i = 0; i < rest; i++) {
                chaveAux += chave.charAt(i);
            }

            chave = chaveAux;
        }

        for (int i = 0; i < texto.length(); i++) {
            t = texto.charAt(i);
            c = chave.charAt(i);

            valorChar = t;
            charKey = c;

            valorChar ^= charKey;

            textoNovo += String.valueOf(Character.toChars(valorChar));
        }
        return textoNovo;
    }

    public void ValidaLicenca(int timeout) {
        // -99 and the timeout text are the starting state that the loop compares against.
        lRetorno = -99;
        Retorno = "TEMPO EXCEDIDO";
        long Tempo = SystemClock.uptimeMillis();

        while (true) {
            // Leaves once timeout milliseconds of uptime pass since Tempo, leaving Retorno set to
            // the timeout text.
            if ((Tempo + timeout) < SystemClock.uptimeMillis()) {
                Retorno = "TEMPO EXCEDIDO";
                break;
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            if (lRetorno == 4) {
                // A status of 4 keeps pushing the deadline forward, so the wait lasts as long as
                // lRetorno stays 4.
                Tempo = SystemClock.uptimeMillis();
            }

            // An early exit needs all four conditions together: a status other than -99 and 4, a
            // connected socket and an interrupted current thread.
            if ((lRetorno != -99) && (lRetorno != 4) && mySocket.isConnected() && Thread.currentThread().isInterrupted()) {
                break;
            }
        }
    }
}
