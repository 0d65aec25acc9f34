package cl.velvetor.velvetor.bajas;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BajaCausaOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaMotivoOrgDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for maintaining the baja motives and, for the selected motive, its causes. Each entry can
 * be added or soft-deleted. Baja rebuilds its spinners in onStart, so changes show on return.
 */
public class BajaAjustes extends AppCompatActivity implements View.OnClickListener {

    private Spinner spMotivo;
    private Spinner spCausa;
    /**
     * Spinner positions match these arrays' indices one to one; the deletes depend on that.
     */
    private JSONArray motivos = new JSONArray();
    private JSONArray causas = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_baja_ajustes);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            setupMotivoSpinner();
        }
    }

    private void cargarInterfaz() {
        spMotivo = (Spinner) findViewById(R.id.spMotivo);
        spCausa = (Spinner) findViewById(R.id.spCausa);
        findViewById(R.id.tvAddMotivo).setOnClickListener(this);
        findViewById(R.id.tvDeleteMotivo).setOnClickListener(this);
        findViewById(R.id.tvAddCausa).setOnClickListener(this);
        findViewById(R.id.tvDeleteCausa).setOnClickListener(this);

        // The causes shown always belong to the selected motive.
        spMotivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setupCausaSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the selected motive, or null when the list is empty.
     */
    private JSONObject getMotivo() {
        return motivos.optJSONObject(spMotivo.getSelectedItemPosition());
    }

    private void setupMotivoSpinner() {
        try {
            motivos = BajaMotivoOrgDAO.getAllBajaMotivoOrg().getJSONArray("results");
            spMotivo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getNames(motivos)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Called here too: an empty motive list fires no selection event.
        setupCausaSpinner();
    }

    private void setupCausaSpinner() {
        try {
            JSONObject motivo = getMotivo();
            causas = motivo == null ? new JSONArray()
                    : BajaCausaOrgDAO.getAllBajaCausaOrg(motivo.getInt("baja_motivo_org_sqlite_id")).getJSONArray("results");
            spCausa.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getNames(causas)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static List<String> getNames(JSONArray array) throws JSONException {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Asks for a name and stores it as a new active ("isactive" = "Y") motive, or as a cause of
     * the selected motive.
     */
    private void postItem(final boolean esMotivo) {
        final JSONObject motivo = getMotivo();
        if (!esMotivo && motivo == null) {
            ShowAlert.showAlert("Error", "Debe agregar un motivo primero", this);
            return;
        }
        ShowAlert.askText(esMotivo ? "Nombre Motivo" : "Nombre Causa", null, "", "Ok", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE,
                this, new ShowAlert.OnTextListener() {
            @Override
            public void onText(String name) {
                if (name.equals("")) {
                    ShowAlert.showAlert("Error", "Debe ingresar un nombre", BajaAjustes.this);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("isactive", "Y");
                    json.put("name", name);
                    if (esMotivo) {
                        BajaMotivoOrgDAO.postBajaMotivoOrg(json, true);
                        ShowAlert.showAlert("Información", "Motivo agregado", BajaAjustes.this);
                        setupMotivoSpinner();
                    } else {
                        json.put("baja_motivo_org_sqlite_id", motivo.getInt("baja_motivo_org_sqlite_id"));
                        BajaCausaOrgDAO.postBajaCausaOrg(json, true);
                        ShowAlert.showAlert("Información", "Causa agregada", BajaAjustes.this);
                        setupCausaSpinner();
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), BajaAjustes.this);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Soft-deletes the selected motive or cause by saving it with "isactive" = "N".
     */
    private void deleteItem(final boolean esMotivo) {
        final JSONObject json = esMotivo ? getMotivo() : causas.optJSONObject(spCausa.getSelectedItemPosition());
        // With an empty list there is nothing selected, so no dialog is shown.
        if (json == null) {
            return;
        }
        ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el item seleccionado?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    try {
                        json.put("isactive", "N");
                        if (esMotivo) {
                            BajaMotivoOrgDAO.putBajaMotivoOrg(json, true);
                            setupMotivoSpinner();
                        } else {
                            BajaCausaOrgDAO.putBajaCausaOrg(json, true);
                            setupCausaSpinner();
                        }
                        ShowAlert.showAlert("Información", "Ítem eliminado", BajaAjustes.this);
                    } catch (JSONException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), BajaAjustes.this);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAddMotivo:
                postItem(true);
                break;
            case R.id.tvDeleteMotivo:
                deleteItem(true);
                break;
            case R.id.tvAddCausa:
                postItem(false);
                break;
            case R.id.tvDeleteCausa:
                deleteItem(false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(BajaAjustes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events: 0 connected, 1 tag read (only printed here), 2 interrupted, 3 failed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BajaAjustes.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(BajaAjustes.this);
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BajaAjustes.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BajaAjustes.this);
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
