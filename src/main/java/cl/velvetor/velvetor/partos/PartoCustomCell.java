/*
 * Adapts a JSONArray of birth records into list rows built from the adapter_parto layout. Each
 * row's JSONObject is read by index straight from the array passed in, so a screen that removes
 * entries from that array and calls notifyDataSetChanged sees the change. getView reuses a
 * recycled row through the ViewHolder kept in its tag, then fills every label from string fields
 * of the record. The two date fields are parsed with Utility.dfSQL and shown with
 * Utility.dfDisplay.
 */
package cl.velvetor.velvetor.partos;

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

public class PartoCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    /**
     * Held by reference, so the row count and row contents follow any change the caller makes to
     * this same array.
     */
    private JSONArray array;

    public PartoCustomCell(Context ctx, JSONArray array){
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int i) {
        // Stays null when the index has no JSONObject; the exception is only printed, so callers
        // get null back.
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
        PartoCustomCell.ViewHolder mHolder;
        // A null view means there is no recycled row, so a new one is inflated and its holder is
        // attached through the tag for later reuse.
        if(view==null){
            view = layoutInflater.inflate(R.layout.adapter_parto, null);
            mHolder = new PartoCustomCell.ViewHolder();
            view.setTag(mHolder);
        }
        else {
            mHolder = (PartoCustomCell.ViewHolder)view.getTag();
        }
        mHolder.tvDesecho = view.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = view.findViewById(R.id.tvDiio);
        mHolder.tvTipoParto = view.findViewById(R.id.tvTipoParto);
        mHolder.tvSubTipoParto = view.findViewById(R.id.tvSubTipoParto);
        mHolder.tvEstado = view.findViewById(R.id.tvEstado);
        mHolder.tvSexo = view.findViewById(R.id.tvSexo);
        mHolder.tvCollar = view.findViewById(R.id.tvCollar);
        mHolder.tvDiioCria = view.findViewById(R.id.tvDiioCria);
        mHolder.tvTipoGanadoCria = view.findViewById(R.id.tvTipoGanadoCria);
        mHolder.tvRazaCria = view.findViewById(R.id.tvRazaCria);
        mHolder.tvFechaParto = view.findViewById(R.id.tvFechaParto);
        mHolder.tvFechaIngreso = view.findViewById(R.id.tvFechaIngreso);

        try {
            // optString yields "" for a missing key, so an absent or empty dm_name hides the
            // label. Setting GONE explicitly matters because a recycled row may still be VISIBLE
            // from an earlier record. For example, dm_name "X" shows "Desecho (X)".
            if(!array.getJSONObject(i).optString("dm_name").equals("")) {
                String desecho = "Desecho (" + array.getJSONObject(i).getString("dm_name") + ")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            }
            else{
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(i).optString("diio"));
            mHolder.tvTipoParto.setText("Tipo Parto: " + array.getJSONObject(i).optString("tp_name"));
            mHolder.tvSubTipoParto.setText("Sub Tipo: " + array.getJSONObject(i).optString("stp_name"));
            mHolder.tvEstado.setText("Estado: " + array.getJSONObject(i).optString("estado"));
            mHolder.tvSexo.setText("Sexo: " + array.getJSONObject(i).optString("sexo"));
            mHolder.tvCollar.setText("Collar: " + array.getJSONObject(i).optString("c_name"));
            mHolder.tvDiioCria.setText("DIIO Cría: " + array.getJSONObject(i).optString("cria_diio"));
            mHolder.tvTipoGanadoCria.setText("Tipo ganado Cría: " + array.getJSONObject(i).optString("cria_tipo_ganado"));
            mHolder.tvRazaCria.setText("Raza Cría: " + array.getJSONObject(i).optString("cria_raza"));
            // The label is reset before any parsing. This way a recycled row never keeps the
            // previous record's birth date when fecha_parto is empty or the parse fails.
            mHolder.tvFechaParto.setText("Fecha Parto: ");
            // "created" must parse with Utility.dfSQL. A ParseException jumps to the catch, so the
            // birth date below shows only its label for this row.
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(i).optString("created"))));

            // An empty or missing fecha_parto leaves just the label "Fecha Parto: ".
            if(!array.getJSONObject(i).optString("fecha_parto").equals("")){
                mHolder.tvFechaParto.setText("Fecha Parto: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(i).optString("fecha_parto"))));
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Caches one row's TextViews; one instance lives in the tag of each inflated row.
     */
    private class ViewHolder{
        TextView tvDesecho, tvDiio, tvTipoParto, tvSubTipoParto, tvEstado, tvSexo, tvCollar, tvDiioCria, tvTipoGanadoCria, tvRazaCria,
                 tvFechaParto, tvFechaIngreso;
    }
}
