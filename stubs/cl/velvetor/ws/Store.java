/*
 * Stand-in for the app's web service: its data and its calls. Every table is kept
 * in memory in server-id form (<table>_pg_id) with one id counter per table, and every write is
 * appended to one change log that ServerSync hands out in order. One organisation, seeded at start
 * from seed.json. Not thread-safe: WebService calls it under a lock.
 */
package cl.velvetor.ws;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class Store {

    /** Each table and its columns besides <table>_pg_id, as the app's DAOs read them. */
    private static final String[][] TABLES = {
            {"usuario", "isactive usuario clave nombre correo rol"},
            {"aplicacion", "isactive name"},
            {"aplicacion_usuario", "isactive aplicacion_pg_id usuario_pg_id"},
            {"fundo", "isactive name"},
            {"fundo_usuario", "isactive fundo_pg_id usuario_pg_id"},
            {"raza", "name"},
            {"tipo_parto", "name"},
            {"subtipo_parto", "name"},
            {"tratamiento_via", "isactive name"},
            {"parametro", "dias_secado dias_revision dias_preparto dias_gestacion dias_estimulacion dias_calostro"},
            {"collar", "isactive name fundo_pg_id disponible"},
            {"diio", "isactive diio eid"},
            {"ganado", "isactive created fecha_nacimiento tipo_ganado diio_pg_id fundo_pg_id raza_pg_id estado_reproductivo estado_leche"},
            {"aparicion", "created ganado_pg_id diio_pg_id fundo_pg_id"},
            {"cambio_diio", "created ganado_pg_id diio_nuevo_pg_id diio_anterior_pg_id fundo_pg_id fecha_cambio_diio"},
            {"parto", "isactive created estado sexo collar_pg_id tipo_parto_pg_id subtipo_parto_pg_id fundo_pg_id ganado_pg_id fecha_parto"},
            {"alta", "isactive created ganado_pg_id diio_pg_id fundo_pg_id parto_pg_id"},
            {"alta_muerto", "created fundo_pg_id parto_pg_id"},
            {"traslado", "created fundo_origen_pg_id fundo_destino_pg_id descripcion estado guia fecha_traslado"},
            {"traslado_ganado", "isactive mangada ganado_pg_id traslado_pg_id"},
            {"venta", "created fundo_pg_id descripcion estado guia fecha_venta"},
            {"venta_ganado", "isactive mangada ganado_pg_id venta_pg_id pesaje_pg_id"},
            {"inventario", "created fundo_pg_id estado"},
            {"inventario_ganado", "isactive mangada ganado_pg_id inventario_pg_id"},
            {"inventario_ganado_perdido", "isactive ganado_pg_id inventario_pg_id"},
            {"bastoneo", "isactive created fundo_pg_id descripcion"},
            {"bastoneo_ganado", "isactive mangada ganado_pg_id bastoneo_pg_id descripcion"},
            {"medicamento", "isactive created name resguardo_leche resguardo_carne registro_sag repetir repetir_cada repetir_unidad"},
            {"tratamiento_diagnostico", "isactive name"},
            {"tratamiento", "created ganado_pg_id fundo_pg_id estado descripcion fecha_tratamiento tratamiento_diagnostico_pg_id"},
            {"medicamento_dosis", "isactive medicamento_pg_id name"},
            {"medicamento_serie", "isactive name fecha_vencimiento medicamento_pg_id"},
            {"tratamiento_medicamento", "isactive created tratamiento_pg_id medicamento_pg_id fecha_aplicacion medicamento_dosis_pg_id medicamento_serie_pg_id tratamiento_via_pg_id"},
            {"busqueda", "created descripcion estado"},
            {"busqueda_ganado", "isactive updated ganado_pg_id busqueda_pg_id encontrado descripcion ingreso"},
            {"pesaje", "isactive created ganado_pg_id fundo_pg_id peso descripcion"},
            {"inseminacion_semen", "isactive name"},
            {"inseminacion_inseminador", "isactive name"},
            {"inseminacion", "isactive created fundo_pg_id ganado_pg_id inseminacion_semen_pg_id inseminacion_inseminador_pg_id fecha_creado"},
            {"ecografia", "isactive created fundo_pg_id ganado_pg_id estado dias_prenez descripcion inseminacion_pg_id"},
            {"secado", "isactive created fecha_secado fundo_pg_id ganado_pg_id tratamiento_pg_id descripcion"},
            {"revision_post_parto", "isactive created fecha_revision estado fundo_pg_id ganado_pg_id tratamiento_pg_id descripcion"},
            {"preparto", "isactive created fecha_preparto fundo_pg_id ganado_pg_id"},
            {"estimulacion", "isactive created fecha_estimulacion fundo_pg_id ganado_pg_id tratamiento_pg_id descripcion"},
            {"ganado_observacion", "isactive created fecha_observacion observacion ganado_pg_id"},
            {"desecho_motivo", "isactive name"},
            {"desecho", "isactive created ganado_pg_id desecho_motivo_pg_id"},
            {"baja_motivo_org", "isactive name"},
            {"baja_causa_org", "isactive name baja_motivo_org_pg_id"},
            {"baja_org", "isactive created ganado_pg_id fundo_pg_id baja_causa_org_pg_id fecha_baja"},
    };
    /** Written only by the server: a device's push to them is acknowledged and ignored. */
    private static final List<String> SERVER_ONLY = Arrays.asList("usuario", "aplicacion",
            "aplicacion_usuario", "fundo", "fundo_usuario", "raza", "tipo_parto", "subtipo_parto", "tratamiento_via");
    /** Kept but never sent to devices: ServerSync has no case for them. */
    private static final List<String> NOT_SENT = Arrays.asList("bastoneo", "bastoneo_ganado");
    /** Integer columns that are not ids (ids end in _pg_id). */
    private static final List<String> INTS = Arrays.asList("mangada", "guia", "resguardo_leche",
            "resguardo_carne", "repetir", "repetir_cada", "dias_prenez", "ingreso", "peso");
    /** Dates the server fills in when a new row has none, and hands back to the device. */
    private static final String[] DATES = {"created", "fecha_creado", "fecha_preparto", "updated"};
    /** Which services each servlet answers. */
    private static final String[][] SERVLETS = {
            {"Usuarios", "getUsuario validarRegistroUsuario registrarUsuario getUsuarios postUsuario putUsuario"},
            {"Fundo", "getFundos postFundo putFundo getFundoUsuario postFundoUsuario putFundoUsuario getUsuariosFaltantesPorFundo"},
            {"Aplicacion", "getAplicaciones getAplicacionUsuario getUsuariosFaltantesPorAplicacion postAplicacionUsuario putAplicacionUsuario"},
            {"Collar", "getCollares postCollar putCollar"},
            {"Busqueda", "generarBusquedas"},
            {"Reporte", "enviarBastoneo"},
            {"ServerSync", "getEstimatedSyncs processSyncFromServer"},
            {"ClientSync", "processSyncFromClient"},
    };

    final Map<String, List<String>> columns = new HashMap<>();
    final Map<String, TreeMap<Integer, JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> seq = new HashMap<>();
    private final List<JSONObject> changes = new ArrayList<>();
    private final Map<String, JSONObject> acks = new HashMap<>();
    private int lastChangeId;
    private JSONObject organizacion;

    private Store() throws JSONException {
        for (String[] t : TABLES) {
            columns.put(t[0], Arrays.asList(t[1].split(" ")));
            tables.put(t[0], new TreeMap<Integer, JSONObject>());
            seq.put(t[0], 0);
        }
        // The organisation's one parametro row, under id 0; it changes only by UPDATE.
        JSONObject parametro = new JSONObject();
        for (String c : columns.get("parametro")) parametro.put(c, 0);
        tables.get("parametro").put(0, parametro);
    }

    /** Seed file: organizacion, then tablas [{table, rows}] in parent-first order, then parametro. */
    static Store load(String path) throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            Store s = new Store();
            s.organizacion = seed.getJSONObject("organizacion");
            JSONArray tablas = seed.getJSONArray("tablas");
            for (int i = 0; i < tablas.length(); i++) {
                String table = tablas.getJSONObject(i).getString("table");
                JSONArray rows = tablas.getJSONObject(i).getJSONArray("rows");
                for (int j = 0; j < rows.length(); j++) {
                    s.insert(table, rows.getJSONObject(j), rows.getJSONObject(j).optInt(table + "_pg_id"));
                }
            }
            s.update("parametro", seed.getJSONObject("parametro"));
            return s;
        } catch (JSONException e) {
            throw new IOException(path + ": " + e.getMessage());
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("status_code", "200");
    }

    static JSONObject error(String status, String message) {
        try {
            return new JSONObject().put("status_code", status).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- rows and the change log

    /** Adds a row with the given id, or the table's next one when id is 0. Missing columns get "", 0 or "Y". */
    JSONObject insert(String table, JSONObject data, int id) throws JSONException {
        if (id <= 0) id = seq.get(table) + 1;
        seq.put(table, Math.max(seq.get(table), id));
        JSONObject row = new JSONObject().put(table + "_pg_id", id);
        for (String c : columns.get(table)) {
            Object blank = c.equals("isactive") ? "Y" : c.endsWith("_pg_id") || INTS.contains(c) ? (Object) 0 : "";
            row.put(c, data.has(c) ? data.get(c) : blank);
        }
        for (String d : DATES) {
            if (row.has(d) && row.getString(d).isEmpty()) row.put(d, now());
        }
        tables.get(table).put(id, row);
        record("INSERT", table, row);
        return row;
    }

    /** Merges the given columns into the row named by <table>_pg_id; null when there is none. */
    JSONObject update(String table, JSONObject data) throws JSONException {
        JSONObject row = tables.get(table).get(data.optInt(table + "_pg_id"));
        if (row == null) return null;
        for (String c : columns.get(table)) {
            if (data.has(c)) row.put(c, data.get(c));
        }
        if (table.equals("busqueda_ganado")) row.put("updated", now());
        record("UPDATE", table, row);
        return row;
    }

    private void record(String command, String table, JSONObject row) throws JSONException {
        lastChangeId = 0;
        if (NOT_SENT.contains(table)) return;
        lastChangeId = changes.size() + 1;
        changes.add(new JSONObject().put("change_id", lastChangeId).put("command", command)
                .put("table_name", table).put("data", new JSONObject(row.toString())));
    }

    /** The active user with this name and password, or null. */
    private JSONObject auth(JSONObject req) {
        JSONObject u = user(req.optString("usuario"));
        String clave = u == null ? "" : u.optString("clave");
        return u != null && "Y".equals(u.optString("isactive")) && !clave.isEmpty()
                && clave.equals(req.optString("clave")) ? u : null;
    }

    private JSONObject user(String usuario) {
        for (JSONObject u : tables.get("usuario").values()) {
            if (u.optString("usuario").equals(usuario)) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- the calls

    JSONObject call(String servlet, JSONObject req) throws JSONException {
        // Reporte's caller names the service "s".
        String service = req.has("service") ? req.optString("service") : req.optString("s");
        boolean known = false;
        for (String[] s : SERVLETS) {
            known |= s[0].equals(servlet) && Arrays.asList(s[1].split(" ")).contains(service);
        }
        if (!known) return error("404", "Servicio desconocido: " + servlet + "/" + service);

        if (service.equals("validarRegistroUsuario") || service.equals("registrarUsuario")) {
            JSONObject u = user(req.optString("usuario"));
            if (u == null || !"Y".equals(u.optString("isactive")) || !u.optString("clave").isEmpty()) {
                return error("404", "El usuario no existe o ya se encuentra registrado");
            }
            if (service.equals("validarRegistroUsuario")) {
                return ok().put("usuario", u.get("usuario")).put("nombre", u.get("nombre"))
                        .put("correo", u.get("correo")).put("rol", u.get("rol"));
            }
            if (req.optString("clave").length() < 6) return error("400", "La clave debe tener al menos 6 caracteres");
            update("usuario", new JSONObject().put("usuario_pg_id", u.getInt("usuario_pg_id")).put("clave", req.optString("clave")));
            return ok();
        }

        JSONObject me = auth(req);
        if (me == null) return error("401", "Usuario o clave incorrectos");
        switch (service) {
            case "getUsuario":
                return new JSONObject(me.toString()).put("status_code", "200")
                        .put("organizacion_id", organizacion.getInt("organizacion_id"))
                        .put("name", organizacion.getString("name"));
            case "getEstimatedSyncs":
                return ok().put("estimated_syncs", pending(req).length() > 0 ? 1 : 0);
            case "processSyncFromServer":
                return ok().put("results", pending(req)).put("fecha_server_sync", now());
            case "processSyncFromClient":
                return clientSync(req);
            case "generarBusquedas":
                return Busquedas.generar(this, req);
            case "enviarBastoneo":
                return enviarBastoneo(req);
        }

        if (!"Administrador".equals(me.optString("rol"))) return error("403", "Sólo un administrador puede hacer esto");
        JSONObject json = req.has("json") ? fromAdmin(new JSONObject(req.getString("json"))) : new JSONObject();
        switch (service) {
            case "getUsuarios":
                JSONArray users = new JSONArray();
                for (JSONObject u : tables.get("usuario").values()) {
                    JSONObject item = toAdmin(u).put("usuario_pg_id", u.get("usuario_pg_id"));
                    item.remove("clave");
                    users.put(item);
                }
                return ok().put("results", users);
            case "postUsuario":
                if (json.optString("usuario").trim().isEmpty()) return error("400", "Debe ingresar el usuario");
                if (user(json.optString("usuario")) != null) return error("409", "El usuario ya existe");
                json.put("isactive", "Y").put("clave", "");
                insert("usuario", json, 0);
                return ok();
            case "putUsuario":
                JSONObject u = json.optInt("usuario_pg_id") > 0 ? tables.get("usuario").get(json.optInt("usuario_pg_id"))
                        : user(json.optString("usuario"));
                if (u == null) return error("404", "El usuario no existe");
                JSONObject changed = new JSONObject().put("usuario_pg_id", u.getInt("usuario_pg_id"));
                for (String c : new String[]{"nombre", "correo", "rol", "isactive"}) {
                    if (json.has(c)) changed.put(c, json.get(c));
                }
                update("usuario", changed);
                return ok();
            case "getFundos":
                return ok().put("results", active("fundo", null, 0));
            case "postFundo":
                if (json.optString("name").trim().isEmpty()) return error("400", "Debe ingresar el nombre");
                insert("fundo", json, 0);
                return ok();
            case "getFundoUsuario":
                return ok().put("results", links("fundo", Integer.parseInt(req.optString("fundo_id"))));
            case "getUsuariosFaltantesPorFundo":
                return ok().put("results", missing("fundo", Integer.parseInt(req.optString("fundo_id"))));
            case "postFundoUsuario":
                return link("fundo", json);
            case "getAplicaciones":
                return ok().put("results", active("aplicacion", null, 0));
            case "getAplicacionUsuario":
                return ok().put("results", links("aplicacion", Integer.parseInt(req.optString("aplicacion_id"))));
            case "getUsuariosFaltantesPorAplicacion":
                return ok().put("results", missing("aplicacion", Integer.parseInt(req.optString("aplicacion_id"))));
            case "postAplicacionUsuario":
                return link("aplicacion", json);
            case "getCollares":
                return ok().put("results", active("collar", "fundo_pg_id", Integer.parseInt(req.optString("fundo_id"))));
            case "postCollar":
                if (json.optString("name").trim().isEmpty() || !tables.get("fundo").containsKey(json.optInt("fundo_pg_id"))) {
                    return error("400", "Debe ingresar el nombre y el predio");
                }
                insert("collar", json.put("disponible", "Si"), 0);
                return ok();
        }
        // putFundo, putFundoUsuario, putAplicacionUsuario, putCollar: {isactive, <table>_id}
        String table = service.equals("putFundo") ? "fundo" : service.equals("putFundoUsuario") ? "fundo_usuario"
                : service.equals("putAplicacionUsuario") ? "aplicacion_usuario" : "collar";
        return update(table, json) == null ? error("404", "El registro no existe") : ok();
    }

    /** Admin calls name ids *_id where sync uses *_pg_id (fundo_id is fundo_pg_id). */
    private static JSONObject fromAdmin(JSONObject json) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k.endsWith("_id") && !k.endsWith("_pg_id") ? k.substring(0, k.length() - 3) + "_pg_id" : k, json.get(k));
        }
        return out;
    }

    private static JSONObject toAdmin(JSONObject row) throws JSONException {
        JSONObject out = new JSONObject();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String k = it.next();
            out.put(k.endsWith("_pg_id") ? k.substring(0, k.length() - 6) + "_id" : k, row.get(k));
        }
        return out;
    }

    /** Active rows of a table, all or those whose column key equals value, in admin form. */
    private JSONArray active(String table, String key, int value) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject row : tables.get(table).values()) {
            if ("Y".equals(row.optString("isactive")) && (key == null || row.optInt(key) == value)) out.put(toAdmin(row));
        }
        return out;
    }

    /** The active <parent>_usuario links of one fundo or aplicacion, with the user's name. */
    private JSONArray links(String parent, int id) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject l : tables.get(parent + "_usuario").values()) {
            if (l.optInt(parent + "_pg_id") == id && "Y".equals(l.optString("isactive"))) {
                JSONObject u = tables.get("usuario").get(l.optInt("usuario_pg_id"));
                out.put(toAdmin(l).put("usuario", u.optString("usuario")).put("nombre", u.optString("nombre")));
            }
        }
        return out;
    }

    /** Active users with no active link to that fundo or aplicacion. */
    private JSONArray missing(String parent, int id) throws JSONException {
        Set<Integer> linked = new HashSet<>();
        for (JSONObject l : tables.get(parent + "_usuario").values()) {
            if (l.optInt(parent + "_pg_id") == id && "Y".equals(l.optString("isactive"))) linked.add(l.optInt("usuario_pg_id"));
        }
        JSONArray out = new JSONArray();
        for (JSONObject u : tables.get("usuario").values()) {
            if ("Y".equals(u.optString("isactive")) && !linked.contains(u.getInt("usuario_pg_id"))) {
                JSONObject item = toAdmin(u);
                item.remove("clave");
                out.put(item);
            }
        }
        return out;
    }

    private JSONObject link(String parent, JSONObject json) throws JSONException {
        if (!tables.get("usuario").containsKey(json.optInt("usuario_pg_id"))
                || !tables.get(parent).containsKey(json.optInt(parent + "_pg_id"))) {
            return error("404", "El usuario o el registro no existe");
        }
        insert(parent + "_usuario", json, 0);
        return ok();
    }

    /** What ServerSync hands out: every change above minChangeId the device does not list, in order. */
    private JSONArray pending(JSONObject req) {
        JSONObject jsonChanges = req.optJSONObject("jsonChanges");
        int min = jsonChanges == null ? 0 : jsonChanges.optInt("minChangeId");
        JSONArray ids = jsonChanges == null ? null : jsonChanges.optJSONArray("changes");
        Set<Integer> known = new HashSet<>();
        for (int i = 0; ids != null && i < ids.length(); i++) known.add(ids.optInt(i));
        JSONArray out = new JSONArray();
        for (JSONObject c : changes) {
            int id = c.optInt("change_id");
            if (id > min && !known.contains(id)) out.put(c);
        }
        return out;
    }

    /** One queued change of a device: stored, and answered with its server id and dates. */
    private JSONObject clientSync(JSONObject req) throws JSONException {
        String uuid = req.optString("uuid");
        if (!uuid.isEmpty() && acks.containsKey(uuid)) return acks.get(uuid);
        String table = req.optString("table_name");
        String command = req.optString("command");
        JSONObject data = req.optJSONObject("data") == null ? new JSONObject() : new JSONObject(req.getJSONObject("data").toString());
        boolean stored = columns.containsKey(table) && !SERVER_ONLY.contains(table) && data.length() > 0;
        JSONObject row = null;
        lastChangeId = 0;
        if (stored && command.equals("INSERT") && !table.equals("parametro")) {
            row = insert(table, data, 0);
        } else if (stored && command.equals("UPDATE")) {
            row = update(table, data);
        }
        // An empty data (the device's row is gone) is acknowledged with ids 0 so the entry is dropped.
        if (data.length() == 0) data.put(table + "_sqlite_id", 0);
        data.put(table + "_pg_id", row == null ? 0 : row.optInt(table + "_pg_id"));
        for (String d : DATES) {
            if (row == null || row.has(d)) data.put(d, row == null ? "" : row.getString(d));
        }
        JSONObject res = ok();
        for (String k : new String[]{"change_queue_sqlite_id", "table_name", "table_sqlite_id", "command", "uuid"}) {
            res.put(k, req.opt(k));
        }
        res.put("data", data).put("change_id", lastChangeId);
        if (!uuid.isEmpty()) acks.put(uuid, res);
        return res;
    }

    /** No mail leaves this machine: the report is printed. */
    private JSONObject enviarBastoneo(JSONObject req) throws JSONException {
        int id = Integer.parseInt(req.optString("bastoneo_id"));
        JSONObject b = tables.get("bastoneo").get(id);
        if (b == null) return error("404", "El bastoneo no existe");
        if (req.optString("correo").trim().isEmpty()) return error("400", "Debe ingresar un correo");
        StringBuilder report = new StringBuilder("Bastoneo " + b.optString("descripcion") + " (" + b.optString("created") + ")\n");
        for (JSONObject bg : tables.get("bastoneo_ganado").values()) {
            if (bg.optInt("bastoneo_pg_id") != id || !"Y".equals(bg.optString("isactive"))) continue;
            JSONObject g = tables.get("ganado").get(bg.optInt("ganado_pg_id"));
            JSONObject d = g == null ? null : tables.get("diio").get(g.optInt("diio_pg_id"));
            report.append("DIIO ").append(d == null ? "?" : d.optString("diio")).append(", mangada ")
                    .append(bg.optInt("mangada")).append(", ").append(bg.optString("descripcion")).append('\n');
        }
        System.out.println("Correo para " + req.optString("correo") + ":\n" + report);
        return ok();
    }
}
