/*
 * Lists the records PartoDAO.getCandidatosFaltantes returns for the current farm, loaded on a
 * background thread and shown through PartoFaltantesCustomCell. The farm id is read from
 * Aplicaciones.jsonFundo. While the activity is in front, it registers two handlers with the
 * SyncManager and BastonManager singletons, so sync errors and BastonManager connection events
 * reach this screen. onPause clears both handlers again.
 */
package cl.velvetor.velvetor.partos;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class PartoFaltantes extends AppCompatActivity {

    private ListView lvHistorial;

    /**
     * Only what 102 is handled, passing the message's String obj to activitySyncError; other codes
     * are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(PartoFaltantes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes map as follows: 0 is connected, 1 is a read, 2 is interrupted and 3 is failed. Each
     * hands this activity to the matching BastonManager callback. For a read, the String obj is
     * only printed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    BastonManager.getInstance().activityMessageRead(PartoFaltantes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(PartoFaltantes.this);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(PartoFaltantes.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(PartoFaltantes.this);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false, no layout is set and nothing loads.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            getCandidatos();
        }
    }

    /**
     * The DAO query runs in doInBackground, and the ListView is touched only in onPostExecute on
     * the main thread. A JSONException, such as a missing fundo_pg_id or a result without
     * "results", leaves success false. The error message is then shown in an alert instead of a
     * list.
     */
    private void getCandidatos() {
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            // Task fields carry the result and the error text from the background thread to
            // onPostExecute.
            JSONArray array;
            String errMsg;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    array = PartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    lvHistorial.setAdapter(new PartoFaltantesCustomCell(PartoFaltantes.this, array));
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, PartoFaltantes.this);
                }
            }
        };
        asyncTask.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        int id = item.getItemId();
        // The action bar up arrow closes the screen; any other item falls through to the default
        // handling.
        switch (id){
            case android.R.id.home:
                finish();
                b = true;
                break;

            default:
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so the singletons deliver messages to whichever screen is in
        // front.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the handlers stops messages from reaching this screen while it is paused.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
