/*
 * Lists the services of the current Ambiente, split by the constructor flag into percentage
 * services (Percentual above 0) or fixed ones (Percentual exactly 0). Entries with IdServico 0 are
 * drawn as disabled cyan group headers. All other entries are white bold rows tagged with their
 * Servico. A failure while loading is shown in a dialog and leaves the adapter empty.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Dialogs;
import solmevia.comandaeletronica.common.Excecao;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.Servico;

import java.util.ArrayList;

public class ServicoAdapter extends BaseAdapter {
	private ArrayList<Servico> listServico = null;
	private Activity context;

	/**
	 * The services are collected into a local list and assigned only after both loops finish. An
	 * exception halfway therefore leaves the empty list made above rather than a partial one. A
	 * negative Percentual matches neither branch and is never listed. Excecao errors go to
	 * MostraMensagemErro, and any other exception has its message shown through MostraMensagem.
	 */
	public ServicoAdapter(Activity c, boolean PorPercentual) {
		this.context = c;
		listServico = new ArrayList<>();


		try {			
			final ArrayList<Servico> servicos = new ArrayList<>();

			if (PorPercentual) {
				for (Servico servico : Global.DBLoadedData.getServicos(Global.Ambiente)) {
					if (servico.Percentual > 0) {
						servicos.add(servico);
					}
				}
			} else {
				for (Servico servico : Global.DBLoadedData.getServicos(Global.Ambiente)) {
					if (servico.Percentual == 0) {
						servicos.add(servico);
					}
				}
			}

			listServico = servicos;

		} catch (Excecao err) {
			Dialogs.MostraMensagemErro(this.context, err);
		} catch (Exception err) {
			Dialogs.MostraMensagem(this.context, err.getMessage());
		}
	}

	public int getCount() {
		return (listServico!=null ? listServico.size() : 0);
	}

	public Object getItem(int position) {
		return listServico.get(position);
	
	}

	public long getItemId(int position) {
		// Every position reports id 0; selected rows carry their Servico as the view tag.
		return 0;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView txt = null;

		try
		{
			// Each call builds the row for its position, so a recycled view never shows another row.
			// An IdServico of 0 marks a group header: cyan, disabled, untagged and showing the
			// group description.
			if (listServico.get(position).IdServico == 0) {
				txt = new TextView(context);
				txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
				txt.setTextColor(context.getResources().getColor(R.color.CYAN));
				
				// Header text is smaller than row text (23 or 14 against 25 or 18) and gets no
				// fixed height, so headers wrap their content while regular rows are 50 or 40 dip
				// tall.
				if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
					txt.setTextSize(23);
				} else {
					txt.setTextSize(14);
				}
				
				txt.setTypeface(null, Typeface.BOLD);
				txt.setClickable(false);
				txt.setText(listServico.get(position).DescricaoGrupo);
				txt.setEnabled(false);
			} else {
				txt = new TextView(context);
				txt.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
				txt.setTextColor(context.getResources().getColor(R.color.WHITE));
				
				if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_XLARGE){
					txt.setTextSize(25);
					txt.setHeight(Global.DipToPixel(context,50));
				} else {
					txt.setTextSize(18);
					txt.setHeight(Global.DipToPixel(context,40));
				}
				
				txt.setTypeface(null, Typeface.BOLD);
				txt.setTag(listServico.get(position));
				txt.setText(listServico.get(position).Descricao);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}

		return txt;
	}
}
