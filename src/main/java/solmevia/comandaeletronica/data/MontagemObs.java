/*
 * Adds idMontagemItem and idMontagemObs to a CheckBoxItemBase entry.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.CheckBoxItemBase;

public class MontagemObs extends CheckBoxItemBase {
	public int idMontagemItem;
	public int idMontagemObs;
}
