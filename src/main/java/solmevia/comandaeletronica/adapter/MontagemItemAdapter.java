/*
 * Shows a list of MontagemItem as buttons. Each button carries its item as its tag and shares the
 * one click listener given to the constructor, so the listener learns which item was pressed by
 * reading the tag. Padding, text size, lines, background and listener are set only when a button
 * is created. Text and tag are set again on every call.
 */
package solmevia.comandaeletronica.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.MontagemItem;

import java.util.ArrayList;

public class MontagemItemAdapter extends BaseAdapter {
	private ArrayList<MontagemItem> listMontagemItens = null;
	private Context context;
	private View.OnClickListener clickevent;

	public MontagemItemAdapter(Activity activity, View.OnClickListener clickevent, ArrayList<MontagemItem> lstMontagemItens) {
		listMontagemItens = lstMontagemItens;
		context = activity;
		this.clickevent = clickevent;
	}

	@Override
	public int getCount() {
		return listMontagemItens.size();
	}

	@Override
	public Object getItem(int position) {
		return listMontagemItens.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0; the item is identified through the button's tag instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Button btn;
		Drawable drawable = context.getResources().getDrawable(R.drawable.btn_prod);

		if (convertView == null) {
			btn = new Button(parent.getContext());
			btn.setPadding(8, 8, 8, 8);
			btn.setTextSize(13.0F);
			btn.setTextColor(Color.WHITE);
			btn.setLines(3);
			btn.setBackgroundDrawable(drawable);
			btn.setOnClickListener(clickevent);
		} else {
			btn = (Button) convertView;
		}
		MontagemItem mi = listMontagemItens.get(position);

		// Reset on every call so a recycled button points at its current item, which is what the
		// shared click listener reads.
		btn.setTag(mi);
		
		// A unit value of exactly 0 shows only the description. Any other value appends the value,
		// formatted with the 0.00 pattern, in square brackets.
		if (mi.ValorUnitario == 0) {
			btn.setText(mi.moiDescricao);
		} else {
			btn.setText(mi.moiDescricao + " [" + Global.FormatNumber(mi.ValorUnitario,"0.00") + "]");
		}
		
		return btn;
	}
}
