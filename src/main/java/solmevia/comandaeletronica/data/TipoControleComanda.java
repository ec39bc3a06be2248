/*
 * Ways of controlling orders, each tied to a fixed integer code returned by getValue.
 */
package solmevia.comandaeletronica.data;

public enum TipoControleComanda {
    ControleMesaNumeracaoManual(0),
    ControleMesaSemComanda(1),
    SomenteControleComanda(2),
    SomenteControleComandaNumeroControle(3);

    /**
     * The stored code, not ordinal(), is what getValue returns; keep the codes unchanged when
     * reordering constants.
     */
    private int intValue;

    private TipoControleComanda(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }
}
