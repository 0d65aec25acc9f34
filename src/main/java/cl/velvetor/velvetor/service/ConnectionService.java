/*
 * Sends requests to a JSON web service at a base URL and returns the parsed reply. getRequest
 * turns a flat JSONObject into a URL-encoded query string appended to base URL plus servlet name.
 * postRequest writes a JSONObject as the request body and can report download progress to an
 * Android Handler. Both read the whole body as text, parse it as JSON, and accept it only when its
 * "status_code" field is 200; otherwise they throw WebServiceException with the reply's "message".
 * Every IOException they catch is replaced by one carrying the fixed timeout text.
 */
package cl.velvetor.velvetor.service;

import android.os.Handler;

import cl.velvetor.velvetor.WebServiceException;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionService {

    public static final String aplicacionServlet = "Aplicacion";
    public static final String fundoServlet = "Fundo";
    public static final String usuariosServlet = "Usuarios";
    public static final String collarServlet = "Collar";
    public static final String busquedaServlet = "Busqueda";
    public static final String reporteServlet = "Reporte";

    public static final String serverSyncServlet = "ServerSync";
    public static final String clientSyncServlet = "ClientSync";

    /**
     * Base URL for all requests, read from the velvetor.ws system property with a default; servlet
     * names are appended directly, so it must end with a slash.
     */
    private static final String wsUrl = System.getProperty("velvetor.ws", "http://service.example:8080/App151/");

    /**
     * Message code (what) posted to postRequest's handler; obj carries the percent as an Integer.
     */
    public static final int DOWNLOAD_PROGRESS = 101;
    /**
     * Text of the IOException that both request methods rethrow for any I/O failure, whatever its
     * cause.
     */
    public static final String timeout = "No se puede establecer una conexión con el servidor";

    /**
     * Precondition: jsonParams has at least one key, since org.json's names() returns null for an
     * empty object and the loop calls length() on it. Values are encoded in place, so after the
     * call the caller's object holds URL-encoded strings. A nested object such as "json" is sent
     * as its JSON text, encoded.
     */
    public static JSONObject getRequest(String servlet, JSONObject jsonParams) throws IOException, JSONException, WebServiceException {
        try {
            HttpURLConnection con = null;
            String params = "";
            // Example: {service:getUsuario, usuario:"a b"} yields ?service=getUsuario&usuario=a+b,
            // with keys in whatever order names() gives.
            for(int i = 0; i < jsonParams.names().length(); i++){
                if(i == 0){
                    params += "?";
                } else{
                    params += "&";
                }
                jsonParams.put(jsonParams.names().getString(i), URLEncoder.encode(jsonParams.get(jsonParams.names().getString(i)).toString(), "UTF-8") ); // Codificación de parámetros
                params += jsonParams.names().getString(i) + "=" + jsonParams.get(jsonParams.names().getString(i));
            }
            
            String url = wsUrl + servlet + params;

            URL obj = new URL(url);
            con = (HttpURLConnection) obj.openConnection();
            // The connection must open within 2 s and each read may wait at most 7 s; either
            // expiry surfaces as an IOException and so as the timeout message.
            con.setConnectTimeout(2000);
            con.setReadTimeout(7000);

            con.setRequestProperty("Content-Type", "application/json");

            StringBuilder sb= new StringBuilder();
            BufferedReader rd = null;
            JSONObject jsonResponse;
            try {
                // getInputStream also throws for HTTP error statuses, so those end in the catch
                // below rather than at the status_code check.
                rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                String line = null;
                // readLine drops line breaks; raw newlines can only sit between JSON tokens, so
                // joining the lines keeps the document parseable.
                while((line = rd.readLine()) != null) {
                    sb.append(line);
                }

                jsonResponse = new JSONObject(sb.toString());
            } finally {
                if(rd != null){
                    rd.close();
                }

                con.disconnect();
            }

            // status_code is read as a string and then parsed; a missing field throws
            // JSONException and a non-numeric one throws NumberFormatException.
            if(Integer.parseInt(jsonResponse.getString("status_code")) != 200){
                System.out.println("getRequest() STATUS_CODE: " + jsonResponse.getString("status_code"));
                System.out.println("getRequest() MESSAGE: " + jsonResponse.optString("message"));
                throw new WebServiceException(jsonResponse.optString("message"));
            } else{
                System.out.println("getRequest() OK");
            }

            return jsonResponse;
        } catch (IOException e) {
            System.out.println("getRequest() IOException TIMEOUT");
            e.printStackTrace();
            throw new IOException(timeout);
        }

    }

    /**
     * Unlike getRequest, only a connect timeout is set here, so reading has no limit.
     * handlerDownload may be null to skip progress reports.
     */
    public static JSONObject postRequest(String servlet, final JSONObject data, final Handler handlerDownload) throws IOException, JSONException, WebServiceException {
        try {
            URL url = new URL(wsUrl+servlet);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setConnectTimeout(2000); // 2 seg
            con.setRequestProperty("Content-Type", "application/json");

            con.setDoOutput(true);
            con.setDoInput(true);

            BufferedReader rd = null;
            JSONObject jsonResponse;
            try {
                // The body must be written and the stream closed before the response header is
                // read, because reading headers sends the request.
                OutputStream os = con.getOutputStream();
                try {
                    os.write(data.toString().getBytes("UTF-8"));
                } finally {
                    os.close();
                }

                // Tamaño esperado de la respuesta, usado para calcular el progreso de descarga
                String str_json_length = con.getHeaderField("json_length");
                // Defaults to 1 when the server sends no json_length header, so the reported
                // percent then equals bytes read times 100.
                int json_length = 1;
                if(null != str_json_length){
                    json_length = Integer.parseInt(str_json_length);
                }

                final int finalJson_length = json_length;
                StringBuilder builder= new StringBuilder();
                // Counts raw bytes passing through the array read, before UTF-8 decoding. Example:
                // with json_length 2000 and 500 bytes read so far, it posts 25; the int cast
                // truncates toward zero.
                rd = new BufferedReader(new InputStreamReader(new FilterInputStream(con.getInputStream()) {
                    int downloaded = 0;
                    @Override
                    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
                        int count = super.read(buffer, byteOffset, byteCount);
                        if(null != handlerDownload && count > 0){
                            downloaded+=count;
                            handlerDownload.obtainMessage(DOWNLOAD_PROGRESS, (int) ((((double) downloaded / (double) finalJson_length)) * (double) 100) ).sendToTarget();
                        }
                        return count;
                    }
                }, "UTF-8"));

                String line = null;
                while((line = rd.readLine()) != null) {
                    builder.append(line);
                }

                jsonResponse = new JSONObject(builder.toString());
            } finally {
                if(rd != null){
                    rd.close();
                }
                con.disconnect();
            }

            // Same status_code rule as getRequest.
            if(Integer.parseInt(jsonResponse.getString("status_code")) != 200){
                System.out.println("postRequest() STATUS_CODE: " + jsonResponse.getString("status_code"));
                System.out.println("postRequest() MESSAGE: " + jsonResponse.optString("message"));
                throw new WebServiceException(jsonResponse.optString("message"));
            } else{
                System.out.println("postRequest() OK");
            }
            return jsonResponse;

        } catch (IOException e) {
            System.out.println("postRequest() IOException TIMEOUT");
            e.printStackTrace();
            throw new IOException(timeout);
        }
    } 

}
