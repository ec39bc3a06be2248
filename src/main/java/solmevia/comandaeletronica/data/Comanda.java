/*
 * Represents an order ticket (comanda) tied to a table, with its item list cached from
 * ComandaProdutoDB and its data written through ComandaDB. getPedidos loads items lazily and can
 * reload them while keeping items not yet saved. Gravar either creates or reuses the comanda row,
 * then numbers and saves only the unsaved items. getVlTotalComanda computes the bill and stores
 * its parts (service fee, discount, consumption credit) in fields that the related getters return
 * afterwards. Behaviour depends on Global flags such as TipoComanda, PedeNome, VinculaCliente and
 * AgrupaPedidoMesa.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.activities.Principal;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class Comanda {

    /**
     * Item cache. It is null until the first getPedidos call and is reset to null by Inicializa or
     * by a failed load.
     */
    private java.util.ArrayList<ComandaProduto> _Pedidos = null;
    public int id_comanda;
    public int no_comanda;
    /**
     * Replaced by the current time in Inicializa, which both constructors call.
     */
    public java.util.Date hr_abertura = new Date(0);
    public int st_comanda = 0;
    public int ic_eletronica = 1;
    public int MesNumero;
    public int idMesa;
    public int posicao;
    public String DescrMesa;
    public int IdCliente;
    public String NomeCliente;
    public float DescontoComanda = 0F;
    public ArrayList<Servico> Servicos;
    public Global.TipoDoCartao TipoCartao;
    public double ValorConsumo = 0;
    /**
     * This field and the three below are outputs of getVlTotalComanda, which clears them before
     * recalculating.
     */
    private float TotalTxServicoCalculado = 0F;
    private float TotalDescCalculado = 0F;
    private float TotalValorConsumo = 0;
    private float TotalValorConsumoRestam = 0;
    public int NumeroPessoas;
    public int PrivilegioMinimo;

    /**
     * Returns the cached list when present and reads the database only on the first call.
     */
    public ArrayList<ComandaProduto> getPedidos() {
        return getPedidos(false);
    }

    public ArrayList<ComandaProduto> getPedidos(boolean ForceDB) {
        try {

            // A forced reload runs even when a cache exists. A normal call after the first one
            // returns the cached list without reversing it again.
            if ((_Pedidos == null) || (ForceDB == true)) {
                ArrayList<ComandaProduto> aux = new ArrayList<ComandaProduto>();

                // Items not yet saved exist only in memory, so they are copied out before the
                // reload overwrites the cache.
                if (ForceDB && (_Pedidos != null)) {
                    for (ComandaProduto cp : _Pedidos) {
                        if (cp.GravadoNoDB == false)
                            aux.add(cp);
                    }
                }

                ComandaProdutoDB cpdb = new ComandaProdutoDB();
                this._Pedidos = cpdb.LoadByIdComanda(this);

                // The unsaved items go before the loaded ones. For unsaved [A] and loaded [X, Y],
                // the list becomes [A, X, Y].
                if (!aux.isEmpty()) {
                    if (this._Pedidos != null)
                        aux.addAll(this._Pedidos);

                    this._Pedidos = (ArrayList) aux.clone();
                }

                // The final order is reversed, so the example above becomes [Y, X, A], and
                // loaded-only lists also come back in reverse of the load order.
                Collections.reverse(_Pedidos);
            }

        } catch (RuntimeException err) {
            // Clearing the cache makes the next call try the database again instead of returning a
            // partly built list.
            this._Pedidos = null;
            throw err;
        }

        return _Pedidos;
    }

    public Comanda(int idMesa, int mesNumero) {
        Inicializa(idMesa, mesNumero);
    }

    public Comanda() {
        Inicializa(0, 0);
    }

    /**
     * Resets every field to its empty state, so a Comanda counts as unsaved until id_comanda
     * becomes positive.
     */
    private void Inicializa(int idMesa, int mesNumero) {
        this.hr_abertura = new Date();
        this.ic_eletronica = 1;
        this.st_comanda = 0;
        this.id_comanda = 0;
        this._Pedidos = null;
        this.idMesa = idMesa;
        this.DescrMesa = "";
        this.NomeCliente = "";
        this.MesNumero = mesNumero;
        this.IdCliente = 0;
        this.DescontoComanda = 0F;
        this.TotalTxServicoCalculado = 0F;
        this.TotalDescCalculado = 0F;
        this.PrivilegioMinimo = 0;
        this.TotalValorConsumo = 0F;
        this.TotalValorConsumoRestam = 0F;
    }

    /**
     * Any id_comanda above 0 means the row exists in the database.
     */
    public final boolean getGravadoNoDB() {
        return id_comanda > 0;
    }

    /**
     * The name is written only for a saved comanda, only when Global.PedeNome is on, and only for
     * a non-blank name.
     */
    public final void GravaNomeCliente() {
        if (this.getGravadoNoDB() && this.NomeCliente != null && Global.PedeNome && this.NomeCliente.trim().length() > 0) {
            ComandaDB cdb = new ComandaDB();
            cdb.SetNomeCliente(id_comanda, NomeCliente);
        }
    }


    public final void GravaNroPessoas() {
        // Writes the number of people only when Global.PedirPessoas equals 1.
        if (this.getGravadoNoDB() && Global.PedirPessoas == 1) {
            ComandaDB cdb = new ComandaDB();
            cdb.SetNroPessoas(id_comanda, NumeroPessoas);
        }
    }

    public final void GravaCliente() {
        if (this.getGravadoNoDB() && Global.VinculaCliente) {
            ComandaDB cdb = new ComandaDB();
            cdb.SetCliente(id_comanda, IdCliente);
        }
    }

    private final void AgrupaNaMesa(int IdComanda, String DescrMesa) {
        // Does nothing unless Global.AgrupaPedidoMesa is set.
        if (Global.AgrupaPedidoMesa) {
            ComandaDB cdb = new ComandaDB();
            cdb.AgrupaNaMesa(IdComanda, DescrMesa);
        }
    }

    /**
     * Reports success without touching the database when grouping by table is off.
     */
    public final boolean LiberaComandasDaMesa(String Mesa) {
        if (Global.AgrupaPedidoMesa) {
            ComandaDB cdb = new ComandaDB();
            return cdb.LiberaComandasDaMesa(Mesa);
        } else
            return true;
    }

    public final boolean Gravar() {
        return Gravar(false);
    }

    /**
     * Returns true or throws. BloqMesa additionally groups the comanda on its table before the
     * items are saved.
     */
    public final boolean Gravar(boolean BloqMesa) {
        boolean bGravouComanda = false;


        //>>> Cria nova comanda
        if (this.getGravadoNoDB() == false) {
            ComandaDB cdb = new ComandaDB();

            // In the table-without-comanda mode, the table number serves as the comanda number.
            if (Global.TipoComanda == TipoControleComanda.ControleMesaSemComanda)
                this.no_comanda = this.MesNumero;

            // Reuses an open comanda with the same table and number instead of creating a
            // duplicate. In that case only the id is copied.
            Comanda c = cdb.GetComandaAberta(this.idMesa, this.no_comanda);

            if (c == null) {

                if (Global.TipoComanda == TipoControleComanda.SomenteControleComanda) {
                    // The minimum privilege is looked up by comanda number before the new row is
                    // written.
                    this.PrivilegioMinimo = new Comanda().GetPrivMin(this.no_comanda);
                }

                // The check below relies on Grava leaving id_comanda positive. Otherwise Gravar
                // throws.
                bGravouComanda = cdb.Grava(this, Global.MesaAtual.FilaEspera);
            } else
                this.id_comanda = c.id_comanda;
        } else {
            //>>> Se ja existe comanda, atualiza dados alterados.
            if (this.NomeCliente != null && Global.PedeNome && this.NomeCliente.trim().length() > 0) {
                // For an existing comanda, the name and the client link are rewritten on each save
                // when their Global flags allow it.
                ComandaDB cdb = new ComandaDB();
                cdb.SetNomeCliente(this.id_comanda, NomeCliente);
            }

            if (this.IdCliente > 0 && Global.VinculaCliente) {
                ComandaDB cdb = new ComandaDB();
                cdb.SetCliente(this.id_comanda, this.IdCliente);
            }

        }
        //<<< Cria nova comanda

        //>>> Grava os itens
        if (this.getGravadoNoDB() == false) {
            // Reached when neither creating nor reusing a comanda produced an id, so no item is
            // saved without a parent.
            Logger.Write("\tFalhou ao gravar a comanda");
            throw new Excecao("Falhou ao gravar a comanda");
        }

        // Only items with GravadoNoDB false are written. Items already saved are never sent again.
        if (this.getExistePedidoParaGravar()) {
            Logger.Write("\tGravando pedido { Comanda [ID:" + this.id_comanda + "]...");
            ComandaProdutoDB cpdb = new ComandaProdutoDB();
            ArrayList<ComandaProduto> lstGravar = this.getPedidosParaGravar();
            int QtItens = lstGravar.size();
            int NumeroPedido = 0;

            Logger.Write("\tQtd. itens a gravar para o pedido: " + QtItens);

            // A new order number is requested from the database only when there are items to save.
            if (QtItens > 0) {
                ComandaDB cdb = new ComandaDB();
                NumeroPedido = cdb.AtualizaNumeroPedido(id_comanda);
            }

            if (BloqMesa)
                this.AgrupaNaMesa(this.id_comanda, this.DescrMesa);

            int cnt = 1;

            // Each item of the batch gets its position and the batch size. With three items they
            // become 1/3, 2/3 and 3/3, all sharing the same NumeroPedido.
            for (ComandaProduto cp : lstGravar) {
                //>>>> numeração item/total do pedido
                cp.copItemQt = QtItens;
                cp.copItemNo = cnt;
                cp.copNumeroPedido =NumeroPedido;
                cnt++;
                //<<<<

                if (Global.PedeMesa) cp.DescrMesa = this.DescrMesa;
                cp.id_comanda = this.id_comanda;

                if (cp.idMesa == 0) // --> item sem mesa própria recebe a mesa da comanda
                    cp.idMesa = this.idMesa;

                // Each item is written on its own, after its comanda id, table and numbering are
                // set.
                cpdb.Grava(cp);
            }
            Logger.Write("\tFinalizou gravação dos itens { Comanda [ID:" + this.id_comanda + "]!");
            //<<< Grava os itens

            Principal.mPedidoAberto = false;
        }


        return true;
    }

    private int GetPrivMin(int no_comanda) {
        ComandaDB cdb = new ComandaDB();

        return cdb.GetPrivilegioMinimo(no_comanda);
    }

    /// <summary>
    /// Identifica se existem itens para gravar (não foram gravados ainda) abaixo da comanda.
    /// </summary>
    public final boolean getExistePedidoParaGravar() {
        // Builds the full unsaved list just to test whether it is empty.
        return this.getPedidosParaGravar().size() > 0;
    }


    /// <summary>
    /// Obtem relação dos itens (pedidos) ainda não gravados para inclusão abaixo da comanda.
    /// </summary>
    public final ArrayList<ComandaProduto> getPedidosParaGravar() {
        ArrayList<ComandaProduto> ret = new ArrayList<ComandaProduto>();

        // Goes through getPedidos, so the first call may load items from the database.
        for (ComandaProduto cp : this.getPedidos())
            if (cp.GravadoNoDB == false)
                ret.add(cp);
        return ret;
    }

    /// <summary>
    /// Retorna o total da comanda, não levando em consideração soma total TODOS os produtos, mas SOMENTE os que não foram gravados.
    /// </summary>
    public final double getVlTotalComandaNaoGravado()
    {
        double ret = 0;
        // Lines with a non-zero TxServico are service-fee markers and are left out of this total.
        for (ComandaProduto cp : this.getPedidosParaGravar())
            if (cp.TxServico == 0.0)
                ret += cp.getVlTotalLiquido();

        return ret;
    }

    public final double getVlTotalComanda() {
        Double ret;
        Double TxServico = 0.0;
        Double TotalProdIncideSrv = 0.0;
        Double TotalProd = 0.0;
        Double TotalServicos = 0.0;

        // The cached parts of the bill are cleared, so the getters only reflect the last call of
        // this method.
        this.TotalTxServicoCalculado = 0F;
        this.TotalDescCalculado = 0F;
        this.TotalValorConsumo = 0F;
        this.TotalValorConsumoRestam = 0F;

        for (ComandaProduto cp : this.getPedidos()) {

            // A non-zero TxServico marks a fee line, and its percentage is used instead of its
            // value; if there are several, the last one wins. Tipo 0 items count as products, and
            // any other type counts as a service carrying a ValorConsumo credit.
            if (cp.TxServico == 0.0) {
                if (cp.Tipo == 0) {
                    TotalProd += cp.getVlTotalLiquido();
                    if (cp.getProdutoPedido().IncideServico)
                        TotalProdIncideSrv += cp.getVlTotalLiquido();

                } else {
                    TotalServicos += cp.getVlTotalLiquido();
                    this.TotalValorConsumo += cp.ValorConsumo;
                }
            } else
                TxServico = cp.TxServico;

        }

        ret = TotalProd;

        // Trecho para realizar calculo do valor de consumo. Abate do total da conta da comanda
        if (this.TotalValorConsumo > 0)
            if ((ret - this.TotalValorConsumo) < 0) {
                // The nested if takes the else, so the credit is only applied when it is positive.
                // With products 20 and credit 30, the total becomes 0 and 10 remains. With
                // products 100 and credit 30, the total becomes 70 and the remainder is stored as
                // -70.
                ret = 0.0;
                this.TotalValorConsumoRestam = (float) (this.TotalValorConsumo - TotalProd);
            } else {
                ret -= this.TotalValorConsumo;
                this.TotalValorConsumoRestam = (float) (ret * -1F);
            }

        if ((this.Servicos != null) && (this.Servicos.size() > 0))
            for (Servico srv : this.Servicos) {
                // A percentage entry in Servicos overrides the fee found among the items. A fixed
                // entry adds its ValorUnit straight to the total.
                if (srv.Percentual > 0)
                    TxServico = srv.Percentual;
                else
                    ret += srv.ValorUnit;
            }

        if (TxServico > 0) {
            // The fee applies only to products flagged IncideServico and uses their full value
            // before the consumption credit. Products of 100 at 10% add 10.
            this.TotalTxServicoCalculado = (float) (TotalProdIncideSrv * TxServico / 100.0);
            ret += this.TotalTxServicoCalculado;
        }

        // Service items are added after the fee, so no fee is charged on them.
        ret += TotalServicos;

        if (this.DescontoComanda > 0) {
            // The discount percentage applies to everything added so far. 110 with a 5% discount
            // loses 5.50 and becomes 104.50, which is then rounded to 2 decimals.
            this.TotalDescCalculado = (float) ((ret * this.DescontoComanda) / 100.0);
            ret -= this.TotalDescCalculado;
        }

        return Global.Round(ret, 2);
    }

    /**
     * Returns the value stored by the last getVlTotalComanda call, or 0 if it has not run.
     */
    public final float getTotalTxServicoCalculado() {
        return this.TotalTxServicoCalculado;
    }

    public final float getValorConsumo() {
        return this.TotalValorConsumo;
    }

    public final float getValorConsumoRestam() {
        return this.TotalValorConsumoRestam;
    }

    public final float getTotalDescCalculado() {
        return this.TotalDescCalculado;
    }

    public final boolean ExisteComanda(int idMesa, int NoComanda) {
        ComandaDB cdb = new ComandaDB();
        return cdb.ExisteComanda(idMesa, NoComanda);
    }

    public final Object[] GetComandaPermiteAbrir(int idMesa, int NoComanda) {
        ComandaDB cdb = new ComandaDB();
        return cdb.GetComandaPermiteAbrir(idMesa, NoComanda);
    }

    public final Comanda GetComandaSeExiste(int idMesa, int NoComanda) {
        return new ComandaDB().GetComandaAberta(idMesa, NoComanda);
    }

    public final Comanda GetComandaUnica(int idMesa) {
        return new ComandaDB().GetComandaUnica(idMesa);
    }

    public final int ContaComandasAbertas(int idMesa) {
        ComandaDB cdb = new ComandaDB();
        return cdb.ContaComandasAbertas(idMesa);
    }

    public final int GetOperacao(int idComanda) {
        ComandaDB cdb = new ComandaDB();
        return cdb.GetOperacao(idComanda);
    }

    public String getItensVendidosFormatadoParaSP(ComandaProduto exclude) {
        StringBuilder sb = new StringBuilder();

        // Each unsaved item becomes id|quantity* with the quantity cut to an int, so product 12
        // with 2.5 units is written as 12|2*.
        for (ComandaProduto cp : this.getPedidosParaGravar())
            sb.append(cp.IdProduto + "|" + (int) cp.quantidade + "*");

        return sb.toString();
    }

    public boolean SetPreConta() {
        ComandaDB cdb = new ComandaDB();
        return cdb.SetPreConta(this.id_comanda);
    }

    /**
     * Unlike getVlTotalComanda, this total comes from the database through ComandaDB and not from
     * the items in memory.
     */
    public final double getSomaTotalComanda() {
        ComandaDB cdb = new ComandaDB();
        return cdb.SomaTotalComanda(this);
    }
}
