/*
 * Runs the sale of one product on a table's order as a chain of steps: observations, quantity
 * (typed in or read from a scale), an optional value, then either the composed-item screen or
 * adding the item, possibly split by promotion, to the order. Steps that wait on a dialog, a
 * started activity or a scale broadcast resume the chain from their listeners; the public
 * ProssegueComObs continues after observations. Every step fills the single ComandaProduto built
 * in the constructor and reads the product set by IniciaVendaProduto, which must run first. The
 * finished sale text goes to the caller's Handler.
 */
package solmevia.comandaeletronica.uibl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.activities.ListaObs;
import solmevia.comandaeletronica.activities.VendaComposta;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.Logger;
import solmevia.comandaeletronica.common.MessageBoxIcon;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.Balanca;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.IRetornoBalanca;
import solmevia.comandaeletronica.data.Mesa;
import solmevia.comandaeletronica.data.Produto;
import solmevia.comandaeletronica.data.ProdutoObs;
import solmevia.comandaeletronica.data.RetornoBalancaUrano;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

public class VendaProduto {
    private Produto produto;
    private ProgressDialog progressDialog;
    private Activity CallerActitity;
    private Mesa Mesa;
    private ComandaProduto pedido;
    private Handler VendaProdutoCallBackHandler;

    /**
     * Static and shared by all instances; each sale of a product with PossuiMontagem overwrites it
     * just before VendaComposta starts.
     */
    public static ComandaProduto pedidoParaMontagem;
    public VendaProduto(Mesa mesa, Activity callerActitity) {
        CallerActitity = callerActitity;
        Mesa = mesa;
        Mesa.getComanda().getPedidos();
        // One order item per instance, filled in by every later step; the scale receiver is
        // registered here, so scale data can reach this object at any time until it is
        // unregistered.
        pedido = new ComandaProduto(Mesa.getComanda());
        startBroadcastReceiver(true);
    }

    public void IniciaVendaProduto(Produto p, Handler vendaProdutoCallBackHandler) {
        // Precondition: the table must have an open order, otherwise the sale stops before any
        // state is touched.
        if (!Mesa.getPedidoAberto()) {
            throw new Excecao("Para vender é necessário abrir um pedido.", MessageBoxIcon.Asterisk);
        }
        pedido.GravadoNoDB = false;
        pedido.setProdutoPedido(p);
        produto = p;
        VendaProdutoCallBackHandler = vendaProdutoCallBackHandler;

        VendaProdutoParte1ValidaObservacao();
    }

    private void VendaProdutoParte1ValidaObservacao() {

        // The list is shown when the product asks for observations, or when it is a composition,
        // compositions are configured as observations, and at least one observation has ExibeVF
        // set.
        boolean exibeLista = produto.PedeObservacoes;

        if (!exibeLista && produto.Composicao &&
                Global.UtilizaComposicaoComoObs && produto.getObservacoes() != null) {

            for (ProdutoObs pobs : produto.getObservacoes()) {
                if (pobs.ExibeVF) {
                    exibeLista = true;
                    break;
                }
            }
        }
        if (exibeLista) {

            // ExibeObsAoVender 0 opens the observation list now; any other value keeps all
            // observations on the item and goes straight to quantity.
            if (Global.ExibeObsAoVender == 0) {

                Intent myIntent = new Intent(CallerActitity, ListaObs.class);
                myIntent.putExtra("obss", produto.getObservacoes());
                CallerActitity.startActivityForResult(myIntent, R.layout.observacoes); //abre na função abaixo

            } else {
                //se exibir as obs ao final, adiciona a lista no ComandaProduto
                pedido.ProdutoObservacoesTodas = produto.getObservacoes();
                VendaProdutoParte2Quantidade(); //pula as observações
            }
        } else
            VendaProdutoParte2Quantidade(); //pula as observações
    }

    public void ProssegueComObs(ArrayList<ProdutoObs> pobs, ArrayList<ProdutoObs> todasObs, Double valorExtra, String obsExtra) {

        pedido.ProdutoObservacoes = pobs;
        pedido.ProdutoObservacoesTodas = todasObs;
        pedido.Observacao = obsExtra;

        // valorExtra raises the unit price, e.g. 10.00 plus 2.50 becomes 12.50; zero leaves it
        // unchanged.
        if (valorExtra != 0) pedido.setValorUnitario(pedido.getValorUnitario() + valorExtra);

        VendaProdutoParte2Quantidade();
    }

    private void VendaProdutoParte2Quantidade() {

        // Scale reading takes precedence over a typed quantity; with neither, the item keeps the
        // quantity it was built with.
        if (produto.LePesoBalanca) {
            // Without a configured scale the chain stops here with only a message.
            if (Global.Balanca == null) {
                Global.VibraError();
                Dialogs.MostraMensagem(CallerActitity, "Produto captura peso da balança, mas não há nenhuma configuração de balança para o tablet.\nVerifique o cadastro.");
            } else {
                CapturaPesoBalanca(produto);
            }
        } else if (produto.PedeQuantidade) {
            Dialogs.InputBox(CallerActitity, "Informe a quantidade", InformaQuantidadeInputBoxListener);
        } else {
            VendaProdutoParte3ValidaValor();
        }
    }

    public void startBroadcastReceiver(boolean register) {
        if (register){
            Global.NotificadorAcoes.registerReceiver(mBTDataReceiver, "solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED");
        }
        else
        {
            Global.NotificadorAcoes.unregisterReceiver(mBTDataReceiver);
        }
    }

    /**
     * Sends the price, waits 200 ms, then requests the weight; the reading arrives later as a
     * broadcast handled by mBTDataReceiver, and a failure here ends the sale with an error
     * message.
     */
    private void CapturaPesoBalanca(Produto produto) {

        try {
            Global.Balanca.EnviaPreco(produto.PrecoVenda);
            Thread.sleep(200);
            Global.Balanca.CapturaInfoPeso();
        } catch (Exception ex) {
            Dialogs.MostraMensagemErro(this.CallerActitity, ex);
        }
    }

    private void validaDadoRecebidoBalanca(String dado) throws Exception {
        try {

            if (progressDialog != null) progressDialog.dismiss();

            IRetornoBalanca retornoBalanca = new RetornoBalancaUrano(dado);

            // An empty reading is rejected outside the inner try, so its message is not prefixed.
            if (Global.isEmpty(retornoBalanca.getPeso())) throw new Exception("Nenhum dado retornado pela balança");

            try {
                Double peso = Double.parseDouble(retornoBalanca.getPeso());
                // This exception is caught just below and wrapped, so a weight of 0 yields "Peso
                // capturado é inválido: Peso menor ou igual a ZERO!".
                if (peso <= 0) throw new Exception("Peso menor ou igual a ZERO!");

                pedido.quantidade = Double.parseDouble(retornoBalanca.getPeso());
            } catch (Exception e) {
                throw new Exception("Peso capturado é inválido: " + e.getMessage());
            }

            VendaProdutoParte3ValidaValor();

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Only BT_DATA_RECEIVED is handled; a missing state extra defaults to BT_DATA_ERROR and is
     * ignored. A rejected reading unregisters the receiver and shows the message on the UI thread.
     */
    private final NotifyReceiver mBTDataReceiver = new NotifyReceiver() {

        @Override
        public void onReceive(Intent intent) {
            String action = intent.getAction();
            if (action.equals("solmevia.comandaeletronica.balanca.ACTION_DATA_RECEIVED")) {

                int type = intent.getIntExtra("solmevia.comandaeletronica.balanca.BALANCA_DATA_STATE", Balanca.BT_DATA_ERROR);
                String data = intent.getStringExtra("solmevia.comandaeletronica.balanca.BALANCA_EXTRA_MESSAGE");
                switch (type) {
                    case Balanca.BT_DATA_RECEIVED: // dado recebido da balança
                        try {
                            validaDadoRecebidoBalanca(data);
                        } catch (Exception ex) {
                            CallerActitity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    startBroadcastReceiver(false);
                                    Dialogs.MostraMensagem(CallerActitity, ex.getMessage());
                                }
                            });
                        }

                        break;
                }
            }
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the scale receiver when the object is finalized.
        startBroadcastReceiver(false);
        super.finalize();
    }

    private void VendaProdutoParte3ValidaValor() {

        // Any positive proPedeValor asks for a value; how it is applied (1 or 2) is decided in
        // InformaValorInputBoxListener.
        if(produto.proPedeValor > 0){
            Dialogs.InputBox(CallerActitity, "Informe o valor da venda", InformaValorInputBoxListener);
        } else {
            TerminaVendaProduto();
        }
    }

    private void TerminaVendaProduto() {

        // Products with an assembly hand the item to VendaComposta through the static field
        // instead of adding it to the order here.
        if (pedido.getProdutoPedido().PossuiMontagem) {
            pedidoParaMontagem = pedido;
            Global.MesaAtual.getComanda();


            Intent myIntent = new Intent(CallerActitity, VendaComposta.class);
            CallerActitity.startActivityForResult(myIntent, R.layout.vendacomposta);
        }else{

            //retorna um array com todos os itens que precisam ser vendidos
            ArrayList<ComandaProduto> pedidosArrayList = VerificaPromocoes(pedido);

            //Adiciona os itens na coleção de pedidos da comanda
            Mesa.getComanda().getPedidos().addAll(pedidosArrayList);

            // The first element is always the original item; a second exists only when the
            // promotion split it.
            String ret = MontaTextoRetorno(pedidosArrayList.get(0));
            //verifica se um item sem promoção foi criado
            if (pedidosArrayList.size()>1)
                ret += ("\n\n\n" + MontaTextoRetorno(pedidosArrayList.get(1)));

            Logger.Write("\tVendido: " + ret);
            // The handler receives what=1 with the sale text as obj.
            VendaProdutoCallBackHandler.sendMessage(VendaProdutoCallBackHandler.obtainMessage(1, ret));
        }
    }

    /**
     * Returns a list that starts with the original item. The stored procedure is called first, and
     * the item's promotion fields are read afterwards. An SQLException shows a message and returns
     * the original alone. Splitting example: quantity 5 with 2 over the promotion leaves 3 on the
     * original and puts 2 on a clone; if the excess equals the whole quantity, 5 - 5 = 0 and no
     * split happens.
     */
    private ArrayList<ComandaProduto> VerificaPromocoes(ComandaProduto cpOriginal) {

        ArrayList<ComandaProduto> ret = new ArrayList<ComandaProduto>();

        ret.add(cpOriginal);

        if (cpOriginal.getProdutoPedido().PossuiPromocao) {
            try {

                Global.getDB().CallSP_spc_valida_promocao(cpOriginal);
            } catch (SQLException e) {

                Dialogs.MostraMensagem(CallerActitity, "Erro ao validar promoção: " + e.getMessage());
                return ret;
            }

            // Over the promotion's maximum, the item is kept whole and only a warning is shown.
            if (cpOriginal.ExcedeuQtMax > 0) {
                Dialogs.MostraMensagem(CallerActitity, "Excedeu o limite da promoção '" + cpOriginal.PromocaoDescricao + "', será vendido pelo preço original.");
            } else if (cpOriginal.QuantidadeExedidaPromocao > 0 &&
                    (cpOriginal.quantidade - cpOriginal.QuantidadeExedidaPromocao) > 0) {
                //caso cair neste if, o item será quebrado

                //clona o item original
                ComandaProduto cpSemPromocao = cpOriginal.Clone();
                //mantem somente a quantidade que excedeu a promoção
                cpSemPromocao.quantidade = cpOriginal.QuantidadeExedidaPromocao;

                //move a quantidade que ultrapassou do item original para o clonado
                cpOriginal.quantidade -= cpOriginal.QuantidadeExedidaPromocao;

                //define o valor unitário do item clonado
                cpSemPromocao.setValorUnitario(cpOriginal.getValorUnitario());

                //add o item clonado a coleção
                ret.add(cpSemPromocao);
            }
        }
        return ret;
    }

    /**
     * Builds a receipt-style text, ending with the current time. The quantity prefix appears when
     * quantity is not 1, and the total line only when quantity is above 1 or there is a discount;
     * so 0.5 units shows "0.5 x R$ …" but no total line, while 2 units at 3.50 adds the total
     * line.
     */
    public static String MontaTextoRetorno(ComandaProduto cp) {
        StringBuilder sb = new StringBuilder();
        sb.append("Produto vendido:");
        sb.append("\n");

        sb.append(cp.getProdutoPedido().Nome);
        sb.append("\n");

        if (cp.quantidade != 1) {
            sb.append(cp.getQuantidadeFormatado());
            sb.append(" x ");
        }

        sb.append("R$ " + Global.FormatNumber(cp.getValorUnitario(), "0.00"));

        if (cp.getValorDesconto() > 0) {
            sb.append(" - Desc.: R$ ");
            sb.append(Global.FormatNumber(cp.getValorDesconto(), "0.00"));
        }

        if (cp.PromocaoDescricao != null && cp.PromocaoDescricao.length() > 0) {
            sb.append("\nPromoção: " +  cp.PromocaoDescricao);
        }

        sb.append("\n");

        if (cp.quantidade > 1 || cp.getValorDesconto() > 0) {
            sb.append("R$ ");
            sb.append(cp.getVlTotalLiquidoFormatado());
            sb.append("\n");
        }
        sb.append("(" + Global.FormatDateTime(new Date(), "HH:mm:ss") + ")");

        return sb.toString();
    }

    /**
     * A value of zero or less, or one that does not parse to a positive number, asks again.
     * Exceeding the maximum or using a fraction on a whole-unit product ends the sale and
     * unregisters the receiver, as does pressing any button other than OK.
     */
    private OnClickListenerPlus InformaQuantidadeInputBoxListener = new OnClickListenerPlus() {
        public void onClick(DialogInterface dialog, int buttonId, String inputText) {

            if (buttonId == DialogInterface.BUTTON_POSITIVE) {

                // A comma is accepted as the decimal separator, so "1,5" is read as 1.5.
                double ret = Global.getDouble(inputText.replace(",", "."));
                if (ret <= 0) {
                    Toast.makeText(CallerActitity, "Quantidade inválida.", Toast.LENGTH_LONG).show();
                    //repete o input
                    Dialogs.InputBox(CallerActitity, "Informe a quantidade", InformaQuantidadeInputBoxListener);

                } else if (!produto.ValidarQuantidadeMaxima(ret)) {
                    Global.VibraError();
                    Dialogs.MostraMensagem(CallerActitity, "Quantidade máxima para venda foi excedida!");
                    startBroadcastReceiver(false);

                } else if (!produto.ValidarProdutoFracionado(ret)) {
                    Global.VibraError();
                    Dialogs.MostraMensagem(CallerActitity, "Produto não pode ser vendido com quantidade fracionada!");
                    startBroadcastReceiver(false);

                } else {
                    // Valid quantities are rounded to three decimals, e.g. 1.23456 becomes 1.235.
                    pedido.quantidade = Global.Round(ret, 3);
                    VendaProdutoParte3ValidaValor();
                }
            } else {
                startBroadcastReceiver(false);
                Toast.makeText(CallerActitity, "Venda cancelada", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * An empty entry on OK is treated like cancel and unregisters the receiver; a value of zero or
     * less asks again.
     */
    private OnClickListenerPlus InformaValorInputBoxListener = new OnClickListenerPlus() {

        public void onClick(DialogInterface dialog, int buttonId, String inputText) {

            if (buttonId == DialogInterface.BUTTON_POSITIVE &&
                    !inputText.equals("")) {

                double ValorInformado = Global.getDouble(inputText.replace(",", "."));

                if (ValorInformado <= 0) {
                    Dialogs.MostraMensagem(CallerActitity, "Valor informado inválido");
                    //repete o input
                    Dialogs.InputBox(CallerActitity, "Informe o valor da venda", InformaValorInputBoxListener);
                } else {
                    // Mode 1 turns the amount into a quantity, e.g. 15.00 at 10.00 each gives 1.5;
                    // a zero price throws instead of dividing.
                    if (produto.proPedeValor == 1) { //qtde
                        if (produto.PrecoVenda == 0)
                            throw new Excecao("Existe uma inconsistência nesse produto, o preço de venda está zerado.");

                        pedido.quantidade = Global.Round(ValorInformado / produto.PrecoVenda, 3);
                    } else if (produto.proPedeValor == 2) { //preço
                        if (produto.PedeQuantidade) {
                            Dialogs.MostraMensagem(CallerActitity, "Existe uma inconsistência nesse produto: PedeQuantidade está conflitando com PedeValor. A quantidade foi alterada para 1.");
                        }
                        pedido.quantidade = 1.0;
                        pedido.setValorUnitario(ValorInformado);
                    }

                    TerminaVendaProduto();
                }
            } else
                startBroadcastReceiver(false);
        }
    };

}
