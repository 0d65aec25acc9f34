/*
 * Main treatment list for the fundo held in Aplicaciones.jsonFundo, filtered by a date range
 * picked from the options menu. Two static fields link it with the other treatment screens:
 * jsonTratamiento carries the tapped record to Tratamiento, and actualizarCandidatos, set true by
 * screens that change records, makes onStart reload the list. A tap opens the record, a long press
 * annuls it after confirmation, and the floating button opens TratamientosDiio. Each
 * getTratamientos call queries the DAO synchronously on the calling thread, and the sync and
 * baston handlers are active only while the activity is resumed.
 */
package cl.velvetor.velvetor.tratamientos;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tratamientos extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Static so other activities can signal a change; onStart clears it right before reloading.
     */
    public static boolean actualizarCandidatos;
    /**
     * Set on item tap to whatever the adapter returns for that position and read by Tratamiento;
     * onDestroy resets it to null.
     */
    public static JSONObject jsonTratamiento;

    private TextView tvFundo;
    private ListView lvTratamientos;
    private FloatingActionButton fabAdd;
    /**
     * Text key passed to TratamientoDAO.getTratamientos; it starts as "2 Semanas" and changes with
     * the menu.
     */
    private String dateFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_tratamientos);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Forces the first onStart to load the list.
            actualizarCandidatos = true;
            dateFilter = "2 Semanas";

            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        lvTratamientos = (ListView) findViewById(R.id.lvTratamientos);
        lvTratamientos.setOnItemClickListener(this);
        lvTratamientos.setOnItemLongClickListener(this);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
    }

    /**
     * Builds a new adapter from a fresh DAO query on every call; a reply without results is only
     * logged and leaves the previous adapter in place.
     */
    private void getTratamientos() {
        try {
            JSONObject reply = TratamientoDAO.getTratamientos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), dateFilter);
            JSONArray array = reply.getJSONArray("results");

            lvTratamientos.setAdapter(new TratamientosCustomCell(this, array));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lvTratamientos:
                // Must be set before startActivity because Tratamiento reads it in cargarInterfaz
                // during onCreate.
                jsonTratamiento = (JSONObject) parent.getItemAtPosition(position);
                startActivity(new Intent(this, Tratamiento.class));
                break;
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()) {
            case R.id.lvTratamientos:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                break;

                            // Only BUTTON_NEGATIVE annuls; BUTTON_POSITIVE leaves the record
                            // unchanged.
                            case DialogInterface.BUTTON_NEGATIVE:
                                try {
                                    JSONObject json = (JSONObject)parent.getItemAtPosition(position);
                                    json.put("estado", "Anulado");
                                    TratamientoDAO.putTratamiento(json, true);

                                    ShowAlert.showAlert("Información", "Tratamiento eliminado", Tratamientos.this);

                                    // Reloads from the DAO instead of editing the adapter, so the
                                    // list shows what the current filter returns after the save.
                                    getTratamientos();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                };

                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el tratamiento seleccionado?", this, dialogClickListener);
                break;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                startActivity(new Intent(this, TratamientosDiio.class));
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each filter item stores its key and reloads at once; every item except Up then still
        // falls through to the base class call below.
        switch (id) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                this.finish();
                return true;
            case R.id.una_semana:
                dateFilter = "1 Semana";
                getTratamientos();
                break;
            case R.id.dos_semanas:
                dateFilter = "2 Semanas";
                getTratamientos();
                break;
            case R.id.un_mes:
                dateFilter = "1 Mes";
                getTratamientos();
                break;
            case R.id.un_ano:
                dateFilter = "1 Año";
                getTratamientos();
                break;
            case R.id.liberacion_leche:
                dateFilter = "Liberación leche";
                getTratamientos();
                break;
            case R.id.liberacion_carne:
                dateFilter = "Liberación carne";
                getTratamientos();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tratamientos, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Drops the shared record when this activity is destroyed.
        jsonTratamiento = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // True on the first start, from onCreate, and after another screen sets the flag;
        // otherwise returning here keeps the current list as it is.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getTratamientos();
        }
    }

    /**
     * Receives SyncManager messages while registered; code 102 passes msg.obj, cast to String, to
     * activitySyncError for this activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Tratamientos.this, (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Sends codes 0 to 3 from BastonManager to the matching activity callback; other codes are
     * ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Tratamientos.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(Tratamientos.this);
                    // Code 1 carries a String in msg.obj, which is only printed here.
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Tratamientos.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Tratamientos.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers stay registered only while this activity is resumed; onPause sets both back
        // to null.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
