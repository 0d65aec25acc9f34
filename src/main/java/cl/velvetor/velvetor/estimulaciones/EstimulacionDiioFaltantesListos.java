/*
 * Lists, under the title A Estimular, the animals that
 * EstimulacionDAO.getCandidatosFaltantesListos returns for the fundo_pg_id in
 * Aplicaciones.jsonFundo, using EstimulacionFaltantesCustomCell rows in a portrait ListView. The
 * list is read once on an AsyncTask started from onCreate. On success onPostExecute attaches the
 * adapter; otherwise it shows an alert with the JSONException message. The activity's sync and
 * reader Handlers are registered with SyncManager and BastonManager in onResume and reset to null
 * in onPause, so events reach this screen only while it is resumed.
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

public class EstimulacionDiioFaltantesListos extends AppCompatActivity {

    private ListView lvHistorial;

    /**
     * Reacts only to message code 102, handing the String in msg.obj to
     * SyncManager.activitySyncError; all other codes fall through silently.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(EstimulacionDiioFaltantesListos.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Each of codes 0 to 3 calls one BastonManager method with this activity. Code 1 also prints
     * the String carried in msg.obj, and unknown codes do nothing.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(EstimulacionDiioFaltantesListos.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(EstimulacionDiioFaltantesListos.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(EstimulacionDiioFaltantesListos.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(EstimulacionDiioFaltantesListos.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory fails, the activity gets no layout, no title and no data load.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // The title is set before the load starts and stays fixed; this screen does not show a
            // row count.
            setTitle("A Estimular");
            // This call needs lvHistorial assigned first, since onPostExecute sets the adapter on
            // it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            // These fields pass the outcome from doInBackground to onPostExecute. A JSONException
            // from fundo_pg_id or from the results key leaves success false and stores the message
            // in errMsg.
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    array = EstimulacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                // The adapter is set only on success; on failure the list stays empty and an alert
                // names the method and error.
                if (success) {
                    lvHistorial.setAdapter(new EstimulacionFaltantesCustomCell(EstimulacionDiioFaltantesListos.this, array));
                }else{
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EstimulacionDiioFaltantesListos.this);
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
                // The day limits are shown as they are, without subtracting one. With a
                // DIAS_ESTIMULACION of 20, for instance, the text says 20 días o más, where
                // EstimulacionDiioFaltantes would say 19 días o menos.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales que han parido hace " + ReproduccionHelper.DIAS_REVISION + " días o más, tienen una revisión post-parto con estado normal y no han tenido una estimulación de celo hace " + ReproduccionHelper.DIAS_ESTIMULACION + " días o más", this);
                break;
            default:
                // Any other item is passed to the superclass, and its answer is returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both handlers are registered again on each resume, matching the clear in onPause.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resetting both slots to null means this activity's handlers are registered only between
        // onResume and onPause.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
