/*
 * Lists the items of the current table's comanda with totals, service charge, discount and
 * consumption balance, and lets the user edit rows not yet saved. PopulateListView builds a
 * ListaPedidoAdapter on a worker thread and posts it to handler, which sets it on the list, fills
 * the totals from Global.MesaAtual.getComanda() and closes the wait dialog. Tapping an unsaved row
 * offers deletion and, for products that ask for them, observations; the latter opens ListaObs,
 * and onActivityResult writes the chosen observations and extra price back into the row. Each
 * change to the comanda ends in PopulateListView so list and totals are rebuilt together.
 */
package solmevia.comandaeletronica.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ListaObsAdapter;
import solmevia.comandaeletronica.adapter.ListaPedidoAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.data.Comanda;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.Servico;

import java.util.ArrayList;

public class ListaPedido extends BaseActivity
{
    private ListaPedidoAdapter adpt;
    private ListView lvwListaPedido;
    private TextView lblTotal, lblTotalDescValue, lblTotalTx, lblTotalTxValue;
    private TextView lblTotalValorConsumo, lblRestam, lblRestamValue;
    /**
     * Row tapped last; onActivityResult uses it to find the row whose observations came back from
     * ListaObs.
     */
    private int ItemAtual = -1;
    /**
     * Extra price already included in the row's unit price when ListaObs was opened; set by
     * ExibirObs.
     */
    private double ValorExtraAnterior = 0;
    private Button btnCancelarTodos;
    private Button btnFechar, btnPreConta;
    private RelativeLayout relativeLayoutConsumo;

    /**
     * Created on the main thread with the no-argument constructor, so messages sent from the
     * loader thread are handled there, where views may be changed. what 1 carries the new adapter,
     * what -1 an Excecao.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what == 1 ) {

                adpt = (ListaPedidoAdapter)msg.obj ;
                lvwListaPedido.setAdapter(adpt);
                lblTotal.setText(Global.FormatNumber(Global.MesaAtual.getComanda().getVlTotalComanda(), "0.00"));

                // Define o valor do Texto Tx
                if(Global.MesaAtual.getComanda().getTotalTxServicoCalculado() > 0) {
                    // A positive service charge makes the labels visible even when onCreate hid
                    // them for the PermiteServico setting; a zero charge leaves the visibility
                    // from onCreate.
                    lblTotalTx.setVisibility(View.VISIBLE);
                    lblTotalTxValue.setVisibility(View.VISIBLE);
                }
                lblTotalTxValue.setText(Global.FormatNumber(Global.MesaAtual.getComanda().getTotalTxServicoCalculado(), "0.00"));

                // Define o valor do texto Desconto
                lblTotalDescValue.setText(Global.FormatNumber(Global.MesaAtual.getComanda().getTotalDescCalculado(), "0.00"));

                // A consumption value of zero hides the whole consumption block; otherwise the
                // value and its balance are shown.
                if(Global.MesaAtual.getComanda().getValorConsumo() == 0){

                    relativeLayoutConsumo.setVisibility(View.GONE);

                }else{

                    relativeLayoutConsumo.setVisibility(View.VISIBLE);
                    lblTotalValorConsumo.setText(Global.FormatNumber(Global.MesaAtual.getComanda().getValorConsumo(), "0.00"));
                    // A positive balance reads "Restam" in the normal label color; zero or less
                    // reads "Excedeu" in red with the sign flipped, e.g. a balance of -5.00 shows
                    // "Excedeu: 5.00", and exactly 0 shows "Excedeu: 0.00".
                    if(Global.MesaAtual.getComanda().getValorConsumoRestam() > 0){

                        lblRestam.setText("Restam: ");
                        lblRestamValue.setTextColor(lblRestam.getTextColors());
                        lblRestamValue.setText(Global.FormatNumber(Global.MesaAtual.getComanda().getValorConsumoRestam(), "0.00"));

                    }else{
                        lblRestam.setText("Excedeu: ");
                        lblRestamValue.setText(Global.FormatNumber((Global.MesaAtual.getComanda().getValorConsumoRestam() * -1.0), "0.00"));
                        lblRestamValue.setTextColor(Color.RED);
                    }

                }

            } else if(msg.what == -1 ) {

                // A load failure shows the error and closes the screen.
                Dialogs.MostraMensagemErro(ListaPedido.this, (Excecao)msg.obj);
                finish();

            }

            // Runs for every message, closing the wait dialog opened by PopulateListView.
            Dialogs.FechaAguarde();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listapedido);

        Logger.Write("Acessou tela de itens do pedido...");

        relativeLayoutConsumo = (RelativeLayout)findViewById(R.id.relativeLayoutConsumo);
        lblTotalValorConsumo = (TextView)findViewById(R.id.lblTotalValorConsumo);
        lblRestam = (TextView)findViewById(R.id.lblRestam);
        lblRestamValue = (TextView)findViewById(R.id.lblRestamValue);
        lvwListaPedido = (ListView)findViewById(R.id.lvwListaPedido);
        lvwListaPedido.setOnItemClickListener(pedidoItem_Click);
        lblTotal = (TextView)findViewById(R.id.lblTotalValue);
        lblTotalTx = (TextView)findViewById(R.id.lblTotalTx);
        lblTotalTxValue = (TextView)findViewById(R.id.lblTotalTxValue);
        // Service charge labels stay only for the SimPercentual and SimTodos settings; other
        // settings hide them but keep their space (INVISIBLE).
        if( Global.PermiteServico == Global.PermiteServicoTipo.SimPercentual || Global.PermiteServico == Global.PermiteServicoTipo.SimTodos) {
        } else {
            lblTotalTx.setVisibility(View.INVISIBLE);
            lblTotalTxValue.setVisibility(View.INVISIBLE);
        }
        lblTotalDescValue = (TextView)findViewById(R.id.lblTotalDescValue);
        btnCancelarTodos = (Button)findViewById(R.id.btnCancelarTodos);
        btnCancelarTodos.setOnClickListener(CancelarTodosClickListener);
        btnFechar = (Button)findViewById(R.id.btnFechar);
        btnFechar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Global.VibraTecla();
                finish();
            }
        });

        btnPreConta = (Button)findViewById(R.id.btnPreConta);

        // Pre-bill is enabled only when the comanda has an id above zero.
        if( Global.MesaAtual.getComanda().id_comanda > 0){
            btnPreConta.setEnabled(true);
        }else{
            btnPreConta.setEnabled(false);
        }

        btnPreConta.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try{

                    Logger.Write(">> [Click Pré-conta] <<");

                    // Exibir mensagem de pré-conta
                    Global.VibraTecla();
                    // An exception from SetPreConta is shown in an error dialog and the success
                    // log and toast are skipped.
                    Global.MesaAtual.getComanda().SetPreConta();
                    Logger.Write("[MENSAGEM] Pré-Conta solicitada, verifique na impressora");
                    Toast.makeText(ListaPedido.this, "Pré-Conta solicitada, verifique na impressora", Toast.LENGTH_LONG).show();

                }catch (Exception e) {

                    Dialogs.MostraMensagemErro(ListaPedido.this, e);

                }

            }
        });

        PopulateListView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch(requestCode)
            {
                // The request code is the observations layout id, the same value ExibirObs passes
                // to startActivityForResult.
                case R.layout.observacoes:
                    if(resultCode == RESULT_OK)
                    {
                        // The row is fetched by ItemAtual from the current adapter and its fields
                        // are set directly before the list is rebuilt.
                        ComandaProduto cp = (ComandaProduto)adpt.getItem(ItemAtual);

                        // Agora que estou pegando novamente a lista de observações e obs extras
                        cp.ProdutoObservacoes = (ArrayList)data.getExtras().get("obsSelecionadas");
                        // Recuperar preços extra e em seguida atualizar.

                        // recebo a lista de observações do produto
                        cp.ProdutoObservacoesTodas = (ArrayList)data.getExtras().get("obsTodas");
                        Double valorExtra = (Double)data.getExtras().get("valorExtra");

                        cp.Observacao = (String)data.getExtras().get("obsExtra");

                        Produto p = Global.DBLoadedData.getProduto(cp.IdProduto);

                        // valorExtra is the item's whole extra: the extra already in the unit price
                        // (taken when ExibirObs opened the list) is replaced by it, so 10.00 with a
                        // 2.00 extra stays 12.00 however often it is confirmed.
                        cp.setValorUnitario(cp.getValorUnitario() - ValorExtraAnterior + valorExtra);

                        // The total is recomputed after the unit price changes so the rebuilt list
                        // and totals use the new value.
                        cp.RecalculaTotalLiquido();

                        // atualiza a listView
                        PopulateListView();
                    }
                    break;
            }
        }
        catch(Exception e)
        {
            // Any exception here is only printed to the stack trace; no message is shown and
            // fields set before the failure stay set.
            e.printStackTrace();
        }
    }

    private void PopulateListView() {
        try {
            // The wait dialog opens first; handler closes it once the adapter is ready or loading
            // fails.
            Dialogs.MostraAguarde(this, "Carregando itens...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Message msg = handler.obtainMessage(1);
                        // The adapter is built off the main thread and only attached to the list
                        // inside handler.
                        msg.obj = new ListaPedidoAdapter(ListaPedido.this, Global.MesaAtual.getComanda());
                        handler.sendMessage(msg);
                    } catch(Excecao ex) {
                        handler.sendMessage(handler.obtainMessage(-1, ex));
                    }
                }

            }).start();
        } catch(Excecao ex) {
            Dialogs.MostraMensagemErro(this, ex);
            finish();
        }
    }

    private AdapterView.OnItemClickListener pedidoItem_Click = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            Global.VibraTecla();

            // The position is kept for onActivityResult; saved rows (GravadoNoDB) open no menu, so
            // only unsaved items can be deleted or edited here.
            ItemAtual = position;
            // recupero o item pedido
            ComandaProduto cp = (ComandaProduto) adpt.getItem(position);
            // se não estão gravados mostro o menu

            if (!cp.GravadoNoDB) {
                CharSequence[] items = {};
                // A service row (Tipo 1) has no product: it is offered only "Excluir Item".
                Produto p = cp.Tipo == 0 ? Global.DBLoadedData.getProduto(cp.IdProduto) : null;
                if (p != null && p.PedeObservacoes) {
                    items = new CharSequence[]{"Excluir Item", "Observação"};
                } else {
                    items = new CharSequence[]{
                            "Excluir Item"
                    };
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(ListaPedido.this);
                builder.setTitle(p != null ? cp.getProdutoPedido().Nome : cp.getServicoPedido().Descricao);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Choice 0 deletes; choice 1 exists only in the two-item menu and opens
                        // the observations.
                        if (item == 0) {
                            ExcluirItemSelecionado(position);
                        } else if (item == 1) {
                            ExibirObs(position);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    };

    private void ExcluirItemSelecionado(final int position){

        Logger.Write(">> [Click Excluir Item] <<");
        Dialogs.MostraPergunta(this, "Deseja excluir este item?", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {

                    Logger.Write("\t{Sim}");

                    Comanda comanda = Global.MesaAtual.getComanda();
                    // GravadoNoDB is checked again after confirmation, so a saved row is refused
                    // with a message and an error vibration.
                    if(comanda != null && position >= 0) {
                        ComandaProduto cp = (ComandaProduto)adpt.getItem(position);
                        if(cp.GravadoNoDB) {
                            Global.VibraError();
                            Dialogs.MostraMensagem(ListaPedido.this, "Não é possível excluir um item já gravado.");
                        } else {
                            Global.VibraOK();
                            // Service rows carry the service id in IdProduto; the first Servico
                            // with that id is removed and the loop stops, so the removed index
                            // never shifts the scan.
                            if(cp.Tipo == 1){
                                for(int index = 0; index < comanda.Servicos.size(); index++) {
                                    Servico srv = comanda.Servicos.get(index);
                                    if(srv.IdServico.intValue() == cp.IdProduto) {
                                        comanda.Servicos.remove(index);
                                        Logger.Write("\tRemovido: " + srv.Descricao);
                                        break;
                                    }
                                }
                            }else{
                                // Product rows are removed from getPedidos by the row object
                                // itself.
                                comanda.getPedidos().remove(cp);
                                Logger.Write("\tRemovido: " + cp.getProdutoPedido().Nome);
                            }

                            // Rebuilding the list after either removal refreshes the totals as
                            // well.
                            PopulateListView();
                        }
                    }
                }else{
                    Logger.Write("\t{Não}");
                }
            }
        });

    }

    private void ExibirObs(final int position){

        ComandaProduto cp ;

        if(position < 0) {
            return;
        }
        Comanda comanda = Global.MesaAtual.getComanda();
        if(comanda == null) {
            return;
        }

        cp = adpt.getComandaProduto(position);
        // A throwaway ListaObsAdapter over the full list, with no click listener, gives the extra
        // price the current selection adds; onActivityResult subtracts it before adding the new
        // one.
        ValorExtraAnterior = cp.ProdutoObservacoesTodas == null ? 0 : new ListaObsAdapter(this, null, cp.ProdutoObservacoesTodas).getValorExtra();

        Intent myIntent = new Intent(this, ListaObs.class);
        // The full list and the previous note are sent so ListaObs opens with the current
        // selection and text.
        myIntent.putExtra("obss", cp.ProdutoObservacoesTodas);
        myIntent.putExtra("obsExtra", cp.Observacao);
        startActivityForResult(myIntent, R.layout.observacoes);

    }

    View.OnClickListener CancelarTodosClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {

            Logger.Write(">> [Click Cancelar Todos] <<");

            Dialogs.MostraPergunta(ListaPedido.this, "Deseja excluir todos itens Não gravados?", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {

                        Logger.Write("\t{Sim}");

                        Global.VibraTecla();
                        ArrayList<ComandaProduto> lstRemove = new ArrayList<ComandaProduto>();
                        Comanda comanda = Global.MesaAtual.getComanda();
                        // Only getPedidos entries are scanned; unsaved rows are collected and
                        // removed after the loop, since removing inside the for-each would break
                        // its iteration.
                        for(ComandaProduto cb : comanda.getPedidos())
                        {
                            if(!cb.GravadoNoDB)
                            {

                                Logger.Write("\tRemovido: " + cb.getProdutoPedido().Nome);
                                lstRemove.add(cb);

                            }
                        }
                        comanda.getPedidos().removeAll(lstRemove);
                        PopulateListView();
                    }else{
                        Logger.Write("\t{Não}");
                    }
                }
            });

        }
    };
}
