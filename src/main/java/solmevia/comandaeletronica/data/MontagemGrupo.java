/*
 * Holds a group's ids, description and item counts, and lazily loads its MontagemItem list from
 * MontagemDB on first request.
 */
package solmevia.comandaeletronica.data;

import java.util.ArrayList;

public class MontagemGrupo {
	public int idMontagemGrupo;
	public int idProdutoMontagemGrupo;
	public String mgrDescricao;
	public int pmgObrigaQtdeExata;
	public int pmgQtdeItens;
	public int ItensVendidos;

	private ArrayList<MontagemItem> _MontagemItens = null;

	/**
	 * Loaded once by idMontagemGrupo, which must be set first; later id changes are ignored until
	 * setMontagemItems(null) clears the cache.
	 */
	public final ArrayList<MontagemItem> getMontagemItems() {
		if (_MontagemItens == null) {
			MontagemDB mdb = new MontagemDB();
			_MontagemItens = mdb.LoadMontagemItensByMontagemGrupo(this.idMontagemGrupo);
		}
		return _MontagemItens;
	}

	public final void setMontagemItems(ArrayList<MontagemItem> value) {
		_MontagemItens = value;
	}

}
