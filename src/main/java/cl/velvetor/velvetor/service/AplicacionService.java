/*
 * Builds request envelopes for the "Aplicacion" resource and returns the server's JSON reply as
 * is. Every method puts a "service" name and the usuario and clave credentials into a fresh
 * JSONObject, adds its own arguments, and hands the object to ConnectionService.getRequest. The
 * post and put variants nest the caller's object under "json" instead of merging its keys. The
 * methods are static and keep no state, so they can be called in any order.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AplicacionService {

	// Get /Aplicacion/(parametros)
	public static JSONObject getAplicaciones(String usuario, String clave)
			throws JSONException, IOException, WebServiceException {
		JSONObject json = new JSONObject();
		json.put("service", "getAplicaciones");
		json.put("usuario", usuario);
		json.put("clave", clave);
		JSONObject response = ConnectionService.getRequest("Aplicacion", json);
		return response;
	}
	
	// Get /Aplicacion/(parametros)
	public static JSONObject getAplicacionUsuario(String usuario, String clave, int aplicacion_id)
			throws JSONException, IOException, WebServiceException {
		JSONObject json = new JSONObject();
		json.put("service", "getAplicacionUsuario");
		json.put("usuario", usuario);
		json.put("clave", clave);
		// aplicacion_id goes in through put(String, int), so it travels as a JSON number, for
		// example 7 rather than "7".
		json.put("aplicacion_id", aplicacion_id);
		JSONObject response = ConnectionService.getRequest("Aplicacion", json);
		return response;
	}
	
	/**
	 * Wraps the caller's application-user object unchanged under the key "json", and no field
	 * inside it is checked here. The envelope then goes through getRequest just as the read
	 * methods' envelopes do.
	 */
	public static JSONObject postAplicacionUsuario(String usuario, String clave, JSONObject json)
			throws JSONException, IOException, WebServiceException {
		JSONObject outterJson = new JSONObject();
		outterJson.put("service", "postAplicacionUsuario");
		outterJson.put("usuario", usuario);
		outterJson.put("clave", clave);
		outterJson.put("json", json);
		JSONObject response = ConnectionService.getRequest("Aplicacion", outterJson);
		return response;
	}
	
	/**
	 * Same envelope shape as postAplicacionUsuario; only the "service" value differs, so the
	 * server tells the two operations apart by that value.
	 */
	public static JSONObject putAplicacionUsuario(String usuario, String clave, JSONObject json)
			throws JSONException, IOException, WebServiceException {
		JSONObject outterJson = new JSONObject();
		outterJson.put("service", "putAplicacionUsuario");
		outterJson.put("usuario", usuario);
		outterJson.put("clave", clave);
		outterJson.put("json", json);
		JSONObject response = ConnectionService.getRequest("Aplicacion", outterJson);
		return response;
	}
	
	// Get /Aplicacion/(parametros)
	public static JSONObject getUsuariosFaltantesPorAplicacion(String usuario, String clave, int aplicacion_id)
			throws JSONException, IOException, WebServiceException {
		JSONObject json = new JSONObject();
		json.put("service", "getUsuariosFaltantesPorAplicacion");
		json.put("usuario", usuario);
		json.put("clave", clave);
		json.put("aplicacion_id", aplicacion_id);
		JSONObject response = ConnectionService.getRequest("Aplicacion", json);
		return response;
	}
}
