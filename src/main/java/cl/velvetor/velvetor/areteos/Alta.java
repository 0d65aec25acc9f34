/*
 * Registers the outcome of a cow's parto for the current fundo, either as a live calf with a DIIO
 * and optional EID or as a dead one, and takes the DIIO and EID from a stick reading or from the
 * manual DIIO screen. Breed and collar spinners are backed by JSON arrays kept index-aligned with
 * them. The floating button checks the form by state: a live calf writes a DIIO row, then a Ganado
 * row, then an Alta row, and a dead one writes an AltaMuerto row. In both cases the collar is then
 * marked disponible "Si", the form is cleared and the count and collar list are reloaded. The sync
 * and stick handlers are set on their shared managers only while this fragment is the visible one.
 */
package cl.velvetor.velvetor.areteos;

import android.app.Activity;
import android.content.DialogInterface;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.AlreadyExistsException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.AltaMuertoDAO;
import cl.velvetor.velvetor.sqlite.AreteoDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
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

public class Alta extends Fragment implements View.OnClickListener {
    private FloatingActionButton fabAdd;
    private Spinner spCollar, spEstado, spSexo, spRaza;
    /**
     * Position 0 of both arrays is the "Seleccione" prompt, and validation treats position 0 as an
     * unfilled field; the Vivo and Muerto checks compare the selected text against these exact
     * strings.
     */
    private static final String[] estado = {"Seleccione", "Vivo", "Muerto"};
    private static final String[] sexo = {"Seleccione", "Hembra", "Macho"};
    private TextView tvFundo, tvDiio, tvEid, tvFaltantes, tvEncontrados, tvSexo, tvRaza;
    private LinearLayout llFaltantes, llEncontrados;
    private View v;
    /**
     * One pattern serves every timestamp this fragment writes and also parses the parto's
     * fecha_parto, so stored dates and the parsed one must share this layout.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Each array starts with an empty JSONObject at index 0 that lines up with the "Seleccione"
     * entry, so spinner position 2, for example, reads the second result row at index 2; each is
     * rebuilt together with its spinner adapter.
     */
    private JSONArray razas, collares;

    /**
     * Only code 102 is acted on, with msg.obj passed as the error text; any other code is ignored.
     */
    private Handler syncHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case 102: // Error de sincronización
                    SyncManager.getInstance().activitySyncError(getActivity(), (String) msg.obj);
                    break;
            }
        }

    };

    /**
     * Codes 0, 2 and 3 report connection state through BastonManager, and code 1 carries the read
     * EID as a String in msg.obj.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                case 2: // Conexión interrumpida
                    BastonManager.getInstance().activityConnectionInterrupted(getActivity());
                    break;
                case 3: // Conexión fallida
                    BastonManager.getInstance().activityConnectionFailed(getActivity());
                    break;
                case 0: // Conexión exitosa
                    BastonManager.getInstance().activityConnectionSuccessful(getActivity());
                    break;
                case 1: // Lectura del bastón

                    BastonManager.getInstance().activityMessageRead(getActivity());

                    String eid = (String) msg.obj;
                    String diio;

                    // The EID is checked first, then the DIIO inferred from it, and both labels
                    // are filled only when neither lookup throws; on AlreadyExistsException the
                    // alert shows its message and the form keeps its previous values.
                    try {
                        AreteoDAO.getDiioEid(eid);
                        diio = AreteoHelper.getInferirDiio(eid);
                        AreteoDAO.getDiioDiio(diio);
                        tvDiio.setText(diio);
                        tvEid.setText(eid);
                        updateStatus();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (AlreadyExistsException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                    }

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_alta, container, false);
        // cargarInterfaz must run first because getCandidatos writes into tvEncontrados, which is
        // looked up there.
        cargarInterfaz();
        getCandidatos();
        return v;
    }

    private void cargarInterfaz() {
        fabAdd = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        spEstado = (Spinner) v.findViewById(R.id.spEstado);
        spSexo = (Spinner) v.findViewById(R.id.spSexo);
        spRaza = (Spinner) v.findViewById(R.id.spRaza);
        spCollar = (Spinner) v.findViewById(R.id.spCollar);
        // Presets the sex from the parto linked to the chosen collar: a parto with sexo "Macho"
        // selects position 2, "Hembra" position 1, and anything else, including the prompt row,
        // returns to "Seleccione". optInt gives 0 when collar_pg_id is absent, and that 0 is still
        // passed to PartoDAO.getParto.
        spCollar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if(spCollar.getSelectedItemPosition()!=0){
                        JSONArray array = collares;
                        JSONObject jsonCollar = array.getJSONObject(spCollar.getSelectedItemPosition()); // Obtengo el collar seleccionado
                        int collarId = jsonCollar.optInt("collar_pg_id"); // Se obtiene el id del collar en la API
                        JSONObject jsonParto = PartoDAO.getParto(collarId);
                        if (jsonParto.optString("sexo").equals("Hembra")) {
                            spSexo.setSelection(1);
                        } else if (jsonParto.optString("sexo").equals("Macho")) {
                            spSexo.setSelection(2);
                        } else {
                            spSexo.setSelection(0); // Si no hay registros se deja seleccionado "Seleccione"
                        }
                    }
                    else{
                        spSexo.setSelection(0); // Si no hay registros se deja seleccionado "Seleccione"
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), getActivity());
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        tvDiio = (TextView) v.findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvEid = (TextView) v.findViewById(R.id.tvEid);
        tvSexo = (TextView) v.findViewById(R.id.tvSexo);
        tvRaza = (TextView) v.findViewById(R.id.tvRaza);
        llFaltantes = (LinearLayout) v.findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) v.findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);
        tvFaltantes = (TextView) v.findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) v.findViewById(R.id.tvEncontrados);
        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
        // Muerto hides the sex, breed, DIIO and EID fields because the dead branch of
        // ingresarProcedimiento reads only the collar; any other choice, the prompt included,
        // shows them again.
        spEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (spEstado.getSelectedItem().toString().equals("Muerto")) {
                    tvSexo.setVisibility(View.GONE);
                    spSexo.setVisibility(View.GONE);
                    tvRaza.setVisibility(View.GONE);
                    spRaza.setVisibility(View.GONE);
                    tvDiio.setVisibility(View.GONE);
                    tvEid.setVisibility(View.GONE);
                } else {
                    tvSexo.setVisibility(View.VISIBLE);
                    spSexo.setVisibility(View.VISIBLE);
                    tvRaza.setVisibility(View.VISIBLE);
                    spRaza.setVisibility(View.VISIBLE);
                    tvDiio.setVisibility(View.VISIBLE);
                    tvEid.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spEstado.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, estado));
        spSexo.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, sexo));
        try {
            razas = new JSONArray();
            razas.put(new JSONObject());
            JSONObject jsonRazas = RazaDAO.getRazas();
            JSONArray array = jsonRazas.getJSONArray("results");
            // This local list shadows the razas field, so this.razas is used below for the JSON
            // rows; the placeholder at index 0 of the field and "Seleccione" here keep both
            // aligned.
            List<String> razas = new ArrayList<>(); // Lista que se mostrará
            razas.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                razas.add(array.getJSONObject(i).optString("name"));
                this.razas.put(array.getJSONObject(i));
            }
            spRaza.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, razas));
            // Collars load only after the breed query succeeds; a JSONException from the breeds
            // skips getCollares, and the collar spinner then has no data.
            getCollares();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Placeholder labels are left-aligned and real values centered, so alignment shows whether a
     * field is filled; call this after any change to either label.
     */
    private void updateStatus() {
        if (tvDiio.getText().toString().equals("DIIO:")) {
            tvDiio.setGravity(Gravity.LEFT);
        } else {
            tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (tvEid.getText().toString().equals("EID:")) {
            tvEid.setGravity(Gravity.LEFT);
        } else {
            tvEid.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * Checks run in order: a missing DIIO blocks everything except Muerto, Vivo then needs collar,
     * sex and breed, and Muerto needs only a collar; the prompt state reaches the last branch with
     * the same error.
     */
    private void ingresarProcedimiento() {
        if (tvDiio.getText().toString().equals("DIIO:") && !spEstado.getSelectedItem().toString().equals("Muerto")) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
        } else if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Vivo")) { // vivo
            if (spCollar.getSelectedItemPosition() == 0 || spSexo.getSelectedItemPosition() == 0 || spRaza.getSelectedItemPosition() == 0) {
                ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
            } else {
                // With no EID the user must confirm first; postAreteo runs only when the dialog
                // reports BUTTON_NEGATIVE, and any other button returns without saving.
                if (tvEid.getText().toString().equals("EID:")) {
                    ShowAlert.askYesNo("Información", "Está registrando un animal sin DIIO electrónico. " +
                            "En un futuro no podrá usar el bastón con este DIIO\n¿Está seguro de continuar?", getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                postAreteo();
                            }
                        }
                    });
                } else {
                    postAreteo();
                }
            }
        } else if (spEstado.getSelectedItemPosition() != 0 && spEstado.getSelectedItem().toString().equals("Muerto")) { // muerto
            try {
                if (spCollar.getSelectedItemPosition() != 0) {
                    JSONObject json = new JSONObject();
                    JSONArray array = collares;
                    JSONObject jsonCollar = array.getJSONObject(spCollar.getSelectedItemPosition()); // Obtengo el collar seleccionado
                    // getInt throws if collar_pg_id is missing, which ends this branch before
                    // anything is written.
                    int collarId = jsonCollar.getInt("collar_pg_id"); // Se obtiene el id del collar en la API
                    JSONObject jsonParto = PartoDAO.getParto(collarId);
                    json.put("created", df.format(new Date()));
                    json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    json.put("parto_sqlite_id", jsonParto.getInt("parto_sqlite_id"));
                    AltaMuertoDAO.postAltaMuerto(json, true);
                    // The collar's own row from collares is changed in place and written back with
                    // disponible "Si".
                    json = collares.getJSONObject(spCollar.getSelectedItemPosition());
                    json.put("disponible", "Si");
                    CollarDAO.putCollar(json, true);
                    Toast.makeText(getActivity(), "Registrado", Toast.LENGTH_LONG).show();
                    // Resetting the form and reloading the count and collar list keeps
                    // tvEncontrados and the spinner in step with the rows just written.
                    clear();
                    getCandidatos();
                    getCollares();
                } else {
                    ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
        }
    }

    /**
     * Relies on ingresarProcedimiento having checked that collar, sex and breed are past position
     * 0. Rows go in dependency order: the DIIO insert returns diio_sqlite_id for the Ganado row,
     * and the Alta row takes the Ganado id, the DIIO id and the parto id, so these steps cannot be
     * reordered.
     */
    private void postAreteo() {
        try {
            JSONArray array = collares;
            JSONObject jsonCollar = array.getJSONObject(spCollar.getSelectedItemPosition()); // Obtengo el collar seleccionado
            int collarId = jsonCollar.getInt("collar_pg_id"); // Se obtiene el id del collar en la API
            JSONObject jsonParto = PartoDAO.getParto(collarId);
            // The calf's birth date is the parto date of the mother's collar. fecha_parto must
            // match df or a ParseException ends the registration before any DIIO row.
            Date fecha_nacimiento = df.parse(jsonParto.getString("fecha_parto"));
            JSONObject json = new JSONObject();
            json.put("isactive", "Y");
            json.put("diio", tvDiio.getText().toString());
            // The placeholder "EID:" means no electronic tag, and in that case the eid key is left
            // out instead of storing the placeholder text.
            if (!tvEid.getText().toString().equals("EID:"))
                json.put("eid", tvEid.getText().toString());
            long diio_sqlite_id = DiioDAO.postDiio(json, true);
            json = new JSONObject();
            json.put("isactive", "Y");
            json.put("created", df.format(new Date()));
            json.put("fecha_nacimiento", df.format(fecha_nacimiento));
            // Hembra gives tipo_ganado Ternera and Macho gives Ternero; position 0 cannot reach
            // here because of the earlier check.
            if (spSexo.getSelectedItem().toString().equals("Hembra")) {
                json.put("tipo_ganado", "Ternera");
            } else if (spSexo.getSelectedItem().toString().equals("Macho")) {
                json.put("tipo_ganado", "Ternero");
            }
            json.put("diio_sqlite_id", diio_sqlite_id);
            json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            // The breed index equals the spinner position because of the placeholder row; optInt
            // gives 0 if raza_pg_id is absent.
            json.put("raza_pg_id", razas.getJSONObject(spRaza.getSelectedItemPosition()).optInt("raza_pg_id"));
            long ganado_sqlite_id = GanadoDAO.postGanado(json, true);
            json = new JSONObject();
            json.put("isactive", "Y");
            json.put("ganado_sqlite_id", ganado_sqlite_id);
            json.put("created", df.format(new Date()));
            json.put("diio_sqlite_id", diio_sqlite_id);
            json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            json.put("parto_sqlite_id", jsonParto.getInt("parto_sqlite_id"));
            AltaDAO.postAlta(json, true);
            json = collares.getJSONObject(spCollar.getSelectedItemPosition());
            json.put("disponible", "Si");
            CollarDAO.putCollar(json, true);
            Toast.makeText(getActivity(), "Animal registrado", Toast.LENGTH_SHORT).show();
            clear();
            getCandidatos();
            getCollares();
        } catch (JSONException | ParseException e) {
            ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            e.printStackTrace();
        }
    }

    private void clear() {
        tvDiio.setText("DIIO:");
        tvEid.setText("EID:");
        updateStatus();
    }

    @Override
    public void onClick(View v) {
        // The button submits the form; the DIIO label sets the static DiioManual.isAreteo flag and
        // then opens manual entry with request code 123, which onActivityResult matches; the found
        // counter opens the history screen.
        int id = v.getId();
        switch (id) {
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.tvDiio:
                DiioManual.isAreteo = true;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 123);
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(getActivity(), AltaHistorialTabs.class));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to request 123 is handled; the EID is inferred from the typed
        // DIIO and checked before either label changes, so a duplicate shows an alert and leaves
        // both labels unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 123) {

            try {

                String diio;
                String eid;

                diio = data.getExtras().getSerializable("diio").toString();
                eid = AreteoHelper.getInferirEid(diio);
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

    /**
     * Shows the number of rows AltaDAO.getAltas returns for the current fundo with the "Hoy" and
     * "Ingreso" filters; on a JSONException the previous count stays.
     */
    private void getCandidatos() {
        try {
            JSONObject jsonCandidatos = AltaDAO.getAltas(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso");
            JSONArray array = jsonCandidatos.getJSONArray("results");
            tvEncontrados.setText(Integer.toString(array.length()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds both the collares field and the spinner adapter from CollarDAO.getCollaresAlta, the
     * local list shadowing the field as with breeds, so after a registration the list reflects the
     * collar rows as they now stand; the new adapter starts on "Seleccione".
     */
    private void getCollares(){
        try {
            collares = new JSONArray();
            collares.put(new JSONObject());
            JSONObject jsonCollares = CollarDAO.getCollaresAlta(Aplicaciones.jsonFundo.optInt("fundo_pg_id"));
            JSONArray array = jsonCollares.getJSONArray("results");
            List<String> collares = new ArrayList<>(); // Lista que se mostrará
            collares.add("Seleccione");
            for (int i = 0; i < array.length(); i++) {
                collares.add(array.getJSONObject(i).optString("name"));
                this.collares.put(array.getJSONObject(i));
            }
            spCollar.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, collares));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handlers follow visibility so that only the visible fragment receives SyncManager and
     * BastonManager messages; setting null detaches this one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Fragment is visible
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        } else {
            // Fragment is not visible
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume and pause repeat the attach and detach only for the visible fragment, so a hidden
        // fragment that resumes does not take the handlers from the visible one.
        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getUserVisibleHint()) {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

}
