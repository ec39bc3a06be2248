/*
 * Mutable holder, so a method can return a value through its argument.
 */
package solmevia.comandaeletronica.common;

public final class RefObject<T> {
    public T argvalue;

    public RefObject(T refarg) {
        argvalue = refarg;
    }
}
