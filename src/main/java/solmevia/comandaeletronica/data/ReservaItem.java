/*
 * Holds one reserved product line (the reservation, its product link, the product, a description,
 * a quantity and an optional cap) and moves it between Android components as a Parcelable. The
 * writeToParcel method and the Parcel constructor must keep the same field order, and
 * ValidarQuantidadeMaxima checks a quantity against the cap.
 */
package solmevia.comandaeletronica.data;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservaItem implements Parcelable {

    private int IDReserva = 0;
    private int IDReservaProduto = 0;
    private int IDProduto = 0;
    private String DescricaoProduto = "";
    private double Quantidade = 0;
    /**
     * Zero means no cap; ValidarQuantidadeMaxima only enforces a positive value.
     */
    private double QuantidadeMaximaPermitida = 0;

    public ReservaItem() {
    }

    /**
     * Used by CREATOR to rebuild an item from a parcel written by writeToParcel.
     */
    public ReservaItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    public int getIDReserva() {
        return IDReserva;
    }

    public void setIDReserva(int IDReserva) {
        this.IDReserva = IDReserva;
    }

    public int getIDProduto() {
        return IDProduto;
    }

    public void setIDProduto(int IDProduto) {
        this.IDProduto = IDProduto;
    }

    public String getDescricaoProduto() {
        return DescricaoProduto;
    }

    public void setDescricaoProduto(String descricaoProduto) {
        DescricaoProduto = descricaoProduto;
    }

    public double getQuantidade() {
        return Quantidade;
    }

    public void setQuantidade(double quantidade) {
        Quantidade = quantidade;
    }

    public int getIDReservaProduto() {
        return IDReservaProduto;
    }

    public void setIDReservaProduto(int IDReservaProduto) {
        this.IDReservaProduto = IDReservaProduto;
    }

    public double getQuantidadeMaximaPermitida() {
        return QuantidadeMaximaPermitida;
    }

    public void setQuantidadeMaximaPermitida(double quantidadeMaximaPermitida) {
        QuantidadeMaximaPermitida = quantidadeMaximaPermitida;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes three ints, a string and two doubles; readFromParcel reads them back in exactly this
     * order, so adding, removing or reordering a field here without the same change there shifts
     * every later value.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.IDReserva);
        parcel.writeInt(this.IDReservaProduto);
        parcel.writeInt(this.IDProduto);
        parcel.writeString(this.DescricaoProduto);
        parcel.writeDouble(this.Quantidade);
        parcel.writeDouble(this.QuantidadeMaximaPermitida);
    }

    private void readFromParcel(Parcel parcel) {

        this.IDReserva = parcel.readInt();
        this.IDReservaProduto = parcel.readInt();
        this.IDProduto = parcel.readInt();
        // May yield null if a null description was written, replacing the "" default.
        this.DescricaoProduto = parcel.readString();
        this.Quantidade = parcel.readDouble();
        this.QuantidadeMaximaPermitida = parcel.readDouble();

    }

    /**
     * The framework looks up this static CREATOR field by name to rebuild ReservaItem objects and
     * arrays from a parcel.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ReservaItem createFromParcel(Parcel parcel) {
            return new ReservaItem(parcel);
        }

        @Override
        public ReservaItem[] newArray(int size) {
            return new ReservaItem[size];
        }
    };

    /**
     * Returns false only when a positive cap exists and the argument exceeds it: with cap 5, 6
     * gives false and 5 gives true; with cap 0 any value gives true.
     */
    public boolean ValidarQuantidadeMaxima(double quantidadeAnterior) {
        boolean ret = true;

        if (QuantidadeMaximaPermitida > 0 && quantidadeAnterior > QuantidadeMaximaPermitida)
            ret = false;

        return ret;
    }
}
