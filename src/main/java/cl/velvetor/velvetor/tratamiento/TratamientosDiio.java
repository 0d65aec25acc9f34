/*
 * Records veterinary treatments for one animal identified by its DIIO. The animal can arrive from
 * the manual-entry activity result, from a reader message, or from GanadoManager on the first
 * start. Every one of these paths goes through checkReubicacion and then setupLayout, which fills
 * the info panels and either offers the animal's open treatments or reloads the one being
 * continued. Medicines are staged in a static JSON array that backs the list adapter. When no
 * treatment is loaded, the FAB creates the treatment plus one medicine row per staged entry; when
 * one is loaded, each added medicine is written at once. Static fields carry the staged list, the
 * saved list, the checkbox state and the diagnosis position to the next instance, and onDestroy
 * decides what survives.
 */
package cl.velvetor.velvetor.tratamientos;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.OnDeleteClickListener;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.diagnosticos.Diagnosticos;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.medicamentos.Medicamentos;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoMedicamentoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoViaDAO;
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
 * Handles its own clicks and long clicks through one switch on the view id; the listeners are
 * attached to itself in cargarInterfaz.
 */
public class TratamientosDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    private TextView tvFundo, tvDiio, tvEncontrados, tvInfo, tvInfoTratamiento;
    private Spinner spDiagnostico, spMedicamento, spDosis, spVia, spSerie;
    private ImageView ivEditarMedicamento, ivEditarDiagnostico;
    private Button btnAgregar, btnGuardar, btnRestaurar;
    private EditText etDescripcion, etFechaAplicacion;
    private FloatingActionButton fabAdd;
    private LinearLayout llEncontrados;
    private CheckBox cbAutocompletar;

    /**
     * jsonGanado is the loaded animal, null when none. jsonTratamiento is the open treatment being
     * continued. Its null check picks between draft mode and continue mode in
     * ingresarProcedimiento, agregarMedicamento, the delete callback, restaurarListaMedicamentos
     * and onDestroy.
     */
    private JSONObject jsonGanado, jsonTratamiento;

    /**
     * Static, so a draft survives the activity being recreated. The adapter is built over this
     * exact instance, so the array is only ever changed in place with put and remove, never
     * reassigned. A new array would leave the list showing the old one.
     */
    private static JSONArray jsonMedicamentosAgregados = new JSONArray();
    /**
     * Snapshot written by guardarListaMedicamentos and replayed by restaurarListaMedicamentos. It
     * is reassigned freely because no adapter holds it.
     */
    private static JSONArray jsonMedicamentosGuardados = new JSONArray();

    private TratamientoMedicamentoCustomCell adapter;
    private ListView lvMedicamentos;

    /**
     * Each catalog array runs parallel to its spinner. Index 0 holds an empty JSONObject that
     * lines up with the "Seleccione" row, so a spinner position indexes the array directly.
     */
    private JSONArray jsonMedicamentos, jsonDiagnosticos, jsonDosis, jsonSeries, jsonVias;

    /**
     * Read and reset in onStart, so getCandidatos runs once per request instead of on every start.
     */
    public static boolean actualizarCandidatos;
    /**
     * Set before opening the medicine or diagnosis editors, so the next onStart reloads that
     * spinner's catalog on return.
     */
    private boolean actualizarMedicamentos, actualizarDiagnosticos;
    /**
     * Becomes true once a medicine has been written to a loaded treatment on this screen, and is
     * reset when checkTratamientosEnProceso starts fresh. While it is false, saving a continued
     * treatment asks for confirmation first.
     */
    private boolean agregoMedEnProceso;
    /**
     * Limits the state-restoring block in onStart to the first start after onCreate.
     */
    private boolean firstRun;
    /**
     * Written in onDestroy and applied on the next instance's first onStart, so the checkbox and
     * diagnosis choice carry over to a draft.
     */
    private static boolean isAutocompletarChecked = false;
    private static int diagnosticoPosition = 0;

    Handler handler = new Handler();
    /**
     * Resizes the list to fit all of its rows. It is posted 200 ms after the first onStart, when
     * the static list may already hold entries from an earlier instance.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        }
    };


    /**
     * All setup runs only when Login.isInMemory(this) holds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Login.isInMemory(this)){

            setContentView(R.layout.activity_tratamientos_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // All three flags start true, so the first onStart loads today's count and both
            // catalogs.
            actualizarCandidatos = true;
            actualizarMedicamentos = true;
            actualizarDiagnosticos = true;

            firstRun = true;

            // cargarInterfaz must come first, because clear and getVias write to the views it
            // looks up.
            cargarInterfaz();
            clear();

            // Routes are loaded only here, unlike medicines and diagnoses, which are reloaded
            // through their flags in onStart.
            getVias();
            // Shows the size of the static saved list, which may already be non-empty from an
            // earlier instance.
            setTextBtnGuardar();
        }
    }

    /**
     * Binds views and listeners, and sets the application date to today. Picking a medicine
     * reloads its dose and series catalogs. The adapter is wired to the static staged list
     * together with a delete callback.
     */
    private void cargarInterfaz(){

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvDiio.setOnLongClickListener(this);

        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        etDescripcion = (EditText) findViewById(R.id.etDescripcion);

        etFechaAplicacion = (EditText) findViewById(R.id.etFechaAplicacion);
        etFechaAplicacion.setOnClickListener(this);
        // The default uses dfDisplay, the same format that agregarMedicamento parses back from
        // this field.
        etFechaAplicacion.setText(Utility.dfDisplay.format(new Date()));

        tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);

        llEncontrados = (LinearLayout) findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        spDiagnostico = (Spinner) findViewById(R.id.spDiagnostico);
        spDosis = (Spinner) findViewById(R.id.spDosis);
        spSerie = (Spinner) findViewById(R.id.spSerie);
        spVia = (Spinner) findViewById(R.id.spVia);
        spMedicamento = (Spinner) findViewById(R.id.spMedicamento);
        // Choosing a medicine rebuilds the dose and series spinners for it. For the placeholder
        // row, optInt on the empty JSONObject yields 0, so the DAOs are queried with id 0.
        spMedicamento.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {

                    // The spinner position indexes jsonMedicamentos directly, thanks to the
                    // placeholder at index 0.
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

        ivEditarDiagnostico = (ImageView) findViewById(R.id.ivEditarDiagnostico);
        ivEditarDiagnostico.setOnClickListener(this);

        ivEditarMedicamento = (ImageView) findViewById(R.id.ivEditarMedicamento);
        ivEditarMedicamento.setOnClickListener(this);

        btnAgregar = (Button) findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(this);

        btnGuardar = (Button) findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(this);

        btnRestaurar = (Button) findViewById(R.id.btnRestaurar);
        btnRestaurar.setOnClickListener(this);

        lvMedicamentos = (ListView) findViewById(R.id.lvMedicamentos);

        cbAutocompletar = (CheckBox) findViewById(R.id.cbAutocompletar);

        // Delete callback from a list row; position is the row's index in the staged array.
        adapter = new TratamientoMedicamentoCustomCell(this, jsonMedicamentosAgregados, new OnDeleteClickListener() {
            @Override
            public void onDeleteListener(int position) {

                try {
                    final JSONObject json           = jsonMedicamentosAgregados.getJSONObject(position);
                    // Deletion runs only when the dialog reports BUTTON_NEGATIVE. Every askYesNo
                    // callback in this activity acts on that same button.
                    ShowAlert.askYesNo ("Eliminar","Está seguro de eliminar el medicamento "+json.getString("m_name")+" - "+json.optString("md_name")+" - "+json.optString("fecha_aplicacion")+"?",TratamientosDiio.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which){

                            if(which == DialogInterface.BUTTON_NEGATIVE){

                                // In continue mode the stored row is soft-deleted by setting
                                // isactive to N, and the screen is reloaded. In draft mode the
                                // entry is simply removed from the array.
                                if(jsonTratamiento != null) {

                                    try {

                                        // desactivo fila

                                        if (jsonMedicamentosAgregados.length() <=1 ) {

                                            ShowAlert.showAlert("Error","No puede eliminar todos los medicamentos asociados a este tratamiento. Si desea eliminar el tratamiento favor ir al menu principal de tratamientos y anular éste",TratamientosDiio.this);

                                        } else {

                                            JSONObject jsonTrat = new JSONObject();
                                            jsonTrat.put("isactive", "N");
                                            jsonTrat.put("tratamiento_medicamento_sqlite_id", json.getInt("tratamiento_medicamento_sqlite_id"));
                                            TratamientoMedicamentoDAO.putTratamientoMedicamento(jsonTrat, true);

                                            // Rather than editing the array, this refetches the
                                            // animal by the DIIO shown and rebuilds the list from
                                            // the database through
                                            // setupLayoutTratamientoEnProceso.
                                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()), true);
                                            ShowAlert.showAlert("Información", "Medicamento eliminado", TratamientosDiio.this);
                                        }
                                    } catch (JSONException | NotFoundException e) {
                                        ShowAlert.showAlert("Error", e.getMessage(), TratamientosDiio.this);
                                        e.printStackTrace();
                                    }

                                } else {

                                    // The position matches the array index because the adapter
                                    // displays this same array.
                                    jsonMedicamentosAgregados.remove(position);
                                    adapter.notifyDataSetChanged();
                                    Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
                                    ShowAlert.showAlert("Información", "Medicamento eliminado", TratamientosDiio.this);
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
     * Shows the loaded DIIO centered, or the "DIIO:" prompt left-aligned when there is no animal.
     */
    private void updateStatus() {

        try{

            if(jsonGanado != null){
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
     * Counts the current fundo's "Hoy" treatments off the UI thread, then shows the count or an
     * error on the UI thread. success stays false when the JSON read throws, which selects the
     * error branch.
     */
    private void getCandidatos(){


        new AsyncTask<Void,Void,Void>() {

            int encontrados;
            String errMsg;

            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {


                try{


                    // The count is the length of the results array returned for this fundo.
                    encontrados = TratamientoDAO.getTratamientos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"),"Hoy").getJSONArray("results").length();
                    success = true;



                } catch (JSONException e) {
                    this.errMsg =  e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(this.success){

                    tvEncontrados.setText(Integer.toString(this.encontrados));


                } else {

                    ShowAlert.showAlert("Error","getCandidatos doInBackground(): "+this.errMsg,TratamientosDiio.this);
                }
            }
        }.execute();
    }

    /**
     * Removes entries from the last index down to 0, so each remaining index stays valid during
     * the loop. The removal is done in place so the adapter keeps its reference. The description
     * field is emptied as well.
     */
    private void jsonMedicamentosAgregadosClear(){

        for(int i=(jsonMedicamentosAgregados.length()-1);i>=0;i--){

            jsonMedicamentosAgregados.remove(i);
        }
        adapter.notifyDataSetChanged();
        Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
        etDescripcion.setText("");
    }

    /**
     * Forgets the animal and the loaded treatment and hides the info panels. The staged list and
     * GanadoManager are left untouched.
     */
    private void clear(){

        tvDiio.setText("DIIO:");
        jsonGanado = null;
        jsonTratamiento = null;

        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        etDescripcion.setText("");

        updateStatus();
    }

    /**
     * The FAB action. With no animal it shows an error. With no loaded treatment it creates one
     * from the diagnosis and the staged medicines. With a loaded treatment the medicines are
     * already stored, so it only optionally marks the treatment complete.
     */
    private void ingresarProcedimiento(){

        try {

            if(jsonGanado == null){

                ShowAlert.showAlert("Error","Debe ingresar un DIIO", this);

            } else {

                // A new treatment needs a real diagnosis, meaning any position other than
                // placeholder 0, and at least one staged medicine.
                if(jsonTratamiento == null) {

                    if(spDiagnostico.getSelectedItemPosition() == 0){

                        ShowAlert.showAlert("Error","Debe seleccionar un diagnóstico", this);

                    } else if(jsonMedicamentosAgregados.length() == 0){

                        ShowAlert.showAlert("Error","Debe ingresar al menos 1 medicamento", this);

                    } else {

                        Date fechaTratamiento = null;
                        int i;

                        // fecha_tratamiento becomes the earliest staged application date. Index 0
                        // seeds it and each later entry can only lower it. With medicines staged
                        // for the 10th and the 8th, the treatment gets the 8th.
                        for(i=0;i<jsonMedicamentosAgregados.length();i++) {

                            if(i==0) fechaTratamiento = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));
                            Date fechaMedicamentoAgregado = Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"));

                            if(fechaMedicamentoAgregado.getTime() < fechaTratamiento.getTime()) fechaTratamiento = fechaMedicamentoAgregado;
                        }

                        Date now = new Date();
                        // Creo Tratamiento

                        JSONObject jsonTratamiento = new JSONObject();
                        // These puts go to the local jsonTratamiento declared just above, which
                        // shadows the field. The field is only set by the lookup further down.
                        jsonTratamiento.put("created", Utility.dfSQL.format(now));
                        jsonTratamiento.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                        jsonTratamiento.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));

                        // A checked box saves the treatment straight away as Completo; otherwise
                        // it stays En Proceso and can be continued.
                        if(cbAutocompletar.isChecked()) {

                            jsonTratamiento.put("estado", "Completo");

                        } else {

                            jsonTratamiento.put("estado", "En Proceso");
                        }

                        jsonTratamiento.put("descripcion", etDescripcion.getText().toString().trim());
                        jsonTratamiento.put("fecha_tratamiento", Utility.dfSQL.format(fechaTratamiento));
                        // The diagnosis id comes from the catalog entry at the spinner position,
                        // which the check above has kept away from the placeholder.
                        jsonTratamiento.put("tratamiento_diagnostico_sqlite_id", jsonDiagnosticos.getJSONObject(spDiagnostico.getSelectedItemPosition()).getInt("tratamiento_diagnostico_sqlite_id"));
                        
                        // The returned row id links every medicine row written below to this
                        // treatment.
                        long tratamiento_sqlite_id = TratamientoDAO.postTratamiento(jsonTratamiento, true);

                        // creo lista medicamento

                        for(i=0;i<jsonMedicamentosAgregados.length();i++) {

                            JSONObject jsonTratMed = new JSONObject();
                            jsonTratMed.put("isactive", "Y");
                            jsonTratMed.put("created", Utility.dfSQL.format(now));
                            jsonTratMed.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                            jsonTratMed.put("medicamento_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id"));
                            // The staged date is stored in display format, so it is parsed with
                            // dfDisplay and rewritten in dfSQL format.
                            jsonTratMed.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))));
                            jsonTratMed.put("medicamento_dosis_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_dosis_sqlite_id"));
                            jsonTratMed.put("medicamento_serie_sqlite_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_serie_sqlite_id"));
                            jsonTratMed.put("tratamiento_via_pg_id", jsonMedicamentosAgregados.getJSONObject(i).getInt("tratamiento_via_pg_id"));

                            TratamientoMedicamentoDAO.postTratamientoMedicamento(jsonTratMed, true);
                        }

                        // When the treatment stays open, it is found again among the animal's
                        // in-process treatments by its new id and stored in the field.
                        // setupLayout(true) then switches the screen to continue mode with the
                        // stored rows.
                        if(!cbAutocompletar.isChecked()) {

                            JSONArray arrayTratamientos = TratamientoDAO.getTratamientosEnProceso(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");

                            for (int k = 0; k < arrayTratamientos.length(); k++) {

                                if (arrayTratamientos.getJSONObject(k).getInt("tratamiento_sqlite_id") == tratamiento_sqlite_id) {

                                    this.jsonTratamiento = arrayTratamientos.getJSONObject(k);
                                    break;
                                }
                            }

                            ShowAlert.showAlert("Información","Tratamiento registrado",this);
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()), true);

                        } else {

                            ShowAlert.showAlert("Información","Tratamiento registrado y completado",this);
                            // After a completed save, only the animal and treatment are reset; the
                            // staged medicines stay in the list.
                            clear();
                        }


                        // Refreshes today's treatment count shown in tvEncontrados.
                        getCandidatos();
                    }

                } else {

                    // Continue mode: if nothing was added on this screen, the user confirms before
                    // checkAutocompletar runs.
                    if (!agregoMedEnProceso) {

                        ShowAlert.askYesNo("Información", "No ha agregado ningún medicamento en esta ocasión, está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (which == DialogInterface.BUTTON_NEGATIVE) {

                                    checkAutocompletar();
                                }
                            }
                        });

                    } else {

                        checkAutocompletar();
                    }
                }
            }
        } catch (JSONException | ParseException | NotFoundException e) {
            ShowAlert.showAlert("Error",e.getMessage(),this);
            e.printStackTrace();
        }
    }

    /**
     * When checked, writes Completo to the loaded treatment and resets the whole form to its empty
     * state. Otherwise nothing is written, because the medicines were already stored when they
     * were added.
     */
    private void checkAutocompletar(){

        if(cbAutocompletar.isChecked()) {

            try {

                JSONObject json = new JSONObject();
                json.put("estado", "Completo");
                json.put("tratamiento_sqlite_id", jsonTratamiento.getInt("tratamiento_sqlite_id"));
                TratamientoDAO.putTratamiento(json,true);

                ShowAlert.showAlert("Información","Tratamiento guardado y completado",this);

                spDiagnostico.setSelection(0);
                spDiagnostico.setEnabled(true);

                limpiarSpinners();

                jsonMedicamentosAgregadosClear();
                clear();

            } catch (JSONException e) {
                ShowAlert.showAlert("Error",e.getMessage(),this);
                e.printStackTrace();
            }

        } else {

            ShowAlert.showAlert("Información","Tratamiento guardado",this);
        }
    }

    /**
     * Puts the screen back into new-treatment mode, then loads the animal's in-process treatments.
     * If there are any, it offers them in a dialog. Picking one loads it, while "Nuevo" and
     * "Cancelar" only dismiss the dialog, which leaves new-treatment mode in place.
     */
    private void checkTratamientosEnProceso(){

        try {

            // The staged list is cleared only when leaving a loaded treatment, so a draft started
            // for a new treatment is kept.
            if(jsonTratamiento != null){
                jsonMedicamentosAgregadosClear();
            }

            jsonTratamiento = null;
            agregoMedEnProceso = false;
            spDiagnostico.setEnabled(true);
            etDescripcion.setEnabled(true);
            ivEditarDiagnostico.setVisibility(View.VISIBLE);

            final JSONArray arrayTratamientos = TratamientoDAO.getTratamientosEnProceso(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");

            if(arrayTratamientos.length() >= 1){

                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                ListView listView = new ListView(this);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        try {
                            // The row position maps straight into arrayTratamientos, because the
                            // labels are built from it in the same order.
                            jsonTratamiento = arrayTratamientos.getJSONObject(position);
                            setupLayoutTratamientoEnProceso();
                            alertDialog.dismiss();

                        } catch (JSONException e) {
                            ShowAlert.showAlert("Error","checkTratamientosEnProceso onItemClick: " + e.getMessage(), TratamientosDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                List<String> items = new ArrayList<String>();

                for(int i=0;i<arrayTratamientos.length();i++){

                    items.add(arrayTratamientos.getJSONObject(i).getString("td_name"));
                }
                ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, items);
                listView.setAdapter(adapter);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                listView.setLayoutParams(lp);

                alertDialog.setView(listView);
                alertDialog.setTitle("Tratamientos En Proceso");
                alertDialog.setButton2("Nuevo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
            }

        } catch (JSONException e) {
            ShowAlert.showAlert("Error","checkTratamientosEnProceso: " + e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Locks the diagnosis and description, since they belong to the stored treatment. It then
     * selects the diagnosis whose id matches, staying at 0 if none does, and replaces the staged
     * list with the treatment's stored medicine rows.
     */
    private void setupLayoutTratamientoEnProceso() {

        try {

            spDiagnostico.setSelection(0);
            spDiagnostico.setEnabled(false);
            etDescripcion.setEnabled(false);
            ivEditarDiagnostico.setVisibility(View.INVISIBLE);

            // The scan includes the placeholder at index 0, whose optInt returns 0.
            for (int i = 0; i < jsonDiagnosticos.length(); i++) {

                if (jsonDiagnosticos.getJSONObject(i).optInt("tratamiento_diagnostico_sqlite_id") == jsonTratamiento.getInt("tratamiento_diagnostico_sqlite_id")) {

                    spDiagnostico.setSelection(i);
                    break;
                }
            }

            jsonMedicamentosAgregadosClear();

            JSONArray arrayMedicamentos = TratamientoMedicamentoDAO.getTratamientoMedicamento(jsonTratamiento.getInt("tratamiento_sqlite_id")).getJSONArray("results");

            for(int i=0;i<arrayMedicamentos.length();i++){

                // Stored rows go into the list unchanged. The delete callback later reads
                // tratamiento_medicamento_sqlite_id, m_name, md_name and fecha_aplicacion from
                // them.
                jsonMedicamentosAgregados.put(arrayMedicamentos.getJSONObject(i));
            }
            adapter.notifyDataSetChanged();
            Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);
            etDescripcion.setText(jsonTratamiento.getString("descripcion"));

        } catch (JSONException e) {
            ShowAlert.showAlert("Error","setTratamientoEnProceso: " + e.getMessage(), this);
            e.printStackTrace();
        }
    }

    /**
     * Returns each medicine spinner to its "Seleccione" placeholder.
     */
    private void limpiarSpinners(){

        spMedicamento.setSelection(0);
        spDosis.setSelection(0);
        spVia.setSelection(0);
        spSerie.setSelection(0);
    }

    /**
     * Checks the four spinners in order and reports the first one still on its placeholder. It
     * then flags a same-day duplicate and either stages the medicine (draft) or writes it to the
     * loaded treatment (continue). A duplicate only adds a warning to the message; it is still
     * added.
     */
    private void agregarMedicamento(){

        try{

            if(spMedicamento.getSelectedItemPosition() == 0){

                ShowAlert.showAlert("Error","Debe seleccionar un medicamento",this);

            } else if(spDosis.getSelectedItemPosition() == 0){

                ShowAlert.showAlert("Error","Debe seleccionar una dosis",this);

            } else if (spVia.getSelectedItemPosition() == 0){

                ShowAlert.showAlert("Error","Debe seleccionar una vía",this);

            } else if (spSerie.getSelectedItemPosition() == 0){

                ShowAlert.showAlert("Error","Debe seleccionar una serie",this);

            } else {

                boolean contains = false;

                // valido si es que ya se agregó el medicamento durante el mismo dìa

                for(int i=0;i<jsonMedicamentosAgregados.length();i++) {

                    // A duplicate means the same medicine id on the same day. Both dates are
                    // parsed and reformatted with dfDisplay, so they are compared as one
                    // normalised string.
                    if(jsonMedicamentosAgregados.getJSONObject(i).getInt("medicamento_sqlite_id") == jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).optInt("medicamento_sqlite_id") &&
                        Utility.dfDisplay.format(Utility.dfDisplay.parse(jsonMedicamentosAgregados.getJSONObject(i).getString("fecha_aplicacion"))).equals(Utility.dfDisplay.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString())))){
                        contains = true;
                        break;
                    }

                }

                // A draft entry keeps the display names for the list row and stores the date in
                // display format. ingresarProcedimiento later converts it to SQL format.
                if(jsonTratamiento == null) {

                    JSONObject json = new JSONObject();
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

                } else {

                    // Continue mode writes the row at once with a dfSQL date, then reloads the
                    // screen so the new row appears in the list.
                    agregoMedEnProceso = true;

                    JSONObject json = new JSONObject();
                    json.put("isactive", "Y");
                    json.put("created", Utility.dfSQL.format(new Date()));
                    json.put("tratamiento_sqlite_id", jsonTratamiento.getInt("tratamiento_sqlite_id"));
                    json.put("medicamento_sqlite_id", jsonMedicamentos.getJSONObject(spMedicamento.getSelectedItemPosition()).getInt("medicamento_sqlite_id"));
                    json.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(etFechaAplicacion.getText().toString())));
                    json.put("medicamento_dosis_sqlite_id", jsonDosis.getJSONObject(spDosis.getSelectedItemPosition()).getInt("medicamento_dosis_sqlite_id"));
                    json.put("medicamento_serie_sqlite_id", jsonSeries.getJSONObject(spSerie.getSelectedItemPosition()).getInt("medicamento_serie_sqlite_id"));
                    json.put("tratamiento_via_pg_id", jsonVias.getJSONObject(spVia.getSelectedItemPosition()).getInt("tratamiento_via_pg_id"));

                    TratamientoMedicamentoDAO.postTratamientoMedicamento(json, true);

                    setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()), true);
                }

                // The spinners are reset after both paths, ready for the next medicine.
                limpiarSpinners();

                if(contains){

                    ShowAlert.showAlert("Información","Medicamento agregado\n\nPRECAUCIÓN! Ya se ingresó anteriormente el medicamento seleccionado el día de hoy", this);

                } else {

                    ShowAlert.showAlert("Información","Medicamento agregado", this);
                }
            }

        } catch (JSONException | ParseException | NotFoundException e) {
            ShowAlert.showAlert("Error",e.getMessage(),this);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the catalog with the placeholder first. The local jsonMedicamentos shadows the
     * field, so this.jsonMedicamentos is the spinner-aligned copy and the local is the DAO result.
     */
    private void getMedicamentos(){

        try {

            jsonMedicamentos = new JSONArray();
            jsonMedicamentos.put(new JSONObject());

            JSONArray jsonMedicamentos = MedicamentoDAO.getMedicamentos().getJSONArray("results");
            List<String> list = new ArrayList<String>();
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
     * Same placeholder-first rebuild as getMedicamentos, for diagnoses, labelled by td_name.
     */
    private void getDiagnosticos(){

        try {

            jsonDiagnosticos = new JSONArray();
            jsonDiagnosticos.put(new JSONObject());

            JSONArray jsonDiagnosticos = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results");
            List<String> list = new ArrayList<String>();
            list.add("Seleccione");

            for (int i = 0; i < jsonDiagnosticos.length(); i++) {

                list.add(jsonDiagnosticos.getJSONObject(i).getString("td_name"));
                this.jsonDiagnosticos.put(jsonDiagnosticos.getJSONObject(i));
            }
            spDiagnostico.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the dose catalog for one medicine, with its placeholder first; called whenever the
     * medicine selection changes.
     */
    private void getDosis(int medicamento_sqlite_id){

        try {

            jsonDosis = new JSONArray();
            jsonDosis.put(new JSONObject());

            JSONArray jsonDosis = MedicamentoDosisDAO.getMedicamentoDosis(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<String>();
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
     * Rebuilds the series catalog for one medicine; the labels use display_name.
     */
    private void getSeries(int medicamento_sqlite_id){

        try {

            jsonSeries = new JSONArray();
            jsonSeries.put(new JSONObject());

            JSONArray jsonSeries = MedicamentoSerieDAO.getAllMedicamentoSerie(medicamento_sqlite_id).getJSONArray("results");
            List<String> list = new ArrayList<String>();
            list.add("Seleccione");

            for (int i = 0; i < jsonSeries.length(); i++) {

                list.add(jsonSeries.getJSONObject(i).getString("display_name"));
                this.jsonSeries.put(jsonSeries.getJSONObject(i));
            }
            this.spSerie.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the route catalog, with the placeholder aligned to "Seleccione"; the labels use
     * tv_name.
     */
    private void getVias(){

        try {

            jsonVias = new JSONArray();
            jsonVias.put(new JSONObject());

            JSONArray jsonVias = TratamientoViaDAO.getAllTratamientoVia().getJSONArray("results");
            List<String> list = new ArrayList<String>();
            list.add("Seleccione");

            for (int i = 0; i < jsonVias.length(); i++) {

                list.add(jsonVias.getJSONObject(i).getString("tv_name"));
                this.jsonVias.put(jsonVias.getJSONObject(i));
            }
            this.spVia.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, list));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the general summary that ReproduccionHelper builds for the loaded animal.
     */
    private void setupResumenGeneral(){

        String info;
        info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);

        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the animal's tratamiento_info text, and hides the panel when that text is empty.
     */
    private void checkTratamientos(JSONObject jsonGanado){

        try {

            String tratamiento_info = jsonGanado.getString("tratamiento_info");

            if(!tratamiento_info.equals("")){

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
     * When the animal's fundo differs from the current one, the user must confirm the move. The
     * animal's fundo is then changed and saved before it is loaded; declining leaves the screen as
     * it was. An animal already in this fundo is loaded directly.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {

        try {

            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {

                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_NEGATIVE) {

                            try {
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));

                                GanadoDAO.putGanado(jsonGanado, true);
                                setupLayout(jsonGanado, false);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            } else {

                setupLayout(jsonGanado, false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * comesFromTratamientoEnProceso is true when reloading after a change to the current
     * treatment. In that case the today warning is skipped and the loaded treatment is rebuilt.
     * For a fresh animal the open-treatment picker is offered instead.
     */
    private void setupLayout(JSONObject jsonGanado, boolean comesFromTratamientoEnProceso) {

        try {

            if (!comesFromTratamientoEnProceso) {

                if(TratamientoDAO.tieneTratamientoHoy(jsonGanado.getInt("ganado_sqlite_id"))){

                    ShowAlert.showAlert("PRECAUCIÓN", "EL ANIMAL YA TIENE UN TRATAMIENTO REGISTRADO EL DÍA DE HOY", this);
                }
            }

            this.jsonGanado = jsonGanado;
            // Publishing the animal to GanadoManager lets a later instance reload it in onStart.
            GanadoManager.jsonGanado = jsonGanado;

            this.checkTratamientos(jsonGanado);
            this.setupResumenGeneral();
            this.updateStatus();
            this.limpiarSpinners();

            if(comesFromTratamientoEnProceso){

                this.setupLayoutTratamientoEnProceso();

            } else {

                this.checkTratamientosEnProceso();
            }

        } catch (JSONException e) {

            ShowAlert.showAlert("Error",e.getMessage(),this);
            e.printStackTrace();
        }
    }


    /**
     * Adds the saved count to the label only when the list is non-empty; otherwise the label is
     * left as it is.
     */
    private void setTextBtnGuardar(){

        if(jsonMedicamentosGuardados.length() > 0) btnGuardar.setText(getString(R.string.guardar) + "(" + jsonMedicamentosGuardados.length() + ")" );
    }

    /**
     * Snapshots the staged list into a new array. The snapshot holds the same JSONObject instances
     * as the staged list, not copies.
     */
    private void guardarListaMedicamentos(){

        if(jsonMedicamentosAgregados.length() == 0){

            ShowAlert.showAlert("Error", "Debe ingresar al menos 1 medicamento para poder guardar la lista", TratamientosDiio.this);

        } else {

            try {

                jsonMedicamentosGuardados = new JSONArray();

                for (int i = 0; i < jsonMedicamentosAgregados.length(); i++) {

                    jsonMedicamentosGuardados.put(jsonMedicamentosAgregados.getJSONObject(i));
                }
                setTextBtnGuardar();
                ShowAlert.showAlert("Información", "Lista de medicamentos guardada", TratamientosDiio.this);

            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "guardarListaMedicamentos(): " + e.getMessage(), TratamientosDiio.this);
                e.printStackTrace();
            }
        }
    }

    /**
     * In draft mode the saved entries replace the staged list. In continue mode each saved entry
     * is written as a new medicine row on the loaded treatment, with its date parsed as display
     * format, and then the screen is reloaded.
     */
    private void restaurarListaMedicamentos(){

        try {

            if(jsonMedicamentosGuardados.length() != 0) {

                if (jsonTratamiento == null) {

                    jsonMedicamentosAgregadosClear();

                    for (int i = 0; i < jsonMedicamentosGuardados.length(); i++) {

                        jsonMedicamentosAgregados.put(jsonMedicamentosGuardados.getJSONObject(i));
                    }
                    adapter.notifyDataSetChanged();
                    Utility.setCustomListViewHeightBasedOnChildren(lvMedicamentos);

                } else {

                    boolean showSuccess = false;

                    for (int i = 0; i < jsonMedicamentosGuardados.length(); i++) {

                        // showSuccess turns true as soon as one entry is written, which gates the
                        // message and the reload below.
                        showSuccess = true;

                        JSONObject jsonTratMed = new JSONObject();
                        jsonTratMed.put("isactive", "Y");
                        jsonTratMed.put("created", Utility.dfSQL.format(new Date()));
                        jsonTratMed.put("tratamiento_sqlite_id", jsonTratamiento.getInt("tratamiento_sqlite_id"));
                        jsonTratMed.put("medicamento_sqlite_id", jsonMedicamentosGuardados.getJSONObject(i).getInt("medicamento_sqlite_id"));
                        jsonTratMed.put("fecha_aplicacion", Utility.dfSQL.format(Utility.dfDisplay.parse(jsonMedicamentosGuardados.getJSONObject(i).getString("fecha_aplicacion"))));
                        jsonTratMed.put("medicamento_dosis_sqlite_id", jsonMedicamentosGuardados.getJSONObject(i).getInt("medicamento_dosis_sqlite_id"));
                        jsonTratMed.put("medicamento_serie_sqlite_id", jsonMedicamentosGuardados.getJSONObject(i).getInt("medicamento_serie_sqlite_id"));
                        jsonTratMed.put("tratamiento_via_pg_id", jsonMedicamentosGuardados.getJSONObject(i).getInt("tratamiento_via_pg_id"));

                        TratamientoMedicamentoDAO.postTratamientoMedicamento(jsonTratMed, true);

                        agregoMedEnProceso = true;
                    }

                    if (showSuccess) {

                        ShowAlert.showAlert("Información", "Medicamento(s) agregado(s) a tratamiento", TratamientosDiio.this);
                        setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()), true);

                    }
                }
            }

        } catch (JSONException | NotFoundException | ParseException e) {
            ShowAlert.showAlert("Error", "restaurarListaMedicamentos(): " + e.getMessage(), TratamientosDiio.this);
            e.printStackTrace();
        }
    }


    /**
     * Only what 102 is handled: msg.obj is passed to SyncManager as the error text. The handler is
     * registered in onResume and removed in onPause.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // error de sincronización
                case 102:

                    SyncManager.getInstance().activitySyncError(TratamientosDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives reader events while this activity is in the foreground. A read EID is looked up and
     * sent through the same checkReubicacion path as a manual DIIO.
     */
    private Handler bastonHandler = new Handler(){

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {

                // conexión exitosa
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(TratamientosDiio.this);
                    break;

                // lectura de EID desde el bastón
                case 1:
                    BastonManager.getInstance().activityMessageRead(TratamientosDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        // An unknown EID surfaces the lookup's message to the user.
                        ShowAlert.showAlert("Error",e.getMessage(),TratamientosDiio.this);
                    }
                    break;

                // conexión interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(TratamientosDiio.this);
                    break;

                // conexión fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(TratamientosDiio.this);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch(id){

            case R.id.tvDiio:
                // The flag is set before launching; the result comes back under the same request
                // code 124 in onActivityResult.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(TratamientosDiio.this, DiioManual.class), 124);
                break;

            case R.id.llEncontrados:
                startActivity(new Intent(TratamientosDiio.this, TratamientoDiioHistorial.class));
                break;

            case R.id.fabAdd:
                ingresarProcedimiento();
                break;

            case R.id.ivEditarMedicamento:
                actualizarMedicamentos = true;
                startActivity(new Intent(TratamientosDiio.this, Medicamentos.class));
                break;

            case R.id.etFechaAplicacion:
                ShowAlert.datePicker(TratamientosDiio.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                        // Builds a d/M/yyyy string without zero padding. DatePicker months count
                        // from 0, hence month+1: day 5 of month index 2 becomes "5/3/" followed by
                        // the year.
                        String fecha =  Integer.toString(dayOfMonth) + "/" +
                                Integer.toString(month+1) + "/" +
                                Integer.toString(year);
                        etFechaAplicacion.setText(fecha);
                    }
                });
                break;

            case R.id.btnAgregar:
                agregarMedicamento();
                break;

            case R.id.btnGuardar:
                guardarListaMedicamentos();
                break;

            case R.id.btnRestaurar:
                restaurarListaMedicamentos();
                break;

            case R.id.ivEditarDiagnostico:
                actualizarDiagnosticos = true;
                startActivity(new Intent(TratamientosDiio.this, Diagnosticos.class));
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {

        int id = v.getId();
        switch(id){

            case R.id.tvDiio:
                // This forgets the animal both here and in GanadoManager, so the next instance
                // will not reload it. A loaded treatment's medicines are cleared; a draft is kept.
                if (jsonTratamiento != null) jsonMedicamentosAgregadosClear();
                clear();
                GanadoManager.clear();
                break;
        }
        // Returning true consumes the long press, so the tap handler that opens DiioManual does
        // not also run.
        return true;
    }

    /**
     * Each refresh flag is cleared before its load, so the load happens once per request. The
     * firstRun block restores state left by an earlier instance.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(actualizarCandidatos){

            actualizarCandidatos = false;
            getCandidatos();
        }

        if(actualizarMedicamentos){

            actualizarMedicamentos = false;
            getMedicamentos();
        }

        if(actualizarDiagnosticos){

            actualizarDiagnosticos = false;
            getDiagnosticos();
        }

        if(firstRun){

            firstRun = false;

            // Guards the restored position against a shorter catalog. A stored 7 with only 5
            // entries leaves the selection unchanged.
            if(spDiagnostico.getCount() > diagnosticoPosition) spDiagnostico.setSelection(diagnosticoPosition);

            cbAutocompletar.setChecked(isAutocompletarChecked);

            handler.postDelayed(runnable, 200);
            // An animal left in GanadoManager by an earlier instance is loaded again, through the
            // same fundo check.
            if (GanadoManager.jsonGanado != null) checkReubicacion(GanadoManager.jsonGanado);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Leaving a loaded treatment discards its rows and resets the remembered checkbox and
        // diagnosis. A draft keeps its staged medicines and records those two choices. The null
        // check covers an instance whose onCreate skipped setup.
        if(jsonTratamiento != null){

            jsonMedicamentosAgregadosClear();

            isAutocompletarChecked = false;
            diagnosticoPosition = 0;

        } else if (cbAutocompletar != null) {

            isAutocompletarChecked = cbAutocompletar.isChecked();
            diagnosticoPosition = spDiagnostico.getSelectedItemPosition();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean done = false;

        switch(id){

            // The action-bar up arrow just finishes this activity.
            case android.R.id.home:
                this.finish();
                done = true;
                break;

            default:
                done = super.onOptionsItemSelected(item);
                break;
        }

        return done;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        super.onActivityResult(requestCode,resultCode,data);

        switch(requestCode){

            // resultado de DiioManual
            case 124:
                if(resultCode == RESULT_OK){

                    try {
                        // DiioManual returns the animal as a JSON string extra, parsed here and
                        // checked for fundo relocation like any other source.
                        checkReubicacion(new JSONObject((String)data.getExtras().getSerializable("jsonGanado")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attaches both handlers only while in the foreground; onPause detaches them by setting
        // null.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Asks Tratamientos to recount its candidates, since treatments may have changed here.
        Tratamientos.actualizarCandidatos = true;
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
