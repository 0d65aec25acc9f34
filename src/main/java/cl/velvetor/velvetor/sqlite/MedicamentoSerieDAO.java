/*
 * Manages the medicamento_serie table, whose rows carry a name and a fecha_vencimiento and are
 * each tied to a medicamento by medicamento_sqlite_id. Inserts and isactive updates can queue a
 * change entry through ClientSyncDAO.postChangeQueue. putPgId records the server id for a local
 * row, and getMedicamentoSerieSQLiteId maps a server id back to a local one.
 * getMedicamentoSerieToSync returns one row together with its parent's server id, and
 * getAllMedicamentoSerie lists the active rows of one medicamento with a display label. Each
 * method opens the database through DatabaseManager and closes it before it returns.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicamentoSerieDAO {

    public static final String TABLE_NAME = "medicamento_serie";

    /**
     * medicamento_serie_pg_id binds 0 when absent. The other four keys are required and throw
     * JSONException if missing, in which case nothing is queued. fecha_vencimiento is stored as
     * given, with no format check.
     */
    public static long postMedicamentoSerie(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " INSERT INTO medicamento_serie (medicamento_serie_pg_id, isactive, name, fecha_vencimiento, medicamento_sqlite_id) "
                                + " VALUES (?, ?, ?, ?, ?) ");

        statement.clearBindings();
        long id;
        try {
            statement.bindLong(1, json.optInt("medicamento_serie_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("name"));
            statement.bindString(4, json.getString("fecha_vencimiento"));
            statement.bindLong(5, json.getInt("medicamento_sqlite_id"));

            // Gives -1 on failure, otherwise the new row id, which is also the queued
            // table_sqlite_id.
            id = statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento_serie");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Only isactive is written, and a value other than Y drops the row from
     * getAllMedicamentoSerie. The queue entry is added even if no row matched.
     */
    public static void putMedicamentoSerie(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager
                .getInstance()
                .openDatabase()
                .compileStatement(
                        " UPDATE medicamento_serie "
                                + " SET isactive = ? "
                                + " WHERE medicamento_serie_sqlite_id = ? ");

        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("medicamento_serie_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "medicamento_serie");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("medicamento_serie_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Both keys are required. The finally block closes the statement and the database even when a
     * getInt throws.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase()
                .compileStatement(
                        " UPDATE medicamento_serie "
                                + " SET medicamento_serie_pg_id = ? "
                                + " WHERE medicamento_serie_sqlite_id = ? "
                );

        statement.clearBindings();
        try {
            statement.bindLong(1, json.getInt("medicamento_serie_pg_id"));
            statement.bindLong(2, json.getInt("medicamento_serie_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Because of the inner join, a serie whose medicamento row does not exist returns an empty
     * JSONObject. Otherwise the result includes the parent's medicamento_pg_id. If several rows
     * matched, the last one's values would win.
     */
    public static JSONObject getMedicamentoSerieToSync(int medicamento_serie_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_serie_sqlite_id)};

        Cursor c = db.rawQuery(
                " SELECT ms.medicamento_serie_sqlite_id, ms.medicamento_serie_pg_id, ms.isactive, "
                        + " ms.name, ms.fecha_vencimiento, m.medicamento_pg_id "
                        + " FROM medicamento_serie ms "
                        + " INNER JOIN medicamento m ON m.medicamento_sqlite_id = ms.medicamento_sqlite_id "
                        + " WHERE ms.medicamento_serie_sqlite_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("medicamento_serie_sqlite_id", c.getInt(c.getColumnIndex("medicamento_serie_sqlite_id")));
            json.put("medicamento_serie_pg_id", c.getInt(c.getColumnIndex("medicamento_serie_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            json.put("fecha_vencimiento", c.getString(c.getColumnIndex("fecha_vencimiento")));
            json.put("medicamento_pg_id", c.getInt(c.getColumnIndex("medicamento_pg_id")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Returns 0 when nothing matches. Rows inserted without a server id hold 0, so a lookup of 0
     * can return one of them.
     */
    public static int getMedicamentoSerieSQLiteId(int medicamento_serie_pg_id) throws JSONException {
        int medicamento_serie_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_serie_pg_id)};

        Cursor c = db.rawQuery(
                " SELECT medicamento_serie_sqlite_id "
                        + " FROM medicamento_serie "
                        + " WHERE medicamento_serie_pg_id = ? ", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            medicamento_serie_sqlite_id = c.getInt(c.getColumnIndex("medicamento_serie_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return medicamento_serie_sqlite_id;
    }

    /**
     * Returns the active series of one medicamento sorted by name, as {results: [...]}, with the
     * name under ms_name. display_name is the name, a dash, and fecha_vencimiento reformatted as
     * day/month/year by STRFTIME. If DATE cannot parse the stored text it gives NULL, and
     * concatenating with NULL makes the whole display_name NULL.
     */
    public static JSONObject getAllMedicamentoSerie(int medicamento_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(medicamento_sqlite_id)};

        Cursor c = db.rawQuery(
                " SELECT ms.medicamento_serie_sqlite_id, ms.medicamento_serie_pg_id, ms.isactive, "
                        + " ms.name ms_name, ms.fecha_vencimiento, "
                        + " ms.name || ' - ' || STRFTIME('%d/%m/%Y', DATE(ms.fecha_vencimiento)) display_name "
                        + " FROM medicamento_serie ms "
                        + " WHERE ms.medicamento_sqlite_id = ? "
                        + " AND ms.isactive = 'Y' "
                        + " ORDER BY ms.name", args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            json.put("medicamento_serie_sqlite_id", c.getInt(c.getColumnIndex("medicamento_serie_sqlite_id")));
            json.put("medicamento_serie_pg_id", c.getInt(c.getColumnIndex("medicamento_serie_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ms_name", c.getString(c.getColumnIndex("ms_name")));
            json.put("fecha_vencimiento", c.getString(c.getColumnIndex("fecha_vencimiento")));
            // A NULL display_name comes back from the cursor as a null string. put with a null
            // value removes the key, so that entry then has no display_name.
            json.put("display_name", c.getString(c.getColumnIndex("display_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

}
