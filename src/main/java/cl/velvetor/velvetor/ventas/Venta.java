/*
 * Shows the menu for one sale held in the static Ventas.jsonVenta, with three entries:
 * information, animals, and a third that completes or reopens the sale depending on the static
 * Ventas.isEditing flag. Completing sets the sale to Completo, marks its Ingreso animals inactive
 * through GanadoDAO and calls VentaDAO.completarVenta. Reopening, allowed only for the
 * Administrador role, sets the sale back to En Proceso and reactivates those animals. Both steps
 * ask for confirmation first and then swap the list adapter so the third entry's label matches the
 * new state. While in the foreground, the activity registers handlers that route sync errors and
 * baston events to their managers.
 */
package cl.velvetor.velvetor.ventas;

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
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static cl.velvetor.velvetor.login.Login.jsonUsuario;
import static cl.velvetor.velvetor.ventas.Ventas.isEditing;
import static cl.velvetor.velvetor.ventas.Ventas.jsonVenta;

public class Venta extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView lvTipo;
    private TextView tvId;


    /**
     * Row labels for each state. Index 2 is the entry that onItemClick treats as complete or
     * reopen, so the order must match the switch there.
     */
    private final String[] itemsEnProceso = new String[] {
            "Información",
            "Animales",
            "Completar"
    };
    private final String[] itemsCompleto = new String[] {
            "Información", "Animales", "Deshacer Completar"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout, orientation lock and list are set up only when Login.isInMemory returns
        // true; otherwise the activity has no content view.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_venta);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();

        }
    }

    private void cargarInterfaz() {
        lvTipo = (ListView)findViewById(R.id.lvTipo);
        lvTipo.setOnItemClickListener(this);
        tvId = (TextView) findViewById(R.id.tvId);

        // optInt yields 0 when venta_pg_id is missing or zero. A sale with id 15 therefore shows
        // "Venta 15", while one without an id shows its estado, for example "Venta En Proceso".
        if(jsonVenta.optInt("venta_pg_id") != 0)
            tvId.setText("Venta " + Integer.toString(jsonVenta.optInt("venta_pg_id")));
        else
            tvId.setText("Venta " + jsonVenta.optString("estado"));
        // isEditing being true means the sale is already complete, so the list offers Deshacer
        // Completar.
        if(isEditing)
            setupVentaCompleto();
        else
            setupVentaEnProceso();
    }

    private void setupVentaEnProceso() {
        lvTipo.setAdapter(new VentaEnProcesoCustomCell(this, itemsEnProceso));
    }
    private void setupVentaCompleto() {
        lvTipo.setAdapter(new VentaCompletoCustomCell(this, itemsCompleto));
    }
    private void deshacerVenta() {
        ShowAlert.askYesNo("Deshacer Completar", "¿Está seguro de abrir nuevamente la venta?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only BUTTON_NEGATIVE from the confirmation dialog proceeds; any other button
                // leaves the sale untouched.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    try {
                        // Only animals linked to this sale with type "Ingreso" are set active
                        // again. They are read first; then the sale state, the flag and the
                        // animals are changed before the list is swapped.
                        JSONObject[] ganados = ganadosDeVenta(jsonVenta.getInt("venta_sqlite_id"), "Y");

                        jsonVenta.put("estado", "En Proceso");
                        VentaDAO.putVenta(jsonVenta, true);
                        // Clearing the shared flag sends the next tap on entry 2 down the
                        // completing path, matching the adapter set below.
                        isEditing = false;
                        for(JSONObject jsonGanado : ganados)
                            GanadoDAO.putGanado(jsonGanado, true);

                        setupVentaEnProceso();
                        ShowAlert.showAlert("Información", "La venta se ha abierto", Venta.this);
                    } catch(JSONException e) {
                        e.printStackTrace();
                        ShowAlert.showAlert("Error", "No se pudo abrir la venta", Venta.this);
                    }
                }
            }
        });
    }
    /**
     * The sale's "Ingreso" animals, each with isactive set but not yet saved. Reading them all
     * first lets a missing key stop completing or reopening before anything is written; an animal
     * that GanadoDAO.getGanado cannot read comes back empty and throws here.
     */
    private static JSONObject[] ganadosDeVenta(int ventaId, String isactive) throws JSONException {
        JSONArray animales = VentaGanadoDAO.getVentaGanado(ventaId, "Ingreso").getJSONArray("results");
        // The array is sized to the link count, so a sale with no Ingreso animals yields an empty
        // array and the callers change only the sale.
        JSONObject[] ganados = new JSONObject[animales.length()];
        for(int i = 0 ; i < animales.length() ; i++) {
            // Each link row supplies ganado_sqlite_id, which is used to load the full animal
            // record.
            ganados[i] = GanadoDAO.getGanado(animales.getJSONObject(i).getInt("ganado_sqlite_id"));
            ganados[i].getInt("ganado_sqlite_id");
            // Callers pass "Y" to reactivate or "N" to deactivate.
            ganados[i].put("isactive", isactive);
        }
        return ganados;
    }

    private void completarVenta() {
        ShowAlert.askYesNo("Completar", "¿Está seguro de completar la venta?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    try {
                        // Animals linked with type "Ingreso" are read first. They are marked
                        // inactive before VentaDAO.completarVenta runs on the same venta_sqlite_id.
                        int ventaId = jsonVenta.getInt("venta_sqlite_id");
                        JSONObject[] ganados = ganadosDeVenta(ventaId, "N");

                        jsonVenta.put("estado", "Completo");
                        VentaDAO.putVenta(jsonVenta, true);
                        // Setting the shared flag before swapping the adapter makes entry 2 lead
                        // to the reopen path from now on.
                        isEditing = true;
                        for(JSONObject jsonGanado : ganados)
                            GanadoDAO.putGanado(jsonGanado, true);

                        // This runs after the sale and its animals are saved, as the last data
                        // step before the list is rebuilt.
                        VentaDAO.completarVenta(ventaId);
                        setupVentaCompleto();
                        ShowAlert.showAlert("Información", "Venta completada", Venta.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ShowAlert.showAlert("Error", "No se pudo completar la venta", Venta.this);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from lvTipo are handled, and position follows the order of itemsEnProceso
        // and itemsCompleto.
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvTipo: {
                switch(position) {
                    case 0: {
                        startActivity(new Intent(this, VentaInformacion.class));
                    } break;
                    case 1: {
                        startActivity(new Intent(this, VentaDiio.class));
                    } break;
                    case 2: {
                        if (isEditing) {
                            try {
                                // A jsonUsuario without rol throws, and the exception message is
                                // shown in the alert instead of reopening.
                                if (jsonUsuario.getString("rol").equals("Administrador"))
                                    deshacerVenta();
                                else
                                    ShowAlert.showAlert("Error", "Permiso denegado", this);
                            } catch (JSONException e) {
                                ShowAlert.showAlert("Error", e.getMessage(), this);
                                e.printStackTrace();
                            }
                        } else {
                            completarVenta();
                        }
                    } break;
                }
            } break;
            default: break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home: {
                // The action bar's up arrow simply finishes this activity.
                finish();
            } return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives messages from SyncManager while this activity is resumed. Only what 102 is handled,
     * with msg.obj cast to a String holding the error text.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102: {
                    SyncManager.getInstance().activitySyncError(Venta.this, (String)msg.obj);
                } break;
            }
        }
    };
    /**
     * Forwards each baston event to BastonManager along with this activity; codes not in the
     * switch are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connected
                case 0: {
                    BastonManager.getInstance().activityConnectionSuccessful(Venta.this);
                } break;
                // connection failed
                case 3: {
                    BastonManager.getInstance().activityConnectionFailed(Venta.this);
                } break;
                // connection interrupted
                case 2: {
                    BastonManager.getInstance().activityConnectionInterrupted(Venta.this);
                } break;
                // tag read
                case 1: {
                    BastonManager.getInstance().activityMessageRead(Venta.this);
                    // For a tag read, msg.obj carries the tag id as a String, which is only
                    // printed here.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                } break;
            }
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume and passing null on pause ties message delivery from the shared
        // managers to the time this activity is in the foreground.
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
