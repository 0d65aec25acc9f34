/*
 * Pushes locally queued changes to the server one at a time and then writes the server's results
 * back into the local SQLite tables. For each queue entry it looks up the changed row through the
 * DAO for that entry's table, sends the row with the credentials, and records any server change
 * id. On an insert it stores the server-assigned id on the local row, and then it deletes the
 * entry and repeats. The queue head and the per-table DAOs are the only shared state, so each
 * entry must be fully handled before the next is read.
 */
package cl.velvetor.velvetor.service;

import android.os.Handler;

import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.AltaMuertoDAO;
import cl.velvetor.velvetor.sqlite.AparicionDAO;
import cl.velvetor.velvetor.sqlite.BajaCausaOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaMotivoOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaOrgDAO;
import cl.velvetor.velvetor.sqlite.BastoneoDAO;
import cl.velvetor.velvetor.sqlite.BastoneoGanadoDAO;
import cl.velvetor.velvetor.sqlite.BusquedaDAO;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;
import cl.velvetor.velvetor.sqlite.CambioDiioDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DesechoDAO;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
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
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.sqlite.ServerSyncDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoMedicamentoDAO;
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSyncService {
	/**
	 * Compared case-sensitively with the reply's "command" value in updatePgId, so "insert" in
	 * lower case would match neither branch.
	 */
	private static final String insert = "INSERT";
	private static final String update = "UPDATE";
	
	/**
	 * Sends the queue one entry per round trip, using recursion in place of a loop: each call
	 * handles the current head and then calls itself. The call ends when the head has no
	 * change_queue_sqlite_id. Every processed entry adds one stack frame until the queue is empty.
	 * Any exception from the DAOs or the connection stops the run and leaves the current entry in
	 * the queue.
	 */
	public static void processSyncFromClient(String usuario, String clave, Handler handler)
			throws JSONException, IOException, WebServiceException {
		JSONObject jsonChangeQueue = ClientSyncDAO.getChangeQueue();
		// optInt returns 0 when the key is missing or not numeric, so an empty queue, whose head
		// object has no id, ends the recursion here.
		if (jsonChangeQueue.optInt("change_queue_sqlite_id") != 0) {
			JSONObject jsonData = getDataFromChangeQueue(jsonChangeQueue);
			// The queue entry itself becomes the request body: the row data, service name and
			// credentials are added to it, so its own fields such as table_name go along too.
			jsonChangeQueue.put("data", jsonData);
			jsonChangeQueue.put("service", "processSyncFromClient");
			jsonChangeQueue.put("usuario", usuario);
			jsonChangeQueue.put("clave", clave);
			// The handler is only passed through to ConnectionService.postRequest; this class
			// never uses it itself.
			JSONObject response = ConnectionService.postRequest("ClientSync", jsonChangeQueue, handler);
			System.out.println(response);
			// A change_id of 0, or none at all, means the reply carries no server change to
			// record, so ServerSyncDAO is called only for a positive or negative id.
			if (response.optInt("change_id") != 0) {
				ServerSyncDAO.postChange(response.optInt("change_id"));
			}
			// Reads "command", "table_name" and "data" from the server reply, not from the
			// request, so the server must echo them back for local ids to be updated.
			updatePgId(response);
			// The entry to delete is found by the id the reply returns, not by the id read
			// locally. The reply must therefore echo change_queue_sqlite_id for the head to
			// advance; otherwise the next call reads the same entry again.
			ClientSyncDAO.deleteChangeQueue(response.optInt("change_queue_sqlite_id"));
			// Recursing only after the delete means the next call sees the next queue entry.
			processSyncFromClient(usuario, clave, handler);
		}
	}
	
	/**
	 * Maps a queue entry to the current contents of the changed local row, chosen by table_name
	 * and table_sqlite_id. A table name with no case returns the empty object created below, so
	 * the server then receives empty "data".
	 */
	private static JSONObject getDataFromChangeQueue(JSONObject json)
			throws JSONException {
		JSONObject jsonToSync = new JSONObject();

		// A missing table_sqlite_id becomes 0 here and is passed on to the DAO getter as is.
		int id = json.optInt("table_sqlite_id");

		// optString returns an empty string for a missing key, so the switch never receives null;
		// an empty name falls through every case.
		switch (json.optString("table_name")) {
		case "ganado":
			jsonToSync = GanadoDAO.getGanadoToSync(id);
			break;
		case "diio":
			jsonToSync = DiioDAO.getDiioToSync(id);
			break;
		case "aparicion":
			jsonToSync = AparicionDAO.getAparicionToSync(id);
			break;
		case "cambio_diio":
			jsonToSync = CambioDiioDAO.getCambioDiioToSync(id);
			break;
		case "parto":
			jsonToSync = PartoDAO.getPartoToSync(id);
			break;
		case "collar":
			jsonToSync = CollarDAO.getCollarToSync(id);
			break;
		case "alta":
			jsonToSync = AltaDAO.getAltaToSync(id);
			break;
		case "alta_muerto":
			jsonToSync = AltaMuertoDAO.getAltaMuertoToSync(id);
			break;
		case "traslado":
			jsonToSync = TrasladoDAO.getTrasladoToSync(id);
			break;
		case "traslado_ganado":
			jsonToSync = TrasladoGanadoDAO.getTrasladoGanadoToSync(id);
			break;
		// The completar_traslado, completar_venta and completar_inventario entries reuse the
		// getter of their base table, so they send the same row shape as a plain traslado, venta
		// or inventario entry; only the table_name differs.
		case "completar_traslado":
			jsonToSync = TrasladoDAO.getTrasladoToSync(id);
			break;
		case "venta":
			jsonToSync = VentaDAO.getVentaToSync(id);
			break;
		case "venta_ganado":
			jsonToSync = VentaGanadoDAO.getVentaGanadoToSync(id);
			break;
		case "completar_venta":
			jsonToSync = VentaDAO.getVentaToSync(id);
			break;
		case "inventario":
			jsonToSync = InventarioDAO.getInventarioToSync(id);
			break;
		case "inventario_ganado":
			jsonToSync = InventarioGanadoDAO.getInventarioGanadoToSync(id);
			break;
		case "inventario_ganado_perdido":
			jsonToSync = InventarioGanadoPerdidoDAO
					.getInventarioGanadoPerdidoToSync(id);
			break;
		case "completar_inventario":
			jsonToSync = InventarioDAO.getInventarioToSync(id);
			break;
		case "bastoneo":
			jsonToSync = BastoneoDAO.getBastoneoToSync(id);
			break;
		case "bastoneo_ganado":
			jsonToSync = BastoneoGanadoDAO.getBastoneoGanadoToSync(id);
			break;
		case "medicamento":
			jsonToSync = MedicamentoDAO.getMedicamentoToSync(id);
			break;
		case "tratamiento":
			jsonToSync = TratamientoDAO.getTratamientoToSync(id);
			break;
		case "tratamiento_medicamento":
			jsonToSync = TratamientoMedicamentoDAO
					.getTratamientoMedicamentoToSync(id);
			break;
		case "busqueda":
			jsonToSync = BusquedaDAO.getBusquedaToSync(id);
			break;
		case "busqueda_ganado":
			jsonToSync = BusquedaGanadoDAO.getBusquedaGanadoToSync(id);
			break;
		case "pesaje":
			jsonToSync = PesajeDAO.getPesajeToSync(id);
			break;
		case "ecografia":
			jsonToSync = EcografiaDAO.getEcografiaToSync(id);
			break;
		case "inseminacion_semen":
			jsonToSync = InseminacionSemenDAO.getInseminacionSemenToSync(id);
			break;
		case "inseminacion_inseminador":
			jsonToSync = InseminacionInseminadorDAO
					.getInseminacionInseminadorToSync(id);
			break;
		case "inseminacion":
			jsonToSync = InseminacionDAO.getInseminacionToSync(id);
			break;
		case "secado":
			jsonToSync = SecadoDAO.getSecadoToSync(id);
			break;
		case "revision_post_parto":
			jsonToSync = RevisionDAO.getRevisionToSync(id);
			break;
		case "tratamiento_diagnostico":
			jsonToSync = TratamientoDiagnosticoDAO
					.getTratamientoDiagnosticoToSync(id);
			break;
		case "medicamento_dosis":
			jsonToSync = MedicamentoDosisDAO.getMedicamentoDosisToSync(id);
			break;
		case "preparto":
			jsonToSync = PrePartoDAO.getPrePartoToSync(id);
			break;
		case "desecho_motivo":
			jsonToSync = DesechoMotivoDAO.getDesechoMotivoToSync(id);
			break;
		case "desecho":
			jsonToSync = DesechoDAO.getDesechoToSync(id);
			break;
		case "medicamento_serie":
			jsonToSync = MedicamentoSerieDAO.getMedicamentoSerieToSync(id);
			break;
		// The only case that ignores the row id: it sends the whole result of
		// ParametroDAO.getParametros rather than one row.
		case "parametro":
			jsonToSync = ParametroDAO.getParametros();
			break;
		case "estimulacion":
			jsonToSync = EstimulacionDAO.getEstimulacionToSync(id);
			break;
		case "ganado_observacion":
			jsonToSync = GanadoObservacionDAO.getGanadoObservacionToSync(id);
			break;
		case "baja_motivo_org":
			jsonToSync = BajaMotivoOrgDAO.getBajaMotivoOrgToSync(id);
			break;
		case "baja_causa_org":
			jsonToSync = BajaCausaOrgDAO.getBajaCausaOrgToSync(id);
			break;
		case "baja_org":
			jsonToSync = BajaOrgDAO.getBajaOrgToSync(id);
			break;
		}
		// Returns either the DAO's object or the empty default, so the caller always has a value
		// to store under "data".
		return jsonToSync;
	}
	
	/**
	 * Writes the server's ids back into local rows after a successful sync. On an INSERT it first
	 * maps the table name to an index, then calls that table's putPgId with the reply's data. On
	 * an UPDATE only busqueda_ganado is handled. Any other command does nothing.
	 */
	private static void updatePgId(JSONObject jsonSynced) throws JSONException {
		// -1 matches no case in the second switch, so an insert for a table without an index
		// writes nothing back. Among the table names the queue can send, collar, busqueda,
		// parametro and the completar_ entries get no index.
		int putIndex = -1;

		String command = jsonSynced.optString("command");
		
		// The command string comes from the server reply; a missing command is an empty string and
		// matches neither branch.
		if (command.equals(insert)) {
			// optJSONObject gives null when "data" is absent or not an object, and that null is
			// passed to putPgId unchanged.
			JSONObject data = jsonSynced.optJSONObject("data");
			switch (jsonSynced.optString("table_name")) {
			case "ganado":
				putIndex = 0;
				break;
			case "diio":
				putIndex = 1;
				break;
			case "aparicion":
				putIndex = 2;
				break;
			case "cambio_diio":
				putIndex = 3;
				break;
			case "parto":
				putIndex = 4;
				break;
			case "alta":
				putIndex = 5;
				break;
			case "alta_muerto":
				putIndex = 6;
				break;
			case "traslado":
				putIndex = 7;
				break;
			case "traslado_ganado":
				putIndex = 8;
				break;
			case "venta":
				putIndex = 9;
				break;
			case "venta_ganado":
				putIndex = 10;
				break;
			case "inventario":
				putIndex = 11;
				break;
			case "inventario_ganado":
				putIndex = 12;
				break;
			case "inventario_ganado_perdido":
				putIndex = 13;
				break;
			case "bastoneo":
				putIndex = 14;
				break;
			case "bastoneo_ganado":
				putIndex = 15;
				break;
			case "medicamento":
				putIndex = 16;
				break;
			case "tratamiento":
				putIndex = 17;
				break;
			case "tratamiento_medicamento":
				putIndex = 18;
				break;
			case "busqueda_ganado":
				putIndex = 19;
				break;
			case "pesaje":
				putIndex = 20;
				break;
			case "ecografia":
				putIndex = 21;
				break;
			case "inseminacion_semen":
				putIndex = 22;
				break;
			case "inseminacion_inseminador":
				putIndex = 23;
				break;
			case "inseminacion":
				putIndex = 24;
				break;
			case "secado":
				putIndex = 25;
				break;
			case "revision_post_parto":
				putIndex = 26;
				break;
			case "tratamiento_diagnostico":
				putIndex = 27;
				break;
			case "medicamento_dosis":
				putIndex = 28;
				break;
			case "preparto":
				putIndex = 29;
				break;
			case "desecho_motivo":
				putIndex = 30;
				break;
			case "desecho":
				putIndex = 31;
				break;
			case "medicamento_serie":
				putIndex = 32;
				break;
			case "estimulacion":
				putIndex = 33;
				break;
			case "ganado_observacion":
				putIndex = 34;
				break;
			case "baja_motivo_org":
				putIndex = 35;
				break;
			case "baja_causa_org":
				putIndex = 36;
				break;
			case "baja_org":
				putIndex = 37;
				break;
			}
			// Index-to-DAO table: each index set above must match the case here, for example
			// "pesaje" sets 20 and 20 calls PesajeDAO.putPgId. A new table needs an entry in both
			// switches.
			switch (putIndex) {
			case 0:
				GanadoDAO.putPgId(data);
				break;
			case 1:
				DiioDAO.putDiioPgId(data);
				break;
			case 2:
				AparicionDAO.putPgId(data);
				break;
			case 3:
				CambioDiioDAO.putPgId(data);
				break;
			case 4:
				PartoDAO.putPgId(data);
				break;
			case 5:
				AltaDAO.putPgId(data);
				break;
			case 6:
				AltaMuertoDAO.putPgId(data);
				break;
			case 7:
				TrasladoDAO.putPgId(data);
				break;
			case 8:
				TrasladoGanadoDAO.putPgId(data);
				break;
			case 9:
				VentaDAO.putPgId(data);
				break;
			case 10:
				VentaGanadoDAO.putPgId(data);
				break;
			case 11:
				InventarioDAO.putPgId(data);
				break;
			case 12:
				InventarioGanadoDAO.putPgId(data);
				break;
			case 13:
				InventarioGanadoPerdidoDAO.putPgId(data);
				break;
			case 14:
				BastoneoDAO.putPgId(data);
				break;
			case 15:
				BastoneoGanadoDAO.putPgId(data);
				break;
			case 16:
				MedicamentoDAO.putPgId(data);
				break;
			case 17:
				TratamientoDAO.putPgId(data);
				break;
			case 18:
				TratamientoMedicamentoDAO.putPgId(data);
				break;
			case 19:
				BusquedaGanadoDAO.putPgId(data);
				break;
			case 20:
				PesajeDAO.putPgId(data);
				break;
			case 21:
				EcografiaDAO.putPgId(data);
				break;
			case 22:
				InseminacionSemenDAO.putPgId(data);
				break;
			case 23:
				InseminacionInseminadorDAO.putPgId(data);
				break;
			case 24:
				InseminacionDAO.putPgId(data);
				break;
			case 25:
				SecadoDAO.putPgId(data);
				break;
			case 26:
				RevisionDAO.putPgId(data);
				break;
			case 27:
				TratamientoDiagnosticoDAO.putPgId(data);
				break;
			case 28:
				MedicamentoDosisDAO.putPgId(data);
				break;
			case 29:
				PrePartoDAO.putPgId(data);
				break;
			case 30:
				DesechoMotivoDAO.putPgId(data);
				break;
			case 31:
				DesechoDAO.putPgId(data);
				break;
			case 32:
				MedicamentoSerieDAO.putPgId(data);
				break;
			case 33:
				EstimulacionDAO.putPgId(data);
				break;
			case 34:
				GanadoObservacionDAO.putPgId(data);
				break;
			case 35:
				BajaMotivoOrgDAO.putPgId(data);
				break;
			case 36:
				BajaCausaOrgDAO.putPgId(data);
				break;
			case 37:
				BajaOrgDAO.putPgId(data);
				break;
			}
		} else if (command.equals(update)) {
			JSONObject data = jsonSynced.optJSONObject("data");
			switch (jsonSynced.optString("table_name")) {
			case "busqueda_ganado":
				BusquedaGanadoDAO.putPgId(data);
				break;
			}
		}
	}
}
