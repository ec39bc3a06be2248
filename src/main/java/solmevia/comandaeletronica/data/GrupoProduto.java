/*
 * Models a product group in a tree linked by parent id, with lazily built caches of its child
 * groups and of all products in it and its descendants. Both are derived from the lists already
 * loaded into Global.DBLoadedData, so those lists must be filled before the getters are called.
 * Once built, each cache is kept for the life of the object.
 */
package solmevia.comandaeletronica.data;

import solmevia.comandaeletronica.common.Global;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class GrupoProduto {
    public int IdGrupoProduto;
    public String Nome;
    public int IdGrupoProdutoPai;
    public int OrdemProduto;
    public boolean DentroPerfilConsumo;
    private LinkedHashMap<Integer, Produto> _Produtos = null;
    private ArrayList<GrupoProduto> _filhos = null;
    private ArrayList<GrupoProduto> _filhosPerfilConsumo = null;

    public GrupoProduto() {
        _Produtos = null;
    }

    /**
     * Obtem todos os produtos deste grupo, incluindo os dos filhotes
     */
    public final LinkedHashMap<Integer, Produto> getTodosProdutos() {

        if (_Produtos == null) {
            try {
                _Produtos = new LinkedHashMap<Integer, Produto>();
                LinkedHashMap<Integer, Produto> hashProdutos = Global.DBLoadedData.ListaTodosProdutosGeral;
                List<Produto> proGrupos = new ArrayList<Produto>();

                Set<Integer> keys = hashProdutos.keySet();
                for (Integer k : keys) {
                    Produto p = hashProdutos.get(k);
                    if (p.IdGrupoProduto == this.IdGrupoProduto) {
                        proGrupos.add(p);
                    }
                }

                for (Produto p : proGrupos) {
                    if (!_Produtos.containsKey(p.IdProduto)) {
                        _Produtos.put(p.IdProduto, p);
                    }
                }

                for (GrupoProduto gp : this.getFilhos(false)) {
                    for (Produto p : gp.getTodosProdutos().values()) {
                        if (!_Produtos.containsKey(p.IdProduto)) {
                            _Produtos.put(p.IdProduto, p);
                        }
                    }
                }
            } catch (RuntimeException err) {
                _Produtos = null;
                throw err;
            }
        }

        return _Produtos;
    }

    /**
     * True once getTodosProdutos has built its cache.
     */
    public final boolean getProdutosNaMemoria() {
        return _Produtos != null;
    }

    /**
     * Keeps two separate caches, one with all direct children and one with only children inside
     * the consumption profile; each is built on its first request.
     */
    public final ArrayList<GrupoProduto> getFilhos(boolean FiltraPerfilConsumo) {
        if (!FiltraPerfilConsumo) {
            if (_filhos == null) {
                _filhos = new ArrayList<GrupoProduto>();
                for (GrupoProduto gp : Global.DBLoadedData.getListaTodosSubGrupos().values()) {
                    // FiltraPerfilConsumo is false in this branch, so only the parent-id match
                    // decides.
                    if (gp.IdGrupoProdutoPai == IdGrupoProduto && ((FiltraPerfilConsumo && gp.DentroPerfilConsumo) || !FiltraPerfilConsumo)) {
                        _filhos.add(gp);
                    }
                }
            }
            return _filhos;
        } else {
            if (_filhosPerfilConsumo == null) {
                _filhosPerfilConsumo = new ArrayList<GrupoProduto>();
                for (GrupoProduto gp : Global.DBLoadedData.getListaTodosSubGrupos().values()) {
                    if (gp.IdGrupoProdutoPai == IdGrupoProduto && gp.DentroPerfilConsumo) {
                        _filhosPerfilConsumo.add(gp);
                    }
                }
            }
            return _filhosPerfilConsumo;
        }
    }

    /**
     * Root groups have parent id 0, which is what GrupoProdutoDB stores for a NULL parent.
     */
    public final boolean getPossuiPai() {
        return IdGrupoProdutoPai > 0;
    }

}
