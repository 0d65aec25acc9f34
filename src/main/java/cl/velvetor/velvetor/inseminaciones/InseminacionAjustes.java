/*
 * Screen for keeping two name catalogs, bull semen and inseminators, each shown in a spinner
 * filled from the "results" array its DAO returns. The add links open a text dialog that posts a
 * new record with isactive "Y". The delete links set isactive "N" on the selected record and put
 * it back. Both actions reload the affected spinner afterwards. While the screen is resumed it
 * registers its handlers with the SyncManager and BastonManager singletons, and it clears them
 * again on pause.
 */
package cl.velvetor.velvetor.inseminaciones;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.InseminacionInseminadorDAO;
import cl.velvetor.velvetor.sqlite.InseminacionSemenDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InseminacionAjustes extends AppCompatActivity implements View.OnClickListener {

    private Spinner spSemen;
    private TextView tvAddSemen;
    private TextView tvDeleteSemen;
    private Spinner spInseminador;
    private TextView tvAddInseminador;
    private TextView tvDeleteInseminador;
    /**
     * Cached "results" arrays from the last spinner load. Index i of each array is the record
     * shown at spinner position i, so delete finds its record by the selected position.
     */
    private JSONArray arraySemen;
    private JSONArray arrayInseminador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false, no layout, views or spinners are set up. The lifecycle
        // methods below still register the handlers.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_inseminacion_semen);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The views must be bound before the spinner setup fills them, so this call comes
            // first.
            cargarInterfaz();
            setupSemenSpinner();
            setupInseminadorSpinner();
        }
    }

    private void cargarInterfaz() {
        spSemen = (Spinner) findViewById(R.id.spSemen);
        tvAddSemen = (TextView) findViewById(R.id.tvAddSemen);
        tvAddSemen.setOnClickListener(this);
        tvDeleteSemen = (TextView) findViewById(R.id.tvDeleteSemen);
        tvDeleteSemen.setOnClickListener(this);
        spInseminador = (Spinner) findViewById(R.id.spInseminador);
        tvAddInseminador = (TextView) findViewById(R.id.tvAddInseminador);
        tvAddInseminador.setOnClickListener(this);
        tvDeleteInseminador = (TextView) findViewById(R.id.tvDeleteInseminador);
        tvDeleteInseminador.setOnClickListener(this);
    }

    /**
     * Builds the display list in the same loop order as arraySemen, which keeps spinner positions
     * equal to array indexes. If the DAO response has no "results" key or an entry lacks "name",
     * the JSONException is only printed. Then arraySemen and the adapter stay as they were before
     * the call.
     */
    private void setupSemenSpinner() {
        try {
            JSONObject response = InseminacionSemenDAO.getAllSemen();
            arraySemen = response.getJSONArray("results");
            List<String> listSemen = new ArrayList<>();
            for (int i = 0; i < arraySemen.length(); i++) {
                listSemen.add(arraySemen.getJSONObject(i).getString("name"));
            }
            spSemen.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listSemen));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupInseminadorSpinner() {
        try {
            // Same loading steps as the semen spinner, but the records come from the inseminator
            // DAO and fill arrayInseminador.
            JSONObject response = InseminacionInseminadorDAO.getAllInseminacionInseminador();
            arrayInseminador = response.getJSONArray("results");
            List<String> listInseminador = new ArrayList<>();
            for (int i = 0; i < arrayInseminador.length(); i++) {
                listInseminador.add(arrayInseminador.getJSONObject(i).getString("name"));
            }
            spInseminador.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listInseminador));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog uses the deprecated AlertDialog button API: setButton2 fills the second button
     * slot and setButton fills the first. Each listener runs its own code whatever its slot.
     */
    private void postSemen() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre Toro");
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry only shows an error, and that alert does not reopen the input
                // dialog. A name made only of spaces is not empty, so it is posted.
                if (input.getText().toString().equals("")) {
                    ShowAlert.showAlert("Error", "Debe ingresar un nombre", InseminacionAjustes.this);
                }
                else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("isactive", "Y");
                        json.put("name", input.getText().toString());
                        // The second argument, true, is passed to the DAO unchanged. After the
                        // post the spinner is reloaded from the DAO, so the new name appears only
                        // if the DAO now returns it.
                        InseminacionSemenDAO.postInseminacionSemen(json, true);
                        ShowAlert.showAlert("Información", "Toro agregado", InseminacionAjustes.this);
                        setupSemenSpinner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            // Cancel has an empty listener. The dialog just closes and nothing is posted.
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * With an empty semen array nothing is shown and nothing is deleted. This depends on
     * setupSemenSpinner having assigned arraySemen.
     */
    private void deleteSemen() {
        if (arraySemen.length() != 0) {
            ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el item seleccionado?", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the callback value -2 deletes, and in the framework this value is
                    // DialogInterface.BUTTON_NEGATIVE. Any other button leaves the record as it
                    // is.
                    if (which == -2) {
                        try {
                            // The selected position picks the cached record. With three bulls and
                            // the second one selected, position 1 returns
                            // arraySemen.getJSONObject(1). That same object is changed in place to
                            // isactive "N" and then sent with the put.
                            JSONObject json = arraySemen.getJSONObject(spSemen.getSelectedItemPosition());
                            json.put("isactive", "N");
                            InseminacionSemenDAO.putInseminacionSemen(json, true);
                            ShowAlert.showAlert("Información", "Ítem eliminado", InseminacionAjustes.this);
                            // Reloading replaces arraySemen and the adapter, so the cache matches
                            // what the DAO now returns.
                            setupSemenSpinner();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Same dialog flow as postSemen, but the name goes to the inseminator DAO and the inseminator
     * spinner is reloaded.
     */
    private void postInseminador() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre Inseminador");
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().equals("")) {
                    ShowAlert.showAlert("Error", "Debe ingresar un nombre", InseminacionAjustes.this);
                }
                else {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("isactive", "Y");
                        json.put("name", input.getText().toString());
                        InseminacionInseminadorDAO.postInseminacionInseminador(json, true);
                        ShowAlert.showAlert("Información", "Inseminador agregado", InseminacionAjustes.this);
                        setupInseminadorSpinner();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });
        alertDialog.show();
    }

    /**
     * Same confirm-and-deactivate flow as deleteSemen, applied to arrayInseminador and the
     * inseminator spinner's selected position.
     */
    private void deleteInseminador() {
        if (arrayInseminador.length() != 0) {
            ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el item seleccionado?", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == -2) {
                        try {
                            JSONObject json = arrayInseminador.getJSONObject(spInseminador.getSelectedItemPosition());
                            json.put("isactive", "N");
                            InseminacionInseminadorDAO.putInseminacionInseminador(json, true);
                            ShowAlert.showAlert("Información", "Ítem eliminado", InseminacionAjustes.this);
                            setupInseminadorSpinner();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * One listener serves all four links and dispatches on the view id. Ids not listed are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvAddSemen:
                postSemen();
                break;
            case R.id.tvDeleteSemen:
                deleteSemen();
                break;
            case R.id.tvAddInseminador:
                postInseminador();
                break;
            case R.id.tvDeleteInseminador:
                deleteInseminador();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow, enabled in onCreate, closes this activity. Other menu
            // items go to the superclass.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Created in a field initializer with the no-argument Handler constructor, so it is bound to
     * the looper of the thread that builds the activity. Messages reach this handler only while
     * onResume has registered it.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    // For code 102, the message object is cast to String and passed to the sync
                    // manager, which deals with the error for this activity.
                    SyncManager.getInstance().activitySyncError(InseminacionAjustes.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Takes connection and tag messages from the BastonManager singleton. Each case hands this
     * activity back to the manager, and none of them changes anything on this screen.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                // connected
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InseminacionAjustes.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InseminacionAjustes.this);
                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InseminacionAjustes.this);
                    break;
                // tag read
                case 1:
                    // The manager is told about the read first. Then the tag string in msg.obj is
                    // only printed to standard output and is not used by this screen.
                    BastonManager.getInstance().activityMessageRead(InseminacionAjustes.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here, and setting null in onPause, means the managers deliver messages only
        // while this activity is in the foreground. Another activity's onResume can then register
        // its own handlers.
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
