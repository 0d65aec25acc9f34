/*
 * Lists the candidates that RevisionDAO.getCandidatosFaltantes returns for the current fundo when
 * called with false, shown through RevisionDiioFaltantesCustomCell. The info menu describes them
 * as animals that calved less than 21 days ago. Setup runs only if Login.isInMemory passes. The
 * query runs in a background task, and the adapter is attached in onPostExecute on the main
 * thread. The two handlers are registered with the SyncManager and BastonManager singletons in
 * onResume and replaced by null in onPause, so they are set only between those two calls.
 */
package cl.velvetor.velvetor.revisionespp;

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
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisionDiioFaltantes extends AppCompatActivity {

    private ListView lvHistorial;
    /**
     * Handles only message code 102, passing msg.obj as a String to SyncManager.activitySyncError
     * together with this activity. Other codes are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 102:
                    SyncManager.getInstance().activitySyncError(RevisionDiioFaltantes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Forwards codes 0, 2 and 3 to BastonManager's activityConnectionSuccessful,
     * activityConnectionInterrupted and activityConnectionFailed. Code 1 calls activityMessageRead
     * and prints msg.obj as a String. Other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(RevisionDiioFaltantes.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(RevisionDiioFaltantes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(RevisionDiioFaltantes.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(RevisionDiioFaltantes.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, no layout is set, lvHistorial stays null and no load is started.
        if (Login.isInMemory(this)) {

            setContentView(R.layout.activity_historial);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            // Started after lvHistorial is assigned, because onPostExecute sets the adapter on it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        // success, array and errMsg are fields of the task, so values written in doInBackground
        // are read later by onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            boolean success = false;
            JSONArray array;
            String errMsg;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Aplicaciones.jsonFundo must already hold fundo_pg_id, or getInt throws and
                    // the error alert is shown. The false argument is the only difference from
                    // RevisionDiioFaltantesListos, which passes true.
                    JSONObject jsonCandidatos = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), false);
                    array = jsonCandidatos.getJSONArray("results");
                    // Set only after both reads succeed, so a result without a results key also
                    // counts as a failure.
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
                    // A new adapter is built for each completed load.
                    lvHistorial.setAdapter(new RevisionDiioFaltantesCustomCell(RevisionDiioFaltantes.this, array));
                } else {
                    // The alert carries the JSONException message after the method name.
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, RevisionDiioFaltantes.this);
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

            // The Up arrow closes this screen.
            case android.R.id.home:
                finish();
                break;

            case R.id.info:
                // The info item only shows a fixed description; it does not reload anything.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales paridos hace menos de 21 días", this);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, so the managers' messages reach whichever screen last
        // resumed.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes null in place of the handlers set in onResume, pairing each call there.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
