/*
 * Checks the app's license against a TCP server and reports the outcome to a
 * LicenseValidateListener. CheckLicense starts an AsyncValidateLicense task, which opens a
 * TCPClient on a background thread. The task forwards each received message through
 * publishProgress to OnReceiveMessage on the UI thread. OnReceiveMessage decrypts with the current
 * XOR key, answers a HELLO- greeting with a registration line under the key that greeting
 * supplies, and turns any other reply into a LicenseValidateResult. Every result is kept as the
 * last license, and StartMonitorLicense schedules further tasks through a UITimer.
 */
package solmevia.comandaeletronica.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {
    private Context context;
    private String Servidor;
    private int Porta;
    private int IdPonto;
    private String CNPJ;
    private TCPClient mTcpClient;
    private String NomePrograma;
    /**
     * Current XOR key. It starts as characters 2 to 7 of the CNPJ, is replaced by the key sent in
     * the HELLO- reply, and is reset at the start of each validation.
     */
    private String ChaveMD5 = "";
    private LicenseValidateResult _lastLicense = null;


    public License(String servidor, int porta, String cnpj) {
        Servidor = servidor;
        Porta = porta;
        IdPonto = Global.getConfig().IdPDA;
        CNPJ = cnpj;
        NomePrograma = "ComandaEletronica";

        // Requires a CNPJ of at least 8 characters; a shorter one throws
        // StringIndexOutOfBoundsException here.
        ChaveMD5 = CNPJ.substring(2, 8);
    }


    /**
     * Null until the first validation reports a result.
     */
    public LicenseValidateResult getLastLicense() {
        return _lastLicense;
    }

    public void CheckLicense(LicenseValidateListener listener) {
        try {

            AsyncValidateLicense validator = new AsyncValidateLicense();
            validator.setListener(listener);
            validator.execute();

        } catch (Exception e) {
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(false, false, e));
        }
    }

    /**
     * Stores result before notifying, so getLastLicense reflects it even when listener is null.
     * Errors go to OnError, everything else to OnValidate.
     */
    private void NotifyLicenseValidate(LicenseValidateListener listener, LicenseValidateResult result) {
        _lastLicense = result;
        if (listener != null) {
            if (result.Erro() != null)
                listener.OnError(result.Erro());
            else
                listener.OnValidate(result);
        }
    }

    /**
     * An erro set by the task takes priority: the message is then empty and only the error is
     * reported.
     */
    private void OnReceiveMessage(String message, LicenseValidateListener listener, Exception erro) {
        String strMsg = Global.CriptografiaXor(message, ChaveMD5);

        if (erro != null) {
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(false, false, erro));
        } else if (strMsg.startsWith("HELLO-")) {
            // Takes the 32 characters after the prefix as the key for the rest of the exchange; a
            // shorter reply throws here.
            ChaveMD5 = strMsg.substring(6, 38);
            // The limit -1 keeps empty trailing parts. The version must have at least three
            // numeric parts for the formatting below.
            String[] version = Global.GetAppVersion().split("\\.", -1);
            DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
            Date date = new Date();

            // Version 1.2.3 becomes "01" + "0002" + "00003" = "01000200003". Today's date as
            // ddMMyy is appended directly after md5(CNPJ).
            strMsg = "REG-Dispositivo Movel (Tablet, PDA, Celular):" + IdPonto + "|" + Global.md5(CNPJ) + dateFormat.format(date) + "|" + String.format("%02d", Integer.parseInt(version[0])) + String.format("%04d", Integer.parseInt(version[1])) + String.format("%05d", Integer.parseInt(version[2])) + "/ComandaEletronica.apk/" + Global.SerialDispositivo();
            // The reply is encrypted with the key just received, not the CNPJ-derived one.
            strMsg = Global.CriptografiaXor(strMsg, ChaveMD5);
            try {
                mTcpClient.SendMessage(strMsg);
            } catch (Exception e) {
                mTcpClient.Stop();
                NotifyLicenseValidate(listener, new LicenseValidateResult(false, false, e));
            }
        } else if (strMsg.startsWith("MSG-")) {
            // MSG- means the server answered but did not grant the license; the prefix is stripped
            // from the message.
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, false, strMsg.replace("MSG-", "")));
        } else if (strMsg.startsWith("LIC-")) {
            // LIC- is the only reply marked both checked and valid.
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, true, strMsg.replace("MSG-", "")));
        } else {
            // Any other text counts as checked but not valid, and the decrypted text is kept as
            // the message.
            mTcpClient.Stop();
            NotifyLicenseValidate(listener, new LicenseValidateResult(true, false, strMsg));
        }
    }

    private UITimer _timer;

    /**
     * Validations started by this timer have no listener, so their results only update
     * getLastLicense.
     */
    public void StartMonitorLicense() {
        _timer =
                new UITimer(new Handler(), new Runnable() {
                    @Override
                    public void run() {
                        new AsyncValidateLicense().execute();
                    }
                }, 30000);

        _timer.start();
    }

    public void StopMonitorLicense() {
        if (_timer != null) _timer.stop();
    }


    public interface LicenseValidateListener {
        void OnValidate(LicenseValidateResult result);

        void OnError(Exception erro);
    }


    /**
     * An AsyncTask can be executed only once, so each validation creates a new instance.
     */
    public class AsyncValidateLicense extends AsyncTask<String, String, TCPClient> {
        private LicenseValidateListener _listener = null;
        private Exception erro = null;

        protected void setListener(LicenseValidateListener listener) {
            _listener = listener;
        }

        @Override
        protected TCPClient doInBackground(String... message) {
            synchronized (this) {
                try {
                    erro = null;
                    // Resets the key so each validation starts from the CNPJ-derived key, even
                    // after an earlier HELLO- replaced it.
                    ChaveMD5 = CNPJ.substring(2, 8);

                    // Received messages go to publishProgress so OnReceiveMessage runs on the UI
                    // thread.
                    mTcpClient = new TCPClient(Servidor, Porta, new OnTcpMessageReceived() {
                        //here the messageReceived method is implemented
                        public void messageReceived(String msg, InetAddress from) {
                            //this method calls the onProgressUpdate
                            publishProgress(msg);
                        }
                    });

                    mTcpClient.Start();


                } catch (Exception e) {
                    mTcpClient.Stop();
                    e.printStackTrace();
                    erro = e;
                    // An empty progress value delivers the stored erro to OnReceiveMessage.
                    publishProgress("");
                } finally {
                    // The client is stopped and dropped whenever doInBackground ends; any error
                    // from Stop is ignored.
                    try {
                        mTcpClient.Stop();
                        mTcpClient = null;
                    } catch (Exception e) {
                    }
                }

                return null;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            OnReceiveMessage(values[0].toString(), _listener, erro);

        }
    }


    /**
     * Outcome of one check. IsChecked means the server gave an answer and IsValid means it granted
     * the license; Erro or Message holds the details.
     */
    public class LicenseValidateResult {
        private boolean _isChecked = false;
        private boolean _isValid = false;
        private String _message = "";
        private Exception _error;


        /**
         * Creation time; expiry is counted from here.
         */
        private Date _dateTime = new Date();
        /**
         * Lifetime in seconds: 2 * 60 = 120.
         */
        private long _timeToExpire = (2 * 60);

        public LicenseValidateResult(boolean isChecked, boolean isValid, Exception error) {
            _isChecked = isChecked;
            _isValid = isValid;
            _error = error;
        }

        public LicenseValidateResult(boolean isChecked, boolean isValid, String message) {
            _isChecked = isChecked;
            _isValid = isValid;
            _message = message;
        }

        public boolean IsChecked() {
            return _isChecked;
        }

        public boolean IsValid() {
            return _isValid;
        }

        public String Message() {
            return _message;
        }

        public Exception Erro() {
            return _error;
        }

        /**
         * Returns the seconds remaining, never negative. For example, 45 seconds after creation it
         * gives 120 - 45 = 75; after 130 seconds 120 - 130 is negative, so it gives 0.
         */
        public long getTimeToExpire() {
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

            Date dataDe = _dateTime;
            Date dataAte = new Date();
            long diferencaSegundos = (dataAte.getTime() - dataDe.getTime()) / 1000;

            return ((_timeToExpire - diferencaSegundos) > 0 ? (_timeToExpire - diferencaSegundos) : 0);
        }

        /**
         * True once 120 seconds have passed since the result was created.
         */
        public boolean isExpired() {
            return (getTimeToExpire() == 0);
        }

        public String ExpirationMessage() {
            return String.format("Este dispositivo ficou mais de %d segundos sem validar a licença de uso! O aplicativo será encerrado.", _timeToExpire);
        }
    }
}
