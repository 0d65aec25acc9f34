/*
 * Adapts a JSONArray of transfer records to list rows, each showing an id or state line, a short
 * date and a one-line summary. The adapter keeps a reference to the array, so the row count and
 * text follow whatever the array holds when the list redraws. Each row view is inflated once and
 * reused through a ViewHolder stored in its tag. getView reads the record at the position with opt
 * getters, so a missing key yields 0 or an empty string rather than an exception.
 */
package cl.velvetor.velvetor.traslados;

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

public class TrasladosCustomCell extends BaseAdapter {
    /**
     * Parses the stored timestamp text; a value in any other shape makes parse throw
     * ParseException, which getView turns into an ERROR summary.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Output keeps only the day of month and the abbreviated month name, in the default locale.
     */
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");

    private JSONArray array;
    private LayoutInflater layoutInflater;

    public TrasladosCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position is outside the array or the entry isn't an object, after
        // logging the exception.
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
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // Inflates only when the list offers no recycled view; otherwise the holder saved in the
        // recycled view's tag is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_traslados, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else
            mHolder = (ViewHolder) convertView.getTag();

        mHolder.tvId = (TextView) convertView.findViewById(R.id.tvId);
        mHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
        mHolder.tvResumen = (TextView) convertView.findViewById(R.id.tvResumen);

        try {
            int traslado_pg_id = array.getJSONObject(position).optInt("traslado_pg_id");
            String estado = array.getJSONObject(position).optString("estado");

            // Example: id 57 with estado "En Proceso" shows "57 En Proceso", id 57 with any other
            // estado shows "57", and a missing or zero id shows the estado text alone.
            if (traslado_pg_id != 0) {
                if (estado.equals("En Proceso"))
                    mHolder.tvId.setText(Integer.toString(traslado_pg_id) + " "  + estado);
                else
                    mHolder.tvId.setText(Integer.toString(traslado_pg_id));
            }
            else {
                mHolder.tvId.setText(estado);
            }

            String fecha_traslado = array.getJSONObject(position).optString("fecha_traslado");
            // An empty string, which optString also returns for a missing key, clears the date so
            // a recycled row doesn't keep the previous record's date.
            if (!fecha_traslado.equals("")) {
                mHolder.tvFecha.setText(dfDisplay.format(dfSQL.parse(fecha_traslado)));
            }
            else {
                mHolder.tvFecha.setText("");
            }

            String guia = "";
            // A guia that is zero, negative or missing leaves the GD part empty, so the summary
            // reads "GD: . ".
            if (array.getJSONObject(position).optInt("guia") > 0) {
                guia = Integer.toString(array.getJSONObject(position).optInt("guia"));
            }

            mHolder.tvResumen.setText(
                "Origen: " + array.getJSONObject(position).optString("f1_name") + ". " +
                "Destino: " + array.getJSONObject(position).optString("f2_name") + ". " +
                "Animales: " + Integer.toString(array.getJSONObject(position).optInt("animales")) + ". " +
                "GD: " + guia + ". " +
                "Observaciones: " + array.getJSONObject(position).optString("descripcion")
            );
        } catch (JSONException e) {
            // Text already set earlier in this pass stays; only the summary is replaced with
            // ERROR.
            mHolder.tvResumen.setText("ERROR");
            e.printStackTrace();
        } catch (ParseException e) {
            mHolder.tvResumen.setText("ERROR");
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvId;
        TextView tvFecha;
        TextView tvResumen;
    }
}
