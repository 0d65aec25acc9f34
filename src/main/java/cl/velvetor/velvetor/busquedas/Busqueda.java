/*
 * Screen for the single search held in Busquedas.jsonBusqueda. It shows the search id and a
 * two-item list: the first item opens BusquedaDiio, and the second marks the search complete after
 * a confirmation dialog. While the screen is in the foreground it registers handlers with
 * SyncManager and BastonManager. Sync errors and reader events are then shown here. On pause both
 * handlers are cleared, so events that arrive while another screen is showing are dropped instead
 * of reaching this one.
 */
package cl.velvetor.velvetor.busquedas;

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
import cl.velvetor.velvetor.sqlite.BusquedaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONException;

public class Busqueda extends AppCompatActivity implements AdapterView.OnItemClickListener{

    /**
     * The order matters: onItemClick maps position 0 to the first entry and position 1 to the
     * second.
     */
    private static final String[] items = { "Animales", "Completar" };

    private ListView lvTipo;

    private TextView tvId;

    /**
     * What code 102 means is set by SyncManager; the message text in obj is passed to its error
     * dialog.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Error de sincronización
                case 102:
                    SyncManager.getInstance()
                            .activitySyncError(Busqueda.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Runs on the main thread, so the activity* reactions may show dialogs and play sounds
     * directly.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case BastonManager.CONNECTION_SUCCESSFUL:
                    BastonManager.getInstance()
                            .activityConnectionSuccessful(Busqueda.this);
                    break;
                case BastonManager.MESSAGE_READ:
                    BastonManager.getInstance()
                            .activityMessageRead(Busqueda.this);
                    // The read id is only printed here; this screen does nothing else with it.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case BastonManager.CONNECTION_INTERRUPTED:
                    BastonManager.getInstance()
                            .activityConnectionInterrupted(Busqueda.this);
                    break;
                case BastonManager.CONNECTION_FAILED:
                    BastonManager.getInstance()
                            .activityConnectionFailed(Busqueda.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and list are loaded only when Login.isInMemory returns true; otherwise the
        // activity shows no content.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_busqueda);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
        }
    }


    /**
     * Inicia la interfaz de búsqueda.
     */

    private void cargarInterfaz() {
        lvTipo = (ListView) findViewById(R.id.lvTipo);
        lvTipo.setOnItemClickListener(this);
        tvId = (TextView) findViewById(R.id.tvId);

        try {
            // If busqueda_pg_id is missing or not an int, the exception is printed and the label
            // keeps its layout text.
            tvId.setText("Búsqueda " +
                    Integer.toString(Busquedas.jsonBusqueda.getInt("busqueda_pg_id")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        lvTipo.setAdapter(new BusquedaCustomCell(this, items));
    }


    /**
     * Completa el registro de búsqueda.
     */

    private void completarBusqueda() {
        try {
            // A missing "estado" field throws, is printed, and then the confirmation dialog is
            // shown anyway.
            if (Busquedas.jsonBusqueda.getString("estado").equals("Completo")) {
                ShowAlert.showAlert("Información",
                        "La búsqueda ya se encuentra completa", Busqueda.this);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ShowAlert.askYesNo("Completar", "¿Está seguro de completar la búsqueda?",
                Busqueda.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only BUTTON_NEGATIVE commits the change. The JSON is updated in memory
                        // first, then saved with BusquedaDAO, then the alert shows, and then
                        // Busquedas.isEditing is set.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                Busquedas.jsonBusqueda.put("estado", "Completo");
                                BusquedaDAO.putBusqueda(Busquedas.jsonBusqueda, true);
                                ShowAlert.showAlert("Información",
                                        "Búsqueda completada", Busqueda.this);
                                Busquedas.isEditing = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int viewId = parent.getId();

        // Only clicks from lvTipo are handled; positions outside 0 and 1 do nothing.
        switch (viewId) {
            case R.id.lvTipo:
               switch (position) {
                   case 0:
                       startActivity(new Intent(Busqueda.this, BusquedaDiio.class));
                       break;
                   case 1:
                       completarBusqueda();
                       break;
               }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean b;

        switch (id) {
            case android.R.id.home:
                finish();
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Handlers are registered on resume so that only the foreground screen receives sync and
        // reader messages.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Clearing on pause means messages sent while paused are dropped, not queued for this
        // screen.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
