/*
 * Lists the current fundo's treatments for the "Hoy" filter and lets the user annul one with a
 * long press. An AsyncTask loads the DAO's results array into the array field off the main thread;
 * onPostExecute then builds the adapter on that array and puts the row count in the title.
 * Annulling marks the record "Anulado", saves it, removes it from the array, refreshes the adapter
 * and title, and sets the actualizarCandidatos flags of Tratamientos and TratamientosDiio. Sync
 * and baston handlers are registered only between onResume and onPause.
 */
package cl.velvetor.velvetor.tratamientos;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    private ListView lvHistorial;
    /**
     * Passed to the adapter and also edited directly by the long-press handler, which then calls
     * notifyDataSetChanged.
     */
    private JSONArray array;
    private TratamientosCustomCell adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false nothing is loaded and no listener is set; onResume still
        // registers the handlers.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            getCandidatos();
        }
    }

    /**
     * The fundo id comes from Aplicaciones.jsonFundo and is 0 when the key is missing.
     */
    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute, which AsyncTask runs on the
            // main thread after the background step finishes.
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject reply = TratamientoDAO.getTratamientos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy");
                    // Throws when the reply has no results array; success then stays false and
                    // errMsg holds the exception message.
                    array = reply.getJSONArray("results");

                    success = true;
                } catch (JSONException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The adapter and title are set only after a successful load; on failure the list
                // gets no adapter and an error alert names the message.
                if(success) {
                    adapter = new TratamientosCustomCell(TratamientoDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);

                    setTitle();
                }
                else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, TratamientoDiioHistorial.this);
                }
            }
        }.execute();
    }

    /**
     * Overload with no arguments that shows the current size, e.g. 4 entries give "Historial (4)";
     * it needs array to be loaded.
     */
    private void setTitle() {
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()) {
            case R.id.lvHistorial:
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                break;

                            // Only BUTTON_NEGATIVE annuls; BUTTON_POSITIVE leaves the record
                            // unchanged.
                            case DialogInterface.BUTTON_NEGATIVE:
                                try {
                                    // position is the index captured at the long press; the
                                    // removal below uses the same index, so the array must not
                                    // change while the dialog is open.
                                    JSONObject json = (JSONObject)parent.getItemAtPosition(position);
                                    // The record is marked "Anulado" and then saved through
                                    // putTratamiento.
                                    json.put("estado", "Anulado");
                                    TratamientoDAO.putTratamiento(json, true);

                                    ShowAlert.showAlert("Información", "Tratamiento eliminado", TratamientoDiioHistorial.this);

                                    // Drops the annulled entry so the list and the title count
                                    // below match what remains.
                                    array.remove(position);
                                    adapter.notifyDataSetChanged();

                                    setTitle();

                                    // Tratamientos reloads on its next onStart when its flag is
                                    // set; TratamientosDiio receives the same signal through its
                                    // own flag.
                                    Tratamientos.actualizarCandidatos = true;
                                    TratamientosDiio.actualizarCandidatos = true;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                };

                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el tratamiento seleccionado?", TratamientoDiioHistorial.this, dialogClickListener);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        switch (id) {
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
     * activitySyncError for this activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(TratamientoDiioHistorial.this, (String)msg.obj);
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
                    BastonManager.getInstance().activityConnectionSuccessful(TratamientoDiioHistorial.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(TratamientoDiioHistorial.this);
                    // Code 1 carries a String in msg.obj, which is only printed here.
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(TratamientoDiioHistorial.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(TratamientoDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers stay registered only while this activity is resumed; onPause sets both back
        // to null.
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
