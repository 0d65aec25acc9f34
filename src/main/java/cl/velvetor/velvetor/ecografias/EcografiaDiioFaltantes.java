/*
 * Shows the candidate list that EcografiaDAO.getCandidatosFaltantes returns for the current fundo,
 * with rows drawn by EcografiaDiioFaltantesCustomCell. onCreate does its work only when
 * Login.isInMemory passes. It then sets the layout, finds the list and starts a background load,
 * and the result is bound to the list on the UI thread. While the activity is resumed, its two
 * handlers are registered with the SyncManager and BastonManager singletons, and on pause they are
 * replaced with null.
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

public class EcografiaDiioFaltantes extends AppCompatActivity  {

    private ListView lvHistorial;

    /**
     * Handles only code 102, whose obj is cast to String as the error text. Any other code is
     * ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:              // error
                    SyncManager.getInstance().activitySyncError(EcografiaDiioFaltantes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Maps the stick's codes 0 to 3 to BastonManager callbacks for this activity. Code 1 carries a
     * String in obj, which is only printed here.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: // se leyó una señal
                    BastonManager.getInstance().activityMessageRead(EcografiaDiioFaltantes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid); // Se obtiene el EID
                    break;

                case 2: // fallo de conexión
                    BastonManager.getInstance().activityConnectionInterrupted(EcografiaDiioFaltantes.this);
                    break;

                case 0: // conexión exitosa
                    BastonManager.getInstance().activityConnectionSuccessful(EcografiaDiioFaltantes.this);
                    break;

                case 3: // conexión fallida
                    BastonManager.getInstance().activityConnectionFailed(EcografiaDiioFaltantes.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check fails, no layout is set, lvHistorial stays null and getCandidatos never
        // runs, so nothing reads the unset list.
        if (Login.isInMemory(this)) { // Si la aplicación no se cerró inesperadamente
            // Carga de layout
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // pantalla vertical
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // muestra el botón de volver acitvidad
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Called after lvHistorial is assigned, because onPostExecute writes the adapter into
            // it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        // array, success and errMsg are written in doInBackground off the UI thread, and read in
        // onPostExecute on the UI thread once the work ends.
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A JSONException from reading fundo_pg_id or the "results" array leaves
                    // success false and keeps the message for the alert.
                    array = EcografiaDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    // A fresh adapter is built on every successful load, and no reference to it is
                    // kept.
                    lvHistorial.setAdapter(new EcografiaDiioFaltantesCustomCell(EcografiaDiioFaltantes.this, array));
                } else ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EcografiaDiioFaltantes.this);
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.info:
                // Info only shows a fixed explanation and does not change the list.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales que posean una inseminación hace 29 días o menos, además de aquellos que se encuentran dudosos de preñez", this);
                break;
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                // Ids not handled here go to the superclass, and handled ones fall through to
                // return true.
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
