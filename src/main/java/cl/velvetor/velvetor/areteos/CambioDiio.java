/*
 * Registers a DIIO change for one animal: a new DIIO/EID pair and the animal's previous record are
 * gathered, then saved together with a chosen change date. Input arrives from the stick reader
 * through bastonHandler or from the DiioManual activity through onActivityResult. An EID that
 * passes both new-DIIO checks becomes the new DIIO, while one that already exists selects the
 * animal instead. The placeholder texts "DIIO:" and "EID:" in tvDiio and tvEid mark empty inputs,
 * and jsonGanado holds the chosen animal; updateStatus, ingresarProcedimiento and postAreteo read
 * them, and clear resets them. The handlers are attached to the sync and stick singletons only
 * while the fragment is visible.
 */
package cl.velvetor.velvetor.areteos;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.AlreadyExistsException;
import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AreteoDAO;
import cl.velvetor.velvetor.sqlite.CambioDiioDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CambioDiio extends Fragment implements View.OnClickListener
{
    /**
     * Root view inflated in onCreateView; cargarInterfaz looks up all widgets from it, so it must
     * be set first.
     */
    private View v;

    private FloatingActionButton fabAdd;
    private TextView tvDiio;
    private TextView tvEid;
    private TextView tvDiioAnterior;
    private LinearLayout llFaltantes;
    private LinearLayout llEncontrados;
    private TextView tvFaltantes;
    private TextView tvEncontrados;
    private TextView tvFundo;
    private TextView tvInfoTratamiento;
    private EditText etFechaCambioDiio;

    /**
     * Animal record chosen as the one whose DIIO is replaced; null means none is chosen yet. It is
     * assigned only in checkReubicacion and cleared in clear, and postAreteo writes into this same
     * object.
     */
    private JSONObject jsonGanado;

    /**
     * dfSQL is the storage format for timestamps and dfDisplay the day/month/year format shown and
     * typed in etFechaCambioDiio.
     */
    private SimpleDateFormat dfSQL;
    private SimpleDateFormat dfDisplay;

    private Handler syncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only code 102 is acted on; other codes are ignored.
            switch (msg.what)
            {
                // Error de sincronizacion
                case 102:
                    SyncManager.getInstance().activitySyncError(getActivity(), (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Conectado
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(getActivity());
                    break;
                // Lectura de EID
                case 1:
                    BastonManager.getInstance().activityMessageRead(getActivity());
                    String eid = (String) msg.obj;

                    // Checking DIIO Nuevo
                    try
                    {
                        // Both checks must pass for the EID to count as a new tag: first the EID
                        // itself, then the DIIO inferred from it. When either throws
                        // AlreadyExistsException, control jumps to the catch below without
                        // touching tvDiio or tvEid.
                        AreteoDAO.getDiioEid(eid);

                        String diioInferido = AreteoHelper.getInferirDiio(eid);
                        AreteoDAO.getDiioDiio(diioInferido);

                        tvDiio.setText(diioInferido);
                        tvEid.setText(eid);

                        updateStatus();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    catch (AlreadyExistsException e)
                    {
                        // Tiene Diio anterior
                        try
                        {
                            // A known tag is taken as the animal's previous DIIO: the animal is
                            // looked up by EID and then checked for relocation. When only the
                            // inferred DIIO matched, no animal may be found by EID, and the
                            // NotFoundException message is shown.
                            JSONObject jsonGanado = GanadoDAO.getGanadoEid(eid);
                            checkReubicacion(jsonGanado);
                        }
                        catch (JSONException e1)
                        {
                            e1.printStackTrace();
                        }
                        catch (NotFoundException e1)
                        {
                            ShowAlert.showAlert("Error", e1.getMessage(), getActivity());
                        }

                    }


                    break;
                // Conexion interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(getActivity());
                    break;
                // Conexion fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(getActivity());
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.fragment_cambio_diio, container, false);
        // The formats are created before cargarInterfaz because it fills etFechaCambioDiio with
        // today's date through dfDisplay.
        dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dfDisplay = new SimpleDateFormat("dd/MM/yyyy");
        cargarInterfaz();
        getCandidatos();

        return v;
    }

    private void cargarInterfaz()
    {
        fabAdd = (FloatingActionButton) v.findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        tvDiio = (TextView) v.findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvEid = (TextView) v.findViewById(R.id.tvEid);
        tvDiioAnterior = (TextView) v.findViewById(R.id.tvDiioAnterior);
        tvDiioAnterior.setOnClickListener(this);
        llFaltantes = (LinearLayout) v.findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) v.findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);
        tvFaltantes = (TextView) v.findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) v.findViewById(R.id.tvEncontrados);
        tvFundo = (TextView) v.findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
        tvInfoTratamiento = (TextView) v.findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);
        etFechaCambioDiio = (EditText) v.findViewById(R.id.etFechaCambioDiio);
        etFechaCambioDiio.setOnClickListener(this);
        etFechaCambioDiio.setText(dfDisplay.format(new Date()));
    }

    private void updateStatus()
    {
        // Placeholder text stays left-aligned and a real value is centered; the comparisons rely
        // on the exact strings set by clear.
        if (tvDiio.getText().toString().equals("DIIO:"))
        {
            tvDiio.setGravity(Gravity.LEFT);
        }
        else
        {
            tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        if (tvEid.getText().toString().equals("EID:"))
        {
            tvEid.setGravity(Gravity.LEFT);
        }
        else
        {
            tvEid.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        try
        {
            // The previous-DIIO label shows jsonGanado's diio; getString throws JSONException if
            // that key is absent, leaving the label as it was.
            if (jsonGanado != null)
            {
                tvDiioAnterior.setText(jsonGanado.getString("diio"));
                tvDiioAnterior.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else
            {
                tvDiioAnterior.setText("DIIO Anterior:");
                tvDiioAnterior.setGravity(Gravity.LEFT);
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    private void ingresarProcedimiento()
    {
        // Saving needs a new DIIO and a chosen animal; a missing EID only triggers a confirmation
        // dialog before postAreteo.
        if (tvDiio.getText().toString().equals("DIIO:") || jsonGanado == null)
            ShowAlert.showAlert("Error", "Debe completar todos los campos", getActivity());
        else if (tvEid.getText().toString().equals("EID:"))
            ShowAlert.askYesNo("Información", "Está registrando un animal sin DIIO electrónico. En un futuro no podrá usar el bastón con este DIIO\n" +
                    "¿Está seguro de continuar?", getActivity(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            postAreteo();
                            break;
                    }
                }
            });
        else
            postAreteo();
    }

    /**
     * Writes three records in order: a new Diio row whose SQLite id is returned by
     * DiioDAO.postDiio, a CambioDiio row linking the new and old DIIO ids, and an update of the
     * Ganado row to the new DIIO. On success the form is cleared and today's count is refreshed.
     */
    private void postAreteo()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("isactive", "Y");
            json.put("diio", tvDiio.getText().toString());
            // The eid key is left out entirely when tvEid still shows its placeholder.
            if (!tvEid.getText().toString().equals("EID:"))
                json.put("eid", tvEid.getText().toString());

            long diio_sqlite_id = DiioDAO.postDiio(json, true);

            // json now refers to jsonGanado itself, so every put below also changes the selected
            // animal's record.
            json = jsonGanado;
            json.put("diio_nuevo_sqlite_id", diio_sqlite_id);
            // The old id must be read here, before the put on diio_sqlite_id further down replaces
            // it with the new one.
            json.put("diio_anterior_sqlite_id", jsonGanado.getInt("diio_sqlite_id"));
            json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
            json.put("created", dfSQL.format(new Date()));
            // The typed date is re-parsed with dfDisplay and stored in dfSQL form; the picker
            // writes an unpadded day and month, which SimpleDateFormat still parses. Text that
            // does not parse lands in the ParseException handler.
            json.put("fecha_cambio_diio", dfSQL.format(dfDisplay.parse(etFechaCambioDiio.getText().toString())));


            CambioDiioDAO.postCambioDiio(json, true);

            json = jsonGanado;
            // Points the animal at the new DIIO row; the record still carries the change fields
            // added above when it is passed to putGanado.
            json.put("diio_sqlite_id", diio_sqlite_id);
            GanadoDAO.putGanado(json, true);

            Toast.makeText(getActivity(), "Cambio de DIIO registrado", Toast.LENGTH_LONG).show();
            clear();
            getCandidatos();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            ShowAlert.showAlert("Error", "Error parsing date", getActivity());
        }

    }

    /**
     * Resets the inputs to the exact placeholder strings the other methods compare against, and
     * drops the chosen animal.
     */
    private void clear()
    {
        tvDiio.setText("DIIO:");
        tvEid.setText("EID:");
        tvDiioAnterior.setText("DIIO Anterior:");

        jsonGanado = null;

        tvInfoTratamiento.setVisibility(View.GONE);
        updateStatus();
    }

    private void checkTratamientos(JSONObject jsonGanado)
    {
        try
        {
            // getString throws if tratamiento_info is absent, and the catch then leaves the
            // label's visibility unchanged; an empty string hides the label.
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals(""))
            {
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            }
            else
                tvInfoTratamiento.setVisibility(View.GONE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adopts the given animal as the one being changed, after confirmation if its fundo_pg_id
     * differs from the current fundo. In that case the animal is first moved to the current fundo
     * and saved with putGanado, and the count is refreshed; the dialog's other answer changes
     * nothing.
     */
    private void checkReubicacion(final JSONObject jsonGanado)
    {
        try
        {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id"))
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", getActivity(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                try
                                {
                                    jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                    GanadoDAO.putGanado(jsonGanado, true);
                                    // Stores the dialog's captured parameter in the field; the
                                    // parameter shadows the field, hence the qualified name.
                                    CambioDiio.this.jsonGanado = jsonGanado;
                                    checkTratamientos(jsonGanado);
                                    updateStatus();
                                    getCandidatos();
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                break;
                        }
                    }
                });
            else
            {
                CambioDiio.this.jsonGanado = jsonGanado;
                checkTratamientos(jsonGanado);
                updateStatus();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tvDiio:
                // isAreteo is a static field of DiioManual, so each launch sets it just before
                // starting; request codes 123 (new DIIO) and 124 (previous animal) tell the
                // results apart in onActivityResult.
                DiioManual.isAreteo = true;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 123);
                break;
            case R.id.tvDiioAnterior:
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(getActivity(), DiioManual.class), 124);
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(getActivity(), CambioDiioHistorial.class));
                break;
            case R.id.etFechaCambioDiio:
                ShowAlert.datePicker(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        // DatePicker months are zero-based, hence month + 1; the text is built
                        // without zero padding.
                        String str = Integer.toString(dayOfMonth) + "/" + Integer.toString(month + 1) + "/" + Integer.toString(year);
                        etFechaCambioDiio.setText(str);
                    }
                });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Manual new DIIO: the EID is inferred from it, e.g. "12345" becomes "152000000012345",
        // and it must pass the EID check before both labels are set. An AlreadyExistsException
        // shows its message and leaves the labels unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 123)
        {
            try
            {
                String diio = data.getExtras().getSerializable("diio").toString();
                String eid = AreteoHelper.getInferirEid(diio);

                // Comprobaciones
                AreteoDAO.getDiioEid(eid);
                tvDiio.setText(diio);
                tvEid.setText(eid);
                updateStatus();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (AlreadyExistsException e)
            {
                ShowAlert.showAlert("Error", e.getMessage(), getActivity());
            }
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 124)
        {
            try
            {
                // Previous animal chosen manually: the record arrives as a JSON string extra and
                // goes through the same relocation check as a stick read.
                JSONObject jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
                checkReubicacion(jsonGanado);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void getCandidatos()
    {
        try
        {
            // Counts today's change records for the current fundo and shows the number in
            // tvEncontrados; optInt yields 0 when fundo_pg_id is absent instead of throwing.
            tvEncontrados.setText(Integer.toString(CambioDiioDAO.getCambiosDiio(Aplicaciones.jsonFundo.optInt("fundo_pg_id"), "Hoy", "Ingreso").getJSONArray("results").length()));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        // Only the visible instance holds the singletons' handlers: a visibility change attaches
        // or detaches them, and onResume and onPause act only while the hint is true, so a resumed
        // but hidden instance neither takes them over nor clears them.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
        else
        {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (getUserVisibleHint())
        {
            SyncManager.getInstance().setHandler(syncHandler);
            BastonManager.getInstance().setHandler(bastonHandler);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (getUserVisibleHint())
        {
            SyncManager.getInstance().setHandler(null);
            BastonManager.getInstance().setHandler(null);
        }
    }
}
