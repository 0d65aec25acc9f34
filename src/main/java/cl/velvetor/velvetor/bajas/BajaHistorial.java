package cl.velvetor.velvetor.bajas;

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
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BajaOrgDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the bajas recorded in the current fundo (last 60 days, at most 100), with sorting. A long
 * press undoes a baja: the row is marked inactive and the animal, which Baja made inactive, is
 * made active again.
 */
public class BajaHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    /**
     * These strings are both the sort options shown to the user and the order key passed to the
     * DAO. Index 1 ("Ingreso") is the default order.
     */
    private static final String[] items = {"DIIO", "Ingreso"};
    private ListView lvHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Login.isInMemory is false, no layout is set and lvHistorial stays null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            cargarBajas(items[1]);
        }
    }

    private void cargarBajas(String orderBy) {
        try {
            JSONArray array = BajaOrgDAO.getAllBajaOrg(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), orderBy).getJSONArray("results");
            lvHistorial.setAdapter(new BajaCustomCell(this, array));
            setTitle("Historial (" + array.length() + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ordenarPor() {
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped option, so it maps straight onto items.
                cargarBajas(items[which]);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la baja seleccionada? El animal quedará activo nuevamente.", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                // The baja is marked inactive rather than removed.
                                json.put("isactive", "N");
                                BajaOrgDAO.putBajaOrg(json, true);

                                // Undo what Baja.ingresarProcedimiento did to the animal.
                                // getGanado gives an empty object when the animal is not found.
                                JSONObject jsonGanado = GanadoDAO.getGanado(json.getInt("ganado_sqlite_id"));
                                if (jsonGanado.has("ganado_sqlite_id")) {
                                    jsonGanado.put("isactive", "Y");
                                    GanadoDAO.putGanado(jsonGanado, true);
                                }

                                // The list is reloaded in "Ingreso" order, whatever order was
                                // chosen before.
                                cargarBajas(items[1]);
                            } catch (JSONException e) {
                                ShowAlert.showAlert("Error", e.getMessage(), BajaHistorial.this);
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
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
     * Registered in onResume and cleared in onPause, so only the visible screen gets sync
     * callbacks.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(BajaHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events: 0 connected, 1 message read (msg.obj is a String eid), 2 interrupted, 3
     * failed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BajaHistorial.this);
                    break;
                // message read: the eid is only printed and is not looked up.
                case 1:
                    BastonManager.getInstance().activityMessageRead(BajaHistorial.this);
                    System.out.println((String) msg.obj);
                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BajaHistorial.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BajaHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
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
