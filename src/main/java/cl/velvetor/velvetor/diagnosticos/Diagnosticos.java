/*
 * Android screen for keeping a list of diagnoses that are stored through
 * TratamientoDiagnosticoDAO. It loads the DAO's "results" array into a spinner, adds a new active
 * entry from a text dialog, and marks the selected entry inactive after a yes/no confirmation,
 * reloading the spinner after each change. The spinner labels and jsonDiagnosticos are built side
 * by side so that a spinner position indexes the matching JSON object. While the activity is
 * resumed, it registers its two handlers with the SyncManager and BastonManager singletons, and it
 * clears them on pause.
 */
package cl.velvetor.velvetor.diagnosticos;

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
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnosticos extends AppCompatActivity implements View.OnClickListener {

    private Spinner spDiagnostico;
    private TextView tvAddDiagnostico, tvDeleteDiagnostico;
    /**
     * Kept parallel to the spinner items: index 0 is an empty placeholder object, and index i > 0
     * holds the DAO record shown at spinner position i.
     */
    private JSONArray jsonDiagnosticos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Login.isInMemory returns false, no layout is set and no views are bound.
        // cargarInterfaz must run before getDiagnosticos, because getDiagnosticos writes to
        // spDiagnostico.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_diagnosticos);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            getDiagnosticos();
        }
    }

    private void cargarInterfaz() {
        spDiagnostico = (Spinner) findViewById(R.id.spDiagnostico);
        tvAddDiagnostico = (TextView) findViewById(R.id.tvAddDiagnostico);
        tvAddDiagnostico.setOnClickListener(this);
        tvDeleteDiagnostico = (TextView) findViewById(R.id.tvDeleteDiagnostico);
        tvDeleteDiagnostico.setOnClickListener(this);
    }

    private void getDiagnosticos() {
        try {
            // The array is rebuilt from scratch on every call, so reloading after an add or delete
            // does not duplicate entries.
            jsonDiagnosticos = new JSONArray();
            // This placeholder lines up with the "Seleccione" label at position 0. For example,
            // with two records the spinner shows three items, and position 2 maps to the second
            // record.
            jsonDiagnosticos.put(new JSONObject());
            JSONArray jsonDiagnosticos2 = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results");
            List<String> list = new ArrayList<String>();
            list.add("Seleccione");
            for (int i=0; i<jsonDiagnosticos2.length(); i++) {
                list.add(jsonDiagnosticos2.getJSONObject(i).getString("td_name"));
                jsonDiagnosticos.put(jsonDiagnosticos2.getJSONObject(i));
            }
            spDiagnostico.setAdapter(new ArrayAdapter<String>(Diagnosticos.this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void postDiagnostico() {
        final AlertDialog alertDialog = new AlertDialog.Builder(Diagnosticos.this).create();
        final EditText input = new EditText(Diagnosticos.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre del diagnóstico"
        );
        // If the name is empty, an error is shown and nothing is posted. Otherwise the entry is
        // posted with isactive "Y" and the list is reloaded so that the new name appears.
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String diagnostico = input.getText().toString();
                    if (diagnostico.equals("")) {
                        ShowAlert.showAlert("Error", "Debe ingresar un nombre para el diagnóstico", Diagnosticos.this);
                    } else {
                        JSONObject json = new JSONObject();
                        // New entries are always created as active; deletion later flips this same
                        // flag.
                        json.put("isactive", "Y");
                        json.put("name", diagnostico);
                        TratamientoDiagnosticoDAO.postTratamientoDiagnostico(json, true);
                        ShowAlert.showAlert("Información", "Diagnóstico agregado", Diagnosticos.this);
                        getDiagnosticos();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The cancel listener does nothing; pressing the button just dismisses the dialog.
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    private void deleteDiagnostico() {
        try {
            // The spinner position indexes jsonDiagnosticos directly because of the placeholder at
            // 0. onClick blocks position 0 before this method is reached.
            JSONObject json = jsonDiagnosticos.getJSONObject(spDiagnostico.getSelectedItemPosition());
            // Deletion is soft: the record itself is sent back through putTratamientoDiagnostico
            // with isactive set to "N".
            json.put("isactive", "N");
            TratamientoDiagnosticoDAO.putTratamientoDiagnostico(json, true);
            ShowAlert.showAlert("Información", "Diagnóstico eliminado", Diagnosticos.this);
            getDiagnosticos();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvAddDiagnostico:
                postDiagnostico();
                break;
            case R.id.tvDeleteDiagnostico:
                // Position 0 is the "Seleccione" placeholder, which has no record behind it.
                if (spDiagnostico.getSelectedItemPosition() == 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar un diagnóstico", Diagnosticos.this);
                } else {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el diagnóstico seleccionado?", Diagnosticos.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs only when the confirmation dialog reports
                            // BUTTON_NEGATIVE; any other button leaves the entry untouched.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                deleteDiagnostico();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnSuper = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                returnSuper = false;
                break;
        }
        // Returns true when the home button was handled by finishing the activity; for any other
        // item it returns the superclass result.
        return !returnSuper || super.onOptionsItemSelected(item);
    }

    /**
     * Reacts only to message code 102 and treats msg.obj as a String that it passes to
     * SyncManager's error routine. Any other code is ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Diagnosticos.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Forwards codes 0, 1, 2 and 3 to the matching BastonManager callbacks. Code 1 also expects
     * msg.obj to be a String and prints it. Other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Diagnosticos.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Diagnosticos.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Diagnosticos.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Diagnosticos.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are registered on every resume, so the managers get this activity's
        // handlers again after another screen has replaced them.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handlers are cleared on pause, which pairs with their registration in onResume.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
