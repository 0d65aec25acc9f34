/*
 * Stores and reads treatment rows in the local SQLite tratamiento table, passing them in and out
 * as JSONObject values. Each method opens the database through DatabaseManager and calls
 * closeDatabase after its statement or cursor is closed, so every open is paired with a close.
 * Inserts and estado updates can also add a record to ClientSyncDAO's change queue that names the
 * table, the local row id and the command. putPgId stores a pg id and created value for a local
 * row without queueing anything. getTratamientoToSync builds the JSON for one row, and the list
 * queries join the ganado, diio, diagnosis and medication tables for display.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoDAO
{
    /**
     * Inserts one row and returns the id from executeInsert, which is the local row id that
     * putTratamiento and putPgId later match on tratamiento_sqlite_id. tratamiento_pg_id is read
     * with optInt, so a record without it binds 0. Every other field uses getString or getInt,
     * which throw JSONException when the key is missing, so nothing is inserted.
     */
    public static long postTratamiento(JSONObject json, boolean addToQueue) throws JSONException
    {
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO tratamiento (" +
                        "tratamiento_pg_id, " +
                        "created, " +
                        "ganado_sqlite_id, " +
                        "fundo_pg_id, " +
                        "estado, " +
                        "descripcion, " +
                        "fecha_tratamiento, " +
                        "tratamiento_diagnostico_sqlite_id) " +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ");
        long id;
        try
        {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, json.optInt("tratamiento_pg_id"));
            sqLiteStatement.bindString(2, json.getString("created"));
            sqLiteStatement.bindLong(3, json.getInt("ganado_sqlite_id"));
            sqLiteStatement.bindLong(4, json.getInt("fundo_pg_id"));
            sqLiteStatement.bindString(5, json.getString("estado"));
            sqLiteStatement.bindString(6, json.getString("descripcion"));
            sqLiteStatement.bindString(7, json.getString("fecha_tratamiento"));
            sqLiteStatement.bindLong(8, json.getInt("tratamiento_diagnostico_sqlite_id"));
            id = sqLiteStatement.executeInsert();
        }
        finally
        {
            // Runs even when a binding throws, so the statement and the database opened for
            // compileStatement are released either way.
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // The queue record is built only after the insert has returned, because it carries the new
        // id. An exception above skips it.
        if (addToQueue)
        {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "tratamiento");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
        return id;
    }

    /**
     * Changes only estado, and any other keys in json are ignored. A missing estado or
     * tratamiento_sqlite_id throws before the update, and the finally block still releases the
     * statement and database. The UPDATE queue record is added whether or not a row matched the
     * id.
     */
    public static void putTratamiento(JSONObject json, boolean addToQueue) throws JSONException
    {
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento " +
                        " SET estado = ? " +
                        " WHERE tratamiento_sqlite_id = ? ");
        try
        {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, json.getString("estado"));
            sqLiteStatement.bindLong(2, json.getInt("tratamiento_sqlite_id"));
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
            jsonChangeQueue.put("table_name", "tratamiento");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("tratamiento_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Writes the pg id and created value onto an existing local row, and adds no change-queue
     * entry. Every read uses an opt method, so missing keys bind default values instead of
     * throwing. For example, a missing tratamiento_sqlite_id binds 0, which the WHERE clause
     * compares like any other id.
     */
    public static void putPgId(JSONObject json)
    {
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento " +
                        " SET tratamiento_pg_id = ?, created = ? " +
                        " WHERE tratamiento_sqlite_id = ? ");
        sqLiteStatement.clearBindings();
        sqLiteStatement.bindLong(1, json.optInt("tratamiento_pg_id"));
        sqLiteStatement.bindString(2, json.optString("created"));
        sqLiteStatement.bindLong(3, json.optInt("tratamiento_sqlite_id"));
        sqLiteStatement.executeUpdateDelete();
        sqLiteStatement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the JSON for one row, replacing the local ganado and diagnosis keys with their pg ids
     * from the joined tables. Because of the INNER JOIN, a treatment whose ganado row is missing
     * yields an empty object, the same as an unknown id. The LEFT JOIN keeps treatments that have
     * no matching diagnosis row.
     */
    public static JSONObject getTratamientoToSync(int tratamiento_sqlite_id) throws JSONException
    {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(tratamiento_sqlite_id)};
        Cursor c = db.rawQuery(
                        " SELECT t.tratamiento_sqlite_id, t.tratamiento_pg_id, t.created, g.ganado_pg_id, t.fundo_pg_id, t.estado, t.descripcion, " +
                                " t.fecha_tratamiento, td.tratamiento_diagnostico_pg_id " +
                                " FROM tratamiento t " +
                                " INNER JOIN ganado g ON g.ganado_sqlite_id = t.ganado_sqlite_id " +
                                " LEFT JOIN tratamiento_diagnostico td ON td.tratamiento_diagnostico_sqlite_id = t.tratamiento_diagnostico_sqlite_id " +
                                " WHERE tratamiento_sqlite_id = ? ",
                args);
        // If the query returned several rows, each later row would overwrite the same keys, so the
        // object reflects the last row visited.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            json.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
            json.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("fecha_tratamiento", c.getString(c.getColumnIndex("fecha_tratamiento")));
            json.put("tratamiento_diagnostico_pg_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_pg_id")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    // Devuelve 0 si no existe un tratamiento con ese pg_id
    public static int getTratamientoSQLiteId(int tratamiento_pg_id) throws JSONException
    {
        int tratamiento_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(tratamiento_pg_id)};
        Cursor c = db.rawQuery(" SELECT tratamiento_sqlite_id " +
                        " FROM tratamiento " +
                        " WHERE tratamiento_pg_id = ? ",
                args);
        // When several rows share the pg id, the id from the last row visited is returned. The
        // query has no ORDER BY, so which row that is cannot be relied on.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            tratamiento_sqlite_id = c.getInt(c.getColumnIndex("tratamiento_sqlite_id"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return tratamiento_sqlite_id;
    }

    /**
     * Lists the non-annulled treatments of one fundo for display, wrapped as a results array.
     * dateFilterParam picks both an extra WHERE condition and the ordering. A value outside the
     * listed cases adds no date condition and keeps the default order. A null value throws
     * NullPointerException in the String switch.
     */
    public static JSONObject getTratamientos(int fundo_pg_id, String dateFilterParam) throws JSONException
    {
        String dateFilter = "";
        switch (dateFilterParam)
        {
            case "Hoy":
                // This case compares the created timestamp, not fecha_tratamiento, with the
                // device's local date.
                dateFilter = " AND DATE(t.created) = DATE('now', 'localtime') ";
                break;
            case "1 Semana":
                // Keeps treatments dated inside the period or later. One dated 7 days ago becomes
                // today after '+7 day' and is kept, while one dated 8 days ago becomes yesterday
                // and is dropped. The 14, 30 and 365 day cases below work the same way.
                dateFilter = " AND DATE(t.fecha_tratamiento, '+7 day') >= DATE('now', 'localtime') ";
                break;
            case "2 Semanas":
                dateFilter = " AND DATE(t.fecha_tratamiento, '+14 day') >= DATE('now', 'localtime') ";
                break;
            case "1 Mes":
                dateFilter = " AND DATE(t.fecha_tratamiento, '+30 day') >= DATE('now', 'localtime') ";
                break;
            case "1 Año":
                dateFilter = " AND DATE(t.fecha_tratamiento, '+365 day') >= DATE('now', 'localtime') ";
                break;
            case "Liberación leche":
                // Keeps treatments whose milk release date is today or later. A treatment with no
                // active medication gets a NULL date from the LEFT JOIN, the comparison is then
                // not true, and the row drops out. The carne case behaves alike.
                dateFilter = " AND DATE(t2.resguardo_leche2) >= DATE('now', 'localtime') ";
                break;
            case "Liberación carne":
                dateFilter = " AND DATE(t2.resguardo_carne2) >= DATE('now', 'localtime') ";
                break;
        }

        // Ordenar por en proceso primero, completos al final, y con fecha_tratamiento desc para que siempre el más reciente
        // se muestre arriba del todo y ordenado por numérico ascendente
        String orderByFilter = " ORDER BY t.estado != 'En Proceso', t.estado != 'Completo', DATE(t.fecha_tratamiento) DESC, CAST(d.diio AS INTEGER) ";
        switch (dateFilterParam)
        {
            case "Liberación leche":
                // For the two release filters, the soonest release date comes first, replacing the
                // estado ordering.
                orderByFilter = " ORDER BY DATE(t2.resguardo_leche2) ASC, CAST(d.diio AS INTEGER) ";
                break;
            case "Liberación carne":
                orderByFilter = " ORDER BY DATE(t2.resguardo_carne2) ASC, CAST(d.diio AS INTEGER) ";
                break;
        }
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(fundo_pg_id)};
        // The INNER JOINs list only treatments that have a ganado and a diio row, while the
        // diagnosis and medication data are optional. The t2 subquery groups active
        // tratamiento_medicamento rows per treatment: each application date plus the medication's
        // resguardo days gives a release day, and MAX keeps the latest. For example, an
        // application on day D with 3 days and one on D+1 with 1 day give D+3. GROUP_CONCAT joins
        // the medication names with a comma.
        Cursor c = db.rawQuery(" SELECT t.tratamiento_sqlite_id, t.tratamiento_pg_id, t.created, t.ganado_sqlite_id, d.diio, t.fundo_pg_id, t.estado, t.descripcion, " +
                        " t.fecha_tratamiento, " +
                        " td.name td_name, " +
                        " STRFTIME('%d/%m/%Y', DATE(t2.resguardo_leche2)) resguardo_leche3, " + // Fechas de resguardo en formato dd/mm/aaaa
                        " STRFTIME('%d/%m/%Y', DATE(t2.resguardo_carne2)) resguardo_carne3, " +
                        " t2.m_name m_name2 " +
                        " FROM tratamiento t " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = t.ganado_sqlite_id " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN tratamiento_diagnostico td ON td.tratamiento_diagnostico_sqlite_id = t.tratamiento_diagnostico_sqlite_id " +
                        " LEFT JOIN (SELECT tm.tratamiento_sqlite_id, " +
                                    " DATE(MAX(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_leche)) resguardo_leche2, " +
                                    " DATE(MAX(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_carne)) resguardo_carne2, " +
                                    " GROUP_CONCAT(m.name, ', ') m_name " +
                            " FROM tratamiento_medicamento tm " +
                            " INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                            " WHERE tm.isactive = 'Y' " +
                            " GROUP BY tm.tratamiento_sqlite_id " +
                            " ORDER BY tm.tratamiento_sqlite_id, DATE(tm.fecha_aplicacion)) t2 ON t2.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
                        " WHERE t.fundo_pg_id = ? " +
                        " AND t.estado != 'Anulado' " + dateFilter + orderByFilter,
                args);
        // Each row becomes one object in array, in the SQL order. resguardo_leche3 and
        // resguardo_carne3 are dd/mm/yyyy text, and m_name2 holds the joined medication names. The
        // cursor gives null for those three columns when the treatment has no active medication.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            JSONObject json = new JSONObject();
            json.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
            json.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("fecha_tratamiento", c.getString(c.getColumnIndex("fecha_tratamiento")));
            json.put("td_name", c.getString(c.getColumnIndex("td_name")));
            json.put("resguardo_leche3", c.getString(c.getColumnIndex("resguardo_leche3")));
            json.put("resguardo_carne3", c.getString(c.getColumnIndex("resguardo_carne3")));
            json.put("m_name2", c.getString(c.getColumnIndex("m_name2")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Returns the En Proceso treatments of one ganado as a results array, with the diagnosis name
     * under td_name. Treatments whose diagnosis row is missing are left out by the INNER JOIN. The
     * query sets no order.
     */
    public static JSONObject getTratamientosEnProceso(int ganado_sqlite_id) throws JSONException
    {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(ganado_sqlite_id)};
        Cursor c = db.rawQuery(" SELECT t.tratamiento_sqlite_id, t.tratamiento_pg_id, t.created, t.ganado_sqlite_id, t.fundo_pg_id, t.estado, t.descripcion, " +
                        " t.fecha_tratamiento, t.tratamiento_diagnostico_sqlite_id, td.name td_name " +
                        " FROM tratamiento t " +
                        " INNER JOIN tratamiento_diagnostico td ON td.tratamiento_diagnostico_sqlite_id = t.tratamiento_diagnostico_sqlite_id " +
                        " WHERE t.ganado_sqlite_id = ? " +
                        " AND t.estado = 'En Proceso' ",
                args);
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            JSONObject json = new JSONObject();
            json.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
            json.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("fecha_tratamiento", c.getString(c.getColumnIndex("fecha_tratamiento")));
            json.put("tratamiento_diagnostico_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_diagnostico_sqlite_id")));
            json.put("td_name", c.getString(c.getColumnIndex("td_name")));
            array.put(json);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        outterJson.put("results", array);
        return outterJson;
    }

    /**
     * Reports whether the ganado has an En Proceso or Completo treatment whose fecha_tratamiento
     * falls on the device's local date. Any other estado, such as Anulado, does not count. An
     * empty cursor leaves false, and any row sets true.
     */
    public static boolean tieneTratamientoHoy(int ganado_sqlite_id) throws JSONException
    {
        boolean exists = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String [] args = {Integer.toString(ganado_sqlite_id)};
        Cursor c = db.rawQuery(" SELECT tratamiento_sqlite_id " +
                        " FROM tratamiento " +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND estado IN ('En Proceso', 'Completo') " +
                        " AND DATE(fecha_tratamiento) = DATE('now', 'localtime') ",
                args);
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext())
        {
            exists = true;
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return exists;
    }
}
