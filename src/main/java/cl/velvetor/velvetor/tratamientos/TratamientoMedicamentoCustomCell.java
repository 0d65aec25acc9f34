/*
 * Adapts a JSONArray of medication entries to list rows of three text lines and a delete icon. The
 * adapter keeps a reference to the array, so rows follow its current content on each redraw.
 * Tapping the icon only reports the row position to the OnDeleteClickListener given at
 * construction; the adapter itself never changes the array.
 */
package cl.velvetor.velvetor.tratamientos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.velvetor.velvetor.OnDeleteClickListener;
import cl.velvetor.velvetor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoMedicamentoCustomCell extends BaseAdapter {
    private JSONArray array;
    private LayoutInflater layoutInflater;
    /**
     * Must not be null, because every delete tap calls it.
     */
    private OnDeleteClickListener listener;

    public TratamientoMedicamentoCustomCell(Context ctx, JSONArray array, OnDeleteClickListener listener) {
        this.array = array;
        layoutInflater = LayoutInflater.from(ctx);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position has no object entry, after logging the exception.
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
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_tratamiento_medicamento, null);
            mHolder = new ViewHolder();
            convertView.setTag(mHolder);
        } else
            mHolder = (ViewHolder) convertView.getTag();

        mHolder.tvMedicamento = (TextView) convertView.findViewById(R.id.tvMedicamento);
        mHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
        // The click listener is replaced on each getView so a recycled view reports the position
        // it now shows, not the one it was first built for.
        mHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteListener(position);
            }
        });

        try {
            JSONObject json = array.getJSONObject(position);

            // display_name is required: when it is missing getString throws and the row shows
            // "Error", while the other keys fall back to empty strings. Example: display name X
            // with md A, tv B and ms C gives "X", then "A - B - C", then the fecha_aplicacion
            // text.
            String med = json.getString("display_name") + "\n";
            med += json.optString("md_name") + " - " + json.optString("tv_name") + " - " + json.optString("ms_name") + "\n";
            med += json.optString("fecha_aplicacion");

            mHolder.tvMedicamento.setText(med);
        } catch (JSONException e) {
            mHolder.tvMedicamento.setText("Error");
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView tvMedicamento;
        ImageView ivDelete;
    }
}
