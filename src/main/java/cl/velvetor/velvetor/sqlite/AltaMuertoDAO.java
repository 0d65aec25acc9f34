/*
 * Records "alta_muerto" rows locally and prepares them for server sync, opening and closing the
 * DatabaseManager handle inside each method. postAltaMuerto inserts a row and can queue an INSERT
 * change through ClientSyncDAO. getAltaMuertoToSync builds the payload with server ids, and
 * putPgId stores the server's id and created value afterwards. getAltaMuertos returns rows for
 * display.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AltaMuertoDAO {

    /**
     * Every field is read with optInt or optString, so missing keys become 0 or an empty string
     * and never raise an error. The result is the new row id, or -1 from executeInsert on failure.
     * This table has no isactive column.
     */
    public static long postAltaMuerto(JSONObject json, boolean addToQueue) throws JSONException {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        /* INSERT INTO alta_muerto */
        String post = " INSERT INTO alta_muerto " +
                " (alta_muerto_pg_id, created, fundo_pg_id, parto_sqlite_id) " +
                " VALUES " +
                " (?, ?, ?, ?) ";
        SQLiteStatement statement = db.compileStatement(post);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("alta_muerto_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("fundo_pg_id"));
        statement.bindLong(4, json.optInt("parto_sqlite_id"));
        long id = statement.executeInsert();
        statement.close();
        dbm.closeDatabase();

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "alta_muerto");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Returns up to 100 rows for one fundo as {"results": [...]}, each showing the mother's diio
     * taken from the parto's ganado. An order_by outside the two cases adds no ORDER BY, so which
     * 100 rows come back is unspecified. A null order_by throws NullPointerException in the
     * switch.
     */
    public static JSONObject getAltaMuertos(int fundo_pg_id, String order_by) throws JSONException {
        String ord = "";
        switch (order_by) {
            case "Ingreso":
                // LIMIT is applied after this ordering, so the list holds the 100 rows with the
                // highest local ids.
                ord = " ORDER BY am.alta_muerto_sqlite_id DESC ";
                break;
            case "DIIO":
                ord = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT am.alta_muerto_sqlite_id, am.created am_created, f.name f_name, " +
                " d.diio, p.fecha_parto, c.name c_name " +
                " FROM alta_muerto am " +
                " INNER JOIN fundo f ON f.fundo_pg_id = am.fundo_pg_id " +
                " INNER JOIN parto p ON p.parto_sqlite_id = am.parto_sqlite_id " +
                " INNER JOIN collar c ON c.collar_pg_id = p.collar_pg_id " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE am.fundo_pg_id = ? " + ord +
                " LIMIT 100 ";
        // The collar is an inner join here, unlike in AltaDAO.getAltas, so a parto without a
        // matching collar hides its row from the list. No isactive or date filter applies, so
        // every row of the fundo can appear.
        String[] args = {Integer.toString(fundo_pg_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("alta_muerto_sqlite_id", c.getInt(c.getColumnIndex("alta_muerto_sqlite_id")));
            json.put("am_created", c.getString(c.getColumnIndex("am_created")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));
            json.put("c_name", c.getString(c.getColumnIndex("c_name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        dbm.closeDatabase();

        return outterJson;
    }

    /**
     * Called after a sync to store the server id and the server's created value. A missing
     * alta_muerto_sqlite_id becomes 0 through optInt.
     */
    public static void putPgId(JSONObject json) {
        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        String put = " UPDATE alta_muerto " +
                " SET alta_muerto_pg_id = ?, created = ? " +
                " WHERE alta_muerto_sqlite_id = ? ";
        SQLiteStatement statement = db.compileStatement(put);
        statement.clearBindings();
        statement.bindLong(1, json.optInt("alta_muerto_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("alta_muerto_sqlite_id"));
        statement.executeUpdateDelete();
        statement.close();
        dbm.closeDatabase();
    }

    /**
     * The payload carries only the local id, the fundo and the parto's server id. If the id or its
     * parto is missing, no row joins and an empty JSONObject is returned.
     */
    public static JSONObject getAltaMuertoToSync(int alta_muerto_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        boolean hayReg;

        DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase db = dbm.openDatabase();

        Cursor c;
        String sql = " SELECT am.alta_muerto_sqlite_id, am.fundo_pg_id, p.parto_pg_id " +
                " FROM alta_muerto am " +
                " INNER JOIN parto p ON p.parto_sqlite_id = am.parto_sqlite_id " +
                " WHERE am.alta_muerto_sqlite_id = ? ";
        String[] args = {Integer.toString(alta_muerto_sqlite_id)};
        c = db.rawQuery(sql, args);
        hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("alta_muerto_sqlite_id", c.getInt(c.getColumnIndex("alta_muerto_sqlite_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("parto_pg_id", c.getInt(c.getColumnIndex("parto_pg_id")));

            hayReg = c.moveToNext();
        }

        c.close();
        dbm.closeDatabase();

        return json;
    }

}
