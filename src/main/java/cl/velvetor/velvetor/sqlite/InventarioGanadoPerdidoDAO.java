/*
 * Stores and reads rows of inventario_ganado_perdido, each linking a ganado row to an inventory by
 * local ids, with an isactive flag and no mangada. Inserts follow the same steps as the other DAO
 * writes: open, bind, execute, close, then optionally queue a change through ClientSyncDAO.
 * putPgId records the server id afterwards, and getInventarioGanadoPerdidoToSync builds the send
 * payload from pg ids. No method here changes isactive after the insert.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventarioGanadoPerdidoDAO {

    /**
     * Inserts one row and returns its local id. The pg id comes from optInt and is stored as 0
     * when absent. isactive, ganado_sqlite_id and inventario_sqlite_id are required, and a missing
     * one throws JSONException after the statement and database are released, with nothing queued.
     * The queue entry is written only after a successful insert, so it can carry the new local id.
     */
    public static long postInventarioGanadoPerdido(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO inventario_ganado_perdido (inventario_ganado_perdido_pg_id, isactive, ganado_sqlite_id, " +
                "inventario_sqlite_id) " +
                " VALUES (?, ?, ?, ?) "
        );

        sqLiteStatement.clearBindings();
        long id;
        try {
            sqLiteStatement.bindLong(1, json.optInt("inventario_ganado_perdido_pg_id"));
            sqLiteStatement.bindString(2, json.getString("isactive"));
            sqLiteStatement.bindLong(3, json.getInt("ganado_sqlite_id"));
            sqLiteStatement.bindLong(4, json.getInt("inventario_sqlite_id"));

            id = sqLiteStatement.executeInsert();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inventario_ganado_perdido");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Lists an inventory's active rows whose ganado is also active, under "results". If a ganado
     * row is deactivated, it drops out of this list while this table's row stays. Ordering casts
     * diio to INTEGER, giving "7", "12", "100" rather than text order. Here the alias ig refers to
     * inventario_ganado_perdido.
     */
    public static JSONObject getInventarioGanadoPerdido(int inventario_sqlite_id) throws JSONException {

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT ig.inventario_ganado_perdido_sqlite_id, ig.isactive, ig.ganado_sqlite_id, d.diio, " +
                " g.tipo_ganado, g.estado_reproductivo, g.estado_leche " +
                " FROM inventario_ganado_perdido ig " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = ig.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE ig.inventario_sqlite_id = ? " +
                " AND ig.isactive = 'Y' " +
                " AND g.isactive = 'Y' " +
                " ORDER BY CAST(d.diio AS INTEGER) "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            JSONObject json = new JSONObject();
            json.put("inventario_ganado_perdido_sqlite_id", c.getInt(c.getColumnIndex("inventario_ganado_perdido_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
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
     * Stores the pg id the server assigned to one row, matched by local id. Nothing is queued.
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE inventario_ganado_perdido " +
                " SET inventario_ganado_perdido_pg_id = ? " +
                " WHERE inventario_ganado_perdido_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();
        try {
            sqLiteStatement.bindLong(1, json.getInt("inventario_ganado_perdido_pg_id"));
            sqLiteStatement.bindLong(2, json.getInt("inventario_ganado_perdido_sqlite_id"));

            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the send payload for one row, swapping the local ganado and inventario ids for their
     * pg ids through inner joins. Unlike the listing, it does not filter on either isactive flag,
     * so the stored flag is sent as it is. If no row matches, or a joined row is missing, the
     * result has no keys.
     */
    public static JSONObject getInventarioGanadoPerdidoToSync(int inventario_ganado_perdido_sqlite_id) throws JSONException {

        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(inventario_ganado_perdido_sqlite_id) };

        //query
        Cursor c = db.rawQuery(
                " SELECT ig.inventario_ganado_perdido_sqlite_id, ig.inventario_ganado_perdido_pg_id, ig.isactive, " +
                " g.ganado_pg_id, i.inventario_pg_id " +
                " FROM inventario_ganado_perdido ig " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = ig.ganado_sqlite_id " +
                " INNER JOIN inventario i ON i.inventario_sqlite_id = ig.inventario_sqlite_id " +
                " WHERE ig.inventario_ganado_perdido_sqlite_id = ? "
                , args);

        boolean hayReg = c.moveToFirst();

        while(hayReg) {
            json.put("inventario_ganado_perdido_sqlite_id", c.getInt(c.getColumnIndex("inventario_ganado_perdido_sqlite_id")));
            json.put("inventario_ganado_perdido_pg_id", c.getInt(c.getColumnIndex("inventario_ganado_perdido_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("inventario_pg_id", c.getInt(c.getColumnIndex("inventario_pg_id")));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }
}
