/*
 * Stores and reads cambio_diio rows, each recording that an animal moved from a previous diio to a
 * new one within a fundo. postCambioDiio inserts locally and can queue an INSERT with
 * ClientSyncDAO under the row id it got. getCambioDiioToSync reads a row with its local ids turned
 * into pg ids through joins, and putPgId writes the pg id and created value back onto the local
 * row. getCambiosDiio lists a fundo's changes, with a date filter and a sort chosen by display
 * strings. Each method opens the database through DatabaseManager and calls closeDatabase.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CambioDiioDAO {
    /**
     * Values are read with optInt and optString, so missing keys bind defaults instead of
     * throwing. The queue entry is written after the database is released and stores the id that
     * executeInsert returned, and the method returns that same id.
     */
    public static long postCambioDiio(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO cambio_diio (cambio_diio_pg_id, ganado_sqlite_id, created, "
                + "                             diio_nuevo_sqlite_id, diio_anterior_sqlite_id, fundo_pg_id, "
                + "                             fecha_cambio_diio) "
                + " VALUES (?, ?, ?, ?, ?, ?, ?) ";

        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();

        statement.bindLong(1, json.optInt("cambio_diio_pg_id")); // OPCIONAL O RETORNA EL DEFAULT QUE ES 0

        statement.bindLong(2, json.optInt("ganado_sqlite_id"));
        statement.bindString(3, json.optString("created"));
        statement.bindLong(4, json.optInt("diio_nuevo_sqlite_id"));
        statement.bindLong(5, json.optInt("diio_anterior_sqlite_id"));
        statement.bindLong(6, json.optInt("fundo_pg_id"));
        statement.bindString(7, json.optString("fecha_cambio_diio"));

        long id = statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "cambio_diio");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Both filter parameters must be non-null for the String switches. An unmatched date value
     * adds no date condition, and an unmatched order value adds no ORDER BY.
     */
    public static JSONObject getCambiosDiio(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";

        switch (dateFilterParam) {
            // Hoy compares the calendar date of created with today in local time.
            case "Hoy": dateFilter = " AND DATE(cd.created) = DATE('now', 'localtime') "; break;
            case "Todos": dateFilter = " AND DATE(cd.created, '+60 day') > DATE('now', 'localtime') "; break;
        }

        String orderByFilter = "";

        switch (orderByFilterParam) {
            case "DIIO Nuevo": orderByFilter = " ORDER BY CAST(d1.diio AS INTEGER) "; break;
            case "DIIO Anterior": orderByFilter = " ORDER BY CAST(d2.diio AS INTEGER) "; break;
            // The highest cambio_diio_sqlite_id comes first.
            case "Ingreso": orderByFilter = " ORDER BY cd.cambio_diio_sqlite_id DESC "; break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(fundo_pg_id)};
        // The inner joins need both diio rows and the fundo to exist, so a change whose diio or
        // fundo row is absent does not appear. The two diio joins are aliased d1_diio and d2_diio
        // so that both tag values survive in one row.
        String sql = " SELECT cd.cambio_diio_sqlite_id, cd.created, d1.diio d1_diio, d1.eid, d2.diio d2_diio, f.name f_name, cd.fecha_cambio_diio "
                + " FROM cambio_diio cd "
                + " INNER JOIN diio d1 ON d1.diio_sqlite_id = cd.diio_nuevo_sqlite_id "
                + " INNER JOIN diio d2 ON d2.diio_sqlite_id = cd.diio_anterior_sqlite_id "
                + " INNER JOIN fundo f ON f.fundo_pg_id = cd.fundo_pg_id "
                + " WHERE cd.fundo_pg_id = ? " + dateFilter + orderByFilter;

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            // campos de cambio_diio
            json.put("cambio_diio_sqlite_id", c.getInt(c.getColumnIndex("cambio_diio_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            // campos de diio (nuevo)
            json.put("d1_diio", c.getString(c.getColumnIndex("d1_diio")));
            json.put("eid", c.getString(c.getColumnIndex("eid")));
            // campos de diio (anterior)
            json.put("d2_diio", c.getString(c.getColumnIndex("d2_diio")));
            // campos de fundo
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            // campos de cambio_diio
            json.put("fecha_cambio_diio", c.getString(c.getColumnIndex("fecha_cambio_diio")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }


    /**
     * Matches on cambio_diio_sqlite_id and overwrites cambio_diio_pg_id and created with the
     * values from json, binding defaults for missing keys. A match of zero rows changes nothing.
     */
    public static void putPgId(JSONObject json) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE cambio_diio "
                + " SET cambio_diio_pg_id = ?, created = ? "
                + " WHERE cambio_diio_sqlite_id = ? ";

        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();

        statement.bindLong(1, json.optInt("cambio_diio_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("cambio_diio_sqlite_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the row keyed for the server: ganado_pg_id and both diio_pg_id values come from
     * joins, and the two diio ids are renamed diio_nuevo_pg_id and diio_anterior_pg_id. An empty
     * object means that no row matched or that a joined row is missing.
     */
    public static JSONObject getCambioDiioToSync(int cambio_diio_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(cambio_diio_sqlite_id)};
        String sql = " SELECT cd.cambio_diio_sqlite_id, g.ganado_pg_id, d1.diio_pg_id d1_diio_pg_id, d2.diio_pg_id d2_diio_pg_id, cd.fundo_pg_id, cd.fecha_cambio_diio "
                + " FROM cambio_diio cd "
                + " INNER JOIN ganado g ON g.ganado_sqlite_id = cd.ganado_sqlite_id "
                + " INNER JOIN diio d1 ON d1.diio_sqlite_id = cd.diio_nuevo_sqlite_id "
                + " INNER JOIN diio d2 ON d2.diio_sqlite_id = cd.diio_anterior_sqlite_id "
                + " WHERE cd.cambio_diio_sqlite_id = ? ";

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            // campos
            json.put("cambio_diio_sqlite_id", c.getInt(c.getColumnIndex("cambio_diio_sqlite_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("diio_nuevo_pg_id", c.getInt(c.getColumnIndex("d1_diio_pg_id")));
            json.put("diio_anterior_pg_id", c.getInt(c.getColumnIndex("d2_diio_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("fecha_cambio_diio", c.getString(c.getColumnIndex("fecha_cambio_diio")));
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }
}
