package cl.velvetor.velvetor.pesajes;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesajeHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener  {
	
	/**
	 * Sort keys. The dialog's index and the initial 1 both index this array, so reordering it
	 * changes what each option and the startup sort mean.
	 */
	private final static String items [] = { "DIIO", "Ingreso" };
	private PesajeCustomCell adapter;
	
	private ListView lvHistorial;
	private JSONArray array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Login.isInMemory(this)) {
			setContentView(R.layout.activity_historial);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			lvHistorial = (ListView) findViewById(R.id.lvHistorial);
			lvHistorial.setOnItemLongClickListener(this);

			getCandidatos("Hoy", 1);
		}
	}
	
	/**
	 * Replaces array and adapter together; setTitle must run after array is reassigned because it
	 * reads the new length.
	 */
	private void getCandidatos(String dateFilter, int which){
		try {
			array = PesajeDAO.getPesajes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
			adapter = new PesajeCustomCell(PesajeHistorial.this, array);
			lvHistorial.setAdapter(adapter);
			setTitle();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	private void setTitle() {
		this.setTitle("Historial (" + Integer.toString(array.length()) + ")");
	}
	
/**
 * The date filter is fixed by the menu item that was chosen, and the dialog only supplies the sort
 * key for the reload.
 */
private void ordenarPor(final String dateFilter) {
		ShowAlert.selectItem("Ordenar por", items, PesajeHistorial.this, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getCandidatos(dateFilter, which);
			}
		});
	}

	/**
	 * Only a BUTTON_NEGATIVE answer deletes. The record is saved with isactive N rather than being
	 * removed from storage. position still indexes array because the adapter reads that same
	 * array, so removing it and calling notifyDataSetChanged drops the row, and setTitle lowers
	 * the count.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
		switch (parent.getId()){
			case R.id.lvHistorial:
				ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el pesaje seleccionado?", PesajeHistorial.this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_NEGATIVE){
							try {
								JSONObject json = (JSONObject) parent.getItemAtPosition(position);
								json.put("isactive", "N");
								PesajeDAO.putPesaje(json, true);
								array.remove(position);
								adapter.notifyDataSetChanged();
								setTitle();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				break;
		}
		// Returns true so the long press is consumed.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.finish();
			break;
		case R.id.action_hoy:
			ordenarPor("Hoy");
			break;
		case R.id.action_todos:
			ordenarPor("Todos");
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_date_filter, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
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
				case 102: // sync error
					SyncManager.getInstance().activitySyncError(PesajeHistorial.this, (String) msg.obj);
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
					BastonManager.getInstance().activityConnectionSuccessful(PesajeHistorial.this);
					break;
				case 1: // message read
					BastonManager.getInstance().activityMessageRead(PesajeHistorial.this);
					// A tag read here is only printed and does not change the list.
					String eid = (String) msg.obj;
					System.out.println(eid);
					break;
				case 2: // connection interrupted
					BastonManager.getInstance().activityConnectionInterrupted(PesajeHistorial.this);
					break;
				case 3: // connection failed
					BastonManager.getInstance().activityConnectionFailed(PesajeHistorial.this);
					break;
			}
		}
	};
}
