/*
 * Static helpers over the desecho_motivo table in the local SQLite database. Each method opens the
 * database through DatabaseManager, runs one statement or query, and calls closeDatabase() before
 * it returns. postDesechoMotivo and putDesechoMotivo can queue an INSERT or UPDATE record through
 * ClientSyncDAO.postChangeQueue, keyed by the local desecho_motivo_sqlite_id. putPgId stores the
 * pg id without queueing. The reads list active entries by name, map a pg id to a local id, or
 * build the record for one local row.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesechoMotivoDAO {
    /**
     * Used both in the SQL and as the table_name of queued change records.
     */
    public static final String TABLE_NAME = "desecho_motivo";

    /**
     * Inserts one row and returns its local id, which is -1 if executeInsert fails. isactive and
     * name are required and throw JSONException when absent. desecho_motivo_pg_id is bound as 0
     * when it is missing.
     */
    public static long postDesechoMotivo(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " INSERT INTO " + TABLE_NAME + " (desecho_motivo_pg_id, isactive, name) " +
                                " VALUES (?, ?, ?) ");

        long id;
        try {
            stmt.clearBindings();
            stmt.bindLong(1, json.optInt("desecho_motivo_pg_id"));
            stmt.bindString(2, json.getString("isactive"));
            stmt.bindString(3, json.getString("name"));

            id = stmt.executeInsert();
        } finally {
            // Runs in finally so the statement is closed and the database released even when a
            // binding throws.
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // Reached only after a successful insert, because any exception above skips it. The queued
        // id is the one just returned by executeInsert.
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
     * Updates only isactive for the given local id, and both keys are required. The affected-row
     * count is not checked, so an UPDATE record is queued whether or not a row matched.
     */
    public static void putDesechoMotivo(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET isactive = ? " +
                                " WHERE desecho_motivo_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindString(1, json.getString("isactive"));
            stmt.bindLong(2, json.getInt("desecho_motivo_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", json.getInt("desecho_motivo_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Writes only desecho_motivo_pg_id onto the row with the given local id, and both keys are
     * required. It queues nothing, so storing a pg id adds no new change record.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET desecho_motivo_pg_id = ? " +
                                " WHERE desecho_motivo_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindLong(1, json.getInt("desecho_motivo_pg_id"));
            stmt.bindLong(2, json.getInt("desecho_motivo_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns 0 when no row carries the pg id. If several rows do, it returns the id from the last
     * row read.
     */
    public static int getDesechoMotivoSQLiteId(int desecho_motivo_pg_id) throws JSONException {
        int desecho_motivo_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(desecho_motivo_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT desecho_motivo_sqlite_id " +
                        " FROM " + TABLE_NAME +
                        " WHERE desecho_motivo_pg_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            desecho_motivo_sqlite_id = c.getInt(c.getColumnIndex("desecho_motivo_sqlite_id"));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return desecho_motivo_sqlite_id;
    }

    /**
     * Lists entries with isactive = 'Y', sorted by name, as {"results": [...]}. Each item holds
     * only the local id and name. selectionArgs is null because the query has no placeholders. An
     * empty table still yields an empty results array.
     */
    public static JSONObject getAllDesechoMotivo() throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(
                " SELECT desecho_motivo_sqlite_id, name " +
                        " FROM " + TABLE_NAME +
                        " WHERE isactive = 'Y' " +
                        " ORDER BY name ", null);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();

            json.put("desecho_motivo_sqlite_id", c.getInt(c.getColumnIndex("desecho_motivo_sqlite_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Reads one row by local id, including its pg id and isactive. There are no joins, so the row
     * is returned whenever it exists. A missing id gives an empty JSONObject.
     */
    public static JSONObject getDesechoMotivoToSync(int desecho_motivo_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(desecho_motivo_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT desecho_motivo_sqlite_id, desecho_motivo_pg_id, isactive, name " +
                        " FROM " + TABLE_NAME +
                        " WHERE desecho_motivo_sqlite_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("desecho_motivo_sqlite_id", c.getInt(c.getColumnIndex("desecho_motivo_sqlite_id")));
            json.put("desecho_motivo_pg_id", c.getInt(c.getColumnIndex("desecho_motivo_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }
}
