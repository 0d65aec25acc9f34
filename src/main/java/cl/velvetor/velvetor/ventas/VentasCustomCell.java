/*
 * Adapts a JSONArray of sales for a ListView. Each row shows an id or state, a short date and a
 * one-line summary. getItem returns the stored JSON object itself, and Ventas uses that object as
 * the selected sale. Rows reuse a ViewHolder kept in the view tag.
 */
package cl.velvetor.velvetor.ventas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentasCustomCell extends BaseAdapter {

    private JSONArray array;
    private LayoutInflater layoutInflater;

    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the parsed sale date as day and short month name, for example "05 Mar"; the month
     * name follows the default locale.
     */
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");

    private class ViewHolder {
        TextView tvId, tvFecha, tvResumen;
    }

    public VentasCustomCell (Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from (ctx);
    }

    @Override
    public int getCount () {
        return this.array.length ();
    }

    @Override
    public Object getItem (int position) {
        // Returns null when the position does not hold a JSONObject.
        JSONObject jsonObject = null;
        try {
            jsonObject = this.array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId (int position) {
        // Every row reports id 0, so callers identify rows by position only.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_traslados, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.tvId = (TextView) convertView.findViewById(R.id.tvId);
        mHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
        mHolder.tvResumen = (TextView) convertView.findViewById(R.id.tvResumen);
        try {
            int venta_pg_id = this.array.getJSONObject(position).optInt("venta_pg_id");
            String estado = this.array.getJSONObject(position).optString("estado");
            // Id column: venta_pg_id 12 in "En Proceso" shows "12 En Proceso", 12 in any other
            // state shows "12", and a missing id shows only the state, for example "Anulado".
            if (venta_pg_id != 0) {
                if (estado.equals("En Proceso")) {
                    mHolder.tvId.setText(Integer.toString(venta_pg_id) + " " + estado);
                } else {
                    mHolder.tvId.setText(Integer.toString(venta_pg_id));
                }
            } else {
                mHolder.tvId.setText(estado);
            }
            String fecha_venta = this.array.getJSONObject(position).optString("fecha_venta");
            // An empty or missing fecha_venta leaves the date blank; a non-empty value that does
            // not match dfSQL jumps to the catch block.
            if (!fecha_venta.equals("")) {
                mHolder.tvFecha.setText("");
                mHolder.tvFecha.setText(dfDisplay.format(dfSQL.parse(fecha_venta)));
            } else {
                mHolder.tvFecha.setText("");
            }
            String guia = "";
            if (this.array.getJSONObject(position).optInt("guia") > 0) {
                guia = Integer.toString(this.array.getJSONObject(position).optInt("guia"));
            }
            int peso = this.array.getJSONObject(position).optInt("peso");
            String peso_str = "";
            if (peso > 0) {
                // For example, peso 850 with 3 animales_pesados adds ". Peso total: 850 kg (3
                // animales pesados)"; a weight of 0 or none adds nothing.
                peso_str = ". Peso total: " + peso + " kg (" + this.array.getJSONObject(position).optInt("animales_pesados") + " animales pesados)";
            }
            // For example, 10 animales, guia 0 and descripcion "ok" give "Animales: 10. GD: .
            // Observaciones: ok" plus any weight text.
            mHolder.tvResumen.setText("Animales: " + Integer.toString(this.array.getJSONObject(position).optInt("animales")) + ". GD: " + guia + ". Observaciones: " +
                    this.array.getJSONObject(position).optString("descripcion") + peso_str);
        } catch (JSONException | ParseException e) {
            // A parse failure marks only the summary; the id text set above stays as it is.
            mHolder.tvResumen.setText("ERROR");
            e.printStackTrace();
        }
        return convertView;
    }
}
