/*
 * Holds one ordered item of a comanda: its ids, quantity, table data, observations and assembly
 * parts, and works out its prices on demand. The unit price comes either from the product's
 * PrecoVenda or from its Montagens, depending on Global.MontagemFormaCalc. The gross total is the
 * unit price times the quantity, and the net total subtracts the per-unit discount times the
 * quantity. Each result is cached in a private field and recomputed only while that field is zero,
 * so RecalculaTotalLiquido must run after quantity, price or discount change. The product is
 * fetched lazily from Global.DBLoadedData by IdProduto.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.util.ArrayList;
import java.util.Date;

public class ComandaProduto
{
    public int IdProduto;

    public int id_pedido;
    public int id_comanda;
    public String DescrMesa;
    public int no_mesa;
    public int idMesa;
    public boolean GravadoNoDB = false;
    public double quantidade;
    /**
     * Replaced by the current time in the constructor, so the epoch value only survives if a
     * caller resets it.
     */
    public Date hr_pedido = new Date(0);
    public int copNumeroPedido; // No Pedido
    public int copItemNo; // Item Atual
    /**
     * copItemNo and copItemQt are written as-is to the item row by ComandaProdutoDB.Grava.
     */
    public int copItemQt; // Total
    public Comanda Comanda;
    public int copItem = 0;
    public int PedeObs = 0;
    public String Observacao;
    /**
     * Only Tipo 0 gets a calculated gross total; any other type yields 0 unless a total is preset
     * through setValorTotalBruto.
     */
    public int Tipo = 0;
    public double TxServico = 0;
    public double ValorConsumo = 0;
    public boolean isMontagem = false;
    public ArrayList<ComandaProdutoMontagem> Montagens = new ArrayList<>();
    public ArrayList<ProdutoObs> ProdutoObservacoes = new ArrayList<>();
    public ArrayList<ProdutoObs> ProdutoObservacoesTodas = new ArrayList<>();
    public int PromocaoItem;
    public String PromocaoDescricao;
    
    public int ExcedeuQtMax;
    public double QuantidadeExedidaPromocao;
    /**
     * When set above zero and no explicit discount exists, getValorDesconto derives the discount
     * from the unit price minus this value.
     */
    public double ValorItemAposDesconto;

    private double _ValorUnitario;
    private Produto _ProdutoPedido = null;
    private double _ValorTotalBruto;
    private double _ValorTotalLiquido;
    private double ValorDesconto;

    /**
     * Reads comanda.id_comanda, so a null comanda throws NullPointerException.
     * setProdutoPedido(null) resets IdProduto to 0 until a product or id is assigned.
     */
    public ComandaProduto(Comanda comanda)
    {
        hr_pedido = new Date();
        quantidade = 1;
        setProdutoPedido(null);
        this.Comanda = comanda;
        this.id_comanda = comanda.id_comanda;
    }

    /**
     * A cached value counts only when positive, so a zero total is recalculated on every call.
     * Example: unit 12.50 and quantity 3 give 37.50, rounded to 2 decimals.
     */
    public final double getVlTotalBruto()
    {
        if (_ValorTotalBruto > 0)
            return _ValorTotalBruto;

        double vlTotal = 0;
        if (Tipo == 0)
        {
            if (getProdutoPedido() != null)
            {
                vlTotal = getValorUnitario() * quantidade;
            }
        }
        _ValorTotalBruto = Global.Round(vlTotal, 2);
        return _ValorTotalBruto;
    }

    /**
     * Example: gross 20.00, quantity 2 and discount 1.50 give 20.00 - 3.00 = 17.00. Without a
     * discount the gross total is used unchanged.
     */
    public final double getVlTotalLiquido()
    {
        if (_ValorTotalLiquido == 0)
        {
            if (getValorDesconto() > 0)
            {
                _ValorTotalLiquido = Global.Round((getVlTotalBruto() - (quantidade * getValorDesconto())),
                        2);
            } else
            {
                _ValorTotalLiquido = getVlTotalBruto();
            }
        }
        return _ValorTotalLiquido;
    }

    /**
     * Clears both cached totals and rebuilds them. The unit price and discount caches are kept.
     */
    public final void RecalculaTotalLiquido()
    {
        _ValorTotalBruto = 0;
        _ValorTotalLiquido = 0;
        getVlTotalLiquido();
    }

    /**
     * Example: unit 10.00 and ValorItemAposDesconto 8.50 store a discount of 1.50. Once non-zero,
     * the discount is not derived again.
     */
    public double getValorDesconto()
    {
        if (ValorDesconto == 0 && ValorItemAposDesconto > 0)
        {
            ValorDesconto = getValorUnitario() - ValorItemAposDesconto;
        }
        return ValorDesconto;
    }

    public void setValorDesconto(double valor)
    {
        ValorDesconto = valor;
    }

    /**
     * Looks the product up each time while it is still null, for instance when IdProduto has no
     * match.
     */
    public final Produto getProdutoPedido()
    {
        if ((_ProdutoPedido == null))
        {
            _ProdutoPedido = Global.DBLoadedData.getProduto(IdProduto);
        }
        return _ProdutoPedido;
    }
    
    /**
     * Scans every loaded service for one whose IdServico equals IdProduto, returning null when
     * none matches. The result is not cached.
     */
    public final Servico getServicoPedido()
    { 
        for (Servico servico : Global.DBLoadedData.getServicos() ) {
            if(servico.IdServico.intValue() == this.IdProduto){
                return servico;
            }
        }
        return null;
    }

    public final void setProdutoPedido(Produto value)
    {
        _ProdutoPedido = value;
        if (value == null)
        {
            IdProduto = 0;
        } else
        {
            IdProduto = value.IdProduto;
        }
    }

    /**
     * With form 2, PrecoVenda 10.00 plus parts worth 2.50 and 1.50 gives 14.00. With forms 0 and
     * 1, or any other value, an empty or zero result falls back to PrecoVenda. Prices keep 4
     * decimals here, and totals are rounded to 2.
     */
    public final double getValorUnitario()
    {
        // calcula o valor unitário apenas se ainda for zero e existir um produto associado ao comandaproduto.
        if (_ValorUnitario == 0 && getProdutoPedido() != null)
        {
            double tmpValorUnitario = 0;
            if (Montagens != null)
            {
                if (Global.MontagemFormaCalc == 0)
                    tmpValorUnitario = getSomaValoresMontagem();
                else if (Global.MontagemFormaCalc == 1)
                    tmpValorUnitario = getMaiorValorMontagemItem();
                else if (Global.MontagemFormaCalc == 2)
                {
                    tmpValorUnitario = Global.Round(
                            getProdutoPedido().PrecoVenda, 4);
                    tmpValorUnitario += getSomaValoresMontagem();
                }

                if (tmpValorUnitario > 0)
                {
                    _ValorUnitario = tmpValorUnitario;
                } else
                {
                    _ValorUnitario = Global.Round(getProdutoPedido().PrecoVenda,
                            4);
                }
            } else
            {
                _ValorUnitario = Global.Round(getProdutoPedido().PrecoVenda, 4);
            }
        }

        return _ValorUnitario;

    }

    public final void setValorUnitario(double value)
    {
        _ValorUnitario = value;
    }

    /**
     * Example: unit 10.00 minus discount 1.50 is formatted with the "0.00" pattern as 8.50.
     */
    public final String getValorUnitarioLiquidoFormatado()
    {
        return Global.FormatNumber((getValorUnitario() - getValorDesconto()),
                "0.00");
    }

    /**
     * Whole quantities use the "0" pattern, so 3.0 shows as 3, while 2.5 shows as 2.50.
     */
    public final String getQuantidadeFormatado()
    {
        if (Math.ceil(quantidade) != quantidade)
        {
            return Global.FormatNumber(quantidade, "0.00");
        } else
        {
            return  Global.FormatNumber(quantidade, "0");
        }
    }

    public final String getVlTotalLiquidoFormatado()
    {
        return Global.FormatNumber(getVlTotalLiquido(), "0.00");
    }

    /**
     * Returns 0 when there are no parts or none has a positive net value.
     */
    private double getMaiorValorMontagemItem()
    {
        double maior = 0;
        for (ComandaProdutoMontagem cpm : Montagens)
        {
            if (cpm.getValorLiquido() > maior)
            {
                maior = cpm.getValorLiquido();
            }
        }
        return Global.Round(maior, 4);
    }

    private double getSomaValoresMontagem()
    {
        double valor = 0;
        for (ComandaProdutoMontagem cpm : Montagens)
        {
            valor += cpm.getValorLiquido();
        }
        return Global.Round(valor, 4);
    }

    /**
     * A positive value here takes precedence over the calculation in getVlTotalBruto.
     */
    public void setValorTotalBruto(double valor)
    {
        _ValorTotalBruto = valor;
    }

    /**
     * Copies the product, table, unit price, time and quantity. The observation lists are shared
     * by reference, not duplicated. Montagens, discount, Tipo and id_pedido are not carried over,
     * and GravadoNoDB starts false.
     */
    public ComandaProduto Clone()
    {
        ComandaProduto nova = new ComandaProduto(Comanda);
        nova.setProdutoPedido(getProdutoPedido());
        nova.idMesa = idMesa;
        nova.setValorUnitario(getValorUnitario());
        nova.hr_pedido = hr_pedido;
        nova.DescrMesa = DescrMesa;
        nova.no_mesa = no_mesa;
        nova.quantidade = quantidade;
        nova.ProdutoObservacoes = ProdutoObservacoes;
        nova.ProdutoObservacoesTodas = ProdutoObservacoesTodas;
        return nova;
    }
}
