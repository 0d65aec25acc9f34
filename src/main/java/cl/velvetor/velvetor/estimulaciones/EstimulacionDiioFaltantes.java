/*
 * Shows, in a portrait ListView, the animals that EstimulacionDAO.getCandidatosFaltantes returns
 * for the fundo whose fundo_pg_id is held in Aplicaciones.jsonFundo, drawn with
 * EstimulacionFaltantesCustomCell rows. onCreate loads the list once on a background task.
 * onPostExecute then either attaches the adapter on the UI thread or shows an alert with the JSON
 * error. The activity registers its two Handlers with the SyncManager and BastonManager singletons
 * in onResume and clears them in onPause, so they are set only while the screen is in the
 * foreground. An info menu item describes the selection rule in a dialog.
 */
package cl.velvetor.velvetor.estimulaciones;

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
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class EstimulacionDiioFaltantes extends AppCompatActivity {
    private ListView lvHistorial;

    /**
     * Handles only message code 102 and passes msg.obj, cast to String, to SyncManager as the
     * error text; other codes are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(EstimulacionDiioFaltantes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0 to 3 go to the BastonManager callback in the matching case, with this activity as
     * argument. For code 1 the String in msg.obj is also printed to standard output; any other
     * code is ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(EstimulacionDiioFaltantes.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(EstimulacionDiioFaltantes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(EstimulacionDiioFaltantes.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(EstimulacionDiioFaltantes.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Login.isInMemory is false, no layout is set and nothing is loaded, so lvHistorial
        // stays null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // This call comes after lvHistorial is assigned because onPostExecute sets the adapter
            // on it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            // These fields carry the result from the background thread to onPostExecute. success
            // stays false when reading fundo_pg_id or the results array throws JSONException, and
            // errMsg then holds that exception's message.
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    array = EstimulacionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                // The adapter is built on the UI thread, only after a successful load.
                if (success) {
                    lvHistorial.setAdapter(new EstimulacionFaltantesCustomCell(EstimulacionDiioFaltantes.this, array));
                }else{
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EstimulacionDiioFaltantes.this);
                }
            }
        }.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.info:
                // Both day limits are shown minus one. With a DIAS_REVISION of 10, for instance,
                // the text reads 9 días o menos, while EstimulacionDiioFaltantesListos shows 10
                // días o más.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales que han parido hace " + (ReproduccionHelper.DIAS_REVISION - 1) + " días o menos o bien tienen una estimulación de celo hace " + (ReproduccionHelper.DIAS_ESTIMULACION - 1) + " días o menos, además de tener una revisión post-parto normal", this);
                break;
            default:
                // Items not handled here go to the superclass, and its result is returned instead
                // of true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers both handlers on every resume because onPause clears them.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing to null keeps the handlers registered only while this activity is resumed.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
