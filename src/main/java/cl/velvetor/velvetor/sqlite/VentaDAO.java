/*
 * Reads and writes rows of the local SQLite venta table, mapping each row to and from org.json
 * objects. Every method opens the database through DatabaseManager and calls closeDatabase when it
 * is done. Inserts and common-sync updates also post an entry to ClientSyncDAO.postChangeQueue
 * naming the table, the local venta_sqlite_id and a command. putPgId and getVentaSQLiteId link
 * that local id to the venta_pg_id field. getVentaToSync builds the object sent for a queued row.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentaDAO {

    /**
     * Inserts one venta row and returns the id from executeInsert, which is -1 if the insert
     * fails. fundo_pg_id and estado are required: getInt or getString throws JSONException if they
     * are absent. The other fields fall back to 0 or "". The finally block closes the statement
     * and database even when binding throws, and then no queue entry is posted. With isNew false
     * the row is stored locally but never queued.
     */
    public static long postVenta(
            JSONObject objVenta,
            boolean isNew) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO venta (venta_pg_id, created, fundo_pg_id, descripcion, estado, guia, fecha_venta) "
                + " VALUES (?, ?, ?, ?, ?, ?, ?) ";

        SQLiteStatement stmt = db.compileStatement(sql);
        long venta_sqlite_id;
        try {
            stmt.clearBindings();
            stmt.bindLong(1, objVenta.optInt("venta_pg_id"));
            stmt.bindString(2, objVenta.optString("created"));
            stmt.bindLong(3, objVenta.getInt("fundo_pg_id"));
            stmt.bindString(4, objVenta.optString("descripcion"));
            stmt.bindString(5, objVenta.getString("estado"));
            stmt.bindLong(6, objVenta.optInt("guia"));
            stmt.bindString(7, objVenta.optString("fecha_venta"));

            venta_sqlite_id = stmt.executeInsert();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is posted after closeDatabase, so ClientSyncDAO opens its own connection
        // rather than sharing this one.
        if (isNew) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "venta");
            jsonChangeQueue.put("table_sqlite_id", venta_sqlite_id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return venta_sqlite_id;
    }

    /**
     * Updates the editable fields of an existing row, keyed by venta_sqlite_id. Unlike postVenta,
     * descripcion is required here. venta_pg_id, created and fundo_pg_id are left untouched.
     */
    public static void putVenta(JSONObject objVenta, boolean isCommonSync) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE venta "
                + " SET descripcion = ?, estado = ?, guia = ?, fecha_venta = ? "
                + " WHERE venta_sqlite_id = ? ";

        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.clearBindings();
            stmt.bindString(1, objVenta.getString("descripcion"));
            stmt.bindString(2, objVenta.getString("estado"));
            stmt.bindLong(3, objVenta.optInt("guia"));
            stmt.bindString(4, objVenta.optString("fecha_venta"));
            stmt.bindLong(5, objVenta.getInt("venta_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The UPDATE entry is queued even if no row matched the id, because the affected-row count
        // from executeUpdateDelete is ignored.
        if (isCommonSync) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "venta");
            jsonChangeQueue.put("table_sqlite_id", objVenta.getInt("venta_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists up to 30 ventas of one fundo, wrapped as {"results": [...]}. Each venta carries totals
     * over its active venta_ganado rows and their active pesaje weights. The INNER JOIN on fundo
     * drops any venta whose fundo row is missing. The LEFT JOIN keeps ventas with no active
     * venta_ganado, giving animales 0.
     */
    public static JSONObject getVentas(int fundo_pg_id) throws JSONException {
        JSONObject jsonVentas = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(fundo_pg_id)};
        // Rows with NULL peso fall to ELSE 0, so animales_pesados counts only positive weights.
        // The date filter keeps a venta created 59 days ago but drops one created 60 days ago,
        // because DATE(created,'+60 day') then equals today and is not greater. 'En Proceso'
        // ventas pass whatever their age. In ORDER BY, false sorts before true, giving this order:
        // 'En Proceso' first, then rows still having venta_pg_id 0, then highest venta_pg_id
        // first.
        String sql = " SELECT v.venta_sqlite_id, v.venta_pg_id, v.fundo_pg_id, v.created, f.name as f_name, v.descripcion, "
                + " v.estado, COUNT(vg2.venta_ganado_sqlite_id) as animales, v.guia, v.fecha_venta,"
                + " SUM(vg2.peso) as peso, SUM(CASE WHEN vg2.peso > 0 THEN 1 ELSE 0 END) as animales_pesados"
                + " FROM venta v "
                + " INNER JOIN fundo f ON f.fundo_pg_id = v.fundo_pg_id "
                    + " LEFT JOIN (SELECT vg.venta_ganado_sqlite_id, vg.venta_sqlite_id, p.peso"
                            + " FROM venta_ganado vg"
                            + " LEFT JOIN pesaje p ON (p.pesaje_sqlite_id = vg.pesaje_sqlite_id AND p.isactive = 'Y')"
                            + " WHERE vg.isactive = 'Y') vg2 ON vg2.venta_sqlite_id = v.venta_sqlite_id "
                + " WHERE v.fundo_pg_id = ? "
                + " AND v.estado != 'Anulado' "
                + " AND (DATE(v.created, '+60 day') > DATE('now', 'localtime') OR v.estado = 'En Proceso') "
                + " GROUP BY v.venta_sqlite_id "
                + " ORDER BY v.estado != 'En Proceso', v.venta_pg_id != 0, v.venta_pg_id DESC "
                + " LIMIT 30 ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject jsonVenta = new JSONObject();

            jsonVenta.put("venta_sqlite_id", c.getInt(c.getColumnIndex("venta_sqlite_id")));
            jsonVenta.put("venta_pg_id", c.getInt(c.getColumnIndex("venta_pg_id")));
            jsonVenta.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            jsonVenta.put("created", c.getString(c.getColumnIndex("created")));
            jsonVenta.put("f_name", c.getString(c.getColumnIndex("f_name")));
            jsonVenta.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            jsonVenta.put("estado", c.getString(c.getColumnIndex("estado")));
            jsonVenta.put("animales", c.getInt(c.getColumnIndex("animales")));
            jsonVenta.put("guia", c.getInt(c.getColumnIndex("guia")));
            jsonVenta.put("fecha_venta", c.getString(c.getColumnIndex("fecha_venta")));
            // SUM returns a fractional total, which Math.round turns into the nearest long. For
            // example 250.4 + 310.7 = 561.1 becomes 561.
            jsonVenta.put("peso", Math.round(c.getDouble(c.getColumnIndex("peso"))));
            jsonVenta.put("animales_pesados", c.getInt(c.getColumnIndex("animales_pesados")));

            jsonArray.put(jsonVenta);
        }

        jsonVentas.put("results", jsonArray);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return jsonVentas;
    }

    /**
     * Stores the venta_pg_id and created value for a local row, keyed by venta_sqlite_id. All
     * three keys are required. No queue entry is posted, so writing the ids back does not create
     * another change to send.
     */
    public static void putPgId (JSONObject objVenta) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String sql = " UPDATE venta "
                + " SET venta_pg_id = ?, created = ? "
                + " WHERE venta_sqlite_id = ? ";

        SQLiteStatement stmt = db.compileStatement(sql);
        try {
            stmt.clearBindings();
            stmt.bindLong(1, objVenta.getInt("venta_pg_id"));
            stmt.bindString(2, objVenta.getString("created"));
            stmt.bindLong(3, objVenta.getInt("venta_sqlite_id"));

            stmt.executeUpdateDelete();
        } finally {
            stmt.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds the object for one local row, which is sent when its queue entry is processed.
     * created is not included. If no row matches, an empty JSONObject is returned.
     */
    public static JSONObject getVentaToSync(int venta_sqlite_id) throws JSONException {
        JSONObject jsonVenta = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_sqlite_id)};

        String sql = " SELECT v.venta_sqlite_id, v.venta_pg_id, v.fundo_pg_id, v.descripcion, v.estado, "
                + " v.guia, v.fecha_venta "
                + " FROM venta v "
                + " WHERE v.venta_sqlite_id = ? ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            jsonVenta.put("venta_sqlite_id", c.getInt(c.getColumnIndex("venta_sqlite_id")));
            jsonVenta.put("venta_pg_id", c.getInt(c.getColumnIndex("venta_pg_id")));
            jsonVenta.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            jsonVenta.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            jsonVenta.put("estado", c.getString(c.getColumnIndex("estado")));
            jsonVenta.put("guia", c.getInt(c.getColumnIndex("guia")));
            jsonVenta.put("fecha_venta", c.getString(c.getColumnIndex("fecha_venta")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return jsonVenta;
    }

    /**
     * Maps a venta_pg_id to its local id. Returns 0 when no row matches. If several rows share the
     * venta_pg_id, the last one read wins.
     */
    public static int getVentaSQLiteId(int venta_pg_id) throws JSONException {
        int venta_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] selectionArgs = new String[]{Integer.toString(venta_pg_id)};
        String sql = " SELECT venta_sqlite_id "
                + " FROM venta "
                + " WHERE venta_pg_id = ? ";
        Cursor c = db.rawQuery(sql, selectionArgs);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            venta_sqlite_id = c.getInt(c.getColumnIndex("venta_sqlite_id"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return venta_sqlite_id;
    }

    /**
     * Touches no table and only queues an entry. Its table_name "completar_venta" and command
     * "not_found" let ClientSyncDAO tell it apart from row inserts and updates.
     */
    public static void completarVenta(int venta_sqlite_id) throws JSONException {
        JSONObject jsonChangeQueue = new JSONObject();
        jsonChangeQueue.put("table_name", "completar_venta");
        jsonChangeQueue.put("table_sqlite_id", venta_sqlite_id);
        jsonChangeQueue.put("command", "not_found");
        ClientSyncDAO.postChangeQueue(jsonChangeQueue);
    }
}
