/*
 * Builds the sale of a composite product by walking the user through the product's assembly groups
 * one at a time, then sells the finished order. The order comes from
 * VendaProduto.pedidoParaMontagem. The current group's items fill a grid that a search panel can
 * filter. Each tap on an item runs a chain of steps: limit checks, an optional observations
 * dialog, an optional quantity prompt, and then the commit, which appends a ComandaProdutoMontagem
 * to pedido.Montagens and raises that group's ItensVendidos. PosicaoAtual indexes MontagensGrupos
 * and is shared by navigation, selling, deleting and the counter label; moving between groups or
 * finishing is refused while the current group still lacks required items. Finalizar sells through
 * Global.MesaAtual and returns the sold description with RESULT_OK, while cancelling returns
 * RESULT_CANCELED.
 */
package solmevia.comandaeletronica.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.adapter.ComandaProdutoMontagemAdapter;
import solmevia.comandaeletronica.adapter.MontagemItemAdapter;
import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.common.CheckBoxItemBase;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.common.MultiChoiceDialogReturn;
import solmevia.comandaeletronica.common.OnClickListenerPlus;
import solmevia.comandaeletronica.data.ComandaProduto;
import solmevia.comandaeletronica.data.ComandaProdutoMontagem;
import solmevia.comandaeletronica.data.MontagemGrupo;
import solmevia.comandaeletronica.data.MontagemItem;
import solmevia.comandaeletronica.data.MontagemObs;
import solmevia.comandaeletronica.uibl.VendaProduto;

import java.util.ArrayList;

public class VendaComposta extends BaseActivity {
	/**
	 * Whether the search panel is shown; taps on the top bar, the group label or the product label
	 * flip it through PainelPesquisa.
	 */
	private boolean PainelPesquisaVisible;
	/**
	 * Typed as ViewGroup because large and xlarge screens inflate a LinearLayout here and other
	 * screens a RelativeLayout.
	 */
	private ViewGroup rlCompostaTop;
	private RelativeLayout rlCompostaPesq;
	private ImageButton btnAnterior;
	private ImageButton btnAvancar;
	private Button btnFinalizar;
	private Button btnCancelar;
	private TextView lblCnt;
	private TextView lblMontagemGrupo;
	private TextView lblProduto;
	private GridView gridProdutos;
	private ListView lvwItensMontagem;
	private TextView txtPesq;

	private ArrayList<MontagemGrupo> MontagensGrupos = new ArrayList<MontagemGrupo>();
	/**
	 * List bound to the grid adapter mia; filtering rewrites its contents in place so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<MontagemItem> ItensDoGrupo = new ArrayList<MontagemItem>();
	/**
	 * Full item list of the current group, taken from the group itself; it is the source that
	 * every filter pass reads from and is never changed by filtering.
	 */
	private ArrayList<MontagemItem> ItensDoGrupoCompleto = new ArrayList<MontagemItem>();
	/**
	 * Combo quantity: starts at 1 when the setting is off, otherwise counts the items sold in the
	 * first group (0 until one is sold).
	 */
	private int Quantidade = 0;
	private int PosicaoAtual = 0; // Posição do grupo de montagem atual
	public ComandaProduto pedido;

	/**
	 * Grid adapter, recreated each time the current group changes; stays null when the product has
	 * no groups.
	 */
	MontagemItemAdapter mia;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vendacomposta);

		InicializaItensUI();

		// recebe o pedido solicitado pela tela anterior
		pedido = VendaProduto.pedidoParaMontagem;
		pedido.isMontagem = true;

		// This is the product's own group list, so the ItensVendidos counters changed on this
		// screen are stored on those group objects: each sale starts them from zero.
		MontagensGrupos = pedido.getProdutoPedido().getMontagensGrupo();
		for (MontagemGrupo mg : MontagensGrupos) mg.ItensVendidos = 0;

		// É sugerido o tamanho do combo
		if (Global.ComposicaoDefineQuantidade == false)
			Quantidade = 1;

		lblProduto.setText(pedido.getProdutoPedido().Nome);

		AtualizaListaMontagemItem();

		// oculta o teclado virtual ao entrar nesta tela
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtPesq.getWindowToken(),
				InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	
	/**
	 * Remaining count for groups flagged with pmgObrigaQtdeExata, e.g. pmgQtdeItens 3 with 1 sold
	 * gives 2; groups without the flag, or no groups at all, give 0, and callers only treat values
	 * above 0 as pending.
	 */
	private int getItensQuePrecisamSerVendidos()
	{
		int ret=0;
		if (MontagensGrupos.size() > 0) {
			MontagemGrupo mg = MontagensGrupos.get(PosicaoAtual);
			if (mg.pmgObrigaQtdeExata > 0)
				ret = mg.pmgQtdeItens - mg.ItensVendidos;
		}
		return ret;
	}
	
	/**
	 * Group size limit regardless of the exact-quantity flag; used as the denominator of the
	 * "sold/max" label and in messages.
	 */
	private int getItensQuePrecisamSerVendidosMax()
	{
		int ret=0;
		if (MontagensGrupos.size() > 0) {
			MontagemGrupo mg = MontagensGrupos.get(PosicaoAtual);
			ret = mg.pmgQtdeItens;
		}
		return ret;
	}	
	
	/* Controla evento de clique nos itens do pedido */
	private AdapterView.OnItemClickListener pedidoItem_Click = new AdapterView.OnItemClickListener() {
		// Tapping a sold item opens a one-entry menu whose only choice leads to the delete
		// confirmation.
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			Global.VibraTecla();
			final CharSequence[] items = { "Excluir Item" };

			AlertDialog.Builder builder = new AlertDialog.Builder(
					VendaComposta.this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The item is looked up when the menu choice is clicked, from the list's
					// current adapter at that position.
					ComandaProdutoMontagem cpm = (ComandaProdutoMontagem) lvwItensMontagem
							.getItemAtPosition(position);

					ExcluirItemSelecionado(cpm);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};


	private View.OnClickListener Click_MontagemItem = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Grid item views carry their MontagemItem as the view tag, set by
				// MontagemItemAdapter.
				MontagemItem mi = (MontagemItem) v.getTag();
				VendeItemComposicao(mi);
				// Clearing the search text fires afterTextChanged with empty text, which restores
				// the full group list in the grid.
				txtPesq.setText("");
			} catch (Excecao err) {
				Dialogs.MostraMensagemErro(VendaComposta.this, err);
			}
		}
	};

	private View.OnClickListener btnAnterior_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Global.VibraTecla();
			VoltaUmSubGrupo();
		}
	};

	private View.OnClickListener btnAvancar_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Global.VibraTecla();
			AvancaUmSubGrupo();
		}
	};

	private View.OnClickListener btnFinalizar_Click = new View.OnClickListener() {
		public void onClick(View v) {
			// No vibration here because Finalizar vibrates itself.
			Finalizar();
		}
	};

	private View.OnClickListener btnCancelar_Click = new View.OnClickListener() {
		public void onClick(View v) {
			Global.VibraTecla();
			CancelarVenda();
		}
	};
	
	
	/*********	Inicialização dos containers de UI	************/
	private void InicializaItensUI() {
		PainelPesquisaVisible = false;
        rlCompostaPesq = (RelativeLayout)findViewById(R.id.rlCompostaPesq);

		// layouts 3 e 4 usam LinearLayout ao invés de RelativeLayout
		if(Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_XLARGE)
			rlCompostaTop = (LinearLayout)findViewById(R.id.rlCompostaTop);
		else
			rlCompostaTop = (RelativeLayout)findViewById(R.id.rlCompostaTop);

        rlCompostaTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PainelPesquisa(!PainelPesquisaVisible);
            }
        });

		btnAnterior = (ImageButton) findViewById(R.id.btnAnterior);
		btnAnterior.setOnClickListener(btnAnterior_Click);

		btnAvancar = (ImageButton) findViewById(R.id.btnAvancar);
		btnAvancar.setOnClickListener(btnAvancar_Click);

		btnFinalizar = (Button) findViewById(R.id.btnFinalizar);
		btnFinalizar.setOnClickListener(btnFinalizar_Click);

		btnCancelar = (Button) findViewById(R.id.btnCancelar);
		btnCancelar.setOnClickListener(btnCancelar_Click);

		lblCnt = (TextView) findViewById(R.id.lblCnt);
		lblMontagemGrupo = (TextView)findViewById(R.id.lblMontagemGrupo);
        lblMontagemGrupo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PainelPesquisa(!PainelPesquisaVisible);
            }
        });

		lblProduto = (TextView) findViewById(R.id.lblProduto);
        lblProduto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PainelPesquisa(!PainelPesquisaVisible);
            }
        });

		lvwItensMontagem = (ListView) findViewById(R.id.lvwItensMontagem);
		lvwItensMontagem.setOnItemClickListener(pedidoItem_Click);

		gridProdutos = (GridView) findViewById(R.id.gridView1);
		// The visible filtering is done by the TextWatcher on txtPesq below, which replaces the
		// grid's contents.
		gridProdutos.setTextFilterEnabled(true);

		txtPesq = (TextView)findViewById(R.id.txtPesqComposta);
		txtPesq.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Case-insensitive substring match on moiDescricao, e.g. typing "coca" keeps an item
			// described "Coca-Cola Lata"; the size check skips the work when there is no group
			// list, which is also the case where mia was never created.
			public void afterTextChanged(Editable s) {
				//FILTRA GRID BASEADO NO TEXTO
				if(ItensDoGrupoCompleto.size() > 0){
					if(txtPesq.getText().length() > 0){ //texto digitado no txtPesq
						ArrayList<MontagemItem> retain =new ArrayList(ItensDoGrupoCompleto.size());
						for (MontagemItem mi : ItensDoGrupoCompleto) {
						    if (mi.moiDescricao.toLowerCase().contains(s.toString().toLowerCase())) {
						    	retain.add(mi);
						    }
						}
						ItensDoGrupo.clear();
						ItensDoGrupo.addAll(retain);
					}else{
						ItensDoGrupo.clear();
						ItensDoGrupo.addAll(ItensDoGrupoCompleto);
					}
					mia.notifyDataSetChanged();
					// Re-binding the adapter after notifying makes the grid redraw from the
					// filtered list.
					gridProdutos.setAdapter(mia);
				}
			}
		});

		// oculta o teclado virtual na tela de entrada
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtPesq.getWindowToken(), 0);
		// Besides the immediate hide, the window mode keeps the keyboard from opening on its own
		// when the screen appears.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	} //INICIALIZA ITENS UI -> Btn Anterior/Avançar/Finalizar/Cancelar, listview de itens, gridview de opções e editText pesquisar
	
	/*********	Mostra ou oculta o painel de pesquisa que filtra a grid de opções	************/
	private void PainelPesquisa(boolean Mostra)
	{
		// Showing the panel puts the grid (or layoutIntermediario on large screens) below the
		// panel, focuses the search box and forces the keyboard open; hiding it puts the grid back
		// below the top bar, hides the keyboard and focuses the grid.
		if(Mostra)
            rlCompostaPesq.setVisibility(View.VISIBLE);
		else
            rlCompostaPesq.setVisibility(View.GONE);

		RelativeLayout.LayoutParams  layoutParams;
		
		if(Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen==Configuration.SCREENLAYOUT_SIZE_XLARGE)
			layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.layoutIntermediario).getLayoutParams();
		else
			layoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.gridView1).getLayoutParams();

	    if(Mostra)
	    {
            // addRule with BELOW replaces the previous anchor for that rule, so toggling keeps
            // only one anchor at a time.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.rlCompostaPesq);
	    	txtPesq.requestFocus();
	    	InputMethodManager imgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    	imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    }
	    else
	    {
            // Hiding the panel does not clear txtPesq, so a filter already typed stays applied to
            // the grid.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.rlCompostaTop);
	        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtPesq.getWindowToken(), 0);
            gridProdutos.requestFocus();
	    }
	    
	    // Saved last so the next tap on the labels or top bar inverts the state that was actually
	    // applied.
	    PainelPesquisaVisible=Mostra;
	}
	
	/*********	Chama método para exclusão do item de montagem selecionado	************/
	private void ExcluirItemSelecionado(final ComandaProdutoMontagem cpm) {
		// Removal happens only inside the confirmation callback, so the list and counters change
		// only after the user answers.
		Dialogs.MostraPergunta(this, "Deseja excluir o item '" + cpm.Montagem.moiDescricao + "'?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    // Only a confirmed answer deletes
                    // the item; any other button leaves the sale unchanged.
                    if(which == DialogInterface.BUTTON_POSITIVE)
                    {
                            // vai para o grupo do item excluído
                            PosicaoAtual = cpm.PosicaoGrupo;
       
                            AtualizaListaMontagemItem();
           
                            // Ajustar a quantidade exigida de itens
                            pedido.Montagens.remove(cpm);

                            int PosicaoGrupo = cpm.PosicaoGrupo;
                            // The combo quantity counts the first group's items (see VendeItemComposicaoParte3).
                            if (PosicaoGrupo == 0 && Global.ComposicaoDefineQuantidade)
                                Quantidade -= 1;
                            
                			// A new adapter over pedido.Montagens rebinds the list so the removed
                			// row disappears.
                			ComandaProdutoMontagemAdapter cpma = new ComandaProdutoMontagemAdapter(VendaComposta.this, pedido.Montagens);
                			cpma.notifyDataSetChanged();
                			lvwItensMontagem.setAdapter(cpma);
                              

                            MontagemGrupo mg = MontagensGrupos.get(PosicaoGrupo);
                            mg.ItensVendidos = mg.ItensVendidos - 1;

                            AtualizaTextoItensVendidos();
                    }
            }});
	}

	
	/*********	Atualiza componentes ao ir para o próximo grupo de montagem	************/
	private void AtualizaListaMontagemItem() {
		// Clearing the search first runs the TextWatcher against the old lists before they are
		// replaced.
		txtPesq.setText("");

		if (MontagensGrupos.size() > 0) {
			// The back arrow disappears on the first group; the forward arrow becomes INVISIBLE on
			// the last group, keeping its space. For example, with 3 groups and PosicaoAtual 2, 3
			// > 3 is false.
			if (PosicaoAtual == 0)
				btnAnterior.setVisibility(View.GONE);
			else
				btnAnterior.setVisibility(View.VISIBLE);

			if (MontagensGrupos.size() > PosicaoAtual + 1)
				btnAvancar.setVisibility(View.VISIBLE);
			else
				btnAvancar.setVisibility(View.INVISIBLE);

			ItensDoGrupo.clear();

			MontagemGrupo mg = MontagensGrupos.get(PosicaoAtual);

			// ItensDoGrupo gets a separate copy of the items, so filtering edits the copy and
			// never the group's own list.
			ItensDoGrupoCompleto = mg.getMontagemItems();
			ItensDoGrupo.addAll(ItensDoGrupoCompleto);
			mia = new MontagemItemAdapter(this, Click_MontagemItem,
					ItensDoGrupo);
			gridProdutos.setAdapter(mia);

			AtualizaTextoItensVendidos();
			lblMontagemGrupo.setText(mg.mgrDescricao);
		} else {
			// With no groups both arrows are removed and the grid is never filled.
			btnAnterior.setVisibility(View.GONE);
			btnAvancar.setVisibility(View.GONE);
		}
	}

	
	/*********	Vende item da montagem e marca a quantidade que está sendo consumida	************/
	private void VendeItemComposicao(MontagemItem mi) {
		final ComandaProdutoMontagem cpm;

		// Two limits are checked before anything is built: the product-wide cap on items across
		// all groups, and the current group's pmgQtdeItens. A value of 0 disables either one. For
		// example, with a cap of 2 and two items already sold, a third tap only shows the message.
		int qtdMaxItensMontagem = pedido.getProdutoPedido().QtdMaxItensMontagem;

		if (qtdMaxItensMontagem > 0 && pedido.Montagens.size() == qtdMaxItensMontagem)
		{
			Dialogs.MostraMensagem(this, "O máximo de itens de montagem permitido é: " + qtdMaxItensMontagem);
			return;
		}
		else if (MontagensGrupos.get(PosicaoAtual).pmgQtdeItens > 0&& MontagensGrupos.get(PosicaoAtual).ItensVendidos >= MontagensGrupos.get(PosicaoAtual).pmgQtdeItens)
		{
			Dialogs.MostraMensagem(this,"O máximo de itens permitido é: "	+ MontagensGrupos.get(PosicaoAtual).pmgQtdeItens);
			return;
		}

		// Item é validado

			cpm = new ComandaProdutoMontagem(mi);
			// The group index is stored on the item so a later delete can return to its group and
			// decrement the right counter.
			cpm.PosicaoGrupo = PosicaoAtual;

			// The sale continues only inside the dialog handler, so nothing is added until the
			// observations dialog reports the selected MontagemObs and the typed text.
			if (mi.PossuiObs) {
				Dialogs.MultiChoiceDialog(this, "Observações", new ArrayList<CheckBoxItemBase>(mi.getObservacoes()),
						true, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								MultiChoiceDialogReturn ret = (MultiChoiceDialogReturn) msg.obj;
								for (Object o : ret.selectedItems) {
									cpm.MontagemObservacoes.add((MontagemObs) o);
								}
								cpm.Observacao = ret.InputText;
								VendeItemComposicaoParte2_ValidaQuantidade(cpm);
							}
						});
			} else {
				VendeItemComposicaoParte2_ValidaQuantidade(cpm);
			}
	}

	private void VendeItemComposicaoParte2_ValidaQuantidade(
			final ComandaProdutoMontagem cpm) {

		// Items flagged PedeQuantidade prompt for a quantity. A comma is accepted as the decimal
		// separator, so "1,5" becomes 1.5. A value of 0 or less shows a toast and reopens the
		// prompt. A valid value is rounded to 3 decimals.
		if (cpm.Montagem.PedeQuantidade) {
			Dialogs.InputBox(this, "Informe a quantidade",
					new OnClickListenerPlus() {
						public void onClick(DialogInterface dialog, int buttonId, String inputText) {
							if (buttonId == DialogInterface.BUTTON_POSITIVE) {
								double ret = Global.getDouble(inputText.replace(",", "."));
								if (ret <= 0) {
									Toast.makeText(
											VendaComposta.this,
											"Quantidade inválida.",
											Toast.LENGTH_LONG).show();
									VendeItemComposicaoParte2_ValidaQuantidade(cpm);
								} else {
									cpm.setQuantidade(Global.Round(ret, 3));
									VendeItemComposicaoParte3(cpm);
								}
							} else {
								Toast.makeText(VendaComposta.this,
										"Venda cancelada",
										Toast.LENGTH_LONG).show();
							}
						}
					});
		} else {
			// Otherwise a positive fixed quantity from the item is applied; if there is none, the
			// item keeps the quantity set when it was constructed.
			if (cpm.Montagem.Quantidade > 0)
				cpm.setQuantidade(cpm.Montagem.Quantidade);
			VendeItemComposicaoParte3(cpm);
		}
	}

	private void VendeItemComposicaoParte3(ComandaProdutoMontagem cpm) {
		// Item é validado
		if (PosicaoAtual == 0) {
			if (Global.ComposicaoDefineQuantidade)
				Quantidade += 1;
		}

		pedido.Montagens.add(cpm);
		// NoItem is the 1-based position after appending, e.g. the third item added gets 3.
		cpm.NoItem = pedido.Montagens.size();

		ComandaProdutoMontagemAdapter cpma = new ComandaProdutoMontagemAdapter(
				this, pedido.Montagens);
		lvwItensMontagem.setAdapter(cpma);

		// The counter raised is that of the group still current at commit time, the same one
		// recorded in cpm.PosicaoGrupo when the item was built.
		MontagemGrupo mg = MontagensGrupos.get(PosicaoAtual);
		mg.ItensVendidos = mg.ItensVendidos + 1;

		AtualizaTextoItensVendidos();
	}

	
	/*********	Método com Finalização de subgrupos de montagem e redirecionamento de página	************/
	
	private void VoltaUmSubGrupo() {
		// Leaving the group backwards is refused while it still lacks required items; the message
		// reports the group size and how many are sold.
		if (getItensQuePrecisamSerVendidos() > 0) {
			int itensVenderMax = getItensQuePrecisamSerVendidosMax(); 
			int itensVendidos = MontagensGrupos.get(PosicaoAtual).ItensVendidos;
			Dialogs.MostraMensagem(this, String.format("Devem ser vendidos [%1$s] itens neste grupo e foram vendidos [%2$s].", itensVenderMax, itensVendidos));
			lblCnt.setText(Global.getString(getItensQuePrecisamSerVendidosMax() - getItensQuePrecisamSerVendidos() + "/" + getItensQuePrecisamSerVendidosMax()));
		} else {
			// On the first group it only reports that there is nothing further; otherwise it steps
			// back and rebuilds the grid.
			if (PosicaoAtual <= 0) {
				Dialogs.MostraMensagem(this, "Não há mais produtos");
			} else {
				PosicaoAtual--;
				AtualizaListaMontagemItem();
			}
			AtualizaTextoItensVendidos();
		}
	}

	
	private void AvancaUmSubGrupo() {
		// Same rule going forward: an exact-quantity group must be complete before the user may
		// leave it.
		if (getItensQuePrecisamSerVendidos() > 0) {
			int itensVenderMax = getItensQuePrecisamSerVendidosMax(); 
			int itensVendidos = MontagensGrupos.get(PosicaoAtual).ItensVendidos;
			Dialogs.MostraMensagem(this, String.format("Devem ser vendidos [%1$s] itens neste grupo e foram vendidos [%2$s].", itensVenderMax, itensVendidos));
			lblCnt.setText(Global.getString(getItensQuePrecisamSerVendidosMax() - getItensQuePrecisamSerVendidos() + "/" + getItensQuePrecisamSerVendidosMax()));
		} else {
			// The last valid index is size minus 1; past it the user is told there are no more
			// groups.
			if (PosicaoAtual >= MontagensGrupos.size() - 1) {
				Dialogs.MostraMensagem(this, "Não há mais produtos");
			} else {
				PosicaoAtual++;
				AtualizaListaMontagemItem();
			}
			AtualizaTextoItensVendidos();
		}
	}

	
	/**
	 * The label reads "sold/max" only while an exact-quantity group is incomplete, e.g. 1 of 3
	 * sold shows "1/3"; it is blank once complete or for groups without the flag.
	 */
	private void AtualizaTextoItensVendidos() {
		if (getItensQuePrecisamSerVendidos() > 0) {
			lblCnt.setText(Global.getString(getItensQuePrecisamSerVendidosMax() - getItensQuePrecisamSerVendidos() + "/" + getItensQuePrecisamSerVendidosMax()));
		} else {
			lblCnt.setText("");
		}
	}
	
	/*********	Valida venda e informa itens faltantes a serem vendidos.	************/
	private void Finalizar() {
		Global.VibraTecla();

		// Only the group currently shown is checked for missing items before the sale.
		int itensPrecisaVender = getItensQuePrecisamSerVendidos();
		int maxItens = getItensQuePrecisamSerVendidosMax();
		if (itensPrecisaVender > 0) {
			Dialogs.MostraMensagem(this, String.format("Devem ser vendidos [%1$s] itens neste grupo e foi vendido [%2$s].",
					maxItens, maxItens - itensPrecisaVender));
			lblCnt.setText(Global.getString(maxItens - itensPrecisaVender + "/" + maxItens));
		} else {
			lblCnt.setText("");
			if (Global.ComposicaoDefineQuantidade) {
				// The order quantity is the counted combo quantity when the setting is on,
				// otherwise 1.
				pedido.quantidade = Quantidade;
			} else
				pedido.quantidade = 1;

			try {
				// VenderPedido returns the description that is passed back to the calling screen
				// under "DsProdutoVendido".
				String DsProdutoVendido = Global.MesaAtual.VenderPedido(pedido);

				Intent data = new Intent();
				data.putExtra("DsProdutoVendido", DsProdutoVendido);
				setResult(RESULT_OK, data);
				finish();
			} catch (Exception e) {
				// On failure the error is shown and the screen stays open with the order intact,
				// so the user can retry or cancel.
				Global.VibraError();
				Dialogs.MostraMensagem(this, e.getMessage());
			}
		}
	}

	
	/*********	Controla evento CancelarVenda ao realizar o botão voltar	************/
	@Override
	public void onBackPressed() {
		// The back key goes through the same confirmation as the cancel button instead of closing
		// the screen directly.
		Global.VibraTecla();
		CancelarVenda();
	}

	
	/*********	Emite mensagem para cancelar e retornar a tela anterior	************/
	private void CancelarVenda() {
		Dialogs.MostraPergunta(this, "Deseja cancelar?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only BUTTON_POSITIVE leaves the screen. The caller gets RESULT_CANCELED and
                // the order is not sold.
                if(which == DialogInterface.BUTTON_POSITIVE)
                {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }});
	}

}
