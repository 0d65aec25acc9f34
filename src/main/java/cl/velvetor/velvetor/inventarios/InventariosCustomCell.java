/*
 * Adapts a JSONArray of inventory records to list rows. Each row inflates the adapter_traslados
 * layout and shows an identifier or state line, a short creation date and an animal count. The
 * adapter keeps the array it is given and reads entries from it on every call, so getCount and
 * getView follow that array's current contents. A malformed entry is logged and leaves its row
 * partly filled; the list itself keeps working.
 */
package cl.velvetor.velvetor.inventarios;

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

public class InventariosCustomCell extends BaseAdapter
{
    /**
     * Parses the created field, which must match this SQL-style timestamp pattern, and reformats
     * it as day plus abbreviated month. Both formatters are static, so every adapter instance
     * shares them.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");

    private JSONArray array;
    private LayoutInflater layoutInflater;

    public InventariosCustomCell(Context ctx, JSONArray array)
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
        // Returns null when the position holds no JSON object, because the exception is only
        // logged.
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder mHolder;
        // Rows are recycled: a new view gets a fresh holder stored as its tag, and a reused view
        // hands back the holder stored earlier.
        if(convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.adapter_traslados, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) convertView.getTag();
        }

        // The three views are looked up again on every call, so the holder carries nothing from
        // row to row beyond the view references.
        mHolder.tvId = (TextView) convertView.findViewById(R.id.tvId);
        mHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
        mHolder.tvResumen = (TextView) convertView.findViewById(R.id.tvResumen);

        try
        {
            int id = array.getJSONObject(position).getInt("inventario_pg_id");
            String estado = array.getJSONObject(position).getString("estado");
            // With id 42 and estado "En Proceso" the line reads "42 En Proceso", any other estado
            // shows just "42", and id 0 shows the estado alone.
            if (id != 0)
            {
                if (estado.equals("En Proceso")) mHolder.tvId.setText(Integer.toString(id) + " " + estado);
                else mHolder.tvId.setText(Integer.toString(id));
            }
            else
            {
                mHolder.tvId.setText(estado);
            }

            // optString gives an empty string when created is absent, which clears the date label
            // instead of attempting a parse.
            String fechaOriginal = array.getJSONObject(position).optString("created");
            if (!fechaOriginal.equals("")) {
                String fecha = dfDisplay.format(dfSQL.parse(fechaOriginal));
                mHolder.tvFecha.setText(fecha);
            }
            else mHolder.tvFecha.setText("");
            // A missing animales field is shown as 0.
            mHolder.tvResumen.setText("Animales: " + Integer.toString(array.getJSONObject(position).optInt("animales")));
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

    private class ViewHolder
    {
        TextView tvId, tvFecha, tvResumen;
    }
}
