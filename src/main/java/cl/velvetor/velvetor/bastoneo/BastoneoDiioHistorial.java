/*
 * Lists the rows saved in the current bastoneo session and lets the user change the sort order or
 * mark a row inactive. getCandidatos runs the BastoneoGanadoDAO query on a background AsyncTask
 * and sets a fresh BastoneoDiioCustomCell on the list when it finishes; the sort key passed to the
 * query is chosen by an index into items. ordenarPor and onItemLongClick both end by calling
 * getCandidatos again, so the list is always rebuilt from the database rather than edited in
 * place. Like BastoneoDiio, it attaches its sync and baston handlers to the shared managers only
 * between onResume and onPause.
 */
package cl.velvetor.velvetor.bastoneo;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BastoneoGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BastoneoDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    private ListView lvHistorial;

    /**
     * Only sync errors (what == 102) are handled, shown with msg.obj as the message.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(BastoneoDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Keeps the baston connection feedback while this screen is shown; a read eid (what 1) is only
     * printed to standard output and does not change the list.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BastoneoDiioHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(BastoneoDiioHistorial.this);
                    String eid = ((String) msg.obj);
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BastoneoDiioHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BastoneoDiioHistorial.this);
                    break;
            }
        }
    };

    /**
     * Sort keys passed to the DAO; index 0 sorts by "DIIO" and index 1 by "Ingreso", and the
     * dialog in ordenarPor shows these same strings.
     */
    private static final String items[] = {"DIIO", "Ingreso"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);
            // Index 1, so the list first opens sorted by "Ingreso".
            getCandidatos(1);
        }
    }

    /**
     * The database query runs in doInBackground; array is set there and read in onPostExecute,
     * which runs on the UI thread where the adapter can be set.
     */
    private void getCandidatos(final int which) {
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    array = BastoneoGanadoDAO.getBastoneoGanado(Bastoneos.jsonBastoneos.getInt("bastoneo_sqlite_id"), items[which]).getJSONArray("results");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // On a JSON error the list is set to an empty adapter instead of keeping stale
                    // rows.
                    array = new JSONArray();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                lvHistorial.setAdapter(new BastoneoDiioCustomCell(BastoneoDiioHistorial.this, array));
            }
        }.execute();
    }

    private void ordenarPor(){
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the chosen option in items, so the dialog's entries and
                // this array must stay in the same order.
                getCandidatos(which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el DIIO seleccionado?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // The item is the adapter's own JSONObject, so setting "isactive"
                                // to "N" edits that row in memory before it is written back with
                                // putBastoneoGanado.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                json.put("isactive", "N");

                                BastoneoGanadoDAO.putBastoneoGanado(json, true);
                                // After a delete the list reloads sorted by "Ingreso", whatever
                                // order was chosen before.
                                getCandidatos(1);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        // Returning true consumes the long press, so no regular click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // The settings action in menu_areteos opens the sort dialog instead of a settings
            // screen.
            case R.id.action_settings:
                ordenarPor();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared managers get this screen's handlers on resume; onPause clears them to null,
        // so no events reach this activity while it is paused.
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
