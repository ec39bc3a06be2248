/*
 * Holds in-memory caches of products, product groups, assembly observations, services and
 * environments, each filled from its DB class the first time it is requested. FullCacheLoad warms
 * them in a fixed order, sending progress text to an optional Handler, and then sets FullLoaded.
 * The product lookups call FullCacheLoad first when FullLoaded is false, and they search the maps
 * of Global.DBLoadedData rather than this instance's. ClearLoaded nulls every cache so that the
 * next access reloads it from the database.
 */
package solmevia.comandaeletronica.common;

import android.os.Handler;

import solmevia.comandaeletronica.data.Ambiente;
import solmevia.comandaeletronica.data.AmbienteDB;
import solmevia.comandaeletronica.data.GrupoProduto;
import solmevia.comandaeletronica.data.GrupoProdutoDB;
import solmevia.comandaeletronica.data.MontagemDB;
import solmevia.comandaeletronica.data.MontagemObs;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.ProdutoDB;
import solmevia.comandaeletronica.data.ProdutoObs;
import solmevia.comandaeletronica.data.Servico;
import solmevia.comandaeletronica.data.ServicoDB;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoadedData {

    /**
     * Starts empty rather than null, so lookups and FillProdutosComProdutoObs can query it before
     * anything is loaded.
     */
    public LinkedHashMap<Integer, Produto> ListaTodosProdutos = new LinkedHashMap<>();
    /**
     * Filled by getListaProdutosGeral; getProduto searches it only when the id is absent from
     * ListaTodosProdutos.
     */
    public LinkedHashMap<Integer, Produto> ListaTodosProdutosGeral = null;
    public LinkedHashMap<Integer, Produto> ListaTodosProdutosReserva = null;

    private LinkedHashMap<Integer, GrupoProduto> _ListaTodosGrupoProdutos = null;
    private LinkedHashMap<Integer, GrupoProduto> _GruposProdutosPai = null;
    private LinkedHashMap<Integer, GrupoProduto> _GruposProdutosPaiPerfil = null;
    private ArrayList<MontagemObs> _MontagemObs = null;
    private ArrayList<Servico> _ListaTodosServicos = null;
    private ArrayList<Servico> _ListaServicosAmbiente = null;
    /**
     * Environment id that _ListaServicosAmbiente was loaded for, making it a one-entry cache keyed
     * by this id.
     */
    private int _IdAmbienteServicos;
    private ArrayList<Ambiente> _ListaAmbientes = null;
    /**
     * Set only at the end of FullCacheLoad and cleared by ClearLoaded; the product getters test it
     * to decide whether to warm the caches first.
     */
    public boolean FullLoaded;

    public final void ClearLoaded() {
        ListaTodosProdutos = null;
        ListaTodosProdutos = new LinkedHashMap<>();
        ListaTodosProdutosGeral = null;
        ListaTodosProdutosReserva = null;
        _ListaTodosGrupoProdutos = null;
        _GruposProdutosPai = null;
        _GruposProdutosPaiPerfil = null;
        _MontagemObs = null;
        _ListaTodosServicos = null;
        // _IdAmbienteServicos is left as is, but a null list alone forces getServicos(int) to
        // reload.
        _ListaServicosAmbiente = null;
        _ListaAmbientes = null;
        FullLoaded = false;
    }

    private ArrayList<MontagemObs> getMontagemObss() {
        if (_MontagemObs == null) {
            MontagemDB mdb = new MontagemDB();
            _MontagemObs = mdb.LoadAllMontagemObs();
        }
        return _MontagemObs;
    }

    /**
     * Scans the whole cached list on every call and returns a new list, which is empty when
     * nothing matches.
     */
    public final ArrayList<MontagemObs> GetMontagemObss(int idMontagemItem) {
        ArrayList<MontagemObs> obs = new ArrayList<>();
        for (MontagemObs mo : getMontagemObss()) {
            if (mo.idMontagemItem == idMontagemItem) {
                obs.add(mo);
            }
        }
        return obs;
    }

    public final LinkedHashMap<Integer, GrupoProduto> getListaTodosSubGrupos() {
        if (_ListaTodosGrupoProdutos == null) {
            LinkedHashMap<Integer, GrupoProduto> lista = new LinkedHashMap<>();
            GrupoProdutoDB gpdb = new GrupoProdutoDB();

            // Keyed by IdGrupoProduto in LoadAll order; a duplicate id keeps the later group but
            // its first insertion position.
            for (GrupoProduto gp : gpdb.LoadAll()) {
                lista.put(gp.IdGrupoProduto, gp);
            }

            _ListaTodosGrupoProdutos = lista;
        }
        return _ListaTodosGrupoProdutos;
    }

    public final Produto getProduto(int IdProduto) {
        Produto produto;

        if (!FullLoaded) {
            FullCacheLoad(null);
        }

        // Looks in ListaTodosProdutos first and falls back to the general list; a product found in
        // neither throws Excecao.
        if (Global.DBLoadedData.ListaTodosProdutos.containsKey(IdProduto)) {
            produto = Global.DBLoadedData.ListaTodosProdutos.get(IdProduto);
        } else if (Global.DBLoadedData.ListaTodosProdutosGeral.containsKey(IdProduto)) {
            produto = Global.DBLoadedData.ListaTodosProdutosGeral.get(IdProduto);
        } else {
            throw new Excecao("Produto não encontrado na base de dados.");
        }

        return produto;
    }

    public final Produto getProdutoReserva(int IdProduto) {
        if (!FullLoaded) {
            FullCacheLoad(null);
        }

        Produto produto;
        // Only products returned by LoadAllProdutosReserva are found here; any other id throws
        // even when it exists in the other maps.
        if (!Global.DBLoadedData.ListaTodosProdutosReserva.containsKey(IdProduto)) {
            throw new Excecao("Produto não encontrado na base de dados ou não vinculado para utilização em reservas.");
        }

        produto = Global.DBLoadedData.ListaTodosProdutosReserva.get(IdProduto);
        return produto;
    }

    public LinkedHashMap<Integer, Produto> getTodosProdutos() {
        return ListaTodosProdutos;
    }

    public LinkedHashMap<Integer, Produto> getTodosProdutosReserva() {
        return ListaTodosProdutosReserva;
    }

    public final GrupoProduto getGrupoProduto(int IdGrupoProduto) {
        GrupoProduto grupoProduto;
        // Reading the group list through its getter loads it on first use, so this needs no
        // FullCacheLoad call.
        if (Global.DBLoadedData.getListaTodosSubGrupos().containsKey(IdGrupoProduto)) {
            grupoProduto = Global.DBLoadedData.getListaTodosSubGrupos().get(IdGrupoProduto);
        } else {
            throw new Excecao("Grupo não encontrado na base de dados.");
        }
        return grupoProduto;
    }

    /**
     * hStatus receives messages with what = 2 and a text object; null turns progress reporting
     * off.
     */
    public final void FullCacheLoad(Handler hStatus) {
        // In the CheckIn profile only the reservation products are loaded, and groups, general
        // products, observations, services and environments are skipped.
        if (!Global.Perfil.equals(Global.AndroidPerfil.CheckIn)) {
            if (hStatus != null) {
                hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando grupos..."));
            }
            getListaTodosSubGrupos();

            if (hStatus != null) {
                hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando produtos..."));
            }
            getListaProdutosGeral();

            // Walks every top-level group and calls its getTodosProdutos, after the groups and the
            // general products are already cached.
            for (GrupoProduto gp : getGruposProdutosPai(false).values()) {
                gp.getTodosProdutos();
            }
        }

        if (hStatus != null) {
            hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando produtos de reserva..."));
        }
        LoadProdutosReserva();

        if (!Global.Perfil.equals(Global.AndroidPerfil.CheckIn)) {
            if (hStatus != null) {
                hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando observações..."));
            }
            // Runs after the product loading above, so the observations are attached to whatever
            // ListaTodosProdutos holds by then.
            FillProdutosComProdutoObs(ListaTodosProdutos);

            // Loads both the full service list and the list for the current Global.Ambiente.
            getServicos();

            if (Global.PermiteSelecionarAmbiente) {
                if (hStatus != null) {
                    hStatus.sendMessage(hStatus.obtainMessage(2, "Carregando ambientes..."));
                }
                getAmbientes();
            }
        }

        FullLoaded = true;
    }

    public void FillProdutosComProdutoObs(LinkedHashMap<Integer, Produto> produtos) {
        ProdutoDB pdb = new ProdutoDB();
        ArrayList<ProdutoObs> obss = pdb.LoadAllProdutoOBS();

        if (produtos != null) {
            // Calls setObservacoes(null) on every product before the observations loaded from the
            // database are distributed.
            Iterator it = produtos.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry) it.next();
                ((Produto) pairs.getValue()).setObservacoes(null);
            }
        }

        for (ProdutoObs obs : obss) {
            // Observations whose product id is not a key of the map are dropped.
            if (produtos.containsKey(obs.IdProduto)) {
                produtos.get(obs.IdProduto).getObservacoes().add(obs);
            }
        }
    }

    /**
     * Keeps two separate caches: top-level groups (those without a parent) and, when the flag is
     * true, only the top-level groups marked DentroPerfilConsumo.
     */
    public final LinkedHashMap<Integer, GrupoProduto> getGruposProdutosPai(boolean FiltraPerfilConsumo) {
        if (!FiltraPerfilConsumo) {
            if (_GruposProdutosPai == null) {
                _GruposProdutosPai = new LinkedHashMap<>();
                for (GrupoProduto gp : getListaTodosSubGrupos().values()) {
                    if (!gp.getPossuiPai()) {
                        _GruposProdutosPai.put(gp.IdGrupoProduto, gp);
                    }
                }
            }
            return _GruposProdutosPai;
        } else {
            if (_GruposProdutosPaiPerfil == null) {
                _GruposProdutosPaiPerfil = new LinkedHashMap<>();
                for (GrupoProduto gp : getListaTodosSubGrupos().values()) {
                    if (gp.DentroPerfilConsumo && !gp.getPossuiPai()) {
                        _GruposProdutosPaiPerfil.put(gp.IdGrupoProduto, gp);
                    }
                }
            }
            return _GruposProdutosPaiPerfil;
        }
    }

    public final ArrayList<Servico> getServicos() {
        // Either list being null reloads both and records Global.Ambiente as their environment;
        // the method still returns only the full list.
        if (this._ListaTodosServicos == null || this._ListaServicosAmbiente == null) {
            ServicoDB sdb = new ServicoDB();
            this._ListaTodosServicos = sdb.ListTodosServicos();
            this._ListaServicosAmbiente = sdb.ListTodosServicos(Global.Ambiente);
            this._IdAmbienteServicos = Global.Ambiente;
        }
        return _ListaTodosServicos;
    }

    public final ArrayList<Servico> getServicos(int idAmbiente) {
        // Reloads whenever the id differs from the cached one; for example calls with 3 and then 5
        // both hit the database, and a second call with 5 returns the cache.
        if (this._ListaServicosAmbiente == null || this._IdAmbienteServicos != idAmbiente) {
            ServicoDB sdb = new ServicoDB();
            this._ListaServicosAmbiente = sdb.ListTodosServicos(idAmbiente);
            this._IdAmbienteServicos = idAmbiente;
        }
        return _ListaServicosAmbiente;
    }

    public final ArrayList<Ambiente> getAmbientes() {
        if (this._ListaAmbientes == null) {
            AmbienteDB adb = new AmbienteDB();
            this._ListaAmbientes = adb.LoadAll();
        }
        return _ListaAmbientes;
    }

    private void LoadProdutosReserva() {
        // Loaded once and keyed by IdProduto; it is reloaded only after ClearLoaded nulls it.
        if (ListaTodosProdutosReserva == null) {
            ListaTodosProdutosReserva = new LinkedHashMap<>();
            ProdutoDB pdb = new ProdutoDB();
            ArrayList<Produto> pres = pdb.LoadAllProdutosReserva();
            for (Produto p : pres) {
                ListaTodosProdutosReserva.put(p.IdProduto, p);
            }
        }
    }

    private void getListaProdutosGeral() {
        // Loaded once and keyed by IdProduto from LoadByIdGrupoProduto(0, 0); ClearLoaded is the
        // only reset.
        if (ListaTodosProdutosGeral == null) {
            ListaTodosProdutosGeral = new LinkedHashMap<>();
            ProdutoDB pdb = new ProdutoDB();
            ArrayList<Produto> pres = pdb.LoadByIdGrupoProduto(0, 0);
            for (Produto p : pres) {
                ListaTodosProdutosGeral.put(p.IdProduto, p);
            }
        }
    }

}
