/*
 * Records a weight for one animal at a time on the current fundo and stores it through PesajeDAO.
 * An animal can be chosen on the DIIO entry screen, read as a tag through BastonManager's handler,
 * or picked up from GanadoManager.jsonGanado on the first start. All three paths go through
 * checkReubicacion and then setupLayout, which fills the summary and sets ultimoPeso and diasPeso.
 * Those two values drive the live gain shown while the weight is typed. Saving posts the record,
 * refreshes today's count and calls clear, which resets the selection and the gain inputs.
 */
package cl.velvetor.velvetor.pesajes;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pesaje extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener{
	
	private TextView tvDiio;
	private LinearLayout llFaltantes, llEncontrados;
	private TextView tvFaltantes, tvEncontrados;
	private EditText etPeso, etObservaciones;
	private FloatingActionButton fabAdd;
	
	/**
	 * The animal currently selected for weighing; null means none, and ingresarProcedimiento will
	 * not save while it is null.
	 */
	private JSONObject jsonGanado;
	private TextView tvInfoTratamiento, tvInfo, tvGananciaNueva;

	/**
	 * True only until the first onStart, so an animal left in GanadoManager is picked up once per
	 * onCreate rather than on every return to this screen.
	 */
	private boolean firstRun;
	/**
	 * Weight of the latest stored weighing of the selected animal, set by setupResumenPesaje; 0
	 * here or in diasPeso turns off the live gain.
	 */
	private double ultimoPeso;
	/**
	 * The dias_peso value of that latest weighing, used as the divisor for the live gain.
	 */
	private int diasPeso;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a session in memory no layout is inflated and the view fields stay null.
		if (Login.isInMemory(this)){
			setContentView(R.layout.activity_pesaje);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			firstRun = true;

			cargarInterfaz();

			// Initializations
			updateStatus();
			// clear must run after cargarInterfaz because it writes to the views looked up there.
			clear();
		}
	}
	
	private void cargarInterfaz() {
		tvDiio = (TextView) findViewById(R.id.tvDiio);
		tvDiio.setOnClickListener(this);
		tvDiio.setOnLongClickListener(this);
		
		llFaltantes = (LinearLayout) findViewById(R.id.llFaltantes);
		llFaltantes.setOnClickListener(this);
		
		llEncontrados = (LinearLayout) findViewById(R.id.llEncontrados);
		llEncontrados.setOnClickListener(this);
		
		tvFaltantes = (TextView) findViewById(R.id.tvFaltantes);
		tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);
		
		fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
		fabAdd.setOnClickListener(this);
		
		tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
		tvGananciaNueva = (TextView) findViewById(R.id.tvGananciaNueva);
		etObservaciones = (EditText) findViewById(R.id.etObservaciones);
		etPeso = (EditText) findViewById(R.id.etPeso);
		
		// Recomputes the new daily gain on each keystroke against the last stored weighing: with
		// ultimoPeso 250, diasPeso 20 and 262 typed, (262 - 250) / 20 = 0.6 Kg/día. Text that does
		// not parse as a double shows only the label.
		etPeso.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (ultimoPeso > 0 && diasPeso > 0 && isNumeric(etPeso.getText().toString())){
					double gpd = (Double.parseDouble(etPeso.getText().toString()) - ultimoPeso) / diasPeso;
					// Rounds to two decimals: 0.6666 times 100 rounds to 67, which gives 0.67.
					gpd = Math.round(gpd * 100.0) / 100.0;
					tvGananciaNueva.setText("Ganancia nueva: " + Double.toString(gpd) + " Kg/día");
				} else {
					tvGananciaNueva.setText("Ganancia nueva:");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		ultimoPeso = 0.0;
		diasPeso = 0;
	}
	
	/**
	 * Shows the selected animal's diio centred, or the bare label left-aligned when nothing is
	 * selected.
	 */
	private void updateStatus() {
		try {
			if (jsonGanado != null) {
				tvDiio.setText(jsonGanado.getString("diio"));
				tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				tvDiio.setText("DIIO:");
				tvDiio.setGravity(Gravity.LEFT);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the selection and the gain inputs. jsonGanado is nulled before updateStatus runs so
	 * the label falls back to its placeholder. GanadoManager.jsonGanado is not touched here;
	 * onLongClick clears it separately.
	 */
	private void clear() {
		tvDiio.setText("DIIO:");
		jsonGanado = null;
		etPeso.setText("");
		tvInfoTratamiento.setVisibility(View.GONE);
		tvInfo.setVisibility(View.GONE);
		tvGananciaNueva.setVisibility(View.GONE);
		ultimoPeso = 0.0;
		diasPeso = 0;
		updateStatus();
	}
	
	/**
	 * True when the text parses as a double, signed values included; an empty string fails.
	 */
	private boolean isNumeric(String text) {
		boolean res = false;
		try {
			Double.parseDouble(text);
			res = true;
		} catch (NumberFormatException e) {
			res = false;
		}
		return res;
	}
	
	/**
	 * Puts the number of weighings PesajeDAO returns for this fundo under the "Hoy" filter into
	 * the found counter; only the length of the results array is used.
	 */
	private void getCandidatos() {
		try {
			JSONArray animales = PesajeDAO.getPesajes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results");
			tvEncontrados.setText(Integer.toString(animales.length()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves only when an animal is selected and the weight is not empty. A weight such as "abc"
	 * passes the empty check, fails in parseDouble and lands in the NumberFormatException branch.
	 */
	private void ingresarProcedimiento(){
		try{
			if (jsonGanado == null) {
				ShowAlert.showAlert("Error", "Debe completar todos los campos", Pesaje.this);
			} else if (etPeso.getText().toString().equals("")) {
				ShowAlert.showAlert("Error", "Debe completar todos los campos", Pesaje.this);
			} else {
				JSONObject json = new JSONObject();
				Date date = new Date();
				
				json.put("isactive", "Y");
				// created is stamped with Utility.dfSQL, the same format setupResumenPesaje uses
				// to parse created back.
				json.put("created", Utility.dfSQL.format(date));
				json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
				json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
				json.put("peso", Double.parseDouble(etPeso.getText().toString()));
				json.put("descripcion", etObservaciones.getText().toString());
				
				PesajeDAO.postPesaje(json, true);
				Toast.makeText(Pesaje.this, "Animal registrado", Toast.LENGTH_LONG).show();
				// The count is refreshed so it includes the new record, then clear readies the
				// form for the next animal.
				getCandidatos();
				clear();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			ShowAlert.showAlert("Error", "Peso inválido", Pesaje.this);
		}
	}
	
	/**
	 * The parameter shadows the field, which is only assigned later in setupLayout. If the animal
	 * belongs to another fundo the user is asked first. A BUTTON_NEGATIVE answer moves the animal
	 * to the current fundo, saves it with GanadoDAO.putGanado and continues; any other answer
	 * leaves the earlier selection as it was.
	 */
	private void checkReubicacion(final JSONObject jsonGanado) {
		try {
			if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
				ShowAlert.askYesNo("Información", 
						"El DIIO figura en otro predio. "
								+ "Si continúa, se reubicará el animal al predio " 
								+ Aplicaciones.jsonFundo.getString("name") 
								+ ". ¿Está seguro de continuar?", Pesaje.this, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							try {
								jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
								GanadoDAO.putGanado(jsonGanado, true);
								setupLayout(jsonGanado);
								getCandidatos();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 
					}
				});
			} else {
				setupLayout(jsonGanado);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rejects an animal that already has a weighing today. Otherwise the field must be set before
	 * setupResumenPesaje, which reads this.jsonGanado. The animal is also stored in the static
	 * GanadoManager.jsonGanado so the selection outlives this activity.
	 */
	private void setupLayout(JSONObject jsonGanado){
		try {
			if (PesajeDAO.tienePesajeHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
				ShowAlert.showAlert("Error", 
						"El animal ya tiene un peso registrado el día de hoy. "
								+ "Favor eliminar el anterior si desea ingresar uno nuevo", 
						Pesaje.this);
			} else {
				this.jsonGanado = jsonGanado;
				GanadoManager.jsonGanado = jsonGanado;
				checkTratamientos(jsonGanado);
				setupResumenPesaje();
				updateStatus();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the text summary from the general summary, the age and the latest weighing returned
	 * by PesajeDAO.getUltimosDosPesajes, with index 0 treated as the newest. Any JSON or date
	 * error replaces the text with an error line and zeroes the gain inputs.
	 */
	private void setupResumenPesaje() {
		String resumen = "";

		try {
			tvGananciaNueva.setText("Ganancia nueva:");

			String lineBreak = "\n";
			resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, Pesaje.this);

			Date now = new Date();
			Date nacimiento = Utility.dfSQL.parse(jsonGanado.getString("fecha_nacimiento"));
			double edad = now.getTime() - nacimiento.getTime();
			// Counts a month as 2592000000 ms, which is 30 days, so an animal 90 days old shows
			// 3.0 Meses.
			edad = Math.round((edad / 2592000000.0) * 100.0) / 100.0;
			resumen += lineBreak + "Edad: " + edad + " Meses";

			JSONArray array = PesajeDAO.getUltimosDosPesajes(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");

			if (array.length() >= 1) {
				JSONObject json = array.getJSONObject(0);

				resumen += lineBreak + "Último pesaje: " + Utility.dfDisplay.format(Utility.dfSQL.parse(json.getString("created")))
						+ " (" + Integer.toString(json.getInt("dias_peso")) + " días)";

				resumen += lineBreak + "Peso: " + Double.toString(json.getDouble("peso")) + " Kg";

				resumen += lineBreak + "Ganancia anterior: ";

				ultimoPeso = json.getDouble("peso");
				diasPeso = json.getInt("dias_peso");

				// The previous gain needs both weighings: (peso0 - peso1) / (dias_peso1 -
				// dias_peso0). For example, 300 Kg at 10 and 270 Kg at 40 give 30 / 30 = 1.0
				// Kg/día.
				if (array.length() == 2) {
					double gpd = (json.getDouble("peso") - array.getJSONObject(1).getDouble("peso"))
							/ (array.getJSONObject(1).getInt("dias_peso") - json.getInt("dias_peso"));
					gpd = Math.round(gpd * 100.0) / 100.0;
					resumen += Double.toString(gpd) + " Kg/día";
				}
			} else {
				resumen += lineBreak + "Último pesaje: " + lineBreak
						+ "Ganancia anterior: ";

				ultimoPeso = 0.0;
				diasPeso = 0;
			}
		} catch (JSONException | ParseException error) {
			ShowAlert.showAlert("Error", error.getMessage(), this);
			error.printStackTrace();
			resumen = "Error leyendo información";

			ultimoPeso = 0.0;
			diasPeso = 0;
		}

		tvInfo.setText(resumen);
		tvInfo.setVisibility(View.VISIBLE);
		tvGananciaNueva.setVisibility(View.VISIBLE);
	}
	
	/**
	 * An empty tratamiento_info hides the treatment banner; a missing key only logs and leaves the
	 * visibility unchanged.
	 */
	private void checkTratamientos(JSONObject jsonGanado) {
		try {
			String tratamiento_info = jsonGanado.getString("tratamiento_info");
			if (!tratamiento_info.equals("")) {
				tvInfoTratamiento.setVisibility(View.VISIBLE);
				tvInfoTratamiento.setText(tratamiento_info);
			} else {
				tvInfoTratamiento.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Long-pressing the DIIO label drops the selection both here and in GanadoManager.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch (v.getId()) {
		case R.id.tvDiio:
			clear();
			GanadoManager.clear();
			break;
		}
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the count reflects weighings deleted in PesajeHistorial.
		getCandidatos();

		if (firstRun){
			firstRun = false;

			if (GanadoManager.jsonGanado != null){
				checkReubicacion(GanadoManager.jsonGanado);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tvDiio:
			// isAreteo is set before the entry screen opens, and request code 124 routes its
			// result to onActivityResult.
			DiioManual.isAreteo = false;
			startActivityForResult(new Intent(this, DiioManual.class), 124);
			break;
		case R.id.llEncontrados:
			startActivity(new Intent(this, PesajeHistorial.class));
			break;
		case R.id.fabAdd:
			ingresarProcedimiento();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				this.finish();
				break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			if (resultCode == RESULT_OK) {
				if (requestCode == 124) {
					try {
						checkReubicacion(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	@Override
	protected void onResume() {
		super.onResume();
		// The handlers are set only between onResume and onPause, and onPause sets them back to
		// null; PesajeHistorial does the same with its own handlers.
		SyncManager.getInstance().setHandler(syncHandler);
		BastonManager.getInstance().setHandler(bastonHandler);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SyncManager.getInstance().setHandler(null);
		BastonManager.getInstance().setHandler(null);
	}

	private Handler syncHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				// msg.obj carries the sync error text as a String.
				case 102: // sync error
					SyncManager.getInstance().activitySyncError(Pesaje.this, (String) msg.obj);
					break;
			}
		}
	};

	private Handler bastonHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
				case 0: // connection successful
					BastonManager.getInstance().activityConnectionSuccessful(Pesaje.this);
					break;
				case 1: // message read
					BastonManager.getInstance().activityMessageRead(Pesaje.this);
					// The tag's eid is looked up locally. An unknown tag shows the
					// NotFoundException message, and a known one enters the same selection path as
					// the DIIO screen.
					String eid = (String) msg.obj;
					try {
						checkReubicacion(GanadoDAO.getGanadoEid(eid));
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (NotFoundException e) {
						ShowAlert.showAlert("Error", e.getMessage(), Pesaje.this);
					}
					break;
				case 2: // connection interrupted
					BastonManager.getInstance().activityConnectionInterrupted(Pesaje.this);
					break;
				case 3: // connection failed
					BastonManager.getInstance().activityConnectionFailed(Pesaje.this);
					break;
			}
		}
	};
}
