/*
 * Shows the stored history of one animal, picked either by an EID that arrives through
 * bastonHandler or by the DiioManual screen, which returns the animal as a JSON string. Both paths
 * replace jsonGanado and then call updateStatus, checkTratamientos and verConsulta in that order,
 * so the header, the treatment banner and the history all describe the same record. verConsulta
 * pulls every event list for the animal's ganado_sqlite_id from the DAOs, merges them into one
 * list ordered by "created", and writes a summary followed by the events, newest first, into
 * tvInfo. The two Handlers are given to the SyncManager and BastonManager singletons in onResume
 * and replaced by null in onPause.
 */
package cl.velvetor.velvetor.consultas;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.ConsultaDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only so the DIIO label can open the manual entry screen. Every
 * view update happens inside handleMessage, onClick or onActivityResult.
 */
public class ConsultaDiio extends AppCompatActivity implements
        View.OnClickListener {

    /**
     * The animal on screen. It is null until the first read or manual pick. Keys read from it
     * include "diio", "ganado_sqlite_id", "tratamiento_info", "fecha_nacimiento", "r_name" and
     * "f_name". When a lookup fails, the previous value stays.
     */
    private JSONObject jsonGanado;
    private TextView tvDiio, tvInfo, tvInfoTratamiento;
    /**
     * Parses stored timestamps for both sorting and display. The pattern needs the time part, so a
     * date-only value such as "2020-03-01" throws ParseException.
     */
    private SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Display format only. The time of day is dropped, so events on the same day show the same
     * "Fecha".
     */
    private SimpleDateFormat dfDisplayNoTime = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Created with the no-argument Handler constructor while the activity is built, so it is bound
     * to the main thread's Looper and may update views.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 102 is handled. Any other what value falls through and is ignored.
            switch (msg.what) {
                // Sync error
                case 102:
                    // msg.obj must be a String here, or the cast throws ClassCastException.
                    SyncManager.getInstance().activitySyncError(ConsultaDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives reader events. Codes 0, 2 and 3 are passed to BastonManager; code 1 also loads and
     * shows the animal.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message read from the reader
                case 1:
                    // The manager is notified before the lookup, so this happens even when the EID
                    // turns out to be unknown.
                    BastonManager.getInstance().activityMessageRead(ConsultaDiio.this);
                    // The payload of a read message is the EID text, cast directly from msg.obj.
                    String eid = (String) msg.obj;
                    try {
                        // If this throws NotFoundException, the assignment never happens.
                        // jsonGanado and every view keep showing the previous animal, and only the
                        // alert appears.
                        jsonGanado = GanadoDAO.getGanadoEid(eid);
                        // updateStatus must run before verConsulta so the header shows the new
                        // DIIO even if verConsulta fails and clears tvInfo.
                        updateStatus();
                        checkTratamientos(jsonGanado);
                        verConsulta();
                    } catch (JSONException e) {
                        // updateStatus, checkTratamientos and verConsulta each catch their own
                        // JSONException, so any JSONException that reaches this catch is only
                        // logged.
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), ConsultaDiio.this);
                    }
                    break;
                // Connected
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(ConsultaDiio.this);
                    break;
                // Connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(ConsultaDiio.this);
                    break;
                // Connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(ConsultaDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, even on the early return below. Android requires it for
        // every onCreate.
        super.onCreate(savedInstanceState);

        // When Login.isInMemory returns false, the method stops here. No layout is set and
        // cargarInterfaz does not run, so tvDiio, tvInfo and tvInfoTratamiento stay null.
        if (!Login.isInMemory(this))
            return;

        setContentView(R.layout.activity_consulta_diio);
        // Fixes the screen in portrait mode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Shows the Up arrow. Its android.R.id.home click is handled in onOptionsItemSelected,
        // which calls finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cargarInterfaz();
    }

    /**
     * Binds the three TextViews and sets their starting state. It must run before any handler
     * callback or result, because those write straight into these fields.
     */
    private void cargarInterfaz() {
        tvDiio = (TextView) this.findViewById(R.id.tvDiio);
        // Tapping the DIIO label is the manual route to picking an animal (see onClick).
        tvDiio.setOnClickListener(this);

        tvInfoTratamiento = (TextView) this.findViewById(R.id.tvInfoTratamiento);
        // Hidden until checkTratamientos finds a non-empty "tratamiento_info".
        tvInfoTratamiento.setVisibility(View.GONE);

        tvInfo = (TextView) this.findViewById(R.id.tvInfo);
        tvInfo.setText("");
    }

    /**
     * Shows the current DIIO centred. When jsonGanado is null, it restores the left-aligned
     * "DIIO:" prompt.
     */
    private void updateStatus() {
        try {
            if (jsonGanado != null) {
                // A missing "diio" key throws JSONException. That skips the gravity change too,
                // leaving the label exactly as it was.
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

    @Override
    public void onClick(View v) {
        // Only tvDiio registers this listener. Any other id does nothing.
        switch (v.getId()) {
            case R.id.tvDiio:
                // DiioManual.isAreteo is a static flag on the target class. It is set to false
                // here, before the activity starts, so it is in place when DiioManual runs.
                DiioManual.isAreteo = false;
                Intent intent = new Intent(this, DiioManual.class);
                // Request code 124 is the value onActivityResult checks. Both places must change
                // together.
                startActivityForResult(intent, 124);
                break;
        }
    }

    /**
     * Merges every event list for the current animal into sorted_list, ordered by ascending
     * "created", then renders it newest first into tvInfo. tvInfo is only written at the very end.
     * Any JSONException, or a ParseException outside the per-record catches, clears the history
     * text.
     */
    private void verConsulta() {
        try {
            // Holds references to the JSONObjects inside the DAO arrays, not copies. The
            // "aplicacion" key added below is written into those same objects, and the render
            // switch reads it back.
            List<JSONObject> sorted_list = new ArrayList<>();
            // Each DAO call returns an object whose "results" array holds one animal's records. A
            // missing "results" key throws JSONException here, which jumps to the outer catch and
            // blanks tvInfo before any merging.
            JSONArray altas = ConsultaDAO.getAltas(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray apariciones = ConsultaDAO.getApariciones(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray cambios_diio = ConsultaDAO.getCambiosDiio(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray busquedas = ConsultaDAO.getBusquedaGanado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray inventarios = ConsultaDAO.getInventarioGanado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray inventario_perdido = ConsultaDAO.getInventarioPerdidoGanado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray partos = ConsultaDAO.getPartos(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray pesajes = ConsultaDAO.getPesajes(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray traslados = ConsultaDAO.getTrasladoGanado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray tratamientos = ConsultaDAO.getTratamientoMedicamento(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray ventas = ConsultaDAO.getVentaGanado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");

            // The reproduction DAOs come from separate classes but return the same {"results":
            // [...]} shape, so they use the same merge loop below.
            JSONArray inseminaciones = InseminacionDAO.getAllInseminacion(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray ecografias = EcografiaDAO.getAllEcografia(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray secados = SecadoDAO.getAllSecado(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray revisiones = RevisionDAO.getAllRevision(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray prepartos = PrePartoDAO.getAllPreParto(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");
            JSONArray estimulaciones = EstimulacionDAO.getAllEstimulacion(jsonGanado.getInt("ganado_sqlite_id")).getJSONArray("results");

            // Shared by every merge loop. It is reset to false for each record before its scan.
            boolean added;


            //Parsing Altas
            for (int i = 0; i < altas.length(); i++)   {
                try {
                    // The label is written before any date is parsed. A record dropped by the
                    // ParseException catch still carries "aplicacion" in its DAO array, but it
                    // never enters sorted_list.
                    altas.getJSONObject(i).put("aplicacion", "Alta");
                    added = false;
                    // On an empty list this loop does not run, so the first record is appended
                    // without its "created" value being parsed. Each comparison parses both dates
                    // again, so the work grows with the square of the total record count.
                    for (int j = 0; j < sorted_list.size(); j++)
                        if (dfSQL.parse(altas.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                            added = true;
                            sorted_list.add(j, altas.getJSONObject(i));
                            break;
                        }
                    // Append case: no element in the list is later, so this record is the newest
                    // so far.
                    if (!added) sorted_list.add(altas.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en ALTA... Omitiendo " + altas.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Apariciones
            for (int i = 0; i < apariciones.length(); i++)   {
                try {
                    // The label text must match the render switch case exactly, accent included.
                    // "Aparicion" without the accent would merge into the list but print nothing.
                    apariciones.getJSONObject(i).put("aplicacion", "Aparición");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(apariciones.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, apariciones.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(apariciones.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en APARICION... Omitiendo " + apariciones.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Cambios DIIO
            for (int i = 0; i < cambios_diio.length(); i++)   {
                try {
                    // The label "Cambio DIIO" must equal its render case. The render reads
                    // "diio_nuevo" and "diio_anterior" with getString, so both keys must exist in
                    // these records.
                    cambios_diio.getJSONObject(i).put("aplicacion", "Cambio DIIO");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(cambios_diio.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, cambios_diio.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(cambios_diio.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en CAMBIO DIIO... Omitiendo " + cambios_diio.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Busquedas
            for (int i = 0; i < busquedas.length(); i++)   {
                try {
                    // The accented "Búsqueda" is both the label and the switch key. The render
                    // reads "b_descripcion", "encontrado" and "bg_descripcion" from these records.
                    busquedas.getJSONObject(i).put("aplicacion", "Búsqueda");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(busquedas.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, busquedas.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(busquedas.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en BUSQUEDA... Omitiendo " + busquedas.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Inventarios
            for (int i = 0; i < inventarios.length(); i++)   {
                try {
                    inventarios.getJSONObject(i).put("aplicacion", "Inventario");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(inventarios.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, inventarios.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(inventarios.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en INVENTARIO... Omitiendo " + inventarios.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Inventarios Perdido
            for (int i = 0; i < inventario_perdido.length(); i++)   {
                try {
                    // Records lost in an inventory get their own label, but the render reads the
                    // same "inventario_pg_id" key as ordinary inventory records.
                    inventario_perdido.getJSONObject(i).put("aplicacion", "Perdido en Inventario");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(inventario_perdido.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, inventario_perdido.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(inventario_perdido.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en INVENTARIO PERDIDO... Omitiendo " + inventario_perdido.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Partos
            for (int i = 0; i < partos.length(); i++)   {
                try {
                    // These records are sorted and displayed by their "created" time, not by
                    // "fecha_parto". The summary below uses "fecha_parto" from
                    // PartoDAO.getUltimoParto instead.
                    partos.getJSONObject(i).put("aplicacion", "Parto");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(partos.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, partos.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(partos.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en PARTO... Omitiendo " + partos.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Pesajes
            for (int i = 0; i < pesajes.length(); i++)   {
                try {
                    pesajes.getJSONObject(i).put("aplicacion", "Pesaje");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(pesajes.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, pesajes.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(pesajes.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en PESAJE... Omitiendo " + pesajes.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Traslados
            for (int i = 0; i < traslados.length(); i++)   {
                try {
                    traslados.getJSONObject(i).put("aplicacion", "Traslado");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(traslados.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, traslados.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(traslados.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en TRASLADO... Omitiendo " + traslados.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Tratamientos
            for (int i = 0; i < tratamientos.length(); i++)   {
                try {
                    // The render reads "td_name" and "medicamentos" with optString, which gives ""
                    // when a key is absent, but it reads "descripcion" with getString, which
                    // throws.
                    tratamientos.getJSONObject(i).put("aplicacion", "Tratamiento");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(tratamientos.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, tratamientos.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(tratamientos.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en TRATAMIENTO... Omitiendo " + tratamientos.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Ventas
            for (int i = 0; i < ventas.length(); i++)   {
                try {
                    // As in every loop, this mutates the JSON object in the DAO result, so the
                    // label text is the only link between merge and render.
                    ventas.getJSONObject(i).put("aplicacion", "Venta");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(ventas.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, ventas.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(ventas.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en VENTA... Omitiendo " + ventas.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Inseminaciones
            for (int i = 0; i < inseminaciones.length(); i++)   {
                try {
                    // The accented "Inseminación" is matched by the render switch. That case
                    // requires "toro", unlike Alta, which reads it with optString.
                    inseminaciones.getJSONObject(i).put("aplicacion", "Inseminación");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(inseminaciones.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, inseminaciones.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(inseminaciones.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en INSEMINACIÓN... Omitiendo " + inseminaciones.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Ecografías
            for (int i = 0; i < ecografias.length(); i++)   {
                try {
                    ecografias.getJSONObject(i).put("aplicacion", "Ecografía");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(ecografias.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, ecografias.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(ecografias.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en ECOGRAFÍA... Omitiendo " + ecografias.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Secados
            for (int i = 0; i < secados.length(); i++)   {
                try {
                    secados.getJSONObject(i).put("aplicacion", "Secado");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(secados.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, secados.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(secados.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en SECADO... Omitiendo " + secados.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Revisiones
            for (int i = 0; i < revisiones.length(); i++)   {
                try {
                    // The label "Revisión post-parto" is matched by the render switch. The render
                    // requires "revision_post_parto_pg_id" and "estado".
                    revisiones.getJSONObject(i).put("aplicacion", "Revisión post-parto");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(revisiones.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, revisiones.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(revisiones.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en REVISION... Omitiendo " + revisiones.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Prepartos
            for (int i = 0; i < prepartos.length(); i++)   {
                try {
                    // "Pre-parto" is the only render case with no ID line. It shows "f_name" under
                    // the heading "Predio".
                    prepartos.getJSONObject(i).put("aplicacion", "Pre-parto");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(prepartos.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, prepartos.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(prepartos.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en PREPARTO... Omitiendo " + prepartos.getJSONObject(i).getString("created"));
                }
            }

            //Parsing Estimulaciones
            for (int i = 0; i < estimulaciones.length(); i++)   {
                try {
                    // This is the last merge. After it, sorted_list holds every record whose dates
                    // parsed, in ascending "created" order.
                    estimulaciones.getJSONObject(i).put("aplicacion", "Estimulación");
                    added = false;
                    for (int j = 0; j < sorted_list.size(); j++) if (dfSQL.parse(estimulaciones.getJSONObject(i).getString("created")).getTime() < dfSQL.parse(sorted_list.get(j).getString("created")).getTime())   {
                        added = true;
                        sorted_list.add(j, estimulaciones.getJSONObject(i));
                        break;
                    }
                    if (!added) sorted_list.add(estimulaciones.getJSONObject(i));
                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("No fue posible obtener fecha en ESTIMULACION... Omitiendo " + estimulaciones.getJSONObject(i).getString("created"));
                }
            }

            /*
            Obtener Info ganado
             */

            String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this) + "\n";

            // Birth date is parsed outside any per-record catch, so a malformed "fecha_nacimiento"
            // blanks the whole screen, history included.
            info += "Fecha de nacimiento: " + dfDisplayNoTime.format(dfSQL.parse(jsonGanado.getString("fecha_nacimiento"))) + "\n";
            info += "Raza: " + jsonGanado.getString("r_name") + "\n";
            info += "Fundo actual: " + jsonGanado.getString("f_name") + "\n";

            // optString returns "" when "fecha_parto" is absent or empty, and then the whole
            // last-birth line is skipped. "dias_parida" is read as an int only when a date exists.
            JSONObject jsonUltimoParto = PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                info += getString(R.string.ultimo_parto);
                info += " " + dfDisplayNoTime.format(dfSQL.parse(jsonUltimoParto.getString("fecha_parto")));
                info += " (" + jsonUltimoParto.getInt("dias_parida") + " días)\n";
            }
            // The birth total is always printed, even when it is 0.
            info += getString(R.string.total_partos);
            info += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id")) + "\n";

            // Same pattern as the last birth. The line appears only when the returned object has a
            // non-empty "created", and "dias_inseminada" is read only then.
            JSONObject jsonUltimoServicio = InseminacionDAO.getUltimaInseminacionPostParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoServicio.optString("created").equals("")) {
                info += getString(R.string.ultimo_servicio);
                info += " " + dfDisplayNoTime.format(dfSQL.parse(jsonUltimoServicio.getString("created")));
                info += " (" + jsonUltimoServicio.getInt("dias_inseminada") + " días)\n";
            }

            // A blank line separates the summary block from the event list.
            info += "\n";




            // sorted_list is ascending, so walking it from the end prints newest first. For
            // example, [Alta 2019, Parto 2021] prints the Parto block and then the Alta block. An
            // empty list prints only the summary.
            for(int i=sorted_list.size()-1; i>=0; i--)   {
                JSONObject json = sorted_list.get(i);
                // This catch covers only ParseException for one record. If the date parse throws,
                // the "Aplicación" line already added stays in info and the rest of that record,
                // including its blank separator line, is dropped. A missing required key throws
                // JSONException instead and blanks the whole output.
                try {
                    // The switch uses String equality on the label set during merging. A label
                    // with no matching case appends nothing for that record.
                    switch (json.getString("aplicacion")) {
                        case "Alta":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("alta_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "Primer DIIO: " + json.getString("diio") + "\n";
                            info += "DIIO Madre: " + json.getString("diio_madre") + "\n";
                            // Here "toro" is optional and prints as "Toro: " when absent.
                            // "diio_madre", by contrast, must be present.
                            info += "Toro: " + json.optString("toro") + "\n";
                            info += "\n";
                            break;

                        case "Aparición":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("aparicion_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "Primer DIIO: " + json.getString("diio") + "\n";
                            info += "\n";
                            break;

                        case "Cambio DIIO":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("cambio_diio_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "DIIO Nuevo: " + json.getString("diio_nuevo") + "\n";
                            info += "DIIO Anterior: " + json.getString("diio_anterior") + "\n";
                            info += "\n";
                            break;

                        case "Búsqueda":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("busqueda_pg_id")) + "\n";
                            info += "Nombre: " + json.getString("b_descripcion") + "\n";
                            info += "Encontrado: " + json.getString("encontrado") + "\n";
                            info += "Observación: " + json.getString("bg_descripcion") + "\n";
                            info += "\n";
                            break;

                        case "Inventario":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("inventario_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "\n";
                            break;

                        case "Perdido en Inventario":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            // Lost-in-inventory records share the inventory ID key, so both kinds
                            // show their "inventario_pg_id".
                            info += "ID: " + Integer.toString(json.getInt("inventario_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "\n";
                            break;

                        case "Parto":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("parto_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            // Both birth-type names are optional and print empty when missing.
                            info += "Tipo parto: " + json.optString("tp_name") + "\n";
                            info += "Subtipo parto: " + json.optString("stp_name") + "\n";
                            info += "\n";
                            break;

                        case "Pesaje":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("pesaje_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "Observación: " + json.getString("descripcion") + "\n";
                            // getDouble accepts numbers or numeric strings. Double.toString always
                            // shows a decimal, so a weight of 450 prints as "450.0".
                            info += "Peso: " + Double.toString(json.getDouble("peso")) + "\n";
                            info += "\n";
                            break;

                        case "Traslado":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("traslado_pg_id")) + "\n";
                            // Traslado prints "fundo_origen" and "fundo_destino" rather than
                            // "f_name".
                            info += "Observación: " + json.getString("descripcion") + "\n";
                            info += "Fundo Origen: " + json.getString("fundo_origen") + "\n";
                            info += "Fundo Destino: " + json.getString("fundo_destino") + "\n";
                            info += "\n";
                            break;

                        case "Tratamiento":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("tratamiento_pg_id")) + "\n";
                            info += "Diagnóstico: " + json.optString("td_name") + "\n";
                            info += "Observaciones: " + json.getString("descripcion") + "\n";
                            info += "Medicamentos: " + json.optString("medicamentos") + "\n";
                            info += "\n";
                            break;

                        case "Venta":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("venta_pg_id")) + "\n";
                            info += "Fundo: " + json.getString("f_name") + "\n";
                            info += "Observación: " + json.getString("descripcion") + "\n";
                            info += "\n";
                            break;

                        case "Inseminación":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("inseminacion_pg_id")) + "\n";
                            info += "Toro: " + json.getString("toro") + "\n";
                            info += "\n";
                            break;

                        case "Ecografía":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("ecografia_pg_id")) + "\n";
                            info += "Estado: " + json.getString("estado") + "\n";
                            info += "\n";
                            break;

                        case "Secado":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("secado_pg_id")) + "\n";
                            info += "\n";
                            break;

                        case "Revisión post-parto":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("revision_post_parto_pg_id")) + "\n";
                            info += "Estado: " + json.getString("estado") + "\n";
                            info += "\n";
                            break;

                        case "Pre-parto":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            // No getInt call here, so a pre-parto record needs only "created" and
                            // "f_name".
                            info += "Predio: " + json.getString("f_name") + "\n";
                            info += "\n";
                            break;

                        case "Estimulación":
                            info += "Aplicación: " + json.getString("aplicacion") + "\n";
                            info += "Fecha: " + dfDisplayNoTime.format(dfSQL.parse(json.getString("created"))) + "\n";
                            info += "ID: " + Integer.toString(json.getInt("estimulacion_pg_id")) + "\n";
                            info += "\n";
                            break;
                    }

                } catch (ParseException e) {
                    e.printStackTrace();
                    System.out.println("Fecha inválida en sorted_list... Omitiendo");
                }


            }



            // The only place the history text is written. Until here the previous animal's history
            // stays on screen, and any earlier exception skips this line.
            tvInfo.setText(info);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the history is emptied, but tvDiio and the treatment banner have already
            // been updated for the new animal.
            tvInfo.setText("");
        } catch (ParseException e) {
            e.printStackTrace();
            tvInfo.setText("");
        }
    }

    /**
     * Takes the animal as a parameter instead of reading the field; both callers pass jsonGanado.
     * The banner shows only for a non-empty "tratamiento_info". If the key is missing,
     * JSONException is logged and the banner keeps the visibility it had for the previous animal.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                // Returning true marks the Up press as consumed.
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 124) {
                try {
                    // DiioManual returns the animal as a String in the "jsonGanado" extra, which
                    // is parsed into a new object here. This path makes no DAO lookup of its own,
                    // so only JSONException can arise.
                    jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
                    // Same refresh order as the reader path: header, then treatment banner, then
                    // history.
                    updateStatus();
                    checkTratamientos(jsonGanado);
                    verConsulta();
                } catch (JSONException e) {
                    // If the returned string is not valid JSON, the parse throws before assignment
                    // and the previous animal stays displayed.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // syncHandler only handles error code 102.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause gives both managers null, so the handlers are cleared each time the activity
        // leaves the foreground, matching the registration in onResume.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
