/*
 * Edits the header of the transfer held in Traslados.jsonTraslado: destination fundo, date, guide
 * number and notes, with the origin fixed to Aplicaciones.jsonFundo. cargarInterfaz fills the
 * fields from that static object and the date picker rewrites the date field. putTraslado then
 * copies the fields back into the same object and saves it through TrasladoDAO before closing.
 * Dates are stored in SQL form and shown as day/month/year, so they are converted in both
 * directions. When Traslados.isEditing is set, the destination can't be changed.
 */
package cl.velvetor.velvetor.traslados;

import android.app.DatePickerDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TrasladoInformacion extends AppCompatActivity implements View.OnClickListener {

    /**
     * dfSQL matches the stored fecha_traslado text and dfDisplay matches the on-screen text.
     * Converting display text back to SQL form yields 00:00:00 as the time, because dfDisplay
     * carries no time of day.
     */
    private SimpleDateFormat dfSQL, dfDisplay;
    private Spinner spOrigen, spDestino;
    private EditText etObservaciones, etGuia, etFechaTraslado;
    private FloatingActionButton fabAdd;
    /**
     * Holds only the fundos other than the origin, in the same order as the destination spinner's
     * labels, so a spinner position indexes straight into it.
     */
    private JSONArray fundos = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_traslado_informacion);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

            cargarInterfaz();

            if (Traslados.isEditing) {
                // Only the destination is locked; the guide, date and notes stay editable and the
                // save button still works.
                spDestino.setEnabled(false);
            }
        }
    }

    private void cargarInterfaz() {
        spOrigen = (Spinner) findViewById(R.id.spOrigen);
        // The origin spinner has a single item and is disabled, so it always shows the current
        // fundo and can't be changed.
        String[] items = {Aplicaciones.jsonFundo.optString("name")};
        spOrigen.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, items));
        spOrigen.setEnabled(false);

        spDestino = (Spinner) findViewById(R.id.spDestino);

        etObservaciones = (EditText) findViewById(R.id.etObservaciones);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        etGuia = (EditText) findViewById(R.id.etGuia);
        etFechaTraslado = (EditText) findViewById(R.id.etFechaTraslado);
        etFechaTraslado.setOnClickListener(this);

        try {
            // optInt yields 0 when guia is absent or not a number, so a guide of 0 or less leaves
            // the field empty.
            if (Traslados.jsonTraslado.optInt("guia") > 0) {
                etGuia.setText(Integer.toString(Traslados.jsonTraslado.getInt("guia")));
            }
            // Reformats the stored timestamp for display. A value that doesn't match dfSQL raises
            // ParseException, and its message is shown in an alert.
            etFechaTraslado.setText(dfDisplay.format(dfSQL.parse(Traslados.jsonTraslado.getString("fecha_traslado"))));

            JSONArray fundosAll = FundoDAO.getFundos().getJSONArray("results");
            fundos = new JSONArray();
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < fundosAll.length(); i++) {
                // Skips the origin fundo so it can't be chosen as the destination. fundos and list
                // receive entries together, which keeps their indexes aligned.
                if (Aplicaciones.jsonFundo.getInt("fundo_pg_id") != fundosAll.getJSONObject(i).getInt("fundo_pg_id")) {
                    fundos.put(fundosAll.getJSONObject(i));
                    list.add(fundosAll.getJSONObject(i).optString("name"));
                }
            }
            spDestino.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
            // Selects the stored destination by id. With no match the spinner stays on its first
            // entry, and that entry is saved as the destination.
            for (int i = 0; i < fundos.length(); i++) {
                if (fundos.getJSONObject(i).optInt("fundo_pg_id") == Traslados.jsonTraslado.optInt("fundo_destino_pg_id")) {
                    spDestino.setSelection(i);
                    break;
                }
            }

            etObservaciones.setText(Traslados.jsonTraslado.optString("descripcion"));

        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    private void putTraslado(){
        try {
            // Fields are put into the shared object one at a time. If a later step throws, the
            // earlier fields are already changed in memory, but nothing is saved and the screen
            // stays open.
            Traslados.jsonTraslado.put("fundo_destino_pg_id", fundos.getJSONObject(spDestino.getSelectedItemPosition()).getInt("fundo_pg_id"));
            Traslados.jsonTraslado.put("descripcion", etObservaciones.getText().toString());
            Traslados.jsonTraslado.put("fecha_traslado", dfSQL.format(dfDisplay.parse(etFechaTraslado.getText().toString())));
            // Any text that Utility.isNumeric rejects, including an empty field, is stored as
            // guide 0.
            if (Utility.isNumeric(etGuia.getText().toString())) {
                Traslados.jsonTraslado.put("guia", Integer.parseInt(etGuia.getText().toString()));
            } else {
                Traslados.jsonTraslado.put("guia", 0);
            }

            // The screen closes only after the save call returns without a JSONException or
            // ParseException.
            TrasladoDAO.putTraslado(Traslados.jsonTraslado, true);
            finish();

        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        final String format = "%s/%s/%s";

        switch (id) {
            case R.id.fabAdd:
                putTraslado();
                break;

            case R.id.etFechaTraslado:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 1 is added. Parts are not zero-padded: day
                        // 5 with month index 2 gives "5/3/" plus the year, which dfDisplay still
                        // parses when saving.
                        String fecha = String.format(format, Integer.toString(dayOfMonth), Integer.toString(monthOfYear + 1), Integer.toString(year));
                        etFechaTraslado.setText(fecha);
                    }
                });
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same foreground-only registration as the other screens: these handlers receive manager
        // messages only between resume and pause.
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
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(TrasladoInformacion.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Maps codes 0 to 3 onto the matching BastonManager callbacks. For code 1 the String in
     * msg.obj is only printed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(TrasladoInformacion.this);
                    break;
                // message read
                case 1:
                    BastonManager.getInstance().activityMessageRead(TrasladoInformacion.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);

                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(TrasladoInformacion.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(TrasladoInformacion.this);
                    break;
            }
        }
    };
}
