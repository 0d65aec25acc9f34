package cl.velvetor.velvetor.ventas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

/**
 * Menu rows of Venta once the sale is Completo. The same rows as VentaEnProcesoCustomCell, but
 * the third one ("Deshacer Completar") carries an undo icon.
 */
public class VentaCompletoCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] items;

    public VentaCompletoCustomCell(Context ctx, String[] items) {
        this.items = items;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_menu, parent, false);
            mHolder = new ViewHolder();
            mHolder.ivMenu = (ImageView) convertView.findViewById(R.id.ivMenu);
            mHolder.tvMenu = (TextView) convertView.findViewById(R.id.tvMenu);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // Every row sets its icon, so a recycled row never keeps the undo icon.
        mHolder.ivMenu.setImageResource(position == 2 ? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_edit);
        mHolder.tvMenu.setText(items[position]);
        return convertView;
    }

    private class ViewHolder {
        ImageView ivMenu;
        TextView tvMenu;
    }
}
