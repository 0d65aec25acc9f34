package cl.velvetor.velvetor.bajas;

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

/**
 * List adapter for recorded bajas, from BajaOrgDAO.getAllBajaOrg: diio, bm_name, bc_name and
 * fecha_baja (dfSQL, shown as dfDisplay). getItem returns the row itself, which BajaHistorial
 * changes and saves on a long press.
 */
public class BajaCustomCell extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public BajaCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    /**
     * Returns null when the element at this position is not a JSONObject.
     */
    @Override
    public Object getItem(int position) {
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_baja, parent, false);
            mHolder = new ViewHolder();
            mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
            mHolder.tvMotivo = (TextView) convertView.findViewById(R.id.tvMotivo);
            mHolder.tvFechaBaja = (TextView) convertView.findViewById(R.id.tvFechaBaja);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject json = array.getJSONObject(position);
            mHolder.tvDiio.setText("DIIO: " + json.getString("diio"));
            mHolder.tvMotivo.setText("Motivo: " + json.optString("bm_name") + " / Causa: " + json.optString("bc_name"));
            mHolder.tvFechaBaja.setText("Fecha baja: " + Utility.dfDisplay.format(Utility.dfSQL.parse(json.getString("fecha_baja"))));
        } catch (JSONException | ParseException e) {
            // The date is cleared so a recycled row never keeps the previous baja's date.
            mHolder.tvFechaBaja.setText("Fecha baja:");
            e.printStackTrace();
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvDiio, tvMotivo, tvFechaBaja;
    }
}
