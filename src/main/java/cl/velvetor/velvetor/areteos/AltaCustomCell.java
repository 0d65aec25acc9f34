/*
 * Turns a JSON array of alta rows into list rows, inflating one adapter_alta view per element and
 * showing each field as labelled text. Values are read with optString, so a missing key shows only
 * its label. The two dates are reparsed from the stored timestamp pattern into day/month/year for
 * display. Rows are reused through a ViewHolder kept as the view's tag.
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

public class AltaCustomCell extends BaseAdapter{

    /**
     * Held by reference and read on every call; getCount returns its current length.
     */
    private JSONArray array;
    private LayoutInflater layoutInflater;
    private static  final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * dfSQL parses stored timestamps and dfDisplay writes them, so a value in yyyy-MM-dd HH:mm:ss
     * form is shown as dd/MM/yyyy with the time dropped.
     */
    private static  final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

    private class ViewHolder {
        TextView tvDiio;
        TextView tvEid;
        TextView tvPredio;
        TextView tvTipoAnimal;
        TextView tvRaza;
        TextView tvDiioMadre;
        TextView tvToro;
        TextView tvCollar;
        TextView tvFechaIngreso;
        TextView tvFechaNacimiento;
    }

    public AltaCustomCell(Context ctx, JSONArray array) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);

    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // A position that is out of range or not an object makes getJSONObject throw; that is
        // caught, and the caller gets null.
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
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;

        // A new view gets a fresh holder stored as its tag, a recycled one returns the holder it
        // was created with, and the lookups below refill it in both cases.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_alta,null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
        mHolder.tvEid = (TextView) convertView.findViewById(R.id.tvEid);
        mHolder.tvPredio = (TextView) convertView.findViewById(R.id.tvPredio);
        mHolder.tvTipoAnimal = (TextView) convertView.findViewById(R.id.tvTipoAnimal);
        mHolder.tvRaza = (TextView) convertView.findViewById(R.id.tvRaza);
        mHolder.tvDiioMadre = (TextView) convertView.findViewById(R.id.tvDiioMadre);
        mHolder.tvToro = (TextView) convertView.findViewById(R.id.tvToro);
        mHolder.tvCollar = (TextView) convertView.findViewById(R.id.tvCollar);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvFechaNacimiento = (TextView) convertView.findViewById(R.id.tvFechaNacimiento);
        try {
            // optString returns an empty string for an absent key, so a row without toro, for
            // example, shows "Toro: ".
            mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).optString("d_diio"));
            mHolder.tvEid.setText("EID: " +array.getJSONObject(position).optString("eid"));
            mHolder.tvPredio.setText("Predio: " +array.getJSONObject(position).optString("f_name"));
            mHolder.tvTipoAnimal.setText("Tipo Animal: " +array.getJSONObject(position).optString("tipo_ganado"));
            mHolder.tvRaza.setText("Raza: " +array.getJSONObject(position).optString("r_name"));
            mHolder.tvDiioMadre.setText("DIIO Madre: " +array.getJSONObject(position).optString("d2_diio"));
            mHolder.tvToro.setText("Toro: " +array.getJSONObject(position).optString("toro"));
            mHolder.tvCollar.setText("Collar: " +array.getJSONObject(position).optString("c_name"));
            mHolder.tvFechaNacimiento.setText("Fecha Nacimiento: ");
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: ");
            // A missing or differently formatted date throws here and skips the next line, so
            // both date labels are cleared above rather than keeping the reused view's text.
            mHolder.tvFechaNacimiento.setText("Fecha Nacimiento: " +dfDisplay.format(dfSQL.parse(array.getJSONObject(position).optString("fecha_nacimiento"))));
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: " +dfDisplay.format(dfSQL.parse(array.getJSONObject(position).optString("created"))));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
