/*
 * Adapts a JSONArray of treatment records into list rows, each built from the adapter_traslados
 * layout with three text views. getView reads the record at the given position, builds a title
 * from diio plus an in-progress marker, and reformats the fecha_tratamiento timestamp into day and
 * short month. It also joins several fields into one summary line. A row whose record lacks a
 * required key, or whose date does not parse, shows ERROR instead.
 */
package cl.velvetor.velvetor.tratamientos;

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

public class TratamientosCustomCell extends BaseAdapter {

    /**
     * Both formats are shared by all rows: dfSQL parses the stored timestamp and dfDisplay renders
     * it. A value in yyyy-MM-dd HH:mm:ss form ends up as the day plus the abbreviated month name
     * in the default locale.
     */
    private final static SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public TratamientosCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position holds no JSONObject, after printing the stack trace.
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A recycled row keeps the ViewHolder stored in its tag, while a new row is inflated
        // without a parent and gets a fresh holder.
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
            JSONObject json = array.getJSONObject(position);
            int tratamiento_pg_id = json.getInt("tratamiento_pg_id");
            String res_tratamiento_pg_id;
            // A tratamiento_pg_id of 0 is shown as "En Proceso", so the summary reads "ID: En
            // Proceso. ...", while 42 gives "ID: 42. ...".
            if(tratamiento_pg_id != 0)
                res_tratamiento_pg_id = Integer.toString(tratamiento_pg_id);
            else
                res_tratamiento_pg_id = "En Proceso";
            String estado = json.getString("estado");
            String res_estado = "";
            if(estado.equals("En Proceso"))
                res_estado = " - En Proceso";
            mHolder.tvId.setText(json.getString("diio") + res_estado);
            mHolder.tvFecha.setText(dfDisplay.format(dfSQL.parse(json.getString("fecha_tratamiento"))));
            // Only td_name is read with optString, so it alone may be absent and gives an empty
            // diagnosis. Every other key here throws when missing and sends the row to the error
            // branch.
            mHolder.tvResumen.setText("ID: " + res_tratamiento_pg_id + ". " + "Diagnóstico: " + json.optString("td_name") + ". " + "Observación: " + json.getString("descripcion") + ". " + "Medicamentos: " + json.getString("m_name2") + ". " + "Resguardo leche: " + json.getString("resguardo_leche3") + ". " + "Resguardo carne: " + json.getString("resguardo_carne3"));
        } catch (JSONException | ParseException e) {
            mHolder.tvId.setText("ERROR");
            mHolder.tvResumen.setText("ERROR");
            mHolder.tvFecha.setText("");
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvId, tvFecha, tvResumen;
    }
}
