/*
 * Records the removal (baja) of one animal from the current farm. An animal comes either from
 * DiioManual through onActivityResult or from a BastonManager read, and both paths go through
 * checkReubicacion, which may move it to the current farm before storing it in jsonGanado and
 * showing its summary. The motivo spinner drives the causa spinner; both are rebuilt in onStart
 * with a leading placeholder row. The add button validates the form, writes a BajaOrg record,
 * marks the animal inactive, resets the selection and refreshes the removal count.
 */
package cl.velvetor.velvetor.bajas;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BajaCausaOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaMotivoOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaOrgDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Baja extends AppCompatActivity implements View.OnClickListener {

    private TextView tvDiio;
    private TextView tvFundo;
    private LinearLayout llFaltantes;
    private LinearLayout llEncontrados;
    private TextView tvFaltantes;
    private TextView tvEncontrados;
    private ImageButton ibBajaAjustes;
    private TextView tvInfo;
    private EditText etFechaBaja;
    private FloatingActionButton fabAdd;
    private TextView tvInfoTratamiento;
    private Spinner spMotivo;
    private Spinner spCausa;
    /**
     * Animal currently selected, or null when none; updateStatus, setupResumenGeneral and
     * ingresarProcedimiento all read this field.
     */
    private JSONObject jsonGanado;
    /**
     * Parallel to the spinner rows: index 0 holds an empty object matching the "Seleccione" row,
     * so a spinner position indexes this array directly.
     */
    private JSONArray motivos;
    private JSONArray causas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login in memory no layout is set and none of the views below are looked up.
        if (Login.isInMemory(this)){
            setContentView(R.layout.activity_baja);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
            clear();
        }
    }

    private void cargarInterfaz(){
        tvInfo = (TextView) findViewById(R.id.tvInfo);

        spMotivo = (Spinner) findViewById(R.id.spMotivo);
        spCausa= (Spinner) findViewById(R.id.spCausa);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        llFaltantes = (LinearLayout) findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);
        tvFaltantes = (TextView) findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);
        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
        ibBajaAjustes = (ImageButton) findViewById(R.id.ibBajaAjustes);
        ibBajaAjustes.setOnClickListener(this);
        etFechaBaja = (EditText) findViewById(R.id.etFechaBaja);
        etFechaBaja.setOnClickListener(this);

        // Defaults the removal date to today in the display format, which ingresarProcedimiento
        // later parses back with the same formatter.
        etFechaBaja.setText(Utility.dfDisplay.format(new Date()));

        spMotivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reloads the causas for the motivo at the selected position. On the
                    // placeholder row the empty object has no id, so optInt yields 0 and the causa
                    // list is loaded for id 0.
                    setupCausaSpinner(motivos.getJSONObject(spMotivo.getSelectedItemPosition()).optInt("baja_motivo_org_sqlite_id"));
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), Baja.this);
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupMotivoSpinner(){
        try {
            // The field is rebuilt with the placeholder first; the local of the same name below
            // holds the DAO rows, which is why the loop writes through Baja.this.
            motivos = new JSONArray();
            motivos.put(new JSONObject());

            JSONArray motivos = BajaMotivoOrgDAO.getAllBajaMotivoOrg().getJSONArray("results");
            List<String> motivoItems = new ArrayList<String>();
            motivoItems.add("Seleccione");
            for (int i = 0; i < motivos.length(); i++){
                motivoItems.add(motivos.getJSONObject(i).optString("name"));
                // Row i of the DAO result lands at index i + 1, matching spinner position i + 1;
                // the first motivo is spinner position 1 and motivos index 1.
                Baja.this.motivos.put(motivos.getJSONObject(i));
            }

            spMotivo.setAdapter((new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, motivoItems)));
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Same layout as setupMotivoSpinner: placeholder at index 0, then each causa returned for the
     * given motivo id, so spinner position and causas index stay aligned.
     */
    private void setupCausaSpinner(int baja_motivo_org_sqlite_id){
        try {
            causas = new JSONArray();
            causas.put(new JSONObject());

            JSONArray causas = BajaCausaOrgDAO.getAllBajaCausaOrg(baja_motivo_org_sqlite_id).getJSONArray("results");
            List<String> causaItems = new ArrayList<String>();
            causaItems.add("Seleccione");
            for (int i = 0; i < causas.length(); i++){
                causaItems.add(causas.getJSONObject(i).optString("name"));
                Baja.this.causas.put(causas.getJSONObject(i));
            }

            spCausa.setAdapter((new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, causaItems)));
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Shows the selected animal's DIIO centered, or the "DIIO:" prompt left-aligned when none is
     * selected; a missing "diio" key is reported in an alert.
     */
    private void updateStatus(){
        try {
            if (jsonGanado != null){
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Drops the selection and hides both info panels; spinners and the date field keep their
     * values.
     */
    private void clear(){
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Counts the BajaOrg records of the current farm under the "Ingreso" label and shows the count
     * in tvEncontrados; it reruns after each removal and each relocation.
     */
    private void getCandidatos(){
        try {
            tvEncontrados.setText(Integer.toString(BajaOrgDAO.getAllBajaOrg(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Ingreso").getJSONArray("results").length()));
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    private void ingresarProcedimiento(){
        // An animal plus a non-placeholder motivo and causa are all required; position 0 on either
        // spinner is the "Seleccione" row.
        if (jsonGanado == null){
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
        } else if (spMotivo.getSelectedItemPosition() == 0 || spCausa.getSelectedItemPosition() == 0 ){
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("created", Utility.dfSQL.format(new Date()));
                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                // The spinner position indexes causas directly because of the placeholder at index
                // 0.
                json.put("baja_causa_org_sqlite_id", causas.getJSONObject(spCausa.getSelectedItemPosition()).getInt("baja_causa_org_sqlite_id"));
                // The date text is parsed here, before either write, so an unparsable date ends in
                // the ParseException alert with nothing saved.
                json.put("fecha_baja", Utility.dfSQL.format(Utility.dfDisplay.parse(etFechaBaja.getText().toString())));

                BajaOrgDAO.postBajaOrg(json, true);

                jsonGanado.put("isactive", "N");
                GanadoDAO.putGanado(jsonGanado, true);

                // After both writes the selection is cleared and the count refreshed, so the next
                // animal starts from an empty form.
                Toast.makeText(this, "Animal dado de baja", Toast.LENGTH_SHORT).show();
                clear();
                getCandidatos();
            } catch (JSONException | ParseException e) {
                ShowAlert.showAlert("Error", e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    private void setupResumenGeneral(){
        // Reads the jsonGanado field, so callers assign it before calling this.
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the treatment text only when it is non-empty; if the key is missing, getString throws
     * and the panel keeps its previous visibility.
     */
    private void checkTratamientos(JSONObject jsonGanado){
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals("")){
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            } else {
                tvInfoTratamiento.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the animal's farm with the current one. On a match the animal is selected directly;
     * otherwise a yes/no dialog comes first, and the animal is selected only inside the dialog
     * callback.
     */
    private void checkReubicacion(final JSONObject jsonGanado){
        final Baja baja = this;
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")){
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", baja, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the BUTTON_NEGATIVE answer moves and selects the animal; any other
                        // answer leaves the previous selection as it was.
                        if (which == DialogInterface.BUTTON_NEGATIVE){
                            try {
                                // The farm id is overwritten and saved before the animal becomes
                                // the selection, and the count is refreshed afterwards.
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));

                                GanadoDAO.putGanado(jsonGanado, true);

                                // Assigned before setupResumenGeneral, which reads the field.
                                Baja.this.jsonGanado = jsonGanado;
                                checkTratamientos(jsonGanado);
                                setupResumenGeneral();
                                updateStatus();
                                getCandidatos();
                            } catch (JSONException e) {
                                ShowAlert.showAlert("Error", e.getMessage(), Baja.this);
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                Baja.this.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                setupResumenGeneral();
                updateStatus();
            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), Baja.this);
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.tvDiio:
                // Static flag read by DiioManual, set before launching it; request code 124 is
                // matched in onActivityResult.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class),124);
                break;
            case R.id.etFechaBaja:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence month + 1; day 5 with month
                        // index 0 becomes "5/1/" followed by the year.
                        String stringBuilder = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaBaja.setText(stringBuilder);
                    }
                });
                break;
            case R.id.ibBajaAjustes:
                startActivity(new Intent(this, BajaAjustes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, BajaHistorial.class));
                break;
            case R.id.llFaltantes:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the count and spinner contents reload when returning from
        // BajaAjustes or BajaHistorial; the causa spinner starts with id 0 until a motivo is
        // chosen.
        getCandidatos();
        setupMotivoSpinner();
        setupCausaSpinner(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; the animal arrives as a JSON string in the
        // "jsonGanado" extra and is parsed before checkReubicacion, and a malformed string is only
        // printed.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case (124) :
                    try {
                        checkReubicacion(new JSONObject(((String)data.getExtras().getSerializable("jsonGanado"))));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private Handler syncHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 102 carries the error text in msg.obj; every other code is ignored.
                case 102:
                    SyncManager.getInstance().activitySyncError(Baja.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Baja.this);
                    break;
                case 1:
                    // A read carries the EID in msg.obj; the animal is looked up by it and sent
                    // through checkReubicacion, and an unknown EID is reported in an alert.
                    BastonManager.getInstance().activityMessageRead(Baja.this);
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), Baja.this);
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Baja.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Baja.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and clearing in onPause means only this activity, while in the
        // foreground, receives sync and reader messages.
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
