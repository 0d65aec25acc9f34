/*
 * List adapter that shows one search row per entry of a JSONArray. Each row shows an optional
 * discard label, the DIIO, the cattle type, the reproductive and milk status, the note and, for
 * found rows, the date it was found. getItem returns the row's JSONObject so callers can cast and
 * edit it, and recycled rows keep their views in a ViewHolder stored as the view's tag.
 */
package cl.velvetor.velvetor.busquedas;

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

public class BusquedaDiioCustomCell extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * The caller's array is kept, and getCount reads its length on every call.
     */
    private JSONArray array;

    public BusquedaDiioCustomCell(Context ctx, JSONArray array)
    {
        this.array = array;
        this.layoutInflater = LayoutInflater.from(ctx);
    }


    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position holds no JSON object.
        JSONObject jsonObject=null;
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
    public long getItemId(int position) {
        // Every item reports id 0, so callers must work with the position rather than the id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;

        // A new row is inflated only when there is no recycled view to reuse, and the holder is
        // attached to it here.
        if (convertView == null)
        {
            convertView = layoutInflater.inflate(R.layout.adapter_busqueda_diio, null);

            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder)convertView.getTag();
        }

        mHolder.tvDesecho = (TextView)convertView.findViewById(R.id.tvDesecho);
        mHolder.tvDiio = (TextView)convertView.findViewById(R.id.tvDiio);
        mHolder.tvTipoGanado = (TextView)convertView.findViewById(R.id.tvTipoGanado);
        mHolder.tvEstadoReproductivo = (TextView)convertView.findViewById(R.id.tvEstadoReproductivo);
        mHolder.tvEstadoLeche =  (TextView)convertView.findViewById(R.id.tvEstadoLeche);
        mHolder.tvDescripcion = (TextView)convertView.findViewById(R.id.tvDescripcion);
        mHolder.tvFecha = (TextView)convertView.findViewById(R.id.tvFecha);



        // A missing key or an unparsable date stops binding at that field. The row is still
        // returned, with the remaining fields left empty.
        mHolder.tvDesecho.setVisibility(View.GONE);
        // Resetting every field prevents a recycled view from showing the previous row's values
        // when binding stops early.
        mHolder.tvDiio.setText("");
        mHolder.tvTipoGanado.setText("");
        mHolder.tvEstadoReproductivo.setText("");
        mHolder.tvEstadoLeche.setText("");
        mHolder.tvDescripcion.setText("");
        mHolder.tvFecha.setText("");
        try
        {
            // optString returns "" for a missing key, so a row without "dm_name" hides the discard
            // label instead of failing.
            if(!array.getJSONObject(position).optString("dm_name").equals(""))
            {

                String desecho="Desecho ("+array.getJSONObject(position).getString("dm_name")+")";
                mHolder.tvDesecho.setText(desecho);
                mHolder.tvDesecho.setVisibility(View.VISIBLE);
            }
            else
            {
                mHolder.tvDesecho.setVisibility(View.GONE);
            }

            mHolder.tvDiio.setText("DIIO: "+array.getJSONObject(position).getString("diio") );
            mHolder.tvTipoGanado.setText("Tipo ganado: "+array.getJSONObject(position).getString("tipo_ganado") );
            mHolder.tvEstadoReproductivo.setText("Estado reproductivo: "+array.getJSONObject(position).getString("estado_reproductivo") );
            mHolder.tvEstadoLeche.setText("Estado leche: "+array.getJSONObject(position).getString("estado_leche") );

            mHolder.tvDescripcion.setText("Observación: "+array.getJSONObject(position).getString("descripcion") );
            // The date is shown only for rows marked "Si"; it is parsed with Utility.dfSQL and
            // shown with Utility.dfDisplay, and any other row gets the label alone.
            if ( array.getJSONObject(position).getString("encontrado").equals("Si") )
            {
                mHolder.tvFecha.setText("Fecha encontrado: "+Utility.dfDisplay.format( Utility.dfSQL.parse(array.getJSONObject(position).getString("updated")) ) );
            }
            else
            {
                mHolder.tvFecha.setText("Fecha encontrado: ");
            }
        }
        catch (JSONException | ParseException e)
        {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Caches the row's text views between uses of a recycled view.
     */
    private class ViewHolder
    {
        TextView tvDesecho;
        TextView tvDiio;
        TextView tvTipoGanado;
        TextView tvEstadoReproductivo;
        TextView tvEstadoLeche;
        TextView tvDescripcion;
        TextView tvFecha;
    }
}
