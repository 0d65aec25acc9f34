/*
 * Lets the user pick one animal and record an insemination for it with a chosen semen, inseminator
 * and date. The animal can come from a stick reader event, from manual DIIO entry, or from an
 * animal already held in GanadoManager. Every path to an animal goes through checkReubicacion,
 * which may move it to the current fundo, and then through setupLayout, which rejects animals
 * already inseminated today and otherwise fills the treatment, summary and candidate views.
 * getCandidatos keeps three counters and the ready-candidate array that setupEsCandidato searches,
 * so it has to run before any animal is laid out. Saving writes the insemination and the animal's
 * new reproductive state to the local database, then clears the screen and refreshes the counters
 * in the background.
 */
package cl.velvetor.velvetor.inseminaciones;

import android.annotation.SuppressLint;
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
import cl.velvetor.velvetor.desecho.DesechoManager;
import cl.velvetor.velvetor.desecho.DesechoMotivo;
import cl.velvetor.velvetor.desecho.OnCompletionListener;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.ganado.GanadoObservacion;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionInseminadorDAO;
import cl.velvetor.velvetor.sqlite.InseminacionSemenDAO;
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
public class InseminacionDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Animal currently shown and the one an insemination is saved for; null means no animal is
     * selected, which clear sets and ingresarProcedimiento rejects.
     */
    private JSONObject jsonGanado;
    /**
     * Public and static, so it can be set from outside this activity; when true, the next onStart
     * reloads the counters synchronously and resets it to false. onCreate sets it true so the
     * first onStart always loads them.
     */
    public static boolean actualizarCandidatos;
    private TextView tvFundo,
            tvFaltantes,
            tvEncontrados,
            tvFaltantesListas,
            tvDiio,
            tvEsCandidato,
            tvInfo,
            tvInfoTratamiento;
    private Spinner spSemen,
            spInseminador;
    private LinearLayout  llFaltantes,
            llEncontrados,
            llFaltantesListas;

    private EditText etFechaInseminacion;
    /**
     * arrayFaltantesListos holds the ready-candidate rows from the last getCandidatos call and is
     * what setupEsCandidato searches. arraySemen and arrayInseminador are index-aligned with their
     * spinners: element 0 is an empty object matching the "Seleccione" entry, so spinner position
     * p reads element p.
     */
    private JSONArray arrayFaltantesListos,
            arraySemen,
            arrayInseminador;
    private FloatingActionButton fabAdd;
    private ImageButton ibEditar1, ibEditar2;

    /**
     * firstRun limits restoring GanadoManager.jsonGanado to the first onStart; refreshSpinners
     * makes the next onStart rebuild both spinners and is raised again before opening the settings
     * screen.
     */
    private boolean firstRun, refreshSpinners;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole setup runs only when Login.isInMemory returns true.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_inseminacion);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            InseminacionDiio.actualizarCandidatos = true;
            firstRun = true;
            refreshSpinners = true;
            // cargarInterfaz must come before clear, because clear writes to the views it looks
            // up.
            cargarInterfaz();
            clear();
        }
    }

    /**
     * Looks up the views, registers this activity as their listener, shows the current fundo name
     * from Aplicaciones.jsonFundo and prefills the date field with today through
     * Utility.dfDisplay, the same format ingresarProcedimiento parses back.
     */
    private void cargarInterfaz() {
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);

        spSemen = (Spinner) findViewById(R.id.spSemen);
        spInseminador = (Spinner) findViewById(R.id.spInseminador);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvDiio.setOnLongClickListener(this);

        tvInfo = (TextView) findViewById(R.id.tvInfo);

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

        ibEditar1 = (ImageButton) findViewById(R.id.ibEditar1);
        ibEditar1.setOnClickListener(this);

        ibEditar2 = (ImageButton) findViewById(R.id.ibEditar2);
        ibEditar2.setOnClickListener(this);

        etFechaInseminacion = (EditText) findViewById(R.id.etFechaInseminacion);
        etFechaInseminacion.setOnClickListener(this);

        etFechaInseminacion.setText(Utility.dfDisplay.format(new Date()));
    }

    /**
     * Rebuilds both spinners from the local DAO tables. Each name list gets a leading "Seleccione"
     * label and each data array a leading empty object, so positions stay aligned: with three
     * semen rows the adapter has four entries and position 2 maps to arraySemen element 2, the
     * second row. A JSONException stops the rebuild where it happens and shows the message.
     */
    private void setupSpinners() {
        try {
            JSONObject json;

            // se inicializa el array de datos
            arraySemen = new JSONArray();
            // se agrega un objeto vacío al array
            arraySemen.put(new JSONObject());

            // se obtiene el json con los nombres de los semen,
            JSONObject auxSemen = InseminacionSemenDAO.getAllSemen();

            // se obtiene un JSONArray con los datos
            JSONArray arraySemen = auxSemen.getJSONArray("results");

            List<String> listSemenName = new ArrayList<>();

            // se agrega la etiqueta predefinida
            listSemenName.add("Seleccione");

            // se agregan los nombres de los semen
            for (int i = 0; i < arraySemen.length(); i++) {
                // json is read from the local results array, which shadows the field of the same
                // name; this.arraySemen below is the field that stays aligned with the spinner.
                json = arraySemen.getJSONObject(i);
                listSemenName.add(json.optString("name"));

                // se agrega el json al array de datos.
                this.arraySemen.put(arraySemen.getJSONObject(i));
            }
            // se carga el spinner con los nombres de los semen
            spSemen.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listSemenName));

            // se inicializa el array de datos
            arrayInseminador = new JSONArray();

            // se agrega un objeto vacío al array
            arrayInseminador.put(new JSONObject());

            // se obtiene el json con los nombres de los inseminadores
            JSONObject auxInseminador = InseminacionInseminadorDAO.getAllInseminacionInseminador();

            // Se obtiene un array con los nombres de los inseminadores.
            JSONArray arrayInseminador = auxInseminador.getJSONArray("results");

            List<String> listInseminadorName = new ArrayList<>();

            // se agrega la etiqueta predefinida
            listInseminadorName.add("Seleccione");

            // se agregan los nombres de los inseminadores
            for (int i = 0; i < arrayInseminador.length(); i++) {
                // Same shadowing as for semen: the local array holds the DAO rows and
                // this.arrayInseminador is the spinner-aligned field.
                json = arrayInseminador.getJSONObject(i);
                listInseminadorName.add(json.optString("name"));
                // se agrega el json al array de datos.
                this.arrayInseminador.put(arrayInseminador.getJSONObject(i));
            }
            // se carga el spinner con los nombres de los inseminadores
            spInseminador.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listInseminadorName));

        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Shows the selected animal's DIIO centered, or the bare "DIIO:" label left-aligned when no
     * animal is selected; a jsonGanado without a "diio" key leaves the text as it was.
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
     * Resets the screen to no animal and hides the treatment, summary and candidate views.
     * Clearing jsonGanado before updateStatus makes it take the label branch.
     * GanadoManager.jsonGanado is left alone; onLongClick clears that separately.
     */
    private void clear() {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        tvEsCandidato.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Counts the insemination rows that getAllInseminacion returns for this fundo with "Hoy" and
     * "Ingreso", counts the missing and the ready candidates, and stores the ready-candidate array
     * for setupEsCandidato. With async true the DAO queries run in doInBackground and the text
     * views are written only in onPostExecute on the UI thread. With async false everything runs
     * inline, which callers use when the next step reads arrayFaltantesListos right away.
     */
    @SuppressLint("StaticFieldLeak")
    private void getCandidatos(boolean async) {
        if (async) {
            new AsyncTask<Void, Void, Void>() {

                // success stays false if any query throws, so onPostExecute shows errMsg instead
                // of writing partial counts.
                boolean success = false;
                int encontrados, faltantes;
                String errMsg;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        encontrados = InseminacionDAO.getAllInseminacion(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length();

                        faltantes = InseminacionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results").length();

                        // The field is assigned on the background thread and read only in
                        // onPostExecute, after doInBackground has returned.
                        arrayFaltantesListos = InseminacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");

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
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, InseminacionDiio.this);
                    }
                }
            }.execute();

        } else {
            // Counters are set one at a time, so a JSONException on a later query leaves the
            // earlier counters already updated.
            try {
                tvEncontrados.setText(Integer.toString(InseminacionDAO.getAllInseminacion(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length()));
                tvFaltantes.setText(Integer.toString(InseminacionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results").length()));
                arrayFaltantesListos = InseminacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");
                tvFaltantesListas.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the animal as a candidate when its ganado_sqlite_id matches any row of
     * arrayFaltantesListos, stopping at the first match, and colors the label primary or burdeo to
     * match. Relies on setupLayout having set jsonGanado and on getCandidatos having filled the
     * array.
     */
    private void setupEsCandidato() {
        try {
            boolean esCandidato = false;
            for (int i = 0; i < arrayFaltantesListos.length(); i++) {
                if (jsonGanado.getInt("ganado_sqlite_id") == arrayFaltantesListos.getJSONObject(i).getInt("ganado_sqlite_id")) {
                    esCandidato = true;
                    break;
                }
            }
            if (esCandidato) {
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
     * Validates the input and then saves it. Position 0 of each spinner is the "Seleccione"
     * placeholder, so it counts as unfilled, the same as a missing animal.
     */
    private void ingresarProcedimiento() {

        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
            return;
        }

        if (spSemen.getSelectedItemPosition() == 0 || spInseminador.getSelectedItemPosition() == 0) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
            return;
        }

        try {
            // Se crea el JSON con todos los datos de la inseminación
            JSONObject json = new JSONObject();

            // The date text is parsed with Utility.dfDisplay and reformatted with Utility.dfSQL;
            // text that does not parse raises ParseException, and the alert shows before anything
            // is written, because postInseminacion runs only after every field is put. "created"
            // is the chosen date, while "fecha_creado" is the current moment.
            json.put("created", Utility.dfSQL.format(Utility.dfDisplay.parse(etFechaInseminacion.getText().toString())));
            json.put("isactive", "Y");
            json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
            // The selected position indexes straight into the data array because of the leading
            // empty object, so position 1 reads the first DAO row.
            json.put("inseminacion_semen_sqlite_id", arraySemen.getJSONObject(spSemen.getSelectedItemPosition()).getInt("inseminacion_semen_sqlite_id"));
            json.put("inseminacion_inseminador_sqlite_id", arrayInseminador.getJSONObject(spInseminador.getSelectedItemPosition()).getInt("inseminacion_inseminador_sqlite_id"));
            json.put("fecha_creado", Utility.dfSQL.format(new Date()));

            // Se ingresa el JSON con los datos de la inseminación a la base de datos interna
            InseminacionDAO.postInseminacion(json, true);

            // Se actualiza el estado reproductivo del ganado.
            jsonGanado.put("estado_reproductivo", "Inseminada");

            // Se actualiza el ganado en la base de datos
            GanadoDAO.putGanado(jsonGanado, true);

            Toast.makeText(this, "Inseminación registrada", Toast.LENGTH_SHORT).show();

            // clear drops the saved animal, so a second tap on fabAdd hits the null check instead
            // of saving again. The counters then refresh in the background, since nothing reads
            // arrayFaltantesListos until another animal is laid out.
            clear();

            getCandidatos(true);

        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Fills tvInfo with the insemination summary that ReproduccionHelper builds for the current
     * jsonGanado; it runs again when the observations screen returns.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenInseminacion(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * The parameter shadows the field, so this reads the animal being laid out. A non-empty
     * tratamiento_info is shown and an empty one hides the view. A missing key throws
     * JSONException, which is only printed, leaving the visibility as it was.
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
     * Entry point for every newly chosen animal. When the animal's fundo_pg_id differs from the
     * current fundo, it asks before moving it; otherwise it goes straight to setupLayout. Example:
     * an animal with fundo_pg_id 7 read while working in fundo 3 triggers the question.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                String mensaje = "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " +
                        Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?";
                ShowAlert.askYesNo("Información", mensaje, this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener acts only when which equals
                                // DialogInterface.BUTTON_NEGATIVE. That branch rewrites
                                // fundo_pg_id, saves the animal, reloads the counters
                                // synchronously so the moved animal can appear in
                                // arrayFaltantesListos before setupEsCandidato searches it, and
                                // then lays it out. Any other answer leaves the screen unchanged.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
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
                        }
                );
            } else {
                setupLayout(jsonGanado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses an animal that InseminacionDAO reports as already inseminated today, and the
     * previous selection stays in place. Otherwise it stores the animal here and in the shared
     * GanadoManager.jsonGanado, which onStart restores from on the first run and which onLongClick
     * clears.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if (InseminacionDAO.tieneInseminacionHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                ShowAlert.showAlert("Error", "El animal ya tiene una inseminación registrada el día de hoy. Favor eliminar la anterior si desea ingresar una nueva", this);
            } else {
                this.jsonGanado = jsonGanado;
                GanadoManager.jsonGanado = jsonGanado;
                // The field must be assigned first, because setupResumenReproduccion and
                // setupEsCandidato read this.jsonGanado rather than the parameter.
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
                // Manual entry: DiioManual.isAreteo is set before launch, and the chosen animal
                // comes back to onActivityResult under request code 124.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(this, InseminacionDiioFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, InseminacionDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llFaltantesListas:
                startActivity(new Intent(this, InseminacionDiioFaltantesListos.class));
                break;
            // Both edit buttons open the same settings screen through startInseminacionAjustes.
            case R.id.ibEditar1:
                startInseminacionAjustes();
                break;
            case R.id.ibEditar2:
                startInseminacionAjustes();
                break;
            case R.id.etFechaInseminacion:
                ShowAlert.datePicker(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence month + 1: day 5 of month index
                        // 2 becomes "5/3/" followed by the year. ingresarProcedimiento later
                        // parses this text with Utility.dfDisplay.
                        String str = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaInseminacion.setText(str);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * A long press on the DIIO drops the animal from this screen and from GanadoManager, so it is
     * not restored later. Returning true consumes the event.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                clear();
                GanadoManager.clear();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Receives SyncManager messages while this activity is registered between onResume and
     * onPause. Only what 102 is handled, and the String in obj is passed to activitySyncError.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(InseminacionDiio.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives stick-reader events. what 0, 2 and 3 report connection state back to BastonManager.
     * what 1 carries the read EID String in obj, which GanadoDAO.getGanadoEid looks up and which
     * is then routed through checkReubicacion like any other chosen animal. An unknown EID
     * surfaces as NotFoundException and its message is shown.
     */
    private android.os.Handler bastonHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InseminacionDiio.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(InseminacionDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), InseminacionDiio.this);
                    }

                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InseminacionDiio.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InseminacionDiio.this);
                    break;
            }
        }
    };

    /**
     * Raises refreshSpinners before leaving so that onStart rebuilds the spinners on return,
     * picking up semen or inseminator entries changed in InseminacionAjustes.
     */
    private void startInseminacionAjustes(){
        refreshSpinners = true;
        startActivity(new Intent(this, InseminacionAjustes.class));
    }

    /**
     * Order matters here: counters and arrayFaltantesListos load synchronously first, then the
     * spinners, and only then may a restored animal be laid out, because the candidate check in
     * setupLayout searches that array. Each flag is cleared before its work runs, so later onStart
     * calls skip it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (actualizarCandidatos) {
            InseminacionDiio.actualizarCandidatos = false;
            getCandidatos(false);
        }
        if(refreshSpinners){
            refreshSpinners = false;
            setupSpinners();
        }
        if (firstRun) {
            firstRun = false;
            if (GanadoManager.jsonGanado != null)
                checkReubicacion(GanadoManager.jsonGanado);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu_desecho provides the marcarDesecho, editarDesecho and editarObservaciones items
        // handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 124 with RESULT_OK carries the chosen animal as a JSON String under the
        // "jsonGanado" extra; it is parsed and sent through checkReubicacion. The observations
        // request refreshes the summary whatever its result code.
        if (resultCode == RESULT_OK && requestCode == 124) {
            try {
                checkReubicacion(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(requestCode == GanadoObservacion.REQUEST_CODE) {
            setupResumenReproduccion();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.marcarDesecho:
                // On completion the animal is reloaded by the DIIO text shown in tvDiio and laid
                // out again, so the views reflect the new state. If the animal was inseminated
                // today, setupLayout still shows its alert instead.
                DesechoManager.marcarDesmarcarDesecho(this, jsonGanado,new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()));
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), InseminacionDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.editarDesecho:
                startActivity(new Intent(InseminacionDiio.this, DesechoMotivo.class));
                break;
            case R.id.editarObservaciones:
                try {
                    // Observations require a selected animal. Its ganado_sqlite_id travels as an
                    // extra, and the result returns under GanadoObservacion.REQUEST_CODE.
                    if (jsonGanado != null) {
                        Intent intent = new Intent(InseminacionDiio.this, GanadoObservacion.class);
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
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are attached here and set to null in onPause, so this activity's handlers
        // receive messages only while it is in the foreground.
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
