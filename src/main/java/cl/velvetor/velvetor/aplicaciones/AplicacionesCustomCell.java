/*
 * Adapter that renders each JSON object of an applications array as a row with its name and an
 * icon chosen by aplicacion_pg_id. getItem returns the raw JSONObject, which
 * Aplicaciones.onItemClick reads to decide which module to open.
 */
package cl.velvetor.velvetor.aplicaciones;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AplicacionesCustomCell extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private JSONArray array;
    /**
     * Stores the array reference as given, so the row count follows that array's current length.
     */
    public AplicacionesCustomCell(Context ctx, JSONArray array){
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int i) {
        // Returns the element as a JSONObject. If it cannot be read that way (wrong type or index
        // out of range), the exception is logged and null is returned.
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
        // Every row reports id 0. Clicks are resolved through getItem by position, not by this id.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder mHolder;

        // A fresh row is inflated only when there is no view to recycle. A recycled row reuses the
        // holder stored in its tag.
        if(view == null){
            view = layoutInflater.inflate(R.layout.adapter_aplicaciones, null);
            mHolder = new ViewHolder();
            view.setTag(mHolder);
        }else{
            mHolder = (ViewHolder) view.getTag();
        }

        // Both views are looked up again on every call, including for recycled rows, so the holder
        // works as a container rather than a cache.
        mHolder.tvApp = view.findViewById(R.id.tvApp);
        mHolder.ivApp = view.findViewById(R.id.ivApp);


        try {
            // The name is set before the icon lookup, so it still shows if aplicacion_pg_id is
            // missing and getInt throws.
            mHolder.tvApp.setText(array.getJSONObject(i).optString("name"));
            // Ids 1 to 17 match the modules launched in Aplicaciones.onItemClick. Any other id
            // gets a transparent system drawable, so the row shows no icon.
            switch (array.getJSONObject(i).getInt("aplicacion_pg_id")){
                case 1:
                    mHolder.ivApp.setImageResource(R.drawable.pricetag);
                    break;
                case 2:
                    mHolder.ivApp.setImageResource(R.drawable.thumbs_down);
                    break;
                case 3:
                    mHolder.ivApp.setImageResource(R.drawable.ciguena);
                    break;
                case 4:
                    mHolder.ivApp.setImageResource(R.drawable.in_transit);
                    break;
                case 5:
                    mHolder.ivApp.setImageResource(R.drawable.venta);
                    break;
                case 6:
                    mHolder.ivApp.setImageResource(R.drawable.cow);
                    break;
                case 7:
                    mHolder.ivApp.setImageResource(R.drawable.mace);
                    break;
                case 8:
                    mHolder.ivApp.setImageResource(R.drawable.vacuna);
                    break;
                case 9:
                    mHolder.ivApp.setImageResource(R.drawable.search);
                    break;
                case 10:
                    mHolder.ivApp.setImageResource(R.drawable.scales);
                    break;
                case 11:
                    mHolder.ivApp.setImageResource(R.drawable.question2);
                    break;
                case 12:
                    mHolder.ivApp.setImageResource(R.drawable.ultrasound);
                    break;
                case 13:
                    mHolder.ivApp.setImageResource(R.drawable.sperm);
                    break;
                case 14:
                    mHolder.ivApp.setImageResource(R.drawable.secado);
                    break;
                case 15:
                    mHolder.ivApp.setImageResource(R.drawable.revpp);
                    break;
                case 16:
                    mHolder.ivApp.setImageResource(R.drawable.preparto);
                    break;
                case 17:
                    mHolder.ivApp.setImageResource(R.drawable.ic_estimulacion2);
                    break;
                default:
                    mHolder.ivApp.setImageResource(android.R.drawable.screen_background_light_transparent);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Holds the icon and label views of one row, attached to the row as its tag.
     */
    private class ViewHolder{
        ImageView ivApp;
        TextView tvApp;
    }
}
