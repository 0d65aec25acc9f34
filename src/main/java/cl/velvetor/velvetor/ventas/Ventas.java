/*
 * Lists the sales of the fundo held in Aplicaciones.jsonFundo and lets the user create, open or
 * void them. The list is reloaded from VentaDAO in every onStart, so changes made on screens
 * started from here appear on return. Tapping a row stores its JSON object in the static jsonVenta
 * and sets isEditing before starting Venta; VentaInformacion later reads and rewrites that same
 * object. A long press voids a sale after confirmation unless the sale is complete. While resumed,
 * the activity forwards sync and baston handler messages to their managers.
 */
package cl.velvetor.velvetor.ventas;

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
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ventas extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private ListView lvVentas;
    private FloatingActionButton fabAdd;
    private TextView tvFundo;
    /**
     * The field is static so the chosen row reaches the activities started from here. It is the
     * same JSONObject the adapter returns for that row, so edits made through it change the row's
     * object itself.
     */
    public static JSONObject jsonVenta;
    /**
     * Set to true when the chosen sale's estado is exactly "Completo", and to false for any other
     * state.
     */
    public static boolean isEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_ventas);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz ();
        }
    }

    private void cargarInterfaz () {
        lvVentas = (ListView) findViewById(R.id.lvVentas);
        lvVentas.setOnItemClickListener (this);
        lvVentas.setOnItemLongClickListener (this);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener (this);
        tvFundo = (TextView) findViewById(R.id.tvFundo);
        // optString gives an empty title when jsonFundo has no name.
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
    }

    private void getVentas () {
        try {
            // The fundo id comes from optInt, so it is 0 when absent. If the DAO result has no
            // "results" array, the JSONException leaves the previous adapter in place.
            JSONArray ventas = VentaDAO.getVentas(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");
            lvVentas.setAdapter(new VentasCustomCell(this, ventas));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new sale is stamped with the current time as both created and fecha_venta, and starts as
     * "En Proceso". It has no venta_pg_id, so VentasCustomCell shows only its state in the id
     * column.
     */
    private void crearVenta () {
        try {
            Date now = new Date();
            JSONObject json = new JSONObject();
            json.put("created", Utility.dfSQL.format (now));
            // getInt throws when the fundo has no id; control then skips the insert, the alert and
            // the reload.
            json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            json.put("estado", "En Proceso");
            json.put("fecha_venta", Utility.dfSQL.format (now));
            VentaDAO.postVenta(json, true);
            ShowAlert.showAlert("Información", "Venta creada", this);
            // The list is reloaded so the inserted row appears without leaving the screen.
            getVentas();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        int vId = parent.getId ();
        switch (vId) {
            case R.id.lvVentas:
                try {
                    jsonVenta = (JSONObject) parent.getItemAtPosition(position);
                    if (jsonVenta.getString("estado").equals("Completo")) {
                        isEditing = true;
                    } else {
                        isEditing = false;
                    }
                    // jsonVenta and isEditing must be assigned before this start, because they are
                    // the only data handed to the next screen.
                    startActivity(new Intent(this, Venta.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick (final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId ();
        switch (vId) {
            case R.id.lvVentas:
                try {
                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                    // Completed sales cannot be voided. The break leaves the switch before the
                    // confirmation dialog, and the method still returns true.
                    if (json.getString("estado").equals("Completo")) {
                        ShowAlert.showAlert("Eliminar", "Permiso denegado", this);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la venta seleccionada?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button applies the change. The sale is not deleted but
                        // marked "Anulado" and saved back through putVenta, then the list is
                        // reloaded.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                JSONObject jsonVenta = (JSONObject) parent.getItemAtPosition(position);
                                jsonVenta.put("estado", "Anulado");
                                VentaDAO.putVenta(jsonVenta, true);
                                ShowAlert.showAlert("Información", "Venta eliminada", Ventas.this);
                                getVentas();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        // Returning true consumes the long press, so Android does not also deliver onItemClick for
        // it.
        return true;
    }

    @Override
    public void onClick (View v) {
        int id = v.getId ();
        switch (id) {
            case R.id.fabAdd:
                crearVenta();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId ();
        switch (id) {
            case android.R.id.home:
                finish ();
                return true;
        }
        return super.onOptionsItemSelected (item);
    }

    @Override
    protected void onStart () {
        super.onStart ();
        getVentas();
    }

    /**
     * Message 102 carries the error text as a String in obj and is passed to SyncManager for this
     * activity.
     */
    private Handler syncHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage (msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError (Ventas.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0 to 3 are forwarded to the matching BastonManager callback; only code 1 carries a
     * String in obj, which is printed.
     */
    private Handler bastonHandler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage (msg);
            switch (msg.what) {
                case 1:
                    BastonManager.getInstance().activityMessageRead (Ventas.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful (Ventas.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted (Ventas.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed (Ventas.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume () {
        super.onResume ();
        // Handlers are registered on resume and cleared on pause, so the managers send messages
        // only to the screen in the foreground.
        SyncManager.getInstance().setHandler (syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause () {
        super.onPause ();
        SyncManager.getInstance().setHandler (null);
        BastonManager.getInstance().setHandler(null);
    }
}
