/*
 * Records a post-parto revision for one animal at the current fundo. An animal is loaded from a
 * manually entered DIIO, a reader EID message or a value kept in GanadoManager, and each passes
 * through checkReubicacion and setupLayout before it becomes jsonGanado. The user picks an estado
 * and builds a list of medication entries from cascading spinners: a medication, then its dosis
 * and series, plus a vía. The floating button first stores a treatment with its medications, when
 * there are any, and then the revision itself. The entry list and a saved copy live in static
 * arrays, so they outlive this screen and are kept when the next animal is loaded. Candidate
 * counts are read from RevisionDAO on start, after a relocation and after each save.
 */
package cl.velvetor.velvetor.revisionespp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.OnDeleteClickListener;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.desecho.DesechoManager;
import cl.velvetor.velvetor.desecho.DesechoMotivo;
import cl.velvetor.velvetor.desecho.OnCompletionListener;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.ganado.GanadoObservacion;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.medicamentos.Medicamentos;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoMedicamentoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoViaDAO;
import cl.velvetor.velvetor.tratamientos.TratamientoMedicamentoCustomCell;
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

/**
 * Acts as the click and long-click listener for its own views; onClick and onLongClick dispatch on
 * the view id.
 */
public class RevisionDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Public and static, so it is one flag for the whole process. onCreate sets it true, and
     * onStart reloads the counts only while it is true, then clears it.
     */
    public static boolean actualizarCandidatos;
    /**
     * Set before the Medicamentos screen opens, so the medication spinner is rebuilt in the next
     * onStart.
     */
    private boolean actualizarMedicamentos;
    /**
     * While this is true and no medication is listed, saving first asks for confirmation. A
     * confirmed save or an added entry turns it off, and emptying the list turns it back on.
     */
    private boolean advertenciaNoMeds;
    private FloatingActionButton fabAdd;
    private TextView tvFundo;
    private TextView tvDiio;
    private TextView tvFaltantes;
    private TextView tvEncontrados;
    private TextView tvFaltantesListas;
    private LinearLayout llFaltantes;
    private LinearLayout llEncontrados;
    private LinearLayout llFaltantesListas;
    private TextView tvEsCandidato;
    private TextView tvInfo;
    private TextView tvInfoTratamiento;
    /**
     * Result of the getCandidatos query made with true. setupEsCandidato searches it by
     * ganado_sqlite_id, so it must be filled before an animal is shown.
     */
    private JSONArray arrayFaltantesListos;
    private Spinner spMedicamento;
    private ImageView ivEditarMedicamento;
    private Spinner spEstado;
    private Spinner spDosis;
    private Spinner spSerie;
    private Spinner spVia;
    private EditText etObservaciones;
    private EditText etFechaAplicacion;
    private Button btnAgregar;
    private Button btnGuardar;
    private Button btnLimpiar;
    private Button btnRestaurar;
    private ListView lvMedicamentos;
    /**
     * Working list of medication entries shown by the adapter. Because it is static, it survives
     * this activity being finished and recreated, and it keeps its entries when the next animal is
     * loaded.
     */
    private static JSONArray jsonMedicamentosAgregados = new JSONArray();
    /**
     * Copy made by guardarListaMedicamentos and put back by restaurarListaMedicamentos. It is
     * static like the working list, which is why onCreate can restore its count label.
     */
    private static JSONArray jsonMedicamentosGuardados = new JSONArray();

    /**
     * Animal currently loaded. It stays null until setupLayout accepts one and becomes null again
     * after clear, and ingresarProcedimiento refuses to save while it is null.
     */
    private JSONObject jsonGanado;
    /**
     * Each of these four arrays has an empty JSONObject at index 0, matching the Seleccione entry
     * of its spinner. A spinner position therefore indexes the array directly: position 2 reads
     * element 2, which is the second real row.
     */
    private JSONArray jsonMedicamentos;
    private JSONArray jsonDosis;
    private JSONArray jsonSeries;
    private JSONArray jsonVias;
    /**
     * Index 0 is the placeholder that ingresarProcedimiento rejects. The selected text itself is
     * what gets stored as the revision estado.
     */
    private String[] estados = {"Seleccione", "E1", "E2", "E3", "Normal", "Piometra", "Rechequear", "Retención de placenta", "Sucia"};
    /**
     * Used instead of estados when the stored organizacion_id is 7.
     */
    private String[] estados_tamesis = {"Seleccione", "E1", "E2", "E3", "Loquio", "Metritis", "Metritis tóxica", "Normal", "Retención de placenta"};
    private TratamientoMedicamentoCustomCell adapter;

    /**
     * True until the first onStart of this instance, which then schedules the list height
     * adjustment and reloads an animal kept in GanadoManager.
     */
    private boolean firstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session in memory nothing is inflated or wired, so none of the view fields are
        // assigned.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_revision_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actualizarCandidatos = true;
            actualizarMedicamentos = true;
            advertenciaNoMeds = true;
            firstRun = true;
            // Order matters here. cargarInterfaz assigns the views that clear and getVias write
            // to. getVias fills the vía spinner once, since vías do not depend on the medication.
            // setTextBtnGuardar then shows the count of a saved list still held in the static
            // array.
            cargarInterfaz();
            clear();
            getVias();
            setTextBtnGuardar();
        }
    }

    /**
     * Finds and wires every view. Each clickable view routes to onClick or onLongClick of this
     * activity, and the medication spinner gets its own selection listener.
     */
    private void cargarInterfaz() {
        etObservaciones = (EditText)findViewById(R.id.etObservaciones);
        etFechaAplicacion = (EditText)findViewById(R.id.etFechaAplicacion);
        etFechaAplicacion.setOnClickListener(this);
        // Defaults the application date to today in dfDisplay format. agregarMedicamento and
        // ingresarProcedimiento both parse this text with the same format.
        etFechaAplicacion.setText(Utility.dfDisplay.format(new Date()));
        spDosis = (Spinner)findViewById(R.id.spDosis);
        spSerie = (Spinner)findViewById(R.id.spSerie);
        spVia = (Spinner)findViewById(R.id.spVia);
        spMedicamento = (Spinner)findViewById(R.id.spMedicamento);
        // Choosing a medication reloads both the dosis and series spinners for it, which also
        // resets their selections to the placeholder. The placeholder row has no
        // medicamento_sqlite_id, so optInt gives 0 and both lists are queried with 0.
        spMedicamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    int medicamento_sqlite_id = jsonMedicamentos.getJSONObject(arg2).optInt("medicamento_sqlite_id");
                    getDosis(medicamento_sqlite_id);
                    getSeries(medicamento_sqlite_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvDiio.setOnLongClickListener(this);

        llFaltantes = (LinearLayout) findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);
        llFaltantesListas = (LinearLayout) findViewById(R.id.llFaltantesListas);
        llFaltantesListas.setOnClickListener(this);
        tvFaltantes = (TextView) findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);
        tvFaltantesListas = (TextView) findViewById(R.id.tvFaltantesListas);
        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);
        tvInfo = (TextView) findViewById(R.id.tvInfo);

        ivEditarMedicamento = (ImageView)findViewById(R.id.ivEditarMedicamento);
        ivEditarMedicamento.setOnClickListener(this);

        btnAgregar = (Button)findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(this);
        btnGuardar = (Button)findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(this);
        btnLimpiar = (Button)findViewById(R.id.btnLimpiar);
        btnLimpiar.setOnClickListener(this);
        btnRestaurar = (Button)findViewById(R.id.btnRestaurar);
        btnRestaurar.setOnClickListener(this);
        lvMedicamentos = (ListView) findViewById(R.id.lvMedicamentos);
        // ESTADO
        spEstado = (Spinner)findViewById(R.id.spEstado);
        // A missing organizacion_id reads as 0 and gets the default estados list.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("cl.velvetor.velvetor", Context.MODE_PRIVATE);
        int organizacion_id = preferences.getInt("organizacion_id", 0);
        if (organizacion_id == 7) {
            spEstado.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, estados_tamesis));
        } else {
            spEstado.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, estados));
        }
        // The adapter wraps the static working list itself. Every change to
        // jsonMedicamentosAgregados must therefore be followed by notifyDataSetChanged and a
        // height recalculation, as each caller here does.
        adapter = new TratamientoMedicamentoCustomCell(this, jsonMedicamentosAgregados, new OnDeleteClickListener() {
            @Override
            public void onDeleteListener(final int position) {
                try {
                    final JSONObject json = jsonMedicamentosAgregados.getJSONObject(position);
                    // getString throws when m_name is missing, which skips the dialog entirely.
                    // The other fields use optString and show as empty text.
                    String msg = "Está seguro de eliminar el medicamento " + json.getString("m_name") + " - " + json.optString("md_name") + " - " + json.optString("fecha_aplicacion") + "?";
                    ShowAlert.askYesNo("Eliminar", msg, RevisionDiio.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // Removes the entry only when the dialog reports which == -2, the
                                // value of DialogInterface.BUTTON_NEGATIVE. Removing the last
                                // entry turns the empty-list warning back on.
                                case -2:
                                    jsonMedicamentosAgregados.remove(position);
                                    adapter.notifyDataSetChanged();
                                    Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
                                    if (jsonMedicamentosAgregados.length() == 0) {
                                        advertenciaNoMeds = true;
                                    }
                                    break;
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        lvMedicamentos.setAdapter(adapter);
    }

    /**
     * Shows the loaded animal's diio centered, or the DIIO: placeholder left-aligned when no
     * animal is loaded.
     */
    private void updateStatus() {
        try {
            if (jsonGanado != null) {
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the animal and hides its info, treatment and candidate views. It leaves the estado
     * selection, the application date and the medication list as they are, so the same entries
     * carry over to the next animal.
     */
    private void clear() {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        etObservaciones.setText("");
        tvInfo.setVisibility(View.GONE);
        tvEsCandidato.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * With force, the three queries run in an AsyncTask and the labels update in onPostExecute;
     * otherwise they run on the calling thread. Both paths use the fundo_pg_id of
     * Aplicaciones.jsonFundo and keep the third result in arrayFaltantesListos.
     */
    private void getCandidatos(boolean force) {
        if (force) {
            new AsyncTask<Void, Void, Void>() {
                boolean success = false;
                String errMsg;
                // These fields are filled in doInBackground and read only in onPostExecute, which
                // runs after it on the UI thread.
                int encontrados;
                int faltantes;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Count of revisions returned for Hoy and Ingreso. The next two calls
                        // differ only in the boolean, and only the true result is kept as an
                        // array.
                        encontrados = RevisionDAO.getAllRevision(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length();
                        faltantes = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), false).getJSONArray("results").length();
                        arrayFaltantesListos = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), true).getJSONArray("results");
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
                    if (success) {
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(faltantes));
                        tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
                    } else {
                        // On failure the labels keep their previous values.
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, RevisionDiio.this);
                    }
                }
            }.execute();
        } else {
            // Synchronous path, used from onStart and after a relocation, so the candidate array
            // is current before setupLayout runs.
            try {
                tvEncontrados.setText(Integer.toString(RevisionDAO.getAllRevision(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length()));
                tvFaltantes.setText(Integer.toString(RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), false).getJSONArray("results").length()));
                arrayFaltantesListos = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), true).getJSONArray("results");
                tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches arrayFaltantesListos linearly for the loaded animal's ganado_sqlite_id. A match
     * shows the es_candidato text in colorPrimary; otherwise it shows no_es_candidato in burdeo.
     * It reads the jsonGanado field, so setupLayout assigns that field first.
     */
    private void setupEsCandidato() {
        try {
            boolean contains = false;
            for (int i = 0; i < arrayFaltantesListos.length(); i++) {
                if (jsonGanado.getInt("ganado_sqlite_id") == arrayFaltantesListos.getJSONObject(i).getInt("ganado_sqlite_id")) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                tvEsCandidato.setText(getString(R.string.es_candidato));
                tvEsCandidato.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            } else {
                tvEsCandidato.setText(getString(R.string.no_es_candidato));
                tvEsCandidato.setTextColor(ContextCompat.getColor(this, R.color.burdeo));
            }
            tvEsCandidato.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Builds one entry from the four spinners and the date field and appends it to the working
     * list. A medication already listed for the same day is refused, even with a different dosis,
     * series or vía, while the same medication on another day is accepted.
     */
    private void agregarMedicamento() {
        try {
            JSONObject json;
            boolean contains = false;
            for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                // Both dates pass through dfDisplay parse and format before they are compared, so
                // any two texts dfDisplay reads as the same day compare equal. This check runs
                // before the placeholder checks, so with no medication selected it compares
                // against id 0.
                if ((jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id") == jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).optInt("medicamento_sqlite_id"))
                        && (Utility.dfDisplay.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))).equals(Utility.dfDisplay.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString()))))) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                ShowAlert.showAlert("Información", "El medicamento ya se encuentra agregado", this);
            } else {
                // The placeholder positions are checked in this order, and only the first missing
                // choice is reported.
                if (spMedicamento.getSelectedItemPosition() == 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar un medicamento", this);
                } else if (spDosis.getSelectedItemPosition() == 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar una dosis", this);
                } else if (spVia.getSelectedItemPosition() == 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar una vía", this);
                } else if (spSerie.getSelectedItemPosition() == 0) {
                    ShowAlert.showAlert("Error", "Debe seleccionar una serie", this);
                } else {
                    // Stores the ids later used to save the treatment, plus the names shown by the
                    // list row and the delete prompt. The date is normalized through dfDisplay.
                    json = new JSONObject();
                    json.put("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                    json.put("m_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("m_name"));
                    json.put("display_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("display_name"));
                    json.put("fecha_aplicacion", Utility.dfDisplay.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString())));
                    json.put("medicamento_dosis_sqlite_id", jsonDosis.getJSONObject(spDosis.getSelectedItemPosition()).getInt("medicamento_dosis_sqlite_id"));
                    json.put("md_name", jsonDosis.getJSONObject(spDosis.getSelectedItemPosition()).getString("md_name"));
                    json.put("medicamento_serie_sqlite_id", jsonSeries.getJSONObject(spSerie.getSelectedItemPosition()).getInt("medicamento_serie_sqlite_id"));
                    json.put("ms_name", jsonSeries.getJSONObject(spSerie.getSelectedItemPosition()).getString("ms_name"));
                    json.put("tratamiento_via_pg_id", jsonVias.getJSONObject(spVia.getSelectedItemPosition()).getInt("tratamiento_via_pg_id"));
                    json.put("tv_name", jsonVias.getJSONObject(spVia.getSelectedItemPosition()).getString("tv_name"));
                    jsonMedicamentosAgregados.put(json);
                    adapter.notifyDataSetChanged();
                    Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
                    // With at least one entry listed, the no-medication warning is turned off.
                    advertenciaNoMeds = false;
                    ShowAlert.showAlert("Información", "Medicamento agregado", this);
                }
            }
        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the medication spinner from MedicamentoDAO. The label list and jsonMedicamentos
     * grow together behind a leading placeholder, which keeps spinner positions and array indexes
     * aligned.
     */
    private void getMedicamentos() {
        try {
            jsonMedicamentos = new JSONArray();
            jsonMedicamentos.put(new JSONObject());
            JSONObject jsonResults = MedicamentoDAO.getMedicamentos();
            JSONArray jsonMedicamentosAux = jsonResults.getJSONArray("results");
            List listadoMed = new ArrayList();
            listadoMed.add("Seleccione");
            for (int i = 0; i < jsonMedicamentosAux.length(); i++) {
                listadoMed.add(jsonMedicamentosAux.getJSONObject(i).getString("display_name"));
                jsonMedicamentos.put(jsonMedicamentosAux.getJSONObject(i));
            }
            spMedicamento.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listadoMed));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same placeholder-first layout as getMedicamentos, with md_name as the label. It is
     * called from the medication spinner listener.
     */
    private void getDosis(int medicamento_sqlite_id) {
        try {
            jsonDosis = new JSONArray();
            jsonDosis.put(new JSONObject());
            JSONObject jsonResults = MedicamentoDosisDAO.getMedicamentoDosis(medicamento_sqlite_id);
            JSONArray jsonDosisAux = jsonResults.getJSONArray("results");
            List listadoDosis = new ArrayList();
            listadoDosis.add("Seleccione");
            for (int i = 0; i < jsonDosisAux.length(); i++) {
                listadoDosis.add(jsonDosisAux.getJSONObject(i).getString("md_name"));
                jsonDosis.put(jsonDosisAux.getJSONObject(i));
            }
            spDosis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listadoDosis));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same placeholder-first layout, with display_name as the label, for the series of
     * the given medication.
     */
    private void getSeries(int medicamento_sqlite_id) {
        try {
            jsonSeries = new JSONArray();
            jsonSeries.put(new JSONObject());
            JSONObject jsonResults = MedicamentoSerieDAO.getAllMedicamentoSerie(medicamento_sqlite_id);
            JSONArray jsonSeriesAux = jsonResults.getJSONArray("results");
            List listadoSeries = new ArrayList();
            listadoSeries.add("Seleccione");
            for (int i = 0; i < jsonSeriesAux.length(); i++) {
                listadoSeries.add(jsonSeriesAux.getJSONObject(i).getString("display_name"));
                jsonSeries.put(jsonSeriesAux.getJSONObject(i));
            }
            spSerie.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listadoSeries));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same layout for vías, with tv_name as the label. It is called once from onCreate
     * because vías are not tied to a medication.
     */
    private void getVias() {
        try {
            jsonVias = new JSONArray();
            jsonVias.put(new JSONObject());
            JSONObject jsonResults = TratamientoViaDAO.getAllTratamientoVia();
            JSONArray jsonViasAux = jsonResults.getJSONArray("results");
            List listadoVias = new ArrayList();
            listadoVias.add("Seleccione");
            for (int i = 0; i < jsonViasAux.length(); i++) {
                listadoVias.add(jsonViasAux.getJSONObject(i).getString("tv_name"));
                jsonVias.put(jsonViasAux.getJSONObject(i));
            }
            spVia.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listadoVias));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runnable posted from the first onStart to recompute the list height after a delay. At that
     * point, entries carried over in the static list are already in the adapter.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run()
        {
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        }
    };

    /**
     * Validates first, then writes through the DAOs in a fixed order. The treatment goes first
     * because its returned id goes into each treatment-medication row and into the revision; the
     * revision follows. An error stops the sequence where it occurs, so rows already written stay
     * written.
     */
    private void ingresarProcedimiento() {
        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe ingresar un DIIO", RevisionDiio.this);
        } else if (spEstado.getSelectedItemPosition() == 0) {
            ShowAlert.showAlert("Error", "Debe seleccionar un estado", RevisionDiio.this);
        } else if ((jsonMedicamentosAgregados.length() == 0) && advertenciaNoMeds) {
            ShowAlert.askYesNo("Información", "No ha ingresado ningún medicamento. ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case -2:
                            advertenciaNoMeds = false;
                            ingresarProcedimiento();
                            break;
                    }
                }
            });
        } else {
            try {
                // The revision date defaults to the date field. When entries exist, it becomes the
                // earliest entry date instead: entries dated one day and the day before give the
                // day before, whatever the field says.
                Date fechaRevision = Utility.dfDisplay.parse(etFechaAplicacion.getText().toString());
                boolean llevaTratamiento = false;
                for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                    // The first entry only seeds the minimum and marks that a treatment is needed.
                    if (i == 0) {
                        llevaTratamiento = true;
                        fechaRevision = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                    }
                    Date fechaMedicamentoAgregado = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                    if (fechaMedicamentoAgregado.getTime() < fechaRevision.getTime()) {
                        fechaRevision = fechaMedicamentoAgregado;
                    }
                }
                JSONObject jsonRevision = new JSONObject();
                Date now = new Date();
                long tratamiento_sqlite_id;
                if (llevaTratamiento) {
                    JSONObject jsonTratamiento = new JSONObject();
                    jsonTratamiento.put("created", Utility.dfSQL.format(now));
                    jsonTratamiento.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                    jsonTratamiento.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonTratamiento.put("estado", "Completo");
                    jsonTratamiento.put("descripcion", "Revisión post-parto");
                    jsonTratamiento.put("fecha_tratamiento", Utility.dfSQL.format(fechaRevision));
                    // Stays 0 when no diagnosis named Revisión post-parto exists. The match
                    // ignores case and surrounding spaces.
                    jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", 0);
                    // Obtenemos el id para el tratamiento_diagnostico_sqlite_id que corresponde a "Revisión post-parto"
                    JSONArray diagnosticos = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results");
                    for (int i = 0; i < diagnosticos.length(); i++) {
                        JSONObject jsonDiagnostico = diagnosticos.getJSONObject(i);
                        if (jsonDiagnostico.optString("td_name").trim().equalsIgnoreCase("Revisión post-parto")) {
                            jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", jsonDiagnostico.getInt("tratamiento_diagnostico_sqlite_id"));
                            break;
                        }
                    }

                    // The returned id links the medication rows and the revision to this
                    // treatment.
                    tratamiento_sqlite_id = TratamientoDAO.postTratamiento(jsonTratamiento, true);
                    // guardamos los medicamentos
                    for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                        JSONObject jsonTratMed = new JSONObject();
                        jsonTratMed.put("isactive", "Y");
                        jsonTratMed.put("created", Utility.dfSQL.format(now));
                        jsonTratMed.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        jsonTratMed.put("medicamento_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id"));
                        // Converted from the display format to dfSQL, the format of every date
                        // written here.
                        jsonTratMed.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))));
                        jsonTratMed.put("medicamento_dosis_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_dosis_sqlite_id"));
                        jsonTratMed.put("medicamento_serie_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_serie_sqlite_id"));
                        jsonTratMed.put("tratamiento_via_pg_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("tratamiento_via_pg_id"));
                        TratamientoMedicamentoDAO.postTratamientoMedicamento(jsonTratMed, true);
                    }

                    // Only revisions with medications carry tratamiento_sqlite_id; without them,
                    // the key is absent.
                    jsonRevision.put("tratamiento_sqlite_id", tratamiento_sqlite_id);

                }
                // Guardamos la revisión
                jsonRevision.put("isactive", "Y");
                jsonRevision.put("created", Utility.dfSQL.format(now));
                jsonRevision.put("fecha_revision", Utility.dfSQL.format(fechaRevision));
                jsonRevision.put("estado", spEstado.getSelectedItem().toString());
                jsonRevision.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                jsonRevision.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                jsonRevision.put("descripcion", etObservaciones.getText().toString().trim());
                // Afterwards the animal is cleared and the counts reload in the background, but
                // the medication list stays for the next animal.
                RevisionDAO.postRevision(jsonRevision, true);
                Toast.makeText(RevisionDiio.this, "Revisión registrada", Toast.LENGTH_SHORT).show();
                clear();
                getCandidatos(true);
            } catch (JSONException | ParseException e) {
                ShowAlert.showAlert("Error", e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the saved count to the button label: three saved entries give the guardar text
     * followed by (3). An empty saved list leaves the label unchanged.
     */
    private void setTextBtnGuardar() {
        if (jsonMedicamentosGuardados.length() > 0) {
            btnGuardar.setText(getString(R.string.guardar) + "(" + jsonMedicamentosGuardados.length() + ")");
        }
    }

    /**
     * Replaces the saved list with the entries of the working list. A new array is built, so later
     * removals from the working list do not shrink the saved one. An empty working list is
     * refused, so this method never empties the saved list.
     */
    private void guardarListaMedicamentos() {
        if (jsonMedicamentosAgregados.length() == 0) {
            ShowAlert.showAlert("Error", "Debe ingresar al menos 1 medicamento para poder guardar la lista", this);
        } else {
            try {
                jsonMedicamentosGuardados = new JSONArray();
                for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                    jsonMedicamentosGuardados.put(jsonMedicamentosAgregados.getJSONObject(i));
                }
                setTextBtnGuardar();
                ShowAlert.showAlert("Información", "Lista de medicamentos guardada", this);
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "guardarListaMedicamentos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    private void limpiarListaMedicamentos() {
        // Removes from the last index down, so each remove leaves the indexes still to visit
        // unchanged.
        for (int i = jsonMedicamentosAgregados.length() -1; i >= 0; i--) {
            jsonMedicamentosAgregados.remove(i);
        }
        adapter.notifyDataSetChanged();
        Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        // An empty list means saving will warn again.
        advertenciaNoMeds = true;
    }

    /**
     * Does nothing when no list was saved. Otherwise the working list is emptied and refilled in
     * the saved order, so entries added in the meantime are dropped.
     */
    private void restaurarListaMedicamentos() {
        if (jsonMedicamentosGuardados.length() != 0) {
            try {
                limpiarListaMedicamentos();
                for (int i = 0; i < jsonMedicamentosGuardados.length(); i++) {
                    jsonMedicamentosAgregados.put(jsonMedicamentosGuardados.getJSONObject(i));
                }
                adapter.notifyDataSetChanged();
                Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "restaurarListaMedicamentos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * ReproduccionHelper builds the summary text from the jsonGanado field. It runs again after
     * the observations screen returns.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenRevisionPostParto(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the animal's tratamiento_info when it is a non-empty string and hides the view when it
     * is empty. A missing key throws, is only printed, and leaves the view as it was.
     */
    private void checkTratamientos(JSONObject jsonGanado) {
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals("")) {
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
     * Every animal source passes through here. An animal registered at another fundo is loaded
     * only after the user confirms with the button reported as -2: its fundo_pg_id is changed to
     * the current one and saved with putGanado, the counts reload synchronously, and setupLayout
     * follows. Any other answer loads nothing.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try{
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                String mensaje = "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?";
                ShowAlert.askYesNo("Información", mensaje, RevisionDiio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == -2) {
                            try {
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                GanadoDAO.putGanado(jsonGanado, true);
                                getCandidatos(false);
                                setupLayout(jsonGanado);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                setupLayout(jsonGanado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses an animal that already has a revision today, which keeps the previous animal loaded.
     * Otherwise the animal becomes both the field and GanadoManager.jsonGanado before the info
     * views are filled, since setupResumenReproduccion and setupEsCandidato read the field.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if (RevisionDAO.tieneRevisionHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                ShowAlert.showAlert("Error", "El animal ya tiene una revisión post-parto el día de hoy. Favor eliminar el registro anterior si desea ingresar uno nuevo", RevisionDiio.this);
            } else {
                this.jsonGanado = jsonGanado;
                GanadoManager.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                setupResumenReproduccion();
                setupEsCandidato();
                updateStatus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                // Opens DiioManual with isAreteo false. Its result arrives in onActivityResult
                // under the same request code, 124.
                DiioManual.isAreteo = false;
                Intent i = new Intent(this, DiioManual.class);
                startActivityForResult(i, 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(this, RevisionDiioFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, RevisionDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llFaltantesListas:
                startActivity(new Intent(this, RevisionDiioFaltantesListos.class));
                break;
            case R.id.ivEditarMedicamento:
                // The medication list may change on that screen, so onStart rebuilds the spinner
                // when this activity is shown again.
                actualizarMedicamentos = true;
                startActivity(new Intent(this, Medicamentos.class));
                break;
            case R.id.etFechaAplicacion:
                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        String selectedDate = "";
                        // DatePicker months start at 0, so selectedMonth 0 is written as 1. The
                        // text is day/month/year without zero padding and is parsed later with
                        // dfDisplay.
                        selectedDate = Integer.toString(selectedDay) + "/" + Integer.toString(selectedMonth+1) + "/" + Integer.toString(selectedYear);
                        etFechaAplicacion.setText(selectedDate);
                    }
                };
                ShowAlert.datePicker(this, datePickerListener);
                break;
            case R.id.btnAgregar:
                agregarMedicamento();
                break;
            case R.id.btnGuardar:
                guardarListaMedicamentos();
                break;
            case R.id.btnLimpiar:
                limpiarListaMedicamentos();
                break;
            case R.id.btnRestaurar:
                restaurarListaMedicamentos();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                // A long press on the DIIO forgets the animal here and in GanadoManager, so a new
                // instance of this screen does not reload it on its first start.
                clear();
                GanadoManager.clear();
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The counts load synchronously before the animal is reloaded below, so
        // arrayFaltantesListos is already set when setupEsCandidato runs.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }
        if (actualizarMedicamentos) {
            actualizarMedicamentos = false;
            getMedicamentos();
        }
        // Runs once per instance. An animal left in GanadoManager is loaded again through
        // checkReubicacion, after the counts above are in place.
        if (firstRun) {
            firstRun = false;
            // Ajusta la altura de la lista de medicamentos con retraso
            handler.postDelayed(runnable, 200);
            if (GanadoManager.jsonGanado != null) {
                checkReubicacion(GanadoManager.jsonGanado);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            case R.id.marcarDesecho:
                // Passes the loaded animal, which may be null. When marking completes, the animal
                // is looked up again using the text in tvDiio as the key and shown anew through
                // setupLayout.
                DesechoManager.marcarDesmarcarDesecho(RevisionDiio.this, jsonGanado, new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            String diio = tvDiio.getText().toString();
                            JSONObject jsonGanado = GanadoDAO.getGanadoDiio(diio);
                            setupLayout(jsonGanado);
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), RevisionDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                ret = true;
                break;
            case R.id.editarDesecho:
                Intent i = new Intent(this, DesechoMotivo.class);
                startActivity(i);
                ret = true;
                break;
            case R.id.editarObservaciones:
                // Needs a loaded animal. Its id goes to GanadoObservacion, and the return is
                // handled in onActivityResult.
                try {
                    if (jsonGanado == null) {
                        ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
                    } else {
                        i = new Intent(this, GanadoObservacion.class);
                        i.putExtra("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                        startActivityForResult(i, GanadoObservacion.REQUEST_CODE);
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), this);
                    e.printStackTrace();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful DiioManual result is read. The animal comes back as JSON text in the
        // jsonGanado extra and is parsed before the relocation check.
        if (resultCode == RESULT_OK && requestCode == 124) {
            try {
                String strJson = (String)data.getExtras().getSerializable("jsonGanado");
                JSONObject jsonGanado = new JSONObject(strJson);
                checkReubicacion(jsonGanado);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == GanadoObservacion.REQUEST_CODE) {
            setupResumenReproduccion();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are set with both managers only while this activity is resumed; onPause
        // sets them back to null.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

    /**
     * Created while the activity is constructed, so handleMessage runs on the UI thread and may
     * show dialogs. Only what 102 is handled, with msg.obj passed on as a String.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // error de sincronización
                case 102:
                    SyncManager.getInstance().activitySyncError(RevisionDiio.this, (String)msg.obj);
                    break;
            }
        }
    };

    /**
     * Dispatches reader events by msg.what to BastonManager's activity callbacks; other codes are
     * ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // conexión exitosa
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(RevisionDiio.this);
                    break;
                // conexión fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(RevisionDiio.this);
                    break;
                // lectura de un EID
                case 1:
                    BastonManager.getInstance().activityMessageRead(RevisionDiio.this);
                    // The EID read from msg.obj is looked up with getGanadoEid. An unknown tag
                    // shows the NotFoundException message, while a found animal goes through the
                    // same relocation check as a manual DIIO.
                    String eid = (String)msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), RevisionDiio.this);
                    }
                    break;
                // conexión interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(RevisionDiio.this);
                    break;
            }
        }
    };

}
