/*
 * Runs a started Android service that keeps a socket connection to a license server and publishes
 * each result as a LicenseToken broadcast. Callers use the static actionStart, which stores the
 * config and builds the start, stop, reconnect and ping intents, then starts the service. onStart
 * queues each intent onto a HandlerThread, where onHandleIntent dispatches it to start or stop.
 * start spawns a ConnectionThread that answers the server's HELLO message with a registration
 * line, turns the next reply into the static mLicenseToken and broadcasts ACTION_LICENSE_RESULT.
 * Config, token and connection are static, so static readers such as isConnected and
 * getLicenseToken see the same state.
 */
package solmevia.comandaeletronica.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import solmevia.comandaeletronica.common.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p/>
 * Este serviço faz a validação da licença do dispositivo Android. Faz a conexão, via Socket, com o servidor
 * de licença.
 **/
public class LicenseMonitorService extends Service {

    /**
     * Action of the broadcast sent by NotifyLicenseBroadcast; its extra "License" carries the
     * current LicenseToken.
     */
    public static final String ACTION_LICENSE_RESULT = "solmevia.comandaeletronica.services.licensemonitorservice.ACTION_LICENSE_RESULT";
    private static final String TAG = "LicenseMonitorService";
    private static final long INTERVAL_KEEP_ALIVE = 1000 * 30;
    /**
     * Retry delays in milliseconds used by scheduleReconnect: a 10 s base, and the quadrupled 40 s
     * delay is capped by the 60 s maximum.
     */
    private static final long INTERVAL_INITAL_RETRY = 1000 * 10;
    private static final long INTERVAL_MAXIMUM_RETRY = 1000 * 60;
    /**
     * Window of 10 s after onCreate during which isEvaluateLicense returns true.
     */
    protected static final long mEvaluateTime = 1000 * 10;
    // Controla a execução do serviço
    protected static boolean mIsActive;
    protected static long mStartTime;
    /**
     * Set by start and reconnectIfNecessary, and cleared by stop, by the connectivity receiver or
     * by the thread itself when it ends without a manual abort; isConnected reports only whether
     * it is non-null.
     */
    protected static ConnectionThread mConnection; // Conexao ativa com o servidor
    private static Context mContext;
    /**
     * While null, start registers the network receiver but opens no connection.
     */
    private static ConfigLicenseMonitor mConfig; // Configuração passada no start, que será usado posteriormente
    /**
     * Last license result, replaced by every final server reply; on a failure it is replaced only
     * when no token exists or the current one no longer passes checkValidate.
     */
    private static LicenseToken mLicenseToken;
    /**
     * Built in actionStart; the ping and reconnect intents are also the keys for the alarm
     * PendingIntents, so they must exist before alarms are set or cancelled.
     */
    private static Intent mStartServiceIntent = null;
    private static Intent mStopServiceIntent = null;
    private static Intent mReconectServiceIntent = null;
    private static Intent mPingServerServiceIntent = null;
    protected AlarmManager mAlarmManager;
    private ConnectivityManager mConnMan;
    /**
     * Set true by a ConnectionThread as soon as it runs and false by stop; reconnectIfNecessary
     * reconnects only while it is true, and start registers the receiver only while it is false.
     */
    private boolean mStarted = false; // serviço foi iniciado?
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;
    // Registra a mudança de rede
    private final BroadcastReceiver mConnectivityChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On connect, reconnects only if a thread has run since the last stop and none exists;
            // on loss, abort(false) lets the thread's finally still clear mConnection and schedule
            // a retry if WiFi is up at that moment.
            NetworkInfo info = mConnMan.getActiveNetworkInfo();
            boolean hasConnectivity = (info != null && info.isConnected());
            Log.i(TAG, "Identificado alteração na conexão de rede: CONECTADO = " + hasConnectivity);
            if (hasConnectivity) {
                reconnectIfNecessary();
            } else if (mConnection != null) {
                // forcar o término da conexão atual
                mConnection.abort(false);
                mConnection = null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; no client binding is offered.
        return null;
    }

    @Override
    public void onCreate() {

        Log.i(TAG, "Serviço foi criado.");
        super.onCreate();
        mConnMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Intents run one at a time on this dedicated thread, so start and stop execute off the
        // main thread in arrival order.
        HandlerThread thread = new HandlerThread("IntentService[LicenseMonitorService]");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        // mStartTime is the reference for isEvaluateLicense.
        mIsActive = true;
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, String.format("Serviço gerenciador de licenças destruído!!! {Iniciado = %s}", mStarted));
        // stop runs only if a connection thread has marked the service started; quitting the
        // looper afterwards drops any intents still queued.
        if (mStarted) {
            stop();
        }
        mServiceLooper.quit();
        mIsActive = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, String.format("onStart >> %s", intent));
        // The intent travels as msg.obj so ServiceHandler can hand it to onHandleIntent on the
        // worker thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, String
                .format("Serviço inicializado com o intent: %s / Flags: %d / StartID: %d", intent, flags, startId));
        onStart(intent, startId);
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Trata o intent recebido pelo serviço
     */
    private void onHandleIntent(Intent intent) {

        Log.i(TAG, String.format("onHandleIntent >> %s", intent));

        // Quando o serviço é inicializado
        if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_START.getAction())) {
            // Processo 1 - Inicialização do serviço
            start();
        } // Quando o serviço é interrompido
        else if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_STOP.getAction())) {
            stop();
        } else if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_PING_SERVER.getAction())) {
            Log.i(TAG, " !!!! PING !!!!");
        } else if (intent.getAction().equals(IntentActions.KEEP_ALIVE_SERVICE_RECONECT.getAction())) {
            // Processo 2 - Processo de reconexão, onde starta a conexão com o servidor de licença
            Log.i(TAG, "Reconectando ao servidor de validação de licenças [AutoamtizeGo]...");
            // Iniciar novamente o serviço.
            start();
        }
    }

    /* Start the keep alive service */
    public synchronized void start() {

        Log.i(TAG, "Mehtod: start");

        // Registra o receiver de mudança de rede na primeira inicialização
        if (!mStarted) {
            try {
                // Failures are logged and swallowed so the connection attempt below still happens.
                registerReceiver(mConnectivityChanged, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                Log.e(TAG, "Erro ocorrido ao tentar registrar broadcast receiver de rede.", e);
            }
        }

        if (mConfig == null) {
            Log.i(TAG, "Sem configuração de acesso ao servidor de licenças. Saindo...");
        } else if (mConnection == null) {
            Log.i(TAG, String.format("Conectando ao servidor de licenças [SolmeviaGo]..."));
            mConnection = new ConnectionThread(mConfig.getHost(), mConfig.getPort(), mConfig.getTimeOut());
            mConnection.start();
        }
    }

    /* Stop the keep alive service */
    public synchronized void stop() {
        Log.i(TAG, "Parando execução do serviço de gerenciamento de licenças...");
        // Parando conexão com o servidor
        cancelReconnect();
        if (mConnection != null) {
            // abort(true) blocks until the thread ends, and the manual flag makes its finally skip
            // clearing mConnection and scheduling a retry, so the field is cleared here instead.
            mConnection.abort(true);
            mConnection = null;
        }
        setStarted(false);
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException;
            // it is logged and ignored.
            unregisterReceiver(mConnectivityChanged);
        } catch (Exception e) {
            Log.e(TAG, "Erro ocorrido enquanto tentava desregistrar broadcast receiver.", e);
        }
    }

    /**
     * Inicia o serviço
     */
    public static void actionStart(Context context, ConfigLicenseMonitor config) {

        Log.i(TAG, String.format("actionStart: %s", context));

        // Every call overwrites this shared static state, including the config read by later
        // connection threads.
        mContext = context;
        mConfig = config;

        mStartServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_START);
        mStopServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_STOP);

        mReconectServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_RECONECT);
        mPingServerServiceIntent = IntentActions.createImplicity(context, IntentActions.KEEP_ALIVE_SERVICE_PING_SERVER);

        context.startService(mStartServiceIntent);
    }

    public static void actionStop(Context context) {

        Log.i(TAG, String.format("actionStop: %s", context));

        mContext = context;
        // Reuses the stop intent built by the last actionStart call.
        context.startService(mStopServiceIntent);
    }

    private void setStarted(boolean started) {
        Log.i(TAG, String.format("setStarted : %s", started));
        mStarted = started;
    }

    private boolean isStarted() {
        return mStarted;
    }

    public static boolean isConnected() {
        return mConnection != null;
    }

    public static boolean isActive() {
        return mIsActive;
    }

    public static boolean isEvaluateLicense() {
        // Example: 4000 ms after onCreate gives 4000 < 10000, true; after 12000 ms it returns
        // false.
        long now = System.currentTimeMillis();
        return (now - mStartTime) < mEvaluateTime;
    }

    /**
     * Identidade da licença
     */
    public static LicenseToken getLicenseToken() {
        return mLicenseToken;
    }

    /* Agenda o envio periódico de PING_SERVER */
    private void startKeepAlives() {

        // Ping interval
        final long delay = (System.currentTimeMillis() + INTERVAL_KEEP_ALIVE);
        // The first ping fires 30 s from now and repeats every 30 s; RTC_WAKEUP wakes the device
        // for it.
        Log.i(TAG, String.format("Agendando PING_SERVER para %d milisegundos....", INTERVAL_KEEP_ALIVE));

        // Request code 0 with the same intent yields a PendingIntent equal to the one
        // stopKeepAlives builds, which is what lets cancel match it.
        PendingIntent pi = PendingIntent.getService(this, 0, mPingServerServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, delay, INTERVAL_KEEP_ALIVE, pi);
    }

    /**
     * Retorna mensagem o servidor de licença
     */
    private void NotifyLicenseBroadcast() {

        // Receivers read the token back as a Parcelable from the "License" extra.
        Intent broadcastLicenseIntent = new Intent();
        broadcastLicenseIntent.setAction(ACTION_LICENSE_RESULT);
        broadcastLicenseIntent.putExtra("License", mLicenseToken);
        sendBroadcast(broadcastLicenseIntent);
    }

    /* Cancela o envio periódico de PING_SERVER */
    private void stopKeepAlives() {
        PendingIntent pi = PendingIntent.getService(this, 0, mPingServerServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);
    }

    private void scheduleReconnect(long startTime) {
        long interval = INTERVAL_INITAL_RETRY;
        long now = System.currentTimeMillis();
        // Example: a thread that failed 3 s after starting gives elapsed 3000 < 10000, so interval
        // becomes min(40000, 60000) = 40 s; one that ran 5 minutes retries after the 10 s base.
        long elapsed = now - startTime;
        // encontrar a melhor estratégia para decidir aguardar o tempo de acordo até se conectar
        if (elapsed < interval) {
            interval = Math.min(interval * 4, INTERVAL_MAXIMUM_RETRY);
        }
        long t = now + interval;
        Log.i(TAG, String.format("Agendando conexão em %d milisegundos [now: %d]....", interval, now));

        PendingIntent pi = PendingIntent.getService(this, 0, mReconectServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // set replaces any earlier alarm for the same PendingIntent, so only one reconnect is
        // pending at a time.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, t, pi);
    }

    private void cancelReconnect() {
        Log.i(TAG, "Cancelando reconexão...");

        // Built the same way as in scheduleReconnect so the cancel matches the pending alarm.
        PendingIntent pi = PendingIntent.getService(this, 0, mReconectServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(pi);
    }

    private synchronized void reconnectIfNecessary() {

        // Synchronized on the service like start and stop, so only one of them can create a thread
        // at a time.
        if (mStarted && !isConnected()) {
            Log.i(TAG, "Reconectando ao servidor de licenças [SolmeviaGo]...");
            mConnection = new ConnectionThread(mConfig.getHost(), mConfig.getPort(), mConfig.getTimeOut());
            mConnection.start();
        }
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the HandlerThread's looper, not the main thread.
            onHandleIntent((Intent) msg.obj);
        }
    }

    /**
     * Identifica a conexão através de Socket
     */
    protected class ConnectionThread extends Thread {

        private final int mPort;
        private final int mTimeout;
        /**
         * Created once per thread; every connection attempt uses a new ConnectionThread and so a
         * fresh socket.
         */
        private final Socket mSocket;
        private final String mHost;
        /**
         * Keeps the read loop running; processMessage clears it after a final reply or an error.
         */
        private boolean mWaitingMessage = false;
        /**
         * Written by abort from another thread and read in run's finally to decide whether to
         * clear mConnection and retry.
         */
        private volatile boolean mAbort = false;
        /**
         * Starts null, is first taken from the config's CNPJ and is then replaced by the key sent
         * in HELLO.
         */
        private String chaveDecode;

        public ConnectionThread(String host, int port, int timeout) {
            mSocket = new Socket();
            mHost = host;
            mPort = port;
            mTimeout = timeout;
        }

        private boolean isNetworkAvailable() {
            NetworkInfo networkInfo = mConnMan.getActiveNetworkInfo();
            // Only a connected WiFi network counts, so no reconnect is scheduled on mobile data.
            return ((networkInfo != null) && networkInfo.isConnected() &&
                    (networkInfo.getType() == ConnectivityManager.TYPE_WIFI));
        }

        public void abort(boolean manual) {
            Log.i(TAG, "Abortando connection thread...");
            // Closing the socket makes a blocking connect or read in run fail or end, so the join
            // below can return; interrupts during the wait are ignored and the join is retried.
            mAbort = manual;
            clearResources();
            while (true) {
                try {
                    join();
                    break;
                } catch (InterruptedException ie) {
                }
            }
        }

        private void clearResources() {

            // Fecha input stream
            try {
                // Each shutdown and the close are caught separately so a failure in one step does
                // not skip the later ones.
                mSocket.shutdownInput();
                Log.i(TAG, "....Fechou input stream.");
            } catch (IOException ex) {
            }
            // Fecha output stream
            try {
                mSocket.shutdownOutput();
                Log.i(TAG, "....Fechou output stream.");
            } catch (IOException ex) {

            }
            // Fecha socket
            try {
                mSocket.close();
                Log.i(TAG, "....Fechou socket.");
            } catch (IOException ex) {
            }
        }

        @Override
        public void run() {

            final Socket s = mSocket;
            // Passed to scheduleReconnect to choose between the short and the long retry delay.
            final long startTime = System.currentTimeMillis();

            try {
                // Marked started before connecting, so even a failed connect lets later network
                // changes trigger reconnects.
                setStarted(true);
                // mTimeout is in milliseconds; by the Socket API a value of 0 waits without limit.
                s.connect(new InetSocketAddress(mHost, mPort), mTimeout);
                Log.i(TAG, String.format("Conectado a %s:%d", s.getInetAddress(), mPort));

                // Responde para o servidor
                final DataOutputStream dos = new DataOutputStream(s.getOutputStream());

                // Captura a resposta do servidor de forma indefinida
                final BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));

                // Each read of up to 1024 chars is handled as one complete message.
                char[] inputChars = new char[1024];
                mWaitingMessage = true;

                // Tratar mensagens recebidas pelo servidor através de um Socket
                while (mWaitingMessage) {
                    int charsRead = in.read(inputChars);
                    if (charsRead != -1) {
                        String messageReceived = new String(inputChars, 0, charsRead);

                        // Se a mensagem não estiver vazia, irá responder
                        if (messageReceived != null) {
                            Log.i(TAG, String.format("\t>> Dados recebidos: %s", messageReceived));
                            processMessage(messageReceived, dos);
                        }
                    } else {
                        // Fim do stream: o servidor fechou a conexão
                        break;
                    }
                }

                // Se a conexão for interrompida de forma normal por parte do servidor
                if (!mAbort && mWaitingMessage) {
                    Log.i(TAG, "Conexão fechada pelo servidor!");
                }
            } catch (IOException e) {
                Log.e(TAG, "Erro I/O!", e);

                // A recent LIC- token survives a dropped connection until its two-minute expiry;
                // only missing or expired tokens are replaced by the error text.
                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    mLicenseToken = new LicenseToken(false, String.format("Validando licença: %s", e.getMessage()));
                }
                NotifyLicenseBroadcast();

            } catch (Exception e) {
                Log.e(TAG, "Erro geral!", e);

                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    mLicenseToken = new LicenseToken(false, String.format("Validando licença: %s", e.getMessage()));
                }
                NotifyLicenseBroadcast();

            } finally {
                // Fechar conexãoa
                stopKeepAlives();
                // After a manual abort the caller clears mConnection; otherwise it is cleared
                // under the service lock used by start and stop, and a retry is scheduled only on
                // WiFi.
                if (mAbort) {
                    Log.i(TAG, "Conexão abortada, desligando....");
                } else {
                    synchronized (LicenseMonitorService.this) {
                        mConnection = null;
                    }
                    if (isNetworkAvailable()) {
                        scheduleReconnect(startTime);
                    }
                }
                // Closing here also covers the paths where the server ended the stream or
                // processMessage stopped the loop.
                clearResources();
            }
        }

        /**
         * Responde ao servidor assim que solicitado
         */
        private void processMessage(String messageReceived, DataOutputStream dos) {
            try {
                String strMsg;

                // The first key is the six characters at indexes 2 to 7 of the config's CNPJ.
                if (chaveDecode == null) {
                    // Pega o cnpj para montar a chave de decodificação da mensagem, quando for um HELLO da conexão
                    chaveDecode = mConfig.getCNPJ().substring(2, 8); //chave inicial
                }

                // Every message, HELLO included, passes through Global.CriptografiaXor with the
                // current key before its prefix is checked.
                strMsg = Global.CriptografiaXor(messageReceived, chaveDecode);

                Log.i(TAG, String.format("Mensagem decodificada: %s", strMsg));

                if (strMsg.startsWith("HELLO-")) {

                    // Pega a chave retornada pelo servidor para criacao do HASH-MD5
                    chaveDecode = strMsg.substring(6, 38);

                    // The version needs at least three numeric dot-separated parts, otherwise
                    // parsing throws and the catch below ends the session.
                    String[] version = Global.GetAppVersion().split("\\.", -1);
                    DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
                    Date date = new Date();
                    // Example: version 1.2.3 formats as "01", "0002", "00003", giving
                    // "01000200003"; the MD5 of the CNPJ is followed by today's date as ddMMyy.
                    strMsg = String
                            .format(
                                    "REG-Dispositivo Movel (Tablet, PDA, Celular):%d|%s%s|%02d%04d%05d/ComandaEletronica.apk/%s",
                                    mConfig.getIdPonto(), Global.md5(mConfig.getCNPJ()), dateFormat.format(date),
                                    Integer.parseInt(version[0]), Integer.parseInt(version[1]),
                                    Integer.parseInt(version[2]), Global.SerialDispositivo());

                    Log.i(TAG, String.format("Enviando ao servidor de licenças: %s", strMsg));
                    // The encoded reply is written as bytes in the platform default charset.
                    dos.write(Global.CriptografiaXor(strMsg, chaveDecode).getBytes());

                } else {
                    // mensagem de erro, ou licença
                    if (strMsg.startsWith("MSG-")) {
                        // Any non-HELLO message is final: MSG- gives an invalid token with the
                        // server text, LIC- a valid one, and anything else an invalid token with
                        // the text prefixed.
                        mLicenseToken = new LicenseToken(false, strMsg.replace("MSG-", ""));

                    } else if (strMsg.startsWith("LIC-")) {
                        mLicenseToken = new LicenseToken(true, strMsg.replace("LIC-", ""));
                    } else {
                        strMsg = String.format("Validação de licença: %s", strMsg);
                        mLicenseToken = new LicenseToken(false, strMsg);
                    }

                    // Notifica o resultado da licença
                    NotifyLicenseBroadcast();
                    // Ending the loop makes run finish normally, so its finally clears mConnection
                    // and schedules a reconnect on WiFi.
                    mWaitingMessage = false;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Erro processando mensagem recebida pelo servidor de licenças!", ex);
                // The loop stops on any processing error, but a still-valid token is kept and
                // broadcast again.
                mWaitingMessage = false;
                if (mLicenseToken == null || !mLicenseToken.checkValidate()) {
                    mLicenseToken = new LicenseToken(false, ex.getMessage());
                }

                // Notifica o resultado da licença
                NotifyLicenseBroadcast();
            }
        }
    }
}
