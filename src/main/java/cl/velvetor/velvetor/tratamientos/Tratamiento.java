/*
 * Shows one treatment chosen in Tratamientos and lets the user mark it complete. The record is the
 * static Tratamientos.jsonTratamiento, which must be set before this activity starts; the header
 * shows its tratamiento_pg_id or, when that is 0 or missing, its estado. The single-entry action
 * list sends position 0 to completarTratamiento, which asks for confirmation, saves the changed
 * record through TratamientoDAO and sets Tratamientos.actualizarCandidatos so that list reloads on
 * its next start. Sync and baston handlers are registered with their singletons in onResume and
 * cleared in onPause.
 */
package cl.velvetor.velvetor.tratamientos;

import android.content.DialogInterface;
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
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONException;

public class Tratamiento extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Only one action; its index 0 is what onItemClick maps to completarTratamiento.
     */
    private static final String[] items = {
            "Completar"
    };

    private TextView tvId;
    private ListView lvTipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false no layout or listeners are set up; onResume still
        // registers the handlers.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_tratamiento);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        lvTipo = (ListView) findViewById(R.id.lvTipo);
        lvTipo.setOnItemClickListener(this);

        tvId = (TextView) findViewById(R.id.tvId);
        // Example: tratamiento_pg_id 12 gives "Tratamiento 12"; an id of 0 with estado "Completo"
        // gives "Tratamiento Completo".
        if (Tratamientos.jsonTratamiento.optInt("tratamiento_pg_id") != 0) {
            tvId.setText("Tratamiento " + Integer.toString(Tratamientos.jsonTratamiento.optInt("tratamiento_pg_id")));
        }
        else {
            tvId.setText("Tratamiento " + Tratamientos.jsonTratamiento.optString("estado"));
        }

        lvTipo.setAdapter(new TratamientoCustomCell(this, items));
    }

    private void completarTratamiento() {
        try {
            // getString throws when estado is missing; the exception is only logged and the
            // confirmation dialog still opens.
            if (Tratamientos.jsonTratamiento.getString("estado").equals("Completo")) {
                ShowAlert.showAlert("Información", "El tratamiento ya se encuentra completo", this);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only BUTTON_NEGATIVE carries out the completion; BUTTON_POSITIVE closes the
                // dialog with no change.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        try {
                            // The estado is changed on the shared object before it is saved, so a
                            // later attempt on the same record stops at the "Completo" check
                            // above.
                            Tratamientos.jsonTratamiento.put("estado", "Completo");
                            TratamientoDAO.putTratamiento(Tratamientos.jsonTratamiento, true);
                            // Makes Tratamientos.onStart reload its list when the user returns to
                            // it.
                            Tratamientos.actualizarCandidatos = true;
                            ShowAlert.showAlert("Información", "Tratamiento completado", Tratamiento.this);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };

        ShowAlert.askYesNo("Completar", "¿Está seguro de completar el tratamiento?", this, dialogClickListener);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only clicks from lvTipo are handled, and any position other than 0 does nothing.
        switch (parent.getId()) {
            case R.id.lvTipo:
                switch (position) {
                    case 0:
                        completarTratamiento();
                        break;
                    default:
                        break;
                }
                break;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        switch (id) {
            // The action bar's Up button just closes this activity.
            case android.R.id.home:
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Receives SyncManager messages while registered; code 102 passes msg.obj, cast to String, to
     * activitySyncError for this activity, and other codes are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Tratamiento.this, (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Sends codes 0 to 3 from BastonManager to the matching activity callback; other codes are
     * ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Tratamiento.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(Tratamiento.this);
                    // Code 1 carries a String in msg.obj, which is only printed here.
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Tratamiento.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Tratamiento.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the handlers on resume and clearing them on pause limits the singletons'
        // messages to the time this activity is in the foreground.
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
