/*
 * Registers a newly found animal under the current fundo. The DIIO comes either from manual entry
 * in DiioManual or from an EID read through the bastón handler, and AreteoHelper infers the other
 * code. The add button runs ingresarProcedimiento, which validates the form and writes a diio, a
 * ganado and an aparicion, plus an ecografia and a pesaje when filled in, each linked by SQLite
 * ids from earlier writes. Handlers are given to the singleton managers only while this fragment
 * is visible. The placeholder texts "DIIO:" and "EID:" in tvDiio and tvEid mean no code entered
 * yet.
 */
package cl.velvetor.velvetor.areteos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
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
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AparicionDAO;
import cl.velvetor.velvetor.sqlite.AreteoDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.sqlite.RazaDAO;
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

public class Aparicion extends Fragment implements View.OnClickListener{

    private View v;
    private FloatingActionButton fabAdd;
    private Spinner spTipoGanado, spEstadoReproductivo, spEstadoLeche, spRaza;
    private EditText etFechaNacimiento, etDiasPrenez, etPeso;
    private TextView tvFundo, tvDiio, tvEid, tvFaltantes, tvEncontrados, tvDiasPrenez,
            tvEstadoReproductivo, tvEstadoLeche;
    private LinearLayout llFaltantes, llEncontrados;
    private JSONArray razas;

    /**
     * The first entry of each array is a placeholder: validation treats spinner position 0 as
     * nothing chosen, and the listeners compare the selected text with these exact strings, so
     * renaming an entry changes which dependent fields appear.
     */
    private String[] estado_reproductivo = {"Seleccione", "Dudosa", "Preñada", "Vacía"};
    private String[] estados_leche = {"Seleccione", "En Leche", "Seca"};
    private String[] tipo_ganado = {"Seleccione", "Buey", "Novillo", "Ternera", "Ternero", "Torete",
            "Toro", "Vaca", "Vaquilla"};

    //SYNCMANAGER HANDLER
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 102 is acted on; msg.obj is then cast to String and passed with the host
            // activity to activitySyncError.
            switch (msg.what){
                case 102:
                    SyncManager.getInstance().activitySyncError(getActivity(), (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    //BASTON HANDLER
    private Handler bastonHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 0, 3 and 2 are forwarded to the matching BastonManager callbacks; code 1 also
            // carries a read EID in msg.obj.
            switch (msg.what){
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(getActivity());
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(getActivity());
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(getActivity());
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(getActivity());
                    String eid = (String) msg.obj;
                    try {
                        // The return values of getDiioEid and getDiioDiio are ignored; they matter
                        // only through AlreadyExistsException, which shows an alert before either
                        // label changes, so both the read EID and the DIIO inferred from it are
                        // checked before the form is updated.
                        AreteoDAO.getDiioEid(eid);
                        String codigo = AreteoHelper.getInferirDiio(eid);
                        AreteoDAO.getDiioDiio(codigo);
                        tvDiio.setText(codigo);
                        tvEid.setText(eid);
                        updateStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (AlreadyExistsException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root is kept in v because cargarInterfaz looks up every view through it, so it must
        // be set before that call.
        v = inflater.inflate(R.layout.fragment_aparicion, container, false);

        cargarInterfaz();
        // getCandidatos writes to tvEncontrados, so it must run after cargarInterfaz has found
        // that view.
        getCandidatos();

        return v;
    }

    private void cargarInterfaz(){
        fabAdd = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        spRaza = (Spinner) v.findViewById(R.id.spRaza);

        etFechaNacimiento = (EditText) v.findViewById(R.id.etFechaNacimiento);
        etFechaNacimiento.setOnClickListener(this);
        // Birth date defaults to today in Utility.dfDisplay form; ingresarProcedimiento parses the
        // field back with that same format.
        etFechaNacimiento.setText(Utility.dfDisplay.format(new Date()));

        tvFundo = (TextView) v.findViewById(R.id.tvFundo);

        //areteo
        tvDiio = (TextView) v.findViewById(R.id.tvDiio);
        // Tapping the DIIO label opens manual entry (see onClick); the code returns through
        // onActivityResult.
        tvDiio.setOnClickListener(this);
        tvEid = (TextView) v.findViewById(R.id.tvEid);

        //candidatos
        llFaltantes = (LinearLayout) v.findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout)  v.findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        tvFaltantes = (TextView) v.findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) v.findViewById(R.id.tvEncontrados);


        //datos reproductivos

        //representadores visuales
        tvEstadoReproductivo = (TextView) v.findViewById(R.id.tvEstadoReproductivo);
        tvDiasPrenez = (TextView) v.findViewById(R.id.tvDiasPrenez);
        tvEstadoLeche = (TextView) v.findViewById(R.id.tvEstadoLeche);
        etPeso = (EditText) v.findViewById(R.id.etPeso);

        //inputs
        etDiasPrenez = (EditText) v.findViewById(R.id.etDiasPrenez);

        //config estado leches
        spEstadoLeche = (Spinner) v.findViewById(R.id.spEstadoLeche);
        spEstadoLeche.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, estados_leche));

        //config reproductivo
        spEstadoReproductivo = (Spinner) v.findViewById(R.id.spEstadoReproductivo);
        spEstadoReproductivo.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, estado_reproductivo));
        spEstadoReproductivo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The days field appears only for "Preñada"; ingresarProcedimiento reads it only
                // in that case, so text left in the hidden field is ignored.
                if(spEstadoReproductivo.getSelectedItem().toString().equals("Preñada")){
                    tvDiasPrenez.setVisibility(View.VISIBLE);
                    etDiasPrenez.setVisibility(View.VISIBLE);
                }else{
                    tvDiasPrenez.setVisibility(View.GONE);
                    etDiasPrenez.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //config tipo ganado
        spTipoGanado = (Spinner) v.findViewById(R.id.spTipoGanado);
        spTipoGanado.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, tipo_ganado));
        spTipoGanado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Vaca and Vaquilla show the reproductive section; only Vaca also shows the milk
                // state.
                if(spTipoGanado.getSelectedItem().toString().equals("Vaquilla")
                        || spTipoGanado.getSelectedItem().toString().equals("Vaca")){
                    //mostrar estado reproductivo
                    tvEstadoReproductivo.setVisibility(View.VISIBLE);
                    spEstadoReproductivo.setVisibility(View.VISIBLE);
                }else{
                    //ocultar estado reproductivo y días preñez
                    tvEstadoReproductivo.setVisibility(View.GONE);
                    // Resetting to position 0 fires the reproductive listener when the selection
                    // changes, which also hides the days field, so switching from a "Preñada" Vaca
                    // to Toro leaves no reproductive input visible or selected.
                    spEstadoReproductivo.setSelection(0, true);
                    spEstadoReproductivo.setVisibility(View.GONE);
                }

                if(spTipoGanado.getSelectedItem().toString().equals("Vaca")){
                    tvEstadoLeche.setVisibility(View.VISIBLE);
                    spEstadoLeche.setVisibility(View.VISIBLE);
                }else{
                    tvEstadoLeche.setVisibility(View.GONE);
                    spEstadoLeche.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //fundo
        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        // optString gives "" when the fundo has no name.
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));

        // razas gets a "Seleccione" object at index 0 followed by each object of RazaDAO's
        // "results", so spinner position n maps to razas index n; for example position 2 is
        // results[1]. ingresarProcedimiento relies on this to read raza_pg_id.
        try {
            //razas
            razas = new JSONArray();
            JSONObject jsonDefault = new JSONObject();
            jsonDefault.put("name", "Seleccione");
            razas.put(jsonDefault);

            JSONArray arrayRazas = RazaDAO.getRazas().getJSONArray("results");
            for(int i=0; i< arrayRazas.length(); i++){
                razas.put(arrayRazas.getJSONObject(i));
            }

            List<String> nameRazas = new ArrayList<>();
            for(int i=0; i<razas.length(); i++){
                JSONObject jsonRaza = razas.getJSONObject(i);
                nameRazas.add(jsonRaza.optString("name"));
            }

            spRaza.setAdapter(new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, nameRazas));

        } catch (JSONException e) {
            // A JSONException here, such as a missing "results" array, shows an alert and leaves
            // spRaza without an adapter.
            ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            e.printStackTrace();
        }


    }

    //actualiza el estado de los TextView de diio, eid
    private void updateStatus(){
        // Placeholder text is left-aligned and a real code centered; clear and both code sources
        // call this after changing the labels.
        if(tvDiio.getText().toString().equals("DIIO:")){
            tvDiio.setGravity(Gravity.LEFT);
        }else{
            tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        if(tvEid.getText().toString().equals("EID:")){
            tvEid.setGravity(Gravity.LEFT);
        }else{
            tvEid.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Checks run in order DIIO, tipo de ganado, raza, then the reproductive and milk spinners only
     * when visible, then weight; the first failure shows an alert and returns before anything is
     * written.
     */
    private void ingresarProcedimiento(){
        if(tvDiio.getText().toString().equals("DIIO:")){
            ShowAlert.showAlert("Error", "Debe ingresar un DIIO", getActivity());
        }else if(spTipoGanado.getSelectedItemPosition() == 0){
            ShowAlert.showAlert("Error", "Debe seleccionar un tipo de ganado", getActivity());
        }else if(spRaza.getSelectedItemPosition() == 0){
            ShowAlert.showAlert("Error", "Debe seleccionar una raza", getActivity());
        }else{

            boolean statusReproductivo = false, isPrenada = false;
            int dias_prenez = 0;
            //valido preñez, dias preñez, estado reproductivo
            if(spEstadoReproductivo.isShown()){
                if(spEstadoReproductivo.getSelectedItemPosition() == 0){
                    ShowAlert.showAlert("Error", "Debe seleccionar un estado reproductivo", getActivity());
                    return;
                }else{
                    if(spEstadoReproductivo.getSelectedItem().toString().equals("Preñada")){
                        isPrenada = true;
                        // Days must pass Utility.isNumeric and parse above zero: "0" is rejected,
                        // while "120" gives dias_prenez 120.
                        if(Utility.isNumeric(etDiasPrenez.getText().toString())
                                && Integer.parseInt(etDiasPrenez.getText().toString()) > 0){
                            dias_prenez = Integer.parseInt(etDiasPrenez.getText().toString());
                        }else{
                            ShowAlert.showAlert("Error", "Dias de preñez no válido", getActivity());
                            return;
                        }
                    }
                    // statusReproductivo means a state was chosen while the spinner was visible;
                    // it decides both the ganado's estado_reproductivo and whether an ecografia is
                    // written.
                    statusReproductivo = true;
                }
            }

            //valido estado leche
            boolean statusLeche = false;
            if(spEstadoLeche.isShown()){
                if(spEstadoLeche.getSelectedItemPosition() == 0){
                    ShowAlert.showAlert("Error", "Debe seleccionra un estado de leche", getActivity());
                    return;
                }else{
                    statusLeche = true;
                }
            }

            //valido peso
            boolean statusPesaje = false;
            // A blank weight is allowed and means no pesaje; anything else must be numeric and
            // above zero, so "0" or "-5" is rejected and "350.5" accepted.
            if(!etPeso.getText().toString().equals("")){
                if(Utility.isNumeric(etPeso.getText().toString())
                        && Double.parseDouble(etPeso.getText().toString()) > 0){
                    statusPesaje = true;
                }else{
                    ShowAlert.showAlert("Error", "Peso no válido (mantener en blanco si no desea " +
                            "ingresar ningún peso).", getActivity());
                    return;
                }
            }

            //ingreso los objetos
            try {

                //primero creo el diio
                Date currentDate = new Date();

                JSONObject jsonDiio = new JSONObject();
                jsonDiio.put("isactive", "Y");
                jsonDiio.put("diio", tvDiio.getText().toString());
                jsonDiio.put("eid", tvEid.getText().toString());

                // The diio goes first because its returned SQLite id links both the ganado and the
                // aparicion.
                long diio_sqlite_id = DiioDAO.postDiio(jsonDiio, true);

                //luego creo el ganado
                JSONObject jsonGanado = new JSONObject();
                jsonGanado.put("isactive", "Y");
                jsonGanado.put("created", Utility.dfSQL.format(currentDate));
                // Converts the displayed birth date into the SQL format; text dfDisplay cannot
                // parse throws ParseException, caught below with an alert.
                jsonGanado.put("fecha_nacimiento", Utility.dfSQL.format(Utility.dfDisplay.parse(
                        etFechaNacimiento.getText().toString())));
                jsonGanado.put("tipo_ganado", spTipoGanado.getSelectedItem().toString());
                jsonGanado.put("diio_sqlite_id", diio_sqlite_id);
                // getInt throws JSONException when the fundo has no fundo_pg_id, which is shown as
                // an alert.
                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                // The index equals the spinner position thanks to the placeholder at razas index
                // 0; optInt gives 0 if the breed object lacks raza_pg_id.
                jsonGanado.put("raza_pg_id", razas.getJSONObject(spRaza.getSelectedItemPosition())
                        .optInt("raza_pg_id"));

                if(statusReproductivo){
                    jsonGanado.put("estado_reproductivo", spEstadoReproductivo.getSelectedItem().toString());
                }else{
                    // An empty string records no reproductive state, as for a Toro.
                    jsonGanado.put("estado_reproductivo", "");
                }

                if(statusLeche){
                    jsonGanado.put("estado_leche", spEstadoLeche.getSelectedItem().toString());
                }else{
                    jsonGanado.put("estado_leche", "");
                }

                // The returned ganado id links the aparicion, ecografia and pesaje written next.
                long ganado_sqlite_id = GanadoDAO.postGanado(jsonGanado, true);

                //almaceno la aparicion
                JSONObject jsonAparicion = new JSONObject();
                jsonAparicion.put("created", Utility.dfSQL.format(currentDate));
                jsonAparicion.put("diio_sqlite_id", diio_sqlite_id);
                jsonAparicion.put("ganado_sqlite_id", ganado_sqlite_id);
                jsonAparicion.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));

                AparicionDAO.postAparicion(jsonAparicion, true);

                //agregar los demás objetos
                //ecografia
                if(statusReproductivo){
                    JSONObject jsonEcografia = new JSONObject();
                    jsonEcografia.put("isactive", "Y");
                    jsonEcografia.put("created", Utility.dfSQL.format(currentDate));
                    jsonEcografia.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonEcografia.put("ganado_sqlite_id", ganado_sqlite_id);
                    jsonEcografia.put("estado", spEstadoReproductivo.getSelectedItem().toString());
                    if(isPrenada){
                        jsonEcografia.put("dias_prenez", dias_prenez);
                    }else{
                        // Non-pregnant states such as "Vacía" or "Dudosa" are stored with 0 days.
                        jsonEcografia.put("dias_prenez", 0);
                    }
                    jsonEcografia.put("descripcion", "");
                    jsonEcografia.put("inseminacion_sqlite_id", 0);

                    EcografiaDAO.postEcografia(jsonEcografia, true);
                }

                if(statusPesaje){
                    JSONObject jsonPesaje = new JSONObject();
                    jsonPesaje.put("isactive", "Y");
                    jsonPesaje.put("created", Utility.dfSQL.format(currentDate));
                    jsonPesaje.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonPesaje.put("ganado_sqlite_id", ganado_sqlite_id);

                    // Parsed again from the field; the validation above already required a
                    // positive number.
                    jsonPesaje.put("peso", Double.parseDouble(etPeso.getText().toString()));
                    jsonPesaje.put("descripcion", "");

                    PesajeDAO.postPesaje(jsonPesaje, true);
                }

                //si estoy acá todo salió ok. limpio pantalla
                Toast.makeText(getActivity(), "Animal registrado", Toast.LENGTH_SHORT).show();
                // clear resets only the codes, days and weight; type, breed, state spinners and
                // birth date keep their values for the next animal.
                clear();
                // Recounts so tvEncontrados includes the animal just stored.
                getCandidatos(); //actualizo el contador de candidatos

            } catch (JSONException e) {
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                e.printStackTrace();
            } catch (ParseException e) {
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                e.printStackTrace();
            }
        }
    }

    private void clear(){
        // Restores the placeholders that ingresarProcedimiento and updateStatus read as no code
        // entered.
        tvDiio.setText("DIIO:");
        tvEid.setText("EID:");
        updateStatus();
        etDiasPrenez.setText("");
        etPeso.setText("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvDiio:
                // Static flag on DiioManual set before launching it; request code 123 must match
                // the check in onActivityResult.
                DiioManual.isAreteo = true;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 123);
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(getActivity(), AparicionHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.etFechaNacimiento:
                ShowAlert.datePicker(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months start at 0, hence the +1; nothing is zero-padded, so
                        // day 5 with monthOfYear 2 becomes "5/3/" followed by the year.
                        String day = Integer.toString(dayOfMonth);
                        String month = Integer.toString(monthOfYear + 1);
                        String just_year = Integer.toString(year);
                        String date = day + "/" + month + "/" + just_year;
                        etFechaNacimiento.setText(date);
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
        // Only the DiioManual request (123) with RESULT_OK is handled; a cancelled entry leaves
        // the labels as they were.
        if(resultCode == Activity.RESULT_OK && requestCode == 123){
            try {
                // The manual path infers the EID from the typed DIIO and checks only the EID
                // through getDiioEid; an AlreadyExistsException shows an alert and leaves both
                // labels unchanged.
                String diio = data.getExtras().getSerializable("diio").toString();
                String eid = AreteoHelper.getInferirEid(diio);
                AreteoDAO.getDiioEid(eid);
                tvDiio.setText(diio);
                tvEid.setText(eid);
                updateStatus();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (AlreadyExistsException e) {
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            }
        }
    }

    private void getCandidatos(){
        JSONObject jsonCandidatos;
        try {
            // Counts this fundo's apariciones returned for "Hoy" and "Ingreso" and shows the size
            // of "results"; on JSONException the counter keeps its previous text.
            jsonCandidatos = AparicionDAO.getApariciones(Aplicaciones.jsonFundo
                    .optInt("fundo_pg_id"),"Hoy","Ingreso");
            tvEncontrados.setText(Integer.toString(jsonCandidatos.getJSONArray("results").length()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //agregar handlers
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // Each manager gets this fragment's handler while it is visible to the user and null once
        // hidden, so manager messages reach this form only while it is on screen.
        if(isVisibleToUser){
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }else{
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-registers after a pause only when this fragment holds the visible hint; onPause
        // clears under the same condition.
        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }
}
