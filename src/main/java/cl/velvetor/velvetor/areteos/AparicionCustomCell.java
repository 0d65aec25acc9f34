/*
 * Adapts a JSONArray of aparicion records for a list: getView inflates adapter_aparicion for rows
 * that are not recycled, keeps a ViewHolder as the row's tag, and fills labelled TextViews from
 * the record at that position. fecha_nacimiento and created are turned from the SQL timestamp form
 * into a day/month/year display. The array is held by reference, and getCount reads its current
 * length on each call.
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

public class AparicionCustomCell extends BaseAdapter{

    /**
     * Parses stored values in yyyy-MM-dd HH:mm:ss form; dfDisplay then shows only the date part as
     * dd/MM/yyyy, dropping the time.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public AparicionCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        this.layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the element at position is not a JSON object.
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;

        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.adapter_aparicion,  null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }else{
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Views are looked up again on each call, even for a recycled row whose holder already
        // exists.
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEid = (TextView) convertView.findViewById(R.id.tvEid);
        mHolder.tvPredio = (TextView) convertView.findViewById(R.id.tvPredio);
        mHolder.tvTipoAnimal = (TextView) convertView.findViewById(R.id.tvTipoAnimal);
        mHolder.tvRaza = (TextView) convertView.findViewById(R.id.tvRaza);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvFechaNacimiento = (TextView) convertView.findViewById(R.id.tvFechaNacimiento);

        // optString gives "" for missing keys, so labels show just their prefix. An empty or
        // malformed date throws ParseException. Because fecha_nacimiento is parsed first, its
        // failure also skips fecha ingreso, which then shows just its prefix.
        mHolder.tvFechaNacimiento.setText("Fecha Nacimiento: ");
        mHolder.tvFechaIngreso.setText("Fecha Ingreso: ");
        try {
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).optString("diio"));
            mHolder.tvEid.setText("EID: " + array.getJSONObject(position).optString("eid"));
            mHolder.tvPredio.setText("Predio: " + array.getJSONObject(position).optString("f_name"));
            mHolder.tvTipoAnimal.setText("Tipo Animal: " + array.getJSONObject(position).optString("tipo_ganado"));
            mHolder.tvRaza.setText("Raza: " + array.getJSONObject(position).optString("r_name"));
            mHolder.tvFechaNacimiento.setText("Fecha Nacimiento: " + dfDisplay
                    .format(dfSQL.parse(array.getJSONObject(position).optString("fecha_nacimiento"))));
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: " + dfDisplay
                    .format(dfSQL.parse(array.getJSONObject(position).optString("created"))));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds one row's label views; stored as the row view's tag so a recycled row gets its holder
     * back.
     */
    private class ViewHolder{
        TextView tvDiio;
        TextView tvEid;
        TextView tvPredio;
        TextView tvTipoAnimal;
        TextView tvRaza;
        TextView tvFechaIngreso;
        TextView tvFechaNacimiento;
    }
}
