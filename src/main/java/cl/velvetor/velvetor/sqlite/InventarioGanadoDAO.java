/*
 * Stores and reads links between ganado rows and inventories in inventario_ganado; each link has a
 * mangada number and an isactive flag. Links are never deleted here: putInventarioGanado rewrites
 * isactive, and every listing, existence check and max query counts only rows with 'Y'. Inserts
 * and isactive changes can queue a change entry through ClientSyncDAO. getInventarioGanadoToSync
 * turns a link's local ids into ganado and inventario pg ids for sending, while putPgId and
 * getInventarioGanadoSQLiteId store and look up the pg id the server assigns.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventarioGanadoDAO {

    /**
     * Inserts one link and returns its local row id. Only the pg id is optional: optInt stores 0
     * when it is absent. isactive, mangada, ganado_sqlite_id and inventario_sqlite_id must be
     * present, or getString/getInt throws JSONException; the finally block still releases the
     * statement and database, and nothing is queued. Nothing here stops a second active link for
     * the same ganado and inventory; existsGanado is the check for that.
     */
    public static long postInventarioGanado(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO inventario_ganado (inventario_ganado_pg_id, isactive, mangada, ganado_sqlite_id, " +
                " inventario_sqlite_id) " +
                " VALUES (?, ?, ?, ?, ?) "
        );

        sqLiteStatement.clearBindings();
        long id;
        try {
            sqLiteStatement.bindLong(1, json.optInt("inventario_ganado_pg_id"));
            sqLiteStatement.bindString(2, json.getString("isactive"));
            sqLiteStatement.bindLong(3, json.getInt("mangada"));
            sqLiteStatement.bindLong(4, json.getInt("ganado_sqlite_id"));
            sqLiteStatement.bindLong(5, json.getInt("inventario_sqlite_id"));

            id = sqLiteStatement.executeInsert();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inventario_ganado");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Returns the active links of one inventory under "results", each with its diio and ganado
     * fields. order_by chooses the ORDER BY clause. "DIIO" casts diio to INTEGER, so "9" sorts
     * before "10", where text order would put it after. "Ingreso" puts the newest local ids first.
     * Any other value adds no ORDER BY and leaves the row order to SQLite. A null order_by throws
     * NullPointerException from the String switch.
     */
    public static JSONObject getInventarioGanado(int inventario_sqlite_id, String order_by) throws JSONException {

        String ord = "";

        // ord comes only from these fixed literals, so order_by itself never enters the SQL text;
        // the inventory id is still passed as a bound argument.
        switch(order_by){
            case "DIIO":
                ord = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
            case "Ingreso":
                ord = " ORDER BY ig.inventario_ganado_sqlite_id DESC ";
                break;
        }
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT ig.inventario_ganado_sqlite_id, ig.isactive, ig.ganado_sqlite_id, ig.mangada, d.diio, " +
                " g.tipo_ganado, g.estado_reproductivo, g.estado_leche " +
                " FROM inventario_ganado ig " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = ig.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE ig.inventario_sqlite_id = ? " +
                " AND ig.isactive = 'Y' " + ord
                , args);

        // The inner joins on ganado and diio leave out any link whose ganado row, or whose
        // ganado's diio row, is missing.
        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            JSONObject json = new JSONObject();
            json.put("inventario_ganado_sqlite_id", c.getInt(c.getColumnIndex("inventario_ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            array.put(json);
            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Stores the pg id the server assigned to a link, matched by local id. Nothing is queued here.
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE inventario_ganado " +
                " SET inventario_ganado_pg_id = ? " +
                " WHERE inventario_ganado_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();
        try {
            sqLiteStatement.bindLong(1, json.getInt("inventario_ganado_pg_id"));
            sqLiteStatement.bindLong(2, json.getInt("inventario_ganado_sqlite_id"));

            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the send payload for one link, replacing the local ganado and inventario ids with
     * their pg ids through joins. If the parent inventory has no server id yet, inventario_pg_id
     * reads as the stored 0. If no row matches, or a joined row is missing, the result has no
     * keys.
     */
    public static JSONObject getInventarioGanadoToSync(int inventario_ganado_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_ganado_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT ig.inventario_ganado_sqlite_id, ig.inventario_ganado_pg_id, ig.isactive, ig.mangada, " +
                " g.ganado_pg_id, i.inventario_pg_id " +
                " FROM inventario_ganado ig " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = ig.ganado_sqlite_id " +
                " INNER JOIN inventario i ON i.inventario_sqlite_id = ig.inventario_sqlite_id " +
                " WHERE ig.inventario_ganado_sqlite_id = ? "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            json.put("inventario_ganado_sqlite_id", c.getInt(c.getColumnIndex("inventario_ganado_sqlite_id")));
            json.put("inventario_ganado_pg_id", c.getInt(c.getColumnIndex("inventario_ganado_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("inventario_pg_id", c.getInt(c.getColumnIndex("inventario_pg_id")));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * True only when an active link joins this ganado to this inventory. Once a link is set
     * inactive it no longer counts, so the same ganado can be linked again.
     */
    public static boolean existsGanado(int ganado_sqlite_id, int inventario_sqlite_id) throws JSONException {

        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(ganado_sqlite_id), Integer.toString(inventario_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT ig.ganado_sqlite_id " +
                " FROM inventario_ganado ig " +
                " WHERE ig.ganado_sqlite_id = ? " +
                " AND ig.inventario_sqlite_id = ? " +
                " AND ig.isactive = 'Y' "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            exists = true;
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return exists;
    }

    /**
     * Rewrites only the isactive of one link; this is how a link is hidden from, or restored to,
     * every read in this class. Missing keys throw JSONException before the update runs. With
     * addToQueue true, an UPDATE entry is queued with the link's local id.
     */
    public static void putInventarioGanado(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE inventario_ganado " +
                " SET isactive = ? " +
                " WHERE inventario_ganado_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();

        try {
            sqLiteStatement.bindString(1, json.getString("isactive"));
            sqLiteStatement.bindLong(2, json.getInt("inventario_ganado_sqlite_id"));

            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inventario_ganado");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("inventario_ganado_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Reverse lookup from pg id to local id. It returns 0 when no row matches, and the last row
     * read when several do.
     */
    public static int getInventarioGanadoSQLiteId(int inventario_ganado_pg_id) throws JSONException {

        int inventario_ganado_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_ganado_pg_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT inventario_ganado_sqlite_id " +
                " FROM inventario_ganado " +
                " WHERE inventario_ganado_pg_id = ? "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            inventario_ganado_sqlite_id = c.getInt(c.getColumnIndex("inventario_ganado_sqlite_id"));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return inventario_ganado_sqlite_id;
    }

    /**
     * Returns the highest mangada among an inventory's active links.
     */
    public static int getMaxMangada(int inventario_sqlite_id) throws JSONException {

        int max_mangada = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT MAX(mangada) mangada " +
                " FROM inventario_ganado " +
                " WHERE inventario_sqlite_id = ? " +
                " AND isactive = 'Y' "
                , args);

        // The aggregate MAX yields exactly one row, so the loop body runs once. With no active
        // links, that row's value is NULL rather than a number.
        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            max_mangada = c.getInt(c.getColumnIndex("mangada"));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return max_mangada;
    }
}
