/*
 * Adapts a JSONArray of sale lines to a list, one row per element showing its DIIO, batch and
 * weight. VentaDiioHistorial builds a fresh instance each time it reloads or re-sorts, so rows
 * always reflect the array passed in.
 */
package cl.velvetor.velvetor.ventas;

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

public class VentaDiioCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public VentaDiioCustomCell(Context ctx, JSONArray array){
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    /**
     * Returns the raw JSONObject at the position, or null when the element is not an object. The
     * history screen relies on getting this object back on long press.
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

    /**
     * Every row reports id 0, so callers must identify rows by position, not by id.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // New rows are inflated with a ViewHolder tag. Recycled rows reuse their holder, but the
        // TextViews are looked up again on every call.
        if (convertView == null){
            convertView = layoutInflater.inflate(R.layout.adapter_venta_diio, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }
        else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.tvDiio = (TextView)convertView.findViewById(R.id.tvDiio);
        mHolder.tvManga = (TextView) convertView.findViewById(R.id.tvManga);
        mHolder.tvPeso = (TextView) convertView.findViewById(R.id.tvPeso);

        // If any of "diio", "mangada" or "peso" is missing or of the wrong type, all three fields
        // show "Error" instead of mixing good and missing data.
        try {

            mHolder.tvDiio.setText("DIIO: " +  array.getJSONObject(position).getString("diio"));
            mHolder.tvManga.setText("Manga: " +  array.getJSONObject(position).getInt("mangada"));
            mHolder.tvPeso.setText("Peso: " +  array.getJSONObject(position).getDouble("peso"));

        } catch (JSONException e) {
            mHolder.tvDiio.setText("Error");
            mHolder.tvManga.setText("Error");
            mHolder.tvPeso.setText("Error");
            e.printStackTrace();
        }


        return convertView;
    }

    private class ViewHolder{
        TextView tvDiio, tvManga, tvPeso;
    }
}
