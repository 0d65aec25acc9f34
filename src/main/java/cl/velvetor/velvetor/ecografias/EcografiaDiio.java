/*
 * Runs the ultrasound (ecografía) entry screen for one farm (fundo): an animal is identified by
 * manual DIIO entry or an electronic reader, checked, then saved with a reproductive state. An
 * identified animal goes through checkReubicacion and then setupLayout, which fills the form,
 * pre-selects a state from the animal's history and shows whether it is a candidate.
 * ingresarProcedimiento validates the form, stores the ecografía, updates the animal and resets
 * the screen. The loaded animal is shared with GanadoManager.jsonGanado, and the reader and sync
 * handlers are attached only between onResume and onPause.
 */
package cl.velvetor.velvetor.ecografias;

import android.app.Activity;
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
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.desecho.DesechoManager;
import cl.velvetor.velvetor.desecho.DesechoMotivo;
import cl.velvetor.velvetor.desecho.OnCompletionListener;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.ganado.GanadoObservacion;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcografiaDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Log tag, taken from the class name.
     */
    private static final String TAG = EcografiaDiio.class.getSimpleName();

    private TextView tvFundo,tvDiio, tvEncontrados, tvFaltantes, tvEsCandidato, tvDiasPrenez, tvInfoTratamiento, tvInfo, tvFaltantesPrenada;
    private EditText etDias, etObservaciones;
    private FloatingActionButton fabAdd;
    private Spinner spEstado;
    private LinearLayout llEncontrados, llFaltantes, llFaltantesPrenada;

    /**
     * Animal currently on the form, or null when none is loaded; ingresarProcedimiento refuses to
     * save while it is null.
     */
    private JSONObject jsonGanado;
    /**
     * Candidates returned by getCandidatosFaltantesPrenados; getCandidatos replaces it, either on
     * a background thread or the UI thread, and setupEsCandidato searches it by ganado_sqlite_id.
     */
    private JSONArray arrayFaltantesListos;

    /**
     * Spinner labels; their order matters because inferirEstadoReproductivo selects by index (0
     * Dudosa, 1 Pérdida Preñez, 2 Preñada, 3 Vacía), and several methods compare the selected text
     * with "Preñada".
     */
    private final String estados[] = {"Dudosa", "Pérdida Preñez", "Preñada", "Vacía"};

    /**
     * Set in onCreate and cleared by onStart after a synchronous count refresh; being public and
     * static, it can be set from outside to make the next onStart reload the counters.
     */
    public static boolean actualizarCandidatos;
    /**
     * True only until the first onStart, which is when an animal already held in GanadoManager
     * gets loaded onto this screen.
     */
    private boolean firstRun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is built and the flags set only when Login.isInMemory reports a session for
        // this context.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_ecografia_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            actualizarCandidatos = true;
            firstRun = true;
            cargarInterfaz();
            clear();
        }
    }

    /**
     * Looks up the views and wires the listeners; the farm name comes from Aplicaciones.jsonFundo,
     * which must already be set.
     */
    private void cargarInterfaz() {
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);
        etDias = (EditText) findViewById(R.id.etDias);
        etObservaciones = (EditText) findViewById(R.id.etObservaciones);
        tvDiasPrenez = (TextView) findViewById(R.id.tvDiasPrenez);
        spEstado = (Spinner) findViewById(R.id.spEstado);
        spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The days-of-pregnancy label and field are shown only while "Preñada" is
                // selected, and hidden for every other state.
                if (spEstado.getSelectedItem().toString().equals("Preñada")) {
                    tvDiasPrenez.setVisibility(View.VISIBLE);
                    etDias.setVisibility(View.VISIBLE);
                } else {
                    tvDiasPrenez.setVisibility(View.GONE);
                    etDias.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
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
        llFaltantesPrenada = (LinearLayout) findViewById(R.id.llFaltantesPrenada);
        llFaltantesPrenada.setOnClickListener(this);
        tvFaltantes = (TextView) findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);
        tvFaltantesPrenada = (TextView) findViewById(R.id.tvFaltantesPrenada);
        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        // Setting the adapter selects the first entry, Dudosa, so after the listener runs the days
        // fields start out hidden.
        spEstado.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, estados));

    }

    /**
     * Shows the diio centred when an animal is loaded, or the left-aligned "DIIO:" placeholder
     * when none is.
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
     * Resets the form after a save or a long press. The selected state in the spinner is left as
     * it was; only the animal, text fields and info views are reset.
     */
    private void clear() {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        etObservaciones.setText("");
        clearEtDias();
        tvInfo.setVisibility(View.GONE);
        tvEsCandidato.setVisibility(View.GONE);
        updateStatus();
    }

    private void clearEtDias() {
        etDias.setText("");
    }

    /**
     * Fills three counters for the current farm: ecografías entered today, missing candidates, and
     * pregnancy candidates. The async path reads the DAOs in the background and shows an alert on
     * failure. The sync path runs on the caller's thread, so arrayFaltantesListos is already
     * updated when the method returns.
     */
    private void getCandidatos(boolean async) {
        if (async) {
            new AsyncTask<Void, Void, Void>() {

                int encontrados;
                int faltantes;
                String errMsg;
                boolean success = false;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        encontrados = EcografiaDAO.getAllEcografia(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").
                                getJSONArray("results").length();
                        faltantes = EcografiaDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
                        // Written from the background thread and read later on the UI thread in
                        // onPostExecute and setupEsCandidato.
                        arrayFaltantesListos = EcografiaDAO.getCandidatosFaltantesPrenados(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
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
                        tvFaltantesPrenada.setText(Integer.toString(arrayFaltantesListos.length()));
                    } else {
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EcografiaDiio.this);
                    }

                }
            }.execute();
        } else {
            // Synchronous path, used where the next step needs the refreshed candidate list right
            // away.
            try {
                tvEncontrados.setText(Integer.toString(EcografiaDAO.getAllEcografia(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso").
                        getJSONArray("results").length()));
                tvFaltantes.setText(Integer.toString(EcografiaDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).
                        getJSONArray("results").length()));
                arrayFaltantesListos = EcografiaDAO.getCandidatosFaltantesPrenados(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
                tvFaltantesPrenada.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks arrayFaltantesListos linearly and stops at the first item with the same
     * ganado_sqlite_id, then shows the candidate or non-candidate text in its colour. It needs
     * jsonGanado set first, which setupLayout does before calling it.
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
     * Validates the form, then saves. A DIIO must be loaded, and when the state is Preñada the
     * days must be numeric and above zero, so "0" or "abc" is rejected. The ecografía is written
     * first, then the animal's estado_reproductivo is set to the same text and saved. Finally the
     * form is cleared and the counters are refreshed in the background.
     */
    private void ingresarProcedimiento() {
        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
        } else if (spEstado.getSelectedItem().toString().equals("Preñada")
                && !(Utility.isNumeric(etDias.getText().toString()) && Integer.parseInt(etDias.getText().toString()) > 0)) {
            ShowAlert.showAlert("Error", "Dias de preñez no válido", this);
        } else {

            try {
                JSONObject json = new JSONObject();
                Date now = new Date();
                json.put("isactive", "Y");
                json.put("created", Utility.dfSQL.format(now));
                json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                json.put("estado", spEstado.getSelectedItem().toString());
                // Only a Preñada record carries days and a linked insemination; every other state
                // stores 0 in both fields.
                if (spEstado.getSelectedItem().toString().equals("Preñada")) {
                    json.put("dias_prenez", Integer.parseInt(etDias.getText().toString()));
                    json.put("inseminacion_sqlite_id", getInseminacionAsociadaId());
                } else {
                    json.put("dias_prenez", 0);
                    json.put("inseminacion_sqlite_id", 0);
                }
                json.put("descripcion", etObservaciones.getText().toString().trim());

                EcografiaDAO.postEcografia(json, true);

                jsonGanado.put("estado_reproductivo", spEstado.getSelectedItem().toString());
                GanadoDAO.putGanado(jsonGanado, true);
                Toast.makeText(this, "Ecografía registrada", Toast.LENGTH_SHORT).show();
                clear();
                getCandidatos(true);

            } catch (JSONException e) {
                ShowAlert.showAlert("Error", e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    // Busca la inseminación cuya antigüedad coincide con los días de preñez ingresados, con un margen de 5 días
    private int getInseminacionAsociadaId() throws JSONException {
        // 0 is the result when no insemination falls inside the window.
        int inseminacion_sqlite_id = 0;
        Log.d(TAG, "INTENTANDO ASOCIAR IA");
        Date now = new Date();
        // The window and the entered days are both converted to milliseconds so they can be
        // compared directly with differences between Date values.
        long dias_parametro = TimeUnit.DAYS.toMillis(5);
        long dias_ingresados = TimeUnit.DAYS.toMillis(Integer.parseInt(etDias.getText().toString()));
        JSONArray arrayInseminaciones = InseminacionDAO.getAllInseminacion(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
        for (int i = 0; i < arrayInseminaciones.length(); i++) {
            JSONObject jsonInseminacion = arrayInseminaciones.getJSONObject(i);
            try {
                Date fechaInseminacion = Utility.dfSQL.parse(jsonInseminacion.getString("created"));
                // Matches when the insemination's age is strictly within 5 days of the entered
                // days. Example: with 60 days entered, an insemination 62 days old gives 62+5>60
                // and 62-5<60, so it matches. At 55 or 65 days old it does not, because the
                // comparisons are strict. The first match in array order is used.
                if (now.getTime() - fechaInseminacion.getTime() + dias_parametro > dias_ingresados
                        && now.getTime() - fechaInseminacion.getTime() - dias_parametro < dias_ingresados) {
                    inseminacion_sqlite_id = jsonInseminacion.getInt("inseminacion_sqlite_id");
                    break;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d(TAG, "omitiendo inseminacion por fecha mal parseada");
            }
        }

        return inseminacion_sqlite_id;
    }

    /**
     * Pre-selects the state from the latest post-calving ecografía and insemination. A missing
     * record is detected by an empty "created". The ecografía wins only when it exists and either
     * there is no insemination or it is strictly later than the insemination.
     */
    private void inferirEstadoReproductivo() {
        try {
            JSONObject jsonUltimaEcografia = EcografiaDAO.getUltimaEcografiaPostParto(jsonGanado.getInt("ganado_sqlite_id"));
            JSONObject jsonUltimaInseminacion = InseminacionDAO.getUltimaInseminacionPostParto(jsonGanado.getInt("ganado_sqlite_id"));

            boolean fechaEcoMayorAInseminacion = false;

            // Ecografía present: it decides only if it is later than the insemination, or if there
            // is no insemination at all.
            if (!jsonUltimaEcografia.optString("created").equals("")) {
                if (!jsonUltimaInseminacion.optString("created").equals("")) {
                    if (Utility.dfSQL.parse(jsonUltimaEcografia.getString("created")).getTime()
                            > Utility.dfSQL.parse(jsonUltimaInseminacion.getString("created")).getTime()) {
                        fechaEcoMayorAInseminacion = true;
                    }
                } else {
                    fechaEcoMayorAInseminacion = true;
                }
            }

            if (fechaEcoMayorAInseminacion) {
                // For a later Preñada ecografía, the estimated days are dias_prenez plus
                // dias_ecografia, e.g. 40 + 20 shows 60. When dias_prenez is 0 the method returns
                // without changing the spinner or the days.
                if (jsonUltimaEcografia.getString("estado").equals("Preñada")) {
                    if (jsonUltimaEcografia.getInt("dias_prenez") > 0) {
                        Log.d(TAG, "Estimando dias preñez en base a ecografía");
                        int diasPrenezActuales = jsonUltimaEcografia.getInt("dias_prenez") + jsonUltimaEcografia.getInt("dias_ecografia");
                        spEstado.setSelection(2); // preñada
                        etDias.setText(Integer.toString(diasPrenezActuales));
                    }
                    return;
                } else if (jsonUltimaEcografia.getString("estado").equals("Pérdida Preñez")) {
                    spEstado.setSelection(1);
                    return;
                } else if (jsonUltimaEcografia.getString("estado").equals("Vacía")) {
                    spEstado.setSelection(3);
                    return;
                }
            }

            if (!jsonUltimaInseminacion.optString("created").equals("")) {
                int diasInseminada = jsonUltimaInseminacion.getInt("dias_inseminada");
                // An insemination 30 days old or more pre-selects Preñada and uses its days as the
                // estimate; a younger one gives Dudosa, and having no insemination gives Vacía.
                if (diasInseminada >= 30) {
                    Log.d(TAG, "Estimando dias preñez en base a inseminación");
                    spEstado.setSelection(2); // preñada
                    etDias.setText(Integer.toString(diasInseminada));
                    return;
                } else {
                    spEstado.setSelection(0); // dudosa
                }
            } else {
                spEstado.setSelection(3); // vacia
            }


        } catch (JSONException | ParseException e ) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }


    /**
     * Shows the text built by ReproduccionHelper for the current animal; it also runs again when
     * returning from GanadoObservacion.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenEcografia(jsonGanado,this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the animal's tratamiento_info when it is non-empty and hides the view otherwise. If
     * the key is missing, the view keeps the state clear() or the last animal left it in.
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
     * The entry point for every identified animal, whether from manual DIIO, the reader or the
     * first onStart. If the animal's farm differs from the current one, it asks before going on.
     * Otherwise it goes straight to setupLayout.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio "
                        + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BUTTON_NEGATIVE response moves the animal; any other response
                        // leaves the form without an animal.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // The farm is changed and saved, and the counts are refreshed
                                // synchronously before setupLayout. That order lets
                                // setupEsCandidato see a candidate list that includes the moved
                                // animal.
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
     * Rejects an animal that already has an ecografía today. Otherwise it makes the animal
     * current, both here and in GanadoManager, and fills the form. The days are cleared before
     * inferirEstadoReproductivo, so a previous animal's value does not remain when the inference
     * sets none.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if (EcografiaDAO.tieneEcografiaHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                ShowAlert.showAlert("Error", "El animal ya tiene una ecografía registrada el día de hoy. Favor eliminar la anterior si desea ingresar una nueva", this);
            } else {
                this.jsonGanado = jsonGanado;
                GanadoManager.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                clearEtDias();
                setupResumenReproduccion();
                inferirEstadoReproductivo();
                setupEsCandidato();
                updateStatus();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvDiio:
                DiioManual.isAreteo = false;
                // Request code 124 is matched in onActivityResult to read the selected animal.
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(this, EcografiaDiioFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, EcografiaHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llFaltantesPrenada:
                startActivity(new Intent(this, EcografiaDiioFaltantesPrenada.class));
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvDiio:
                // Long press on the DIIO clears both this form and the animal shared through
                // GanadoManager. Returning true consumes the press, so the short-click handler
                // does not also open DiioManual.
                clear();
                GanadoManager.clear();
                break;
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is reset before refreshing, so the counts load once per request and not on
        // every return to the screen.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }
        if (firstRun) {
            firstRun = false;
            // On the first start, an animal already loaded in GanadoManager by another screen is
            // brought in through the same checks as a new reading.
            if (GanadoManager.jsonGanado != null) {
                checkReubicacion(GanadoManager.jsonGanado);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.marcarDesecho:
                // After the cull mark changes, the animal is reloaded by the diio shown in tvDiio
                // and pushed through setupLayout again.
                DesechoManager.marcarDesmarcarDesecho(this, jsonGanado, new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()));
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), EcografiaDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.editarDesecho:
                startActivity(new Intent(this, DesechoMotivo.class));
                break;
            case R.id.editarObservaciones:
                try {
                    // Observations need a loaded animal, since its ganado_sqlite_id is passed to
                    // GanadoObservacion.
                    if (jsonGanado != null) {
                        Intent intent = new Intent(this, GanadoObservacion.class);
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
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                // DiioManual returns the animal as a JSON string under the "jsonGanado" extra,
                // which is parsed and then sent through checkReubicacion.
                checkReubicacion(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == GanadoObservacion.REQUEST_CODE) {
            setupResumenReproduccion();
        }
    }

    /**
     * Receives sync messages while this screen is in the foreground; only what 102 is handled,
     * with msg.obj holding the error text.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(EcografiaDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives reader events. what 0 means connected, 1 a tag read, 2 interrupted and 3 failed.
     * For 1, msg.obj holds the EID, which is looked up and loaded. An unknown EID shows the
     * NotFoundException message.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(EcografiaDiio.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(EcografiaDiio.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(EcografiaDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), EcografiaDiio.this);
                    }
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(EcografiaDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are registered on resume and removed on pause, so the shared managers send
        // messages only to the screen in the foreground.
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
