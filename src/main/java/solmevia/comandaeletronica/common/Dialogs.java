/*
 * Static helpers that build and show Android dialogs: messages, yes/no questions, text or numeric
 * input, multi-choice lists and a shared "please wait" progress indicator. Results go back through
 * the caller's Handler or click listener, never as return values, so callers continue their flow
 * inside those callbacks. Most methods log the shown text through Logger before showing it. They
 * also enlarge message and button text to 25 when Global.LayoutScreen reports a large or
 * extra-large screen. The progress indicator is one static instance reused across calls and closed
 * with FechaAguarde.
 */
package solmevia.comandaeletronica.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Dialogs {
    /**
     * Shows a checkable list built from items, optionally with a two-line text box. On Ok it posts
     * a message with what 1 and a MultiChoiceDialogReturn of the checked items to callback. There
     * is no cancel button; closing the dialog any other way posts nothing.
     */
    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final boolean ShowEditText, final String SetEditText, final Handler callback){
        String[] itms = new String[items.size()];
        // selec starts from each item's current checked state and is the only record of later
        // taps; the items themselves are not updated here.
        final boolean[] selec = new boolean[items.size()];
        for (int i=0; i< items.size(); i++)  {itms[i] = items.get(i).getText(); selec[i] = items.get(i).getChecked();}
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMultiChoiceItems(itms, selec, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                Global.VibraTecla();
                // which is the list position, the same index used for items and selec.
                selec[which] = isChecked;
            }
        });
        // Created even when hidden so the Ok handler can reference it; it is attached and filled
        // only when ShowEditText is true.
        final EditText input = new EditText(context);
        if (ShowEditText){
            input.setLines(2);
            builder.setView(input);
            input.setText(SetEditText);
        }
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Global.VibraTecla();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<CheckBoxItemBase> selectedItems = new ArrayList<>();
                    // Keeps the original order: with items A, B, C and only A and C ticked, the
                    // list is [A, C].
                    for (int i = 0; i < items.size(); i++) if (selec[i]) selectedItems.add(items.get(i));
                    MultiChoiceDialogReturn ret = new MultiChoiceDialogReturn(selectedItems, null);
                    // InputText is filled only when the text box was shown.
                    if (ShowEditText) ret.InputText = input.getText().toString();
                    callback.sendMessage(callback.obtainMessage(1, ret));
                }
            }
        });
        builder.show();
    }

    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final Handler callback){
        MultiChoiceDialog(context, title, items, false, "", callback);
    }

    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final boolean ShowEditText, final Handler callback){
        MultiChoiceDialog(context, title, items, ShowEditText, "", callback);
    }

    /**
     * Numeric entry through the app's own keypad dialog rather than an AlertDialog; sText becomes
     * that dialog's title.
     */
    public static void InputBox(final Context contexto, final String sText, final OnClickListenerPlus callback){
        Logger.Write( "[INPUT BOX] > " + sText);
        InputBoxDialog ibd = new InputBoxDialog();
        ibd.Show(contexto, sText, callback);
    }

    public static void InputBox(final Context contexto, final String Title, final String sText, final OnClickListenerPlus callback){
        // The four-argument form limits input to digits by defaulting to TYPE_CLASS_NUMBER.
        InputBox(contexto, Title, sText, InputType.TYPE_CLASS_NUMBER, callback);
    }

    /**
     * Standard dialog with one EditText. Ok passes the typed text to callback with
     * BUTTON_POSITIVE; Cancelar passes null with BUTTON_NEGATIVE. Callers must therefore check the
     * button before using the value.
     */
    public static void InputBox(final Context contexto, final String Title, final String sText, int inputType, final OnClickListenerPlus callback){
        final AlertDialog.Builder alert = new AlertDialog.Builder(contexto);
        alert.setTitle(Title);
        alert.setMessage(sText);
        Logger.Write( "[INPUT BOX {" + Title + "}] > " + sText);
        // Set an EditText view to get user input
        final EditText input = new EditText(contexto);
        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        para.setMargins(18, 20, 18, 20);
        para.gravity = Gravity.CENTER_HORIZONTAL;
        input.setLayoutParams(para);
        input.setInputType(inputType);

        alert.setView(input);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Global.VibraTecla();
                String value = input.getText().toString();
                callback.onClick(dialog, DialogInterface.BUTTON_POSITIVE, value);
            }
        });

        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Global.VibraTecla();
                callback.onClick(dialog, DialogInterface.BUTTON_NEGATIVE, null);
            }
        });

        // One-shot timer that runs on its own thread 1000 ms after scheduling, after show() has
        // already been called. It toggles the soft keyboard once, then cancels itself so the timer
        // thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() { ((InputMethodManager)contexto.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS); timer.cancel(); }
        }, 1000);

        alert.show();

    }

    /**
     * Falls back to toString() when getMessage() is null, so exceptions without a message still
     * show their class name.
     */
    public static void MostraMensagemErro(final Context context, final Exception e) {
        final String title = "Comanda Eletrônica";
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setMessage((e.getMessage() == null ? e.toString() : e.getMessage()));
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int buttonId) {
                Global.VibraTecla();
            }
        });
        Logger.Write( "[MENSAGEM ERRO] > " + e.getMessage());
        alert.show();

        // Dialog text views and buttons exist only after show(), which is why resizing comes after
        // it; findViewById and getButton would return null before.
        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setTextSize(25);

            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);
        }
    }

    public static void MostraMensagem(final Context context, String msg) {
        final String title = "Comanda Eletrônica";
        MostraMensagem(context, msg, title);
    }

    public static void MostraMensagem(final Context context, String msg, final DialogInterface.OnClickListener callback) {
        final String title = "Comanda Eletrônica";
        MostraMensagem(context, msg, title, callback);
    }

    public static void MostraMensagem(final Context context, String msg, final String title) {
        MostraMensagem(context, msg, title, null);
    }

    /**
     * One progress dialog shared by every MostraAguarde call and by FechaAguarde. It stays
     * allocated after being dismissed so the next call can reuse it.
     */
    private static ProgressDialog dialog = null;

    /**
     * Not cancelable, so only Ok closes it; callback, when given, receives BUTTON_POSITIVE. An
     * empty msg is replaced by a generic internal-error text.
     */
    public static void MostraMensagem(final Context context, String msg, final String title, final DialogInterface.OnClickListener callback) {
        if (Global.isEmpty(msg)) msg = "Ocorreu um erro interno, tente novamente.";

        AlertDialog alert = new AlertDialog.Builder(context).create();

        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface v, int buttonId) {
                Global.VibraTecla();
                if (callback != null) callback.onClick(v, DialogInterface.BUTTON_POSITIVE);
            }
        });

        Logger.Write( "[MENSAGEM] > " + msg);
        alert.show();

        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setTextSize(25);

            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);
        }
    }

    public static void MostraMensagemErro(Context context, Excecao e) {
        // The cast picks the Exception overload; without it the call would resolve back to this
        // same method and recurse.
        MostraMensagemErro(context, (Exception) e);
    }

    public static void MostraPergunta(Context context, String msg, DialogInterface.OnClickListener callback) {
        MostraPergunta(context, msg, "Comanda Eletrônica", callback);
    }

    /**
     * Both buttons share callback, so it must tell Sim from Não by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    public static void MostraPergunta(Context context, String msg, String title, DialogInterface.OnClickListener callback) {
// set up dialog
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setTitle(title);
        alertbox.setMessage(msg);
        alertbox.setPositiveButton("Sim", callback);
        alertbox.setNegativeButton("Não", callback);
        AlertDialog alert = alertbox.create();

        Logger.Write( "[PERGUNTA] > " + msg);
        alert.show();

        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setTextSize(25);

            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);

            Button btn2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn2.setTextSize(25);
        }
    }

    /**
     * Reuses the shared dialog when it was built for the same context, only updating its text. For
     * a different context the old dialog is dismissed first and a new one is built, since a dialog
     * is tied to the context that created it.
     */
    public static void MostraAguarde(Context context, String texto) {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
        } else
        if (!dialog.getContext().equals(context)) {
            FechaAguarde();
            dialog = new ProgressDialog(context);
        }

        dialog.setCancelable(false);
        dialog.setMessage(texto);
        Logger.Write( "[AGUARDE] > " + texto);
        dialog.show();

        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialog.getWindow().getAttributes();
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null) textView.setTextSize(25);
        }
    }

    /**
     * Dismisses only a visible dialog; calling it when nothing is shown, or before any
     * MostraAguarde, does nothing.
     */
    public static void FechaAguarde() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    static public void MostraAguarde(Context context) {
        MostraAguarde(context, "Aguarde...");
    }


}
