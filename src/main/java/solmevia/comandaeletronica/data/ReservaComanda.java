/*
 * Groups a Comanda with the reservation items that belong to it and totals their quantities as a
 * number of people. The item list is created only when the first item is added.
 */
package solmevia.comandaeletronica.data;

import java.util.ArrayList;
import java.util.List;

public class ReservaComanda {

    private Comanda comanda;

    private List<ReservaItem> itensReserva;

    public ReservaComanda()
    {
    }

    /**
     * Returns null until AddItem has been called at least once.
     */
    public List<ReservaItem> getItensReserva() {
        return itensReserva;
    }

    public Comanda getComanda() {
        return comanda;
    }

    public void setComanda(Comanda comanda) {
        this.comanda = comanda;
    }

    /**
     * Sums the quantities of all items, for example 2 and 3 give 5, and returns 0 when no items
     * exist.
     */
    public double getNumeroPessoas() {
        double qtd = 0;

        if (itensReserva != null)
            for (ReservaItem r : itensReserva)
                qtd += r.getQuantidade();

        return qtd;
    }

    public void AddItem(ReservaItem reservaItem) {
        if (itensReserva == null)
            itensReserva = new ArrayList<ReservaItem>();

        itensReserva.add(reservaItem);
    }
}
