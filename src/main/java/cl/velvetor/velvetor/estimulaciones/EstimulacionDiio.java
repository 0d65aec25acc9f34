/*
 * Records a heat-stimulation event for one animal, identified by DIIO, and can attach a treatment
 * made up of listed medications. An animal is chosen in one of three ways: it comes back from
 * DiioManual (request 124), it arrives as an eid through the BastonManager handler, or it is
 * restored from GanadoManager.jsonGanado on the first onStart. Each of these goes through
 * checkReubicacion and then setupLayout, which stores the animal and fills the info panels.
 * Medications are collected through four spinners into a static list that outlives the activity.
 * ingresarProcedimiento then writes the treatment, its medication rows and the stimulation row
 * through the DAOs, clears the animal, and refreshes the three candidate counters.
 */
package cl.velvetor.velvetor.estimulaciones;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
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

public class EstimulacionDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * When true, the next onStart recounts the candidate counters synchronously and then clears
     * the flag. It is public and static, so any code in the process can set it to force a recount.
     */
    public static boolean actualizarCandidatos;
    private TextView tvDiio, tvFundo, tvFaltantes, tvEncontrados, tvFaltantesListas, tvInfo, tvEsCandidato, tvInfoTratamiento;
    private LinearLayout llFaltantes, llEncontrados, llFaltantesListas;
    /**
     * actualizarMedicamentos makes the next onStart reload the medication spinner.
     * advertenciaNoMeds being true means saving with an empty list must first be confirmed.
     * firstRun limits the restore of the selected animal and the delayed list resize to the first
     * onStart.
     */
    private boolean actualizarMedicamentos, advertenciaNoMeds, firstRun;
    /**
     * Static, so the added medications survive this activity being finished and created again. The
     * adapter keeps a reference to this exact array, so it is only changed in place with put and
     * remove and never reassigned.
     */
    private static JSONArray jsonMedicamentosAgregados = new JSONArray();
    /**
     * Snapshot taken by guardarListaMedicamentos and copied back by restaurarListaMedicamentos. It
     * is reassigned only with a nonempty copy, so its length never returns to zero once set.
     */
    private static JSONArray jsonMedicamentosGuardados = new JSONArray();
    /**
     * The animal currently selected, or null when none is. Only setupLayout sets it and only
     * clear() resets it.
     */
    private JSONObject jsonGanado;
    private TratamientoMedicamentoCustomCell adapter;
    private EditText etObservaciones, etFechaAplicacion;
    private Spinner spMedicamento, spDosis, spVia, spSerie;
    /**
     * Each spinner-backing array holds an empty placeholder object at index 0, matching the
     * "Seleccione" entry, so a spinner position indexes straight into its array.
     * arrayFaltantesListos holds the ready-candidates result that setupEsCandidato scans.
     */
    private JSONArray jsonMedicamentos, jsonDosis, jsonVias, jsonSeries, arrayFaltantesListos;
    private ImageView ivEditarMedicamento;
    private ListView lvMedicamentos;
    private FloatingActionButton fabAdd;
    private Button btnAgregar, btnGuardar, btnLimpiar, btnRestaurar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup, including inflating the layout and binding views, happens only while
        // Login.isInMemory reports true.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_estimulacion_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // All three flags start true so the first onStart loads the counters and medications
            // and restores any animal kept in GanadoManager.
            actualizarCandidatos = true;
            actualizarMedicamentos = true;
            advertenciaNoMeds = true;
            firstRun = true;

            // cargarInterfaz must run first because clear(), getVias() and setTextBtnGuardar() use
            // the views it binds.
            cargarInterfaz();
            clear();
            // The routes are loaded once here, while medications are reloaded in onStart whenever
            // actualizarMedicamentos is set.
            getVias();
            // The saved list is static, so a new instance can already have a count to show on the
            // button.
            setTextBtnGuardar();
        }
    }

    private void cargarInterfaz() {
        etObservaciones = (EditText) findViewById(R.id.etObservaciones);
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);
        spDosis = (Spinner) findViewById(R.id.spDosis);
        spSerie = (Spinner) findViewById(R.id.spSerie);
        spVia = (Spinner) findViewById(R.id.spVia);
        spMedicamento = (Spinner) findViewById(R.id.spMedicamento);
        // Selecting a medication reloads the dose and series spinners for that medication. At
        // position 0 the placeholder has no key, so optInt yields 0 and both lists are queried for
        // id 0.
        spMedicamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                try {
                    int medicamento_sqlite_id = jsonMedicamentos.getJSONObject(position).optInt("medicamento_sqlite_id");
                    getDosis(medicamento_sqlite_id);
                    getSeries(medicamento_sqlite_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        etFechaAplicacion = (EditText) findViewById(R.id.etFechaAplicacion);
        etFechaAplicacion.setOnClickListener(this);
        // The application date defaults to today in display format and may be changed through the
        // date picker in onClick.
        etFechaAplicacion.setText(Utility.dfDisplay.format(new Date()));
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        // A click opens manual DIIO entry; a long click clears the current animal.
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
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        ivEditarMedicamento = (ImageView) findViewById(R.id.ivEditarMedicamento);
        ivEditarMedicamento.setOnClickListener(this);
        btnAgregar = (Button) findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(this);
        btnGuardar = (Button) findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(this);
        btnLimpiar = (Button) findViewById(R.id.btnLimpiar);
        btnLimpiar.setOnClickListener(this);
        btnRestaurar = (Button) findViewById(R.id.btnRestaurar);
        btnRestaurar.setOnClickListener(this);
        lvMedicamentos = (ListView) findViewById(R.id.lvMedicamentos);
        // The delete callback confirms before removing. The removal runs on
        // DialogInterface.BUTTON_NEGATIVE, which is the button every askYesNo callback in this
        // class treats as confirming.
        adapter = new TratamientoMedicamentoCustomCell(this, jsonMedicamentosAgregados, new OnDeleteClickListener() {
            @Override
            public void onDeleteListener(final int position) {
                try {
                    JSONObject json = jsonMedicamentosAgregados.getJSONObject(position);
                    ShowAlert.askYesNo("Eliminar", "Está seguro de eliminar el medicamento " + json.getString("m_name") + " - " + json.optString("md_name") + " - " + json.optString("fecha_aplicacion") + "?", EstimulacionDiio.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_NEGATIVE) {
                                // The index is the position captured when the row was tapped; the
                                // array is changed in place so the adapter sees the change.
                                jsonMedicamentosAgregados.remove(position);
                                adapter.notifyDataSetChanged();
                                Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
                                // When the list becomes empty, the no-medication warning is turned
                                // back on so the next save asks again.
                                if (jsonMedicamentosAgregados.length() == 0) {
                                    advertenciaNoMeds = true;
                                }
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
     * Shows the DIIO centered when an animal is selected and the left-aligned "DIIO:" placeholder
     * otherwise. A JSON error leaves the label unchanged.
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
     * Resets only the animal and its panels. The medication list and GanadoManager.jsonGanado are
     * left as they are; onLongClick clears the latter separately.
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
     * Fills the three counters for the current fundo: today's stimulations (queried with "Hoy" and
     * "Ingreso"), missing candidates, and ready missing candidates. The async form is used after
     * saving. The sync form is used in onStart and after a relocation, so that
     * arrayFaltantesListos is current before setupEsCandidato reads it.
     */
    private void getCandidatos(boolean async) {
        if (async) {
            new AsyncTask<Void, Void, Void>() {
                boolean success = false;
                String errMsg;
                int encontrados, faltantes;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        encontrados = EstimulacionDAO.getAllEstimulacion(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length();
                        faltantes = EstimulacionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
                        // The ready list is kept, not just counted, because setupEsCandidato needs
                        // its ids.
                        arrayFaltantesListos = EstimulacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    // onPostExecute runs on the main thread after doInBackground, so the counts
                    // and arrayFaltantesListos set in the background are visible here.
                    if (success) {
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(faltantes));
                        tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
                    } else {
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " +  errMsg, EstimulacionDiio.this);
                    }
                }
            }.execute();
        } else {
            try {
                // The same three queries run on the calling thread, so the counters are updated
                // before this method returns.
                tvEncontrados.setText(Integer.toString(EstimulacionDAO.getAllEstimulacion(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length()));
                tvFaltantes.setText(Integer.toString(EstimulacionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length()));
                arrayFaltantesListos = EstimulacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
                tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " +  e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels the selected animal as a candidate when its ganado_sqlite_id appears in
     * arrayFaltantesListos. For example, if the list holds ids 5 and 9 and the animal is 9, the
     * loop stops at the second entry and the label shows es_candidato in colorPrimary; for id 4 it
     * shows no_es_candidato in burdeo.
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
     * Adds the selected medication, dose, route and series to the shared list after two checks: a
     * duplicate check, then checks that each spinner has a real selection.
     */
    private void agregarMedicamento() {
        try {
            boolean contains = false;
            // An entry counts as a duplicate when both its medication id and its date match. Both
            // dates are parsed and re-formatted through dfDisplay before being compared. For
            // example, adding medication 7 for the same day twice is refused, while medication 7
            // on another day is accepted. A date that cannot be parsed throws ParseException,
            // which is shown as an error.
            for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                if (jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id") == jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).optInt("medicamento_sqlite_id")  &&
                        Utility.dfDisplay.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))).equals(Utility.dfDisplay.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString())))) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                // The checks run in the order medication, dose, route, series, and the first
                // placeholder (position 0) found stops with its own message.
                if (spMedicamento.getSelectedItemPosition() != 0) {
                    if (spDosis.getSelectedItemPosition() != 0) {
                        if (spVia.getSelectedItemPosition() != 0) {
                            if (spSerie.getSelectedItemPosition() != 0) {
                                // Each entry keeps ids for persistence and names for the adapter's
                                // row text; ingresarProcedimiento reads the ids back.
                                JSONObject json = new JSONObject();
                                json.put("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                                json.put("m_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("m_name"));
                                json.put("display_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("display_name"));
                                // The date is stored re-formatted, so later duplicate checks and
                                // the final conversion to SQL format parse the same form.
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
                                // With at least one medication listed, saving no longer needs the
                                // no-medication confirmation.
                                advertenciaNoMeds = false;
                                ShowAlert.showAlert("Información", "Medicamento agregado", this);
                            } else {
                                ShowAlert.showAlert("Error", "Debe seleccionar una serie", this);
                            }
                        } else {
                            ShowAlert.showAlert("Error", "Debe seleccionar una vía", this);
                        }
                    } else {
                        ShowAlert.showAlert("Error", "Debe seleccionar una dosis", this);
                    }
                } else {
                    ShowAlert.showAlert("Error", "Debe seleccionar un medicamento", this);
                }
            } else {
                ShowAlert.showAlert("Información", "El medicamento ya se encuentra agregado", this);
            }
        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the medication spinner from MedicamentoDAO, keeping jsonMedicamentos index-aligned
     * with the display list through the leading placeholder. A new adapter replaces the old one
     * each time this runs.
     */
    private void getMedicamentos() {
        try {
            JSONArray array;
            jsonMedicamentos = new JSONArray();
            jsonMedicamentos.put(new JSONObject());
            array = MedicamentoDAO.getMedicamentos().getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                // The spinner shows display_name, while agregarMedicamento also stores m_name from
                // the same object.
                list.add(array.getJSONObject(i).getString("display_name"));
                jsonMedicamentos.put(array.getJSONObject(i));
            }
            spMedicamento.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same placeholder-and-list pattern for the doses of one medication, showing md_name.
     */
    private void getDosis(int medicamento_sqlite_id) {
        try {
            JSONArray array;
            jsonDosis = new JSONArray();
            jsonDosis.put(new JSONObject());
            array = MedicamentoDosisDAO.getMedicamentoDosis(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i).getString("md_name"));
                jsonDosis.put(array.getJSONObject(i));
            }
            spDosis.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for the series of one medication; the entry stores the series id and ms_name.
     */
    private void getSeries(int medicamento_sqlite_id) {
        try {
            JSONArray array;
            jsonSeries = new JSONArray();
            jsonSeries.put(new JSONObject());
            array = MedicamentoSerieDAO.getAllMedicamentoSerie(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i).getString("display_name"));
                jsonSeries.put(array.getJSONObject(i));
            }
            spSerie.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for treatment routes, which are keyed by tratamiento_via_pg_id rather than a
     * sqlite id.
     */
    private void getVias() {
        try {
            JSONArray array;
            jsonVias = new JSONArray();
            jsonVias.put(new JSONObject());
            array = TratamientoViaDAO.getAllTratamientoVia().getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i).getString("tv_name"));
                jsonVias.put(array.getJSONObject(i));
            }
            spVia.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the stimulation for the selected animal. It requires an animal, and either at least
     * one medication or a confirmed choice to continue without any.
     */
    private void ingresarProcedimiento() {
        if (jsonGanado != null) {
            // On the confirming button the dialog below clears advertenciaNoMeds and calls this
            // method again, and that second call passes this check.
            if (jsonMedicamentosAgregados.length() > 0 || !advertenciaNoMeds) {
                try {
                    // The stimulation date starts as the date field. Any listed medication
                    // replaces it with the earliest medication date. For example, with the field
                    // on day 10 and medications on days 12 and 8, entry 0 sets day 12, entry 1
                    // lowers it to day 8, and the field is ignored.
                    Date fechaEstimulacion = Utility.dfDisplay.parse(etFechaAplicacion.getText().toString());
                    boolean llevaTratamiento = false;
                    int i;
                    for (i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                        if (i == 0) {
                            llevaTratamiento = true;
                            fechaEstimulacion = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                        }
                        Date fechaMedicamentoAgregado = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                        if (fechaMedicamentoAgregado.getTime() < fechaEstimulacion.getTime()) {
                            fechaEstimulacion = fechaMedicamentoAgregado;
                        }
                    }
                    JSONObject jsonEstimulacion, jsonTratamiento, jsonTratMed;
                    jsonEstimulacion = new JSONObject();
                    JSONArray array;
                    Date now = new Date();
                    // A treatment row is written only when medications were listed. The
                    // stimulation row then points to it through tratamiento_sqlite_id.
                    if (llevaTratamiento) {
                        jsonTratamiento = new JSONObject();
                        jsonTratamiento.put("created", Utility.dfSQL.format(now));
                        jsonTratamiento.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                        jsonTratamiento.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                        jsonTratamiento.put("estado", "Completo");
                        jsonTratamiento.put("descripcion", "Estimulación celo");
                        jsonTratamiento.put("fecha_tratamiento", Utility.dfSQL.format(fechaEstimulacion));
                        // The diagnosis id defaults to 0. It is replaced by the first diagnosis
                        // whose trimmed td_name equals "Estimulación celo", ignoring case.
                        jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", 0);
                        array = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results");
                        for (i = 0; i < array.length(); i++) {
                            JSONObject jsonDiagnostico = array.getJSONObject(i);
                            if (jsonDiagnostico.optString("td_name").trim().equalsIgnoreCase("Estimulación celo")) {
                                jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", jsonDiagnostico.getInt("tratamiento_diagnostico_sqlite_id"));
                                break;
                            }
                        }
                        // The id returned for the new treatment links each medication row written
                        // below.
                        long tratamiento_sqlite_id = TratamientoDAO.postTratamiento(jsonTratamiento, true);
                        for (i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                            jsonTratMed = new JSONObject();
                            jsonTratMed.put("isactive", "Y");
                            jsonTratMed.put("created", Utility.dfSQL.format(now));
                            jsonTratMed.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                            jsonTratMed.put("medicamento_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id"));
                            // Dates move from the display format used in the list to the SQL
                            // format used in storage.
                            jsonTratMed.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))));
                            jsonTratMed.put("medicamento_dosis_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_dosis_sqlite_id"));
                            jsonTratMed.put("medicamento_serie_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_serie_sqlite_id"));
                            jsonTratMed.put("tratamiento_via_pg_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("tratamiento_via_pg_id"));
                            TratamientoMedicamentoDAO.postTratamientoMedicamento(jsonTratMed, true);
                        }
                        jsonEstimulacion.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                    }
                    jsonEstimulacion.put("isactive", "Y");
                    jsonEstimulacion.put("created", Utility.dfSQL.format(now));
                    // The stimulation uses the same derived date as the treatment, so both records
                    // share one date.
                    jsonEstimulacion.put("fecha_estimulacion", Utility.dfSQL.format(fechaEstimulacion));
                    jsonEstimulacion.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonEstimulacion.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                    jsonEstimulacion.put("descripcion", etObservaciones.getText().toString().trim());
                    EstimulacionDAO.postEstimulacion(jsonEstimulacion, true);

                    Toast.makeText(this, "Estimulación registrada", Toast.LENGTH_SHORT).show();
                    // Only the animal is cleared. The medication list and the warning flag stay as
                    // they are, so the same medications carry over to the next animal.
                    clear();
                    // The counters are refreshed in the background because the new stimulation
                    // changes today's count.
                    getCandidatos(true);
                } catch (JSONException | ParseException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), this);
                    e.printStackTrace();
                }
            } else {
                ShowAlert.askYesNo("Información", "No ha ingresado ningún medicamento. ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            advertenciaNoMeds = false;
                            ingresarProcedimiento();
                        }
                    }
                });
            }
        } else {
            ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
        }
    }

    /**
     * Appends the saved-list size to the button label. There is no branch to reset it, and none is
     * needed because the saved list never shrinks to zero once filled.
     */
    private void setTextBtnGuardar() {
        if (jsonMedicamentosGuardados.length() > 0) {
            btnGuardar.setText(getString(R.string.guardar)+ "(" + jsonMedicamentosGuardados.length() + ")");
        }
    }

    /**
     * Copies the current entries into a new saved array. JSONArray.put stores the same JSONObject
     * references rather than copies. An empty list is refused with an error.
     */
    private void guardarListaMedicamentos() {
        if (jsonMedicamentosAgregados.length() > 0) {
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
        } else {
            ShowAlert.showAlert("Error", "Debe ingresar al menos 1 medicamento para poder guardar la lista", this);
        }
    }

    /**
     * Empties the list in place, removing from the end so earlier indices do not shift, because
     * the adapter is bound to this array instance.
     */
    private void limpiarListaMedicamentos() {
        for (int i = jsonMedicamentosAgregados.length() - 1; i >= 0; i--) {
            jsonMedicamentosAgregados.remove(i);
        }
        // The warning flag is turned back on because the list is now empty.
        advertenciaNoMeds = true;
        adapter.notifyDataSetChanged();
        Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
    }

    /**
     * Replaces the current list with the saved one and does nothing when nothing has been saved.
     */
    private void restaurarListaMedicamentos() {
        if (jsonMedicamentosGuardados.length() != 0) {
            try {
                // limpiar turns advertenciaNoMeds back on, but the restored list is nonempty, so
                // the length check in ingresarProcedimiento already lets a save through.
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
     * Shows the reproduction summary for the field jsonGanado. It is also called again when the
     * observations screen returns.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenEstimulacion(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the tratamiento_info text when it is nonempty and hides the panel when it is empty. A
     * missing key throws, and the panel is then left as it was.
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
     * Checks the animal's fundo before selecting it. If it matches the current fundo the animal is
     * selected at once. If it differs, the user must confirm relocation; on confirmation the
     * animal's fundo is changed and saved through GanadoDAO before it is selected. Declining
     * leaves no animal selected.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            int fundo_pg_id = jsonGanado.getInt("fundo_pg_id");
            if (fundo_pg_id != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                // Writing the relocation first means the synchronous recount below
                                // already includes the moved animal.
                                GanadoDAO.putGanado(jsonGanado, true);
                                // vuelve a consultar para actualizar su estado, ya que pudo haber cambiado. (ahora puede ser candidato)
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
     * Rejects an animal that already has a stimulation today. Otherwise it stores the animal in
     * both this.jsonGanado and GanadoManager.jsonGanado. The field must be set before the summary
     * and candidate label run, because both read it rather than the parameter.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if (!EstimulacionDAO.tieneEstimulacionHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                this.jsonGanado = jsonGanado;
                // The copy in GanadoManager is what onStart restores when a new instance of this
                // screen starts.
                GanadoManager.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                setupResumenReproduccion();
                setupEsCandidato();
                updateStatus();
            } else {
                ShowAlert.showAlert("Error", "El animal ya tiene una estimulación el día de hoy. Favor eliminar el registro anterior si desea ingresar uno nuevo", this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                DiioManual.isAreteo = false;
                // Request code 124 is the one matched in onActivityResult. DiioManual.isAreteo is
                // a static that is set to false before launching.
                startActivityForResult(new Intent(EstimulacionDiio.this, DiioManual.class), 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(EstimulacionDiio.this, EstimulacionDiioFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(EstimulacionDiio.this, EstimulacionDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llFaltantesListas:
                startActivity(new Intent(EstimulacionDiio.this, EstimulacionDiioFaltantesListos.class));
                break;
            case R.id.ivEditarMedicamento:
                // Setting the flag makes onStart reload the spinner on return, so medications
                // edited on that screen appear.
                actualizarMedicamentos = true;
                startActivity(new Intent(EstimulacionDiio.this, Medicamentos.class));
                break;
            case R.id.etFechaAplicacion:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence month + 1. For example, day 5
                        // with month 2 gives "5/3/" followed by the year. Day and month are not
                        // zero-padded.
                        String str = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaAplicacion.setText(str);
                    }
                });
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
                // Clears both the local selection and GanadoManager's, so the animal is not
                // restored on the next first onStart. Returning true consumes the long click, so
                // no regular click follows.
                clear();
                GanadoManager.clear();
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each flag is cleared before its work runs, so each refresh happens once per request.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }
        if (actualizarMedicamentos) {
            actualizarMedicamentos = false;
            getMedicamentos();
        }
        if (firstRun) {
            firstRun = false;
            // Waits 200 ms before resizing the medication list to its rows, giving the restored
            // static list a chance to lay out first.
            handler.postDelayed(runnable, 200);
            // retoma el animal ya seleccionado, si existe
            if (GanadoManager.jsonGanado != null) {
                checkReubicacion(GanadoManager.jsonGanado);
            }
        }
    }

    /**
     * Created as a field initializer while the activity is constructed, so the handler is bound to
     * the main thread's looper, and the runnable it posts touches views there.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        }
    };

    // HANDLER PARA MENSAJES DE SERVICIOS
    private Handler syncHandler = new Handler() {
        // Only message 102 is handled; its obj is passed as a String error to SyncManager. The
        // handler is registered in onResume and removed in onPause.
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102 : {
                    SyncManager.getInstance().activitySyncError(EstimulacionDiio.this, (String) msg.obj);
                } break;
            }
        }
    };

    /**
     * Connection events from BastonManager. Codes 0, 2 and 3 only report the connection state.
     * Code 1 carries an eid string, which is looked up and sent through the same relocation and
     * selection path as a manually entered DIIO.
     */
    private Handler bastonHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0 : {
                    BastonManager.getInstance().activityConnectionSuccessful(EstimulacionDiio.this);
                }
                break;
                case 1 : {
                    BastonManager.getInstance().activityMessageRead(EstimulacionDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        // An unknown eid raises NotFoundException, which is shown to the user; no
                        // selection takes place.
                        JSONObject jsonGanado = GanadoDAO.getGanadoEid(eid);
                        checkReubicacion(jsonGanado);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), EstimulacionDiio.this);
                    }
                }
                break;
                case 2 : {
                    BastonManager.getInstance().activityConnectionInterrupted(EstimulacionDiio.this);
                }
                break;
                case 3 : {
                    BastonManager.getInstance().activityConnectionFailed(EstimulacionDiio.this);
                }
                break;
            }
        }
    };

    // DESECHO
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        // The menu offers discard marking and editing, and observation editing, all for the
        // selected animal.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up arrow simply finishes this activity.
            case android.R.id.home :
                finish();
                break;
            case R.id.marcarDesecho :
                // jsonGanado is passed as it is, even when null. On completion the animal is read
                // again by the DIIO shown in tvDiio and passed through setupLayout, which still
                // rejects an animal stimulated today.
                DesechoManager.marcarDesmarcarDesecho(this, jsonGanado, new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()));
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), EstimulacionDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.editarDesecho :
                startActivity(new Intent(this, DesechoMotivo.class));
                break;
            case R.id.editarObservaciones :
                try {
                    if (jsonGanado != null) {
                        Intent intent = new Intent(this, GanadoObservacion.class);
                        // Only the id is passed. Whatever result comes back refreshes the
                        // reproduction summary in onActivityResult.
                        intent.putExtra("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                        startActivityForResult(intent, GanadoObservacion.REQUEST_CODE);
                    } else {
                        ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), this);
                    e.printStackTrace();
                }
                break;
            default :
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful DIIO entry returns the animal as a JSON string under the "jsonGanado"
        // extra, which is parsed and sent through the relocation check.
        if (resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                JSONObject jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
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
        // iniciar para acceder al Handler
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
