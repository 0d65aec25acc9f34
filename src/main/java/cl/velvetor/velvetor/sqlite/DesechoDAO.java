/*
 * Static helpers that read and write rows of the desecho table in the local SQLite database. Each
 * row links to a ganado row and a desecho_motivo row by their local ids. Every method gets the
 * database from DatabaseManager.getInstance().openDatabase() and calls closeDatabase() before it
 * returns, so no connection is held between calls. postDesecho and putDesecho can also pass a
 * record of table name, local id and command to ClientSyncDAO.postChangeQueue; putPgId writes the
 * pg id and created value without queueing. getDesechoToSync swaps the local foreign keys for pg
 * ids, and the other reads build JSON from matching rows.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesechoDAO {
    /**
     * Used both in the SQL text and as the table_name of every change record, so renaming it
     * changes both at once.
     */
    public static final String TABLE_NAME = "desecho";

    /**
     * Inserts one row from json and returns the local id from executeInsert, which is -1 if the
     * insert fails. isactive, created, ganado_sqlite_id and desecho_motivo_sqlite_id are required,
     * and each throws JSONException when absent. desecho_pg_id falls back to 0 through optInt.
     */
    public static long postDesecho(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " INSERT INTO " + TABLE_NAME + " (desecho_pg_id, isactive, created, ganado_sqlite_id, desecho_motivo_sqlite_id) " +
                                " VALUES (?, ?, ?, ?, ?) ");

        long id;
        try {
            stmt.clearBindings();
            stmt.bindLong(1, json.optInt("desecho_pg_id"));
            stmt.bindString(2, json.getString("isactive"));
            stmt.bindString(3, json.getString("created"));
            stmt.bindLong(4, json.getInt("ganado_sqlite_id"));
            stmt.bindLong(5, json.getInt("desecho_motivo_sqlite_id"));

            // The returned id is the value queued below as table_sqlite_id, so the change record
            // names the row that was just written.
            id = stmt.executeInsert();
        } finally {
            // Closing the statement and then the database in finally keeps each openDatabase
            // paired with one closeDatabase, even when a JSONException or SQL error escapes.
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // The record is built only after the insert has finished and the database is closed. If
        // binding or inserting threw, this point is never reached and nothing is queued.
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
     * Changes only isactive on the row with the given desecho_sqlite_id and leaves every other
     * column as it was. Both keys are required. The row count from executeUpdateDelete is ignored,
     * so an UPDATE record is queued even when no row matched.
     */
    public static void putDesecho(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET isactive = ? " +
                                " WHERE desecho_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindString(1, json.getString("isactive"));
            stmt.bindLong(2, json.getInt("desecho_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            // The id is read from json again here, so it is the same key the UPDATE used.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("desecho_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Stores desecho_pg_id and created on the row with the given desecho_sqlite_id, and all three
     * keys are required. Nothing is queued, so writing these values does not create a new change
     * record.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET desecho_pg_id = ?, created = ? " +
                                " WHERE desecho_sqlite_id = ? ");

        try {
            stmt.clearBindings();
            stmt.bindLong(1, json.getInt("desecho_pg_id"));
            stmt.bindString(2, json.getString("created"));
            stmt.bindLong(3, json.getInt("desecho_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the record for one local row, with the ganado and desecho_motivo pg ids in place of
     * the local foreign keys. Because both joins are inner, a row whose ganado or desecho_motivo
     * row is missing gives no result, and the method returns an empty JSONObject. If several rows
     * matched, each pass overwrites the same keys and the last row wins.
     */
    public static JSONObject getDesechoToSync(int desecho_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(desecho_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT d.desecho_sqlite_id, d.desecho_pg_id, d.isactive, g.ganado_pg_id, dm.desecho_motivo_pg_id " +
                        " FROM " + TABLE_NAME + " d " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = d.ganado_sqlite_id " +
                        " INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = d.desecho_motivo_sqlite_id " +
                        " WHERE d.desecho_sqlite_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("desecho_sqlite_id", c.getInt(c.getColumnIndex("desecho_sqlite_id")));
            json.put("desecho_pg_id", c.getInt(c.getColumnIndex("desecho_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("desecho_motivo_pg_id", c.getInt(c.getColumnIndex("desecho_motivo_pg_id")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Maps a pg id to a local id. It returns 0 when no row has that pg id, and the id of the last
     * row read when several do.
     */
    public static int getDesechoSQLiteId(int desecho_pg_id) throws JSONException {
        int desecho_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(desecho_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT desecho_sqlite_id " +
                        " FROM " + TABLE_NAME +
                        " WHERE desecho_pg_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            desecho_sqlite_id = c.getInt(c.getColumnIndex("desecho_sqlite_id"));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return desecho_sqlite_id;
    }

    /**
     * Lists only rows with isactive = 'Y' for one ganado_sqlite_id, each holding its local ids and
     * created. A ganado id with no such rows gives an empty results array, not a missing key.
     */
    public static JSONObject getAllDesechoGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(ganado_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT desecho_sqlite_id, created, ganado_sqlite_id, desecho_motivo_sqlite_id " +
                        " FROM " + TABLE_NAME +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND isactive = 'Y' ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();

            json.put("desecho_sqlite_id", c.getInt(c.getColumnIndex("desecho_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("desecho_motivo_sqlite_id", c.getInt(c.getColumnIndex("desecho_motivo_sqlite_id")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        // The array is wrapped under "results", so callers always get an object and never a bare
        // array.
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Returns the active row with the latest created value for one ganado_sqlite_id, plus the
     * desecho_motivo name under the alias dm_name. Ordering uses DATETIME(created), so created
     * must be in a form SQLite's date functions can parse. A value it cannot parse becomes NULL,
     * and NULLs sort last under DESC. When there is no active row the result is an empty
     * JSONObject.
     */
    public static JSONObject getUltimoDesechoGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(ganado_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT d.desecho_sqlite_id, d.created, d.ganado_sqlite_id, d.desecho_motivo_sqlite_id, dm.name dm_name " +
                        " FROM " + TABLE_NAME + " d " +
                        " INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = d.desecho_motivo_sqlite_id " +
                        " WHERE d.ganado_sqlite_id = ? " +
                        " AND d.isactive = 'Y' " +
                        " ORDER BY DATETIME(d.created) DESC LIMIT 1 ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        // LIMIT 1 means this loop runs at most once; the loop form only covers the case where no
        // row comes back.
        while (hayReg) {
            outterJson.put("desecho_sqlite_id", c.getInt(c.getColumnIndex("desecho_sqlite_id")));
            outterJson.put("created", c.getString(c.getColumnIndex("created")));
            outterJson.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            outterJson.put("desecho_motivo_sqlite_id", c.getInt(c.getColumnIndex("desecho_motivo_sqlite_id")));
            outterJson.put("dm_name", c.getString(c.getColumnIndex("dm_name")));

            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }
}
