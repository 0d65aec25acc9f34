/*
 * Records a secado for one animal and can attach the medicines given to it, writing everything to
 * the local DAOs. The animal comes from one of three places: manual DIIO entry through DiioManual,
 * an EID read reported by BastonManager, or an animal already held in GanadoManager.jsonGanado
 * when the screen first starts. Every lookup path goes through checkReubicacion and then
 * setupLayout, which fills the jsonGanado field and refreshes the info panels. The medicine list
 * is built from spinners into the static jsonMedicamentosAgregados. Saving writes a secado, plus a
 * tratamiento and one tratamiento-medicamento row per listed medicine when the list is not empty,
 * then marks the animal "Seca". The counters for encontrados, faltantes and faltantes listas are
 * reloaded from SecadoDAO for the current fundo.
 */
package cl.velvetor.velvetor.secados;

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
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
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

public class SecadoDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Re-measures the medicine ListView height. It is posted only once, from the first onStart,
     * with a 200 ms delay instead of running inline.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        }
    };
    private TextView tvDiio, tvEncontrados, tvFaltantes, tvFaltantesListas, tvFundo, tvEsCandidato, tvInfoTratamiento, tvInfo;
    /**
     * Currently selected animal as a JSON row. Null means no animal is chosen, and
     * ingresarProcedimiento refuses to save in that case.
     */
    private JSONObject jsonGanado;
    private LinearLayout llFaltantes, llEncontrados, llFaltantesListas;
    /**
     * When true, the next onStart reloads the counters synchronously and clears the flag. onCreate
     * sets it so the first start always loads them.
     */
    public static boolean actualizarCandidatos;
    private EditText etFechaAplicacion, etObservaciones;
    /**
     * Each array backs one spinner and keeps an empty JSONObject at index 0 to match the
     * "Seleccione" entry. Spinner positions therefore index these arrays directly.
     */
    private JSONArray jsonMedicamentos, jsonDosis, jsonSeries, jsonVias;
    /**
     * Static, so the list outlives this activity instance. The adapter holds this same array
     * object, so code here changes it in place with put and remove and never reassigns it; a new
     * array would leave the adapter showing the old one.
     */
    private static JSONArray jsonMedicamentosAgregados = new JSONArray();
    /**
     * Snapshot made by guardarListaMedicamentos. Because it is static, restaurarListaMedicamentos
     * can bring it back in a later instance. It holds the same JSONObject references as the list
     * it was copied from.
     */
    private static JSONArray jsonMedicamentosGuardados = new JSONArray();
    private Spinner spMedicamento, spDosis, spVia, spSerie;
    private ImageView ivEditarMedicamento;
    /**
     * When true, the next onStart reloads the medicine spinner. It is set again before opening the
     * Medicamentos editor so the list is rebuilt on return.
     */
    private boolean actualizarMedicamentos;
    private Button btnAgregar, btnGuardar, btnLimpiar, btnRestaurar;
    private ListView lvMedicamentos;
    /**
     * Rows from getCandidatosFaltantesListas. setupEsCandidato searches it by ganado_sqlite_id,
     * and its length is the faltantes listas counter.
     */
    private JSONArray arrayFaltantesListos;
    /**
     * firstRun limits the list resize and the GanadoManager check to the first onStart.
     * advertenciaNoMeds decides whether saving with an empty medicine list asks for confirmation
     * first.
     */
    private boolean firstRun, advertenciaNoMeds;
    private TratamientoMedicamentoCustomCell adapter;
    private FloatingActionButton fabAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup depends on this check. When it fails, no layout is set and none of the fields
        // below are initialised.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_secado_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // These four flags make the first onStart load the counters and medicines and pick up
            // any animal already held in GanadoManager.
            actualizarCandidatos = true;
            actualizarMedicamentos = true;
            advertenciaNoMeds = true;
            firstRun = true;
            // The views must be bound first, because clear, getVias and setTextBtnGuardar all use
            // them. The medicine spinner itself is filled later, in onStart.
            cargarInterfaz();
            clear();
            getVias();
            // Shows the saved-list count carried over in the static field, even on a fresh
            // instance.
            setTextBtnGuardar();
        }
    }

    private void cargarInterfaz() {
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);
        spDosis = (Spinner) findViewById(R.id.spDosis);
        spSerie = (Spinner) findViewById(R.id.spSerie);
        spVia = (Spinner) findViewById(R.id.spVia);

        spMedicamento = (Spinner) findViewById(R.id.spMedicamento);
        // Choosing a medicine reloads the dose and serie spinners for that medicine. At position 0
        // the placeholder object has no id, so optInt yields 0 and both lookups run with id 0.
        spMedicamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    int medicamento_sqlite_id = jsonMedicamentos.getJSONObject(position).optInt("medicamento_sqlite_id");
                    getDosis(medicamento_sqlite_id);
                    getSeries(medicamento_sqlite_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        etObservaciones = (EditText) findViewById(R.id.etObservaciones);
        etFechaAplicacion = (EditText) findViewById(R.id.etFechaAplicacion);
        etFechaAplicacion.setOnClickListener(this);
        // Defaults the application date to today in the display format. agregarMedicamento and
        // ingresarProcedimiento parse it back with the same formatter.
        etFechaAplicacion.setText(Utility.dfDisplay.format(new Date()));

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        // Aplicaciones.jsonFundo must already be set. Its fundo_pg_id scopes every count and
        // record made on this screen.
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
        // The adapter shows the static list directly. The delete callback receives the row
        // position and asks for confirmation before removing that entry.
        adapter = new TratamientoMedicamentoCustomCell(this, jsonMedicamentosAgregados, new OnDeleteClickListener() {
            @Override
            public void onDeleteListener(final int position) {
                try {
                    final JSONObject json = jsonMedicamentosAgregados.getJSONObject(position);
                    ShowAlert.askYesNo("Eliminar", "Está seguro de eliminar el medicamento "+json.getString("m_name")+" - "+json.optString("md_name")+" - "+json.optString("fecha_aplicacion")+"?", SecadoDiio.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The removal runs on BUTTON_NEGATIVE, the same button every askYesNo
                            // callback in this class treats as the confirming answer.
                            if(which == DialogInterface.BUTTON_NEGATIVE){
                                jsonMedicamentosAgregados.remove(position);
                                adapter.notifyDataSetChanged();
                                Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
                                // Once the last medicine is removed, the empty-list warning is
                                // re-armed for the next save.
                                if(jsonMedicamentosAgregados.length() == 0){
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
     * Shows the animal's diio centred, or the "DIIO:" placeholder left-aligned when no animal is
     * selected. A missing diio key leaves the text unchanged.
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
     * Resets only the animal selection and its info panels. The medicine list and the application
     * date are kept, so the same treatment can be recorded for the next animal.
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
     * Runs three SecadoDAO queries for the current fundo: today's "Ingreso" secados give
     * encontrados, then the faltantes count, then the faltantes-listas rows. With async false the
     * UI is updated on the calling thread before returning. checkReubicacion relies on that so
     * arrayFaltantesListos is current before setupLayout checks candidacy.
     */
    private void getCandidatos(boolean async) {
        if (async) {
            new AsyncTask<Void, Void, Void>() {
                String errMsg;
                int encontrados, faltantes;
                boolean success = false;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Only the lengths of the result arrays are kept here. The rows themselves
                        // are not kept, except for the faltantes-listas array.
                        encontrados = SecadoDAO.getAllSecado(Aplicaciones.jsonFundo.getInt("fundo_pg_id"),"Hoy", "Ingreso").getJSONArray("results").length();
                        faltantes = SecadoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
                        arrayFaltantesListos = SecadoDAO.getCandidatosFaltantesListas(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                    // If any query fails, all three counters keep their previous text and an alert
                    // shows the exception message.
                    if (success) {
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(faltantes));
                        tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
                    } else {
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, SecadoDiio.this);
                    }
                }
            }.execute();
        } else {
            try {
                tvEncontrados.setText(Integer.toString(SecadoDAO.getAllSecado(Aplicaciones.jsonFundo.getInt("fundo_pg_id"),"Hoy", "Ingreso").getJSONArray("results").length()));
                tvFaltantes.setText(Integer.toString(SecadoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length()));
                arrayFaltantesListos = SecadoDAO.getCandidatosFaltantesListas(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
                tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Precondition: jsonGanado and arrayFaltantesListos are both set. The first runs after
     * getCandidatos, the second is set by setupLayout just before this call.
     */
    private void setupEsCandidato() {
        try {
            boolean contains = false;
            // Linear search by ganado_sqlite_id. For example, if the list holds ids 5, 9 and 12
            // and the animal is 9, the loop stops at i = 1 and the label shows es_candidato in
            // colorPrimary.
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
     * Validates the spinners and the date, then appends one entry built from the four selected
     * rows. It shows an alert and returns without changes on a duplicate, an unselected spinner,
     * or a date or JSON error.
     */
    private void agregarMedicamento() {
        try {
            boolean contains = false;
            for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                // A duplicate is the same medicine on the same day. Both dates are parsed and
                // re-formatted with dfDisplay, so two texts for one day compare equal even if
                // written differently. This check runs before the placeholder checks, so at
                // position 0 it compares against id 0.
                if (jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id") == jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).optInt("medicamento_sqlite_id") &&
                        Utility.dfDisplay.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))).equals(Utility.dfDisplay.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString())))) {
                    contains = true;
                    break;
                }
            }

            if (contains) {
                ShowAlert.showAlert("Información", "El medicamento ya se encuentra agregado", this);
                return;
            }

            // Each of the four spinners must be moved off its "Seleccione" placeholder at index 0,
            // or the add is rejected with a message naming the missing field.
            if (spMedicamento.getSelectedItemPosition() == 0) {
                ShowAlert.showAlert("Error", "Debe seleccionar un medicamento", this);
                return;
            }

            if (spDosis.getSelectedItemPosition() == 0) {
                ShowAlert.showAlert("Error", "Debe seleccionar una dosis", this);
                return;
            }

            if (spVia.getSelectedItemPosition() == 0) {
                ShowAlert.showAlert("Error", "Debe seleccionar una vía", this);
                return;
            }

            if (spSerie.getSelectedItemPosition() == 0) {
                ShowAlert.showAlert("Error", "Debe seleccionar una serie", this);
                return;
            }

            // Each entry stores the ids needed for saving and the names the adapter and delete
            // dialog display.
            JSONObject json = new JSONObject();
            json.put("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
            json.put("m_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("m_name"));
            json.put("display_name", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getString("display_name"));
            // The date is stored normalised through dfDisplay. ingresarProcedimiento later parses
            // it and converts it to dfSQL.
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
            // A non-empty list needs no empty-list confirmation when saving.
            advertenciaNoMeds = false;
            ShowAlert.showAlert("Información", "Medicamento agregado", this);
        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * The local array shadows the field. Each result row goes both to the label list and to
     * this.jsonMedicamentos, keeping them aligned one index apart from the placeholder. For
     * example, three medicines give four spinner items, and position 2 picks the second row.
     */
    private void getMedicamentos() {
        try {
            jsonMedicamentos = new JSONArray();
            jsonMedicamentos.put(new JSONObject());
            JSONArray jsonMedicamentos = MedicamentoDAO.getMedicamentos().getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < jsonMedicamentos.length(); i++) {
                list.add(jsonMedicamentos.getJSONObject(i).getString("display_name"));
                this.jsonMedicamentos.put(jsonMedicamentos.getJSONObject(i));
            }
            spMedicamento.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same placeholder-then-rows pattern as getMedicamentos, filtered by the medicine id and
     * labelled by md_name.
     */
    private void getDosis(int medicamento_sqlite_id) {
        try {
            jsonDosis = new JSONArray();
            jsonDosis.put(new JSONObject());
            JSONArray jsonDosis = MedicamentoDosisDAO.getMedicamentoDosis(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < jsonDosis.length(); i++) {
                list.add(jsonDosis.getJSONObject(i).getString("md_name"));
                this.jsonDosis.put(jsonDosis.getJSONObject(i));
            }
            spDosis.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as getMedicamentos for the series of one medicine, labelled by display_name.
     */
    private void getSeries(int medicamento_sqlite_id) {
        try {
            jsonSeries = new JSONArray();
            jsonSeries.put(new JSONObject());
            JSONArray jsonSeries = MedicamentoSerieDAO.getAllMedicamentoSerie(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < jsonSeries.length(); i++) {
                list.add(jsonSeries.getJSONObject(i).getString("display_name"));
                this.jsonSeries.put(jsonSeries.getJSONObject(i));
            }
            spSerie.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for all vías, labelled by tv_name. It runs once from onCreate, since vías do
     * not depend on the selected medicine.
     */
    private void getVias() {
        try {
            jsonVias = new JSONArray();
            jsonVias.put(new JSONObject());
            JSONArray jsonVias = TratamientoViaDAO.getAllTratamientoVia().getJSONArray("results");
            List<String> list = new ArrayList<>();
            list.add("Seleccione");
            for (int i = 0; i < jsonVias.length(); i++) {
                list.add(jsonVias.getJSONObject(i).getString("tv_name"));
                this.jsonVias.put(jsonVias.getJSONObject(i));
            }
            spVia.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three outcomes: no animal gives an alert; an empty list with the warning armed asks for
     * confirmation; otherwise the records are written.
     */
    private void ingresarProcedimiento() {
        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
        } else if (jsonMedicamentosAgregados.length() == 0 && advertenciaNoMeds) {
            // After a confirming answer the warning is disarmed and the method calls itself, which
            // now reaches the saving branch. The flag stays false after the save, so later
            // empty-list saves skip the question until the list is emptied by the Limpiar button.
            ShowAlert.askYesNo("Información", "No ha ingresado ningún medicamento. ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_NEGATIVE){
                        advertenciaNoMeds = false;
                        ingresarProcedimiento();
                    }
                }
            });
        } else {
            try {
                // The secado date defaults to the form date. When medicines exist, it becomes the
                // earliest medicine date instead. For example, entries on the 10th and the 8th of
                // a month start at the 10th and end at the 8th.
                Date fechaSecado = Utility.dfDisplay.parse(etFechaAplicacion.getText().toString());
                boolean llevaTratamiento = false;
                for(int i = 0; i < jsonMedicamentosAgregados.length(); i++){
                    // The first entry replaces the form date outright, so the form date counts
                    // only when the list is empty. Any entry in the list also means a tratamiento
                    // will be created.
                    if(i == 0){
                        llevaTratamiento = true;
                        fechaSecado = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                    }
                    Date fechaMedicamentoAgregado = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                    if(fechaMedicamentoAgregado.getTime() < fechaSecado.getTime()){
                        fechaSecado = fechaMedicamentoAgregado;
                    }
                }

                JSONObject jsonSecado = new JSONObject();
                // A single timestamp is used for the created field of every record written in this
                // save.
                Date now = new Date();

                if(llevaTratamiento){
                    JSONObject jsonTratamiento = new JSONObject();
                    jsonTratamiento.put("created", Utility.dfSQL.format(now));
                    jsonTratamiento.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                    jsonTratamiento.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonTratamiento.put("estado", "Completo");
                    jsonTratamiento.put("descripcion", "Secado");
                    jsonTratamiento.put("fecha_tratamiento", Utility.dfSQL.format(fechaSecado));

                    // The diagnosis id stays 0 unless a diagnosis named "Secado" is found; the
                    // name is matched after trimming and ignoring case.
                    jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", 0);
                    JSONArray diagnosticos = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results");
                    for (int i = 0; i < diagnosticos.length(); i++) {
                        JSONObject jsonDiagnostico = diagnosticos.getJSONObject(i);
                        if (jsonDiagnostico.optString("td_name").trim().equalsIgnoreCase("Secado")) {
                            jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", jsonDiagnostico.getInt("tratamiento_diagnostico_sqlite_id"));
                            break;
                        }
                    }

                    // The local id returned here links each medicine row and the secado record to
                    // this tratamiento.
                    long tratamiento_sqlite_id = TratamientoDAO.postTratamiento(jsonTratamiento, true);
                    for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {
                        JSONObject jsonTratMed = new JSONObject();
                        jsonTratMed.put("isactive", "Y");
                        jsonTratMed.put("created", Utility.dfSQL.format(now));
                        jsonTratMed.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        jsonTratMed.put("medicamento_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id"));
                        // Converts the stored display-format date to the SQL format used by the
                        // other date fields.
                        jsonTratMed.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))));
                        jsonTratMed.put("medicamento_dosis_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_dosis_sqlite_id"));
                        jsonTratMed.put("medicamento_serie_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_serie_sqlite_id"));
                        jsonTratMed.put("tratamiento_via_pg_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("tratamiento_via_pg_id"));
                        TratamientoMedicamentoDAO.postTratamientoMedicamento(jsonTratMed, true);
                    }

                    // The secado carries tratamiento_sqlite_id only when medicines were recorded;
                    // otherwise the key is absent.
                    jsonSecado.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                }

                jsonSecado.put("isactive", "Y");
                jsonSecado.put("created", Utility.dfSQL.format(now));
                jsonSecado.put("fecha_secado", Utility.dfSQL.format(fechaSecado));
                jsonSecado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                jsonSecado.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                jsonSecado.put("descripcion", etObservaciones.getText().toString().trim());
                SecadoDAO.postSecado(jsonSecado, true);

                // Changes the in-memory animal and persists it, so the animal is stored with
                // estado_leche "Seca" once its secado is written.
                jsonGanado.put("estado_leche", "Seca");
                GanadoDAO.putGanado(jsonGanado, true);

                Toast.makeText(this, "Secado registrado", Toast.LENGTH_SHORT).show();
                // The medicine list is left in place for the next animal. The counters refresh in
                // the background because a new secado changes them.
                clear();
                getCandidatos(true);
            } catch (JSONException | ParseException e) {
                ShowAlert.showAlert("Error", e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * The label changes only when a saved list exists. With zero saved items it keeps whatever
     * text it had.
     */
    private void setTextBtnGuardar(){
        if (jsonMedicamentosGuardados.length() > 0) {
            btnGuardar.setText(getString(R.string.guardar)+"("+jsonMedicamentosGuardados.length()+")");
        }
    }

    /**
     * Copies the current entries into a new array. Later removals from the working list do not
     * affect the snapshot, although both arrays point to the same entry objects.
     */
    private void guardarListaMedicamentos(){
        if(jsonMedicamentosAgregados.length() == 0){
            ShowAlert.showAlert("Error", "Debe ingresar al menos 1 medicamento para poder guardar la lista", this);
        } else {
            try {
                jsonMedicamentosGuardados = new JSONArray();
                for(int i = 0; i < jsonMedicamentosAgregados.length(); i++){
                    jsonMedicamentosGuardados.put(jsonMedicamentosAgregados.getJSONObject(i));
                }
                setTextBtnGuardar();
                ShowAlert.showAlert("Información", "Lista de medicamentos guardada", this);
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "guardarListaMedicamentos(): "+e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the shared array in place so the adapter keeps showing it. Removing from the end
     * avoids index shifts during the loop.
     */
    private void limpiarListaMedicamentos(){
        for(int i = jsonMedicamentosAgregados.length()-1; i >= 0; i--){
            jsonMedicamentosAgregados.remove(i);
        }
        advertenciaNoMeds = true;
        adapter.notifyDataSetChanged();
        Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
    }

    /**
     * Replaces the current list with the saved snapshot. Nothing changes when no snapshot exists.
     */
    private void restaurarListaMedicamentos(){
        if(jsonMedicamentosGuardados.length() == 0){
            return;
        }
        try {
            limpiarListaMedicamentos();
            for(int i = 0; i < jsonMedicamentosGuardados.length(); i++){
                jsonMedicamentosAgregados.put(jsonMedicamentosGuardados.getJSONObject(i));
            }
            adapter.notifyDataSetChanged();
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", "restaurarListaMedicamentos(): "+e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Needs jsonGanado to be set. It is rerun when GanadoObservacion returns, so the summary
     * reflects any edit made there.
     */
    private void setupResumenReproduccion(){
        String info = ReproduccionHelper.getResumenSecado(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the precomputed tratamiento_info text when it is non-empty and hides the panel
     * otherwise. A missing key leaves the panel as it was.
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
     * Every lookup enters here. An animal registered in the same fundo goes straight to
     * setupLayout. Otherwise the user is asked whether to move it; declining selects nothing.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // Moves the animal to the current fundo and persists it, then
                                // reloads the counters synchronously before setupLayout, since the
                                // move can change this fundo's candidate lists.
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
     * Refuses an animal that already has a secado today. Otherwise it stores the animal here and
     * in GanadoManager before the helpers run, because setupResumenReproduccion and
     * setupEsCandidato read the field, not this parameter.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if(SecadoDAO.tieneSecadoHoy(jsonGanado.getInt("ganado_sqlite_id"))){
                ShowAlert.showAlert("Error", "El animal ya tiene un secado el día de hoy. Favor eliminar el registro anterior si desea ingresar uno nuevo", this);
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

    /**
     * The request code 124 used for DIIO entry is the one onActivityResult checks for the returned
     * animal.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDiio:
                // This static flag is set before launching DiioManual, which shares that class
                // with other callers.
                DiioManual.isAreteo = false;
                Intent intentDiio = new Intent(this, DiioManual.class);
                startActivityForResult(intentDiio, 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(this, SecadoDiioFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, SecadoDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llFaltantesListas:
                startActivity(new Intent(this, SecadoDiioFaltantesListos.class));
                break;
            case R.id.ivEditarMedicamento:
                // Marks the medicine spinner for reload so medicines edited in Medicamentos appear
                // on return.
                actualizarMedicamentos = true;
                startActivity(new Intent(this, Medicamentos.class));
                break;
            case R.id.etFechaAplicacion:
                ShowAlert.datePicker(SecadoDiio.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence the +1. The text is not
                        // zero-padded: day 5 with month index 2 gives "5/3/" followed by the year.
                        String date = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaAplicacion.setText(date);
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
                // Clears the selection both here and in GanadoManager, so the shared holder no
                // longer carries this animal.
                clear();
                GanadoManager.clear();
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counters and medicines reload only when their flags are set, so a plain return to this
        // screen skips the queries.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }

        if (actualizarMedicamentos) {
            actualizarMedicamentos = false;
            getMedicamentos();
        }

        // On the first start only, the list is resized once rows exist. Any animal already in
        // GanadoManager goes through the same reubicación check as a new lookup.
        if (firstRun) {
            firstRun = false;
            handler.postDelayed(runnable, 200);
            if (GanadoManager.jsonGanado != null) {
                checkReubicacion(GanadoManager.jsonGanado);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.marcarDesecho:
                // After the desecho change completes, the animal is re-read by the diio shown in
                // tvDiio, so the panels reflect the stored record.
                DesechoManager.marcarDesmarcarDesecho(SecadoDiio.this, jsonGanado, new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()));
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), SecadoDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.editarDesecho:
                startActivity(new Intent(SecadoDiio.this, DesechoMotivo.class));
                break;

            case R.id.editarObservaciones:
                try {
                    // Without a selected animal there is no id to pass, so the menu action stops
                    // here with an alert.
                    if(jsonGanado == null){
                        ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
                        break;
                    }
                    Intent intent = new Intent(this, GanadoObservacion.class);
                    intent.putExtra("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                    startActivityForResult(intent, GanadoObservacion.REQUEST_CODE);
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), this);
                    e.printStackTrace();
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                // Items not handled here fall back to the superclass, whose result is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the desecho menu, which supplies the marcarDesecho, editarDesecho and
        // editarObservaciones items handled above.
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DIIO entry returns the found animal as a JSON string extra named jsonGanado. It is
        // parsed and routed through the reubicación check.
        if (resultCode == RESULT_OK && requestCode == 124) {
            try {
                JSONObject jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
                checkReubicacion(jsonGanado);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(requestCode == GanadoObservacion.REQUEST_CODE){
            setupResumenReproduccion();
        }
    }

    /**
     * Forwards sync error messages (what 102) with their text to SyncManager while this activity
     * is registered.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(SecadoDiio.this, (String) msg.obj);
                    break;
            }
        }
    };
    /**
     * Reader events by code: 0 connected, 1 tag read, 2 interrupted, 3 failed. A read carries the
     * EID in msg.obj; it is looked up and routed through checkReubicacion, and an unknown EID
     * shows an alert.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(SecadoDiio.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(SecadoDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (NotFoundException e1) {
                        ShowAlert.showAlert("Error", e1.getMessage(), SecadoDiio.this);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(SecadoDiio.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(SecadoDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Both handlers are registered only while the activity is in the foreground, so sync and
        // reader messages reach this screen only while it is visible.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause keeps messages from reaching a paused screen. The next onResume
        // registers the handlers again.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
