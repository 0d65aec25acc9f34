/*
 * Reads and writes the local SQLite busqueda table, mapping rows to and from org.json objects
 * whose keys match the column names. Every method opens the database through DatabaseManager and
 * calls closeDatabase before it returns, so calls do not depend on one another. postBusqueda
 * inserts a row that carries its busqueda_pg_id. putBusqueda changes only estado and can record
 * the change with ClientSyncDAO. The two getters read rows back: a short list for display, and a
 * single row shaped for sync.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaDAO {
    /**
     * Every bound value comes from getInt or getString, so a missing key throws JSONException
     * before executeInsert runs. The finally block still closes the statement and releases the
     * database. Returns the row id that executeInsert gives.
     */
    public static long postBusqueda(JSONObject json) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO busqueda (busqueda_pg_id, created, descripcion, estado) "
                + " VALUES (?, ?, ?, ?) ";

        SQLiteStatement statement = db.compileStatement(sql);
        long id;
        try {
            statement.clearBindings();

            statement.bindLong(1, json.getInt("busqueda_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindString(3, json.getString("descripcion"));
            statement.bindString(4, json.getString("estado"));

            id = statement.executeInsert();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        return id;
    }

    /**
     * Only estado changes, on the row matched by busqueda_pg_id, and a match of zero rows raises
     * no error. With addToQueue set, the queue entry is written after the database is released,
     * with busqueda_pg_id as table_sqlite_id and command UPDATE.
     */
    public static void putBusqueda(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE busqueda "
                + " SET estado = ? "
                + " WHERE busqueda_pg_id = ? ";

        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("estado"));
            statement.bindLong(2, json.getInt("busqueda_pg_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "busqueda");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("busqueda_pg_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Returns {"results": [...]} holding at most 15 searches that are not Anulado, each with its
     * count of active busqueda_ganado rows in animales.
     */
    public static JSONObject getBusquedas() throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The LEFT JOIN keeps searches that have no active animals, and COUNT skips the NULL ids,
        // which gives 0 for them. A NULL estado fails the != test and is left out. estado != 'En
        // Proceso' sorts as 0 for rows in progress and 1 for the rest, so those rows come first,
        // then higher ids. Example: ids 3 En Proceso, 5 En Proceso and 7 Finalizado come out as 5,
        // 3, 7.
        String sql = " SELECT b.busqueda_pg_id, b.created, b.descripcion, b.estado, COUNT(bg2.busqueda_ganado_pg_id) animales "
                + " FROM busqueda b "
                + " LEFT JOIN (SELECT bg.busqueda_ganado_pg_id, bg.busqueda_pg_id "
                + "            FROM busqueda_ganado bg "
                + "            WHERE bg.isactive = 'Y') bg2 ON bg2.busqueda_pg_id = b.busqueda_pg_id "
                + " WHERE b.estado != 'Anulado' "
                + " GROUP BY b.busqueda_pg_id "
                + " ORDER BY b.estado != 'En Proceso', b.busqueda_pg_id DESC "
                + " LIMIT 15 ";

        Cursor c = db.rawQuery(sql, null);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            // campos
            json.put("busqueda_pg_id", c.getInt(c.getColumnIndex("busqueda_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("animales", c.getInt(c.getColumnIndex("animales")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Returns an object with busqueda_pg_id and estado, or an empty object when no row has that
     * id.
     */
    public static JSONObject getBusquedaToSync(int busqueda_pg_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(busqueda_pg_id)};
        String sql = " SELECT b.busqueda_pg_id, b.estado "
                + " FROM busqueda b "
                + " WHERE b.busqueda_pg_id = ? ";

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            // campos
            json.put("busqueda_pg_id", c.getInt(c.getColumnIndex("busqueda_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }
}
