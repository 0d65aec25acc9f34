/*
 * Keeps the local tratamiento_diagnostico catalog of diagnosis names, each with an isactive flag
 * and a pg id stored next to its local sqlite id. Every method pairs DatabaseManager.openDatabase
 * with closeDatabase after closing its statement or cursor. Inserts and isactive updates can queue
 * a change record through ClientSyncDAO. getTratamientoDiagnosticoToSync reads the full row for a
 * local id, and putPgId stores a pg id for a local row without queueing.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoDiagnosticoDAO
{
    /**
     * Inserts a diagnosis and returns the new local row id from executeInsert. A missing
     * tratamiento_diagnostico_pg_id binds 0 through optInt. A missing isactive or name throws
     * JSONException before the insert, and the finally block still releases the statement and
     * database.
     */
    public static long postTratamientoDiagnostico(JSONObject json, boolean addToQueue) throws JSONException
    {
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO tratamiento_diagnostico (" +
                        "tratamiento_diagnostico_pg_id, " +
                        "isactive, " +
                        "name) " +
                        " VALUES (?, ?, ?) ");
        long id;
        try
        {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, json.optInt("tratamiento_diagnostico_pg_id"));
            sqLiteStatement.bindString(2, json.getString("isactive"));
            sqLiteStatement.bindString(3, json.getString("name"));
            id = sqLiteStatement.executeInsert();
        }
        finally
        {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // The INSERT queue record is added only after executeInsert has returned, since it carries
        // the new id.
        if (addToQueue)
        {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "tratamiento_diagnostico");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
        return id;
    }

    // Solo actualiza el campo isactive
    public static void putTratamientoDiagnostico(JSONObject json, boolean addToQueue) throws JSONException
    {
        // Both keys are read with getString and getInt, so a missing one throws before the update
        // runs. The UPDATE queue record is added even when no row matched the id.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento_diagnostico " +
                        " SET isactive = ? " +
                        " WHERE tratamiento_diagnostico_sqlite_id = ? ");
        try
        {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, json.getString("isactive"));
            sqLiteStatement.bindLong(2, json.getInt("tratamiento_diagnostico_sqlite_id"));
            sqLiteStatement.executeUpdateDelete();
        }
        finally
        {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        if (addToQueue)
        {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "tratamiento_diagnostico");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("tratamiento_diagnostico_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists only the diagnoses with isactive 'Y', sorted by name, as a results array with the name
     * under td_name. The query has no placeholders, so null is passed as its arguments.
     */
    public static JSONObject getTratamientoDiagnosticoAll() throws JSONException
    {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(" SELECT td.tratamiento_diagnostico_sqlite_id, td.tratamiento_diagnostico_pg_id, td.name td_name " +
                " FROM tratamiento_diagnostico td " +
                " WHERE td.isactive = 'Y' " +
                " ORDER BY td.name ", null);
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            JSONObject json = new JSONObject();
            json.put("tratamiento_diagnostico_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_sqlite_id")));
            json.put("tratamiento_diagnostico_pg_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_pg_id")));
            json.put("td_name", c.getString(c.getColumnIndex("td_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Both keys are read with getInt, so a missing one throws JSONException. The finally block
     * still closes the statement and database.
     */
    public static void putPgId(JSONObject json) throws JSONException
    {
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento_diagnostico " +
                        " SET tratamiento_diagnostico_pg_id = ? " +
                        " WHERE tratamiento_diagnostico_sqlite_id = ? ");
        try
        {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, json.getInt("tratamiento_diagnostico_pg_id"));
            sqLiteStatement.bindLong(2, json.getInt("tratamiento_diagnostico_sqlite_id"));
            sqLiteStatement.executeUpdateDelete();
        }
        finally
        {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the full row for one local id, including isactive and name, or an empty object when
     * no row has that id.
     */
    public static JSONObject getTratamientoDiagnosticoToSync(int tratamiento_diagnostico_sqlite_id) throws JSONException
    {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(tratamiento_diagnostico_sqlite_id)};
        Cursor c = db.rawQuery(" SELECT td.tratamiento_diagnostico_sqlite_id, td.tratamiento_diagnostico_pg_id, td.isactive, td.name " +
                " FROM tratamiento_diagnostico td " +
                " WHERE tratamiento_diagnostico_sqlite_id = ? ",
                args);
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            json.put("tratamiento_diagnostico_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_sqlite_id")));
            json.put("tratamiento_diagnostico_pg_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("name", c.getString(c.getColumnIndex("name")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    // Devuelve 0 si no existe un diagnóstico con ese pg_id
    public static int getTratamientoDiagnosticoSQLiteId(int tratamiento_diagnostico_pg_id) throws JSONException
    {
        int tratamiento_diagnostico_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(tratamiento_diagnostico_pg_id)};
        Cursor c = db.rawQuery(" SELECT tratamiento_diagnostico_sqlite_id " +
                        " FROM tratamiento_diagnostico " +
                        " WHERE tratamiento_diagnostico_pg_id = ? ",
                args);
        // When several rows share the pg id, the last one the cursor visits wins, and the query
        // sets no order.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            tratamiento_diagnostico_sqlite_id = c.getInt(c.getColumnIndex("tratamiento_diagnostico_sqlite_id"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return tratamiento_diagnostico_sqlite_id;
    }
}
