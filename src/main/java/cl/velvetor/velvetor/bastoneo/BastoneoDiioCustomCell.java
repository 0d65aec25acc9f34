/*
 * A ListView adapter over a JSONArray of saved bastoneo rows that shows each row's "diio",
 * "mangada" and "descripcion" fields with fixed labels, reusing inflated rows through a ViewHolder
 * stored in the view tag.
 */
package cl.velvetor.velvetor.bastoneo;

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

public class BastoneoDiioCustomCell extends BaseAdapter{
    private LayoutInflater layoutInflater;
    /**
     * Rows are read by position on every bind, so changes to this array show on the next getView.
     */
    private JSONArray array;

    private class ViewHolder {
        TextView tvDiio;
        TextView tvManga;
        TextView tvObservacion;
    }

    public BastoneoDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    /**
     * Returns the row's JSONObject, which BastoneoDiioHistorial edits and saves on delete; it
     * returns null if the position cannot be read.
     */
    @Override
    public Object getItem(int position) {
        JSONObject jsonObject = null;
        try {
            jsonObject = array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers must go by position, not id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            // Inflated without a parent, so layout params from the row's root are not applied.
            convertView = layoutInflater.inflate(R.layout.adapter_bastoneo_diio, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }else{
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The views are looked up again on every bind, even for recycled rows whose holder was
        // already filled.
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvObservacion = (TextView) convertView.findViewById(R.id.tvObservacion);
        mHolder.tvManga = (TextView) convertView.findViewById(R.id.tvManga);
        try {
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvManga.setText("Manga: " + array.getJSONObject(position).getInt("mangada"));
            mHolder.tvObservacion.setText("Observación: " + array.getJSONObject(position).getString("descripcion"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
