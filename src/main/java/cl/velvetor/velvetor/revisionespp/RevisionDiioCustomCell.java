/*
 * Turns a JSONArray of revision records into ListView rows, one row per element. getCount and
 * getItem read the array directly. getView inflates a new row or reuses a recycled one, keeps the
 * row's TextViews in a ViewHolder stored as the view's tag, and fills them from the record at that
 * position. The adapter keeps the caller's array reference, so an element the caller removes
 * disappears from the list after notifyDataSetChanged.
 */
package cl.velvetor.velvetor.revisionespp;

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

public class RevisionDiioCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Each element is a JSONObject that getView reads by key. The constructor stores the caller's
     * reference, so getCount and getView see the owner's later changes.
     */
    private JSONArray array;

    public RevisionDiioCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null rather than throwing when the element cannot be read as a JSONObject; the
        // JSONException is only printed.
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
        // Every row reports id 0 whatever its record.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder mHolder;
        // A null view means there is no recycled row, so a row is inflated and given a fresh
        // holder as its tag. Otherwise the holder saved on that row is reused.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.adapter_revision, null);
            mHolder = new ViewHolder();
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        // The views are looked up again on every call, for new and recycled rows alike.
        mHolder.tvDesecho = (TextView) view.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) view.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) view.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) view.findViewById(R.id.tvEstadoLeche);
        mHolder.tvEstado = (TextView) view.findViewById(R.id.tvEstado);
        mHolder.tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);
        mHolder.tvMedicamento = (TextView) view.findViewById(R.id.tvMedicamento);
        mHolder.tvFechaIngreso = (TextView) view.findViewById(R.id.tvFechaIngreso);

        try {

            // Both branches set visibility because a recycled row may still carry the previous
            // record's setting. An absent or empty dm_name hides the discard line with GONE, so it
            // takes no space.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }
            // A missing diio, estado_reproductivo, estado_leche, estado, descripcion or
            // fecha_revision throws JSONException, and the setText calls after it are skipped for
            // this row.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvEstado.setText("Estado: " + array.getJSONObject(position).getString("estado"));
            mHolder.tvDescripcion.setText("Observaciones: " + array.getJSONObject(position).getString("descripcion"));
            // m_name uses optString, so a record without it shows the label with nothing after it.
            mHolder.tvMedicamento.setText("Medicamentos: " + array.getJSONObject(position).optString("m_name"));
            // The stored date is parsed with Utility.dfSQL and re-formatted with
            // Utility.dfDisplay. Text that dfSQL cannot parse raises ParseException and leaves
            // this TextView as it was.
            mHolder.tvFechaIngreso.setText("Fecha revisión: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("fecha_revision"))));

        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        // The row is returned even when filling failed partway.
        return view;
    }

    /**
     * Holds one row's TextViews and travels with that row as its tag.
     */
    private class ViewHolder {

        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvEstado;
        TextView tvDescripcion;
        TextView tvMedicamento;
        TextView tvFechaIngreso;
    }
}
