/*
 * Works like InseminacionDiioFaltantes under the title A cubrir, but fills the list from
 * InseminacionDAO.getCandidatosFaltantesListos for the current fundo. onCreate sets up the list
 * only after Login.isInMemory returns true. A background task then fetches the results array and,
 * back on the UI thread, binds it through InseminacionDiioFaltantesCustomCell or shows an alert
 * with the JSON error. onResume attaches this activity's sync and baston handlers to the two
 * singleton managers and onPause detaches them, so events reach it only while it is in the
 * foreground.
 */
package cl.velvetor.velvetor.inseminaciones;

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
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class InseminacionDiioFaltantesListos extends AppCompatActivity {

    private ListView lvHistorial;

    /**
     * Field-initialized on the main thread, so it runs there. It acts only on code 102, passing
     * the message text to SyncManager to report.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(InseminacionDiioFaltantesListos.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Passes connection events 0 to 3 back to BastonManager with this activity; other codes fall
     * through.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connected
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InseminacionDiioFaltantesListos.this);
                    break;
                // data read
                case 1:
                    BastonManager.getInstance().activityMessageRead(InseminacionDiioFaltantesListos.this);
                    // The value read is printed and not used further on this screen.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // connection lost
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InseminacionDiioFaltantesListos.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InseminacionDiioFaltantesListos.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup is skipped when this is false, leaving the activity without a layout or data.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Sets the title that tells this screen apart from InseminacionDiioFaltantes, which
            // uses the same activity_historial layout.
            setTitle("A cubrir");

            getCandidatos();
        }
    }

    private void getCandidatos() {
        // The task's fields pass the outcome from doInBackground, which runs off the UI thread, to
        // onPostExecute, which runs on it; the ListView is only touched in the latter.
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            String errMsg;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Any JSONException here, whether from fundo_pg_id or from results, leaves
                    // success false and keeps its message for the alert.
                    array = InseminacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    // Reuses the Faltantes row adapter, so rows show the same parto and revisión
                    // fields as that screen.
                    lvHistorial.setAdapter(new InseminacionDiioFaltantesCustomCell(InseminacionDiioFaltantesListos.this, array));
                }
                else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, InseminacionDiioFaltantesListos.this);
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
                // This text uses DIAS_REVISION as is, with o más, while InseminacionDiioFaltantes
                // uses DIAS_REVISION minus 1 with o menos. With a value of 30, the two texts would
                // read 30 días o más and 29 días o menos.
                ShowAlert.showAlert("Información", "Esta ventana despliega todos los animales que han parido hace " + ReproduccionHelper.DIAS_REVISION + " días o más y que tienen una revisión post-parto con estado normal", this);
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each manager holds only one handler, so the screen in front claims it here and onPause
        // releases it with null.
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
