/*
 * Reads and writes the local medicamento table through SQLite statements and cursors, and passes
 * rows in and out as JSON objects. Every method opens the database through the DatabaseManager
 * singleton and calls closeDatabase before it returns, so each open has one matching close. The
 * insert and update methods can also record a change-queue entry through
 * ClientSyncDAO.postChangeQueue; the entry holds the table name, the local row id and the command.
 * Each row carries two ids: medicamento_sqlite_id, the local key, and medicamento_pg_id, which
 * putPgId writes and getMedicamentoSQLiteId maps back to a local id.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicamentoDAO {

    // Agrega medicamento al sqlite
    public static long postMedicamento(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " INSERT INTO medicamento (medicamento_pg_id, isactive, created, name, resguardo_leche,"
                                + " resguardo_carne, registro_sag, repetir, repetir_cada, repetir_unidad) "
                                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");

        statement.clearBindings();
        long id;
        // The finally block closes the statement and the database whether the binds and the insert
        // succeed or a missing key throws. If a key throws, no queue entry is written.
        try {
            statement.bindLong(1, json.optInt("medicamento_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.optString("created"));
            statement.bindString(4, json.getString("name"));
            statement.bindLong(5, json.getInt("resguardo_leche"));
            statement.bindLong(6, json.getInt("resguardo_carne"));
            statement.bindString(7, json.getString("registro_sag"));
            statement.bindLong(8, json.getInt("repetir"));
            statement.bindLong(9, json.getInt("repetir_cada"));
            statement.bindString(10, json.getString("repetir_unidad"));

            // executeInsert returns the new row id, or -1 if the insert fails. The method both
            // returns and queues that value.
            id = statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry carries only the table, the local id and the command, not the column
        // values. The row has to be read again by local id, which getMedicamentoToSync does.
        if(addToQueue){
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    // Edita medicamento sqlite
    public static void putMedicamento(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " UPDATE medicamento "
                                + " SET isactive = ?, resguardo_leche = ?, resguardo_carne = ?, "
                                + " registro_sag = ?, repetir = ?, repetir_cada = ?, repetir_unidad = ? "
                                + " WHERE medicamento_sqlite_id = ? ");

        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("resguardo_leche"));
            statement.bindLong(3, json.getInt("resguardo_carne"));
            statement.bindString(4, json.getString("registro_sag"));
            statement.bindLong(5, json.getInt("repetir"));
            statement.bindLong(6, json.getInt("repetir_cada"));
            statement.bindString(7, json.getString("repetir_unidad"));
            statement.bindLong(8, json.getInt("medicamento_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The affected-row count from executeUpdateDelete is not read, so the entry is queued
        // whether or not a row matched.
        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("medicamento_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists rows with isactive = 'Y', sorted by name and wrapped as {results: [...]}. The name
     * column is returned under the key m_name.
     */
    public static JSONObject getMedicamentos() throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        // display_name adds the repeat schedule only when repetir and repetir_cada are both
        // positive and repetir_unidad is not empty. A NULL unit also falls to the plain name,
        // because the comparison gives NULL. Example: name Vacuna A, repetir_cada 7,
        // repetir_unidad dias and repetir 3 give Vacuna A, a newline, then (cada 7 dias/3 veces).
        Cursor c = DatabaseManager
                .getInstance()
                .openDatabase()
                .rawQuery(
                        " SELECT medicamento_sqlite_id, medicamento_pg_id, isactive, created, name m_name,"
                                + " resguardo_leche, resguardo_carne,"
                                + " registro_sag, repetir, repetir_cada, repetir_unidad,"
                                + " CASE WHEN repetir > 0 AND repetir_cada > 0 AND repetir_unidad != '' "
                                + " THEN name || '\n(cada ' || repetir_cada || ' ' || repetir_unidad || '/' || repetir || ' veces)' "
                                + " ELSE name END display_name "
                                + " FROM medicamento "
                                + " WHERE isactive = 'Y' "
                                + " ORDER BY name ",
                        null);

        // moveToFirst returns false on an empty result, so when there are no rows, results stays
        // an empty array.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            json.put("medicamento_sqlite_id", c.getInt(c.getColumnIndex("medicamento_sqlite_id")));
            json.put("medicamento_pg_id", c.getInt(c.getColumnIndex("medicamento_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("m_name", c.getString(c.getColumnIndex("m_name")));
            json.put("resguardo_leche", c.getInt(c.getColumnIndex("resguardo_leche")));
            json.put("resguardo_carne", c.getInt(c.getColumnIndex("resguardo_carne")));
            json.put("registro_sag", c.getString(c.getColumnIndex("registro_sag")));
            json.put("repetir", c.getInt(c.getColumnIndex("repetir")));
            json.put("repetir_cada", c.getInt(c.getColumnIndex("repetir_cada")));
            json.put("repetir_unidad", c.getString(c.getColumnIndex("repetir_unidad")));
            json.put("display_name", c.getString(c.getColumnIndex("display_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Stores the server id and the created value for a local row. All three keys use opt getters,
     * so nothing throws. A missing key binds 0 or an empty string, and a missing
     * medicamento_sqlite_id makes the WHERE clause look for id 0.
     */
    public static void putPgId(JSONObject json) {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE medicamento "
                                + " SET medicamento_pg_id = ?, created = ? "
                                + " WHERE medicamento_sqlite_id = ? "
                );

        statement.clearBindings();
        statement.bindLong(1, json.optInt("medicamento_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("medicamento_sqlite_id"));
        statement.executeUpdateDelete();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reads one row by local id and returns the stored name under the key name. If no row matches,
     * the loop never runs and an empty JSONObject comes back. If several rows matched, the last
     * row's values would overwrite the earlier ones.
     */
    public static JSONObject getMedicamentoToSync(int medicamento_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_sqlite_id)};

        Cursor c = db.rawQuery(
                " SELECT medicamento_sqlite_id, medicamento_pg_id, isactive, created, name, resguardo_leche, resguardo_carne, "
                        + " registro_sag, repetir, repetir_cada, repetir_unidad "
                        + " FROM medicamento "
                        + " WHERE medicamento_sqlite_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("medicamento_sqlite_id", c.getInt(c.getColumnIndex("medicamento_sqlite_id")));
            json.put("medicamento_pg_id", c.getInt(c.getColumnIndex("medicamento_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            json.put("resguardo_leche", c.getInt(c.getColumnIndex("resguardo_leche")));
            json.put("resguardo_carne", c.getInt(c.getColumnIndex("resguardo_carne")));
            json.put("registro_sag", c.getString(c.getColumnIndex("registro_sag")));
            json.put("repetir", c.getInt(c.getColumnIndex("repetir")));
            json.put("repetir_cada", c.getInt(c.getColumnIndex("repetir_cada")));
            json.put("repetir_unidad", c.getString(c.getColumnIndex("repetir_unidad")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Returns 0 when no row has that medicamento_pg_id, and the last match's local id when several
     * rows do. postMedicamento binds 0 when the server id is absent, so a lookup of 0 can return
     * such a locally created row.
     */
    public static int getMedicamentoSQLiteId(int medicamento_pg_id) throws JSONException {

        int medicamento_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_pg_id)};

        Cursor c = db.rawQuery(
                " SELECT medicamento_sqlite_id "
                        + " FROM medicamento "
                        + " WHERE medicamento_pg_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            medicamento_sqlite_id =  c.getInt(c.getColumnIndex("medicamento_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicamento_sqlite_id;
    }

}
