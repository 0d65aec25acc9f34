/*
 * Adapts a JSON array of post-parto candidates into list rows, one per element, using the
 * adapter_faltantes_inseminacion layout; InseminacionDiioFaltantes and
 * InseminacionDiioFaltantesListos both use it. getView reuses rows through a ViewHolder tag, binds
 * the text views on each call, and fills them from keys of the element at the position. Optional
 * keys are read with optInt and optString, so missing values print as empty or are left out.
 * Required keys use getString, which ends the fill by exception when a key is missing.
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

public class InseminacionDiioFaltantesCustomCell extends BaseAdapter {

    private JSONArray array;
    private LayoutInflater layoutInflater;

    public InseminacionDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Null when the position has no JSON object; the exception is only logged.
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
        // Constant 0 for every row; rows are identified by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // Inflates a row and tags it with a new holder only when there is no recycled row; a
        // recycled row's holder comes from its tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_faltantes_inseminacion, null);
            mHolder = new ViewHolder();

            convertView.setTag(mHolder);
        }
        else {
            mHolder = (InseminacionDiioFaltantesCustomCell.ViewHolder) convertView.getTag();
        }

        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvUltimoParto = (TextView) convertView.findViewById(R.id.tvUltimoParto);
        mHolder.tvEstadoRevision = (TextView) convertView.findViewById(R.id.tvEstadoRevision);

        try {
            // Shows the Desecho line only when dm_name is present and non-empty; otherwise GONE
            // removes it from the layout.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            }
            else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));

            // optInt returns 0 when dias_parida is missing or not a number, so the suffix appears
            // only for a positive count: 12 gives " (12 días)", while 0 or a missing key adds
            // nothing.
            String diasParida = "";
            if (array.getJSONObject(position).optInt("dias_parida") > 0) {
                diasParida = " (" + array.getJSONObject(position).getInt("dias_parida") + " días)";
            }

            // An empty or missing fecha_parto leaves just the label, so the row never tries to
            // parse an empty date. A non-empty value is reformatted from Utility's SQL pattern to
            // its display pattern, and the day suffix is appended after it.
            if (!array.getJSONObject(position).optString("fecha_parto").equals("")) {
                mHolder.tvUltimoParto.setText("Último parto: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).optString("fecha_parto"))) + diasParida);
            }
            else {
                mHolder.tvUltimoParto.setText("Último parto:");
            }
            // optString gives an empty string for a missing estado, so the label still shows on
            // its own.
            mHolder.tvEstadoRevision.setText("Estado revisión: " + array.getJSONObject(position).optString("estado"));
        } catch (JSONException | ParseException e) {
            // A missing required key or an unparseable date stops the fill; views not yet set keep
            // their previous text.
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho, tvDiio, tvEstadoReproductivo, tvEstadoLeche, tvUltimoParto, tvEstadoRevision;
    }
}
