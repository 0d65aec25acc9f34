/*
 * Stores doses in the local medicamento_dosis table, and each dose row points to its parent
 * medicamento by medicamento_sqlite_id. The insert and the isactive update can queue a change
 * entry through ClientSyncDAO.postChangeQueue. putPgId and getMedicamentoDosisSQLiteId link a
 * local row to its server id in each direction. Every method opens the database through
 * DatabaseManager and calls closeDatabase before it returns.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicamentoDosisDAO {

    /**
     * medicamento_dosis_pg_id is optional and binds 0 when absent. isactive, medicamento_sqlite_id
     * and name are required. If one is missing, JSONException propagates after the finally block
     * has closed the statement and the database, and nothing is queued.
     */
    public static long postMedicamentoDosis(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " INSERT INTO medicamento_dosis (medicamento_dosis_pg_id, isactive, medicamento_sqlite_id, name) "
                                + " VALUES (?, ?, ?, ?) ");

        statement.clearBindings();
        long id;
        try {
            statement.bindLong(1, json.optInt("medicamento_dosis_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindLong(3, json.getInt("medicamento_sqlite_id"));
            statement.bindString(4, json.getString("name"));

            // Returns the new row id, or -1 if the insert fails. The same value becomes the queued
            // table_sqlite_id.
            id = statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento_dosis");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Only isactive can change. Setting it to anything but Y hides the dose from
     * getMedicamentoDosis without deleting the row. The queue entry is added whether or not a row
     * matched.
     */
    public static void putMedicamentoDosis(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " UPDATE medicamento_dosis "
                                + " SET isactive = ? "
                                + " WHERE medicamento_dosis_sqlite_id = ? ");

        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("medicamento_dosis_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento_dosis");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("medicamento_dosis_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Returns the active doses of one medicamento sorted by name, as {results: [...]}, with the
     * name under md_name. An unknown medicamento, or one without doses, gives an empty array.
     */
    public static JSONObject getMedicamentoDosis(int medicamento_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_sqlite_id)};

        Cursor c = db.rawQuery(
                " SELECT md.medicamento_dosis_sqlite_id, md.medicamento_dosis_pg_id, md.name md_name "
                        + " FROM medicamento_dosis md "
                        + " WHERE md.medicamento_sqlite_id = ? "
                        + " AND md.isactive = 'Y' "
                        + " ORDER BY md.name ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            json.put("medicamento_dosis_sqlite_id", c.getInt(c.getColumnIndex("medicamento_dosis_sqlite_id")));
            json.put("medicamento_dosis_pg_id", c.getInt(c.getColumnIndex("medicamento_dosis_pg_id")));
            json.put("md_name", c.getString(c.getColumnIndex("md_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Unlike MedicamentoDAO.putPgId, both keys here are required, so a missing key throws
     * JSONException. The finally block still closes the statement and the database.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE medicamento_dosis "
                                + " SET medicamento_dosis_pg_id = ? "
                                + " WHERE medicamento_dosis_sqlite_id = ? "
                );

        statement.clearBindings();
        try {
            statement.bindLong(1, json.getInt("medicamento_dosis_pg_id"));
            statement.bindLong(2, json.getInt("medicamento_dosis_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The inner join adds the parent's medicamento_pg_id. A dose whose parent row does not exist
     * therefore matches nothing and yields an empty JSONObject. The parent's pg id is 0 when the
     * parent was inserted without one.
     */
    public static JSONObject getMedicamentoDosisToSync(int medicamento_dosis_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_dosis_sqlite_id)};

        Cursor c = db.rawQuery(
                " SELECT md.medicamento_dosis_sqlite_id, md.medicamento_dosis_pg_id, md.isactive, md.name, m.medicamento_pg_id "
                        + " FROM medicamento_dosis md "
                        + " INNER JOIN medicamento m ON m.medicamento_sqlite_id = md.medicamento_sqlite_id "
                        + " WHERE medicamento_dosis_sqlite_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("medicamento_dosis_sqlite_id", c.getInt(c.getColumnIndex("medicamento_dosis_sqlite_id")));
            json.put("medicamento_dosis_pg_id", c.getInt(c.getColumnIndex("medicamento_dosis_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            json.put("medicamento_pg_id", c.getInt(c.getColumnIndex("medicamento_pg_id")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Returns 0 when no dose has that server id, and the last match's local id when several doses
     * do. Doses inserted without a server id hold 0, so a lookup of 0 can return one of them.
     */
    public static int getMedicamentoDosisSQLiteId(int medicamento_dosis_pg_id) throws JSONException {
        int medicamento_dosis_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_dosis_pg_id)};

        Cursor c = db.rawQuery(
                " SELECT medicamento_dosis_sqlite_id "
                        + " FROM medicamento_dosis "
                        + " WHERE medicamento_dosis_pg_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            medicamento_dosis_sqlite_id =  c.getInt(c.getColumnIndex("medicamento_dosis_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicamento_dosis_sqlite_id;
    }

}
