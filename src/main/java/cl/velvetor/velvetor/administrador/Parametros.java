/*
 * Shows and saves the day-count parameters, but only when Login.isInMemory reports a user in
 * memory. cargarInterfaz binds the fields. setupParametros then fills two disabled fields with
 * fixed numbers and the other six from ParametroDAO.getParametros. The floating button runs
 * ingresarProcedimiento, which checks every field and writes the six editable values back through
 * ParametroDAO.putParametro. It then calls ReproduccionHelper.setearParametros. While in the
 * foreground the activity hands its two handlers to the SyncManager and BastonManager singletons,
 * and it takes them back in onPause.
 */
package cl.velvetor.velvetor.administrador;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.ParametroDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Parametros extends AppCompatActivity implements View.OnClickListener {

    private EditText etEsperaRevisionPostparto;
    private EditText etDiasRevision;
    private EditText etDiasEsperaEcografia;
    private EditText etDiasSecado;
    private EditText etDiasPreparto;
    private EditText etDiasGestacion;
    private EditText etDiasEstimulacion;
    private EditText etDiasCalostro;
    private FloatingActionButton fabAdd;

    /**
     * Acts only on message code 102, passing msg.obj as a String to activitySyncError with this
     * activity; any other code is dropped.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Parametros.this,
                            (String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Maps codes 0 to 3 to the matching BastonManager callback for this activity; code 1 also
     * prints msg.obj as a String, and unknown codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Parametros.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Parametros.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Parametros.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Parametros.this);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no user in memory, no layout is set and every view field stays null, yet onResume
        // and onPause still register and clear the handlers.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_parametros);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            setupParametros();
        }
    }

    /**
     * Binds the eight fields and the button; the first and third fields are disabled because
     * setupParametros fills them with constants and ingresarProcedimiento never stores them.
     */
    private void cargarInterfaz() {
        etEsperaRevisionPostparto = (EditText) findViewById(R.id.etEsperaRevisionPostparto);
        etEsperaRevisionPostparto.setEnabled(false);
        etDiasRevision = (EditText) findViewById(R.id.etDiasRevision);
        etDiasEsperaEcografia = (EditText) findViewById(R.id.etDiasEsperaEcografia);
        etDiasEsperaEcografia.setEnabled(false);
        etDiasSecado = (EditText) findViewById(R.id.etDiasSecado);
        etDiasPreparto = (EditText) findViewById(R.id.etDiasPreparto);
        etDiasGestacion = (EditText) findViewById(R.id.etDiasGestacion);
        etDiasEstimulacion = (EditText) findViewById(R.id.etDiasEstimulacion);
        etDiasCalostro = (EditText) findViewById(R.id.etDiasCalostro);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    /**
     * Each getInt throws JSONException when its key is missing or not numeric, and the catch shows
     * the message, so fields after the failing key stay blank. For example, with "dias_preparto"
     * absent, secado and revision are filled while preparto, gestacion, estimulacion and calostro
     * stay empty.
     */
    private void setupParametros() {
        try {
            // These two values are constants set before the stored object is read, so they appear
            // even if the read later fails.
            etEsperaRevisionPostparto.setText(Integer.toString(21));
            etDiasEsperaEcografia.setText(Integer.toString(30));
            JSONObject jsonParametros = ParametroDAO.getParametros();
            etDiasSecado.setText(Integer.toString(jsonParametros.getInt("dias_secado")));
            etDiasRevision.setText(Integer.toString(jsonParametros.getInt("dias_revision")));
            etDiasPreparto.setText(Integer.toString(jsonParametros.getInt("dias_preparto")));
            etDiasGestacion.setText(Integer.toString(jsonParametros.getInt("dias_gestacion")));
            etDiasEstimulacion.setText(Integer.toString(jsonParametros.getInt
                    ("dias_estimulacion")));
            etDiasCalostro.setText(Integer.toString(jsonParametros.getInt
                    ("dias_calostro")));
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), Parametros.this);
            e.printStackTrace();
        }
    }

    /**
     * Validates the fields in screen order and stops at the first one Utility.isNumeric rejects,
     * showing only that field's alert; nothing is saved unless all eight pass.
     */
    private void ingresarProcedimiento() {
        try {
            if (!Utility.isNumeric(etEsperaRevisionPostparto.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Parto - Revisión post-parto debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasEsperaEcografia.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Inseminación - Diag. gestación debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasSecado.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Secado - Parto debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasRevision.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Parto - Inseminación debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasPreparto.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Pre-parto - Parto debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasGestacion.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Duración de gestación debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasEstimulacion.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo mínimo de días entre estimulación de celo debe ser mayor o igual a 0", Parametros.this);
            } else if (!Utility.isNumeric(etDiasCalostro.getText().toString())) {
                ShowAlert.showAlert("Error", "El campo Calostro - En Leche debe ser mayor o igual a 0", Parametros.this);
            } else {
                // The object carries six keys, the same ones setupParametros reads; the two fixed
                // fields are validated above but left out.
                JSONObject json = new JSONObject();
                json.put("dias_secado",
                        Integer.parseInt(etDiasSecado.getText().toString()));
                json.put("dias_revision",
                        Integer.parseInt(etDiasRevision.getText().toString()));
                json.put("dias_preparto",
                        Integer.parseInt(etDiasPreparto.getText().toString()));
                json.put("dias_gestacion",
                        Integer.parseInt(etDiasGestacion.getText().toString()));
                json.put("dias_estimulacion",
                        Integer.parseInt(etDiasEstimulacion.getText().toString()));
                json.put("dias_calostro",
                        Integer.parseInt(etDiasCalostro.getText().toString()));
                // A JSONException from any put above jumps to the catch before this line, so a
                // partial object is never stored.
                ParametroDAO.putParametro(json, true);
                // Runs only after putParametro returned without throwing, and the success alert
                // follows it.
                ReproduccionHelper.setearParametros();
                ShowAlert.showAlert("Información", "Parámetros modificados correctamente", Parametros.this);
            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), Parametros.this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the floating button is handled; other ids fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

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
