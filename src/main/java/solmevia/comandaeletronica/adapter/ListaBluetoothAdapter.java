/*
 * Lists Bluetooth devices by name and address, highlights one selected row, and shows an icon on
 * the device that Global.Balanca is currently connected to. The list starts empty and is swapped
 * wholesale by replaceItems, which keeps the caller's list by reference; getEntireList hands back
 * that same list. Selection is just an index: setSelectedIndex and replaceItems both trigger a
 * redraw, and getView paints each row's background from that index on every bind.
 */
package solmevia.comandaeletronica.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.data.IBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public class ListaBluetoothAdapter  extends BaseAdapter {

    private List<IBluetoothDevice> _listaBT;
    private Context context;
    /**
     * -1 means no selection. replaceItems does not reset it, so the same position stays selected
     * in a new list.
     */
    private int selectedIndex;
    private int selectedColor = Color.parseColor("#abcdef");

    public ListaBluetoothAdapter(Context ctx) {
        context = ctx;
        _listaBT = new ArrayList<IBluetoothDevice>();
        selectedIndex = -1;
    }

    public void setSelectedIndex(int ind) {
        selectedIndex = ind;
        notifyDataSetChanged();
    }

    public IBluetoothDevice getSelectedItem()
    {
        // An index left over from a longer list also gives null.
        if (_listaBT == null || _listaBT.size() == 0 || selectedIndex < 0 || selectedIndex >= _listaBT.size()) return null;

        return _listaBT.get(selectedIndex);
    }
    @Override
    public int getCount() {
        return _listaBT.size();
    }

    @Override
    public IBluetoothDevice getItem(int position) {
        return _listaBT.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across replaceItems.
        return position;
    }

    public void replaceItems(List<IBluetoothDevice> lista)
    {
        _listaBT = lista;
        notifyDataSetChanged();
    }

    public List<IBluetoothDevice> getEntireList()
    {
        return _listaBT;
    }
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View vi = v;
        ViewHolder holder;
        if (v == null) {
            vi = LayoutInflater.from(context).inflate(R.layout.list_bt_device_item, null);
            holder = new ViewHolder();
            holder.tv = (TextView) vi.findViewById(R.id.lstContent);
            holder.iv = (ImageView) vi.findViewById(R.id.wifi_icon);
            vi.setTag(holder);
        } else
            holder = (ViewHolder) vi.getTag();
        // Colour and background are reset on each bind so a recycled row does not carry leftover
        // styling.
        holder.tv.setTextColor(context.getResources().getColor(R.color.WHITE));
        holder.tv.setBackgroundColor(context.getResources().getColor(R.color.TRANSPARENT));
        highLight(position, vi);
        final IBluetoothDevice device = _listaBT.get(position);
        // The name goes on the first line and the address, indented by three spaces, on the
        // second.
        holder.tv.setText(device.getBluetoothDevice().getName() + "\n" + "   "+ device.getBluetoothDevice().getAddress());
        // Shows the icon only for the scale that is currently connected
        if (Global.Balanca != null && device.getBluetoothDevice() != null
                && device.getBluetoothDevice().getAddress().equals(Global.Balanca.EnderecoBluetooth) && Global.Balanca.getIsConnected()) {
            holder.iv.setVisibility(View.VISIBLE);
        } else {
            holder.iv.setVisibility(View.GONE);
        }
        return vi;
    }

    private void highLight(int position, View v) {

        // Example: with selectedIndex 2, row 2 gets the dark orange drawable and every other row
        // gets the list item selector.
        if (position == selectedIndex) {
            v.setBackgroundResource(R.drawable.w8_button_darkorange_noborder);
        } else {
            v.setBackgroundResource(R.drawable.listitem_selector);
        }
    }

    /**
     * Caches the text and icon views, and is stored as the row's tag in getView.
     */
    private class ViewHolder {
        TextView tv;
        ImageView iv;
    }
}
