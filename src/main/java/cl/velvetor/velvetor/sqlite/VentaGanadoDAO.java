/*
 * Stores and reads venta_ganado rows, which link a ganado, a venta and a pesaje by their local
 * sqlite ids, and queues changes for ClientSyncDAO. Rows are never deleted: removal sets isactive
 * to something other than 'Y', and every read except the sync query skips inactive rows.
 * getVentaGanadoToSync turns the local ids into the matching pg ids through joins. putPgId and
 * getVentaGanadoSQLiteId link local rows to venta_ganado_pg_id. Every method pairs
 * DatabaseManager.openDatabase with closeDatabase.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentaGanadoDAO {

    /**
     * Inserts one link row and returns the id from executeInsert (-1 on failure). Only
     * venta_ganado_pg_id is optional and defaults to 0; a missing isactive, mangada or any sqlite
     * id throws before the insert. The queue entry is posted only when isNew is true and the
     * insert did not throw.
     */
    public static long postVentaGanado(
            JSONObject objVentaGanado,
            boolean isNew) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO venta_ganado (venta_ganado_pg_id, isactive, mangada, "
                + " ganado_sqlite_id, venta_sqlite_id, pesaje_sqlite_id) "
                + " VALUES (?, ?, ?, ?, ?, ?) ";

        SQLiteStatement stmt = db.compileStatement(sql);
        long venta_ganado_sqlite_id;
        try {
            stmt.clearBindings();
            stmt.bindLong(1, objVentaGanado.optInt("venta_ganado_pg_id"));
            stmt.bindString(2, objVentaGanado.getString("isactive"));
            stmt.bindLong(3, objVentaGanado.getInt("mangada"));
            stmt.bindLong(4, objVentaGanado.getInt("ganado_sqlite_id"));
            stmt.bindLong(5, objVentaGanado.getInt("venta_sqlite_id"));
            stmt.bindLong(6, objVentaGanado.getInt("pesaje_sqlite_id"));

            venta_ganado_sqlite_id = stmt.executeInsert();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (isNew) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "venta_ganado");
            jsonChangeQueue.put("table_sqlite_id", venta_ganado_sqlite_id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return venta_ganado_sqlite_id;
    }

    /**
     * ordenarPor picks the only part of the SQL built from code. Just the two fixed ORDER BY
     * strings can be appended, never the argument itself. Any other value adds no ORDER BY, so row
     * order is whatever SQLite returns. A null ordenarPor throws NullPointerException in the
     * switch.
     */
    public static JSONObject getVentaGanado(int venta_sqlite_id, String ordenarPor) throws JSONException {
        String orderBy = "";
        switch (ordenarPor) {
            case "DIIO":
                // Casting diio to INTEGER sorts numerically, so "9" comes before "10". A plain
                // text sort would put "10" first.
                orderBy = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
            case "Ingreso":
                orderBy = " ORDER BY vg.venta_ganado_sqlite_id DESC ";
        }

        JSONObject jsonRootObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_sqlite_id)};
        // Both INNER JOINs drop a link row whose ganado or diio row is missing. The LEFT JOIN
        // keeps animals with no pesaje, or with an inactive one, leaving pesaje_sqlite_id and peso
        // NULL.
        String sql = " SELECT vg.venta_ganado_sqlite_id, vg.isactive, vg.ganado_sqlite_id, "
                + " vg.mangada, d.diio, p.pesaje_sqlite_id, p.peso "
                + " FROM venta_ganado vg "
                + " INNER JOIN ganado g ON g.ganado_sqlite_id = vg.ganado_sqlite_id "
                + " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id "
                + " LEFT JOIN pesaje p ON (p.pesaje_sqlite_id = vg.pesaje_sqlite_id AND p.isactive = 'Y') "
                + " WHERE vg.venta_sqlite_id = ? "
                + " AND vg.isactive = 'Y' "
                + orderBy;
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("venta_ganado_sqlite_id", c.getInt(c.getColumnIndex("venta_ganado_sqlite_id")));
            jsonObject.put("isactive", c.getString(c.getColumnIndex("isactive")));
            jsonObject.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            jsonObject.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            jsonObject.put("diio", c.getString(c.getColumnIndex("diio")));
            jsonObject.put("pesaje_sqlite_id", c.getInt(c.getColumnIndex("pesaje_sqlite_id")));
            jsonObject.put("peso", c.getDouble(c.getColumnIndex("peso")));

            jsonArray.put(jsonObject);
        }

        jsonRootObject.put("results", jsonArray);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return jsonRootObject;
    }

    /**
     * Writes the pg id back to a local row without queueing. It uses optInt and has no
     * try/finally, so a missing key binds 0 rather than throwing. An exception from the statement
     * would skip closeDatabase.
     */
    public static void putPgId(JSONObject objVentaGanado) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " UPDATE venta_ganado "
                + " SET venta_ganado_pg_id = ? "
                + " WHERE venta_ganado_sqlite_id = ? ";

        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.clearBindings();
        stmt.bindLong(1, objVentaGanado.optInt("venta_ganado_pg_id"));
        stmt.bindLong(2, objVentaGanado.optInt("venta_ganado_sqlite_id"));

        stmt.executeUpdateDelete();
        stmt.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the fields the sync sends, with ganado, venta and pesaje given as pg ids instead of
     * local ids. Inactive rows are included, so a deactivation can be sent. The pesaje join has no
     * isactive filter. A missing ganado or venta row yields an empty object.
     */
    public static JSONObject getVentaGanadoToSync(int venta_ganado_sqlite_id) throws JSONException {
        JSONObject jsonVentaGanado = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_ganado_sqlite_id)};

        String sql = " SELECT vg.venta_ganado_sqlite_id, vg.venta_ganado_pg_id, vg.isactive, "
                + " vg.mangada, g.ganado_pg_id, v.venta_pg_id, p.pesaje_pg_id "
                + " FROM venta_ganado vg "
                + " INNER JOIN ganado g ON g.ganado_sqlite_id = vg.ganado_sqlite_id "
                + " INNER JOIN venta v ON v.venta_sqlite_id = vg.venta_sqlite_id "
                + " LEFT JOIN pesaje p ON p.pesaje_sqlite_id = vg.pesaje_sqlite_id "
                + " WHERE vg.venta_ganado_sqlite_id = ? ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            jsonVentaGanado.put("venta_ganado_sqlite_id", c.getInt(c.getColumnIndex("venta_ganado_sqlite_id")));
            jsonVentaGanado.put("venta_ganado_pg_id", c.getInt(c.getColumnIndex("venta_ganado_pg_id")));
            jsonVentaGanado.put("isactive", c.getString(c.getColumnIndex("isactive")));
            jsonVentaGanado.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            jsonVentaGanado.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            jsonVentaGanado.put("venta_pg_id", c.getInt(c.getColumnIndex("venta_pg_id")));
            jsonVentaGanado.put("pesaje_pg_id", c.getInt(c.getColumnIndex("pesaje_pg_id")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return jsonVentaGanado;
    }

    /**
     * True when an active link between this ganado and venta exists. Inactive links are ignored,
     * so a removed animal counts as absent and can be added again.
     */
    public static boolean existsGanado(int ganado_sqlite_id, int venta_sqlite_id) throws JSONException {
        boolean existsGanado = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(ganado_sqlite_id),
                Integer.toString(venta_sqlite_id)};
        String sql = " SELECT vg.ganado_sqlite_id "
                + " FROM venta_ganado vg "
                + " WHERE vg.ganado_sqlite_id = ? "
                + " AND vg.venta_sqlite_id = ? "
                + " AND vg.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            existsGanado = true;
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return existsGanado;
    }

    /**
     * Only isactive changes here, which is how a link is removed or restored. The UPDATE queue
     * entry is posted only for common sync.
     */
    public static void putVentaGanado(JSONObject objVentaGanado, boolean isCommonSync) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE venta_ganado "
                + " SET isactive = ? "
                + " WHERE venta_ganado_sqlite_id = ? ";

        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.clearBindings();
            stmt.bindString(1, objVentaGanado.getString("isactive"));
            stmt.bindLong(2, objVentaGanado.getInt("venta_ganado_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (isCommonSync) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "venta_ganado");
            jsonChangeQueue.put("table_sqlite_id", objVentaGanado.getInt("venta_ganado_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Returns 0 when no row has this pg id. With duplicates, the last row read wins.
     */
    public static int getVentaGanadoSQLiteId(int venta_ganado_pg_id) throws JSONException {
        int venta_ganado_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_ganado_pg_id)};
        String sql = " SELECT venta_ganado_sqlite_id "
                + " FROM venta_ganado "
                + " WHERE venta_ganado_pg_id = ? ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            venta_ganado_sqlite_id = c.getInt(c.getColumnIndex("venta_ganado_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return venta_ganado_sqlite_id;
    }

    /**
     * MAX is an aggregate, so the query returns exactly one row and the loop runs once. With no
     * active rows for the venta, that row's mangada is NULL.
     */
    public static int getMaxMangada(int venta_sqlite_id) throws JSONException {
        int max_mangada = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_sqlite_id)};
        String sql = " SELECT MAX(mangada) mangada "
                + " FROM venta_ganado "
                + " WHERE venta_sqlite_id = ? "
                + " AND isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            max_mangada = c.getInt(c.getColumnIndex("mangada"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return max_mangada;
    }
}
