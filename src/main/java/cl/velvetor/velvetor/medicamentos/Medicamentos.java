/*
 * Lets the user browse, edit and soft-delete locally stored medications and the dose and series
 * lists of each one. Three spinners are backed by JSONArrays that each start with an empty
 * placeholder object matching the "Seleccione" row, so a spinner position indexes its array
 * directly. Choosing a medication loads its doses and series and fills the edit fields. The add,
 * delete and save actions write through the SQLite DAOs and then reload the affected list, and
 * deletions set "isactive" to "N" instead of removing anything. SyncManager and BastonManager
 * receive this activity's Handlers between onResume and onPause.
 */
package cl.velvetor.velvetor.medicamentos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Medicamentos extends AppCompatActivity implements View.OnClickListener {
    // ---- Vars ----
    private EditText etNombreMedicamento;

    private EditText etRegistroSag;
    private EditText etRepetirCada;
    private EditText etRepetir;

    private Spinner spDosis;
    private Spinner spMedicamentos;
    private RadioButton rbHoras;
    private RadioButton rbDias;
    private Spinner spSerie;

    private FloatingActionButton fabAdd;

    /**
     * Each array is rebuilt by its get method. Index 0 is an empty JSONObject, so array index i
     * matches spinner position i, and position 0 carries no keys.
     */
    private JSONArray jsonMedicamentos;
    private JSONArray jsonDosis;
    private JSONArray jsonSeries;

    private EditText etResguardoLeche;
    private EditText etResguardoCarne;
    private TextView tvAddMedicamento;
    private TextView tvAddDosis;
    private TextView tvAddSerie;

    private TextView tvDeleteMedicamento;
    private TextView tvDeleteDosis;
    private TextView tvDeleteSerie;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Login.isInMemory returns false, no layout is set and every view field stays null,
        // yet onResume still registers both handlers.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_medicamentos);
            // Forzar portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
            // Passing 0 loads the list without preselecting any medication, so the spinner stays
            // on "Seleccione".
            getMedicamentos(0);
        }
    }

    private void cargarInterfaz() {
        // ---- Cargar elementos ----
        rbHoras = (RadioButton) findViewById(R.id.rbHoras);
        rbDias = (RadioButton) findViewById(R.id.rbDias);
        etNombreMedicamento = (EditText) findViewById(R.id.etNombreMedicamento);
        etRegistroSag = (EditText) findViewById(R.id.etRegistroSag);
        etRepetirCada = (EditText) findViewById(R.id.etRepetirCada);

        etRepetir = (EditText) findViewById(R.id.etRepetir);
        spDosis = (Spinner) findViewById(R.id.spDosis);

        spSerie = (Spinner) findViewById(R.id.spSerie);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        // ---- Mostrar JSONs en spinners ----
        spMedicamentos = (Spinner) findViewById(R.id.spSemen);
        spMedicamentos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // Obtener id para cargar datos en spinners
                    final int medicamento_sqlite_id;
                    // optInt returns 0 for the keyless placeholder at position 0, so choosing
                    // "Seleccione" gives id 0 instead of throwing.
                    medicamento_sqlite_id = jsonMedicamentos.getJSONObject(position).optInt("medicamento_sqlite_id");

                    // Buscar dosis y series del medicamento
                    getDosis(medicamento_sqlite_id);
                    getSeries(medicamento_sqlite_id);
                    // Obtener medicamento seleccionado y cargar datos en interfaz
                    final JSONObject json = jsonMedicamentos.getJSONObject(position);
                    // Only a real medication (id > 0) is read with getInt and getString; a missing
                    // key throws JSONException, which the catch shows as an error alert.
                    if (medicamento_sqlite_id > 0) {
                        etResguardoLeche.setText(Integer.toString(json.getInt("resguardo_leche")));
                        etResguardoCarne.setText(Integer.toString(json.getInt("resguardo_carne")));
                        etRegistroSag.setText(json.getString("registro_sag"));
                        etRepetir.setText(Integer.toString(json.getInt("repetir")));
                        etRepetirCada.setText(Integer.toString(json.getInt("repetir_cada")));
                        String repetir_unidad = json.getString("repetir_unidad");
                        // The stored unit is compared with the radio buttons' visible labels, the
                        // same text ingresarProcedimiento saves. A value matching neither, such as
                        // "", leaves the radio state as it was.
                        if (repetir_unidad.equals(rbHoras.getText().toString())) {
                            rbHoras.setChecked(true);
                        } else if (repetir_unidad.equals(rbDias.getText().toString())) {
                            rbDias.setChecked(true);
                        }
                    } else {
                        // The placeholder clears the text fields only; the radio buttons keep
                        // whatever was checked before.
                        etResguardoLeche.setText("");
                        etResguardoCarne.setText("");
                        etRegistroSag.setText("");
                        etRepetir.setText("");
                        etRepetirCada.setText("");
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), Medicamentos.this);
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvAddMedicamento = (TextView) findViewById(R.id.tvAddMedicamento);
        tvAddMedicamento.setOnClickListener(this);

        tvDeleteMedicamento = (TextView) findViewById(R.id.tvDeleteMedicamento);
        tvDeleteMedicamento.setOnClickListener(this);

        etResguardoLeche = (EditText) findViewById(R.id.etResguardoLeche);
        etResguardoCarne = (EditText) findViewById(R.id.etResguardoCarne);
        tvAddDosis = (TextView) findViewById(R.id.tvAddDosis);
        tvAddDosis.setOnClickListener(this);

        tvDeleteDosis = (TextView) findViewById(R.id.tvDeleteDosis);
        tvDeleteDosis.setOnClickListener(this);

        tvAddSerie = (TextView) findViewById(R.id.tvAddSerie);
        tvAddSerie.setOnClickListener(this);

        tvDeleteSerie = (TextView) findViewById(R.id.tvDeleteSerie);
        tvDeleteSerie.setOnClickListener(this);
    }


    // ---- DB ----
    private void getMedicamentos(final int medicamento_sqlite_id) {
        // Rebuilds jsonMedicamentos and the spinner adapter from the "results" array of
        // MedicamentoDAO.getMedicamentos. When a positive id is given, it then selects that
        // medication's row.
        try {
            jsonMedicamentos = new JSONArray();
            // The placeholder pairs with the "Seleccione" label added below, so the name list and
            // the JSON array always have the same length.
            jsonMedicamentos.put(new JSONObject());

            JSONObject json = MedicamentoDAO.getMedicamentos();
            final JSONArray jsonMedicamentos_ = json.getJSONArray("results");
            // Cargar nombres de lista de medicamentos
            List<String> listaNombres = new ArrayList<>();
            listaNombres.add("Seleccione");
            for (int i = 0; i < jsonMedicamentos_.length(); i++) {
                listaNombres.add(jsonMedicamentos_.getJSONObject(i).getString("display_name"));
                // Objeto para desplegar datos
                jsonMedicamentos.put(jsonMedicamentos_.getJSONObject(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaNombres);
            spMedicamentos.setAdapter(adapter);

            // Seleccionar item en spinner
            if (medicamento_sqlite_id > 0) {
                // Starts at 1 to skip the placeholder, whose getInt would throw. For example, id 7
                // stored at array index 3 gives setSelection(3), the fourth row. If no entry
                // matches, no selection call is made.
                for (int i = 1; i < jsonMedicamentos.length(); i++) {
                    if (medicamento_sqlite_id == jsonMedicamentos.getJSONObject(i).getInt("medicamento_sqlite_id")) {
                        spMedicamentos.setSelection(i);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException thrown before setAdapter leaves the spinner with its previous
            // adapter while jsonMedicamentos has already been replaced.
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getMedicamentos for the doses that MedicamentoDosisDAO returns for the given
     * id, labelled by "md_name"; no row is preselected.
     */
    private void getDosis(final int medicamento_sqlite_id) {
        try {
            jsonDosis = new JSONArray();
            jsonDosis.put(new JSONObject());

            JSONObject json = MedicamentoDosisDAO.getMedicamentoDosis(medicamento_sqlite_id);
            final JSONArray jsonDosis_ = json.getJSONArray("results");
            // Cargar nombres de lista de dosis
            List<String> listaNombres = new ArrayList<>();
            listaNombres.add("Seleccione");
            for (int i = 0; i < jsonDosis_.length(); i++) {
                listaNombres.add(jsonDosis_.getJSONObject(i).getString("md_name"));
                // Objeto para desplegar datos
                jsonDosis.put(jsonDosis_.getJSONObject(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaNombres);
            spDosis.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getSeries(final int medicamento_sqlite_id) {
        try {
            jsonSeries = new JSONArray();
            jsonSeries.put(new JSONObject());

            // Series come from MedicamentoSerieDAO.getAllMedicamentoSerie for the given id and are
            // labelled by "display_name", with the same placeholder at index 0.
            final JSONArray jsonSeries_ = MedicamentoSerieDAO.getAllMedicamentoSerie(medicamento_sqlite_id).getJSONArray("results");
            // Cargar nombres de lista de series
            List<String> listaNombres = new ArrayList<>();
            listaNombres.add("Seleccione");
            for (int i = 0; i < jsonSeries_.length(); i++) {
                listaNombres.add(jsonSeries_.getJSONObject(i).getString("display_name"));
                // Objeto para desplegar datos
                jsonSeries.put(jsonSeries_.getJSONObject(i));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listaNombres);
            spSerie.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a dose name in a dialog with an inline EditText. On "Ok" it stores a new active
     * dose linked to medicamento_sqlite_id and reloads the dose spinner for that id.
     */
    private void postDosis(final int medicamento_sqlite_id) {
        // Pedir nombre de la dosis
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre de la dosis");
        alertDialog.setMessage("Ejemplo: 5 ml");

        // setButton2 puts "Ok" in the dialog's negative-button slot and setButton puts "Cancelar"
        // in the positive slot; only the "Ok" listener does any work.
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                try {
                    String diagnostico = input.getText().toString();
                    // An empty name shows an error and saves nothing; text made only of spaces
                    // passes this check.
                    if (diagnostico.equals("")) {
                        ShowAlert.showAlert("Error", "Debe ingresar un nombre para la dosis", Medicamentos.this);

                    } else {

                        // Guardar dosis en BD
                        JSONObject json = new JSONObject();
                        json.put("isactive", "Y");
                        json.put("medicamento_sqlite_id", medicamento_sqlite_id);
                        json.put("name", diagnostico);
                        MedicamentoDosisDAO.postMedicamentoDosis(json, true);

                        ShowAlert.showAlert("Información", "Dosis ingresada correctamente", Medicamentos.this);
                        // Actualizar dosis
                        getDosis(medicamento_sqlite_id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    private void deleteMedicamento() {
        try {
            // The caller has already rejected position 0, so this is a real cached medication
            // object. Setting "isactive" to "N" and writing the whole object back is the deletion.
            JSONObject json = jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition());
            json.put("isactive", "N");
            MedicamentoDAO.putMedicamento(json, true);

            ShowAlert.showAlert("Información", "Medicamento eliminado", this);
            // Reloading with 0 drops the selection back to "Seleccione". That selection fires the
            // listener, which clears the fields and reloads doses and series for id 0.
            getMedicamentos(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteDosis() {
        try {
            // onClick has already rejected dose position 0. The dose list is then refreshed using
            // the medication still selected in spMedicamentos.
            JSONObject json = jsonDosis.getJSONObject(spDosis.getSelectedItemPosition());
            json.put("isactive", "N");
            MedicamentoDosisDAO.putMedicamentoDosis(json, true);

            ShowAlert.showAlert("Información", "Dosis eliminada", this);
            getDosis(jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deleteSerie() {
        try {
            // Same soft delete as deleteDosis, applied to the cached series object at the selected
            // series position.
            JSONObject json = jsonSeries.getJSONObject(spSerie.getSelectedItemPosition());
            json.put("isactive", "N");
            MedicamentoSerieDAO.putMedicamentoSerie(json, true);

            ShowAlert.showAlert("Información", "Serie eliminada", this);
            getSeries(jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Validates the form, then saves the selected medication. The checks run in order and stop at
     * the first failure: a medication is chosen, both resguardo values are numeric, "repetir cada"
     * is numeric, a unit is checked when "repetir cada" is not 0, and "repetir" is numeric.
     */
    private void ingresarProcedimiento() {
        try {
            if (spMedicamentos.getSelectedItemPosition() == 0) {
                // No hay ningún medicamento seleccionado
                ShowAlert.showAlert("Error", "Debe seleccionar un medicamento antes de guardar los cambios", this);
            } else {
                if (!Utility.isNumeric(etResguardoLeche.getText().toString()) || !Utility.isNumeric(etResguardoCarne.getText().toString())) {
                    ShowAlert.showAlert("Error", "Debe ingresar días de resguardo para leche y carne", this);
                } else if (!Utility.isNumeric(etRepetirCada.getText().toString())) {
                    ShowAlert.showAlert("Error", "El campo \"repetir cada\" se encuentra mal ingresado", this);
                } else if (Integer.parseInt(etRepetirCada.getText().toString()) != 0 && !rbHoras.isChecked() && !rbDias.isChecked()) {
                    ShowAlert.showAlert("Error", "En el campo \"repetir cada\" debe seleccionar la opción días u horas", this);
                } else if (!Utility.isNumeric(etRepetir.getText().toString())) {
                    ShowAlert.showAlert("Error", "El campo \"número de veces a repetir\" se encuentra mal ingresado", this);
                } else {
                    // A fresh object holds only the form fields plus the id, so putMedicamento
                    // receives these keys rather than the cached list entry.
                    JSONObject json = new JSONObject();
                    json.put("isactive", "Y");
                    json.put("resguardo_leche", Integer.parseInt(etResguardoLeche.getText().toString()));
                    json.put("resguardo_carne", Integer.parseInt(etResguardoCarne.getText().toString()));
                    json.put("registro_sag", etRegistroSag.getText().toString());
                    json.put("repetir", Integer.parseInt(etRepetir.getText().toString()));
                    json.put("repetir_cada", Integer.parseInt(etRepetirCada.getText().toString()));
                    String repetir_unidad = "";
                    // Example: "repetir cada" of "0" saves unit "" even if a radio is checked,
                    // while "8" with rbHoras checked saves rbHoras's label. The put below runs in
                    // every case and overwrites the "" put here.
                    if (Integer.parseInt(etRepetirCada.getText().toString()) == 0) {
                        json.put("repetir_unidad", "");
                    } else if (rbHoras.isChecked()) {
                        repetir_unidad = rbHoras.getText().toString();
                    } else if (rbDias.isChecked()) {
                        repetir_unidad = rbDias.getText().toString();
                    }
                    json.put("repetir_unidad", repetir_unidad);
                    // Position is nonzero because of the first check, so this reads a real cached
                    // medication's id.
                    json.put("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                    MedicamentoDAO.putMedicamento(json, true);
                    // Reloading with the saved id rebuilds the list from the DAO and reselects the
                    // same medication, so the fields show the stored values.
                    getMedicamentos(json.getInt("medicamento_sqlite_id"));

                    // Mostrar éxito
                    ShowAlert.showAlert("Información", "Medicamento guardado", this);
                }

            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }


    /*
     * Vuelve de activities
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 177 comes from tvAddMedicamento (NuevoMedicamento) and 178 from tvAddSerie
        // (NuevaSerie). Both read medicamento_sqlite_id from the returned extras as an Integer.
        // Results other than RESULT_OK are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 177) {
                // Medicamento agregado
                ShowAlert.showAlert("Información", "Medicamento ingresado correctamente.\nFavor ingresar dosis y series correspondientes", this);
                int medicamento_sqlite_id = (Integer) data.getExtras().getSerializable("medicamento_sqlite_id");
                // Reloads the medication list with the returned id, so the new medication is
                // selected and its (empty) doses and series are loaded.
                getMedicamentos(medicamento_sqlite_id);
            } else if (requestCode == 178) {
                // Serie agregado
                ShowAlert.showAlert("Información", "Serie ingresada correctamente", this);
                int medicamento_sqlite_id = (Integer) data.getExtras().getSerializable("medicamento_sqlite_id");
                // Only the series spinner is refreshed; the medication selection and dose list
                // stay as they were.
                getSeries(medicamento_sqlite_id);
            }
        }
    }

    // ---- Eventos de interfaz ----
    @Override
    public void onClick(View v) {
        // Dispatches the floating button and the six add/delete text views. A JSONException from
        // reading the selected medication's id is caught here and only printed.
        int id = v.getId();

        try {
            switch (id) {
                case R.id.fabAdd:
                    ingresarProcedimiento();
                    break;
                case R.id.tvAddMedicamento:
                    startActivityForResult(new Intent(this, NuevoMedicamento.class), 177);
                    break;
                case R.id.tvDeleteMedicamento:
                    // Position 0 is the placeholder, so each add or delete action first rejects it
                    // with an error alert.
                    if (spMedicamentos.getSelectedItemPosition() == 0) {
                        // No hay ningún medicamento seleccionado
                        ShowAlert.showAlert("Error", "Debe seleccionar un medicamento", this);
                    } else {
                        // Confirmar eliminación
                        ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el medicamento seleccionado?",
                                this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // -2 is DialogInterface.BUTTON_NEGATIVE, so the deletion
                                        // runs only for the button in the negative slot of the
                                        // askYesNo dialog; other buttons do nothing.
                                        if (which == -2) {
                                            // Eliminar medicamento
                                            deleteMedicamento();
                                        }
                                    }
                                });
                    }
                    break;
                case R.id.tvAddDosis:
                    if (spMedicamentos.getSelectedItemPosition() == 0) {
                        // No hay ningún medicamento seleccionado
                        ShowAlert.showAlert("Error", "Debe seleccionar un medicamento antes de agregar una dosis", this);
                    } else {
                        // The id is read at click time and captured by postDosis's listener, so
                        // the dose is linked to this medication even if the selection changes
                        // while the dialog is open.
                        postDosis(jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                    }
                    break;
                case R.id.tvDeleteDosis:
                    if (spDosis.getSelectedItemPosition() == 0) {
                        // No hay ninguna dosis seleccionada
                        ShowAlert.showAlert("Error", "Debe seleccionar una dosis", this);
                    } else {
                        // Confirmar eliminación
                        ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la dosis seleccionada?",
                                this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == -2) {
                                            // Eliminar dosis
                                            deleteDosis();
                                        }
                                    }
                                });
                    }
                    break;
                case R.id.tvAddSerie:
                    if (spMedicamentos.getSelectedItemPosition() == 0) {
                        // No hay ningún medicamento seleccionado
                        ShowAlert.showAlert("Error", "Debe seleccionar un medicamento antes de agregar una serie", this);
                    } else {
                        // Ir a activity para agregar serie
                        Intent intent = new Intent(this, NuevaSerie.class);
                        // The id travels as an int extra; onActivityResult, under code 178, reads
                        // medicamento_sqlite_id back from the returned data to refresh the series.
                        intent.putExtra("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamentos.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                        startActivityForResult(intent, 178);
                    }
                    break;
                case R.id.tvDeleteSerie:
                    if (spSerie.getSelectedItemPosition() == 0) {
                        // No hay ninguna serie seleccionada
                        ShowAlert.showAlert("Error", "Debe seleccionar una serie", this);
                    } else {
                        // Confirmar eliminación
                        ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la serie seleccionada?",
                                this, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == -2) {
                                            // Eliminar serie
                                            deleteSerie();
                                        }
                                    }
                                });
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Botón "Up" de la Toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;

        switch (id) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    // Handler para sincronizacion
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Medicamentos.this, (String) msg.obj);
                    break;
            }
        }
    };

    // Handler para bastones
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes 0, 2 and 3 call the BastonManager callbacks for a successful, interrupted and
            // failed connection. Code 1 reports a read message and prints msg.obj, cast to String;
            // other codes are ignored.
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Medicamentos.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Medicamentos.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Medicamentos.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Medicamentos.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so the shared singletons hold this activity's
        // handlers only while it is in the foreground.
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
