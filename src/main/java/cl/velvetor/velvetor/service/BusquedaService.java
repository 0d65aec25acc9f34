/*
 * Asks the "Busqueda" resource to generate searches for one fundo and returns the server's reply
 * unchanged. It sends the credentials, fundo_id, the caller's search-type array and a search name
 * in one envelope.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaService {
	// Get /Busqueda/(parametros)
	public static JSONObject generarBusquedas(String usuario, String clave, int fundo_id, JSONArray arrayBusquedas, String nombre_busqueda) 
			throws JSONException, IOException, WebServiceException {
		JSONObject json = new JSONObject();
		
		json.put("service", "generarBusquedas");
		json.put("usuario", usuario);
		json.put("clave", clave);
		json.put("fundo_id", fundo_id);
		// The array is sent under "tipoBusquedas", not under the parameter's name, so the server
		// reads it from that key.
		json.put("tipoBusquedas", arrayBusquedas);
		json.put("nombre_busqueda", nombre_busqueda);
		JSONObject response = ConnectionService.getRequest("Busqueda", json);
		return response;
	}
}
