/*
 * Stand-in for the app's web service: Busqueda/generarBusquedas. Picks the
 * animals of a fundo that are due for each chosen task, with the same rules as the app's own
 * candidate queries (EcografiaDAO, SecadoDAO, InseminacionDAO, RevisionDAO, PrePartoDAO,
 * EstimulacionDAO), and stores a búsqueda with one busqueda_ganado per animal.
 */
package cl.velvetor.ws;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

class Busquedas {

    private static final String[][] TIPOS = {{"Ecografia", "Ecografía"}, {"Secado", "Secado"},
            {"Inseminacion", "Inseminación"}, {"Revision", "Revisión"}, {"Preparto", "Pre-parto"},
            {"Estimulacion", "Estimulación"}};

    static JSONObject generar(Store s, JSONObject req) throws JSONException {
        int fundo = Integer.parseInt(req.optString("fundo_id"));
        JSONArray array = new JSONArray(req.optString("tipoBusquedas", "[]"));
        List<String> tipos = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) tipos.add(array.optString(i));
        String nombre = req.optString("nombre_busqueda").trim();
        if (nombre.isEmpty() || tipos.isEmpty()) return Store.error("400", "Debe ingresar el nombre y los tipos de búsqueda");
        JSONObject p = s.tables.get("parametro").get(0);
        List<JSONObject> found = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (JSONObject g : s.tables.get("ganado").values()) {
            if (g.optInt("fundo_pg_id") != fundo || !"Y".equals(g.optString("isactive"))) continue;
            StringBuilder note = new StringBuilder();
            for (String[] t : TIPOS) {
                if (tipos.contains(t[0]) && due(s, p, g, t[0])) {
                    note.append(note.length() > 0 ? ", " : "").append(t[1]);
                }
            }
            if (note.length() > 0) {
                found.add(g);
                notes.add(note.toString());
            }
        }
        JSONObject b = s.insert("busqueda", new JSONObject().put("descripcion", nombre).put("estado", "En Proceso"), 0);
        for (int i = 0; i < found.size(); i++) {
            s.insert("busqueda_ganado", new JSONObject().put("ganado_pg_id", found.get(i).getInt("ganado_pg_id"))
                    .put("busqueda_pg_id", b.getInt("busqueda_pg_id")).put("encontrado", "No")
                    .put("descripcion", notes.get(i)), 0);
        }
        return Store.ok().put("busqueda_pg_id", b.getInt("busqueda_pg_id")).put("animales", found.size());
    }

    private static boolean due(Store s, JSONObject p, JSONObject g, String tipo) {
        int id = g.optInt("ganado_pg_id");
        String estado = g.optString("estado_reproductivo");
        JSONObject parto = latest(s, "parto", id, "fecha_parto", false, null);
        String fechaParto = parto == null ? null : parto.optString("fecha_parto");
        JSONObject revision = latest(s, "revision_post_parto", id, "fecha_revision", false, null);
        JSONObject eco = latest(s, "ecografia", id, "created", false, null);
        JSONObject ecoPrenada = latest(s, "ecografia", id, "created", true, null);
        // Days of pregnancy today, from the latest scan that showed one.
        long prenez = ecoPrenada == null ? 0 : days(ecoPrenada.optString("created")) + ecoPrenada.optInt("dias_prenez");
        switch (tipo) {
            case "Ecografia": {
                JSONObject ins = latest(s, "inseminacion", id, "created", false, fechaParto);
                return (estado.equals("Inseminada") || estado.equals("Dudosa"))
                        && (ins == null || days(ins.optString("created")) >= 30);
            }
            case "Secado":
                return estado.equals("Preñada") && g.optString("estado_leche").equals("En Leche") && ecoPrenada != null
                        && p.optInt("dias_gestacion") - prenez <= p.optInt("dias_secado");
            case "Inseminacion":
                return ready(p, estado, fechaParto, revision, eco, true);
            case "Revision":
                if (estado.equals("Parida")) {
                    return fechaParto != null && days(fechaParto) >= 21 && (revision == null
                            || revision.optString("fecha_revision").compareTo(fechaParto) < 0
                            || !revision.optString("estado").equals("Normal"));
                }
                return (estado.equals("Abortando") || estado.equals("Pérdida Preñez")) && (revision == null
                        || eco != null && revision.optString("fecha_revision").compareTo(eco.optString("created")) < 0
                        || !revision.optString("estado").equals("Normal"));
            case "Preparto":
                return estado.equals("Preñada") && ecoPrenada != null
                        && latest(s, "preparto", id, "fecha_preparto", false, fechaParto) == null
                        && prenez + p.optInt("dias_preparto") >= p.optInt("dias_gestacion");
            case "Estimulacion": {
                JSONObject es = latest(s, "estimulacion", id, "fecha_estimulacion", false, null);
                return (es == null || days(es.optString("fecha_estimulacion")) >= p.optInt("dias_estimulacion"))
                        && ready(p, estado, fechaParto, revision, eco, false);
            }
        }
        return false;
    }

    /** Ready to be served: a normal revision after calving or after a lost pregnancy, or empty. */
    private static boolean ready(JSONObject p, String estado, String fechaParto, JSONObject revision, JSONObject eco, boolean strict) {
        boolean normal = revision != null && revision.optString("estado").equals("Normal");
        if (estado.equals("Parida")) {
            return normal && fechaParto != null && !day(revision.optString("fecha_revision")).isBefore(day(fechaParto))
                    && days(fechaParto) >= p.optInt("dias_revision");
        }
        if (estado.equals("Abortando") || estado.equals("Pérdida Preñez")) {
            if (!normal || eco == null) return false;
            LocalDate r = day(revision.optString("fecha_revision"));
            LocalDate e = day(eco.optString("created"));
            return strict ? r.isAfter(e) : !r.isBefore(e);
        }
        return estado.equals("Vacía") || estado.equals("Preencaste");
    }

    /**
     * The animal's latest active row of a table by a date column, ties to the highest id;
     * withPrenez keeps only scans with dias_prenez > 0, after keeps only rows dated after it.
     */
    private static JSONObject latest(Store s, String table, int ganado, String date, boolean withPrenez, String after) {
        JSONObject best = null;
        for (JSONObject row : s.tables.get(table).values()) {
            if (row.optInt("ganado_pg_id") != ganado || !"Y".equals(row.optString("isactive"))) continue;
            if (withPrenez && row.optInt("dias_prenez") <= 0) continue;
            if (after != null && row.optString(date).compareTo(after) <= 0) continue;
            if (best == null || row.optString(date).compareTo(best.optString(date)) >= 0) best = row;
        }
        return best;
    }

    private static LocalDate day(String date) {
        return LocalDate.parse(date.substring(0, 10));
    }

    /** Whole days from that date to today. */
    private static long days(String date) {
        return ChronoUnit.DAYS.between(day(date), LocalDate.now());
    }
}
