/*
 * Adapts a JSONArray of candidate animals for a ListView, with one row per element inflated from
 * adapter_secado_faltantes; both SecadoDiioFaltantes and SecadoDiioFaltantesListos use it. getView
 * shows the discard label only for a non-empty dm_name, then writes the DIIO, reproductive state,
 * milk state and gestation days from the element.
 */
package cl.velvetor.velvetor.secados;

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

public class SecadoDiioFaltantesCustomCell extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private JSONArray array;

    public SecadoDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returned as null when the element isn't a JSONObject; the JSONException is only logged.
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
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            // A new row gets a fresh holder set as its tag; a reused row gets its existing holder
            // back.
            convertView = layoutInflater.inflate(R.layout.adapter_secado_faltantes, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Looked up again on every call, for new and reused rows alike.
        mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDiasPrenez = (TextView) convertView.findViewById(R.id.tvDiasPrenez);

        try {
            // A missing dm_name gives an empty string here and hides the label; GONE must be set
            // so a reused row drops a label left by an earlier element.
            if (!array.getJSONObject(position).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            } else {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            // getString throws on a missing diio, estado_reproductivo or estado_leche, which jumps
            // to the catch and skips every field after it.
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));

            // optInt gives 0 for a missing or non-numeric dias_prenez, so only positive values are
            // printed. A value of 150 gives "Días gestación: 150", while 0 or a negative count
            // leaves just the label.
            if (array.getJSONObject(position).optInt("dias_prenez") > 0) {
                mHolder.tvDiasPrenez.setText("Días gestación: " + array.getJSONObject(position).optInt("dias_prenez"));

            } else {
                mHolder.tvDiasPrenez.setText("Días gestación:");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvDiasPrenez;
    }
}
