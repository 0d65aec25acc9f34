/*
 * Maintains the local baja_causa_org table, where each row points to a baja_motivo_org row through
 * that row's local sqlite id, and feeds the change queue kept by ClientSyncDAO. Inserts and
 * isactive updates can add a queue entry naming the table, the local row id and the command.
 * putPgId then stores the pg id for a local row, and getBajaCausaOrgToSync builds one row's object
 * with the motivo given by its pg id instead. Every method opens the database through
 * DatabaseManager and calls closeDatabase before it returns.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BajaCausaOrgDAO {

    /**
     * Written as table_name in change-queue entries. The SQL strings spell the table name out on
     * their own, so changing this constant changes only the queue entries.
     */
    public static final String TABLE_NAME = "baja_causa_org";

    /**
     * Inserta una baja_causa_org
     *
     * @param json
     * @param addToQueue indica si se debe agregar al queue
     * @return
     * @throws JSONException
     */
    public static long postBajaCausaOrg(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                  " INSERT INTO baja_causa_org (baja_causa_org_pg_id, isactive, name, "
                + "baja_motivo_org_sqlite_id) " // 1
                + " VALUES (?, ?, ?, ?) " // 2
        );

        statement.clearBindings();

        long id;
        try {
            // Only the pg id is optional and binds 0 when missing. getString and getInt throw
            // JSONException for a missing isactive, name or baja_motivo_org_sqlite_id before the
            // insert runs.
            statement.bindLong(1, json.optInt("baja_causa_org_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("name"));
            statement.bindLong(4, json.getInt("baja_motivo_org_sqlite_id"));

            id = statement.executeInsert();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is written only after the insert has returned and the database is
        // closed, so a failure above adds no entry. Example: addToQueue true with new row id 15
        // queues {table_name: "baja_causa_org", table_sqlite_id: 15, command: "INSERT"}.
        if (addToQueue) {

            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        // The local row id returned here is the key that putBajaCausaOrg, putPgId and
        // getBajaCausaOrgToSync use to find the row.
        return id;
    }

    /**
     * Actualiza una baja_causa_org
     *
     * @param json
     * @param addToQueue indica si se debe agregar al queue
     * @throws JSONException
     */
    public static void putBajaCausaOrg(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                " UPDATE baja_causa_org "
                        + " SET isactive = ? "
                        + " WHERE baja_causa_org_sqlite_id = ? "
        );

        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            // Unlike the insert, both keys are required here. The row is chosen by its local
            // sqlite id, not its pg id.
            statement.bindLong(2, json.getInt("baja_causa_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {

            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", TABLE_NAME);
            // Reading baja_causa_org_sqlite_id again cannot throw at this point, because the bind
            // above already read it successfully. The queued id is the local one.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("baja_causa_org_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /** Actualiza la baja_causa_org_pg_id de un registro
     *
     * @param json
     * @throws JSONException
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Writes the pg id onto the row named by its local id, and adds no queue entry, so this
        // change itself is never queued.
        SQLiteStatement statement = db.compileStatement(
                  " UPDATE baja_causa_org "
                + " SET baja_causa_org_pg_id = ? "
                + " WHERE baja_causa_org_sqlite_id = ? "
        );

        statement.clearBindings();

        try {
            statement.bindLong(1, json.getInt("baja_causa_org_pg_id"));
            statement.bindLong(2, json.getInt("baja_causa_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Obtiene una baja_causa_org para sincronizar
     *
     * @param baja_causa_org_sqlite_id
     * @return
     * @throws JSONException
     */
    public static JSONObject getBajaCausaOrgToSync(int baja_causa_org_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { Integer.toString(baja_causa_org_sqlite_id) };

        // The inner join replaces the row's local baja_motivo_org_sqlite_id with that motivo's pg
        // id. If the motivo row is missing, the join returns nothing.
        Cursor c = db.rawQuery(
                  " SELECT bc.baja_causa_org_sqlite_id, bc.baja_causa_org_pg_id, bc.isactive, bc.name, "
                + " bm.baja_motivo_org_pg_id "
                + " FROM baja_causa_org bc "
                + " INNER JOIN baja_motivo_org bm ON bm.baja_motivo_org_sqlite_id = bc.baja_motivo_org_sqlite_id "
                + " WHERE bc.baja_causa_org_sqlite_id = ? ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        // Every row writes into the same json object, so a later row would overwrite an earlier
        // one. When no row matches, the method returns an empty object {}.
        while (hayReg) {

            json.put("baja_causa_org_sqlite_id", c.getInt(c.getColumnIndex("baja_causa_org_sqlite_id")));
            json.put("baja_causa_org_pg_id", c.getInt(c.getColumnIndex("baja_causa_org_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            json.put("baja_motivo_org_pg_id", c.getInt(c.getColumnIndex("baja_motivo_org_pg_id")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /** Obtiene una baja_causa_org_sqlite_id dada una baja_causa_org_pg_id
     *
     * @param baja_causa_org_pg_id
     * @return
     * @throws JSONException
     */
    public static int getBajaCausaOrgSQLiteId(int baja_causa_org_pg_id) throws JSONException {

        // Stays 0 when no row has the given pg id. Rows inserted without a pg id hold 0, so a
        // lookup for 0 can match several rows, and the last one the cursor visits wins; the order
        // is not set because the query has no ORDER BY.
        int baja_causa_org_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { Integer.toString(baja_causa_org_pg_id) };

        Cursor c = db.rawQuery(
                  " SELECT baja_causa_org_sqlite_id "
                + " FROM baja_causa_org "
                + " WHERE baja_causa_org_pg_id = ? ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            baja_causa_org_sqlite_id = c.getInt(c.getColumnIndex("baja_causa_org_sqlite_id"));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return baja_causa_org_sqlite_id;
    }

    /** Obtiene todas las baja_causa_org activas de una baja_motivo_org
     *
     * @param baja_motivo_org_sqlite_id
     * @return
     * @throws JSONException
     */
    public static JSONObject getAllBajaCausaOrg(int baja_motivo_org_sqlite_id) throws JSONException {

        JSONObject json;
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { Integer.toString(baja_motivo_org_sqlite_id) };

        // Lists only the given motivo's rows whose isactive is exactly 'Y', ordered by name. When
        // none match, the result is {"results": []}.
        Cursor c = db.rawQuery(
                  " SELECT bc.baja_causa_org_sqlite_id, bc.baja_causa_org_pg_id, bc.isactive, bc.name "
                + " FROM baja_causa_org bc "
                + " WHERE bc.baja_motivo_org_sqlite_id = ? "
                + " AND bc.isactive = 'Y' "
                + " ORDER BY bc.name ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            json = new JSONObject();

            json.put("baja_causa_org_sqlite_id", c.getInt(c.getColumnIndex("baja_causa_org_sqlite_id")));
            json.put("baja_causa_org_pg_id", c.getInt(c.getColumnIndex("baja_causa_org_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
}
