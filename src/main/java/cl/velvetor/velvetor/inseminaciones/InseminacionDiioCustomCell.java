/*
 * Adapts a JSON array of inseminación records into list rows for a ListView, one row per array
 * element. getView inflates a new row or reuses a recycled one, binds its text views through a
 * ViewHolder kept in the view's tag, and fills each label from fixed keys of the element at that
 * position. The array is held by reference, so a caller that removes an element and calls
 * notifyDataSetChanged sees the row disappear. getCount reads the array's length on every call.
 */
package cl.velvetor.velvetor.inseminaciones;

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

public class InseminacionDiioCustomCell extends BaseAdapter {

    /**
     * Shared with the caller, not copied; its current length drives getCount.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public InseminacionDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the position holds no JSON object, because the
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
        // Every row reports id 0, so rows can't be told apart by id; callers use the position or
        // getItem instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A null convertView means the list has no row to recycle, so a fresh row is inflated and
        // a new holder is stored in its tag; otherwise the holder saved earlier is fetched back
        // from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_inseminacion, null);
            mHolder = new ViewHolder();

            convertView.setTag(mHolder);
        }
        else {
            mHolder = (InseminacionDiioCustomCell.ViewHolder) convertView.getTag();
        }

        // These lookups run on every call, for new and recycled rows alike, so the holder always
        // points at this row's own views.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvToro = (TextView) convertView.findViewById(R.id.tvToro);
        mHolder.tvInseminador = (TextView) convertView.findViewById(R.id.tvInseminador);
        mHolder.tvFechaInseminacion = (TextView) convertView.findViewById(R.id.tvFechaInseminacion);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);

        try {
            // optString yields an empty string for a missing key, so the Desecho line is shown
            // only when dm_name has text, e.g. "Desecho (x)" for a dm_name of x. Otherwise it is
            // hidden with GONE, which takes no space in the row.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }
            // getString throws on a missing key, and the catch then stops filling; fields not yet
            // set keep whatever text the view already held.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvToro.setText("Toro: " + array.getJSONObject(position).getString("semen"));
            mHolder.tvInseminador.setText("Inseminador: " + array.getJSONObject(position).getString("inseminador"));
            // Dates are parsed with Utility's SQL pattern and reformatted with its display
            // pattern. Text that doesn't fit the pattern throws ParseException, which is caught
            // below.
            mHolder.tvFechaInseminacion.setText("Fecha inseminación: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("created"))));
            mHolder.tvFechaIngreso.setText("Fecha ingreso: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("fecha_creado"))));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho, tvDiio, tvEstadoReproductivo, tvEstadoLeche, tvToro, tvInseminador, tvFechaInseminacion, tvFechaIngreso;
    }
}
