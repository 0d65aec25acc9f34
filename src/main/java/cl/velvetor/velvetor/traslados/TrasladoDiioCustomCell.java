package cl.velvetor.velvetor.traslados;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter for a transfer's animal rows. Each element needs diio and mangada. getItem returns
 * the row itself, which TrasladoDiioHistorial changes and saves on a long press.
 */
public class TrasladoDiioCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public TrasladoDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    /**
     * Returns null when the element at this position is not a JSONObject.
     */
    @Override
    public Object getItem(int position) {
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_traslado_diio, parent, false);
            mHolder = new ViewHolder();
            mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
            mHolder.tvManga = (TextView) convertView.findViewById(R.id.tvManga);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject json = array.getJSONObject(position);
            mHolder.tvDiio.setText("DIIO: " + json.getString("diio"));
            mHolder.tvManga.setText("Manga: " + json.getInt("mangada"));
        } catch (JSONException e) {
            // Both fields are overwritten so a recycled row never keeps the previous animal's text.
            mHolder.tvDiio.setText("Error");
            mHolder.tvManga.setText("Error");
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvDiio, tvManga;
    }
}
