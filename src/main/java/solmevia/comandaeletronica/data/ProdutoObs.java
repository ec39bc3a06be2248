package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.CheckBoxItemBase;

import java.io.Serializable;

/**
 * Classe que representa as observações de um Produto
 * 
 *         A classe ProdutoObs serve para mapear a tabela ProdutoObs, utilizada
 *         na funcionalidade de observações dos produtos.
 * 
 */
public class ProdutoObs extends CheckBoxItemBase implements Serializable {
	public int idObs;
	public String Descricao;
	/* ID do produto ao qual a observação pertence */
	public int IdProduto;

	public int IdProdutoComposicao;
	public int IdProdComp;
	
	public int ContadorQuantidade;
	
	/* Indica se a observação está marcada */
	public boolean Marcado;

	/**
	 * Initial checked state, kept for comparison with Marcado after the user edits it.
	 */
	public boolean MarcadoOriginal;
	
	public double Quant;
	public double QuantOriginal;
	public String Unidade;
	public double Divisor;
	public double Aumento;
	public double Diminui;
	public boolean ExibeVF;
	public double Valor;


}
