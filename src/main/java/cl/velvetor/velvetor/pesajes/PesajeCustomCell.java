/*
 * Adapts a JSONArray of weighing records to list rows, one adapter_pesaje row per element, showing
 * diio, weight, remarks, fundo name and the created date reformatted for display. The array is
 * held by reference, so a caller that removes elements and calls notifyDataSetChanged sees the
 * list shrink without building a new adapter.
 */
package cl.velvetor.velvetor.pesajes;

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

public class PesajeCustomCell extends BaseAdapter{
		
		private LayoutInflater layoutInflater;
		private JSONArray array;
		/**
		 * Static and shared by every instance; created values are parsed with dfSQL and shown with
		 * dfDisplay as day/month/year.
		 */
		private final static SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private final static SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");
		
		public PesajeCustomCell(Context ctx, JSONArray jDiio) {
			array = jDiio;
			layoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return array.length();
		}

		/**
		 * Returns the JSONObject at position, or null when that element is not an object or the
		 * index is out of range.
		 */
		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = (JSONObject) array.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		/**
		 * Always 0; rows are not identified by id.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder mHolder;
			// A new row gets a holder stored in its tag, and a recycled row reuses that holder;
			// the views are still looked up again on every call below.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.adapter_pesaje, null);
				mHolder = new ViewHolder();
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.tvDiio = (TextView) convertView.findViewById(R.id.tvDiio);
			mHolder.tvPredio = (TextView) convertView.findViewById(R.id.tvPredio);
			mHolder.tvPeso = (TextView) convertView.findViewById(R.id.tvPeso);
			mHolder.tvObservacion = (TextView) convertView.findViewById(R.id.tvObservacion);
			mHolder.tvFechaIngreso = (TextView) convertView.findViewById(R.id.tvFechaIngreso);
			
			// A missing key or unparsable date stops filling at that field. Later views of a
			// recycled row are left blank.
			mHolder.tvDiio.setText("");
			mHolder.tvPeso.setText("");
			mHolder.tvObservacion.setText("");
			mHolder.tvPredio.setText("");
			mHolder.tvFechaIngreso.setText("");
			try {
				mHolder.tvDiio.setText("DIIO: " + array.getJSONObject(position).getString("diio"));
				mHolder.tvPeso.setText("Peso: " + Double.toString(array.getJSONObject(position).getDouble("peso")));
				mHolder.tvObservacion.setText("Observaciones: " + array.getJSONObject(position).getString("descripcion"));
				mHolder.tvPredio.setText("Predio: " + array.getJSONObject(position).getString("f_name"));
				mHolder.tvFechaIngreso.setText("Fecha Ingreso: " + dfDisplay.format(dfSQL.parse(array.getJSONObject(position).getString("created"))));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		};
		
		private class ViewHolder {
			TextView tvDiio;
			TextView tvPredio;
			TextView tvPeso;
			TextView tvObservacion;
			TextView tvFechaIngreso;
		}
		
}
