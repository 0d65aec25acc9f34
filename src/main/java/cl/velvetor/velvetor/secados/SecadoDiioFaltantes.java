/*
 * Lists the animals that the screen's own info text describes as in milk with more than
 * ReproduccionHelper.DIAS_SECADO days left before calving, as returned for the current farm by
 * SecadoDAO.getCandidatosFaltantes. onCreate checks Login.isInMemory, prepares the list and calls
 * getCandidatos. That method reads the DAO off the UI thread, then back on the UI thread either
 * binds the results through SecadoDiioFaltantesCustomCell or shows an error alert. The two handler
 * fields are registered with SyncManager and BastonManager in onResume and cleared in onPause.
 */
package cl.velvetor.velvetor.secados;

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
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class SecadoDiioFaltantes extends AppCompatActivity {
    private ListView lvHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When no login is in memory, onCreate stops here: no layout is set and nothing is loaded.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Must be assigned before getCandidatos runs, because onPostExecute sets the adapter
            // on it.
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            getCandidatos();
        }
    }

    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {
            // These fields are written in doInBackground and read in onPostExecute. AsyncTask runs
            // onPostExecute on the UI thread after doInBackground returns, so no other
            // synchronization is used.
            boolean success = false;
            String errMsg;
            JSONArray array;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The farm id comes from the static Aplicaciones.jsonFundo. A missing
                    // fundo_pg_id, or a result without a results array, raises JSONException,
                    // leaves success false and ends in the error alert with the exception text.
                    array = SecadoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    // The adapter wraps the fetched array directly; this screen keeps no other
                    // reference to it.
                    lvHistorial.setAdapter(new SecadoDiioFaltantesCustomCell(SecadoDiioFaltantes.this, array));
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, SecadoDiioFaltantes.this);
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
            case R.id.info:
                // The info text states the threshold in days from ReproduccionHelper.DIAS_SECADO,
                // so it follows that constant.
                ShowAlert.showAlert("Información", "Esta ventana despliega los animales en leche con más de " + ReproduccionHelper.DIAS_SECADO + " días a parir", this);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 102 is acted on; the error text in msg.obj is passed to SyncManager
            // together with this activity, and any other code is ignored.
            switch(msg.what) {
                // sync error, message text in msg.obj
                case 102:
                    SyncManager.getInstance().activitySyncError(SecadoDiioFaltantes.this, (String)msg.obj);
                    break;
            }
        }
    };

    // 0: connected, 1: data read, 2: connection interrupted, 3: connection failed
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each reader state is forwarded to BastonManager with this activity as context; on a
            // read, the value in msg.obj is only printed to standard output.
            switch(msg.what) {
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(SecadoDiioFaltantes.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(SecadoDiioFaltantes.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(SecadoDiioFaltantes.this);
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(SecadoDiioFaltantes.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onPause means the managers hold this activity's
        // handlers only while it is resumed. The same field instances are registered again on each
        // resume.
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
