/*
 * Registers a pre-parto record for one animal on the current fundo. The animal arrives either as a
 * JSON string returned from the DiioManual screen (request 124) or as an eid read through the
 * BastonManager handler and looked up with GanadoDAO. Both paths go through checkReubicacion,
 * which can move the animal to this fundo, and then setupLayout, which refuses animals that
 * already have a pre-parto today and otherwise stores the animal in jsonGanado and fills the info
 * panels. The add button posts the record, clears the selection and reloads the two counters. The
 * static actualizarCandidatos flag decides whether onStart reloads those counters.
 */
package cl.velvetor.velvetor.preparto;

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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrePartoDiio extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout llFaltantes, llEncontrados;
    private TextView tvFundo, tvDiio, tvEncontrados, tvFaltantes, tvInfo, tvInfoTratamiento, tvEsCandidato;
    private FloatingActionButton fabAdd;

    /**
     * Currently selected animal, or null when none is selected. Only setupLayout sets it and
     * clear() resets it. ingresarProcedimiento shows an error instead of posting while it is null.
     */
    private JSONObject jsonGanado;
    /**
     * Candidate list from the last successful getCandidatos call. setupEsCandidato searches it by
     * ganado_sqlite_id, so it must be loaded before an animal is shown.
     */
    private JSONArray arrayFaltantes;

    /**
     * dfSQL formats the stored timestamps as "yyyy-MM-dd HH:mm:ss".
     */
    private SimpleDateFormat dfSQL, dfDisplay;

    /**
     * Static, so it can be set without an instance. onStart reloads the counters only when it is
     * true and resets it to false, so each true value causes exactly one reload.
     */
    public static boolean actualizarCandidatos;

    /**
     * Attached to SyncManager only between onResume and onPause. Only code 102 is handled, and its
     * msg.obj must be a String. Every other code is ignored.
     */
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 102:
                    SyncManager.getInstance().activitySyncError(PrePartoDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Attached to BastonManager only while the activity is resumed. Codes 0, 3 and 2 are passed
     * straight back to BastonManager. Code 1 also carries an eid in msg.obj.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    BastonManager.getInstance().activityConnectionSuccessful(PrePartoDiio.this);
                    break;
                }
                case 3: {
                    BastonManager.getInstance().activityConnectionFailed(PrePartoDiio.this);
                    break;
                }
                case 2: {
                    BastonManager.getInstance().activityConnectionInterrupted(PrePartoDiio.this);
                    break;
                }
                case 1: {
                    BastonManager.getInstance().activityMessageRead(PrePartoDiio.this);
                    String eid = (String) msg.obj;
                    // An unknown eid surfaces as NotFoundException and is shown to the user. A
                    // JSONException is only logged, so nothing changes on screen.
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e){
                        ShowAlert.showAlert("Error", e.getMessage(), PrePartoDiio.this);
                    }
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup runs only when Login.isInMemory returns true.
        if (Login.isInMemory(this)){

            setContentView(R.layout.activity_pre_parto_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Set to true so that the onStart that follows creation loads the counters once.
            actualizarCandidatos = true;

            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

            // cargarInterfaz must run before clear, because clear writes to the views that it
            // looks up.
            cargarInterfaz();
            clear();
        }
    }

    private void cargarInterfaz(){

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
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvEsCandidato = (TextView) findViewById(R.id.tvEsCandidato);
    }

    /**
     * Shows the selected animal's diio centered, or the left-aligned "DIIO:" placeholder when
     * jsonGanado is null. A missing "diio" key is only logged.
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
            e.printStackTrace();
        }
    }

    /**
     * Drops the selection and hides the treatment, summary and candidate panels, so the screen
     * shows no stale animal data.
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
     * Fills two counters. "Encontrados" is the length of the "results" array that
     * PrePartoDAO.getAllPreParto returns for "Hoy"/"Ingreso", for example 3 results shows "3".
     * "Faltantes" is the length of the candidate list, which is also kept in arrayFaltantes. With
     * async set, the DAO calls run in the background and the views are touched only in
     * onPostExecute. Otherwise everything runs on the caller's thread.
     */
    private void getCandidatos(boolean async) {
        if (async){
            new AsyncTask<Void, Void, Void>(){

                String errMsg;
                boolean success = false;
                int encontrados;
                JSONArray faltantes;

                @Override
                protected Void doInBackground(Void... voids) {
                    try {

                        encontrados = PrePartoDAO.getAllPreParto(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso")
                                .getJSONArray("results").length();

                        faltantes = PrePartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "")
                                .getJSONArray("results");

                        // success is set only after both queries succeed. A failure in either one
                        // leaves arrayFaltantes and both counters unchanged.
                        success = true;
                    } catch (JSONException e) { errMsg = e.getMessage(); e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (success){
                        arrayFaltantes = faltantes;
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(arrayFaltantes.length()));
                    } else {
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, PrePartoDiio.this);
                    }
                }
            }.execute();
        } else {
            try {

                tvEncontrados.setText(Integer.toString(PrePartoDAO.getAllPreParto(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "Hoy", "Ingreso")
                        .getJSONArray("results").length()));

                arrayFaltantes = PrePartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), "")
                        .getJSONArray("results");

                tvFaltantes.setText(Integer.toString(arrayFaltantes.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), this);
                e.printStackTrace();
            }
        }
    }

    /**
     * Both "created" and "fecha_preparto" come from the same Date, so the two stamps are always
     * identical. After a successful post, the selection is cleared and the counters are reloaded
     * in the background so they include the new record.
     */
    private void ingresarProcedimiento() {
        try{

            // The DIIO must be entered before anything is built or posted.
            if (jsonGanado == null){
                ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
            } else {

                Date now = new Date();

                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("created", dfSQL.format(now));
                json.put("fecha_preparto", dfSQL.format(now));
                json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));

                PrePartoDAO.postPreParto(json, true);

                Toast.makeText(this, "Pre-parto registrado", Toast.LENGTH_SHORT).show();

                clear();
                getCandidatos(true);
            }

        } catch (JSONException e) { ShowAlert.showAlert("Error", e.getMessage(), this);e.printStackTrace(); }
    }

    /**
     * Scans arrayFaltantes linearly and stops at the first ganado_sqlite_id match. A match shows
     * the es_candidato text in colorPrimary; no match shows no_es_candidato in burdeo. The view is
     * made visible in both cases.
     */
    private void setupEsCandidato() {
        try {
            boolean contains = false;
            for (int i = 0; i < arrayFaltantes.length(); i++) {
                if (jsonGanado.getInt("ganado_sqlite_id") == arrayFaltantes.getJSONObject(i).getInt("ganado_sqlite_id")) {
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

        } catch (JSONException e) { ShowAlert.showAlert("Error", e.getMessage(), this); e.printStackTrace(); }
    }

    /**
     * The summary text comes entirely from ReproduccionHelper, based on the jsonGanado field, so
     * that field must already be set.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenPreParto(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * A non-empty "tratamiento_info" is shown and an empty one hides the panel. If the key is
     * missing, getString throws and the panel keeps its previous state.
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
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * When the animal's fundo_pg_id differs from the current fundo, asks before continuing. The
     * animal is moved and shown only when the dialog reports BUTTON_NEGATIVE; any other answer
     * leaves the selection unchanged. When the fundo matches, it goes straight to setupLayout.
     */
    private void checkReubicacion(JSONObject jsonGanado){
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {

                ShowAlert.askYesNo("Información",
                        "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " +
                                Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?",
                        PrePartoDiio.this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    try {
                                        // Rewrites fundo_pg_id on the animal's JSON, persists it
                                        // with GanadoDAO.putGanado, and reloads the counters
                                        // synchronously. The reload finishes before setupLayout,
                                        // so setupEsCandidato checks against the refreshed
                                        // arrayFaltantes.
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
        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * The parameter shadows the field. If PrePartoDAO.tienePrePartoHoy is true, only an alert is
     * shown and the previous selection stays. Otherwise the field is assigned first, because
     * setupResumenReproduccion and setupEsCandidato read the field rather than the parameter.
     */
    private void setupLayout(JSONObject jsonGanado){
        try {
            if (PrePartoDAO.tienePrePartoHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                ShowAlert.showAlert("Información", "El animal ya tiene un pre-parto hoy", this);
            } else {
                this.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                setupResumenReproduccion();
                setupEsCandidato();
                updateStatus();
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvDiio:{
                // Clears the static DiioManual.isAreteo flag before launching. Request code 124
                // must match the check in onActivityResult.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            }
            case R.id.llFaltantes: {
                startActivity(new Intent(this, PrePartoDiioFaltantes.class));
                break;
            }
            case R.id.llEncontrados: {
                startActivity(new Intent(this, PrePartoDiioHistorial.class));
                break;
            }
            // The record is built from whatever animal is selected at the moment of the tap.
            case R.id.fabAdd: {
                ingresarProcedimiento();
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (actualizarCandidatos){
            actualizarCandidatos = false;
            getCandidatos(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 124){
            // Se completo el ingreso de un DIIO, vuelve con los datos por callback

            try {
                checkReubicacion(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers this activity's handlers, so sync errors and baston readings are delivered here
     * only while the activity is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quita los handlers de esta actividad mientras no está visible
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
