/*
 * Adapter that shows each JSONObject of a JSONArray as one row with its discard label, DIIO,
 * reproductive and milk states, last birth, last stimulation and review state. getView reuses a
 * recycled row through the ViewHolder stored as its tag, then fills every field again from the
 * entry at that position. The array is kept by reference, so the count and contents follow
 * whatever the array holds when the list next asks for rows. A JSONException or ParseException
 * while filling a row stops the filling at that point; fields not yet reached keep whatever text
 * they had.
 */
package cl.velvetor.velvetor.estimulaciones;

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

public class EstimulacionFaltantesCustomCell extends BaseAdapter {

	private JSONArray array;
	private LayoutInflater layoutInflater;

	private class ViewHolder {

		TextView tvDesecho, tvDiio, tvEstadoReproductivo, tvEstadoLeche, tvUltimoParto, tvEstadoRevision, tvUltimaEstimulacion;
	}

	public EstimulacionFaltantesCustomCell(Context ctx, JSONArray array) {

		this.array = array;
		layoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {

		return array.length();
	}

	@Override
	public Object getItem(int position) {
		
		// Stays null when getJSONObject throws, for example when the position is out of range or
		// the entry is not an object, so callers may receive null.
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

		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Contiene la logica necesaria para mostrar los datos en pantalla. En caso
	 * de que el elemento ya se haya construido anteriormente, lo obtiene
	 * mediante el argumento convertView. A su vez, este elemento almacena todas
	 * las referencias a las TextView mediante su asociacion con el
	 * ViewHolder.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder mHolder;

		if (convertView == null) {

			convertView = layoutInflater.inflate(R.layout.adapter_estimulacion_faltantes, null);
			mHolder = new ViewHolder();
			convertView.setTag(mHolder);

		} else {
			
			mHolder = (ViewHolder) convertView.getTag();
		}

		// The lookups run on every call, even for recycled rows, so the holder always points at
		// the children of the view being returned.
		mHolder.tvDesecho = (TextView) convertView.findViewById(R.id.tvDesecho);
		mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
		mHolder.tvEstadoReproductivo = (TextView) convertView.findViewById(R.id.tvEstadoReproductivo);
		mHolder.tvEstadoLeche = (TextView) convertView.findViewById(R.id.tvEstadoLeche);
		mHolder.tvUltimoParto = (TextView) convertView.findViewById(R.id.tvUltimoParto);
		mHolder.tvEstadoRevision = (TextView) convertView.findViewById(R.id.tvEstadoRevision);
		mHolder.tvUltimaEstimulacion = (TextView) convertView.findViewById(R.id.tvUltimaEstimulacion);

		try {
			
			// optString gives an empty string when the key is absent, so a missing or empty
			// dm_name hides the label.
			if(!array.getJSONObject(position).optString("dm_name").equals("")){
				
				String desecho = "Desecho (" + array.getJSONObject(position).getString("dm_name") + ")";
				
				mHolder.tvDesecho.setText(desecho);
				
				mHolder.tvDesecho.setVisibility(TextView.VISIBLE);
				
			}else{
				
				// GONE has to be set explicitly because a recycled row may still be VISIBLE from
				// an earlier entry.
				mHolder.tvDesecho.setVisibility(TextView.GONE);
			}
			
			// getString throws when the key is absent, which jumps to the catch and leaves the
			// remaining fields unfilled for this row.
			mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
			
			mHolder.tvEstadoReproductivo.setText("Estado reproductivo: " + array.getJSONObject(position).getString("estado_reproductivo"));
			
			mHolder.tvEstadoLeche.setText("Estado leche: " + array.getJSONObject(position).getString("estado_leche"));
			
			String dias_parida = "";
			
			// optInt yields 0 when the key is missing or not numeric, so the suffix is added only
			// for positive counts; 12 gives " (12 días)".
			if (array.getJSONObject(position).optInt("dias_parida") > 0) {
				
				dias_parida = " (" + array.getJSONObject(position).getInt("dias_parida") + " días)";
			}
			
			if (!array.getJSONObject(position).optString("fecha_parto").equals("")) {

				// The stored date is parsed with the SQL format and shown with the display format;
				// text that does not match dfSQL raises ParseException.
				mHolder.tvUltimoParto.setText("Último parto: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).optString("fecha_parto"))) + dias_parida);

			} else {

				mHolder.tvUltimoParto.setText("Último parto:");

			}
			
			String dias_estimulacion = "";
			
			if (array.getJSONObject(position).optInt("dias_estimulacion") > 0) {
				
				dias_estimulacion = " (" + array.getJSONObject(position).getInt("dias_estimulacion") + " días)";
			}

			if (!array.getJSONObject(position).optString("fecha_estimulacion").equals("")) {

				mHolder.tvUltimaEstimulacion.setText("Última estimulación: " + Utility.dfDisplay.format(Utility.dfSQL.parse(array.getJSONObject(position).optString("fecha_estimulacion"))) + dias_estimulacion);

			} else {

				mHolder.tvUltimaEstimulacion.setText("Última estimulación:");

			}
			
			// optString means a missing estado shows only the label with nothing after it.
			mHolder.tvEstadoRevision.setText("Estado revisión: " + array.getJSONObject(position).optString("estado"));

		} catch (JSONException | ParseException e) {

			e.printStackTrace();
		}

		return convertView;
	}

}
