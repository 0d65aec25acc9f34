/*
 * Shows the menu for one inventory, which is held in the shared static Inventarios.jsonInventario.
 * It is a two-row list: the first row opens the DIIO scanning screen and the second completes the
 * inventory. Completing marks the record "Completo" and saves it. It then checks every animal
 * registered on the current fundo (Aplicaciones.jsonFundo) against the animals entered as
 * "Ingreso" in this inventory, and stores a lost-animal record for each one not found. Finally it
 * sets Inventarios.isEditing, which the scanning screen reads. While in the foreground the
 * activity gives its two handlers to the SyncManager and BastonManager singletons, and it takes
 * them back on pause.
 */
package cl.velvetor.velvetor.inventarios;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoPerdidoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventario extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Row labels; onItemClick relies on their order, with position 0 for the scanning screen and
     * position 1 for completing.
     */
    private static final String[] items = {"Animales", "Completar"};
    private ListView lvTipo;
    private TextView tvId;

    /**
     * This handler is built as a field, so it binds to the looper of the thread creating the
     * activity, which is the main thread, and its callbacks may touch views. Only message code 102
     * is handled: it passes the string in msg.obj to SyncManager's error handling for this
     * activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Inventario.this, (String) msg.obj);
                    break;
            }
        }
    };
    /**
     * Forwards the reader's message codes 0 to 3 to the matching BastonManager callbacks. On code
     * 1 the read string is only printed, because this menu screen does not select animals.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Inventario.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Inventario.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Inventario.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Inventario.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false the layout is never set and no view is loaded.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_inventario);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        lvTipo = (ListView) findViewById(R.id.lvTipo);
        lvTipo.setOnItemClickListener(this);

        tvId = (TextView) findViewById(R.id.tvId);
        // The title uses the server id when it is non-zero and the estado text otherwise. For
        // example, id 15 gives "Inventario 15", and id 0 with estado Completo gives "Inventario
        // Completo".
        try {
            if (Inventarios.jsonInventario.getInt("inventario_pg_id") != 0) {
                tvId.setText("Inventario " + Integer.toString(Inventarios.jsonInventario.getInt("inventario_pg_id")));
            } else {
                tvId.setText("Inventario " + Inventarios.jsonInventario.getString("estado"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lvTipo.setAdapter(new InventarioCustomCell(this, items));
    }

    private void completarInventario() {
        try {
            // An inventory that is already complete stops here. A missing estado key is only
            // logged, and the confirmation is still asked.
            if (Inventarios.jsonInventario.getString("estado").equals("Completo")) {
                ShowAlert.showAlert("Información", "El inventario ya se encuentra completo", this);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ShowAlert.askYesNo("Completar", "¿Está seguro de completar el inventario?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -2 is the value of DialogInterface.BUTTON_NEGATIVE, so the completion runs only
                // when that button of the askYesNo dialog is pressed.
                if (which == -2) {
                    try {

                        // The estado change is saved before any lost-animal record is written. A
                        // JSONException in a later step skips the remaining writes, but this save
                        // has already happened.
                        Inventarios.jsonInventario.put("estado", "Completo");
                        InventarioDAO.putInventario(Inventarios.jsonInventario, true);

                        // Sacar lista con todos los animales ingresado al inventario
                        JSONObject inventarioGanado = InventarioGanadoDAO.getInventarioGanado(Inventarios.jsonInventario.getInt("inventario_sqlite_id"), "Ingreso");
                        JSONArray ganado_inventario = inventarioGanado.getJSONArray("results");
                        // Sacar lista con todos los animales registrados en el fundo
                        JSONObject ganadoFundo = GanadoDAO.getGanadoFundo(Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                        JSONArray ganado_fundo = ganadoFundo.getJSONArray("results");
                        // Recorrer todos los animales del fundo
                        boolean exists;
                        // This is a nested scan by ganado_sqlite_id, costing fundo size times
                        // inventory size comparisons. With fundo animals 1, 2 and 3 and inventory
                        // animals 1 and 3, only animal 2 gets a lost record.
                        for (int i = 0; i < ganado_fundo.length(); i++) {
                            exists = false;
                            for (int j = 0; j < ganado_inventario.length(); j++) {
                                // Comprobar si el animal se encuentra en el inventario
                                if (ganado_fundo.getJSONObject(i).getInt("ganado_sqlite_id") == ganado_inventario.getJSONObject(j).getInt("ganado_sqlite_id")) {
                                    // Encontrado
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                // Ganado perdido
                                JSONObject json = new JSONObject();
                                json.put("isactive", "Y");
                                json.put("ganado_sqlite_id", ganado_fundo.getJSONObject(i).getInt("ganado_sqlite_id"));
                                json.put("inventario_sqlite_id", Inventarios.jsonInventario.getInt("inventario_sqlite_id"));
                                InventarioGanadoPerdidoDAO.postInventarioGanadoPerdido(json, true);
                            }
                        }

                        InventarioDAO.completarInventario(Inventarios.jsonInventario.getInt("inventario_sqlite_id"));

                        ShowAlert.showAlert("Información", "Inventario completado", Inventario.this);
                        // With this flag set, the scanning screen hides its add and close buttons
                        // and lists the stored lost records instead of computing the missing
                        // animals.
                        Inventarios.isEditing = true;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the lvTipo list registers this listener; any other id falls through with no action.
        switch (parent.getId()) {
            case R.id.lvTipo:
                switch (position) {
                    case 0:
                        startActivity(new Intent(Inventario.this, InventarioDiio.class));
                        break;
                    case 1:
                        completarInventario();
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android pauses the old activity before resuming the next one, so clearing the handlers
        // in onPause never wipes those the next screen sets in its onResume.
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
