/*
 * Binds each row of a bastoneo list to a recycled view: the server id (or a "Sin sincronizar"
 * label), the creation time reformatted for display, and a short summary with name and animal
 * count. getView inflates a row only when no recycled view is passed and keeps its three TextViews
 * in a ViewHolder stored as the view's tag, so later calls skip the lookups. getItem uses
 * optJSONObject and so returns null rather than throwing for a bad position, while getView uses
 * getJSONObject and sends failures to the catch.
 */
package cl.velvetor.velvetor.bastoneo;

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

/**
 * Adapter over a JSONArray of bastoneos. getItem returns the raw JSONObject, which Bastoneos
 * hands to BastoneoDiio or changes and saves directly.
 */
public class BastoneosCustomCell extends BaseAdapter {
    private JSONArray array;
    private LayoutInflater layoutInflater;
    /**
     * Not thread-safe; used only in getView, on the UI thread.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The month abbreviation that "MMM" produces follows the default locale, so the label language
     * changes with the device settings.
     */
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd MMM");

    public BastoneosCustomCell(Context context, JSONArray array) {
        this.array = array;
        this.layoutInflater = LayoutInflater.from(context);
    }

    private class ViewHolder {
        TextView tvId;
        TextView tvFecha;
        TextView tvResumen;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id and must use the
        // position or getItem.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // A null convertView means the list has no row to recycle, so one is built and its holder
        // attached; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_traslados, null);
            mHolder = new ViewHolder();
            mHolder.tvId = (TextView) convertView.findViewById(R.id.tvId);
            mHolder.tvFecha = (TextView) convertView.findViewById(R.id.tvFecha);
            mHolder.tvResumen = (TextView) convertView.findViewById(R.id.tvResumen);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject json = array.getJSONObject(position);
            // A bastoneo not yet synced has pg id 0 and no created date.
            int bastoneo_pg_id = json.optInt("bastoneo_pg_id");
            mHolder.tvId.setText(bastoneo_pg_id != 0 ? Integer.toString(bastoneo_pg_id) : "Sin sincronizar");

            String created = json.optString("created");
            // The empty case still sets the text so a recycled row does not keep the previous
            // row's date; a value that does not parse throws ParseException, which skips the
            // summary line for this row.
            if (!created.equals(""))
                mHolder.tvFecha.setText(dfDisplay.format(dfSQL.parse(created)));
            else
                mHolder.tvFecha.setText("");

            // Missing keys give an empty name and 0 animals, because optString and optInt fall
            // back instead of throwing.
            mHolder.tvResumen.setText("Nombre: " + json.optString("descripcion") + ". Animales: " + json.optInt("animales"));
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return convertView;
    }
}
