/*
 * Shows the fundo's candidate animals that still lack a pre-parto, as a list built by
 * PrePartoDiioFaltantesCustomCell. The list is loaded in the background when the activity is
 * created, sorted by the first entry of items. The menu's action_settings item opens a chooser
 * that reloads the list with the chosen sort label. Sync and baston handlers are attached only
 * while the activity is resumed. Baston readings are printed but do not change the list.
 */
package cl.velvetor.velvetor.preparto;

import android.content.DialogInterface;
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
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class PrePartoDiioFaltantes extends AppCompatActivity {

    private ListView lvHistorial;

    /**
     * Each label serves both as the chooser text and as the sort argument passed to
     * PrePartoDAO.getCandidatosFaltantes. Index 0 ("DIIO") is the default order.
     */
    private final String items[] = { "DIIO", "Días gestación" };

    /**
     * Only code 102 is handled, with msg.obj as the error String.
     */
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 102:
                    SyncManager.getInstance().activitySyncError(PrePartoDiioFaltantes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Connection codes are passed back to BastonManager. For code 1, the eid is only printed;
     * nothing is looked up on this screen.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    BastonManager.getInstance().activityConnectionSuccessful(PrePartoDiioFaltantes.this);
                    break;
                }
                case 3: {
                    BastonManager.getInstance().activityConnectionFailed(PrePartoDiioFaltantes.this);
                    break;
                }
                case 2: {
                    BastonManager.getInstance().activityConnectionInterrupted(PrePartoDiioFaltantes.this);
                    break;
                }
                case 1: {
                    BastonManager.getInstance().activityMessageRead(PrePartoDiioFaltantes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Login.isInMemory(this)){

            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            // Initial load uses index 0, so the first list is ordered by "DIIO".
            getCandidatos(0);
        }
    }

    /**
     * which indexes items and must be 0 or 1. Each successful call replaces the list adapter with
     * a new one. On failure, an alert is shown and the current list stays.
     */
    private void getCandidatos(final int which){
        new AsyncTask<Void, Void, Void>(){

            JSONArray array;
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    array = PrePartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), items[which])
                            .getJSONArray("results");
                    success = true;
                } catch (JSONException e) { errMsg = e.getMessage(); e.printStackTrace(); }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success){
                    lvHistorial.setAdapter(new PrePartoDiioFaltantesCustomCell(PrePartoDiioFaltantes.this, array));
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, PrePartoDiioFaltantes.this);
                }
            }
        }.execute();
    }

    /**
     * The index picked in the chooser goes straight to getCandidatos, so the chooser and the sort
     * labels share one array and one order.
     */
    private void ordenarPor(){
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) { getCandidatos(which); }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The handled items return true. Anything else falls through to the superclass result.
        boolean toReturn = true;

        // Handle item selection
        switch (item.getItemId()) {
            // This entry comes from menu_areteos, which onCreateOptionsMenu inflates.
            case R.id.action_settings:{
                ordenarPor();
                break;
            }
            case android.R.id.home:{
                finish();
                break;
            }
            default:{
                toReturn = super.onOptionsItemSelected(item);
            }
        }

        return toReturn;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quita los handlers de esta actividad mientras no está visible
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
