/*
 * Maintains the local baja_motivo_org table, whose local sqlite ids are what baja_causa_org rows
 * store to point at a motivo. When asked, it records local changes in ClientSyncDAO's change
 * queue. A row is inserted under a new local sqlite id with a pg id that may be 0; putPgId writes
 * the pg id for that local id, and getBajaMotivoOrgToSync reads one row back. getAllBajaMotivoOrg
 * lists the active rows by name. Each method pairs openDatabase with closeDatabase on
 * DatabaseManager's instance.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BajaMotivoOrgDAO {

    /**
     * Used only as table_name in queue entries. The SQL strings name the table themselves, so this
     * constant does not change which table is queried.
     */
    public static final String TABLE_NAME = "baja_motivo_org";

    /**
     * Inserta una baja_motivo_org
     *
     * @param json
     * @param addToQueue indica si se debe agregar al queue
     * @return
     * @throws JSONException
     */
    public static long postBajaMotivoOrg(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                  " INSERT INTO baja_motivo_org (baja_motivo_org_pg_id, isactive, name) " // 1
                + " VALUES (?, ?, ?) " // 2
        );

        statement.clearBindings();

        long id;
        try {
            // A missing baja_motivo_org_pg_id binds 0, while isactive and name are required.
            // getString throws JSONException for either before the insert runs, and the finally
            // block still closes the statement and the database.
            statement.bindLong(1, json.optInt("baja_motivo_org_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("name"));

            id = statement.executeInsert();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        // No queue entry is made if the insert threw. Example: addToQueue true and new row id 4
        // queue {table_name: "baja_motivo_org", table_sqlite_id: 4, command: "INSERT"}.
        if (addToQueue) {

            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        // The returned local id is the value baja_causa_org rows bind as
        // baja_motivo_org_sqlite_id.
        return id;
    }

    /**
     * Actualiza una baja_motivo_org
     *
     * @param json
     * @param addToQueue indica si se debe agregar al queue
     * @throws JSONException
     */
    public static void putBajaMotivoOrg(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                " UPDATE baja_motivo_org "
                        + " SET isactive = ? " //1
                        + " WHERE baja_motivo_org_sqlite_id = ? " //2
        );

        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            // Only isactive changes, and the row is found by its local id. A motivo set to 'N'
            // drops out of getAllBajaMotivoOrg, but its baja_causa_org rows keep their own
            // isactive and still appear in getAllBajaCausaOrg for that motivo id.
            statement.bindLong(2, json.getInt("baja_motivo_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {

            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", TABLE_NAME);
            // This getInt cannot fail here, because the same key was already read for the bind
            // above. The queued id is the local sqlite id.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("baja_motivo_org_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /** Actualiza la baja_motivo_org_pg_id de un registro
     *
     * @param json
     * @throws JSONException
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Sets the pg id that BajaCausaOrgDAO's sync query joins on for causa rows that point to
        // this motivo. No queue entry is written.
        SQLiteStatement statement = db.compileStatement(
                  " UPDATE baja_motivo_org "
                + " SET baja_motivo_org_pg_id = ? " //1
                + " WHERE baja_motivo_org_sqlite_id = ? " //2
        );

        statement.clearBindings();

        try {
            statement.bindLong(1, json.getInt("baja_motivo_org_pg_id"));
            statement.bindLong(2, json.getInt("baja_motivo_org_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /** Obtiene una baja_motivo_org para sincronizar
     *
     * @param baja_motivo_org_sqlite_id
     * @return
     * @throws JSONException
     */
    public static JSONObject getBajaMotivoOrgToSync(int baja_motivo_org_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { Integer.toString(baja_motivo_org_sqlite_id) };

        // The query reads this table alone. An unknown id leaves json empty, and that empty object
        // is returned.
        Cursor c = db.rawQuery(
                  " SELECT bm.baja_motivo_org_sqlite_id, bm.baja_motivo_org_pg_id, bm.isactive, bm.name "
                + " FROM baja_motivo_org bm "
                + " WHERE bm.baja_motivo_org_sqlite_id = ? ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            // Every row overwrites the same keys on one object, so only the last row visited would
            // remain.
            json.put("baja_motivo_org_sqlite_id", c.getInt(c.getColumnIndex("baja_motivo_org_sqlite_id")));
            json.put("baja_motivo_org_pg_id", c.getInt(c.getColumnIndex("baja_motivo_org_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /** Obtiene una baja_motivo_org_sqlite_id dada una baja_motivo_org_pg_id
     *
     * @param baja_motivo_org_pg_id
     * @return
     * @throws JSONException
     */
    public static int getBajaMotivoOrgSQLiteId(int baja_motivo_org_pg_id) throws JSONException {

        // Returns 0 when nothing matches. Since rows inserted without a pg id store 0, a lookup
        // for 0 can match several rows, and the last one visited is returned.
        int baja_motivo_org_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { Integer.toString(baja_motivo_org_pg_id) };

        Cursor c = db.rawQuery(
                  " SELECT baja_motivo_org_sqlite_id "
                + " FROM baja_motivo_org "
                + " WHERE baja_motivo_org_pg_id = ? ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            baja_motivo_org_sqlite_id = c.getInt(c.getColumnIndex("baja_motivo_org_sqlite_id"));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return baja_motivo_org_sqlite_id;
    }

    /** Obtiene todas las baja_motivo_org activas
     *
     * @return
     * @throws JSONException
     */
    public static JSONObject getAllBajaMotivoOrg() throws JSONException {

        JSONObject json;
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The query takes no arguments; its only filter is isactive = 'Y'. An empty table or no
        // active rows gives {"results": []}.
        Cursor c = db.rawQuery(
                  " SELECT bm.baja_motivo_org_sqlite_id, bm.baja_motivo_org_pg_id, bm.isactive, bm.name "
                + " FROM baja_motivo_org bm "
                + " WHERE bm.isactive = 'Y' "
                + " ORDER BY bm.name ",
                null);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            json = new JSONObject();

            json.put("baja_motivo_org_sqlite_id", c.getInt(c.getColumnIndex("baja_motivo_org_sqlite_id")));
            json.put("baja_motivo_org_pg_id", c.getInt(c.getColumnIndex("baja_motivo_org_pg_id")));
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
