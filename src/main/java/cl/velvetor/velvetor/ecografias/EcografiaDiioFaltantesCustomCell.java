/*
 * Binds a JSONArray of records to rows inflated from adapter_ecografia_faltantes, and is shared by
 * the two missing-candidate screens. Each row shows a discard tag, DIIO, reproductive and milk
 * state, and the last insemination date, with the day count added when it is positive. Rows are
 * recycled through a holder stored in the view tag. JSON or parse errors are printed, and they
 * leave the fields after the failing one untouched.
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

public class EcografiaDiioFaltantesCustomCell extends BaseAdapter {

    /**
     * Held by reference from the constructor, and getCount and getItem read it directly.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public EcografiaDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    public int getCount() {
        return array.length();
    }

    /**
     * Returns null when the element is not an object, after printing the trace.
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
     * All rows share id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_ecografia_faltantes, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The views are looked up again even for recycled rows, so the holder always matches this
        // row view.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvUltInseminacion = (TextView) convertView.findViewById(R.id.tvUltInseminacion);

        try {
            // A missing or empty dm_name hides the discard line. Setting the visibility in both
            // branches stops a recycled row from keeping a stale state.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            // getString throws for a missing estado_reproductivo or estado_leche. That skips to
            // the catch, so the insemination line keeps its old text.
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));

            // optInt gives 0 for a missing key, so no suffix is added. A value of 35 becomes " (35
            // días)".
            String diasPrenez = "";
            if (array.getJSONObject(position).optInt("dias_prenez") > 0)
                diasPrenez = " (" + array.getJSONObject(position).getInt("dias_prenez") + " días)";

            // A missing or empty i_created shows the bare label, and the day suffix is dropped
            // with it. Otherwise the date is parsed with dfSQL, shown with dfDisplay and followed
            // by the suffix.
            if (!array.getJSONObject(position).optString("i_created").equals(""))
                mHolder.tvUltInseminacion.setText("Última inseminación: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).optString("i_created"))) + diasPrenez);
            else
                mHolder.tvUltInseminacion.setText("Última inseminación:");

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvUltInseminacion;
    }
}
