/*
 * Turns a JSONArray of records into list rows built from the adapter_alta_muerto layout, one row
 * per array element. getView reads the record at the row's position and fills five labels with
 * prefixed text: three plain string fields and two timestamps converted from "yyyy-MM-dd HH:mm:ss"
 * to "dd/MM/yyyy". Both date formatters are static, so every adapter instance shares them. Row
 * views are reused through the ViewHolder kept in each view's tag.
 */
package cl.velvetor.velvetor.areteos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaMuertoCustomCell extends BaseAdapter {

    /**
     * Parses timestamps with a trailing time part; the display pattern below drops that part and
     * keeps only day, month and year.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * The array is kept by reference, not copied, so getCount and getView read whatever it holds
     * when the list is drawn.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;

    public AltaMuertoCustomCell(Context context, JSONArray data){
        this.array = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing when the position holds no JSONObject.
        JSONObject item = null;
        try {
            item = this.array.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        // A null convertView means no recycled row is available, so a new one is inflated and
        // given a fresh holder; otherwise the holder saved in the tag is reused.
        if(convertView == null){
            convertView = this.layoutInflater.inflate(R.layout.adapter_alta_muerto, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }
        else{
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.tvPredio = (TextView) convertView.findViewById(R.id.tvPredio);
        mHolder.tvDiioMadre = (TextView) convertView.findViewById(R.id.tvDiioMadre);
        mHolder.tvCollar = (TextView) convertView.findViewById(R.id.tvCollar);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvFechaParto = (TextView) convertView.findViewById(R.id.tvFechaParto);
        // The date labels are reset first because a recycled view still shows the previous row's
        // text; if parsing below fails, the label keeps just this prefix.
        mHolder.tvFechaIngreso.setText("Fecha Ingreso: ");
        mHolder.tvFechaParto.setText("Fecha Parto: ");
        try {
            // optString yields an empty string for a missing key, so the label then shows only its
            // prefix.
            mHolder.tvPredio.setText("Predio: " + this.array.getJSONObject(position).optString("f_name"));
            mHolder.tvDiioMadre.setText("DIIO Madre: "+this.array.getJSONObject(position).optString("diio"));
            mHolder.tvCollar.setText("Collar: "+this.array.getJSONObject(position).optString("c_name"));
            // A ParseException here skips the next line, so the parto date also stays at its bare
            // prefix.
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: "+dfDisplay.format(dfSQL.parse(this.array.getJSONObject(position).optString("am_created"))));
            mHolder.tvFechaParto.setText("Fecha Parto: "+dfDisplay.format(dfSQL.parse(this.array.getJSONObject(position).optString("fecha_parto"))));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Caches a row's labels; each row view carries one through setTag.
     */
    private class ViewHolder{
        TextView tvPredio;
        TextView tvDiioMadre;
        TextView tvCollar;
        TextView tvFechaIngreso;
        TextView tvFechaParto;
    }

}
