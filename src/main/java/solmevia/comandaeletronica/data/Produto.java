/*
 * Holds one product's sale settings as public fields filled by ProdutoDB, and checks a requested
 * quantity against its maximum and fraction rules. It also supplies two lists lazily. Its
 * observations start empty. Its montagem groups are loaded from MontagemDB on first request and
 * cached until replaced through the setter.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.util.ArrayList;

/**
 * Classe que representa Produto básica da aplicação
 *
 */
public class Produto implements Comparable {

	/**
	 * ID do produto
	 */
	public int IdProduto;

	/**
	 * Descrição do produto
	 */
	public String Nome;

	/**
	 * Preço de venda
	 */
	public float PrecoVenda;

	/**
	 * Preço de venda formatado com duas casas decimais
	 */
	public final String getPrecoFormatado() {
		return Global.FormatNumber(this.PrecoVenda, "0.00");
	}

	public boolean PedeQuantidade;

	public int proPedeValor;

	public boolean PermiteFracao;

	public double QuantidadeMaximaPermitida = 0;

	public boolean Composicao;

	public boolean PedeObservacoes;

	public int CorExibicaoFundo;

	public int CorExibicaoTexto;

	/**
	 * Flag de possui montagem
	 */
	public boolean PossuiMontagem;

	public int QtdMaxItensMontagem;

	public boolean LePesoBalanca;

	public boolean IncideServico;
	
	public boolean GrupoVende;
	public boolean Vende;
	
	/**
	 * Flag de possui promoção
	 */
	public boolean PossuiPromocao;

	/**
	 * Ambientes do grupo separados por virgula
	 */
	public String AmbientesGrupo;

	/**
	 * Id do grupo do produto
	 */
	public int IdGrupoProduto;

	public float Peso;

	/**
	 * Field initializers run before this body, so _Observacoes ends up as an empty list rather
	 * than null after construction.
	 */
	public Produto() {
		_Observacoes = new ArrayList<ProdutoObs>();
	}

	/**
	 * A maximum of 0 or less means no limit; with a maximum of 5, a value of 5 passes and 5.5
	 * fails.
	 */
	public boolean ValidarQuantidadeMaxima(double value) {
		boolean valido = true;

		if (this.QuantidadeMaximaPermitida > 0) {
			if (value > this.QuantidadeMaximaPermitida) {
				valido = false;
			}
		}
		return valido;
	}

	/**
	 * Whole numbers always pass; when fractions are not allowed, 2.5 fails because floor gives 2,
	 * while 3.0 passes.
	 */
	public boolean ValidarProdutoFracionado(double quant) {
		boolean valido = true;

		if (!this.PermiteFracao) {
			if (Math.floor(quant) != quant) {
				valido = false;
			}
		}
		return valido;
	}

	private ArrayList<ProdutoObs> _Observacoes = null;

	public final void setObservacoes(ArrayList<ProdutoObs> obs) {
		this._Observacoes = obs;
	}

	public final ArrayList<ProdutoObs> getObservacoes() {
		if (_Observacoes == null) {
			_Observacoes = new ArrayList<ProdutoObs>();
		}
		return _Observacoes;
	}

	private ArrayList<MontagemGrupo> _MontagensGrupo = null;

	/**
	 * Loads by IdProduto only while the cache is null, so IdProduto must be set first;
	 * setMontagensGrupo(null) forces a reload on the next call.
	 */
	public final ArrayList<MontagemGrupo> getMontagensGrupo() {
		if (_MontagensGrupo == null) {
			MontagemDB mdb = new MontagemDB();
			_MontagensGrupo = mdb.LoadMontagensGrupoByProduto(this.IdProduto);
		}
		return _MontagensGrupo;
	}

	public final void setMontagensGrupo(ArrayList<MontagemGrupo> value) {
		_MontagensGrupo = value;
	}

	@Override
	public int compareTo(Object another) {
		if (another != null && another instanceof Produto) {
			Produto p = (Produto) another;
		}
		return 0;
	}

}
