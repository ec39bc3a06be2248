/*
 * Holds a text and a checked flag, which starts false, for a checkable item; toString returns the
 * text, so lists that render items through toString show it.
 */
package solmevia.comandaeletronica.common;

public class CheckBoxItemBase {
	private String _text;
	private boolean _checked = false; 
	
	public void setChecked(boolean value) {
		_checked = value;
	}
	public boolean getChecked() {
		return _checked;
	}
	public void setText(String text) {
		_text = text;
	}
	public String getText() {
		return _text;
	}
	
	public String toString() {
		return _text;
	}
}
