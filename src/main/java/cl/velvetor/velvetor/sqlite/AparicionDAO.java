/*
 * Records "aparicion" rows locally and reads them back for display and server sync, opening and
 * closing the DatabaseManager handle inside each method. postAparicion inserts a row and can queue
 * an INSERT change through ClientSyncDAO. getAparicionToSync swaps local ids for server ids, and
 * putPgId stores the server's id and created value once the sync answers. getApariciones lists a
 * fundo's rows with optional date and order filters.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AparicionDAO {

    /**
     * Missing keys become 0 or an empty string through optInt and optString, so the insert never
     * fails on absent JSON fields. It returns the new row id, or -1 from executeInsert on failure.
     */
    public static long postAparicion(JSONObject json, boolean addToQueue) throws JSONException {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        /* INSERT INTO aparicion */
        String post = " INSERT INTO aparicion " +
                " (aparicion_pg_id, ganado_sqlite_id, created, diio_sqlite_id, fundo_pg_id) " +
                " VALUES " +
                " (?, ?, ?, ?, ?) ";
        SQLiteStatement statement = db.compileStatement(post);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("aparicion_pg_id"));
        statement.bindLong(2, json.optInt("ganado_sqlite_id"));
        statement.bindString(3, json.optString("created"));
        statement.bindLong(4, json.optInt("diio_sqlite_id"));
        statement.bindLong(5, json.optInt("fundo_pg_id"));
        long id = statement.executeInsert();
        statement.close();
        dbm.closeDatabase();

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "aparicion");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Returns {"results": [...]} for one fundo, with each aparicion joined to its animal's diio,
     * breed and fundo. There is no isactive filter here. A filter value that matches no case adds
     * nothing to the query, and a null one throws NullPointerException in the switch.
     */
    public static JSONObject getApariciones(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";
        switch (dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(a.created) = DATE('now', 'localtime') ";
                break;
            case "Todos":
                // This keeps only the last 60 days. A row from 59 days ago has created+60 equal to
                // tomorrow and is kept; a row from exactly 60 days ago gives today and is
                // excluded.
                dateFilter = " AND DATE(a.created, '+60 day') > DATE('now', 'localtime') ";
                break;
        }

        String orderByFilter = "";
        switch (orderByFilterParam) {
            case "Ingreso":
                // Highest local id first, so ties are impossible, unlike ordering by date.
                orderByFilter = " ORDER BY a.aparicion_sqlite_id DESC ";
                break;
            case "DIIO":
                // The numeric cast puts "9" before "10", where text order would put it after.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT a.aparicion_sqlite_id, g.ganado_sqlite_id, a.created, g.fecha_nacimiento, " +
                " g.tipo_ganado, r.name r_name, d.diio, d.eid, f.name f_name " +
                " FROM aparicion a " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = a.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " WHERE a.fundo_pg_id = ? " + dateFilter + orderByFilter;
        // The diio shown is the animal's own, joined through g.diio_sqlite_id. Rows whose animal,
        // diio, fundo or breed is missing are dropped by the inner joins.
        String[] args = {Integer.toString(fundo_pg_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("aparicion_sqlite_id", c.getInt(c.getColumnIndex("aparicion_sqlite_id")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("fecha_nacimiento", c.getString(c.getColumnIndex("fecha_nacimiento")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("eid", c.getString(c.getColumnIndex("eid")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        dbm.closeDatabase();

        return outterJson;
    }

    /**
     * Stores the server id and created value returned by a sync. A missing aparicion_sqlite_id
     * becomes 0 through optInt and targets local id 0.
     */
    public static void putPgId(JSONObject json) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        String put = " UPDATE aparicion " +
                " SET aparicion_pg_id = ?, created = ? " +
                " WHERE aparicion_sqlite_id = ? ";
        SQLiteStatement statement = db.compileStatement(put);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("aparicion_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("aparicion_sqlite_id"));
        statement.executeUpdateDelete();
        statement.close();
        dbm.closeDatabase();
    }

    /**
     * The payload uses the diio linked directly from the aparicion row, not the animal's current
     * diio. If the id, animal or diio is missing, the inner joins return no row and the result is
     * an empty JSONObject.
     */
    public static JSONObject getAparicionToSync(int aparicion_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT a.aparicion_sqlite_id, g.ganado_pg_id, d.diio_pg_id, a.fundo_pg_id " +
                " FROM aparicion a " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = a.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = a.diio_sqlite_id " +
                " WHERE a.aparicion_sqlite_id = ? ";
        String[] args = {Integer.toString(aparicion_sqlite_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("aparicion_sqlite_id", c.getInt(c.getColumnIndex("aparicion_sqlite_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("diio_pg_id", c.getInt(c.getColumnIndex("diio_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));

            hayReg = c.moveToNext();
        }

        c.close();
        dbm.closeDatabase();

        return json;
    }

}
