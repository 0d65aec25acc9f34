/*
 * Manages the busqueda_ganado rows that link an animal (ganado_sqlite_id) to a search
 * (busqueda_pg_id), with isactive, encontrado, descripcion and an ingreso sequence number. Updates
 * and sync address rows by busqueda_ganado_pg_id, and lookups use the animal and search pair.
 * Reads see only rows with isactive = 'Y', except getBusquedaGanadoToSync, which reads a row
 * whatever its isactive value. getMaxIngreso gives the highest ingreso in a search, and
 * putBusquedaGanado can log an UPDATE through ClientSyncDAO. Each method opens the database
 * through DatabaseManager and calls closeDatabase before it returns.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.NotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaGanadoDAO {
    /**
     * All eight keys are read with getInt or getString, so any missing key throws JSONException
     * before the insert, and finally still releases the statement and the database.
     * ganado_sqlite_id is a local id, while busqueda_pg_id and busqueda_ganado_pg_id are stored as
     * given. Returns the row id from executeInsert.
     */
    public static long postBusquedaGanado(JSONObject json) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO busqueda_ganado (busqueda_ganado_pg_id, isactive, updated, "
                + "                                 ganado_sqlite_id, busqueda_pg_id, encontrado, "
                + "                                 descripcion, ingreso) "
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

        SQLiteStatement statement = db.compileStatement(sql);
        long id;
        try {
            statement.clearBindings();

            statement.bindLong(1, json.getInt("busqueda_ganado_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("updated"));
            statement.bindLong(4, json.getInt("ganado_sqlite_id"));
            statement.bindLong(5, json.getInt("busqueda_pg_id"));
            statement.bindString(6, json.getString("encontrado"));
            statement.bindString(7, json.getString("descripcion"));
            statement.bindLong(8, json.getInt("ingreso"));

            id = statement.executeInsert();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        return id;
    }

    /**
     * Overwrites isactive, updated, encontrado and ingreso on the row matched by
     * busqueda_ganado_pg_id; ganado_sqlite_id, busqueda_pg_id and descripcion stay as they are.
     * The optional queue entry is written after the database is released and uses
     * busqueda_ganado_pg_id as table_sqlite_id.
     */
    public static void putBusquedaGanado(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE busqueda_ganado "
                + " SET isactive = ?, updated = ?, encontrado = ?, ingreso = ? "
                + " WHERE busqueda_ganado_pg_id = ? ";

        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindString(2, json.getString("updated"));
            statement.bindString(3, json.getString("encontrado"));
            statement.bindLong(4, json.getInt("ingreso"));
            statement.bindLong(5, json.getInt("busqueda_ganado_pg_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "busqueda_ganado");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("busqueda_ganado_pg_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists the active animals of one search. order_by must not be null, because a switch on a
     * null String throws NullPointerException. Any value other than DIIO or Ingreso adds no ORDER
     * BY and leaves the row order to SQLite.
     */
    public static JSONObject getBusquedaGanado(int busqueda_pg_id, String order_by) throws JSONException {
        String ord = "";

        switch (order_by) {
            // CAST makes tag numbers sort as numbers: 9 comes before 10, whereas a text comparison
            // would put 10 first.
            case "DIIO": ord = " ORDER BY CAST(d.diio AS INTEGER) "; break;
            // The highest ingreso comes first.
            case "Ingreso": ord = " ORDER BY bg.ingreso DESC "; break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(busqueda_pg_id)};
        // The inner joins drop links whose ganado or diio row is missing. The LEFT JOIN adds the
        // reason name of an active desecho, and an animal with several active desecho rows appears
        // once for each of them. When none joins, dm_name is NULL, getString returns null, and put
        // with a null value drops the key, so that entry has no dm_name.
        String sql = " SELECT bg.busqueda_ganado_pg_id, bg.isactive, bg.updated, d.diio, bg.encontrado, bg.descripcion, bg.ingreso, "
                + "               g.ganado_sqlite_id, g.tipo_ganado, g.estado_reproductivo, g.estado_leche, ds2.dm_name "
                + " FROM busqueda_ganado bg "
                + " INNER JOIN ganado g ON g.ganado_sqlite_id = bg.ganado_sqlite_id "
                + " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id "
                + " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name "
                + "            FROM desecho ds "
                + "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id "
                + "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id "
                + " WHERE bg.busqueda_pg_id = ? "
                + " AND bg.isactive = 'Y' " + ord;

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            // campos de busqueda_ganado
            json.put("busqueda_ganado_pg_id", c.getInt(c.getColumnIndex("busqueda_ganado_pg_id")));
            // campos de ganado
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            // campos de busqueda_ganado
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("updated", c.getString(c.getColumnIndex("updated")));
            // campos de diio
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            // campos de busqueda_ganado
            json.put("encontrado", c.getString(c.getColumnIndex("encontrado")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("ingreso", c.getInt(c.getColumnIndex("ingreso")));
            // campos de desecho_motivo
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Reads the row whatever its isactive value and swaps the local animal id for ganado_pg_id
     * from the joined ganado row. Returns an empty object when no row matches or when the ganado
     * row is missing.
     */
    public static JSONObject getBusquedaGanadoToSync(int busqueda_ganado_pg_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(busqueda_ganado_pg_id)};
        String sql = " SELECT bg.busqueda_ganado_pg_id, g.ganado_pg_id, busqueda_pg_id, encontrado, "
                + "       descripcion, ingreso "
                + " FROM busqueda_ganado bg "
                + " INNER JOIN ganado g ON g.ganado_sqlite_id = bg.ganado_sqlite_id "
                + " WHERE bg.busqueda_ganado_pg_id = ? ";

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            // campos
            json.put("busqueda_ganado_pg_id", c.getInt(c.getColumnIndex("busqueda_ganado_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("busqueda_pg_id", c.getInt(c.getColumnIndex("busqueda_pg_id")));
            json.put("encontrado", c.getString(c.getColumnIndex("encontrado")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("ingreso", c.getInt(c.getColumnIndex("ingreso")));
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Looks up the active link for one animal in one search; if several rows match, the fields of
     * the last row read win. The cursor and the database are released before NotFoundException is
     * thrown, so callers need no cleanup on that path.
     */
    public static JSONObject getBusquedaGanado(int ganado_sqlite_id, int busqueda_pg_id) throws JSONException, NotFoundException {
        JSONObject outterJson = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(ganado_sqlite_id), Integer.toString(busqueda_pg_id)};
        String sql = " SELECT bg.busqueda_ganado_pg_id, bg.isactive, bg.updated, bg.encontrado, bg.descripcion, bg.ingreso "
                + " FROM busqueda_ganado bg "
                + " WHERE bg.ganado_sqlite_id = ? "
                + " AND bg.busqueda_pg_id = ? "
                + " AND bg.isactive = 'Y' ";

        Cursor c = db.rawQuery(sql, args);
        boolean exists = false;

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            exists = true;
            // campos de busqueda_ganado
            outterJson.put("busqueda_ganado_pg_id", c.getInt(c.getColumnIndex("busqueda_ganado_pg_id")));
            outterJson.put("isactive", c.getString(c.getColumnIndex("isactive")));
            outterJson.put("updated", c.getString(c.getColumnIndex("updated")));
            outterJson.put("encontrado", c.getString(c.getColumnIndex("encontrado")));
            outterJson.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            outterJson.put("ingreso", c.getInt(c.getColumnIndex("ingreso")));
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        if (!exists) {
            throw new NotFoundException("No encontrado");
        }

        return outterJson;
    }

    /**
     * True when at least one active row for the pair has encontrado = 'Si'. An active row with any
     * other encontrado value counts as absent.
     */
    public static boolean existsGanado(int ganado_sqlite_id, int busqueda_pg_id) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(ganado_sqlite_id), Integer.toString(busqueda_pg_id)};
        String sql = " SELECT bg.busqueda_ganado_pg_id "
                + " FROM busqueda_ganado bg "
                + " WHERE bg.ganado_sqlite_id = ? "
                + " AND bg.busqueda_pg_id = ? "
                + " AND bg.encontrado = 'Si' "
                + " AND bg.isactive = 'Y' ";

        Cursor c = db.rawQuery(sql, args);
        boolean exists = false;

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            exists = true;
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return exists;
    }

    /**
     * An aggregate without GROUP BY returns exactly one row, so the loop runs once. Example:
     * active ingreso values 1, 2 and 4, plus an inactive 5, give 4. With no active rows MAX is
     * NULL, which getInt reads as 0, the same as the starting value.
     */
    public static int getMaxIngreso(int busqueda_pg_id) throws JSONException {
        int max_ingreso = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String[] args = {Integer.toString(busqueda_pg_id)};
        String sql = " SELECT MAX(bg.ingreso) ingreso "
                + " FROM busqueda_ganado bg "
                + " WHERE bg.busqueda_pg_id = ? "
                + " AND bg.isactive = 'Y' ";

        Cursor c = db.rawQuery(sql, args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            max_ingreso = c.getInt(c.getColumnIndex("ingreso"));
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return max_ingreso;
    }

    /**
     * Writes only the updated value onto the row matched by busqueda_ganado_pg_id; no other column
     * is touched.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE busqueda_ganado "
                + " SET updated = ? "
                + " WHERE busqueda_ganado_pg_id = ? ";

        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("updated"));
            statement.bindLong(2, json.getInt("busqueda_ganado_pg_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();

            DatabaseManager.getInstance().closeDatabase();
        }
    }
}
