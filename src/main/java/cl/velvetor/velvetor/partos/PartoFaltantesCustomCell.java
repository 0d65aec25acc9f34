/*
 * Adapts a JSONArray of records into rows of the adapter_parto_faltantes layout, reusing recycled
 * rows through a ViewHolder kept in each row's tag. Each row shows a discard label when dm_name is
 * set. It also shows the DIIO, reproductive state, milk state and days pregnant read from that
 * record.
 */
package cl.velvetor.velvetor.partos;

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

public class PartoFaltantesCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public PartoFaltantesCustomCell(Context ctx, JSONArray array){
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int i) {
        // Null when no JSONObject exists at that index, since the exception is only printed.
        JSONObject jsonObject = null;
        try {
            jsonObject = array.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        PartoFaltantesCustomCell.ViewHolder mHolder;
        // Without a recycled row, a new one is inflated and its holder is stored in the tag so
        // later calls can reuse it.
        if(view==null){
            view = layoutInflater.inflate(R.layout.adapter_parto_faltantes, null);
            mHolder = new PartoFaltantesCustomCell.ViewHolder();
            view.setTag(mHolder);
        }
        else {
            mHolder = (PartoFaltantesCustomCell.ViewHolder)view.getTag();
        }

        mHolder.tvDesecho = view.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = view.findViewById(R.id.tvDiio);
        mHolder.tvDiasPrenez = view.findViewById(R.id.tvDiasPrenez);
        mHolder.tvEstadoReproductivo = view.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche = view.findViewById(R.id.tvEstadoLeche);

        try {

            // A missing or empty dm_name hides the label. GONE must be set explicitly because a
            // recycled row may still show the label from a previous record.
            if(!array.getJSONObject(i).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(i).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            }
            else{
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(i).optString("diio"));
            // Unlike optString, getString throws when the key is missing. That ends the block and
            // leaves this label and the ones after it holding whatever text the recycled row had.
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(i).getString("estado_reproductivo"));
            mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(i).getString("estado_leche"));
            mHolder.tvDiasPrenez.setText("Días preñez: " + array.getJSONObject(i).getString("dias_prenez"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Caches the five TextViews of one row.
     */
    private class ViewHolder{
        TextView tvDesecho, tvDiio, tvEstadoReproductivo, tvEstadoLeche, tvDiasPrenez;
    }
}
