package cl.velvetor.velvetor.traslados;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

/**
 * Menu rows of Traslado (and of the other menu screens): one label per entry of items. The screen acts on the tapped position, so the
 * rows keep the order of items.
 */
public class TrasladoCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private String[] items;

    public TrasladoCustomCell(Context ctx, String[] items) {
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
            mHolder.tvMenu = (TextView) convertView.findViewById(R.id.tvMenu);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.tvMenu.setText(items[position]);
        return convertView;
    }

    private class ViewHolder {
        TextView tvMenu;
    }
}
