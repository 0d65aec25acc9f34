/*
 * Adapts a JSONArray of searches to list rows, with each position mapping directly to the array
 * element. getView reuses rows through a ViewHolder kept in the view tag and fills three text
 * fields. These show the id (plus estado when "En Proceso"), the created date reformatted from the
 * SQL pattern to day and short month, and a summary with the name and the animal count.
 */
package cl.velvetor.velvetor.busquedas;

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

public class BusquedasCustomCell extends BaseAdapter {
    private JSONArray array;
    private LayoutInflater layoutInflater;
    /**
     * Shared by all instances. If a created value does not match this pattern, the ParseException
     * skips both the date and the summary for that row.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");

    public BusquedasCustomCell(Context context, JSONArray array) {
        this.array = array;
        this.layoutInflater = LayoutInflater.from(context);
    }

    private class ViewHolder {
        TextView tvId;
        TextView tvFecha;
        TextView tvResumen;
    }

    @Override
    public int getCount() {
        return this.array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at position is not a JSONObject; Busquedas casts the
        // result directly.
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
        // Every row reports id 0, and the Busquedas listeners work from position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
            int busqueda_pg_id = array.getJSONObject(position).getInt("busqueda_pg_id");
            String estado = array.getJSONObject(position).getString("estado");

            // Example: id 42 with estado "En Proceso" shows "42 En Proceso"; with "Completo" it
            // shows "42".
            if(estado.equals("En Proceso"))
                mHolder.tvId.setText(Integer.toString(busqueda_pg_id) + " " + estado);
            else
                mHolder.tvId.setText(Integer.toString(busqueda_pg_id));

            // optString yields "" when created is missing, which clears the date cell instead of
            // throwing.
            String created = array.getJSONObject(position).optString("created");

            if(!created.equals(""))
                mHolder.tvFecha.setText(dfDisplay.format(dfSQL.parse(created)));
            else
                mHolder.tvFecha.setText("");

            // optInt falls back to 0 when animales is missing, so the summary reads "Animales: 0".
            // descripcion is required, and a missing one throws JSONException.
            mHolder.tvResumen.setText("Nombre: " + array.getJSONObject(position).getString("descripcion") + ". Animales: " + Integer.toString(array.getJSONObject(position).optInt("animales")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
