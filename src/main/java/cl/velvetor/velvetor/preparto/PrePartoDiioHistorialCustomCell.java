/*
 * Adapts a JSONArray of pre-partum records to list rows, one row per element, reusing row views
 * through a ViewHolder stored as the view's tag. It keeps the array it is given rather than a
 * copy, so removals made by its owner appear after notifyDataSetChanged. getItem returns the
 * element's JSONObject, or null if that element is not an object.
 */
package cl.velvetor.velvetor.preparto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrePartoDiioHistorialCustomCell extends BaseAdapter {

    private JSONArray array;
    private LayoutInflater layoutInflater;

    public PrePartoDiioHistorialCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        this.layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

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
        // Every row reports id 0, so callers must use the position rather than the id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            // Inflated with a null parent; the holder is created once per new view and reused when
            // the view is recycled.
            convertView = layoutInflater.inflate(R.layout.adapter_preparto_historial, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The views are looked up again on every bind, even when the holder comes from a recycled
        // view.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDiasPrenez = (TextView) convertView.findViewById(R.id.tvDiasPrenez);
        mHolder.tvFechaPreParto = (TextView) convertView.findViewById(R.id.tvFechaPreParto);

        try {
            // optString yields "" for a missing key, so a record without dm_name hides the discard
            // line; visibility is set in both branches because recycled rows keep their old state.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvDiasPrenez.setText("Días gestación: " + array.getJSONObject(position).getString("dias_prenez"));
            // The stored date is parsed with Utility.dfSQL and re-formatted with
            // Utility.dfDisplay; a string that dfSQL cannot parse falls to the catch.
            mHolder.tvFechaPreParto.setText("Fecha pre-parto: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("fecha_preparto"))));

        } catch (JSONException | ParseException e) {
            // Any missing key or bad date turns the whole row to "ERROR", overwriting fields
            // already set for this position.
            mHolder.tvDesecho.setVisibility(View.GONE);
            mHolder.tvDiio.setText("ERROR");
            mHolder.tvEstadoReproductivo.setText("ERROR");
            mHolder.tvEstadoLeche.setText("ERROR");
            mHolder.tvDiasPrenez.setText("ERROR");
            mHolder.tvFechaPreParto.setText("ERROR");
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvDiasPrenez;
        TextView tvFechaPreParto;
    }
}
