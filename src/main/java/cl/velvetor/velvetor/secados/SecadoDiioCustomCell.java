/*
 * Adapts a JSONArray of drying records for a ListView, with one row per element inflated from
 * adapter_secado. getCount and getItem read the array directly, and getView copies each element's
 * fields into the row's TextViews under fixed Spanish labels, reformatting fecha_secado through
 * Utility's two date formats. The adapter keeps the array reference it is given. A caller that
 * removes elements from that same array and then calls notifyDataSetChanged sees the list shrink.
 */
package cl.velvetor.velvetor.secados;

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

public class SecadoDiioCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public SecadoDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null, and is returned as null, when the position holds no JSONObject, because the
        // JSONException is only logged.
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
        // Every row reports id 0, so ids can't tell rows apart; SecadoDiioHistorial identifies
        // rows by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A reused row already carries its ViewHolder as its tag; a new row gets an empty holder
        // attached here before its views are looked up.
        if (convertView == null) {
            convertView =layoutInflater.inflate(R.layout.adapter_secado, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The holder is filled by findViewById on every call, for new and reused rows alike.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvDescripcion = (TextView) convertView.findViewById(R.id.tvDescripcion);
        mHolder.tvMedicamento = (TextView) convertView.findViewById(R.id.tvMedicamento);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvDiio.setText("");
        mHolder.tvDescripcion.setText("");
        mHolder.tvMedicamento.setText("");
        mHolder.tvFechaIngreso.setText("");

        try {
            // optString yields an empty string for a missing key, so rows without dm_name hide the
            // discard label. Setting GONE in that branch matters because a reused row may still
            // show the label from an earlier element. With dm_name "abc" the label reads "Desecho
            // (abc)".
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            // getString throws when the key is missing. Binding then stops at the catch, and the
            // remaining fields stay empty because they are cleared before binding.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvDescripcion.setText("Observaciones: " + array.getJSONObject(position).getString("descripcion"));

            // optString keeps a missing m_name2 from aborting the bind; the row then shows the
            // label with nothing after it.
            mHolder.tvMedicamento.setText("Medicamentos: " + array.getJSONObject(position).optString("m_name2"));

            // The stored date is parsed with Utility.dfSQL and rendered again with
            // Utility.dfDisplay. If parsing fails, the ParseException lands in the catch, and
            // because this is the last field only the date line stays empty.
            mHolder.tvFechaIngreso.setText("Fecha secado: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("fecha_secado"))));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvDescripcion;
        TextView tvMedicamento;
        TextView tvFechaIngreso;
    }
}
