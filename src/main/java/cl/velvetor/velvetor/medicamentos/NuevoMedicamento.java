/*
 * Form screen that creates a medicine record and returns its new local id to the caller. onCreate
 * builds the screen only when Login.isInMemory passes. The add button runs ingresarProcedimiento,
 * which checks the fields in a fixed order and stops at the first failure with an alert. Once
 * every check passes, it builds a JSON object, stores it through MedicamentoDAO and finishes with
 * RESULT_OK. The sync and reader handlers are attached in onResume and detached in onPause.
 */
package cl.velvetor.velvetor.medicamentos;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevoMedicamento extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_CODE = 177;
    /**
     * Formats the creation timestamp placed in the new record; it is set up only in onCreate.
     */
    private SimpleDateFormat dfSQL;
    private FloatingActionButton fabAdd;
    private EditText etNombreMedicamento;
    private EditText etResguardoLeche;
    private EditText etResguardoCarne;
    private EditText etRegistroSag;
    /**
     * Interval count. When it is not zero, rbHoras or rbDias must be checked, and the checked
     * button's label becomes the stored unit.
     */
    private EditText etRepetirCada;
    private EditText etRepetir;
    private RadioButton rbHoras;
    private RadioButton rbDias;

    /**
     * Only what 102 is handled: msg.obj must be the error text as a String, which SyncManager
     * shows on this activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(NuevoMedicamento.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reader codes 0 to 3 are passed to BastonManager. For code 1, msg.obj is the read id as a
     * String and is only printed. Other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // message read from the reader
                case 1:
                    BastonManager.getInstance().activityMessageRead(NuevoMedicamento.this);
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(NuevoMedicamento.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(NuevoMedicamento.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(NuevoMedicamento.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login in memory, no layout is set and no views are bound.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_nuevo_medicamento);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cargarInterfaz();
        }
    }

    /**
     * Only the add button gets a click listener; the other views are read when saving.
     */
    private void cargarInterfaz(){
        etNombreMedicamento = (EditText) findViewById(R.id.etNombreMedicamento);
        etResguardoLeche = (EditText) findViewById(R.id.etResguardoLeche);
        etResguardoCarne = (EditText) findViewById(R.id.etResguardoCarne);
        etRegistroSag = (EditText) findViewById(R.id.etRegistroSag);
        etRepetirCada = (EditText) findViewById(R.id.etRepetirCada);
        etRepetir = (EditText) findViewById(R.id.etRepetir);
        rbHoras = (RadioButton) findViewById(R.id.rbHoras);
        rbDias = (RadioButton) findViewById(R.id.rbDias);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    private void ingresarProcedimiento() {
        try {
            // The checks run in this order: name, both withdrawal-period fields, interval,
            // interval unit, repetitions. Only the first failing check is reported.
            if(etNombreMedicamento.getText().toString().equals("")) {
                ShowAlert.showAlert("Error", "Debe ingresar un nombre para el medicamento", this);
            } else if(!Utility.isNumeric(etResguardoLeche.getText().toString()) || !Utility.isNumeric(etResguardoCarne.getText().toString())) {
                ShowAlert.showAlert("Error", "Debe ingresar días de resguardo para leche y carne", this);
            } else if(!Utility.isNumeric(etRepetirCada.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo \"repetir cada\" se encuentra mal ingresado", this);
            } else if(Integer.parseInt(etRepetirCada.getText().toString()) != 0 && !rbHoras.isChecked() && !rbDias.isChecked()) {
                ShowAlert.showAlert("Error", "En el campo \"repetir cada\" debe seleccionar la opción días u horas", this);
            } else if(!Utility.isNumeric(etRepetir.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo \"número de veces a repetir\" se encuentra mal ingresado", this);
            } else {
                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                // The creation time is the device's current clock, formatted with dfSQL.
                json.put("created", dfSQL.format(new Date()));
                json.put("name", etNombreMedicamento.getText().toString());
                json.put("resguardo_leche", Integer.parseInt(etResguardoLeche.getText().toString()));
                json.put("resguardo_carne", Integer.parseInt(etResguardoCarne.getText().toString()));
                // The registration number is stored exactly as typed, empty included, because no
                // check covers it.
                json.put("registro_sag", etRegistroSag.getText().toString());
                json.put("repetir", Integer.parseInt(etRepetir.getText().toString()));
                json.put("repetir_cada", Integer.parseInt(etRepetirCada.getText().toString()));
                // The unit stays empty when the interval is 0. Otherwise it is the label text of
                // the checked button, and rbHoras is tested first. For example, 8 with rbDias
                // checked stores the rbDias label.
                String repetir_unidad = "";
                if(Integer.parseInt(etRepetirCada.getText().toString()) == 0) {
                    json.put("repetir_unidad", "");
                } else if(rbHoras.isChecked()) {
                    repetir_unidad = rbHoras.getText().toString();
                } else if(rbDias.isChecked()) {
                    repetir_unidad = rbDias.getText().toString();
                }
                json.put("repetir_unidad", repetir_unidad);

                // The value returned by postMedicamento, narrowed to int, is treated as the new
                // record's local id. It goes back under medicamento_sqlite_id, the key NuevaSerie
                // reads from its extras.
                int medicamento_sqlite_id = (int) MedicamentoDAO.postMedicamento(json, true);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("medicamento_sqlite_id", medicamento_sqlite_id);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action;
        switch (item.getItemId()) {
            // The Up arrow closes the screen without setting a result, so the caller receives the
            // default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
                break;
        }
        return action;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are registered on each resume, so sync and reader events reach this screen
        // while it is in the foreground.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing both handlers on pause stops the managers from sending messages to this paused
        // screen.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
