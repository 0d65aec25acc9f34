/*
 * Turns a JSONArray of stimulation records into rows for a ListView. getCount and getItem read the
 * array directly by position. getView inflates adapter_estimulacion, keeps a ViewHolder in the
 * row's tag, and fills seven labelled text views from the record at that position. The adapter
 * holds the caller's array by reference, so if a caller removes elements and then calls
 * notifyDataSetChanged, the list shows the shorter array without a new adapter.
 */
package cl.velvetor.velvetor.estimulaciones;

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

public class EstimulacionDiioCustomCell extends BaseAdapter {
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public EstimulacionDiioCustomCell(Context aContext, JSONArray aObjectArray) {
        this.array = aObjectArray;
        layoutInflater = LayoutInflater.from(aContext);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null, after printing the exception, when the element at this position is
        // not a JSONObject.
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
        // Every row reports id 0, so callers identify rows by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A layout is inflated only when there is no recycled row; a recycled row brings its
        // ViewHolder back through its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_estimulacion, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvMedicamento = (TextView) convertView.findViewById(R.id.tvMedicamento);
        mHolder.tvDescripcion = (TextView) convertView.findViewById(R.id.tvDescripcion);
        mHolder.tvFechaEstimulacion = (TextView) convertView.findViewById(R.id.tvFechaEstimulacion);

        try {
            // optString gives an empty string for a missing dm_name, so the Desecho line appears
            // only when the record names one. It is set to GONE explicitly so that a recycled row
            // does not keep an earlier record's visibility.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }
            // diio, both estado fields and fecha_estimulacion are read with getString, so a
            // missing key throws and skips every later assignment in this block; those views keep
            // whatever this row last showed. m_name2 and descripcion use optString, so a missing
            // value leaves only the label.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            mHolder.tvMedicamento.setText("Medicamentos: " + array.getJSONObject(position).optString("m_name2"));
            mHolder.tvDescripcion.setText("Observaciones: " +array.getJSONObject(position).optString("descripcion"));
            // The stored date is parsed with Utility.dfSQL and re-formatted with
            // Utility.dfDisplay; a ParseException leaves only this view unchanged.
            mHolder.tvFechaEstimulacion.setText("Fecha estimulación: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).getString("fecha_estimulacion"))));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder{
        TextView tvDesecho, tvDiio, tvEstadoReproductivo, tvEstadoLeche, tvMedicamento, tvDescripcion, tvFechaEstimulacion;
    }
}
