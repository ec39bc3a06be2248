/*
 * Declares an empty public class with no fields or methods.
 */
package solmevia.comandaeletronica.data;

public class CustomHandler {
}
