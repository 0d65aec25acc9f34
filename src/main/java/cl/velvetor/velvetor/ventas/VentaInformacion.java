/*
 * Shows and edits the guide number, sale date and notes of the sale held in the shared
 * Ventas.jsonVenta. onCreate builds the screen only after Login.isInMemory passes, and
 * cargarInterfaz then copies the JSON values into the fields. The button writes the fields back
 * into that same object, saves it through VentaDAO and closes the screen. While resumed, the
 * activity also forwards sync and baston handler messages to their managers.
 */
package cl.velvetor.velvetor.ventas;

import android.app.DatePickerDialog;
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
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;

public class VentaInformacion extends AppCompatActivity implements View.OnClickListener {

    private EditText etObservaciones, etGuia, etFechaVenta;
    private FloatingActionButton fabAdd;
    /**
     * dfSQL matches the stored form of fecha_venta and dfDisplay the form the user sees; every
     * load and save converts between them.
     */
    private SimpleDateFormat dfSQL, dfDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this check fails no layout is set and cargarInterfaz does not run, so the views and
        // date formats stay null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_venta_informacion);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dfDisplay = new SimpleDateFormat("dd/MM/yyyy");
            cargarInterfaz ();
        }
    }

    private void cargarInterfaz () {
        etObservaciones = (EditText) findViewById(R.id.etObservaciones);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener (this);
        etGuia = (EditText) findViewById(R.id.etGuia);
        etFechaVenta = (EditText) findViewById(R.id.etFechaVenta);
        etFechaVenta.setOnClickListener (this);
        try {
            // optInt gives 0 for a missing guide, so a guide of 0 or none leaves the field blank
            // instead of showing "0".
            if (Ventas.jsonVenta.optInt("guia") > 0) {
                etGuia.setText(Integer.toString(Ventas.jsonVenta.getInt("guia")));
            }
            // fecha_venta must be in yyyy-MM-dd HH:mm:ss form, for example "2024-03-05 14:20:00"
            // shows as "05/03/2024"; a missing key or other form jumps to the alert, so
            // descripcion is not filled in.
            etFechaVenta.setText(dfDisplay.format (dfSQL.parse (Ventas.jsonVenta.getString("fecha_venta"))));
            etObservaciones.setText(Ventas.jsonVenta.getString("descripcion"));
        } catch (JSONException | ParseException e) {
            // A failure only shows an alert, and the screen stays open with whatever fields were
            // already filled.
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    private void putVenta () {
        try {
            Ventas.jsonVenta.put("descripcion", etObservaciones.getText().toString());
            // Only the day survives the round trip, so "05/03/2024" is stored as "2024-03-05
            // 00:00:00" and any earlier time of day is lost.
            Ventas.jsonVenta.put("fecha_venta", dfSQL.format (dfDisplay.parse (etFechaVenta.getText().toString())));
            // An empty or non-numeric guide is stored as 0, which this screen and the list both
            // show as blank.
            if (Utility.isNumeric(etGuia.getText().toString())) {
                Ventas.jsonVenta.put("guia", Integer.parseInt(etGuia.getText().toString()));
            } else {
                Ventas.jsonVenta.put("guia", 0);
            }
            VentaDAO.putVenta(Ventas.jsonVenta, true);
            // The screen closes only after the save; Ventas reloads its list in onStart, so the
            // change is visible on return.
            finish ();
        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick (View v) {
        int id = v.getId ();
        switch (id) {
            case R.id.fabAdd:
                putVenta();
                break;
            case R.id.etFechaVenta:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The picker month is zero-based, hence the +1, and nothing is
                        // zero-padded: 5 March 2024 gives "5/3/2024", which dfDisplay still parses
                        // on save because its numeric fields accept a single digit.
                        String date = Integer.toString (day) + "/" + Integer.toString (month + 1) + "/" + Integer.toString (year);
                        etFechaVenta.setText(date);
                    }
                });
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
                    SyncManager.getInstance().activitySyncError (VentaInformacion.this, (String) msg.obj);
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
                    BastonManager.getInstance().activityMessageRead (VentaInformacion.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful (VentaInformacion.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted (VentaInformacion.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed (VentaInformacion.this);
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
