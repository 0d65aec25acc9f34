/*
 * Pulls server-side changes into the local SQLite store. processSyncFromServer reads the local
 * change record through ServerSyncDAO.getChanges and posts it to the ServerSync endpoint, along
 * with the credentials and the app version. It hands the returned results array to
 * postDataFromChange, which sends each entry by table_name and command to the matching DAO after
 * rewriting its *_pg_id references into local *_sqlite_id values. Once every entry is applied, the
 * stored change ids are reduced to the highest one, and the server's fecha_server_sync replaces
 * the stored sync date. getEstimatedSyncs sends the same kind of request under another service
 * name and only returns the server's count.
 */
package cl.velvetor.velvetor.service;

import android.os.Handler;

import cl.velvetor.velvetor.App;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.AltaMuertoDAO;
import cl.velvetor.velvetor.sqlite.AparicionDAO;
import cl.velvetor.velvetor.sqlite.AplicacionDAO;
import cl.velvetor.velvetor.sqlite.BajaCausaOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaMotivoOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaOrgDAO;
import cl.velvetor.velvetor.sqlite.BusquedaDAO;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;
import cl.velvetor.velvetor.sqlite.CambioDiioDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DesechoDAO;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.FechaSincronizacionDAO;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.GanadoObservacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionInseminadorDAO;
import cl.velvetor.velvetor.sqlite.InseminacionSemenDAO;
import cl.velvetor.velvetor.sqlite.InventarioDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoPerdidoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.ParametroDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.sqlite.RazaDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.sqlite.ServerSyncDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoMedicamentoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoViaDAO;
import cl.velvetor.velvetor.sqlite.UsuariosDAO;
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operaciones que se realizan en Web Service Sync Server To Client.
 */

public class ServerSyncService {

    /**
     * Commands are matched with equals, so only the exact uppercase strings INSERT and UPDATE
     * trigger work. Any other command value, including a lowercase one, falls through its case and
     * applies nothing, yet its change_id is still recorded below.
     */
    private static final String insert = "INSERT";
    private static final String update = "UPDATE";

    /**
     * Message what-code for progress sent to handlerProcessSync. The message's obj carries an
     * Integer percentage from 0 up to, but never reaching, 100, because the index used to compute
     * it stops one short of the array length.
     */
    public static final int PROGRESS_UPDATE = 1;

    /**
     * Envía al servidor los cambios registrados en SQLite, aplica los cambios recibidos
     * y guarda la fecha de sincronización entregada por el servidor.
     */
    public static void processSyncFromServer(String usuario, String clave, Handler handlerProcessSync,
                                             Handler handlerDownload) throws JSONException, IOException, WebServiceException {

        // The local change record is read first and sent as jsonChanges, so the server computes
        // its results against it. getEstimatedSyncs makes the same call, so both requests describe
        // the same local state.
        JSONObject jsonChanges = ServerSyncDAO.getChanges();

        // The service value selects the operation on the shared ServerSync endpoint. usuario,
        // clave and version_name travel with every request this class builds.
        JSONObject params = new JSONObject();
        params.put("service", "processSyncFromServer");
        params.put("usuario", usuario);
        params.put("clave", clave);
        params.put("jsonChanges", jsonChanges);
        params.put("version_name", App.VERSION_NAME);

        // handlerDownload is handed only to the connection call. Applying the results afterwards
        // reports through handlerProcessSync instead, so the two handlers see separate phases.
        JSONObject response = ConnectionService.postRequest("ServerSync", params, handlerDownload);

        // The log line is skipped for an empty results array. A response without a results key
        // throws JSONException here, before anything local has been changed.
        if (response.getJSONArray("results").length() > 0)
            System.out.println("ServerSyncService.processSyncFromServer() Total changes received: " + response.getJSONArray("results").length());

        // All changes are applied before the date is touched. If any entry throws, the method
        // exits with the earlier entries already written and the stored sync date left as it was.
        postDataFromChange(response.getJSONArray("results"), handlerProcessSync);

        // Runs only after every change has been applied. It replaces the stored sync date with the
        // value the server returned, not with a value taken from the device clock.
        FechaSincronizacionDAO.deleteFechaSincronizacion();
        FechaSincronizacionDAO.postFechaSincronizacion(response.getString("fecha_server_sync"));
    }

    /**
     * Applies entries strictly in array order: it reads the command, data and table_name,
     * translates foreign references into local ids, calls the DAO, then records the entry's
     * change_id. Each id lookup only sees rows stored so far, so an entry referring to another
     * record depends on that record already being local or appearing earlier in the array.
     */
    private static void postDataFromChange(JSONArray array, Handler handlerProcessSync) throws JSONException {

        // Starts from the largest change id already stored. A batch with only lower ids, or an
        // empty batch, therefore keeps the current maximum. Example: a stored maximum of 500 and
        // received ids 498, 501, 499 end with 501.
        int maxChangeId = ServerSyncDAO.getMaxChange();

        // Each pass calls array.getJSONObject(i) several times. Each call returns the same object,
        // so the values read for command, data, table_name and change_id all come from one entry.
        for (int i = 0; i < array.length(); i++) {

            // command and data are read before the switch for every entry. An entry lacking either
            // key therefore throws JSONException even when its table_name would have been ignored.
            String command = array.getJSONObject(i).getString("command");
            // data is the object held inside the array, so the *_sqlite_id keys added in the cases
            // below are written into the response entry itself before it is passed on.
            JSONObject data = array.getJSONObject(i).getJSONObject("data");

            // There is no default branch. An unknown table_name applies nothing, but execution
            // still continues to the change_id bookkeeping after the switch.
            switch (array.getJSONObject(i).getString("table_name")) {
                case "usuario":
                    // Both paths pass data unchanged, with no id translation. This table's update
                    // path goes through putUsuarioPg.
                    if (command.equals(insert)) {
                        UsuariosDAO.postUsuario(data);
                    } else if (command.equals(update)) {
                        UsuariosDAO.putUsuarioPg(data);
                    }
                    break;
                // Only INSERT is handled for aplicacion. An UPDATE for this table is skipped
                // without error, though its change_id is still recorded.
                case "aplicacion":
                    if (command.equals(insert)) {
                        AplicacionDAO.postAplicacion(data);
                    }
                    break;
                case "aplicacion_usuario":
                    if (command.equals(insert)) {
                        AplicacionDAO.postAplicacionUsuario(data);
                    } else if (command.equals(update)) {
                        AplicacionDAO.putAplicacionUsuario(data);
                    }
                    break;
                case "fundo":
                    // fundo and fundo_usuario entries, on both paths, go to their DAO calls
                    // without any id lookup.
                    if (command.equals(insert)) {
                        FundoDAO.postFundo(data);
                    } else if (command.equals(update)) {
                        FundoDAO.putFundo(data);
                    }
                    break;
                case "fundo_usuario":
                    if (command.equals(insert)) {
                        FundoDAO.postFundoUsuario(data);
                    } else if (command.equals(update)) {
                        FundoDAO.putFundoUsuario(data);
                    }
                    break;
                case "raza":
                    // raza accepts inserts only. Like tipo_parto and subtipo_parto, it is a
                    // catalog table that is never updated from here.
                    if (command.equals(insert)) {
                        RazaDAO.postRaza(data);
                    }
                    break;
                case "ganado":
                    if (command.equals(insert)) {
                        // The ganado row refers to a diio, so the server's diio_pg_id is replaced
                        // by the local id. That diio must already be stored, and a missing or
                        // non-numeric diio_pg_id makes getInt throw JSONException, stopping the
                        // batch at this entry.
                        int diio_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_pg_id"));
                        data.put("diio_sqlite_id", diio_sqlite_id);
                        GanadoDAO.postGanado(data, false);
                    } else if (command.equals(update)) {
                        // An update needs two translations: the diio reference, and
                        // ganado_sqlite_id, which identifies the local row that putGanado changes.
                        int diio_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_pg_id"));
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("diio_sqlite_id", diio_sqlite_id);
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        GanadoDAO.putGanado(data, false);
                    }
                    break;
                case "diio":
                    if (command.equals(insert)) {
                        // A diio insert refers to no other record, so data goes in as received. An
                        // update only needs the local id of the row it changes.
                        DiioDAO.postDiio(data, false);
                    } else if (command.equals(update)) {
                        int diio_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_pg_id"));
                        data.put("diio_sqlite_id", diio_sqlite_id);
                        DiioDAO.putDiio(data, false);
                    }
                    break;
                case "aparicion":
                    if (command.equals(insert)) {
                        // Both the ganado and the diio reference are translated, so both records
                        // must be stored locally before this entry is reached.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int diio_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("diio_sqlite_id", diio_sqlite_id);
                        AparicionDAO.postAparicion(data, false);
                    }
                    break;
                case "cambio_diio":
                    if (command.equals(insert)) {
                        // Three lookups are made: the animal, its new diio and its previous diio,
                        // each mapped from its pg id to the local id before the insert.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int diio_nuevo_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_nuevo_pg_id"));
                        int diio_anterior_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_anterior_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("diio_nuevo_sqlite_id", diio_nuevo_sqlite_id);
                        data.put("diio_anterior_sqlite_id", diio_anterior_sqlite_id);
                        CambioDiioDAO.postCambioDiio(data, false);
                    }
                    break;
                case "parto":
                    if (command.equals(insert)) {
                        // Inserts link the parto to the animal. Updates only locate the existing
                        // parto row through parto_pg_id, so any other pg ids in an update are
                        // passed on as received.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        PartoDAO.postParto(data, false);
                    } else if (command.equals(update)) {
                        int parto_sqlite_id = PartoDAO.getPartoSQLiteId(data.getInt("parto_pg_id"));
                        data.put("parto_sqlite_id", parto_sqlite_id);
                        PartoDAO.putParto(data, false);
                    }
                    break;
                case "tipo_parto":
                    if (command.equals(insert)) {
                        PartoDAO.postTipoParto(data);
                    }
                    break;
                case "subtipo_parto":
                    if (command.equals(insert)) {
                        PartoDAO.postSubTipoParto(data);
                    }
                    break;
                case "collar":
                    if (command.equals(insert)) {
                        // collar entries get no id translation on either path, and data reaches
                        // the DAO exactly as received.
                        CollarDAO.postCollar(data);
                    } else if (command.equals(update)) {
                        CollarDAO.putCollar(data, false);
                    }
                    break;
                case "alta":
                    if (command.equals(insert)) {
                        // An alta insert refers to the animal, its diio and a parto, so all three
                        // records must exist locally before this entry. Updates translate only
                        // alta_pg_id, which identifies the row to change.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int diio_sqlite_id = DiioDAO.getDiioSQLiteId(data.getInt("diio_pg_id"));
                        int parto_sqlite_id = PartoDAO.getPartoSQLiteId(data.getInt("parto_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("diio_sqlite_id", diio_sqlite_id);
                        data.put("parto_sqlite_id", parto_sqlite_id);
                        AltaDAO.postAlta(data, false);
                    } else if (command.equals(update)) {
                        int alta_sqlite_id = AltaDAO.getAltaSQLiteId(data.getInt("alta_pg_id"));
                        data.put("alta_sqlite_id", alta_sqlite_id);
                        AltaDAO.putAlta(data, false);
                    }
                    break;
                case "alta_muerto":
                    if (command.equals(insert)) {
                        // Only the parto reference is translated. Unlike alta, there is no ganado
                        // or diio lookup for this table.
                        int parto_sqlite_id = PartoDAO.getPartoSQLiteId(data.getInt("parto_pg_id"));
                        data.put("parto_sqlite_id", parto_sqlite_id);
                        AltaMuertoDAO.postAltaMuerto(data, false);
                    }
                    break;
                case "traslado":
                    if (command.equals(insert)) {
                        // Header tables such as traslado, venta and inventario insert without
                        // lookups. Their child tables below look them up by pg id, so a header
                        // must be applied before its children.
                        TrasladoDAO.postTraslado(data, false);
                    } else if (command.equals(update)) {
                        int traslado_sqlite_id = TrasladoDAO.getTrasladoSQLiteId(data.getInt("traslado_pg_id"));
                        data.put("traslado_sqlite_id", traslado_sqlite_id);
                        TrasladoDAO.putTraslado(data, false);
                    }
                    break;
                case "traslado_ganado":
                    if (command.equals(insert)) {
                        // Links an animal to a traslado header, translating both pg ids. The
                        // update path translates only the row's own traslado_ganado_pg_id.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int traslado_sqlite_id = TrasladoDAO.getTrasladoSQLiteId(data.getInt("traslado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("traslado_sqlite_id", traslado_sqlite_id);
                        TrasladoGanadoDAO.postTrasladoGanado(data, false);
                    } else if (command.equals(update)) {
                        int traslado_ganado_sqlite_id = TrasladoGanadoDAO.getTrasladoGanadoSQLiteId(data.getInt("traslado_ganado_pg_id"));
                        data.put("traslado_ganado_sqlite_id", traslado_ganado_sqlite_id);
                        TrasladoGanadoDAO.putTrasladoGanado(data, false);
                    }
                    break;
                case "venta":
                    if (command.equals(insert)) {
                        VentaDAO.postVenta(data, false);
                    } else if (command.equals(update)) {
                        int venta_sqlite_id = VentaDAO.getVentaSQLiteId(data.getInt("venta_pg_id"));
                        data.put("venta_sqlite_id", venta_sqlite_id);
                        VentaDAO.putVenta(data, false);
                    }
                    break;
                case "venta_ganado":
                    if (command.equals(insert)) {
                        // Needs a pesaje as well as the animal and the venta, so the related
                        // pesaje entry must already be stored when this insert runs.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int venta_sqlite_id = VentaDAO.getVentaSQLiteId(data.getInt("venta_pg_id"));
                        int pesaje_sqlite_id = PesajeDAO.getPesajeSQLiteId(data.getInt("pesaje_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("venta_sqlite_id", venta_sqlite_id);
                        data.put("pesaje_sqlite_id", pesaje_sqlite_id);
                        VentaGanadoDAO.postVentaGanado(data, false);
                    } else if (command.equals(update)) {
                        int venta_ganado_sqlite_id = VentaGanadoDAO.getVentaGanadoSQLiteId(data.getInt("venta_ganado_pg_id"));
                        data.put("venta_ganado_sqlite_id", venta_ganado_sqlite_id);
                        VentaGanadoDAO.putVentaGanado(data, false);
                    }
                    break;
                case "inventario":
                    // Insert takes data as received. Update resolves inventario_sqlite_id so the
                    // DAO can find the local row to change.
                    if (command.equals(insert)) {
                        InventarioDAO.postInventario(data, false);
                    } else if (command.equals(update)) {
                        int inventario_sqlite_id = InventarioDAO.getInventarioSQLiteId(data.getInt("inventario_pg_id"));
                        data.put("inventario_sqlite_id", inventario_sqlite_id);
                        InventarioDAO.putInventario(data, false);
                    }
                    break;
                case "inventario_ganado":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int inventario_sqlite_id = InventarioDAO.getInventarioSQLiteId(data.getInt("inventario_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("inventario_sqlite_id", inventario_sqlite_id);
                        InventarioGanadoDAO.postInventarioGanado(data, false);
                    } else if (command.equals(update)) {
                        int inventario_ganado_sqlite_id = InventarioGanadoDAO.getInventarioGanadoSQLiteId(data.getInt("inventario_ganado_pg_id"));
                        data.put("inventario_ganado_sqlite_id", inventario_ganado_sqlite_id);
                        InventarioGanadoDAO.putInventarioGanado(data, false);
                    }
                    break;
                case "inventario_ganado_perdido":
                    // Insert only. It uses the same ganado and inventario translation as
                    // inventario_ganado.
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int inventario_sqlite_id = InventarioDAO.getInventarioSQLiteId(data.getInt("inventario_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("inventario_sqlite_id", inventario_sqlite_id);
                        InventarioGanadoPerdidoDAO.postInventarioGanadoPerdido(data, false);
                    }
                    break;
                case "medicamento":
                    if (command.equals(insert)) {
                        MedicamentoDAO.postMedicamento(data, false);
                    } else if (command.equals(update)) {
                        int medicamento_sqlite_id = MedicamentoDAO.getMedicamentoSQLiteId(data.getInt("medicamento_pg_id"));
                        data.put("medicamento_sqlite_id", medicamento_sqlite_id);
                        MedicamentoDAO.putMedicamento(data, false);
                    }
                    break;
                case "tratamiento":
                    if (command.equals(insert)) {
                        // The diagnosis reference points to tratamiento_diagnostico, which is
                        // handled further down this switch. What matters is not the order of cases
                        // but the order of entries in the array: the diagnosis entry must come
                        // first.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int tratamiento_diagnostico_sqlite_id = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoSQLiteId(data.getInt("tratamiento_diagnostico_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("tratamiento_diagnostico_sqlite_id", tratamiento_diagnostico_sqlite_id);
                        TratamientoDAO.postTratamiento(data, false);
                    } else if (command.equals(update)) {
                        int tratamiento_sqlite_id = TratamientoDAO.getTratamientoSQLiteId(data.getInt("tratamiento_pg_id"));
                        data.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        TratamientoDAO.putTratamiento(data, false);
                    }
                    break;
                case "tratamiento_medicamento":
                    if (command.equals(insert)) {
                        // Four references are translated: the treatment, the medicamento, its
                        // dosis and its serie. The medicamento_dosis and medicamento_serie entries
                        // must precede this one, because each lookup runs now.
                        int tratamiento_sqlite_id = TratamientoDAO.getTratamientoSQLiteId(data.getInt("tratamiento_pg_id"));
                        int medicamento_sqlite_id = MedicamentoDAO.getMedicamentoSQLiteId(data.getInt("medicamento_pg_id"));
                        int medicamento_dosis_sqlite_id = MedicamentoDosisDAO.getMedicamentoDosisSQLiteId(data.getInt("medicamento_dosis_pg_id"));
                        int medicamento_serie_sqlite_id = MedicamentoSerieDAO.getMedicamentoSerieSQLiteId(data.getInt("medicamento_serie_pg_id"));
                        data.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        data.put("medicamento_sqlite_id", medicamento_sqlite_id);
                        data.put("medicamento_dosis_sqlite_id", medicamento_dosis_sqlite_id);
                        data.put("medicamento_serie_sqlite_id", medicamento_serie_sqlite_id);
                        TratamientoMedicamentoDAO.postTratamientoMedicamento(data, false);
                    } else if (command.equals(update)) {
                        int tratamiento_medicamento_sqlite_id = TratamientoMedicamentoDAO.getTratamientoMedicamentoSQLiteId(data.getInt("tratamiento_medicamento_pg_id"));
                        data.put("tratamiento_medicamento_sqlite_id", tratamiento_medicamento_sqlite_id);
                        TratamientoMedicamentoDAO.putTratamientoMedicamento(data, false);
                    }
                    break;
                case "busqueda":
                    if (command.equals(insert)) {
                        // Neither path translates ids for busqueda. busqueda_ganado, by contrast,
                        // maps ganado_pg_id on insert.
                        BusquedaDAO.postBusqueda(data);
                    } else if (command.equals(update)) {
                        BusquedaDAO.putBusqueda(data, false);
                    }
                    break;
                case "busqueda_ganado":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        BusquedaGanadoDAO.postBusquedaGanado(data);
                    } else if (command.equals(update)) {
                        // The busqueda_ganado update passes data unchanged, with no local id
                        // added.
                        BusquedaGanadoDAO.putBusquedaGanado(data, false);
                    }
                    break;
                case "pesaje":
                    if (command.equals(insert)) {
                        // A pesaje insert links to the animal. venta_ganado inserts later look
                        // this pesaje up by pesaje_pg_id.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        PesajeDAO.postPesaje(data, false);
                    } else if (command.equals(update)) {
                        int pesaje_sqlite_id = PesajeDAO.getPesajeSQLiteId(data.getInt("pesaje_pg_id"));
                        data.put("pesaje_sqlite_id", pesaje_sqlite_id);
                        PesajeDAO.putPesaje(data, false);
                    }
                    break;
                case "inseminacion_semen":
                    if (command.equals(insert)) {
                        // inseminacion_semen and inseminacion_inseminador are catalogs inserted as
                        // received. inseminacion inserts below depend on both being stored.
                        InseminacionSemenDAO.postInseminacionSemen(data, false);
                    } else if (command.equals(update)) {
                        int inseminacion_semen_sqlite_id = InseminacionSemenDAO.getInseminacionSemenSQLiteId(data.getInt("inseminacion_semen_pg_id"));
                        data.put("inseminacion_semen_sqlite_id", inseminacion_semen_sqlite_id);
                        InseminacionSemenDAO.putInseminacionSemen(data, false);
                    }
                    break;
                case "inseminacion_inseminador":
                    if (command.equals(insert)) {
                        InseminacionInseminadorDAO.postInseminacionInseminador(data, false);
                    } else if (command.equals(update)) {
                        int inseminacion_inseminador_sqlite_id = InseminacionInseminadorDAO.getInseminacionInseminadorSQLiteId(data.getInt("inseminacion_inseminador_pg_id"));
                        data.put("inseminacion_inseminador_sqlite_id", inseminacion_inseminador_sqlite_id);
                        InseminacionInseminadorDAO.putInseminacionInseminador(data, false);
                    }
                    break;
                case "inseminacion":
                    if (command.equals(insert)) {
                        // Translates the animal, the semen record and the inseminator record. Both
                        // catalog rows must already be local for the lookups to find them.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int inseminacion_semen_sqlite_id = InseminacionSemenDAO.getInseminacionSemenSQLiteId(data.getInt("inseminacion_semen_pg_id"));
                        int inseminacion_inseminador_sqlite_id = InseminacionInseminadorDAO.getInseminacionInseminadorSQLiteId(data.getInt("inseminacion_inseminador_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("inseminacion_semen_sqlite_id", inseminacion_semen_sqlite_id);
                        data.put("inseminacion_inseminador_sqlite_id", inseminacion_inseminador_sqlite_id);
                        InseminacionDAO.postInseminacion(data, false);
                    } else if (command.equals(update)) {
                        int inseminacion_sqlite_id = InseminacionDAO.getInseminacionSQLiteId(data.getInt("inseminacion_pg_id"));
                        data.put("inseminacion_sqlite_id", inseminacion_sqlite_id);
                        InseminacionDAO.putInseminacion(data, false);
                    }
                    break;
                case "ecografia":
                    if (command.equals(insert)) {
                        // Links the ecografia to the animal and to an inseminacion, both of which
                        // must be local before this entry.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int inseminacion_sqlite_id = InseminacionDAO.getInseminacionSQLiteId(data.getInt("inseminacion_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("inseminacion_sqlite_id", inseminacion_sqlite_id);
                        EcografiaDAO.postEcografia(data, false);
                    } else if (command.equals(update)) {
                        int ecografia_sqlite_id = EcografiaDAO.getEcografiaSQLiteId(data.getInt("ecografia_pg_id"));
                        data.put("ecografia_sqlite_id", ecografia_sqlite_id);
                        EcografiaDAO.putEcografia(data, false);
                    }
                    break;
                case "secado":
                    if (command.equals(insert)) {
                        // Like revision_post_parto and estimulacion below, the insert links the
                        // animal and a tratamiento by translating both pg ids. Updates translate
                        // only the row's own id.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int tratamiento_sqlite_id = TratamientoDAO.getTratamientoSQLiteId(data.getInt("tratamiento_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        SecadoDAO.postSecado(data, false);
                    } else if (command.equals(update)) {
                        int secado_sqlite_id = SecadoDAO.getSecadoSQLiteId(data.getInt("secado_pg_id"));
                        data.put("secado_sqlite_id", secado_sqlite_id);
                        SecadoDAO.putSecado(data, false);
                    }
                    break;
                case "revision_post_parto":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int tratamiento_sqlite_id = TratamientoDAO.getTratamientoSQLiteId(data.getInt("tratamiento_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        RevisionDAO.postRevision(data, false);
                    } else if (command.equals(update)) {
                        int revision_post_parto_sqlite_id = RevisionDAO.getRevisionSQLiteId(data.getInt("revision_post_parto_pg_id"));
                        data.put("revision_post_parto_sqlite_id", revision_post_parto_sqlite_id);
                        RevisionDAO.putRevision(data, false);
                    }
                    break;
                case "tratamiento_diagnostico":
                    if (command.equals(insert)) {
                        // tratamiento_diagnostico inserts need no lookup. Updates resolve the
                        // local row through tratamiento_diagnostico_pg_id.
                        TratamientoDiagnosticoDAO.postTratamientoDiagnostico(data, false);
                    } else if (command.equals(update)) {
                        int tratamiento_diagnostico_sqlite_id = TratamientoDiagnosticoDAO.getTratamientoDiagnosticoSQLiteId(data.getInt("tratamiento_diagnostico_pg_id"));
                        data.put("tratamiento_diagnostico_sqlite_id", tratamiento_diagnostico_sqlite_id);
                        TratamientoDiagnosticoDAO.putTratamientoDiagnostico(data, false);
                    }
                    break;
                case "medicamento_dosis":
                    if (command.equals(insert)) {
                        // Dosis rows refer to a medicamento, translated here, so that medicamento
                        // entry must be stored first. medicamento_serie follows the same rule.
                        int medicamento_sqlite_id = MedicamentoDAO.getMedicamentoSQLiteId(data.getInt("medicamento_pg_id"));
                        data.put("medicamento_sqlite_id", medicamento_sqlite_id);
                        MedicamentoDosisDAO.postMedicamentoDosis(data, false);
                    } else if (command.equals(update)) {
                        int medicamento_dosis_sqlite_id = MedicamentoDosisDAO.getMedicamentoDosisSQLiteId(data.getInt("medicamento_dosis_pg_id"));
                        data.put("medicamento_dosis_sqlite_id", medicamento_dosis_sqlite_id);
                        MedicamentoDosisDAO.putMedicamentoDosis(data, false);
                    }
                    break;
                case "preparto":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        PrePartoDAO.postPreParto(data, false);
                    } else if (command.equals(update)) {
                        int preparto_sqlite_id = PrePartoDAO.getPrePartoSQLiteId(data.getInt("preparto_pg_id"));
                        data.put("preparto_sqlite_id", preparto_sqlite_id);
                        PrePartoDAO.putPreParto(data, false);
                    }
                    break;
                case "desecho_motivo":
                    // desecho_motivo inserts go in as received. desecho entries below translate
                    // desecho_motivo_pg_id, so a motivo must precede any desecho that uses it.
                    if (command.equals(insert)) {
                        DesechoMotivoDAO.postDesechoMotivo(data, false);
                    } else if (command.equals(update)) {
                        int desecho_motivo_sqlite_id = DesechoMotivoDAO.getDesechoMotivoSQLiteId(data.getInt("desecho_motivo_pg_id"));
                        data.put("desecho_motivo_sqlite_id", desecho_motivo_sqlite_id);
                        DesechoMotivoDAO.putDesechoMotivo(data, false);
                    }
                    break;
                case "desecho":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int desecho_motivo_sqlite_id = DesechoMotivoDAO.getDesechoMotivoSQLiteId(data.getInt("desecho_motivo_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("desecho_motivo_sqlite_id", desecho_motivo_sqlite_id);
                        DesechoDAO.postDesecho(data, false);
                    } else if (command.equals(update)) {
                        int desecho_sqlite_id = DesechoDAO.getDesechoSQLiteId(data.getInt("desecho_pg_id"));
                        data.put("desecho_sqlite_id", desecho_sqlite_id);
                        DesechoDAO.putDesecho(data, false);
                    }
                    break;
                case "medicamento_serie":
                    if (command.equals(insert)) {
                        int medicamento_sqlite_id = MedicamentoDAO.getMedicamentoSQLiteId(data.getInt("medicamento_pg_id"));
                        data.put("medicamento_sqlite_id", medicamento_sqlite_id);
                        MedicamentoSerieDAO.postMedicamentoSerie(data, false);
                    } else if (command.equals(update)) {
                        int medicamento_serie_sqlite_id = MedicamentoSerieDAO.getMedicamentoSerieSQLiteId(data.getInt("medicamento_serie_pg_id"));
                        data.put("medicamento_serie_sqlite_id", medicamento_serie_sqlite_id);
                        MedicamentoSerieDAO.putMedicamentoSerie(data, false);
                    }
                    break;
                case "tratamiento_via":
                    if (command.equals(insert)) {
                        // tratamiento_via passes data unchanged on both paths, with no local id
                        // added for updates.
                        TratamientoViaDAO.postTratamientoVia(data, false);
                    } else if (command.equals(update)) {
                        TratamientoViaDAO.putTratamientoVia(data, false);
                    }
                    break;
                case "parametro":
                    // Only UPDATE is handled for parametro. An INSERT for this table is ignored.
                    if (command.equals(update)) {
                        ParametroDAO.putParametro(data, false);
                        //En caso de haber cambiado algun parámetro referente a alguna variable relacionada
                        //con la reproducción, llamar nuevamente al método setearParámetros para evitar que la app
                        //se quede con un parámetro obsoleto.
                        ReproduccionHelper.setearParametros();
                    }
                    break;
                case "estimulacion":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int tratamiento_sqlite_id = TratamientoDAO.getTratamientoSQLiteId(data.getInt("tratamiento_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
                        EstimulacionDAO.postEstimulacion(data, false);
                    } else if (command.equals(update)) {
                        int estimulacion_sqlite_id = EstimulacionDAO.getEstimulacionSQLiteId(data.getInt("estimulacion_pg_id"));
                        data.put("estimulacion_sqlite_id", estimulacion_sqlite_id);
                        EstimulacionDAO.putEstimulacion(data, false);
                    }
                    break;
                case "ganado_observacion":
                    if (command.equals(insert)) {
                        // The observation insert links to the animal. The update resolves
                        // ganado_observacion_sqlite_id for the row to change.
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        GanadoObservacionDAO.postGanadoObservacion(data, false);
                    } else if (command.equals(update)) {
                        int ganado_observacion_sqlite_id = GanadoObservacionDAO.getGanadoObservacionSQLiteId(data.getInt("ganado_observacion_pg_id"));
                        data.put("ganado_observacion_sqlite_id", ganado_observacion_sqlite_id);
                        GanadoObservacionDAO.putGanadoObservacion(data, false);
                    }
                    break;
                case "baja_motivo_org":
                    if (command.equals(insert)) {
                        // baja_motivo_org inserts need no lookup. They are the start of the
                        // motivo, causa, baja chain that the two following tables depend on.
                        BajaMotivoOrgDAO.postBajaMotivoOrg(data, false);
                    } else if (command.equals(update)) {
                        int baja_motivo_org_sqlite_id = BajaMotivoOrgDAO.getBajaMotivoOrgSQLiteId(data.getInt("baja_motivo_org_pg_id"));
                        data.put("baja_motivo_org_sqlite_id", baja_motivo_org_sqlite_id);
                        BajaMotivoOrgDAO.putBajaMotivoOrg(data, false);
                    }
                    break;
                case "baja_causa_org":
                    if (command.equals(insert)) {
                        // Causas refer to a baja_motivo_org, and baja_org rows refer to a causa.
                        // Entries must therefore be applied in the order motivo, then causa, then
                        // baja.
                        int baja_motivo_org_sqlite_id = BajaMotivoOrgDAO.getBajaMotivoOrgSQLiteId(data.getInt("baja_motivo_org_pg_id"));
                        data.put("baja_motivo_org_sqlite_id", baja_motivo_org_sqlite_id);
                        BajaCausaOrgDAO.postBajaCausaOrg(data, false);
                    } else if (command.equals(update)) {
                        int baja_causa_org_sqlite_id = BajaCausaOrgDAO.getBajaCausaOrgSQLiteId(data.getInt("baja_causa_org_pg_id"));
                        data.put("baja_causa_org_sqlite_id", baja_causa_org_sqlite_id);
                        BajaCausaOrgDAO.putBajaCausaOrg(data, false);
                    }
                    break;
                case "baja_org":
                    if (command.equals(insert)) {
                        int ganado_sqlite_id = GanadoDAO.getGanadoSQLiteId(data.getInt("ganado_pg_id"));
                        int baja_causa_org_sqlite_id = BajaCausaOrgDAO.getBajaCausaOrgSQLiteId(data.getInt("baja_causa_org_pg_id"));
                        data.put("ganado_sqlite_id", ganado_sqlite_id);
                        data.put("baja_causa_org_sqlite_id", baja_causa_org_sqlite_id);
                        BajaOrgDAO.postBajaOrg(data, false);
                    } else if (command.equals(update)) {
                        int baja_org_sqlite_id = BajaOrgDAO.getBajaOrgSQLiteId(data.getInt("baja_org_pg_id"));
                        data.put("baja_org_sqlite_id", baja_org_sqlite_id);
                        BajaOrgDAO.putBajaOrg(data, false);
                    }
                    break;
            }

            /**
             * En cada iteración, se mantiene el id de mayor valor para luego reemplazarlo
             * en la tabla de cambios.
             */
            int change_id = array.getJSONObject(i).getInt("change_id");
            // Each entry's id is posted as it is handled. If a later entry throws, the ids of
            // entries already applied stay in the change table, and the cleanup after the loop
            // never runs.
            ServerSyncDAO.postChange(change_id);
            // The comparison is strictly greater-than, so an id equal to the current maximum
            // changes nothing.
            if (change_id > maxChangeId)
                maxChangeId = change_id;

            // Progress is sent on every hundredth entry, starting with entry 0. Example: 250
            // entries send 0 at i=0, 40 at i=100 and 80 at i=200, and the cast truncates any
            // fraction. A null handler skips reporting entirely.
            if (handlerProcessSync != null && i % 100 == 0)
                handlerProcessSync.obtainMessage(PROGRESS_UPDATE, (int)(((double)i / (double)array.length()) * 100)).sendToTarget();
        }

        //Una vez procesados todos los cambios recibidos, limpiar la table changes y ingresar el nuevo id máximo.
        ServerSyncDAO.deleteChanges();
        // After the clear, only the highest id seen is posted back. For an empty array, this is
        // the value getMaxChange returned at the start.
        ServerSyncDAO.postChange(maxChangeId);
    }

    /**
     * ---------------------------------------------------------------------------------------
     * SINCRONIZACION SERVIDOR - CLIENTE - ESTIMACIÓN
     * ---------------------------------------------------------------------------------------
     */
    public static int getEstimatedSyncs(String usuario, String clave) throws JSONException, IOException, WebServiceException {

        // Reads the same local change record as processSyncFromServer, so the estimate is made
        // against what a sync started now would send.
        JSONObject jsonChanges = ServerSyncDAO.getChanges();

        JSONObject params = new JSONObject();
        // The payload matches the sync request except for the service name.
        params.put("service", "getEstimatedSyncs");
        params.put("usuario", usuario);
        params.put("clave", clave);
        params.put("jsonChanges", jsonChanges);
        params.put("version_name", App.VERSION_NAME);

        // null is passed for the handler, so this request reports no progress. Nothing from the
        // response is written locally.
        JSONObject response = ConnectionService.postRequest("ServerSync", params, null);
        System.out.println("Estimated Syncs: " + response.getInt("estimated_syncs"));
        // estimated_syncs is read a second time for the return value. A missing or non-numeric key
        // throws JSONException at the log line, before any value is returned.
        return response.getInt("estimated_syncs");
    }

}
