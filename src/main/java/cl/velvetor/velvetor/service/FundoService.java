/*
 * Wraps the Fundo servlet's operations. Each method packs an operation name under "service", the
 * caller's usuario and clave, and either a fundo_id or a nested JSON object under "json", then
 * sends it with ConnectionService.getRequest. Every call, including the post and put variants,
 * goes out as query-string parameters, so nested objects and credentials travel URL-encoded in the
 * URL. The returned response has already passed the status_code 200 check; failures surface as
 * IOException, JSONException or WebServiceException.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FundoService {

    public static JSONObject getFundos(String usuario, String clave) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "getFundos");
        json.put("usuario", usuario);
        json.put("clave", clave);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    /**
     * innerJson is serialized to text and URL-encoded as the json parameter, not sent as a request
     * body.
     */
    public static JSONObject postFundo(String usuario, String clave, JSONObject innerJson) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "postFundo");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJson);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    public static JSONObject putFundo(String usuario, String clave, JSONObject innerJson) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "putFundo");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJson);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    /**
     * fundo_id is sent as its decimal text; for example, 7 becomes fundo_id=7.
     */
    public static JSONObject getFundoUsuario(String usuario, String clave, int fundo_id) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "getFundoUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("fundo_id", fundo_id);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    public static JSONObject postFundoUsuario(String usuario, String clave, JSONObject innerJson) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "postFundoUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJson);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    public static JSONObject putFundoUsuario(String usuario, String clave, JSONObject innerJson) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "putFundoUsuario");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("json", innerJson);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

    /**
     * Same shape as getFundoUsuario, differing only in the operation name.
     */
    public static JSONObject getUsuariosFaltantesPorFundo(String usuario, String clave, int fundo_id) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        json.put("service", "getUsuariosFaltantesPorFundo");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("fundo_id", fundo_id);
        JSONObject response = ConnectionService.getRequest(ConnectionService.fundoServlet, json);
        return response;
    }

}
