/*
 * Stores and reads weighing records in a local SQLite `pesaje` table, with each method opening the
 * shared database through DatabaseManager and closing it again before returning. Inserts and
 * isactive updates can also record a change-queue entry through ClientSyncDAO, keyed by the table
 * name, the local row id and the command. putPgId, getPesajeToSync and getPesajeSQLiteId map
 * between the local pesaje_sqlite_id and the pesaje_pg_id, and getPesajeToSync swaps the local
 * animal id for its ganado_pg_id. The read methods build JSONObjects, returning lists under a
 * "results" array.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesajeDAO {

    /**
     * Inserts one weighing and returns the row id from executeInsert. Missing pesaje_pg_id binds 0
     * and missing descripcion binds an empty string, because both use opt* getters; the other five
     * keys are required, and a missing one throws JSONException before the insert runs. The
     * finally block closes the statement and the database either way.
     */
    public static long postPesaje(JSONObject json, boolean addToQueue) throws JSONException{

        long id;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement sql = db.compileStatement(" INSERT INTO pesaje (pesaje_pg_id, isactive, created, ganado_sqlite_id, fundo_pg_id, peso, descripcion) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?) ");

        sql.clearBindings();

        try {
            sql.bindLong(1, json.optInt("pesaje_pg_id"));
            sql.bindString(2, json.getString("isactive"));
            sql.bindString(3, json.getString("created"));
            sql.bindLong(4, json.getInt("ganado_sqlite_id"));
            sql.bindLong(5, json.getInt("fundo_pg_id"));
            sql.bindDouble(6, json.getDouble("peso"));
            sql.bindString(7, json.optString("descripcion"));

            id = sql.executeInsert();
        } finally {
            sql.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is built only after the database has been closed, and it uses the id
        // just returned by the insert.
        if(addToQueue){
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name","pesaje");
            jsonChangeQueue.put("table_sqlite_id",id);
            jsonChangeQueue.put("command","INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Changes only isactive, for example setting it to something other than 'Y' so that the read
     * methods below skip the row; no other column is touched.
     */
    public static void putPesaje(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement sql = db.compileStatement(" UPDATE pesaje " +
                " SET isactive = ? " +
                " WHERE pesaje_sqlite_id = ? ");

        sql.clearBindings();

        try {
            sql.bindString(1, json.getString("isactive"));
            sql.bindLong(2, json.getInt("pesaje_sqlite_id"));

            sql.executeUpdateDelete();
        } finally {
            sql.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if(addToQueue){
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name","pesaje");
            // Reads pesaje_sqlite_id from the input again, since the update itself returns nothing
            // that the queue entry could use.
            jsonChangeQueue.put("table_sqlite_id",json.getInt("pesaje_sqlite_id"));
            jsonChangeQueue.put("command","UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists active weighings for one fundo, each joined through ganado to its diio text, as
     * {"results":[{pesaje_sqlite_id, created, f_name, diio, peso, descripcion}, ...]}. Any filter
     * value not matched by a case adds no SQL, leaving that part unfiltered or unsorted.
     */
    public static JSONObject getPesajes(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {

        /**
         * Filtros
         */
        String dateFilter = "",
                orderByFilter = "";

        switch (dateFilterParam){

            case "Hoy":
                dateFilter = " AND DATE(p.created) = DATE('now', 'localtime') ";
                break;

            case "Todos":
                // Keeps rows whose created date plus 60 days is still after today. A row created
                // 59 days ago passes, but one created exactly 60 days ago fails, since both sides
                // then equal today.
                dateFilter = " AND DATE(p.created, '+60 day') > DATE('now', 'localtime') ";
                break;

            default:

                break;
        }

        switch (orderByFilterParam){

            case "DIIO":
                // Casts to INTEGER so numeric diio strings sort by value: "9" comes before "10",
                // which a text sort would reverse.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;

            case "Ingreso":
                orderByFilter = " ORDER BY p.pesaje_sqlite_id DESC ";
                break;

            default:

                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only the fundo id is a bound parameter; the filter fragments are fixed strings picked by
        // the switches above, not caller text.
        String[] args = {Integer.toString(fundo_pg_id)};

        Cursor c = db.rawQuery(" SELECT p.pesaje_sqlite_id, p.created, f.name f_name, d.diio, p.peso, p.descripcion " +
                " FROM pesaje p " +
                " INNER JOIN fundo f ON f.fundo_pg_id = p.fundo_pg_id " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE p.fundo_pg_id = ? " +
                " AND p.isactive = 'Y' " +
                dateFilter +
                orderByFilter, args);

        boolean hayReg = c.moveToFirst();

        while(hayReg){

            JSONObject json = new JSONObject();

            json.put("pesaje_sqlite_id", c.getInt(c.getColumnIndex("pesaje_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("peso", c.getDouble(c.getColumnIndex("peso")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));

            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Writes the given pesaje_pg_id and created onto an existing local row. Unlike postPesaje and
     * putPesaje it records no change-queue entry.
     */
    public static void putPgId(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement sql = db.compileStatement(" UPDATE pesaje " +
                " SET pesaje_pg_id = ?, created = ? " +
                " WHERE pesaje_sqlite_id = ? ");

        sql.clearBindings();

        try {
            sql.bindLong(1, json.getInt("pesaje_pg_id"));
            sql.bindString(2, json.getString("created"));
            sql.bindLong(3, json.getInt("pesaje_sqlite_id"));

            sql.executeUpdateDelete();
        } finally {
            sql.close();
            DatabaseManager.getInstance().closeDatabase();
        }

    }

    /**
     * Builds one object for a local weighing, taking ganado_pg_id from the joined ganado row
     * rather than the local animal id. If no row matches, it returns an empty JSONObject; if
     * several rows match, each overwrites the same keys, so the last one wins.
     */
    public static JSONObject getPesajeToSync(int pesaje_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(pesaje_sqlite_id)};

        Cursor c = db.rawQuery(" SELECT p.pesaje_sqlite_id, p.pesaje_pg_id, p.isactive, p.fundo_pg_id, g.ganado_pg_id, p.peso, p.descripcion " +
                " FROM pesaje p " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                " WHERE p.pesaje_sqlite_id = ? ", args);

        boolean hayReg = c.moveToFirst();

        while(hayReg){

            json.put("pesaje_sqlite_id", c.getInt(c.getColumnIndex("pesaje_sqlite_id")));
            json.put("pesaje_pg_id", c.getInt(c.getColumnIndex("pesaje_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("peso", c.getDouble(c.getColumnIndex("peso")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Returns 0 when no row has this pesaje_pg_id. When several rows have it, the loop keeps the
     * id of the last one the cursor returns.
     */
    public static int getPesajeSQLiteId(int pesaje_pg_id) throws JSONException {
        int pesaje_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(pesaje_pg_id)};

        Cursor c = db.rawQuery(" SELECT pesaje_sqlite_id " +
                " FROM pesaje " +
                " WHERE pesaje_pg_id = ? ",args);

        boolean hayReg = c.moveToFirst();

        while(hayReg){

            pesaje_sqlite_id = c.getInt(c.getColumnIndex("pesaje_sqlite_id"));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return pesaje_sqlite_id;
    }

    /**
     * Returns at most two active weighings for an animal, newest first by created. Each carries
     * dias_peso, the age of the weighing in whole days.
     */
    public static JSONObject getUltimosDosPesajes(int ganado_sqlite_id) throws JSONException{

        JSONObject outterJson = new JSONObject(), json;
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(ganado_sqlite_id)};

        Cursor c = db.rawQuery(" SELECT created, peso, " +
                " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(created)) dias_peso " +
                " FROM pesaje " +
                " WHERE ganado_sqlite_id = ? " +
                " AND isactive = 'Y' " +
                " ORDER BY DATETIME(created) DESC LIMIT 2", args);

        boolean hayReg = c.moveToFirst();

        while(hayReg){

            json = new JSONObject();

            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("peso", c.getDouble(c.getColumnIndex("peso")));
            json.put("dias_peso", c.getInt(c.getColumnIndex("dias_peso")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        outterJson.put("results", array);

        return outterJson;
    }

    /**
     * True when the animal has at least one active weighing dated today in local time.
     */
    public static boolean tienePesajeHoy(int ganado_sqlite_id) throws JSONException {
        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(ganado_sqlite_id)};

        Cursor c = db.rawQuery(" SELECT pesaje_sqlite_id " +
                " FROM pesaje " +
                " WHERE ganado_sqlite_id = ? " +
                " AND isactive = 'Y' " +
                " AND DATE(created) = DATE('now', 'localtime') ", args);

        boolean hayReg = c.moveToFirst();

        // The break makes this loop run at most once, so it acts as an if on whether the cursor
        // has a first row.
        while(hayReg){

            exists = true;
            break;
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return exists;
    }
}
