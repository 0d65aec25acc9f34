/*
 * Stores, changes and reads baja_org rows in the local SQLite database, and prepares them for sync
 * with a server. postBajaOrg and putBajaOrg write rows and, when asked, hand a change record to
 * ClientSyncDAO.postChangeQueue. getBajaOrgToSync builds the payload for one row. putPgId stores
 * the server id and created value returned for that row. Each method pairs
 * DatabaseManager.openDatabase with closeDatabase before it returns normally; the statement-based
 * writes make that call in a finally block.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BajaOrgDAO {
    /**
     * Public, and sent as table_name in every change record this class queues.
     */
    public static final String TABLE_NAME = "baja_org";

    /**
     * Inserts one row from json and returns the new local row id from executeInsert. Required keys
     * are read with getString or getInt, so a missing one throws JSONException before the insert
     * runs, and nothing is queued. baja_org_pg_id is read with optInt, so a missing value binds 0.
     */
    public static long postBajaOrg(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO " + TABLE_NAME +
                        " (baja_org_pg_id, isactive, created, ganado_sqlite_id, "
                        + " fundo_pg_id, baja_causa_org_sqlite_id, fecha_baja) "
                        + " VALUES (?, ?, ?, ?, ?, ?, ?) ");

        statement.clearBindings();

        long id;
        try {
            statement.bindLong(1, json.optInt("baja_org_pg_id"));      // optional
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("created"));
            statement.bindLong(4, json.getInt("ganado_sqlite_id"));
            statement.bindLong(5, json.getInt("fundo_pg_id"));
            statement.bindLong(6, json.getInt("baja_causa_org_sqlite_id"));
            statement.bindString(7, json.getString("fecha_baja"));

            id = statement.executeInsert();
        } finally {
            statement.close();
            // The finally block closes the statement and the database even when a getter throws,
            // so each openDatabase is still matched by one closeDatabase.
            DatabaseManager.getInstance().closeDatabase();
        }

        // This point is reached only after a successful insert, and the change record carries the
        // id executeInsert returned.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Changes only isactive on the row with the given baja_org_sqlite_id. The affected-row count
     * is not checked, so an UPDATE is queued with addToQueue even when no row matched.
     */
    public static void putBajaOrg(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET isactive = ? "
                        + " WHERE baja_org_sqlite_id = ? ");

        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("baja_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", json.getInt("baja_org_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Writes back the server id and created value for a local row. It never queues a change, so
     * storing sync results is not itself reported as a local edit.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET baja_org_pg_id = ?, created = ? "
                        + " WHERE baja_org_sqlite_id = ? ");

        statement.clearBindings();

        try {
            statement.bindLong(1, json.getInt("baja_org_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindLong(3, json.getInt("baja_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the payload sent to the server for one row. The inner joins replace the local ganado
     * and cause keys with their pg ids. If the row, or its ganado or baja_causa_org partner, is
     * missing, the loop never runs and an empty JSONObject is returned. If several rows matched,
     * the last one's values would remain.
     */
    public static JSONObject getBajaOrgToSync(int baja_org_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(baja_org_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT b.baja_org_sqlite_id, b.baja_org_pg_id, b.isactive, g.ganado_pg_id, "
                        + " b.fundo_pg_id, bc.baja_causa_org_pg_id, b.fecha_baja "
                        + " FROM " + TABLE_NAME + " b "
                        + " INNER JOIN ganado g ON g.ganado_sqlite_id = b.ganado_sqlite_id "
                        + " INNER JOIN baja_causa_org bc ON bc.baja_causa_org_sqlite_id = b.baja_causa_org_sqlite_id "
                        + " WHERE b.baja_org_sqlite_id = ? ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("baja_org_sqlite_id", c.getInt(c.getColumnIndex("baja_org_sqlite_id")));
            json.put("baja_org_pg_id", c.getInt(c.getColumnIndex("baja_org_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("baja_causa_org_pg_id", c.getInt(c.getColumnIndex("baja_causa_org_pg_id")));
            json.put("fecha_baja", c.getString(c.getColumnIndex("fecha_baja")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Maps a server id to the local id. It returns 0 when no row has that baja_org_pg_id, and with
     * duplicates the last row read wins.
     */
    public static int getBajaOrgSQLiteId(int baja_org_pg_id) throws JSONException {
        int baja_org_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(baja_org_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT baja_org_sqlite_id "
                        + " FROM " + TABLE_NAME + " "
                        + " WHERE baja_org_pg_id = ? ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            baja_org_sqlite_id = c.getInt(c.getColumnIndex("baja_org_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return baja_org_sqlite_id;
    }

    /**
     * Lists up to 100 active rows of one fundo, each with its DIIO and its cause and motive names,
     * wrapped as {"results": [...]}.
     */
    public static JSONObject getAllBajaOrg(int fundo_pg_id, String order_by) throws JSONException {
        String ord = "";

        // A null order_by throws NullPointerException from the string switch. Any value other than
        // the two cases leaves ord empty, so rows come back in no defined order.
        switch (order_by) {
            case "Ingreso":
                ord = " ORDER BY b.baja_org_sqlite_id DESC ";
                break;
            case "DIIO":
                // The cast sorts DIIOs as numbers, so 9 comes before 10 instead of after it as in
                // text order.
                ord = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(fundo_pg_id)};
        // The date filter keeps a row while created plus 60 days is after today's local date. A
        // row created 59 days ago passes; one created exactly 60 days ago does not, because equal
        // dates fail the > test. LIMIT applies after ORDER BY, so with "Ingreso" the 100 highest
        // local ids are kept.
        Cursor c = db.rawQuery(
                " SELECT b.baja_org_sqlite_id, b.created, g.ganado_sqlite_id, b.fecha_baja, "
                        + " d.diio, bc.name bc_name, bm.name bm_name "
                        + " FROM " + TABLE_NAME + " b "
                        + " INNER JOIN ganado g ON g.ganado_sqlite_id = b.ganado_sqlite_id "
                        + " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id "
                        + " INNER JOIN baja_causa_org bc ON bc.baja_causa_org_sqlite_id = b.baja_causa_org_sqlite_id "
                        + " INNER JOIN baja_motivo_org bm ON bm.baja_motivo_org_sqlite_id = bc.baja_motivo_org_sqlite_id "
                        + " WHERE b.fundo_pg_id = ? "
                        + " AND b.isactive = 'Y' "
                        + " AND DATE(b.created, '+60 day') > DATE('now', 'localtime') "
                        + ord
                        + " LIMIT 100 ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("baja_org_sqlite_id", c.getInt(c.getColumnIndex("baja_org_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("fecha_baja", c.getString(c.getColumnIndex("fecha_baja")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("bm_name", c.getString(c.getColumnIndex("bm_name")));
            json.put("bc_name", c.getString(c.getColumnIndex("bc_name")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }
}
