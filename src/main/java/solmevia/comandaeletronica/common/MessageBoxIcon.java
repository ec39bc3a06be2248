/*
 * Names four icon choices for message boxes.
 */
package solmevia.comandaeletronica.common;

public enum MessageBoxIcon {
    Exclamation,
    Asterisk,
    Error,
    Hand
}
