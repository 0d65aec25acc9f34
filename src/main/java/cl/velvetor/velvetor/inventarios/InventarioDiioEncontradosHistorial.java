/*
 * Screen that lists the animals recorded for the currently selected inventory. It lets the user
 * re-sort the list and remove a record with a long press. The inventory comes from the static
 * Inventarios.jsonInventario, and whether removal is allowed comes from Inventarios.isEditing, so
 * Inventarios must set both before starting this screen. Loading runs in an AsyncTask that hands
 * the rows to InventarioDiioEncontradosCustomCell. Sync and reader messages reach the two Handlers
 * only between onResume and onPause.
 */
package cl.velvetor.velvetor.inventarios;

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
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventarioDiioEncontradosHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    private ListView lvHistorial;
    /**
     * Sort keys passed to the DAO. The dialog index and the which argument of getCandidatos both
     * index this array, so 0 means "DIIO" and 1 means "Ingreso".
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no login is held in memory, the layout is never set and lvHistorial stays null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);
            // The first load uses index 1, so the list opens sorted by "Ingreso".
            getCandidatos(1);
        }
    }

    /**
     * Reads on a background thread and swaps the adapter on the UI thread. If the lookup throws,
     * an empty array is handed to the adapter.
     */
    private void getCandidatos(final int which) {
        new AsyncTask<Void, Void, Void>() {

            JSONArray array;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // For example, with which = 0 and inventario_sqlite_id 7, the DAO is asked for
                    // inventory 7 ordered by "DIIO", and its "results" array becomes the rows.
                    array = InventarioGanadoDAO.getInventarioGanado(Inventarios.jsonInventario.getInt("inventario_sqlite_id"),
                            items[which]).getJSONArray("results");
                } catch (JSONException e) {
                    e.printStackTrace();
                    array = new JSONArray();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the UI thread, so replacing the adapter here is allowed. A fresh adapter
                // is built on every reload instead of updating the old one.
                lvHistorial.setAdapter(new InventarioDiioEncontradosCustomCell(InventarioDiioEncontradosHistorial.this, array));
            }
        }.execute();
    }

    private void ordenarPor() {
        // The tapped index goes straight to getCandidatos, so the order of items must match the
        // order the dialog shows.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvHistorial:
                // isEditing is true when the chosen inventory's estado is "Completo", so records
                // of a completed inventory cannot be removed here.
                if (Inventarios.isEditing) {
                    ShowAlert.showAlert("Eliminar", "Permiso denegado", InventarioDiioEncontradosHistorial.this);
                } else {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el DIIO seleccionado?",
                            InventarioDiioEncontradosHistorial.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the BUTTON_NEGATIVE result triggers the removal. Any
                                    // other button leaves the record untouched.
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        try {
                                            // Returns the same JSONObject the adapter holds, so
                                            // the put below also changes the row data in memory
                                            // before it is written.
                                            JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                            // The record is not deleted. It is written back with
                                            // isactive set to "N".
                                            json.put("isactive", "N");
                                            InventarioGanadoDAO.putInventarioGanado(json, true);
                                            // After a removal the list is always reloaded with the
                                            // "Ingreso" order, whatever order the user picked
                                            // before.
                                            getCandidatos(1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
                break;
        }
        // Returning true consumes the long press, including for views whose id matches no case.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int id = item.getItemId();
        switch (id) {
            // The action_settings item of menu_areteos opens the sort dialog here instead of a
            // settings screen.
            case R.id.action_settings:
                ordenarPor();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers both handlers on resume, and onPause sets them back to null, so messages are
        // delivered here only while this screen is resumed.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Only code 102 is handled. Its obj must be a String, because the cast throws
                // otherwise.
                case 102:
                    SyncManager.getInstance().activitySyncError(InventarioDiioEncontradosHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 0 to 3 each forward to the matching BastonManager callback for this
                // activity. Other codes are ignored.
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InventarioDiioEncontradosHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(InventarioDiioEncontradosHistorial.this);
                    // On code 1, the obj must be a String. It is only printed to standard output
                    // and does not change the list.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InventarioDiioEncontradosHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InventarioDiioEncontradosHistorial.this);
                    break;
            }
        }
    };
}
