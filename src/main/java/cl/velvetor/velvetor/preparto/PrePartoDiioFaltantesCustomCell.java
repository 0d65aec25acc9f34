/*
 * Adapter that shows one row per candidate from a JSONArray. Each row shows the DIIO, reproductive
 * state, milk state and gestation days, read directly from the row's JSON object. A cull label is
 * added only when "dm_name" is non-empty. Rows reuse recycled views through a ViewHolder kept in
 * the view's tag.
 */
package cl.velvetor.velvetor.preparto;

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

public class PrePartoDiioFaltantesCustomCell extends BaseAdapter {

    /**
     * Read on every getCount and getView call, so the list always reflects this exact array.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public PrePartoDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() { return array.length(); }

    /**
     * Returns null when the index is not a JSON object.
     */
    @Override
    public Object getItem(int i) {
        JSONObject jsonObject = null;
        try { jsonObject = array.getJSONObject(i); } catch (JSONException e) { e.printStackTrace(); }
        return jsonObject;
    }

    @Override
    public long getItemId(int i) { return 0; }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder mHolder;

        // A new row gets a new holder stored as its tag. A recycled row takes its holder back from
        // the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_preparto_faltantes, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);

        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The holder's views are looked up again on every call, for new and recycled rows alike.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio =  (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo =  (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche =  (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDiasPrenez = (TextView) convertView.findViewById(R.id.tvDiasPrenez);

        try {

            // optString returns "" for a missing key, so a row without "dm_name" hides the label
            // instead of throwing. For example, with dm_name "Vieja" the label reads "Desecho
            // (Vieja)".
            if (!array.getJSONObject(position).optString("dm_name").equals("")){
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            // These keys are read with getString, so a missing one throws. Fields set after that
            // point keep the text they had before, which on a recycled row belongs to an earlier
            // item.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " +
                    array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " +
                    array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvDiasPrenez.setText("Días gestación: " +
                    array.getJSONObject(position).getString("dias_prenez"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the five TextViews of one row.
     */
    private class ViewHolder {

        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvDiasPrenez;

    }
}
