/*
 * Static helpers over the diio table in the local SQLite database. Each method opens the database
 * through DatabaseManager and calls closeDatabase() before it returns. postDiio and putDiio write
 * a row and, when addToQueue is true, pass a record of table name, local diio_sqlite_id and
 * command to ClientSyncDAO.postChangeQueue. putDiioPgId stores a pg id on an existing row without
 * queueing. The two reads map a pg id to a local id or build the record for one local row.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

public class DiioDAO {
    /**
     * Private here, so only this class's SQL and change records refer to it.
     */
    private static final String TABLE_NAME = "diio";

    /**
     * Inserts one row and returns its local id, or -1 if executeInsert fails. Only isactive is
     * required. diio and eid fall back to the empty string through optString, and diio_pg_id falls
     * back to 0 through optInt, so a row may carry neither code.
     */
    public static long postDiio(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " INSERT INTO " + TABLE_NAME + " (diio_pg_id, isactive, diio, eid) " +
                                " VALUES (?, ?, ?, ?) ");

        stmt.clearBindings();
        long id;
        try {
            stmt.bindLong(1, json.optInt("diio_pg_id"));
            stmt.bindString(2, json.getString("isactive"));
            stmt.bindString(3, json.optString("diio"));
            stmt.bindString(4, json.optString("eid"));

            id = stmt.executeInsert();
        } finally {
            // Closing in finally pairs this closeDatabase with the openDatabase above even when
            // getString throws.
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // Queued only after the insert succeeded and the database was released. The record carries
        // the new local id with command INSERT.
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
     * Changes only isactive on the row with the given diio_sqlite_id, and both keys are required.
     * The UPDATE record is queued even when no row matched, because the count from
     * executeUpdateDelete is not read.
     */
    public static void putDiio(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET isactive = ? " +
                                " WHERE diio_sqlite_id = ? ");

        stmt.clearBindings();
        try {
            stmt.bindString(1, json.getString("isactive"));
            stmt.bindLong(2, json.getInt("diio_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", json.getInt("diio_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Both values are read with optInt, so this method never throws JSONException and binds 0 for
     * any absent or non-numeric key. It queues no change record.
     */
    public static void putDiioPgId(JSONObject json) {
        SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE " + TABLE_NAME +
                                " SET diio_pg_id = ? " +
                                " WHERE diio_sqlite_id = ? ");

        stmt.clearBindings();
        stmt.bindLong(1, json.optInt("diio_pg_id"));
        stmt.bindLong(2, json.optInt("diio_sqlite_id"));

        stmt.executeUpdateDelete();
        stmt.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns 0 when no row has the pg id. If several rows have it, the last row read decides the
     * result.
     */
    public static int getDiioSQLiteId(int diio_pg_id) throws JSONException {
        int diio_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(diio_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT diio_sqlite_id " +
                        " FROM " + TABLE_NAME +
                        " WHERE diio_pg_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            diio_sqlite_id = c.getInt(c.getColumnIndex("diio_sqlite_id"));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return diio_sqlite_id;
    }

    /**
     * Reads every column of one row by local id. It returns an empty JSONObject when the id does
     * not exist, and callers can check for that before syncing.
     */
    public static JSONObject getDiioToSync(int diio_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] selectionArgs = {Integer.toString(diio_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT diio_sqlite_id, diio_pg_id, isactive, diio, eid " +
                        " FROM " + TABLE_NAME +
                        " WHERE diio_sqlite_id = ? ", selectionArgs);

        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("diio_pg_id", c.getInt(c.getColumnIndex("diio_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("eid", c.getString(c.getColumnIndex("eid")));

            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }
}
