/*
 * Lists the records that EcografiaDAO.getCandidatosFaltantesPrenados returns for the current
 * fundo, under the title "IA > 30 días", and reuses EcografiaDiioFaltantesCustomCell for the rows.
 * Setup in onCreate runs only when Login.isInMemory passes. A background task then loads the
 * array, and the UI thread either binds it or shows the error. The sync and stick handlers are
 * installed with the two manager singletons in onResume and cleared in onPause, so callbacks reach
 * this activity only while it is visible.
 */
package cl.velvetor.velvetor.ecografias;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class EcografiaDiioFaltantesPrenada extends AppCompatActivity  {

    private ListView lvHistorial;

    /**
     * Only code 102 is handled, and its obj is cast to String and passed on as the error message.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:              // error
                    SyncManager.getInstance().activitySyncError(EcografiaDiioFaltantesPrenada.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0 to 3 are forwarded to the matching BastonManager callbacks. For code 1, the String
     * in obj is just printed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: // se leyó una señal
                    BastonManager.getInstance().activityMessageRead(EcografiaDiioFaltantesPrenada.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid); // Se obtiene el EID
                    break;

                case 2: // fallo de conexión
                    BastonManager.getInstance().activityConnectionInterrupted(EcografiaDiioFaltantesPrenada.this);
                    break;

                case 0: // conexión exitosa
                    BastonManager.getInstance().activityConnectionSuccessful(EcografiaDiioFaltantesPrenada.this);
                    break;

                case 3: // conexión fallida
                    BastonManager.getInstance().activityConnectionFailed(EcografiaDiioFaltantesPrenada.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the check fails, nothing below runs, and lvHistorial is never assigned or used.
        if (Login.isInMemory(this)) { // Si la aplicación no se cerró inesperadamente
            // Carga de layout
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // pantalla vertical
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // muestra el botón de volver acitvidad
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Set before the load starts, so the title is there before the list fills.
            setTitle("IA > 30 días");
            // Must run after lvHistorial is found, because the completed task sets the adapter on
            // it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        // The task's fields are filled on the worker thread and read in onPostExecute on the UI
        // thread after doInBackground returns.
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A JSONException from fundo_pg_id or the "results" key leaves success false,
                    // and the message is shown in the alert.
                    array = EcografiaDAO.getCandidatosFaltantesPrenados(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
                    success = true;
                } catch (JSONException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    // The same row layout as the under-30-day screen is used, so both lists show
                    // the same fields.
                    lvHistorial.setAdapter(new EcografiaDiioFaltantesCustomCell(EcografiaDiioFaltantesPrenada.this, array));
                } else ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EcografiaDiioFaltantesPrenada.this);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.info:
                // Info shows only the fixed description of this list.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales que posean una inseminación hace 30 días o más y que deben ser ecografiados", this);
                break;
            // Closes the activity through the up arrow enabled in onCreate.
            case android.R.id.home:
                finish();
                break;
            default:
                // Unhandled ids fall back to the superclass, and handled ones return true below.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Establece los handlers
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Quita los handlers
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
