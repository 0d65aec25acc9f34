/*
 * Lets the user add cull motives and soft-delete them from a spinner. getDesechoMotivos rebuilds
 * the spinner and jsonDesechoMotivos from the database each time, and both add and delete call it
 * after writing so the list shows the saved state. Deleting goes through a selection check and a
 * confirmation dialog before deleteDesechoMotivo reads the chosen row by spinner position. The
 * handlers take sync and reader events only between onResume and onPause; reads are printed but
 * not used by this screen.
 */
package cl.velvetor.velvetor.desecho;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for listing, adding and deactivating cull motives. The spinner entries and
 * jsonDesechoMotivos are kept index-aligned, with a "Seleccione" placeholder at index 0.
 */
public class DesechoMotivo extends AppCompatActivity implements View.OnClickListener {

    private Spinner spDesechoMotivo;
    private TextView tvAddDesechoMotivo, tvDeleteDesechoMotivo;
    /**
     * Index i of this array is the object behind spinner position i; index 0 is an empty object
     * for the placeholder.
     */
    private JSONArray jsonDesechoMotivos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_desecho_motivo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            getDesechoMotivos();
        }
    }

    private void cargarInterfaz() {
        spDesechoMotivo = (Spinner) findViewById(R.id.spDesechoMotivo);
        tvAddDesechoMotivo = (TextView) findViewById(R.id.tvAddDesechoMotivo);
        tvAddDesechoMotivo.setOnClickListener(this);
        tvDeleteDesechoMotivo = (TextView) findViewById(R.id.tvDeleteDesechoMotivo);
        tvDeleteDesechoMotivo.setOnClickListener(this);
    }

    private void getDesechoMotivos() {
        try {
            // A fresh array replaces the old one so that no deleted or stale rows remain
            // misaligned with the new spinner.
            jsonDesechoMotivos = new JSONArray();
            // The empty object fills index 0 so that motive n from the database sits at position n
            // + 1, matching the spinner.
            jsonDesechoMotivos.put(new JSONObject());
            JSONArray motivos = DesechoMotivoDAO.getAllDesechoMotivo().getJSONArray("results");
            List<String> list = new ArrayList<String>();
            list.add("Seleccione");
            for (int i = 0; i < motivos.length(); i++) {
                list.add(motivos.getJSONObject(i).getString("name"));
                jsonDesechoMotivos.put(motivos.getJSONObject(i));
            }
            // Setting a new adapter returns the selection to position 0, the placeholder, after
            // each add or delete.
            spDesechoMotivo.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postDesechoMotivo() {
        ShowAlert.askText("Nombre del motivo de desecho", null, "", "Ok", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                this, new ShowAlert.OnTextListener() {
            @Override
            public void onText(String name) {
                try {
                    // Only an exactly empty string is rejected; a name made only of spaces is
                    // saved.
                    if (name.equals("")) {
                        ShowAlert.showAlert("Error", "Debe ingresar un nombre para el motivo", DesechoMotivo.this);
                    } else {
                        JSONObject json = new JSONObject();
                        json.put("isactive", "Y");
                        json.put("name", name);
                        DesechoMotivoDAO.postDesechoMotivo(json, true);
                        ShowAlert.showAlert("Información", "Motivo agregado", DesechoMotivo.this);
                        // Reloading makes the new motive appear in the spinner straight away.
                        getDesechoMotivos();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Soft delete. The list rows carry no isactive, so it is put here. Position 0 never gets here.
     */
    private void deleteDesechoMotivo() {
        try {
            // The spinner position indexes this array directly because of the shared placeholder:
            // position 2 reads the second motive returned by the database.
            JSONObject json = jsonDesechoMotivos.getJSONObject(spDesechoMotivo.getSelectedItemPosition());
            json.put("isactive", "N");
            DesechoMotivoDAO.putDesechoMotivo(json, true);
            ShowAlert.showAlert("Información", "Motivo eliminado", this);
            // The reload builds the list from the database again after the write.
            getDesechoMotivos();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAddDesechoMotivo:
                postDesechoMotivo();
                break;
            case R.id.tvDeleteDesechoMotivo:
                // "<= 0" covers both the placeholder at 0 and -1, which the spinner returns when
                // nothing is selected.
                if (spDesechoMotivo.getSelectedItemPosition() <= 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar un motivo", this);
                } else {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el motivo seleccionado?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // As in the other askYesNo calls, the negative button is the one that
                            // confirms the action.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                deleteDesechoMotivo();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Code 102 carries a sync error text that SyncManager shows on this screen.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(DesechoMotivo.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events go to BastonManager's standard reactions; this screen has no field that uses a
     * read.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(DesechoMotivo.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(DesechoMotivo.this);
                    // A read is only printed to standard output here.
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(DesechoMotivo.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(DesechoMotivo.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // While resumed, this screen receives sync and reader messages.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the handlers stops messages from reaching this screen after it leaves the
        // foreground.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
