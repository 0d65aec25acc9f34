/*
 * Stores and reads dry-off (secado) records in the local SQLite database and builds JSON for the
 * screens and for server sync. Every method opens the database through DatabaseManager and calls
 * closeDatabase before returning. postSecado and putSecado can also write a record for
 * ClientSyncDAO.postChangeQueue naming the table, the local row id and the command.
 * getSecadoToSync later turns a local row into server-side ids, and putPgId stores the server id
 * once it is known. The remaining queries list dry-offs by fundo or by animal. They also split
 * pregnant, in-milk animals into those due for drying and those not yet due.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecadoDAO {

    /**
     * Inserts one row from json and returns the row ID from executeInsert. When sync is true it
     * also queues an INSERT change for that ID.
     */
    public static long postSecado(JSONObject json, boolean sync) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement stmt = db.compileStatement(
                " INSERT INTO secado " +
                " (secado_pg_id, isactive, created, fecha_secado, fundo_pg_id, " +
                " ganado_sqlite_id, tratamiento_sqlite_id, descripcion) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ");

        long id;
        try {
            // getString and getInt throw JSONException on missing keys before executeInsert runs,
            // so a bad json writes nothing; the finally block still closes the statement and the
            // database.
            stmt.clearBindings();
            // optInt gives 0 when the key is absent, so rows created on the device get
            // secado_pg_id 0 until putPgId fills in the server id.
            stmt.bindLong(1, json.optInt("secado_pg_id"));
            stmt.bindString(2, json.getString("isactive"));
            stmt.bindString(3, json.getString("created"));
            stmt.bindString(4, json.getString("fecha_secado"));
            stmt.bindLong(5, json.getInt("fundo_pg_id"));
            stmt.bindLong(6, json.getInt("ganado_sqlite_id"));
            // The treatment is optional; a missing key binds 0 and a missing descripcion binds an
            // empty string rather than NULL.
            stmt.bindLong(7, json.optInt("tratamiento_sqlite_id"));
            stmt.bindString(8, json.optString("descripcion"));

            id = stmt.executeInsert();
        } finally {
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // The change queue is written only after the insert has returned, so a failed insert never
        // leaves a queued change behind.
        if (sync) {

            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "secado");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);

        }

        return id;

    }

    /**
     * Changes only isactive of the row with the given secado_sqlite_id. When sync is true it
     * queues an UPDATE for that same local id.
     */
    public static void putSecado(JSONObject json, boolean sync) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement stmt = db.compileStatement(
                " UPDATE secado " +
                " SET isactive = ? " +
                " WHERE secado_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindString(1, json.getString("isactive"));
            stmt.bindLong(2, json.getInt("secado_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (sync) {

            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "secado");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("secado_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

    }

    /**
     * Lists active dry-offs of one fundo with animal tag, fundo name, treatment summary and cull
     * reason, wrapped as {"results": [...]}. The two filter strings pick a date window and a sort
     * order.
     */
    public static JSONObject getAllSecado(int fundo_pg_id, String dateFilter, String orderByFilter)
            throws JSONException {

        String where = "";
        int order = -1;

        // Unknown dateFilter values leave the date condition out, so every active row of the fundo
        // is returned.
        switch (dateFilter) {
            case "Hoy": where = " AND DATE(s.created) = DATE('now', 'localtime') ";
                break;
            // Keeps rows created within the last 60 days: a row created 59 days ago gives
            // created+60 one day after today and passes, while one created exactly 60 days ago
            // gives today and is dropped.
            case "Todos": where = " AND DATE(s.created, '+60 day') > DATE('now', 'localtime') ";
                break;
        }

        // order stays -1 for any other value, which adds no ORDER BY and leaves row order to
        // SQLite.
        switch (orderByFilter) {
            case "Ingreso": order = 1;
                break;
            case "DIIO": order = 0;
                break;
        }

        // The ORDER BY is appended after the date condition because both go into the same tail
        // string placed at the end of the WHERE clause; the reverse order would produce invalid
        // SQL.
        switch (order) {
            case 1:
                where += " ORDER BY s.secado_sqlite_id DESC ";
                break;
            case 0:
                where += " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(fundo_pg_id);

        // The t2 subquery joins, for each treatment, its active medications into one string such
        // as "name - dose - dd/mm/yyyy", separated by ", ". The dose part is empty when none is
        // linked, and treatments marked 'Anulado' give no text. ds2 adds the name of the animal's
        // active cull reason, if any.
        Cursor c = db.rawQuery(
                " SELECT s.secado_sqlite_id, s.secado_pg_id, s.created, s.fecha_secado, f.name f_name, d.diio, " +
                " s.descripcion, t2.m_name m_name2, t2.tratamiento_sqlite_id, ds2.dm_name " +
                " FROM secado s " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = s.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = s.fundo_pg_id " +
                " LEFT JOIN (SELECT t.tratamiento_sqlite_id, GROUP_CONCAT(m.name || ' - ' || CASE WHEN md.name IS NOT NULL THEN md.name ELSE '' END || ' - ' || STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)), ', ') m_name " +
                "            FROM tratamiento t " +
                "            INNER JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
                "            INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                "            LEFT JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
                "            WHERE tm.isactive = 'Y' " +
                "            AND t.estado != 'Anulado' " +
                "            GROUP BY t.tratamiento_sqlite_id " +
                "            ORDER BY t.tratamiento_sqlite_id, DATE(tm.fecha_aplicacion) ASC) t2 ON t2.tratamiento_sqlite_id = s.tratamiento_sqlite_id " +
                " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                "            FROM desecho ds " +
                "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                " WHERE s.fundo_pg_id = ? " +
                " AND s.isactive = 'Y' " +
                where, args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            JSONObject json = new JSONObject();
            json.put("secado_sqlite_id", c.getInt(c.getColumnIndex("secado_sqlite_id")));
            json.put("secado_pg_id", c.getInt(c.getColumnIndex("secado_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("fecha_secado", c.getString(c.getColumnIndex("fecha_secado")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
            json.put("m_name2", c.getString(c.getColumnIndex("m_name2")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));

            array.put(json);

            hayReg = c.moveToNext();

        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }

    /**
     * Called after the server has stored the row: writes the server id and the server's created
     * value onto the local row. Nothing is queued, so this does not trigger another sync.
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement stmt = db.compileStatement(
                " UPDATE secado " +
                " SET secado_pg_id = ?, created = ? " +
                " WHERE secado_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindLong(1, json.getInt("secado_pg_id"));
            stmt.bindString(2, json.getString("created"));
            stmt.bindLong(3, json.getInt("secado_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Builds the payload for sending one row to the server, replacing local foreign keys with the
     * server ids ganado_pg_id and tratamiento_pg_id. The treatment is LEFT JOINed, so a row
     * without a treatment is still returned. The result is an empty JSONObject when no row has the
     * given id.
     */
    public static JSONObject getSecadoToSync(int secado_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(secado_sqlite_id);

        Cursor c = db.rawQuery(
                " SELECT s.secado_sqlite_id, s.secado_pg_id, s.isactive, s.fecha_secado, " +
                " s.fundo_pg_id, g.ganado_pg_id, t.tratamiento_pg_id, s.descripcion " +
                " FROM secado s " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = s.ganado_sqlite_id " +
                " LEFT JOIN tratamiento t ON t.tratamiento_sqlite_id = s.tratamiento_sqlite_id " +
                " WHERE s.secado_sqlite_id = ? ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            json.put("secado_sqlite_id", c.getInt(c.getColumnIndex("secado_sqlite_id")));
            json.put("secado_pg_id", c.getInt(c.getColumnIndex("secado_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fecha_secado", c.getString(c.getColumnIndex("fecha_secado")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));

            hayReg = c.moveToNext();

        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;

    }
    /**
     * Maps a server id to the local id. It returns 0 when no row matches, and if several rows
     * share the server id the last one the cursor reads wins.
     */
    public static int getSecadoSQLiteId(int secado_pg_id) throws JSONException {

        int secado_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(secado_pg_id);

        Cursor c = db.rawQuery(
                " SELECT secado_sqlite_id " +
                " FROM secado " +
                " WHERE secado_pg_id = ? ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            secado_sqlite_id = c.getInt(c.getColumnIndex("secado_sqlite_id"));

            hayReg = c.moveToNext();

        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return secado_sqlite_id;

    }
    /**
     * Lists one animal's active dry-offs. fecha_secado is aliased as created, so callers see the
     * dry-off date under the key created. descripcion is selected but not copied into the JSON.
     */
    public static JSONObject getAllSecado(int ganado_sqlite_id) throws JSONException {

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(ganado_sqlite_id);

        Cursor c = db.rawQuery(
                " SELECT s.secado_sqlite_id, s.secado_pg_id, s.fecha_secado created, s.descripcion " +
                " FROM secado s " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = s.ganado_sqlite_id " +
                " WHERE s.ganado_sqlite_id = ? " +
                " AND s.isactive = 'Y' ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            JSONObject json = new JSONObject();
            json.put("secado_sqlite_id", c.getInt(c.getColumnIndex("secado_sqlite_id")));
            json.put("secado_pg_id", c.getInt(c.getColumnIndex("secado_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));

            array.put(json);

            hayReg = c.moveToNext();

        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }

    /**
     * Returns true if the animal has at least one active dry-off whose created timestamp falls on
     * today's local date.
     */
    public static boolean tieneSecadoHoy(int ganado_sqlite_id) throws JSONException {

        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(ganado_sqlite_id);

        Cursor c = db.rawQuery(
                " SELECT secado_sqlite_id " +
                " FROM secado " +
                " WHERE ganado_sqlite_id = ? " +
                " AND isactive = 'Y' " +
                " AND DATE(created) = DATE('now', 'localtime') ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            exists = true;
            hayReg = c.moveToNext();

        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return exists;

    }

    /**
     * Returns the animal's most recent active dry-off by fecha_secado, plus dias_secado, the whole
     * days from that date to today. A dry-off dated 10 days ago gives 10. With no such row the
     * object is empty, and LIMIT 1 means the loop body runs at most once.
     */
    public static JSONObject getUltimoSecado(int ganado_sqlite_id) throws JSONException{

        JSONObject outterJson = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(ganado_sqlite_id);

        Cursor c = db.rawQuery(
                " SELECT fecha_secado, JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(fecha_secado)) dias_secado " +
                " FROM secado " +
                " WHERE ganado_sqlite_id = ? " +
                " AND isactive = 'Y' " +
                " ORDER BY DATETIME(fecha_secado) DESC LIMIT 1", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            outterJson.put("fecha_secado", c.getString(c.getColumnIndex("fecha_secado")));
            outterJson.put("dias_secado", c.getInt(c.getColumnIndex("dias_secado")));

            hayReg = c.moveToNext();

        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }

    /**
     * Lists pregnant, in-milk, active animals of a fundo that are due for drying: those whose
     * remaining gestation days are at most ReproduccionHelper.DIAS_SECADO, most advanced first.
     */
    public static JSONObject getCandidatosFaltantesListas(int fundo_pg_id) throws JSONException{

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(fundo_pg_id);

        // dias_prenez2 projects the last ultrasound forward: days since the exam plus the
        // dias_prenez recorded then. An exam 20 days ago that recorded 200 days gives 220.
        Cursor c = db.rawQuery(
                " SELECT g.ganado_sqlite_id AS ganado_sqlite_id, d.diio AS diio, " +
                " g.estado_reproductivo AS estado_reproductivo, " +
                " g.estado_leche AS estado_leche, " +
                " CAST((JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) AS INTEGER) dias_prenez2, " +
                " ds2.dm_name AS dm_name2 " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez " +
                "             FROM ecografia e5 " +
                "             INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                "                         FROM ecografia e " +
                "                         INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                "                                     FROM ecografia e2 " +
                "                                     WHERE e2.isactive = 'Y' " +
                "                                     AND e2.dias_prenez > 0 " +
                "                                     GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                "                         WHERE e.isactive = 'Y' " +
                "                         GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                "             ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                "            FROM desecho ds " +
                "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                " WHERE g.fundo_pg_id = ? " +
                " AND g.estado_reproductivo = 'Preñada' " +
                " AND g.isactive = 'Y' " +
                " AND g.estado_leche = 'En Leche' " +
                " AND CAST((" + ReproduccionHelper.DIAS_GESTACION + " - dias_prenez2) AS INTEGER) <= CAST(" +
                    ReproduccionHelper.DIAS_SECADO + " AS INTEGER) " +
                " ORDER BY dias_prenez2 DESC ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            JSONObject json = new JSONObject();
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez2")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name2")));

            array.put(json);

            hayReg = c.moveToNext();

        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }
    /**
     * Returns the complement of getCandidatosFaltantesListas for the same fundo: pregnant,
     * in-milk, active animals not yet due for drying, without ganado_sqlite_id in each entry.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id) throws JSONException{

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = new String[1];
        args[0] = Integer.toString(fundo_pg_id);

        Cursor c = db.rawQuery(
                " SELECT d.diio AS diio, " +
                " g.estado_reproductivo AS estado_reproductivo, " +
                " g.estado_leche AS estado_leche, " +
                " CAST((JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) AS INTEGER) dias_prenez2, " +
                " ds2.dm_name AS dm_name2 " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez " +
                "            FROM ecografia e5 " +
                "            INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                "                        FROM ecografia e " +
                "                        INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                "                                    FROM ecografia e2 " +
                "                                    WHERE e2.isactive = 'Y' " +
                "                                    AND e2.dias_prenez > 0 " +
                "                                    GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                "                        WHERE e.isactive = 'Y' " +
                "                        GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                "            ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                "            FROM desecho ds " +
                "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                " WHERE g.fundo_pg_id = ? " +
                " AND g.estado_reproductivo = 'Preñada' " +
                " AND g.isactive = 'Y' " +
                " AND g.estado_leche = 'En Leche' " +
                " AND (CAST((" + ReproduccionHelper.DIAS_GESTACION + " - dias_prenez2) AS INTEGER) > CAST(" +
                    ReproduccionHelper.DIAS_SECADO + " AS INTEGER) OR e6.dias_prenez IS NULL) " +
                " ORDER BY dias_prenez2 DESC ", args);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            JSONObject json = new JSONObject();
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez2")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name2")));

            array.put(json);

            hayReg = c.moveToNext();

        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }

}
