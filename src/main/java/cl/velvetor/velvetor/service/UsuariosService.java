/*
 * Wraps the Usuarios servlet's operations. Each method builds a JSONObject with the operation name
 * under "service" and the caller's usuario, usually with clave and sometimes a nested object under
 * "json", and sends it through ConnectionService.getRequest as URL query parameters. Each method
 * returns the parsed reply only after the connection layer has checked that its status_code is
 * 200, so callers see failures as exceptions rather than as error replies.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuariosService {

    public static JSONObject getUsuario(String usuario, String clave) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "getUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

    /**
     * The only call here without clave; it sends just the user name.
     */
    public static JSONObject validarRegistroUsuario(String usuario) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "validarRegistroUsuario");
        json.put("usuario", usuario);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

    /**
     * Sends the new account's usuario and clave in the query string.
     */
    public static JSONObject registrarUsuario(String usuario, String clave) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "registrarUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

    public static JSONObject getUsuarios(String usuario, String clave) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "getUsuarios");
        json.put("usuario", usuario);
        json.put("clave", clave);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

    /**
     * innerJSON is serialized to text and URL-encoded as the json parameter; putUsuario differs
     * only in the operation name.
     */
    public static JSONObject postUsuario(String usuario, String clave, JSONObject innerJSON) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "postUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJSON);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

    public static JSONObject putUsuario(String usuario, String clave, JSONObject innerJSON) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "putUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJSON);
        JSONObject response = ConnectionService.getRequest(ConnectionService.usuariosServlet, json);
        return response;
    }

}
