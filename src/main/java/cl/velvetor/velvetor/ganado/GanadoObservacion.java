/*
 * Activity that lists the observations stored for the record whose ganado_sqlite_id arrives in the
 * intent extras, adds new ones and deactivates existing ones. cargarInterfaz creates
 * arrayObservaciones and hands that same object to the adapter; cargarObservaciones later empties
 * and refills it in place from GanadoObservacionDAO, then notifies the adapter. Saving and
 * deleting both go through the DAO and then reload the list. The sync and baston handlers are
 * attached to their managers only between onResume and onPause.
 */
package cl.velvetor.velvetor.ganado;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import cl.velvetor.velvetor.OnDeleteClickListener;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoObservacionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanadoObservacion extends AppCompatActivity implements View.OnClickListener{

    public static int REQUEST_CODE = 141;

    private FloatingActionButton fabAdd;
    private EditText etFechaObservacion, etObservacion;
    private ListView lvObservaciones;
    private GanadoObservacionCustomCell adapter;

    private int ganado_sqlite_id;

    private JSONArray arrayObservaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including the list load, happens only when Login.isInMemory returns true;
        // otherwise no layout is set.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_ganado_observacion);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                ganado_sqlite_id = extras.getInt("ganado_sqlite_id");

            } else {
                // finish() does not return from onCreate, so the interface and the load below
                // still run, with ganado_sqlite_id left at its default 0.
                finish();
            }

            cargarInterfaz();

            cargarObservaciones();
        }
    }

    private void cargarInterfaz() {
        // Must exist before the adapter is built, because the adapter keeps this reference and
        // every reload refills this same object instead of replacing it.
        arrayObservaciones = new JSONArray();

        etObservacion = (EditText) findViewById(R.id.etObservacion);
        etFechaObservacion = (EditText) findViewById(R.id.etFechaObservacion);
        etFechaObservacion.setOnClickListener(this);
        // Defaults to today in the display format, the same format ingresarProcedimiento parses
        // back.
        etFechaObservacion.setText(Utility.dfDisplay.format(new Date()));

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        lvObservaciones = (ListView) findViewById(R.id.lvObservaciones);
        adapter = new GanadoObservacionCustomCell(this, arrayObservaciones, new OnDeleteClickListener() {
            @Override
            public void onDeleteListener(int position) {
                try {
                    // The entry is read when the delete icon is tapped and captured so the dialog
                    // callback modifies that same object.
                    final JSONObject json = arrayObservaciones.getJSONObject(position);
                    ShowAlert.askYesNo("Eliminar", "Está seguro de eliminar la observacion " + json.getString("observacion"), GanadoObservacion.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                // Only the negative button runs the deletion; any other button
                                // falls through the switch and does nothing.
                                case DialogInterface.BUTTON_NEGATIVE:
                                    try {
                                        // Deletion marks the entry inactive and stores it with
                                        // putGanadoObservacion, then reloads the list from the
                                        // DAO.
                                        json.put("isactive","N");
                                        GanadoObservacionDAO.putGanadoObservacion(json, true);
									    ShowAlert.showAlert("Información", "Observación eliminada", GanadoObservacion.this);
                                        cargarObservaciones();
                                    } catch (JSONException e) {
                                        ShowAlert.showAlert("Error", e.getMessage(), GanadoObservacion.this);
                                        e.printStackTrace();
                                    }
                                    break;
                            }
                        }
                    });
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), GanadoObservacion.this);
                    e.printStackTrace();
                }

            }
        });
        lvObservaciones.setAdapter(adapter);

    }


    private void cargarObservaciones() {
        try {

            // Removes from the end because each removal shifts later elements down; with length 3
            // it removes indices 2, 1 and 0 without skipping any.
            for(int i = arrayObservaciones.length() - 1; i >= 0 ;i--){
                arrayObservaciones.remove(i);
            }

            // The DAO result carries the rows under "results"; they are copied one by one into the
            // array the adapter already holds.
            JSONArray array = GanadoObservacionDAO.getAllGanadoObservacion(ganado_sqlite_id).getJSONArray("results");
            for(int i = 0; i < array.length();i++){
                arrayObservaciones.put(array.getJSONObject(i));
            }
            adapter.notifyDataSetChanged();

            // The height is recalculated 200 ms later, after the adapter change has had time to
            // produce the new rows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utility.setCustomListViewHeightBasedOnChildren(lvObservaciones);
                }
            }, 200);

        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }

    }

    private void ingresarProcedimiento(){
        try {
            // Only an exactly empty text is rejected; text made only of spaces is saved.
            if(etObservacion.getText().toString().equals("")){
                ShowAlert.showAlert("Error", "Debe ingresar una observación", this);
            }else {
                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("created", Utility.dfSQL.format(new Date()));
                // Converts the picker text from the display format to the SQL format; text that
                // does not match dfDisplay raises ParseException and nothing is saved.
                json.put("fecha_observacion", Utility.dfSQL.format(Utility.dfDisplay.parse(etFechaObservacion.getText().toString())));
                json.put("observacion", etObservacion.getText().toString());
                json.put("ganado_sqlite_id", ganado_sqlite_id);
                GanadoObservacionDAO.postGanadoObservacion(json, true);
                ShowAlert.showAlert("Información", "Observación agregada", this);
                // The text is cleared only after a successful post, so a failed save keeps what
                // the user typed.
                etObservacion.setText("");
                cargarObservaciones();
            }
        } catch (JSONException|ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.etFechaObservacion:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String dia, mes, anio;
                        String fechaSeleccionada;
                        dia = Integer.toString(dayOfMonth);
                        // DatePicker months start at 0, so 1 is added; day and month are not
                        // zero-padded, and the resulting d/m/yyyy text must still parse with
                        // dfDisplay when saving.
                        mes = Integer.toString(month + 1);
                        anio = Integer.toString(year);
                        fechaSeleccionada = dia + "/" + mes + "/" + anio;
                        etFechaObservacion.setText(fechaSeleccionada);
                    }

                });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The action bar home arrow closes the activity.
                finish();
                isSelected = true;
                break;

            default:
                isSelected = super.onOptionsItemSelected(item);
                break;
        }

        return isSelected;
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are attached only while the activity is in the foreground; onPause sets them to
        // null so the managers no longer deliver messages to this screen.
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

        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            // Only code 102 is handled; msg.obj is cast to String and passed to activitySyncError,
            // and other codes are ignored.
            switch (msg.what) {

                // error de sincronizacion
                case 102:

                    SyncManager.getInstance().activitySyncError(GanadoObservacion.this, (String) msg.obj);

                    break;

                default:

                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            // Each connection code is forwarded to the matching BastonManager method with this
            // activity; unknown codes are ignored.
            switch (msg.what) {

                // conexion establecida
                case 0:

                    BastonManager.getInstance().activityConnectionSuccessful(GanadoObservacion.this);

                    break;

                // conexion fallida
                case 3:

                    BastonManager.getInstance().activityConnectionFailed(GanadoObservacion.this);

                    break;

                // conexion interrumpida
                case 2:

                    BastonManager.getInstance().activityConnectionInterrupted(GanadoObservacion.this);

                    break;

                // lectura recibida
                case 1:

                    BastonManager.getInstance().activityMessageRead(GanadoObservacion.this);

                    String readMessage = (String) msg.obj;

                    // The reading in msg.obj is only printed to standard output; nothing on this
                    // screen uses it.
                    System.out.println(readMessage);

                    break;

                default:

                    break;
            }
        }
    };
}
