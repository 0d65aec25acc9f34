/*
 * Adapter that shows a JSONArray of missing-animal records as list rows, one per element. Each row
 * shows four labeled string fields. The array is read directly on each call, and getItem returns
 * the stored JSONObject itself.
 */
package cl.velvetor.velvetor.inventarios;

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

public class InventarioDiioFaltantesCustomCell extends BaseAdapter {

    /**
     * Kept by reference. Its length drives getCount, and its objects are read again on every
     * getView.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public InventarioDiioFaltantesCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the element is not a JSONObject, and getItem returns null in that case.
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
        // All rows report id 0, so the position is the only usable key.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A layout is inflated only when no recycled view is supplied. A recycled view brings its
        // holder from the tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_inventario_diio_faltantes, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // Views are looked up on every call, including for recycled rows.
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvTipoGanado = (TextView) convertView.findViewById(R.id.tvTipoGanado);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        // A missing key stops the remaining labels from being set, and on a recycled row they keep
        // their previous text.
        try {
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvTipoGanado.setText("Tipo ganado: " + array.getJSONObject(position).getString("tipo_ganado"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvDiio;
        TextView tvTipoGanado;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
    }
}
