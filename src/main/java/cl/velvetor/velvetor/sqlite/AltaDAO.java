/*
 * Stores and reads "alta" rows in the local SQLite database and prepares them for sync with a
 * server. Each method gets a handle from DatabaseManager.getInstance().openDatabase() and calls
 * closeDatabase() before it returns. Inserts and updates can also log a change entry holding the
 * table name, the local row id and the command through ClientSyncDAO.postChangeQueue, after the
 * handle is closed. A sync step can read a row with server ids through getAltaToSync and then
 * write the server's id and created value back with putPgId. getAltaSQLiteId maps a server id back
 * to the local id.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaDAO {

    /**
     * Inserts one alta row and returns the new local row id; SQLiteStatement.executeInsert gives
     * -1 if the insert fails. "isactive" is read with getString, so a missing key throws
     * JSONException before the database is opened. The other fields use optInt or optString, which
     * turn a missing key into 0 or an empty string.
     */
    public static long postAlta(JSONObject json, boolean addToQueue) throws JSONException {
        String isactive = json.getString("isactive");
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        /* INSERT INTO alta */
        String post = " INSERT INTO alta " +
                " (alta_pg_id, isactive, ganado_sqlite_id, created, diio_sqlite_id, fundo_pg_id, " +
                "  parto_sqlite_id) " +
                " VALUES " +
                " (?, ?, ?, ?, ?, ?, ?) ";
        SQLiteStatement statement = db.compileStatement(post);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("alta_pg_id"));
        statement.bindString(2, isactive);
        statement.bindLong(3, json.optInt("ganado_sqlite_id"));
        statement.bindString(4, json.optString("created"));
        statement.bindLong(5, json.optInt("diio_sqlite_id"));
        statement.bindLong(6, json.optInt("fundo_pg_id"));
        statement.bindLong(7, json.optInt("parto_sqlite_id"));
        long id = statement.executeInsert();
        statement.close();
        dbm.closeDatabase();

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "alta");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Changes only the isactive flag of the row with the given alta_sqlite_id, and both keys are
     * required. An id that matches no row updates nothing, but it is still queued when addToQueue
     * is true.
     */
    public static void putAlta(JSONObject json, boolean addToQueue) throws JSONException {
        String isactive = json.getString("isactive");
        int alta_sqlite_id = json.getInt("alta_sqlite_id");
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        String put = " UPDATE alta " +
                " SET isactive = ? " +
                " WHERE alta_sqlite_id = ? ";
        SQLiteStatement statement = db.compileStatement(put);
        statement.clearBindings();
        statement.bindString(1, isactive);
        statement.bindLong(2, alta_sqlite_id);
        statement.executeUpdateDelete();
        statement.close();
        dbm.closeDatabase();

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "alta");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("alta_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists the active altas of one fundo as {"results": [...]}. Each item joins the animal with
     * its diio, breed and fundo, the parto with its mother's diio as d2_diio, and an optional
     * collar. A filter value that matches no case leaves its clause empty, so the query runs
     * unfiltered or unordered. A null filter string makes the switch throw NullPointerException.
     */
    public static JSONObject getAltas(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";
        switch (dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(a.created) = DATE('now', 'localtime') ";
                break;
            case "Todos":
                dateFilter = " AND DATE(a.created, '+60 day') > DATE('now', 'localtime') ";
                break;
        }

        String orderByFilter = "";
        switch (orderByFilterParam) {
            case "Ingreso":
                // Sorting by day alone leaves rows from the same day in no fixed order.
                orderByFilter = " ORDER BY DATE(a.created) DESC ";
                break;
            case "DIIO":
                // The cast sorts tags as numbers, so "9" comes before "10" instead of after it as
                // in text order.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        // toro: semen name of the latest active ecografia taken less than 360 days before the parto
        String sql = " SELECT a.alta_sqlite_id, g.ganado_sqlite_id, a.created, g.fecha_nacimiento," +
                "  g.tipo_ganado, r.name r_name, d.diio d_diio, d.eid, f.name f_name," +
                "  d2.diio d2_diio, c.name c_name, " +
                " (SELECT is2.name " +
                "  FROM ecografia e " +
                "  INNER JOIN inseminacion i ON e.inseminacion_sqlite_id = i.inseminacion_sqlite_id " +
                "  INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id " +
                "  WHERE e.ganado_sqlite_id = p.ganado_sqlite_id " +
                "  AND e.isactive = 'Y' " +
                "  AND i.isactive = 'Y' " +
                "  AND DATE(e.created) < DATE(p.fecha_parto) " +
                "  AND JULIANDAY(DATE(p.fecha_parto)) - JULIANDAY(DATE(e.created)) < 360 " +
                "  ORDER BY DATE(e.created) DESC LIMIT 1) toro " +
                " FROM alta a " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = a.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " INNER JOIN parto p ON p.parto_sqlite_id = a.parto_sqlite_id " +
                " LEFT JOIN collar c ON c.collar_pg_id = p.collar_pg_id " +
                " INNER JOIN ganado g2 ON g2.ganado_sqlite_id = p.ganado_sqlite_id " +
                " INNER JOIN diio d2 ON d2.diio_sqlite_id = g2.diio_sqlite_id " +
                " WHERE a.fundo_pg_id = ? " +
                " AND a.isactive = 'Y' " + dateFilter + orderByFilter;
        // Only the fundo id is bound as a parameter; the filter and order fragments come from the
        // fixed strings chosen above. The inner joins drop any alta whose animal, diio, fundo,
        // breed, parto or mother row is missing. For toro, an ecografia on the parto day itself
        // does not count, because it must be strictly earlier, and its inseminacion must also be
        // active.
        String[] args = {Integer.toString(fundo_pg_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("alta_sqlite_id", c.getInt(c.getColumnIndex("alta_sqlite_id")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("fecha_nacimiento", c.getString(c.getColumnIndex("fecha_nacimiento")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("d_diio", c.getString(c.getColumnIndex("d_diio")));
            json.put("eid", c.getString(c.getColumnIndex("eid")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("d2_diio", c.getString(c.getColumnIndex("d2_diio")));
            // org.json put with a null value removes the key instead of storing null. So an alta
            // with no collar, or with no matching ecografia, has no c_name or toro key at all.
            json.put("c_name", c.getString(c.getColumnIndex("c_name")));
            json.put("toro", c.getString(c.getColumnIndex("toro")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        dbm.closeDatabase();

        return outterJson;
    }

    /**
     * Writes back the server id and the server's created value after a sync. A missing
     * alta_sqlite_id becomes 0 through optInt and targets local id 0, and a missing created is
     * stored as an empty string.
     */
    public static void putPgId(JSONObject json) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        String put = " UPDATE alta " +
                " SET alta_pg_id = ?, created = ? " +
                " WHERE alta_sqlite_id = ? ";
        SQLiteStatement statement = db.compileStatement(put);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("alta_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("alta_sqlite_id"));
        statement.executeUpdateDelete();
        statement.close();
        dbm.closeDatabase();
    }

    /**
     * Returns 0 when no row has this server id. If several rows share it, the loop keeps the last
     * one the cursor yields.
     */
    public static int getAltaSQLiteId(int alta_pg_id) throws JSONException {
        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT alta_sqlite_id " +
                " FROM alta " +
                " WHERE alta_pg_id = ? ";
        String[] args = {Integer.toString(alta_pg_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        int alta_sqlite_id = 0;
        while (hayReg) {
            alta_sqlite_id = c.getInt(c.getColumnIndex("alta_sqlite_id"));
            hayReg = c.moveToNext();
        }

        c.close();
        dbm.closeDatabase();

        return alta_sqlite_id;
    }

    /**
     * Builds the sync payload for one local alta, replacing local foreign keys with the server ids
     * of the linked ganado, diio and parto. The diio here comes from the alta's own
     * diio_sqlite_id, not from the animal as in getAltas. If the id or any joined row is missing,
     * the inner joins return no row and the result is an empty JSONObject.
     */
    public static JSONObject getAltaToSync(int alta_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT a.alta_sqlite_id, a.alta_pg_id, a.isactive, g.ganado_pg_id, d.diio_pg_id, " +
                " a.fundo_pg_id, p.parto_pg_id " +
                " FROM alta a " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = a.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = a.diio_sqlite_id " +
                " INNER JOIN parto p ON p.parto_sqlite_id = a.parto_sqlite_id " +
                " WHERE a.alta_sqlite_id = ? ";
        String[] args = {Integer.toString(alta_sqlite_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("alta_sqlite_id", c.getInt(c.getColumnIndex("alta_sqlite_id")));
            json.put("alta_pg_id", c.getInt(c.getColumnIndex("alta_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("diio_pg_id", c.getInt(c.getColumnIndex("diio_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("parto_pg_id", c.getInt(c.getColumnIndex("parto_pg_id")));

            hayReg = c.moveToNext();
        }

        c.close();
        dbm.closeDatabase();

        return json;
    }

}
