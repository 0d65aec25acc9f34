/*
 * Records a calving for one animal: the animal is picked by manual DIIO entry or by an EID read
 * from a baston, and the result is saved together with birth type, subtype, calf state, sex,
 * collar and date. onCreateView builds the form through cargarInterfaz, which fills each spinner
 * with a "Seleccione" row at position 0 and a parallel JSONArray whose index 0 is an empty object.
 * A chosen animal passes through checkReubicacion and then setupLayout, which stores it in
 * jsonGanado; fabAdd then runs ingresarProcedimiento to validate, save and reset the form. The
 * list held in arrayFaltantesListos must be loaded by getCandidatos before setupEsCandidato reads
 * it. While the fragment is the visible page, its two Handlers are registered with the SyncManager
 * and BastonManager singletons.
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

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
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

public class PartoConCollar extends Fragment implements View.OnClickListener {

    /**
     * Static, so every instance shares it; onCreateView sets it, and the next onStart clears it
     * after one synchronous getCandidatos refresh.
     */
    public static boolean actualizarCandidatos;

    /**
     * Position 0 is a placeholder, and ingresarProcedimiento treats it as "nothing chosen"; the
     * listeners and validation compare the remaining entries as literal text.
     */
    private static final String sexo[] = new String[] {"Seleccione", "Hembra", "Macho"};
    private static final String estado[] = new String[] {"Seleccione", "Vivo", "Muerto"};
    private View v;
    /**
     * dfSQL formats stored timestamps; dfDisplay formats and parses the date the user sees in
     * etFechaParto.
     */
    private SimpleDateFormat dfDisplay, dfSQL;
    private TextView tvEsCandidato, tvFundo, tvDiio, tvInfo, tvInfoTratamiento, tvEncontrados,
            tvFaltantes, tvSubTipoParto, tvSexo, tvCollar;
    private LinearLayout  llFaltantes, llEncontrados;
    private JSONObject jsonGanado;
    private EditText etFechaParto;
    private Spinner spTipoParto, spSubTipoParto, spEstado, spSexo, spCollar;
    /**
     * Each array is index-aligned with its spinner through an empty JSONObject at index 0, so a
     * spinner position can be used directly as an array index.
     */
    private JSONArray collares, tiposParto, subTiposParto, arrayFaltantesListos;
    private FloatingActionButton fabAdd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.fragment_parto_con_collar, container, false);

        // Makes the onStart that follows refresh the counts and the candidate list before any
        // animal can be selected.
        actualizarCandidatos = true;

        dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

        // Must run before clear(), which writes to views that cargarInterfaz binds.
        cargarInterfaz();

        clear();

        return v;
    }

    /**
     * Binds views, wires click and selection listeners, and loads the birth-type, subtype, state,
     * sex and collar spinners from the DAOs. The two selection listeners use views assigned
     * further down; they work because selections are only delivered after the adapters are set,
     * and by then every view is bound.
     */
    private void cargarInterfaz() {

        tvEsCandidato = (TextView) v.findViewById(R.id.tvEsCandidato);

        fabAdd = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        spTipoParto = (Spinner) v.findViewById(R.id.spTipoParto);
        spTipoParto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Induction has no subtype, so its row is hidden; ingresarProcedimiento likewise
                // skips the subtype check on the "Inducción" branches.
                if (spTipoParto.getSelectedItem().toString().equals("Inducción")) {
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

                // A dead calf gets no sex or collar, matching ingresaParto(false, false, …) on the
                // "Muerto" branches.
                if (spEstado.getSelectedItem().toString().equals("Muerto")) {
                    tvSexo.setVisibility(View.GONE);
                    tvCollar.setVisibility(View.GONE);
                    spSexo.setVisibility(View.GONE);
                    spCollar.setVisibility(View.GONE);
                }
                else {
                    tvSexo.setVisibility(View.VISIBLE);
                    tvCollar.setVisibility(View.VISIBLE);
                    spSexo.setVisibility(View.VISIBLE);
                    spCollar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSexo = (Spinner) v.findViewById(R.id.spSexo);

        spCollar = (Spinner) v.findViewById(R.id.spCollar);

        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        // The farm name comes from the shared Aplicaciones.jsonFundo; the fundo_pg_id of that
        // object also scopes the collar and parto queries.
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        tvDiio = (TextView) v.findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);

        llFaltantes = (LinearLayout) v.findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);

        llEncontrados = (LinearLayout) v.findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        tvFaltantes = (TextView) v.findViewById(R.id.tvFaltantes);

        tvEncontrados = (TextView) v.findViewById(R.id.tvEncontrados);

        tvSubTipoParto = (TextView) v.findViewById(R.id.tvSubTipoParto);

        tvSexo = (TextView) v.findViewById(R.id.tvSexo);

        tvCollar = (TextView) v.findViewById(R.id.tvCollar);

        tvInfoTratamiento = (TextView) v.findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo = (TextView) v.findViewById(R.id.tvInfo);

        etFechaParto = (EditText) v.findViewById(R.id.etFechaParto);
        etFechaParto.setOnClickListener(this);
        // Defaults to today in dd/MM/yyyy, the format ingresaParto parses back.
        etFechaParto.setText(dfDisplay.format(new Date()));

        try {

            tiposParto = new JSONArray();
            // Example: when the DAO returns two types, the spinner shows [Seleccione, A, B] and
            // tiposParto holds [{}, a, b], so position 2 reads the object for B.
            tiposParto.put(new JSONObject());
            JSONArray jsonTiposParto = PartoDAO.getTiposParto().getJSONArray("results");
            List<String> listaTiposParto = new ArrayList<>();
            listaTiposParto.add("Seleccione");

            for (int i=0; i<jsonTiposParto.length(); i++) {
                listaTiposParto.add(jsonTiposParto.getJSONObject(i).optString("name"));
                tiposParto.put(jsonTiposParto.getJSONObject(i));
            }

            spTipoParto.setAdapter(new ArrayAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    listaTiposParto
            ));

            subTiposParto = new JSONArray();
            subTiposParto.put(new JSONObject());
            JSONArray jsonSubTiposparto = PartoDAO.getSubTiposParto().getJSONArray("results");
            List<String> listaSubTiposparto = new ArrayList<>();
            listaSubTiposparto.add("Seleccione");
            for (int i=0; i<jsonSubTiposparto.length(); i++) {
                listaSubTiposparto.add(jsonSubTiposparto.getJSONObject(i).optString("name"));
                subTiposParto.put(jsonSubTiposparto.getJSONObject(i));
            }
            spSubTipoParto.setAdapter(new ArrayAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    listaSubTiposparto
            ));

            spEstado.setAdapter(new ArrayAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    estado
            ));

            spSexo.setAdapter(new ArrayAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    sexo
            ));

            // Collars are reloaded again after each saved calving that used one.
            getCollares();
        }
        catch (JSONException e) {
            // A failure here leaves the spinners that come later without adapters.
            e.printStackTrace();
        }
    }

    /**
     * Shows the selected animal's diio centred, or the "DIIO:" label left-aligned when no animal
     * is held.
     */
    private void updateStatus() {
        try {
            if (jsonGanado != null) {
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else {
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the form through a decision tree before saving. Natural+Vivo needs subtype, sex
     * and collar; Natural+Muerto needs subtype; Inducción+Vivo needs sex and collar;
     * Inducción+Muerto needs nothing more. Any other type or state shows the same "complete all
     * fields" alert.
     */
    private void ingresarProcedimiento() {

        if (jsonGanado == null)
            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
        else {

            try {

                // Branching uses the displayed type names, so a type returned by PartoDAO under
                // any other name can never be saved.
                if (spTipoParto.getSelectedItemPosition() != 0 && spTipoParto.getSelectedItem().toString().equals("Natural")) {

                    if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Vivo")) {

                        if (
                                spSubTipoParto.getSelectedItemPosition() != 0 &&
                                        spSexo.getSelectedItemPosition() != 0 &&
                                        spCollar.getSelectedItemPosition() != 0
                                ) {
                            // Order matters: ingresaParto needs jsonGanado before clear() nulls
                            // it, and putCollar reads the collares entry at the spinner position
                            // before getCollares replaces that array.
                            ingresaParto(true, true, true);
                            putCollar();
                            Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                            clear();
                            // Runs asynchronously, so the found and missing counters update after
                            // this method returns.
                            getCandidatos(true);
                            getCollares();
                        }
                        else
                            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                    }
                    else if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Muerto")) {

                        if (spSubTipoParto.getSelectedItemPosition() != 0) {
                            // Arguments are (sexo, collar, subtipo): a dead calf sends neither sex
                            // nor collar but keeps the natural subtype.
                            ingresaParto(false, false, true);
                            Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                            clear();
                            getCandidatos(true);
                            getCollares();
                        }
                        else
                            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                    }
                    else
                        ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                }
                else if (spTipoParto.getSelectedItemPosition() != 0 && spTipoParto.getSelectedItem().toString().equals("Inducción")) {

                    if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Vivo")) {

                        if (
                                spSexo.getSelectedItemPosition() != 0 &&
                                        spCollar.getSelectedItemPosition() != 0
                                ) {
                            // Induction sends sex and collar but no subtype, because that spinner
                            // is hidden for this type.
                            ingresaParto(true, true, false);
                            putCollar();
                            Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                            clear();
                            getCandidatos(true);
                            getCollares();
                        }
                        else
                            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                    }
                    else if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Muerto")) {
                        ingresaParto(false, false, false);
                        Toast.makeText(getActivity(), "Parto registrado", Toast.LENGTH_SHORT).show();
                        clear();
                        getCandidatos(true);
                        getCollares();
                    }
                    else
                        ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                }
                else
                    ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
            }
            catch (JSONException e) {
                // Errors from JSON access and from date parsing are shown to the user, and the
                // form is left as it was.
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                e.printStackTrace();
            }
            catch (ParseException e) {
                ShowAlert.showAlert("Error", "Error parsing date", getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the calving record, posts it through PartoDAO, then updates the animal itself. Each
     * flag adds one optional field. For example, Inducción+Vivo calls (true, true, false), which
     * sends sexo and collar_pg_id but no subtipo_parto_pg_id. Any missing key throws JSONException
     * back to ingresarProcedimiento before anything is posted.
     */
    private void ingresaParto(boolean sexo, boolean collar, boolean subtipo) throws JSONException, ParseException {

        JSONObject json = new JSONObject();
        json.put("isactive", "Y");
        json.put("created", dfSQL.format(new Date()));
        json.put("estado", spEstado.getSelectedItem().toString());
        if (sexo)
            json.put("sexo", spSexo.getSelectedItem().toString());
        if (collar)
            json.put("collar_pg_id", collares.getJSONObject(spCollar.getSelectedItemPosition()).getInt("collar_pg_id"));
        json.put("tipo_parto_pg_id", tiposParto.getJSONObject(spTipoParto.getSelectedItemPosition()).getInt("tipo_parto_pg_id"));
        if (subtipo)
            json.put("subtipo_parto_pg_id", subTiposParto.getJSONObject(spSubTipoParto.getSelectedItemPosition()).getInt("subtipo_parto_pg_id"));
        json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
        json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));

        // Turns the dd/MM/yyyy field text into yyyy-MM-dd HH:mm:ss with a zero time. The parse
        // also accepts the unpadded day and month that the date picker writes.
        json.put("fecha_parto", dfSQL.format(dfDisplay.parse(etFechaParto.getText().toString())));

        PartoDAO.postParto(json, true);

        // Mutates the same jsonGanado object that was selected, marking it as calved with
        // colostrum milk status before it is written back.
        jsonGanado.put("estado_reproductivo", "Parida");
        jsonGanado.put("estado_leche", "Calostro");

        // A heifer ("Vaquilla") becomes a cow ("Vaca") after calving; other types keep their
        // value.
        if (jsonGanado.getString("tipo_ganado").equals("Vaquilla"))
            jsonGanado.put("tipo_ganado", "Vaca");

        GanadoDAO.putGanado(jsonGanado, true);
    }

    /**
     * Changes the shared collares entry in place, marking it unavailable, and saves it. It must
     * run while spCollar still points at the collar used for the calving.
     */
    private void putCollar() throws JSONException {
        JSONObject json = collares.getJSONObject(spCollar.getSelectedItemPosition());
        json.put("disponible", "No");
        CollarDAO.putCollar(json, true);
    }

    /**
     * The text comes entirely from ReproduccionHelper and depends on the jsonGanado field, so that
     * field must be set first.
     */
    private void setupResumenReproduccion() {
        String info = ReproduccionHelper.getResumenParto(jsonGanado, getActivity());
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * Shows tratamiento_info only when it is non-empty. If the key is absent, the exception leaves
     * the view's visibility as it was.
     */
    private void checkTratamientos(JSONObject jsonGanado) {
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals("")) {
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            }
            else
                tvInfoTratamiento.setVisibility(View.GONE);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the animal's fundo_pg_id differs from the current farm, asks before moving it here;
     * otherwise it goes straight to setupLayout.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {

        try{
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {

                ShowAlert.askYesNo(
                        "Información",
                        "El DIIO figura en otro predio. Si continúa, se reubicará el " +
                                "animal al predio " + Aplicaciones.jsonFundo.getString("name") +
                                ". ¿Está seguro de continuar?",
                        getActivity(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Proceeds only when the dialog reports -2, the value of
                                // DialogInterface.BUTTON_NEGATIVE; the button ShowAlert.askYesNo
                                // puts there decides what the user must press. Any other answer
                                // leaves the previous selection in place.
                                if (which == -2) {
                                    try {
                                        jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                        GanadoDAO.putGanado(jsonGanado, true);
                                        // Synchronous so that arrayFaltantesListos reflects the
                                        // moved animal before setupLayout calls setupEsCandidato.
                                        getCandidatos(false);
                                        setupLayout(jsonGanado);
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                );
            }
            else
                setupLayout(jsonGanado);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The same-day warning does not block the selection; the animal is still loaded and a second
     * calving can be saved.
     */
    private void setupLayout(JSONObject jsonGanado) {
        try {

            if (PartoDAO.tienePartoHoy(jsonGanado.getInt("ganado_sqlite_id")))
                ShowAlert.showAlert("PRECAUCIÓN", "EL ANIMAL YA TIENE UN PARTO REGISTRADO EL DÍA DE HOY", getActivity());

            // Assigned before the helpers because setupResumenReproduccion, setupEsCandidato and
            // updateStatus read the field, not the parameter.
            this.jsonGanado = jsonGanado;
            checkTratamientos(jsonGanado);
            setupResumenReproduccion();
            setupEsCandidato();
            updateStatus();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops only the selected animal and its info panels; the spinners and the date keep their
     * values for the next entry.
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
     * Replaces the collares array and the spinner adapter together so positions stay aligned. The
     * placeholder at index 0 has no collar_pg_id.
     */
    private void getCollares() {
        try {
            collares = new JSONArray();
            collares.put(new JSONObject());

            JSONArray jsonCollares = CollarDAO.getCollaresParto(Aplicaciones.jsonFundo.optInt("fundo_pg_id"))
                    .getJSONArray("results");

            List<String> listaCollares = new ArrayList<>();
            listaCollares.add("Seleccione");

            for (int i=0; i<jsonCollares.length(); i++) {
                listaCollares.add(jsonCollares.getJSONObject(i).optString("name"));
                collares.put(jsonCollares.getJSONObject(i));
            }

            spCollar.setAdapter(new ArrayAdapter(
                    getActivity(),
                    android.R.layout.simple_list_item_1,
                    listaCollares
            ));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts today's entered calvings for this farm and loads the missing-candidate list into
     * arrayFaltantesListos. The async form does the DAO work in the background and writes the
     * views in onPostExecute; the sync form does everything on the calling thread.
     */
    private void getCandidatos(boolean async) {

        if (async) {
            new AsyncTask<Void, Void, Void>() {

                String errMsg;
                boolean success = false;
                int encontrados;

                @Override
                protected Void doInBackground(Void... params) {

                    try {
                        // Fields of the task carry the result from doInBackground to
                        // onPostExecute, because views must not be touched off the main thread.
                        encontrados = PartoDAO.getPartos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso")
                                .getJSONArray("results").length();
                        
                        arrayFaltantesListos = PartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id"))
                                .getJSONArray("results");

                        success = true;
                    }
                    catch (JSONException e) {
                        errMsg = e.getMessage();
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // success stays false if any JSON step failed, and then the counters keep
                    // their old values.
                    if (success) {
                        tvEncontrados.setText(Integer.toString(encontrados));
                        tvFaltantes.setText(Integer.toString(arrayFaltantesListos.length()));
                    }
                    else
                        ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, getActivity());
                }
            }.execute();
        }
        else {
            try {
                tvEncontrados.setText(Integer.toString(PartoDAO.getPartos(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso")
                        .getJSONArray("results").length()));

                arrayFaltantesListos = PartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.optInt("fundo_pg_id"))
                        .getJSONArray("results");

                tvFaltantes.setText(Integer.toString(arrayFaltantesListos.length()));
            }
            catch (JSONException e) {
                ShowAlert.showAlert("Error", "getCandidatos(): " + e.getMessage(), getActivity());
                e.printStackTrace();
            }
        }
    }

    /**
     * Linearly scans the missing list for a matching ganado_sqlite_id and colours the label as
     * candidate or non-candidate. It expects arrayFaltantesListos to be loaded already, which
     * onStart does before any selection.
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
                tvEsCandidato.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            }
            else {
                tvEsCandidato.setText(getString(R.string.no_es_candidato));
                tvEsCandidato.setTextColor(ContextCompat.getColor(getActivity(), R.color.burdeo));
            }

            tvEsCandidato.setVisibility(View.VISIBLE);
        }
        catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Request code 124 launches manual DIIO entry and is the only code that onActivityResult
        // handles.
        switch (v.getId()) {
            case R.id.tvDiio:
                // Clears the static DiioManual.isAreteo flag before each launch, so earlier state
                // is not carried into this screen's lookup.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(getActivity(), PartoFaltantes.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(getActivity(), PartoHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.etFechaParto:

                ShowAlert.datePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, hence month + 1; the result is
                        // unpadded, for example month index 0 becomes "1".
                        String fecha = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaParto.setText(fecha);
                    }
                });

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result carries the animal as a JSON string under "jsonGanado" and takes the same
        // relocation path as a baston read.
        if (resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                checkReubicacion(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads the counts only once per set of the flag, not on every start.
        if (actualizarCandidatos) {
            actualizarCandidatos = false;
            getCandidatos(false);
        }
    }

    /********************************************************************************************
     *                         SYNC MANAGER & FRAGMENT LIFE CYCLE
     *******************************************************************************************/

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only the visible page owns the singleton handlers, so sync and baston events reach this
        // fragment alone while it is shown.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
        else {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 102 is handled; msg.obj must be a String error message, and every other
            // code is ignored.
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(getActivity(), (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the registration done in setUserVisibleHint, because resuming a visible page
        // does not call that method again.
        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters only when visible, so a hidden page does not clear handlers set by the page
        // that is shown.
        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    /********************************************************************************************
     *                                      BASTONS MANAGER
     *******************************************************************************************/

    private Handler bastonHandler  = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Passes connection events to BastonManager for UI feedback. Code 1 also carries the
            // EID as a String in msg.obj, which is looked up with GanadoDAO.getGanadoEid and then
            // sent through checkReubicacion; if the EID is unknown, the NotFoundException message
            // is shown.
            switch (msg.what) {
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(getActivity());
                    break;

                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(getActivity());
                    break;

                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(getActivity());
                    break;

                // EID read
                case 1:
                    BastonManager.getInstance().activityMessageRead(getActivity());
                    String eid = (String) msg.obj;
                    try {
                        checkReubicacion(GanadoDAO.getGanadoEid(eid));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                    }
                    break;
            }
        }
    };

}
