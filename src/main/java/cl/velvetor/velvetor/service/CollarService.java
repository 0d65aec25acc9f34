/*
 * Wraps the "Collar" resource: each method builds an envelope holding a "service" name and the
 * usuario and clave credentials, adds either a fundo_id or the caller's collar object nested under
 * "json", and returns the server's reply unchanged. All three methods send through
 * ConnectionService.getRequest and keep no state.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CollarService {

	// Get /Collar/(parametros)
	public static JSONObject getCollares(String usuario, String clave, int fundo_id)
			throws JSONException, IOException, WebServiceException {
		JSONObject json = new JSONObject();
		json.put("service", "getCollares");
		json.put("usuario", usuario);
		json.put("clave", clave);
		// fundo_id is sent as a JSON number, so the server filters collars by that numeric id.
		json.put("fundo_id", fundo_id);
		JSONObject response = ConnectionService.getRequest("Collar", json);
		return response;
	}
	
	/**
	 * The caller's collar object is nested whole under "json" instead of having its keys merged
	 * into the envelope.
	 */
	public static JSONObject postCollar(String usuario, String clave, JSONObject json)
			throws JSONException, IOException, WebServiceException {
		JSONObject outterJson = new JSONObject();
		outterJson.put("service", "postCollar");
		outterJson.put("usuario", usuario);
		outterJson.put("clave", clave);
		outterJson.put("json", json);
		JSONObject response = ConnectionService.getRequest("Collar", outterJson);
		return response;
	}
	
	/**
	 * Same envelope as postCollar; only the "service" value tells the server to update rather than
	 * create.
	 */
	public static JSONObject putCollar(String usuario, String clave, JSONObject json)
			throws JSONException, IOException, WebServiceException {
		JSONObject outterJson = new JSONObject();
		outterJson.put("service", "putCollar");
		outterJson.put("usuario", usuario);
		outterJson.put("clave", clave);
		outterJson.put("json", json);
		JSONObject response = ConnectionService.getRequest("Collar", outterJson);
		return response;
	}
	
}
