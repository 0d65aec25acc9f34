/*
 * Shows the animal entries recorded for the transfer held in Traslados.jsonTraslado, which are
 * read through TrasladoGanadoDAO by its traslado_sqlite_id, and lets the user re-sort them or mark
 * them inactive. Traslados sets the transfer object and the Traslados.isEditing lock as static
 * state before this screen is used, so both must already be in place. The SyncManager and
 * BastonManager handlers are attached only while the activity is in the foreground.
 */
package cl.velvetor.velvetor.traslados;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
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
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrasladoDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener{

    /**
     * These are the sort keys passed to TrasladoGanadoDAO.getTrasladoGanado and also the labels of
     * the sort dialog. A dialog choice index maps straight to this array, so the order matters,
     * and index 1 is the default order used on load and after a delete.
     */
    private static final String[] items = {"DIIO","Ingreso"};
    private ListView lvHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Login.isInMemory returns false, no layout is set and the list is never loaded.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            try {
                // Rows come back wrapped in an object under "results". A missing key or id throws
                // JSONException, which is only logged, so the list stays without an adapter.
                JSONArray array = TrasladoGanadoDAO.getTrasladoGanado(Traslados.jsonTraslado.getInt("traslado_sqlite_id"),items[1]).getJSONArray("results");
                lvHistorial.setAdapter(new TrasladoDiioCustomCell(this, array));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Re-sorts by querying the DAO again with the chosen key and building a new adapter, instead
     * of sorting in place; for example, which 0 gives items[0], "DIIO".
     */
    private void ordenarPor(){
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONArray array = TrasladoGanadoDAO.getTrasladoGanado(Traslados.jsonTraslado.getInt("traslado_sqlite_id"),items[which]).getJSONArray("results");
                    lvHistorial.setAdapter(new TrasladoDiioCustomCell(TrasladoDiioHistorial.this, array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch(vId) {
            case R.id.lvHistorial:
                // Traslados sets isEditing when the opened transfer's estado is "Completo", so
                // entries of such a transfer can't be removed here.
                if (Traslados.isEditing) {
                    ShowAlert.showAlert("Eliminar", "Permiso denegado", this);
                } else {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el DIIO seleccionado?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs only when the dialog reports BUTTON_NEGATIVE, so it
                            // follows whichever button ShowAlert.askYesNo binds to that constant.
                            if (which == dialog.BUTTON_NEGATIVE) {
                                try {
                                    // The row is the adapter's own JSONObject. Setting isactive to
                                    // "N" marks the record inactive rather than removing it, and
                                    // putTrasladoGanado writes that change back.
                                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                    json.put("isactive", "N");
                                    TrasladoGanadoDAO.putTrasladoGanado(json, true);

                                    // Reloading always uses items[1], so any sort chosen through
                                    // the menu is reset after each delete.
                                    JSONArray array = TrasladoGanadoDAO.getTrasladoGanado(Traslados.jsonTraslado.getInt("traslado_sqlite_id"), items[1]).getJSONArray("results");
                                    lvHistorial.setAdapter(new TrasladoDiioCustomCell(TrasladoDiioHistorial.this, array));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                ordenarPor();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
        return true;
    }

    /**
     * Forwards only what == 102 to SyncManager, with msg.obj as the error text; other codes are
     * ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(TrasladoDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are registered on resume and cleared on pause, so the managers deliver messages
        // only to the activity currently on screen.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

    /**
     * Maps codes 0 to 3 from BastonManager onto the matching activity callbacks. For code 1,
     * msg.obj carries a String that is only printed here.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(TrasladoDiioHistorial.this);
                    break;
                // message read
                case 1:
                    BastonManager.getInstance().activityMessageRead(TrasladoDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(TrasladoDiioHistorial.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(TrasladoDiioHistorial.this);
                    break;
            }
        }
    };
}
