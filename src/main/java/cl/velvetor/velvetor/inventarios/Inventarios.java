/*
 * Screen that lists the inventories of the fundo held in Aplicaciones.jsonFundo. From it the user
 * can create an inventory, open one, or cancel one. Opening an inventory stores the chosen record
 * and a completion flag in two static fields, which the history screens read afterwards. The list
 * is reloaded from InventarioDAO on every onStart and after each create or cancel. Creation is
 * refused while the fundo already has an inventory "En Proceso", and inventories whose estado is
 * "Completo" cannot be cancelled.
 */
package cl.velvetor.velvetor.inventarios;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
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
import cl.velvetor.velvetor.sqlite.InventarioDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inventarios extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Shared across activities. It holds the JSONObject taken from the adapter when a row is
     * tapped, so the history screens read "inventario_sqlite_id" from it.
     */
    public static JSONObject jsonInventario;
    /**
     * True exactly when the tapped inventory's estado equals "Completo". It is set on each row tap
     * and read by the history screens.
     */
    public static boolean isEditing;
    private TextView tvFundo;
    private FloatingActionButton fabAdd;
    private ListView lvInventarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no login is held in memory, no layout is set and the views stay null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_inventarios);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        lvInventarios = (ListView) findViewById(R.id.lvInventarios);
        lvInventarios.setOnItemClickListener(this);
        lvInventarios.setOnItemLongClickListener(this);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        tvFundo = (TextView) findViewById(R.id.tvFundo);
        // optString yields an empty string when the fundo has no "name", so the label is left
        // blank instead of throwing.
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
    }

    private void getInventarios() {
        try {
            // optInt yields 0 when "fundo_pg_id" is absent, so a fundo without that key queries id
            // 0 here. postInventario uses getInt and would throw instead.
            JSONArray array = InventarioDAO.getInventarios(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");
            lvInventarios.setAdapter(new InventariosCustomCell(this, array));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postInventario() {
        try {
            // Guards creation so the fundo has at most one inventory "En Proceso" through this
            // path.
            boolean exists = InventarioDAO.existsInventarioEnProceso(Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            if (exists) {
                ShowAlert.showAlert("Error", "Ya existe un inventario en proceso para este fundo", this);
            } else {
                // New records carry only the fundo id and estado "En Proceso". Any other columns
                // are left to InventarioDAO.
                JSONObject json = new JSONObject();
                json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                json.put("estado", "En Proceso");
                InventarioDAO.postInventario(json, true);
                ShowAlert.showAlert("Información", "Inventario creado", this);
                // Reloads right after the insert so the new row appears without waiting for the
                // next onStart.
                getInventarios();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvInventarios:
                try {
                    // Both statics are set before startActivity, so the next screen sees this
                    // row's record and flag.
                    jsonInventario = (JSONObject) parent.getItemAtPosition(position);
                    // The comparison is exact and case-sensitive, so any estado other than
                    // "Completo" leaves isEditing false.
                    if (jsonInventario.getString("estado").equals("Completo")) isEditing = true;
                    else isEditing = false;
                    startActivity(new Intent(this, Inventario.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvInventarios:
                try {
                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                    // A "Completo" inventory is refused at once, and the return skips the
                    // confirmation dialog.
                    if (json.getString("estado").equals("Completo")) {
                        ShowAlert.showAlert("Eliminar", "Permiso denegado", Inventarios.this);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el inventario seleccionado?",
                        Inventarios.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The update runs only when the dialog reports BUTTON_NEGATIVE.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    try {
                                        JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                        // Cancelling changes the estado in the adapter's own
                                        // object to "Anulado" and writes it back. The row is not
                                        // deleted.
                                        json.put("estado", "Anulado");
                                        InventarioDAO.putInventario(json, true);
                                        ShowAlert.showAlert("Información", "Inventario eliminado", Inventarios.this);
                                        // Reloads from the DAO so the list shows the updated
                                        // estado.
                                        getInventarios();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                break;
        }
        // Always consumes the long press, so a normal click is not fired after it.
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fabAdd:
                postInventario();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int id = item.getItemId();
        switch (id) {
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
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so returning from the inventory screen shows
        // fresh data.
        getInventarios();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are set on resume and set to null on pause, so only the resumed screen
        // receives these messages.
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
                case 102:
                    // Code 102 is the only sync message handled, and its obj must be a String.
                    SyncManager.getInstance().activitySyncError(Inventarios.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 0 to 3 forward to the matching BastonManager callback. On code 1, the
                // String in obj is only printed.
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Inventarios.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Inventarios.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Inventarios.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Inventarios.this);
                    break;
            }
        }
    };
}
