/*
 * A numeric keypad screen. Each digit or comma button appends its own label to the input field,
 * and OK hands the typed text to a callback and closes the screen. The callback lives in a static
 * field set by ShowDialog, which then starts a fresh instance. So ShowDialog has to run before the
 * new screen's OK is pressed, and only the most recently stored callback is kept.
 */
package solmevia.comandaeletronica.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.OnClickListenerPlus;

public class NumericInputBox extends BaseActivity {
	
	/**
	 * Static so that the instance calling ShowDialog and the instance the system creates see the
	 * same value; a second ShowDialog before OK replaces the first callback.
	 */
	private static OnClickListenerPlus ClickCallback;
    
    // Declarações dos componentes
    private Button btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9, btn0, btnComma;
    public String retorno;
    EditText txtInputBox;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tecladonumerico);
		
		txtInputBox = (EditText) findViewById(R.id.txtInput);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this.btnOkClick);
		
		// All eleven buttons share one listener, so what gets typed is exactly the buttons' labels
		// from the layout; pressing btn1 then btn2 gives their two labels joined.
		btn1 = (Button) findViewById(R.id.btn1);
		btn1.setOnClickListener(btnNumericClick);
		
		btn2 = (Button) findViewById(R.id.btn2);
		btn2.setOnClickListener(btnNumericClick);
		
		btn3 = (Button) findViewById(R.id.btn3);
		btn3.setOnClickListener(btnNumericClick);
		
		btn4 = (Button) findViewById(R.id.btn4);
		btn4.setOnClickListener(btnNumericClick);
		
		btn5 = (Button) findViewById(R.id.btn5);
		btn5.setOnClickListener(btnNumericClick);
		
		btn6 = (Button) findViewById(R.id.btn6);
		btn6.setOnClickListener(btnNumericClick);
		
		btn7 = (Button) findViewById(R.id.btn7);
		btn7.setOnClickListener(btnNumericClick);
		
		btn8 = (Button) findViewById(R.id.btn8);
		btn8.setOnClickListener(btnNumericClick);
		
		btn9 = (Button) findViewById(R.id.btn9);
		btn9.setOnClickListener(btnNumericClick);
		
		btn0 = (Button) findViewById(R.id.btn0);
		btn0.setOnClickListener(btnNumericClick);
		
		btnComma = (Button) findViewById(R.id.btnComma);
		btnComma.setOnClickListener(btnNumericClick);
	}
	
	private android.view.View.OnClickListener btnNumericClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			// Rebuilds the whole text as old text plus label, so input always goes at the end
			// whatever the cursor position.
			txtInputBox.setText(txtInputBox.getText().toString() + ((Button)v).getText());
		}
	};
	
	private android.view.View.OnClickListener btnOkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Global.VibraTecla();
			// The raw text is passed on unchecked and may be empty; the callback gets a null
			// dialog and BUTTON_POSITIVE, as a dialog's positive button would send.
			retorno = txtInputBox.getText().toString();
			// Throws if ShowDialog was never called.
			ClickCallback.onClick(null, DialogInterface.BUTTON_POSITIVE, retorno); 
			finish();
		}
	};
	
	/**
	 * Stores the callback (shared by every instance), then starts a new NumericInputBox through the
	 * Intent; the started activity hands its OK to that callback.
	 */
	public void ShowDialog(Activity context, OnClickListenerPlus ClickCallBack){
		this.ClickCallback = ClickCallBack;
		
		Intent myIntent = new Intent(context, NumericInputBox.class);
		context.startActivity(myIntent);
	}
}
