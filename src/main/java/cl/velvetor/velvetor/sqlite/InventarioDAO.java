/*
 * Stores and reads inventory records in the local SQLite inventario table. Each record is keyed by
 * a local sqlite id and carries a server pg id, which stays 0 until putPgId writes the one the
 * server assigned. Every method gets the database from DatabaseManager and calls closeDatabase
 * when it is done; the statement-based writes do this in a finally block. Writes made with
 * addToQueue true then add a change entry through ClientSyncDAO, and getInventarioToSync later
 * rebuilds the row to send from its local id.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventarioDAO {

    /**
     * Inserts one inventory and returns the new local row id from executeInsert. inventario_pg_id
     * is read with optInt, so a record created on the device without that key is stored with pg id
     * 0. fundo_pg_id and estado use getInt and getString, which throw JSONException when the key
     * is absent; the finally block still closes the statement and database, and no queue entry is
     * written.
     */
    public static long postInventario(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO inventario (inventario_pg_id, created, fundo_pg_id, estado) " +
                " VALUES (?, ?, ?, ?) "
        );

        sqLiteStatement.clearBindings();
        long id;
        try {
            sqLiteStatement.bindLong(1, json.optInt("inventario_pg_id"));
            sqLiteStatement.bindString(2, json.optString("created"));
            sqLiteStatement.bindLong(3, json.getInt("fundo_pg_id"));
            sqLiteStatement.bindString(4, json.getString("estado"));

            id = sqLiteStatement.executeInsert();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is built only after the insert, because it has to carry the generated
        // local id.
        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inventario");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Changes only the estado column of the row with the given local id; no other field in json is
     * written. An id that matches no row updates nothing, but an UPDATE entry is still queued when
     * addToQueue is true.
     */
    public static void putInventario(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE inventario " +
                " SET estado = ? " +
                " WHERE inventario_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();
        try {
            sqLiteStatement.bindString(1, json.getString("estado"));
            sqLiteStatement.bindLong(2, json.getInt("inventario_sqlite_id"));

            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inventario");
            jsonChangeQueue.put("table_sqlite_id", json.getInt("inventario_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists up to 15 inventories of one fundo, leaving out those with estado 'Anulado'. Each
     * carries its fundo name and its count of active animals, and the list sits under "results"
     * (an empty array when nothing matches). The inner join drops inventories whose fundo_pg_id
     * has no fundo row.
     */
    public static JSONObject getInventarios(int fundo_pg_id) throws JSONException {

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(fundo_pg_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT i.inventario_sqlite_id, i.inventario_pg_id, i.fundo_pg_id, i.created, f.name f_name, " +
                " i.estado, count(ig2.inventario_ganado_sqlite_id) animales " +
                " FROM inventario i " +
                " INNER JOIN fundo f ON f.fundo_pg_id = i.fundo_pg_id " +
                " LEFT JOIN (SELECT ig.inventario_ganado_sqlite_id, ig.inventario_sqlite_id " +
                "            FROM inventario_ganado ig " +
                "            WHERE ig.isactive = 'Y') ig2 ON ig2.inventario_sqlite_id = i.inventario_sqlite_id " +
                " WHERE i.fundo_pg_id = ? " +
                " AND i.estado != 'Anulado' " +
                " GROUP BY i.inventario_sqlite_id " +
                " ORDER BY i.estado != 'En Proceso', i.inventario_pg_id != 0, i.inventario_pg_id DESC " +
                " LIMIT 15 "
                , args);

        // The isactive filter is inside the LEFT JOIN subquery, so an inventory with no active
        // animals still returns a row with animales 0. ORDER BY sorts boolean results false-first:
        // 'En Proceso' rows come first, then, within each group, rows with pg id 0, then the rest
        // by pg id descending. For example, pg ids 42, 0 and 17 come out as 0, 42, 17.
        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            JSONObject json = new JSONObject();
            json.put("inventario_sqlite_id", c.getInt(c.getColumnIndex("inventario_sqlite_id")));
            json.put("inventario_pg_id", c.getInt(c.getColumnIndex("inventario_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("animales", c.getInt(c.getColumnIndex("animales")));
            array.put(json);
            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Saves the server pg id and created value for a local inventory, matched by
     * inventario_sqlite_id. Nothing is queued, so applying a server response adds no change entry.
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE inventario " +
                " SET inventario_pg_id = ?, created = ? " +
                " WHERE inventario_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();
        try {
            sqLiteStatement.bindLong(1, json.getInt("inventario_pg_id"));
            sqLiteStatement.bindString(2, json.getString("created"));
            sqLiteStatement.bindLong(3, json.getInt("inventario_sqlite_id"));

            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Loads one inventory and its fundo name by the local id passed in. If no row matches, or the
     * fundo row is missing, the returned object has no keys. When several rows match, the last
     * row's values remain.
     */
    public static JSONObject getInventarioToSync(int venta_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(venta_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT i.inventario_sqlite_id, i.inventario_pg_id, i.fundo_pg_id, i.estado, f.name fundo " +
                " FROM inventario i " +
                " INNER JOIN fundo f ON f.fundo_pg_id = i.fundo_pg_id " +
                " WHERE i.inventario_sqlite_id = ? "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            json.put("inventario_sqlite_id", c.getInt(c.getColumnIndex("inventario_sqlite_id")));
            json.put("inventario_pg_id", c.getInt(c.getColumnIndex("inventario_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("fundo", c.getString(c.getColumnIndex("fundo")));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Maps a server pg id back to a local id. It returns 0 when no row matches, and the last row
     * read when several do.
     */
    public static int getInventarioSQLiteId(int inventario_pg_id) throws JSONException {

        int inventario_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_pg_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT inventario_sqlite_id " +
                " FROM inventario " +
                " WHERE inventario_pg_id = ? "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            inventario_sqlite_id = c.getInt(c.getColumnIndex("inventario_sqlite_id"));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return inventario_sqlite_id;
    }

    /**
     * Returns true when the fundo has at least one inventory in 'En Proceso'. The loop walks every
     * match, though the first match already decides the result.
     */
    public static boolean existsInventarioEnProceso(int fundo_pg_id) throws JSONException {

        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(fundo_pg_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT inventario_sqlite_id " +
                " FROM inventario " +
                " WHERE fundo_pg_id = ? " +
                " AND estado = 'En Proceso' "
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
     * Writes no table: it only queues an entry that holds table_name "completar_inventario", the
     * local id and command "not_found".
     */
    public static void completarInventario(int inventario_sqlite_id) throws JSONException {

        JSONObject jsonChangeQueue = new JSONObject();
        jsonChangeQueue.put("table_name", "completar_inventario");
        jsonChangeQueue.put("table_sqlite_id", inventario_sqlite_id);
        jsonChangeQueue.put("command", "not_found");
        ClientSyncDAO.postChangeQueue(jsonChangeQueue);
    }
}
