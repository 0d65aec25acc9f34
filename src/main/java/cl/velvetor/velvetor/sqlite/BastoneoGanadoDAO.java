/*
 * Manages bastoneo_ganado rows, each linking one ganado to one bastoneo with a mangada number and
 * a free-text descripcion. postBastoneoGanado and putBastoneoGanado write rows and can queue
 * INSERT or UPDATE changes through ClientSyncDAO.postChangeQueue. getBastoneoGanadoToSync and
 * putPgId serve the sync round trip. The other reads list the active animals of a bastoneo, check
 * whether an animal is already in it, give its highest mangada and collect earlier descriptions as
 * suggestions. These four reads count only rows with isactive 'Y', so setting another isactive
 * value hides a row from them without deleting it.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BastoneoGanadoDAO {
    private static final String TABLE_NAME = "bastoneo_ganado";

    /**
     * Inserts a link row and returns its local id. bastoneo_ganado_pg_id is optional and binds 0
     * when missing. The other five keys must be present, or JSONException is thrown before the
     * insert. ganado_sqlite_id and bastoneo_sqlite_id are local ids, not server ids.
     */
    public static long postBastoneoGanado(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO " + TABLE_NAME +
                        " (bastoneo_ganado_pg_id, isactive, mangada, ganado_sqlite_id, bastoneo_sqlite_id, descripcion) "
                        + " VALUES (?, ?, ?, ?, ?, ?) ");

        statement.clearBindings();

        long id;
        try {
            statement.bindLong(1, json.optInt("bastoneo_ganado_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindLong(3, json.getInt("mangada"));
            statement.bindLong(4, json.getInt("ganado_sqlite_id"));
            statement.bindLong(5, json.getInt("bastoneo_sqlite_id"));
            statement.bindString(6, json.getString("descripcion"));

            id = statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The change is queued after the database is closed, and only when the insert succeeded.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Lists every active animal of one bastoneo with its DIIO, wrapped as {"results": [...]}, with
     * no row limit. order_by must not be null, since a null throws from the switch. An unknown
     * value leaves the rows unordered.
     */
    public static JSONObject getBastoneoGanado(int bastoneo_sqlite_id, String order_by) throws JSONException {
        String ord = "";

        switch (order_by) {
            case "Ingreso":
                ord = " ORDER BY bg.bastoneo_ganado_sqlite_id DESC ";
                break;
            case "DIIO":
                // The numeric cast makes DIIO 9 sort before 10.
                ord = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(bastoneo_sqlite_id)};

        // The inner joins to ganado and diio drop any link whose animal or DIIO row is missing.
        Cursor c = db.rawQuery(
                " SELECT bg.bastoneo_ganado_sqlite_id, bg.isactive, bg.ganado_sqlite_id, bg.mangada, bg.descripcion, d.diio "
                        + " FROM " + TABLE_NAME + " bg "
                        + " INNER JOIN ganado g ON g.ganado_sqlite_id = bg.ganado_sqlite_id "
                        + " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id "
                        + " WHERE bg.bastoneo_sqlite_id = ? "
                        + " AND bg.isactive = 'Y' "
                        + ord,
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("bastoneo_ganado_sqlite_id", c.getInt(c.getColumnIndex("bastoneo_ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Stores the server id on a local row and queues nothing. Both keys are read with optInt, so a
     * missing key does not throw; it binds 0.
     */
    public static void putPgId(JSONObject json) {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET bastoneo_ganado_pg_id = ? "
                        + " WHERE bastoneo_ganado_sqlite_id = ? ");

        statement.clearBindings();

        statement.bindLong(1, json.optInt("bastoneo_ganado_pg_id"));
        statement.bindLong(2, json.optInt("bastoneo_ganado_sqlite_id"));

        statement.executeUpdateDelete();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the sync payload for one link. The joins replace the local ganado and bastoneo ids
     * with their pg ids, so the parent bastoneo's current bastoneo_pg_id is read at call time. An
     * unmatched id gives an empty JSONObject, and rows are not filtered on isactive.
     */
    public static JSONObject getBastoneoGanadoToSync(int bastoneo_ganado_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(bastoneo_ganado_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT bg.bastoneo_ganado_sqlite_id, bg.bastoneo_ganado_pg_id, bg.isactive, bg.mangada, "
                        + " g.ganado_pg_id, b.bastoneo_pg_id, bg.descripcion "
                        + " FROM " + TABLE_NAME + " bg "
                        + " INNER JOIN ganado g ON g.ganado_sqlite_id = bg.ganado_sqlite_id "
                        + " INNER JOIN bastoneo b ON b.bastoneo_sqlite_id = bg.bastoneo_sqlite_id "
                        + " WHERE bg.bastoneo_ganado_sqlite_id = ? ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("bastoneo_ganado_sqlite_id", c.getInt(c.getColumnIndex("bastoneo_ganado_sqlite_id")));
            json.put("bastoneo_ganado_pg_id", c.getInt(c.getColumnIndex("bastoneo_ganado_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("bastoneo_pg_id", c.getInt(c.getColumnIndex("bastoneo_pg_id")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Returns true when the ganado already has an active link to this bastoneo. Deactivated links
     * do not count.
     */
    public static boolean existsGanado(int ganado_sqlite_id, int bastoneo_sqlite_id) throws JSONException {
        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(ganado_sqlite_id), Integer.toString(bastoneo_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT bg.ganado_sqlite_id "
                        + " FROM " + TABLE_NAME + " bg "
                        + " WHERE bg.ganado_sqlite_id = ? "
                        + " AND bg.bastoneo_sqlite_id = ? "
                        + " AND bg.isactive = 'Y' ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            exists = true;
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return exists;
    }

    /**
     * Sets isactive on one link by local id. With addToQueue the UPDATE is queued even if no row
     * matched.
     */
    public static void putBastoneoGanado(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET isactive = ? "
                        + " WHERE bastoneo_ganado_sqlite_id = ? ");

        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("bastoneo_ganado_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", json.getInt("bastoneo_ganado_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Returns the highest mangada among the active links of a bastoneo, starting from 0. MAX
     * always yields exactly one row, and its value is NULL when no active link exists.
     */
    public static int getMaxMangada(int bastoneo_sqlite_id) {
        int max_mangada = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(bastoneo_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT MAX(mangada) mangada "
                        + " FROM " + TABLE_NAME + " "
                        + " WHERE bastoneo_sqlite_id = ? "
                        + " AND isactive = 'Y' ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            max_mangada = c.getInt(c.getColumnIndex("mangada"));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return max_mangada;
    }

    /**
     * Collects the distinct, non-blank descriptions already used in this bastoneo, sorted. TRIM
     * drops whitespace-only values. A NULL descripcion is excluded because TRIM(NULL) != ''
     * evaluates to NULL, not true.
     */
    public static List<String> getSuggestionList(int bastoneo_sqlite_id) {
        List<String> suggestionList = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(bastoneo_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT DISTINCT(descripcion) descripcion "
                        + " FROM " + TABLE_NAME + " "
                        + " WHERE bastoneo_sqlite_id = ? "
                        + " AND isactive = 'Y' "
                        + " AND TRIM(descripcion) != '' "
                        + " ORDER BY descripcion ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            suggestionList.add(c.getString(c.getColumnIndex("descripcion")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return suggestionList;
    }
}
