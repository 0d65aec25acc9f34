/*
 * Form screen that adds a series, made of a name and an expiry date, to the medicine whose id
 * arrives in the starting intent. onCreate builds the screen only when Login.isInMemory passes,
 * then reads the id and wires the clicks. Tapping the expiry field opens a date picker that fills
 * it as day/month/year. The add button checks both fields, converts the date to the SQL format,
 * stores the record through MedicamentoSerieDAO and finishes with RESULT_OK carrying the same id.
 * While the screen is resumed, its two handlers are registered with SyncManager and BastonManager.
 */
package cl.velvetor.velvetor.medicamentos;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class NuevaSerie extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_CODE = 178;
    /**
     * Storage format written into the JSON; dfDisplay parses the field's day/month/year text
     * first, and its result is then reformatted with this one.
     */
    private SimpleDateFormat dfSQL;
    private SimpleDateFormat dfDisplay;
    private FloatingActionButton fabAdd;
    private EditText etNombreSerie;
    private EditText etFechaVencimiento;
    /**
     * Medicine id read from the intent extras; it is written into the new series and sent back in
     * the result intent.
     */
    private int medicamento_sqlite_id;

    /**
     * Only what 102 is handled: msg.obj must be the error text as a String, which SyncManager
     * shows on this activity. Every other code is ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(NuevaSerie.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reader events 0 to 3 are passed to BastonManager together with this activity. For code 1,
     * msg.obj holds the read id as a String, and here it is only printed. Other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // message read from the reader
                case 1:
                    BastonManager.getInstance().activityMessageRead(NuevaSerie.this);
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(NuevaSerie.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(NuevaSerie.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(NuevaSerie.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login in memory, no layout is set and no views are bound.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_nueva_serie);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

            // Bundle.getInt returns 0 when the key is absent from non-null extras.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                medicamento_sqlite_id = extras.getInt("medicamento_sqlite_id");
            } else {
                finish();
            }
            cargarInterfaz();
        }
    }

    private void cargarInterfaz(){
        etNombreSerie = (EditText) findViewById(R.id.etNombreSerie);
        etFechaVencimiento = (EditText) findViewById(R.id.etFechaVencimiento);
        etFechaVencimiento.setOnClickListener(this);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    private void ingresarProcedimiento() {
        try {
            // Only emptiness is checked here. Date text that dfDisplay cannot parse ends in the
            // ParseException branch, which shows its message in an alert.
            if(etNombreSerie.getText().toString().equals("")) {
                ShowAlert.showAlert("Error", "Debe ingresar un nombre para la serie", this);
            } else if(etFechaVencimiento.getText().toString().equals("")) {
                ShowAlert.showAlert("Error", "Debe ingresar una fecha de vencimiento para la serie", this);
            } else {
                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("name", etNombreSerie.getText().toString());
                // The picker text "5/3/" plus a year parses under dd/MM/yyyy, because the digit
                // count is not enforced when parsing. It is stored as year-03-05 00:00:00.
                json.put("fecha_vencimiento", dfSQL.format(dfDisplay.parse(etFechaVencimiento.getText().toString())));
                json.put("medicamento_sqlite_id", medicamento_sqlite_id);

                MedicamentoSerieDAO.postMedicamentoSerie(json, true);

                // The caller gets back the medicine id under the same key this screen read it
                // from.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("medicamento_sqlite_id", medicamento_sqlite_id);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        } catch (JSONException | ParseException e) {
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
            case R.id.etFechaVencimiento:
                // monthOfYear is zero-based, hence the +1. Picking day 5 with monthOfYear 2 writes
                // "5/3/" followed by the year, without zero padding.
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String date = Integer.toString(dayOfMonth) + "/" + Integer.toString(monthOfYear+1)
                                + "/" + Integer.toString(year);
                        etFechaVencimiento.setText(date);
                    }
                });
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
        // The handlers are registered on each resume, so events reach whichever screen is in the
        // foreground.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the handlers on pause keeps the managers from sending messages to this screen
        // after it leaves the foreground.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
