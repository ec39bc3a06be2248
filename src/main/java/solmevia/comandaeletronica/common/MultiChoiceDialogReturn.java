/*
 * Pairs the items checked in a multi-choice dialog with the text typed into it.
 */
package solmevia.comandaeletronica.common;

import java.util.ArrayList;

public class MultiChoiceDialogReturn {

    public ArrayList<CheckBoxItemBase> selectedItems;
    public String InputText;

    public MultiChoiceDialogReturn(ArrayList<CheckBoxItemBase> selectedItems, String InputText) {
        this.selectedItems = selectedItems;
        this.InputText = InputText;
    }

}
