/*
 * Represents one assembly part chosen for a comanda item, with its quantity and observations. Its
 * net value is the quantity times the part's unit value.
 */
package solmevia.comandaeletronica.data;

import java.util.ArrayList;

public class ComandaProdutoMontagem
{
    public MontagemItem Montagem;
    public int PosicaoGrupo;
    private double _Quantidade;
    public int NoItem;
    public ArrayList<MontagemObs> MontagemObservacoes = new ArrayList<>();
    public String Observacao;
    
    public ComandaProdutoMontagem(MontagemItem montagem) 
    { 
        Montagem = montagem; 
    }
    public ComandaProdutoMontagem() 
    {
    	
    }
    
    public double getValorLiquido() { 
    	return getQuantidade() * Montagem.ValorUnitario; 
    }
    
    public void setQuantidade(double quantidade) { 
    	_Quantidade = quantidade; 
    }
    
    /**
     * A quantity of 0 or below is replaced by 1 and kept; for example, unset with unit 3.00 yields
     * net 3.00.
     */
    public double getQuantidade() {
        if (_Quantidade <= 0) _Quantidade = 1;
        return _Quantidade;
    }
}
