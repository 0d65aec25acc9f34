/*
 * Records a calving for a mother animal and, when the calf is alive, also registers the calf, its
 * DIIO tag and a linking alta record, using the current fundo from Aplicaciones.jsonFundo. The
 * mother comes either from the DiioManual activity (request 124) or from a bastón EID read whose
 * tag already exists. She then passes through checkReubicacion and setupLayout, which store her in
 * jsonGanado and show her treatment, reproduction summary and candidate status. The calf DIIO
 * comes from DiioManual (request 123) or from a bastón read of an unknown tag, and is kept only as
 * the text of tvDiioCria. The floating button runs ingresarProcedimiento, which validates the
 * spinners, writes the records in dependency order, clears the selection and refreshes the
 * counters, while the SyncManager and BastonManager handlers are attached only while the fragment
 * is resumed and visible.
 */
package cl.velvetor.velvetor.partos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.AlreadyExistsException;
import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.AreteoDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.RazaDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartoSinCollar extends Fragment implements View.OnClickListener {
    private LinearLayout llFaltantes, llEncontrados, llDiioCria;
    private TextView tvFaltantes, tvEncontrados, tvDiioMadre, tvDiioCria,
            tvSubTipoParto, tvSexo, tvRaza, tvInfo, tvInfoTratamiento, tvEsCandidato, tvFundo;
    private EditText etFechaParto;

    private FloatingActionButton fabAdd;

    private View v;

    /**
     * Cached result of getCandidatosFaltantes for the current fundo; setupEsCandidato searches it,
     * so it must be loaded by getCandidatos before a mother is selected.
     */
    private JSONArray arrayFaltantesListos;
    /**
     * Each array holds an empty placeholder object at index 0 followed by the DAO results, so a
     * spinner position is also the array index: position 2 maps to results entry 1.
     */
    private JSONArray tiposParto, subTiposParto, razas;

    /**
     * Selected mother, or null when none is chosen; every save path starts by requiring it to be
     * non-null.
     */
    private JSONObject jsonGanado;

    private Spinner spTipoParto, spSubTipoParto, spEstado, spSexo, spRaza;

    private static final String[] sexo = {"Seleccione", "Hembra", "Macho"};
    private static final String[] estado = {"Seleccione", "Vivo", "Muerto"};

    private SimpleDateFormat dfSQL, dfDisplay;

    /**
     * Public static, so it outlives a single fragment instance; onCreateView sets it and onStart
     * consumes it to run exactly one synchronous refresh of the counters.
     */
    public static boolean actualizarCandidatos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_parto_sin_collar, container, false);

        actualizarCandidatos = true;

        // dfSQL formats the stored timestamps, and dfDisplay matches the text shown in
        // etFechaParto, which is parsed back with it when saving.
        dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

        cargarInterfaz();
        // clear runs after cargarInterfaz because it writes to views that cargarInterfaz looks up.
        clear();

        return v;
    }

    private void cargarInterfaz() {
        tvEsCandidato = (TextView) v.findViewById(R.id.tvEsCandidato);

        fabAdd = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        llDiioCria = (LinearLayout) v.findViewById(R.id.llDiioCria);

        spSexo = (Spinner) v.findViewById(R.id.spSexo);
        spRaza = (Spinner) v.findViewById(R.id.spRaza);

        tvSexo = (TextView) v.findViewById(R.id.tvSexo);
        tvRaza = (TextView) v.findViewById(R.id.tvRaza);
        tvInfo = (TextView) v.findViewById(R.id.tvInfo);

        spTipoParto = (Spinner) v.findViewById(R.id.spTipoParto);
        // The listener reads tvSubTipoParto and spSubTipoParto only when it is invoked, which is
        // why those fields can be assigned further down this method; "Inducción" hides the subtype
        // because that path never saves one.
        spTipoParto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(spTipoParto.getSelectedItem().toString().equals("Inducción")) {
                    tvSubTipoParto.setVisibility(View.GONE);
                    spSubTipoParto.setVisibility(View.GONE);
                }
                else {
                    tvSubTipoParto.setVisibility(View.VISIBLE);
                    spSubTipoParto.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSubTipoParto = (Spinner) v.findViewById(R.id.spSubTipoParto);
        spEstado = (Spinner) v.findViewById(R.id.spEstado);
        spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A dead calf gets no calf record, so sex, breed and calf DIIO are hidden;
                // ingresarProcedimiento also stops requiring them in that state.
                if(spEstado.getSelectedItem().toString().equals("Muerto")) {
                    tvSexo.setVisibility(View.GONE);
                    tvRaza.setVisibility(View.GONE);
                    spSexo.setVisibility(View.GONE);
                    spRaza.setVisibility(View.GONE);
                    llDiioCria.setVisibility(View.GONE);
                }
                else {
                    tvSexo.setVisibility(View.VISIBLE);
                    tvRaza.setVisibility(View.VISIBLE);
                    spSexo.setVisibility(View.VISIBLE);
                    spRaza.setVisibility(View.VISIBLE);
                    llDiioCria.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        // optString returns an empty string when the fundo has no "name", so the label is blank
        // rather than failing.
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        tvDiioMadre = (TextView) v.findViewById(R.id.tvDiioMadre);
        tvDiioMadre.setOnClickListener(this);
        tvDiioCria = (TextView) v.findViewById(R.id.tvDiioCria);
        tvDiioCria.setOnClickListener(this);

        llFaltantes = (LinearLayout) v.findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) v.findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        tvFaltantes = (TextView) v.findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) v.findViewById(R.id.tvEncontrados);

        tvSubTipoParto = (TextView) v.findViewById(R.id.tvSubTipoParto);

        tvInfoTratamiento = (TextView) v.findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);

        etFechaParto = (EditText) v.findViewById(R.id.etFechaParto);
        etFechaParto.setOnClickListener(this);
        // The birth date defaults to today in dd/MM/yyyy, the same pattern ingresaParto and
        // ingresaAlta parse back.
        etFechaParto.setText(dfDisplay.format(new Date()));

        try {
            // The placeholder is put in first so the "Seleccione" entry at spinner position 0
            // lines up with index 0 here.
            tiposParto = new JSONArray();
            tiposParto.put(new JSONObject());
            // Type names and JSON objects are added in the same loop so the name list and
            // tiposParto stay index-aligned after the shared placeholder.
            JSONArray results = PartoDAO.getTiposParto().getJSONArray("results");

            List<String> selTiposParto = new ArrayList<>();
            selTiposParto.add("Seleccione");
            for(int i = 0; i < results.length(); i++) {
                selTiposParto.add(results.getJSONObject(i).optString("name"));
                tiposParto.put(results.getJSONObject(i));
            }

            spTipoParto.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, selTiposParto));

            subTiposParto = new JSONArray();
            subTiposParto.put(new JSONObject());
            results = PartoDAO.getSubTiposParto().getJSONArray("results");

            List<String> selSubTiposParto = new ArrayList<>();
            selSubTiposParto.add("Seleccione");
            for(int i = 0; i < results.length(); i++) {
                selSubTiposParto.add(results.getJSONObject(i).optString("name"));
                subTiposParto.put(results.getJSONObject(i));
            }

            spSubTipoParto.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, selSubTiposParto));

            // Estado and sexo use the fixed arrays, so ingresarProcedimiento and ingresaAlta can
            // compare their selected text with the literals "Vivo", "Muerto", "Hembra" and
            // "Macho".
            spEstado.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, estado));

            spSexo.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, sexo));

            razas = new JSONArray();
            razas.put(new JSONObject());

            results = RazaDAO.getRazas().getJSONArray("results");

            List<String> selRazas = new ArrayList<>();
            selRazas.add("Seleccione");
            for(int i = 0; i < results.length(); i++) {
                selRazas.add(results.getJSONObject(i).optString("name"));
                razas.put(results.getJSONObject(i));
            }

            spRaza.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, selRazas));
        } catch (JSONException e) {
            // On a JSONException only the stack trace is printed; any spinner not yet given an
            // adapter stays empty.
            e.printStackTrace();
        }
    }

    /**
     * Re-syncs both DIIO labels with state: the placeholder text is left-aligned, and a real DIIO
     * is centred.
     */
    private void updateStatus() {
        // The literal "DIIO Cría:" also means that no calf DIIO has been chosen; clear writes it
        // and ingresarProcedimiento tests for it.
        if(tvDiioCria.getText().toString().equals("DIIO Cría:"))
            tvDiioCria.setGravity(Gravity.LEFT);
        else
            tvDiioCria.setGravity(Gravity.CENTER_HORIZONTAL);

        try {
            if(jsonGanado != null) {
                // getString throws when the mother object has no "diio", in which case the label
                // keeps its previous text.
                tvDiioMadre.setText(jsonGanado.getString("diio"));
                tvDiioMadre.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                tvDiioMadre.setText("DIIO Madre:");
                tvDiioMadre.setGravity(Gravity.LEFT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the spinner combination, saves the records and resets the form; every rejected
     * combination shows the same "complete all fields" alert and saves nothing.
     */
    private void ingresarProcedimiento() {
        if(jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
            return;
        }

        try {
            // Natural calving: a live calf needs subtype, sex, breed and calf DIIO, and a dead
            // calf needs only the subtype. Any tipo name other than "Natural" or "Inducción" is
            // rejected.
            if(spTipoParto.getSelectedItemPosition() != 0 && spTipoParto.getSelectedItem().toString().equals("Natural")) {
                if(spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Vivo")) {
                    if(spSubTipoParto.getSelectedItemPosition() == 0
                            || spSexo.getSelectedItemPosition() == 0
                            || spRaza.getSelectedItemPosition() == 0
                            || tvDiioCria.getText().toString().equals("DIIO Cría:")) {
                        ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                        return;
                    }

                    // The parto is written first because its SQLite id links the alta record that
                    // ingresaAlta creates for the calf.
                    long parto_sqlite_id = ingresaParto(true, true);
                    ingresaAlta(parto_sqlite_id);

                    Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                    clear();
                    // Counts are refreshed asynchronously here, since nothing after this point
                    // reads arrayFaltantesListos right away.
                    getCandidatos(true);
                }
                else if(spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Muerto")) {
                    if(spSubTipoParto.getSelectedItemPosition() == 0) {
                        ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                        return;
                    }

                    ingresaParto(true, false);

                    Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                    clear();
                    getCandidatos(true);
                }
                else {
                    ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                    return;
                }
            }
            else if(spTipoParto.getSelectedItemPosition() != 0 && spTipoParto.getSelectedItem().toString().equals("Inducción")) {
                // Induction never uses a subtype, so a live calf needs only sex, breed and calf
                // DIIO, and a dead calf needs nothing further.
                if(spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Vivo")) {
                    if(spSexo.getSelectedItemPosition() == 0
                            || spRaza.getSelectedItemPosition() == 0
                            || tvDiioCria.getText().toString().equals("DIIO Cría:")) {
                        ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                        return;
                    }

                    long parto_sqlite_id = ingresaParto(false, true);
                    ingresaAlta(parto_sqlite_id);

                    Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                    clear();
                    getCandidatos(true);
                }
                else if(spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Muerto")) {
                    ingresaParto(false, false);

                    Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                    clear();
                    getCandidatos(true);
                }
                else {
                    ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                    return;
                }
            }
            else {
                ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                return;
            }

        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            e.printStackTrace();
        } catch (ParseException e) {
            ShowAlert.showAlert("Error", "Error parsing date", getActivity());
            e.printStackTrace();
        }
    }

    /**
     * subtipo decides whether the subtype id is saved and sexo whether calf sex is saved.
     * Natural/Vivo passes (true, true) and Inducción/Muerto passes (false, false).
     */
    private long ingresaParto(boolean subtipo, boolean sexo) throws JSONException, ParseException {
        JSONObject json = new JSONObject();
        json.put("isactive", "Y");
        json.put("created", dfSQL.format(new Date()));
        json.put("estado", spEstado.getSelectedItem().toString());
        if(sexo)
            json.put("sexo", spSexo.getSelectedItem().toString());
        // Uses the index alignment with the placeholder: selected position 3 reads tiposParto
        // entry 3, which is results entry 2.
        json.put("tipo_parto_pg_id", tiposParto.getJSONObject(spTipoParto.getSelectedItemPosition()).getInt("tipo_parto_pg_id"));
        if(subtipo)
            json.put("subtipo_parto_pg_id", subTiposParto.getJSONObject(spSubTipoParto.getSelectedItemPosition()).getInt("subtipo_parto_pg_id"));
        json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
        json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
        // Converts the display date to storage form: "07/04/yyyy" becomes "yyyy-04-07 00:00:00",
        // because the parsed date has no time part.
        json.put("fecha_parto", dfSQL.format(dfDisplay.parse(etFechaParto.getText().toString())));

        long parto_sqlite_id = PartoDAO.postParto(json, true);

        // After the parto is saved, the mother is updated in place and written back: she becomes
        // Parida with Calostro milk, and a Vaquilla becomes a Vaca.
        jsonGanado.put("estado_reproductivo", "Parida");
        jsonGanado.put("estado_leche", "Calostro");

        if(jsonGanado.getString("tipo_ganado").equals("Vaquilla"))
            jsonGanado.put("tipo_ganado", "Vaca");

        GanadoDAO.putGanado(jsonGanado, true);

        return parto_sqlite_id;
    }

    /**
     * Creates three linked records in order, because each later one needs an id returned by an
     * earlier one: the DIIO, then the calf ganado pointing at the DIIO, then the alta pointing at
     * the ganado, the DIIO and the parto.
     */
    private void ingresaAlta(long parto_sqlite_id) throws JSONException, ParseException {
        JSONObject json = new JSONObject();
        json.put("isactive", "Y");
        json.put("diio", tvDiioCria.getText().toString());
        // The EID is derived from the calf DIIO text by AreteoHelper, so the DIIO and EID stored
        // together always come from the same string.
        json.put("eid", AreteoHelper.getInferirEid(tvDiioCria.getText().toString()));

        long diio_sqlite_id = DiioDAO.postDiio(json, true);

        json = new JSONObject();
        json.put("isactive", "Y");
        json.put("created", dfSQL.format(new Date()));
        // The calf's birth date is the same calving date, converted from the display pattern
        // exactly as in ingresaParto.
        json.put("fecha_nacimiento", dfSQL.format(dfDisplay.parse(etFechaParto.getText().toString())));
        // Only "Hembra" and "Macho" set tipo_ganado; validation has already rejected position 0,
        // so one of the two branches always runs on this path.
        if(spSexo.getSelectedItem().toString().equals("Hembra"))
            json.put("tipo_ganado", "Ternera");
        else if(spSexo.getSelectedItem().toString().equals("Macho"))
            json.put("tipo_ganado", "Ternero");
        json.put("diio_sqlite_id", diio_sqlite_id);
        json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
        // optInt yields 0 if the breed object lacks raza_pg_id; validation keeps the placeholder
        // at index 0 from being chosen.
        json.put("raza_pg_id", razas.getJSONObject(spRaza.getSelectedItemPosition()).optInt("raza_pg_id"));

        long ganado_sqlite_id = GanadoDAO.postGanado(json, true);

        json = new JSONObject();
        json.put("isactive", "Y");
        json.put("ganado_sqlite_id", ganado_sqlite_id);
        json.put("created", dfSQL.format(new Date()));
        json.put("diio_sqlite_id", diio_sqlite_id);
        json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
        json.put("parto_sqlite_id", parto_sqlite_id);

        AltaDAO.postAlta(json, true);
    }

    /**
     * Resets only the mother, the calf DIIO and the info labels; the spinner selections and the
     * date are kept, so consecutive entries can reuse them.
     */
    private void clear() {
        tvDiioMadre.setText("DIIO Madre:");
        tvDiioCria.setText("DIIO Cría:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        tvEsCandidato.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Loads today's parto count and the pending candidates for the fundo. The synchronous form is
     * used where a caller needs arrayFaltantesListos up to date before its next line, as in
     * checkReubicacion before setupLayout.
     */
    private void getCandidatos(boolean async) {
        if(async) {
            new AsyncTask<Void, Void, Void>() {
                // These fields carry results from the background thread to onPostExecute, which
                // updates the views on the UI thread; success stays false if a JSONException
                // stopped the fetch.
                int encontrados;

                boolean success = false;
                String errMsg;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        encontrados = PartoDAO.getPartos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"),
                                "Hoy", "Ingreso")
                                .getJSONArray("results").length();

                        // arrayFaltantesListos is replaced from the background thread, and
                        // tvFaltantes shows its length only after a successful fetch.
                        arrayFaltantesListos = PartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).
                                getJSONArray("results");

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
                    if(success) {
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(arrayFaltantesListos.length()));
                    }
                    else {
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, getActivity());
                    }
                }
            }.execute();
        }
        else {
            try {
                tvEncontrados.setText(Integer.toString(PartoDAO.getPartos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"),
                        "Hoy", "Ingreso")
                        .getJSONArray("results").length()));

                // Same two queries as the async branch, run on the calling thread, so both
                // counters and the cached list are current when this returns.
                arrayFaltantesListos = PartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).
                        getJSONArray("results");

                tvFaltantes.setText(Integer.toString(arrayFaltantesListos.length()));
            } catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear search of the cached candidates by ganado_sqlite_id, stopping at the first match. A
     * match shows the candidate text in colorPrimary; no match, including an empty list, shows the
     * non-candidate text in burdeo.
     */
    private void setupEsCandidato() {
        try {
            boolean contains = false;
            for(int i = 0; i < arrayFaltantesListos.length(); i++) {
                if(jsonGanado.getInt("ganado_sqlite_id") == arrayFaltantesListos.getJSONObject(i).getInt("ganado_sqlite_id")) {
                    contains = true;
                    break;
                }
            }

            if(contains){
                tvEsCandidato.setText(getString(R.string.es_candidato));
                tvEsCandidato.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            } else {
                tvEsCandidato.setText(getString(R.string.no_es_candidato));
                tvEsCandidato.setTextColor(ContextCompat.getColor(getActivity(), R.color.burdeo));
            }

            tvEsCandidato.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            e.printStackTrace();
        }
    }

    /**
     * Reads this.jsonGanado, so setupLayout must assign the field before calling this.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenParto(jsonGanado, getActivity());
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * The parameter shadows the field. An empty tratamiento_info hides the label, and a missing
     * key throws and leaves its visibility unchanged.
     */
    private void checkTratamientos(JSONObject jsonGanado) {
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if(!tratamiento_info.equals("")) {
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            }
            else {
                tvInfoTratamiento.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the mother belongs to another fundo, she is moved to the current one only when the dialog
     * reports BUTTON_NEGATIVE. Any other button leaves no mother selected.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            if(jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si " +
                        "continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". " +
                        "¿Está seguro de continuar?", getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // The animal is saved with the current fundo before the
                                // synchronous refresh, so the candidate list that setupLayout
                                // checks next reflects the move.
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
            }
            else {
                setupLayout(jsonGanado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Warns but does not block when the animal already has a parto today. Then the field is
     * assigned before the helpers that read it, and updateStatus runs last to show the mother's
     * DIIO.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {
            if(PartoDAO.tienePartoHoy(jsonGanado.getInt("ganado_sqlite_id"))) {
                ShowAlert.showAlert("PRECAUCIÓN", "EL ANIMAL YA TIENE UN PARTO REGISTRADO EL DÍA DE HOY", getActivity());
            }

            this.jsonGanado = jsonGanado;
            checkTratamientos(jsonGanado);
            setupResumenReproduccion();
            setupEsCandidato();
            updateStatus();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.llFaltantes:
                startActivity(new Intent(getActivity(), PartoFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(getActivity(), PartoHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.tvDiioMadre:
                // DiioManual.isAreteo is a static flag set just before launch: false when choosing
                // the mother (request 124), true for the calf (request 123).
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 124);
                break;
            case R.id.tvDiioCria:
                DiioManual.isAreteo = true;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 123);
                break;
            case R.id.etFechaParto:
                ShowAlert.datePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, so month 3 with day 9 becomes
                        // "9/4/year". There is no zero padding, which the dd/MM/yyyy parser still
                        // accepts.
                        String date = Integer.toString(dayOfMonth) + "/" + Integer.toString(month+1) + "/" + Integer.toString(year);
                        etFechaParto.setText(date);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123: DIIO of the calf, 124: mother
        if(resultCode == Activity.RESULT_OK && requestCode == 123) {
            try {
                // The calf DIIO is accepted only if getDiioEid does not throw
                // AlreadyExistsException for its inferred EID. If it throws, an alert is shown and
                // the previous calf DIIO is kept.
                String diio = data.getExtras().getSerializable("diio").toString();
                String eid = AreteoHelper.getInferirEid(diio);

                AreteoDAO.getDiioEid(eid);
                tvDiioCria.setText(diio);
                updateStatus();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (AlreadyExistsException e) {
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            }
        }
        else if(resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                // The mother comes back as a JSON string extra and goes through the fundo check
                // before being stored.
                JSONObject jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
                checkReubicacion(jsonGanado);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs once per flag set, so returning to the fragment does not repeat the synchronous
        // queries unless the flag is set again.
        if(actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
        else {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handlers are re-attached on resume and detached on pause only if this page is the
        // one visible to the user.
        if(getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    /**
     * Only what 102 (sync error) is handled, with msg.obj passed as the error text; other codes
     * are ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 102: // sync error
                    SyncManager.getInstance().activitySyncError(getActivity(), (String)(msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case 0: // connected
                    BastonManager.getInstance().activityConnectionSuccessful(getActivity());
                    break;
                case 1: // EID read
                    BastonManager.getInstance().activityMessageRead(getActivity());

                    // A tag whose EID or inferred DIIO already exists is treated as the mother and
                    // goes through the fundo check. A tag with neither becomes the calf DIIO.
                    String eid = (String)msg.obj;
                    try {
                        AreteoDAO.getDiioEid(eid);
                        String areteoDIIO = AreteoHelper.getInferirDiio(eid);
                        AreteoDAO.getDiioDiio(areteoDIIO);

                        tvDiioCria.setText(areteoDIIO);

                        updateStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (AlreadyExistsException e) {
                        try {
                            // The animal is looked up by EID. NotFoundException shows an alert and
                            // leaves the current selection unchanged.
                            JSONObject jsonGanado = GanadoDAO.getGanadoEid(eid);
                            checkReubicacion(jsonGanado);
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        } catch (NotFoundException e1) {
                            ShowAlert.showAlert("Error", e1.getMessage(), getActivity());
                        }
                    }
                    break;
                case 2: // connection interrupted
                    // Codes 2 and 3 are only reported back to BastonManager with the activity; the
                    // form state is not touched.
                    BastonManager.getInstance().activityConnectionInterrupted(getActivity());
                    break;
                case 3: // connection failed
                    BastonManager.getInstance().activityConnectionFailed(getActivity());
                    break;
                default:
                    break;
            }
        }
    };
}
