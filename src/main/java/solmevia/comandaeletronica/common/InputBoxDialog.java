/*
 * Numeric keypad dialog built from the tecladonumerico layout that fills a text field through
 * on-screen buttons instead of the soft keyboard. Show builds the dialog, binds every button in
 * BindComponents and displays it. Digit and comma buttons append their label, the back button
 * clears the field, and Ok or Cancelar report to the OnClickListenerPlus given to Show. Each
 * instance handles one dialog at a time, because the dialog, field and callback are kept in fields
 * that Show sets.
 */
package solmevia.comandaeletronica.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import solmevia.comandaeletronica.R;

public class InputBoxDialog {

    EditText txtInputBox;
    private Context context;
    Dialog dialog;
    private OnClickListenerPlus ClickCallback;

    /**
     * Last value confirmed with Ok. Cancelar passes this same value, which is null if Ok was never
     * pressed on this instance.
     */
    public String retorno;

    private Button
            btn0, btn1, btn2, btn3, btn4, btn5,
            btn6, btn7, btn8, btn9, btnComma;


    private View.OnClickListener btnNumericClick = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            // The button label is the text to append, so one listener serves every key.
            String inputData = ((Button) v).getText().toString();
            if (inputData.equals(",")){

            }
            txtInputBox.append(inputData);
            // Moves the cursor to the end so the next key also appends there.
            txtInputBox.setSelection(txtInputBox.getText().length());
        };
    };



    private View.OnClickListener btnBackClick = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            // Clears the whole entry rather than one character.
            txtInputBox.setText("");
        };
    };


    private View.OnClickListener btnOkClick = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            retorno = txtInputBox.getText().toString();
            // The callback gets null as its DialogInterface, so it must rely on the value
            // argument, not the dialog.
            ClickCallback.onClick(null, DialogInterface.BUTTON_POSITIVE, retorno);
            dialog.dismiss();
        }
    };

    private View.OnClickListener btnCancelClick = new View.OnClickListener() {
        public void onClick(View v) {
            Global.VibraTecla();
            ClickCallback.onClick(null, DialogInterface.BUTTON_NEGATIVE, retorno);
            dialog.cancel();
        }
    };

    /**
     * Must run before any button handler fires, since it sets the dialog, field and callback they
     * use. The dialog is not cancelable, so Back does not close it; only Ok or Cancelar do.
     */
    public void Show(final Context context, final String sText, final OnClickListenerPlus clickCallback) {
        this.context = context;

        this.ClickCallback = clickCallback;

        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.tecladonumerico);
        dialog.setTitle(sText);

        BindComponents(dialog);

        dialog.show();
    }

    private void BindComponents (Dialog dialog){
        txtInputBox = dialog.findViewById(R.id.txtInput);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(btnOkClick);

        // Keeps the system keyboard hidden so input comes only from the on-screen keys.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btn1 = dialog.findViewById(R.id.btn1);
        btn1.setOnClickListener(btnNumericClick);
        btn2 = dialog.findViewById(R.id.btn2);
        btn2.setOnClickListener(btnNumericClick);
        btn3 = dialog.findViewById(R.id.btn3);
        btn3.setOnClickListener(btnNumericClick);
        btn4 = dialog.findViewById(R.id.btn4);
        btn4.setOnClickListener(btnNumericClick);
        btn5 = dialog.findViewById(R.id.btn5);
        btn5.setOnClickListener(btnNumericClick);
        btn6 = dialog.findViewById(R.id.btn6);
        btn6.setOnClickListener(btnNumericClick);
        btn7 = dialog.findViewById(R.id.btn7);
        btn7.setOnClickListener(btnNumericClick);
        btn8 = dialog.findViewById(R.id.btn8);
        btn8.setOnClickListener(btnNumericClick);
        btn9 = dialog.findViewById(R.id.btn9);
        btn9.setOnClickListener(btnNumericClick);
        btn0 = dialog.findViewById(R.id.btn0);
        btn0.setOnClickListener(btnNumericClick);
        btnComma = dialog.findViewById(R.id.btnComma);
        btnComma.setOnClickListener(btnNumericClick);



        Button btnClear = dialog.findViewById(R.id.btnBack);
        btnClear.setOnClickListener(btnBackClick);

        Button btnCancel = dialog.findViewById(R.id.btnCancelar);
        btnCancel.setOnClickListener(btnCancelClick);

    }

}
