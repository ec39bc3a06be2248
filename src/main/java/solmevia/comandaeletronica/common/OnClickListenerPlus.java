package solmevia.comandaeletronica.common;

import android.content.DialogInterface;

/**
 * Interface for capturing dialog clicks together with the text typed in the dialog
 */
public interface OnClickListenerPlus {
    /**
     * Event raised when a dialog button or item has been clicked
     *
     * @param dialog The dialog that received the click
     * @param index  The button that was clicked (e.g. BUTTON1) or the position of the item clicked
     * @param text   Text inputed on the dialog
     */
    void onClick(DialogInterface dialog, int index, String text);
}
