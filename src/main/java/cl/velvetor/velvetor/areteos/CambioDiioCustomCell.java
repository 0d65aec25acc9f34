/*
 * Adapts a JSONArray of DIIO change records to ListView rows, each showing the new and previous
 * DIIO, EID, predio name, entry date and change date. Stored timestamps are reformatted from
 * yyyy-MM-dd HH:mm:ss to dd/MM/yyyy for display.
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

public class CambioDiioCustomCell extends BaseAdapter
{
    /**
     * Shared by every instance; within this class they are used only from getView.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

    private LayoutInflater layoutInflater;
    private JSONArray array;

    public CambioDiioCustomCell(Context ctx, JSONArray array)
    {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount()
    {
        return array.length();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns null when the entry at position is missing or is not a JSON object.
        JSONObject jsonObject = null;
        try
        {
            jsonObject = array.getJSONObject(position);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder mHolder;
        if (convertView == null)
        {
            // A new row view is inflated only when none is recycled, and its holder is stored as
            // the tag for later reuse.
            convertView = layoutInflater.inflate(R.layout.adapter_cambio_diio, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // Setup UI handles
        mHolder.tvDiioNuevo = (TextView) convertView.findViewById(R.id.tvDiioNuevo);
        mHolder.tvEid = (TextView) convertView.findViewById(R.id.tvEid);
        mHolder.tvPredio = (TextView) convertView.findViewById(R.id.tvPredio);
        mHolder.tvDiioAnterior = (TextView) convertView.findViewById(R.id.tvDiioAnterior);
        mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
        mHolder.tvFechaCambioDiio = (TextView) convertView.findViewById(R.id.tvFechaCambioDiio);


        try
        {
            // Setup UI handles values
            mHolder.tvDiioNuevo.setText("DIIO Nuevo: " + array.getJSONObject(position).optString("d1_diio"));
            // optString turns a missing key into an empty string, so absent fields show only their
            // label.
            mHolder.tvEid.setText("EID: " + array.getJSONObject(position).optString("eid"));
            mHolder.tvDiioAnterior.setText("DIIO Anterior: " + array.getJSONObject(position).optString("d2_diio"));
            mHolder.tvPredio.setText("Predio: " + array.getJSONObject(position).optString("f_name"));
            // created must be in dfSQL form; a ParseException or JSONException stops the remaining
            // setText calls for this row, so later fields keep the text the recycled view last
            // showed.
            mHolder.tvFechaIngreso.setText("Fecha Ingreso: " + dfDisplay.format(dfSQL.parse(array.getJSONObject(position).optString("created"))));
            // An empty or missing fecha_cambio_diio shows the label alone instead of being parsed.
            if (!array.getJSONObject(position).optString("fecha_cambio_diio").equals(""))
                mHolder.tvFechaCambioDiio.setText("Fecha Cambio DIIO: " + dfDisplay.format(dfSQL.parse(array.getJSONObject(position).optString("fecha_cambio_diio"))));
            else
                mHolder.tvFechaCambioDiio.setText("Fecha Cambio DIIO: ");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Holds the row's TextViews; one instance is attached to each inflated row through setTag.
     */
    private class ViewHolder
    {
        TextView tvDiioNuevo;
        TextView tvEid;
        TextView tvPredio;
        TextView tvDiioAnterior;
        TextView tvFechaIngreso;
        TextView tvFechaCambioDiio;
    }
}
