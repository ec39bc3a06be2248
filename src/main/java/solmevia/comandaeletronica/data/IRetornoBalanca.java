/*
 * Returns a weight reading as a string.
 */
package solmevia.comandaeletronica.data;

public interface IRetornoBalanca {
    public String getPeso();
}
