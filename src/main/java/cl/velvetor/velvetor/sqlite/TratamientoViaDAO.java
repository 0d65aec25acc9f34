/*
 * Stores tratamiento_via rows locally and lists the active ones, with each row identified by its
 * server pg id rather than a local id. Insert and update each open the database through
 * DatabaseManager, close their statement and release the database in a finally block, and can then
 * add a change-queue entry through ClientSyncDAO under TABLE_NAME. getAllTratamientoVia returns
 * the active rows sorted by name inside a "results" array.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoViaDAO {

    /**
     * Used as the table_name of every change-queue entry this class writes, so it must match the
     * table in the SQL.
     */
    public final static String TABLE_NAME = "tratamiento_via";

    //region Post
    public static long postTratamientoVia(JSONObject json, boolean addToQueue) throws JSONException {
        long last_insert_id;

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO tratamiento_via (tratamiento_via_pg_id, isactive, name) " +
                " VALUES (?, ?, ?) "
        );

        try {
            sqLiteStatement.clearBindings();
            // All three keys are required: get* throws JSONException if any is missing, and the
            // finally block still releases the database.
            sqLiteStatement.bindLong(1, json.getInt("tratamiento_via_pg_id"));
            sqLiteStatement.bindString(2, json.getString("isactive"));
            sqLiteStatement.bindString(3, json.getString("name"));
            last_insert_id = sqLiteStatement.executeInsert();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", last_insert_id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return last_insert_id;
    }
    //endregion

    //region Put
    public static void putTratamientoVia(JSONObject json, boolean addToQueue) throws JSONException {
        // Matches on tratamiento_via_pg_id, not on a local id, and changes only isactive. If no
        // row has that pg id, nothing changes, but the queue entry is still written when
        // addToQueue is true.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento_via " +
                        " SET isactive = ? " +
                        " WHERE tratamiento_via_pg_id = ? "
        );

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, json.getString("isactive"));
            sqLiteStatement.bindLong(2, json.getInt("tratamiento_via_pg_id"));
            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            // table_sqlite_id here carries the pg id taken from the input, not the rowid that
            // postTratamientoVia returns for the same table.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("tratamiento_via_pg_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }
    //endregion

    //region Get

    //region Get all active tratamiento_via
    public static JSONObject getAllTratamientoVia() throws JSONException {
        // Returns {"results": [...]} with an empty array when no row is active.
        JSONObject json, outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        String query;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // name is aliased tv_name, the same key getTratamientoMedicamento uses for the via name,
        // so entries from both methods read alike.
        query = " SELECT tratamiento_via_pg_id, name tv_name " +
                " FROM tratamiento_via " +
                " WHERE isactive = 'Y' " +
                " ORDER BY name ";

        Cursor c = db.rawQuery(query, null);
        boolean hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();
            json.put("tratamiento_via_pg_id", c.getInt(c.getColumnIndex("tratamiento_via_pg_id")));
            json.put("tv_name", c.getString(c.getColumnIndex("tv_name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
    //endregion

    //endregion
}
