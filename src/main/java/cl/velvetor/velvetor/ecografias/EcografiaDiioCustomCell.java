/*
 * Loads a JSONArray of records into a ListView, one row per element, each row inflated from
 * adapter_ecografia. Each row's JSONObject is read by key, and the values are written as labelled
 * text. getCount and getItem read the same array the caller passed in, so a caller that removes an
 * element and then notifies the adapter changes the list. getView reuses rows by keeping a holder
 * in the view tag. A JSON or date-parse failure is printed, and the row's remaining fields are
 * left as they were.
 */
package cl.velvetor.velvetor.ecografias;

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

public class EcografiaDiioCustomCell extends BaseAdapter {
    /**
     * Kept by reference from the constructor, so any change the caller makes to this array shows
     * here after notifyDataSetChanged.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public EcografiaDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return array.length();
    }

    /**
     * Returns null when the element at position is not an object, after printing the trace, so
     * callers that cast the result must allow for null.
     */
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
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder;
        if (convertView == null) {
            // A new row gets a new holder stored in its tag, and a recycled row gives back the
            // holder stored when it was created.
            convertView = layoutInflater.inflate(R.layout.adapter_ecografia, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The views are looked up on every call, for new and recycled rows alike, so the holder
        // always points into this row view.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDiasPrenez = (TextView) convertView.findViewById(R.id.tvDiasPrenez);
        mHolder.tvEstado = (TextView) convertView.findViewById(R.id.tvEstado);
        mHolder.tvObservacion = (TextView) convertView.findViewById(R.id.tvObservacion);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvToro = (TextView) convertView.findViewById(R.id.tvToro);

        try {
            // optString gives "" for a missing key, so a missing or empty dm_name hides the line.
            // Both branches set the visibility, so a recycled row never keeps the state from its
            // last position.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstado.setText("Estado: " + array.getJSONObject(position).getString("estado"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            // getInt throws if dias_prenez is missing, which jumps to the catch and skips every
            // field below. A value of 0 or less shows the bare label, and 45 shows "Días Preñez:
            // 45".
            if (array.getJSONObject(position).getInt("dias_prenez") > 0)
                mHolder.tvDiasPrenez.setText("Días Preñez: " + array.getJSONObject(position).getInt("dias_prenez"));
            else
                mHolder.tvDiasPrenez.setText("Días Preñez:");
            mHolder.tvObservacion.setText("Observaciones: " + array.getJSONObject(position).getString("descripcion"));
            // created is parsed with dfSQL and reformatted with dfDisplay. A ParseException here
            // leaves the Toro line unset.
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: " +
                Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("created"))));
            // optString gives "Toro: " with nothing after it when toro is missing, instead of
            // throwing.
            mHolder.tvToro.setText("Toro: " + array.getJSONObject(position).optString("toro"));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoLeche;
        TextView tvDiasPrenez;
        TextView tvEstado;
        TextView tvObservacion;
        TextView tvFechaIngreso;
        TextView tvToro;

    }
}
