/*
 * Holds one reservation: its client, table, commands and items, plus display values such as
 * visibility flags, a client label and list drawables that the setters recompute whenever their
 * source field changes. The getters hand those values out ready to use. Parcelable support sends a
 * subset of the fields between Android components through a Parcel, and ValidarQuantidadeMaxima
 * checks a product's quantity limit against the reservation's items.
 */
package solmevia.comandaeletronica.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import solmevia.comandaeletronica.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Reserva implements Parcelable {

    /**
     * Android calls this to rebuild a Reserva from a Parcel written by writeToParcel.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Reserva createFromParcel(Parcel in) {
            return new Reserva(in);
        }

        public Reserva[] newArray(int size) {
            return new Reserva[size];
        }

    };

    /**
     * Field initializers run before this body, so idComandas and itensReserva are already empty
     * lists that readFromParcel can fill.
     */
    public Reserva(Parcel parcel) {
        readFromParcel(parcel);

    }

    private int idReserva;

    public int getIdReserva() {
        return idReserva;
    }

    public void setIdReserva(int idReserva) {
        this.idReserva = idReserva;
    }

    private List<Integer> idComandas = new ArrayList<Integer>();

    private Date dataHoraReserva;
    private Cliente cliente;

    private boolean transporteProprio;
    private String responsavelNome;
    private int status;
    private String descricaoMesa;
    private List<ReservaItem> itensReserva = new ArrayList<ReservaItem>();
    private String noComandasTexto="";
    private List<String> numeroComanda = new ArrayList<String>();

    public Reserva() {
        idComandas = new ArrayList<Integer>();
        numeroComanda=new ArrayList<String>();
    }

    public List<Integer> getIdComandas() {
        return idComandas;
    }

    /**
     * Recreates the list if it was set to null, and marks the command count as visible as soon as
     * one id exists.
     */
    public void addIdComanda(int idComanda) {
        if (idComandas == null)
            idComandas = new ArrayList<Integer>();

        idComandas.add(idComanda);
        numeroComandasVisibility = View.VISIBLE;
    }

    public Cliente getCliente() {
        return cliente;
    }

    /**
     * A null client shows "-" as the display name; otherwise the client's Nome is copied at call
     * time, so later changes to that client are not reflected.
     */
    public void setCliente(Cliente cliente) {
        this.cliente = cliente;

        if (this.cliente == null)
            nomeClienteView = "-";
        else
            nomeClienteView = this.cliente.Nome;
    }

    public Date getDataHoraReserva() {
        return dataHoraReserva;
    }

    public void setDataHoraReserva(Date dataHoraReserva) {
        this.dataHoraReserva = dataHoraReserva;
    }

    public boolean getTransporteProprio() {
        return transporteProprio;
    }

    /**
     * The colours depend on descricaoMesa as it is when this runs, so setDescricaoMesa must be
     * called first. A blank or null table always selects the no-table selectors, whatever
     * transporteProprio is.
     */
    public void setTransporteProprio(boolean transporteProprio) {
        this.transporteProprio = transporteProprio;

        if(getDescricaoMesa()==null || getDescricaoMesa().trim().length()==0)
        {
            listColorPar = R.drawable.selector_reserva_sem_mesa1;
            listColorImpar =R.drawable.selector_reserva_sem_mesa2;
        }
        else
        {
            if (this.transporteProprio) {
                listColorPar = R.drawable.selector1;
                listColorImpar = R.drawable.selector2;
            } else {
                listColorPar = R.drawable.selector1green;
                listColorImpar = R.drawable.selector2green;
            }
        }
    }

    public String getResponsavelNome() {
        return responsavelNome;
    }

    /**
     * The responsible person is shown only when the name has non-whitespace text; null, "" or "
     * " hide it.
     */
    public void setResponsavelNome(String responsavelNome) {
        this.responsavelNome = responsavelNome;

        if (getResponsavelNome() != null && !getResponsavelNome().trim().equals(""))
            responsavelVisibility = View.VISIBLE;
        else
            responsavelVisibility = View.GONE;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;

        // The payment icon is only shown for status 1
        if (this.status != 1)
            iconePagamentoComandaVisibility = View.GONE;
        else
            iconePagamentoComandaVisibility = View.VISIBLE;
    }

    public String getDescricaoMesa() {
        return descricaoMesa;
    }

    public void setDescricaoMesa(String descricaoMesa) {
        this.descricaoMesa = descricaoMesa;
    }

    public List<ReservaItem> getItensReserva() {
        return itensReserva;
    }

    public void setItensReserva(List<ReservaItem> itensReserva) {
        this.itensReserva = itensReserva;
    }



    public List<String> getNumeroComandas() {
        return numeroComanda;
    }

    /**
     * Adds the number to the list and appends it to the comma-separated text, so adding "12" then
     * "15" gives "12,15". Unlike addIdComanda, it leaves numeroComandasVisibility unchanged.
     */
    public void addNumeroComanda(String numeroComanda) {
        if(this.numeroComanda==null)
            this.numeroComanda=new ArrayList<String>();

        this.numeroComanda.add(numeroComanda);

        if(noComandasTexto.length()>0)
            noComandasTexto+=",";

        noComandasTexto+=numeroComanda;
    }

    public String getNumeroComandasTexto()
    {
        return this.noComandasTexto;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(idReserva);
        parcel.writeList(idComandas);
        // The date travels as text at one-second precision, so milliseconds are dropped on the
        // round trip.
        String dateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dataHoraReserva);
        parcel.writeString(dateString);
        parcel.writeString(responsavelNome);
        parcel.writeString(descricaoMesa);
        parcel.writeParcelable(cliente, flags);
        parcel.writeList(itensReserva);
    }

    /**
     * If the date text fails to parse, the stack trace is printed and the fields after it are not
     * read, so they keep their defaults.
     */
    private void readFromParcel(Parcel parcel) {
        try {
            idReserva = parcel.readInt();
            parcel.readList(idComandas, Integer.class.getClassLoader());
            String dateString = parcel.readString();
            dataHoraReserva = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(dateString);
            responsavelNome = parcel.readString();
            descricaoMesa = parcel.readString();
            cliente = parcel.readParcelable(Cliente.class.getClassLoader());
            parcel.readList(itensReserva, ReservaItem.class.getClassLoader());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }


    /**
     * These display values start hidden, with the default selectors, until the matching setter is
     * called.
     */
    private double numeroPessoas=0;
    private String nomeClienteView="-";
    private int responsavelVisibility=View.GONE;
    private int numeroPessoasVisibility=View.GONE;
    private int numeroComandasVisibility=View.GONE;
    private int iconePagamentoComandaVisibility=View.GONE;

    private int listColorPar=R.drawable.selector1;
    private int listColorImpar=R.drawable.selector2;
    private int numeroPagamentos=0;
    private int numeroPagamentosVisibility=View.GONE;

    public double getNumeroPessoas()
    {
        return numeroPessoas;
    }

    public void setNumeroPessoas(double numeroPessoas)
    {
        this.numeroPessoas = numeroPessoas;

        // Only a positive count shows the field; zero or a negative number hides it.
        if(numeroPessoas>0)
            numeroPessoasVisibility = View.VISIBLE;
        else
            numeroPessoasVisibility = View.GONE;
    }

    public String getNomeClienteView()
    {
        return nomeClienteView;
    }

    public int getResponsavelVisibility()
    {
        return responsavelVisibility;
    }

    public int getNumeroPessoasVisibility()
    {
        return numeroPessoasVisibility;
    }

    public int getNumeroComandasVisibility()
    {
        return numeroComandasVisibility;
    }

    public int getIconePagamentoComandaVisibility()
    {
        return iconePagamentoComandaVisibility;
    }

    public int getListColorPar()
    {
        return listColorPar;
    }

    public int getListColorImpar()
    {
        return listColorImpar;
    }

    /**
     * Returns false when adding quantidade to everything already reserved for the product would
     * exceed qtMax. For example, items of that product with quantities 2 and 3, quantidade 4 and
     * qtMax 8 give 9 > 8, so false. A qtMax of zero or less means no limit, so the result is
     * always true.
     */
    public boolean ValidarQuantidadeMaxima(int idProduto,double quantidade,double qtMax)
    {
        double qtTotal=0;

        for (ReservaItem ri:itensReserva)
        {
            if(ri.getIDProduto()==idProduto)
                qtTotal+=ri.getQuantidade();
        }

        if(qtMax>0 && quantidade+qtTotal>qtMax)
            return false;
        else
            return true;
    }

    public void setNumeroPagamentos(int numeroPagamentos)
    {
        this.numeroPagamentos = numeroPagamentos;

        // Only a positive number of payments shows the count.
        if(this.numeroPagamentos>0)
            numeroPagamentosVisibility=View.VISIBLE;
        else
            numeroPagamentosVisibility=View.GONE;
    }

    public int getNumeroPagamentos()
    {
        return numeroPagamentos;
    }

    public  int getNumeroPagamentosVisibility()
    {
        return  numeroPagamentosVisibility;
    }
}
