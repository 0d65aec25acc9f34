/*
 * Turns a JSONArray of candidate records into ListView rows. Both RevisionDiioFaltantes and
 * RevisionDiioFaltantesListos use it. getView inflates adapter_revision_faltantes, or reuses a
 * recycled row and the ViewHolder in its tag, then writes dm_name, diio, estado_reproductivo,
 * estado_leche, estado and dias_parida from the record at that position.
 */
package cl.velvetor.velvetor.revisionespp;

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

public class RevisionDiioFaltantesCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Kept by reference; getCount and getView read it on each call.
     */
    private JSONArray array;

    public RevisionDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the element is not readable as a JSONObject.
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        // No recycled row means a row is inflated and tagged with a new holder. Otherwise the
        // holder tagged on the recycled row is taken.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_revision_faltantes, null);
            mHolder = new ViewHolder();
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        // Looked up on every call, whether the row is new or recycled.
        mHolder.tvDesecho = (TextView) view.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) view.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) view.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) view.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDiasParida = (TextView) view.findViewById(R.id.tvDiasParida);
        mHolder.tvEstado = (TextView) view.findViewById(R.id.tvEstado);

        try {
            // Both branches set visibility because a recycled row may keep the previous record's
            // state. An absent or empty dm_name hides the line entirely.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }
            // diio, estado_reproductivo and estado_leche use getString and throw when missing,
            // which skips the rest of the row. estado below uses optString and shows an empty
            // value instead.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvEstado.setText("Estado revisión: " + array.getJSONObject(position).optString("estado"));
            // optInt gives 0 for a missing or non-numeric dias_parida, so 0 and negatives show
            // only the label. A value of 12 shows "Días parida: 12".
            if (array.getJSONObject(position).optInt("dias_parida") > 0) {
                mHolder.tvDiasParida.setText("Días parida: " + array.getJSONObject(position).optInt("dias_parida"));
            } else {
                mHolder.tvDiasParida.setText("Días parida:");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returned even if a JSONException cut the filling short.
        return view;
    }

    private class ViewHolder {

        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvDiasParida;
        TextView tvEstado;
    }
}
