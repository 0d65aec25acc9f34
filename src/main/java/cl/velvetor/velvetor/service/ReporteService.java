/*
 * Asks the Reporte servlet, through ConnectionService.getRequest, to run enviarBastoneo for one
 * bastoneo_id and address correo, passing the caller's credentials.
 */
package cl.velvetor.velvetor.service;

import cl.velvetor.velvetor.WebServiceException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReporteService {

    public static JSONObject enviarBastoneo(String usuario, String clave, String correo, int bastoneo_id) throws JSONException, IOException, WebServiceException {
        JSONObject json = new JSONObject();
        // The operation name goes under key "s" here, whereas the other service classes in this
        // package use "service".
        json.put("s", "enviarBastoneo");
        json.put("usuario", usuario);
        json.put("clave", clave);
        json.put("correo", correo);
        json.put("bastoneo_id", bastoneo_id);
        JSONObject response = ConnectionService.getRequest(ConnectionService.reporteServlet, json);
        return response;
    }

}
