/*
 * Lists the candidates that RevisionDAO.getCandidatosFaltantes returns for the current fundo when
 * called with true, through RevisionDiioFaltantesCustomCell. The info menu describes them as
 * animals that calved more than 21 days ago. The screen is built only when Login.isInMemory
 * passes. The DAO read runs on a background task, and the adapter is attached after the task
 * returns to the main thread. Sync and reader handlers are handed to the manager singletons in
 * onResume and replaced by null in onPause.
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

public class RevisionDiioFaltantesListos extends AppCompatActivity {

    private ListView lvHistorial;
    /**
     * Only code 102 is acted on: msg.obj, cast to String, goes to SyncManager.activitySyncError
     * with this activity. Other codes fall through.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 102:
                    SyncManager.getInstance().activitySyncError(RevisionDiioFaltantesListos.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0, 2 and 3 call back into BastonManager with this activity. Code 1 also calls
     * activityMessageRead and prints msg.obj as a String; nothing else uses it here.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(RevisionDiioFaltantesListos.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(RevisionDiioFaltantesListos.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(RevisionDiioFaltantesListos.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(RevisionDiioFaltantesListos.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the check fails, nothing below runs: there is no layout and no load, and lvHistorial
        // remains null.
        if (Login.isInMemory(this)) {

            setContentView(R.layout.activity_historial);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            // Must follow the lvHistorial assignment, since the task's completion sets the adapter
            // on it.
            getCandidatos();
        }
    }

    private void getCandidatos() {
        // The task's own fields carry the outcome from the background step to onPostExecute.
        new AsyncTask<Void, Void, Void>() {

            boolean success = false;
            JSONArray array;
            String errMsg;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Needs fundo_pg_id in Aplicaciones.jsonFundo, otherwise getInt throws and the
                    // error path runs. Passing true is what separates this list from
                    // RevisionDiioFaltantes.
                    JSONObject jsonCandidatos = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), true);
                    array = jsonCandidatos.getJSONArray("results");
                    // Reached only when the DAO result also contains results, so a missing key
                    // leaves success false.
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
                    // The same row adapter as RevisionDiioFaltantes, over this query's array.
                    lvHistorial.setAdapter(new RevisionDiioFaltantesCustomCell(RevisionDiioFaltantesListos.this, array));
                } else {
                    // Shows the exception text prefixed with the method name.
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, RevisionDiioFaltantesListos.this);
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

            // Up closes the activity.
            case android.R.id.home:
                finish();
                break;

            case R.id.info:
                // Shows a fixed description only; the list is not reloaded.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales paridos hace mas de 21 días", this);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Installed each time the screen returns to the front.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces both handlers with null, matching the calls in onResume.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
