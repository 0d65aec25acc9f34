/*
 * Stand-in for the app's web service (the App151 servlets that ConnectionService calls), which is
 * not here. A small NanoHTTPD server on 127.0.0.1 that answers every call from an in-memory Store
 * seeded from seed.json. Run from the project folder: `mvn -q compile exec:java
 * -Dexec.mainClass=cl.velvetor.ws.WebService -Dexec.classpathScope=compile -Dexec.args=8080`
 * (compile scope brings org.json from android-all) and point the app at it with
 * -Dvelvetor.ws=http://127.0.0.1:8080/App151/.
 */
package cl.velvetor.ws;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class WebService extends NanoHTTPD {

    /** The seed, read by path from the project folder (where mvn runs). */
    public static final String SEED = "stubs/cl/velvetor/ws/seed.json";

    private final Store store;

    /** Port 0 takes a free port; getListeningPort() tells which once started. */
    public WebService(int port) throws IOException {
        super("127.0.0.1", port);
        store = Store.load(SEED);
    }

    public static void main(String[] args) throws IOException {
        WebService ws = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        ws.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Web service stand-in: http://127.0.0.1:" + ws.getListeningPort() + "/App151/");
    }

    @Override
    public Response serve(IHTTPSession session) {
        JSONObject res;
        try {
            JSONObject req = new JSONObject();
            if (session.getMethod() == Method.POST) {
                // The app POSTs a JSON body in UTF-8 with its Content-Length.
                byte[] body = new byte[Integer.parseInt(session.getHeaders().get("content-length"))];
                new DataInputStream(session.getInputStream()).readFully(body);
                req = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } else {
                // GET: NanoHTTPD decodes the raw query string the app sends.
                for (Map.Entry<String, List<String>> p : session.getParameters().entrySet()) {
                    req.put(p.getKey(), p.getValue().get(0));
                }
            }
            String uri = session.getUri();
            synchronized (store) {
                res = store.call(uri.substring(uri.lastIndexOf('/') + 1), req);
            }
        } catch (Exception e) {
            res = Store.error("400", "Solicitud inválida: " + e.getMessage());
        }
        // Always HTTP 200; the outcome is in status_code. json_length is the body's byte length.
        byte[] bytes = res.toString().getBytes(StandardCharsets.UTF_8);
        Response r = newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
                new ByteArrayInputStream(bytes), bytes.length);
        r.addHeader("json_length", String.valueOf(bytes.length));
        return r;
    }

    @Override
    protected boolean useGzipWhenAccepted(Response r) {
        return false;
    }
}
