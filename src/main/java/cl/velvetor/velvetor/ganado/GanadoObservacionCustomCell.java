package cl.velvetor.velvetor.ganado;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cl.velvetor.velvetor.OnDeleteClickListener;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for observation rows; each row's delete icon reports its position through the listener.
 */
public class GanadoObservacionCustomCell extends BaseAdapter {

	private JSONArray array;
	private LayoutInflater layoutInflater;
    private OnDeleteClickListener listener;

	private class ViewHolder {
        TextView tvObservacion;
        ImageView ivDelete;
	}

	public GanadoObservacionCustomCell(Context ctx, JSONArray array, OnDeleteClickListener listener) {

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

	/**
	 * Contiene la logica necesaria para mostrar los datos en pantalla. En caso
	 * de que el elemento ya se haya construido anteriormente, lo obtiene
	 * mediante el argumento convertView. A su vez, este elemento almacena todas
	 * las referencias a las TextView y ImageView mediante su asociacion con el
	 * ViewHolder. Ademas de setear los atributos de este ultimo objeto,
	 * tambien, se le crea un listener por cada objeto para que dependiendo del
	 * id del elemento, se acceda a la funcionalidad correspondiente.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;

		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.adapter_ganado_observacion, null);
			mHolder = new ViewHolder();
			convertView.setTag(mHolder);

		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		mHolder.tvObservacion = (TextView) convertView.findViewById(R.id.tvObservacion);
        mHolder.ivDelete = (ImageView) convertView.findViewById(R.id.ivDelete);
        // A new listener is set on every bind, capturing this call's position, so a reused view
        // reports the row it now shows.
        mHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeleteListener(position);
            }
        });

		try {
            JSONObject json = array.getJSONObject(position);
			String observacion = json.getString("observacion");
            // A second line adds the observation date, converted from SQL format to display
            // format.
            observacion += "\n" + Utility.dfDisplay.format(Utility.dfSQL.parse(json.getString("fecha_observacion")));
            mHolder.tvObservacion.setText(observacion);

		} catch (JSONException|ParseException e) {
			// A missing key or an unparsable date shows "Error" in place of the text.
			mHolder.tvObservacion.setText("Error");
			e.printStackTrace();
		}

		return convertView;
	}

}
