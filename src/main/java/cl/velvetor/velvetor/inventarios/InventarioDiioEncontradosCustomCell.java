/*
 * Adapter that turns a JSONArray of found-animal records into list rows, one row per array
 * element. getCount and getView read the array directly, so the adapter reflects whatever objects
 * the caller passed in. getItem returns the element itself, not a copy, and the history screen
 * casts it to JSONObject and edits it in place. Each row shows four string fields plus the integer
 * "mangada", each with a Spanish label.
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

public class InventarioDiioEncontradosCustomCell extends BaseAdapter {

    /**
     * Held by reference. Rows are built from this array on every getView call, so edits to its
     * objects appear the next time a row is drawn.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public InventarioDiioEncontradosCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the element at this position is not a JSONObject. Callers that cast and
        // dereference the result then get a NullPointerException.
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
        // Every row reports id 0, so click listeners must use the position or getItemAtPosition
        // rather than the id argument.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A new row layout is inflated only when there is no recycled view. Otherwise the holder
        // stored in the view's tag is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_inventario_diio_encontrados, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // The five TextViews are looked up again on every call, even when the holder came from a
        // recycled view.
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvTipoGanado = (TextView) convertView.findViewById(R.id.tvTipoGanado);
        mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvManga = (TextView) convertView.findViewById(R.id.tvManga);
        // If any key is missing, getString or getInt throws and the remaining labels are skipped.
        // A recycled row then keeps the text it showed before for those labels.
        try {
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
            mHolder.tvTipoGanado.setText("Tipo ganado: " + array.getJSONObject(position).getString("tipo_ganado"));
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
            // Uses getInt, so a non-numeric "mangada" throws JSONException here, after the four
            // text labels are already set.
            mHolder.tvManga.setText("Manga: " + array.getJSONObject(position).getInt("mangada"));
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
        TextView tvManga;
    }
}
