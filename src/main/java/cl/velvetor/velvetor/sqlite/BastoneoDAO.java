/*
 * Keeps bastoneo rows, each a description tied to a fundo_pg_id, in local SQLite and supports
 * their sync. postBastoneo and putBastoneo write rows and can enqueue INSERT or UPDATE entries
 * through ClientSyncDAO.postChangeQueue. getBastoneoToSync builds the payload for one row, and
 * putPgId stores the server id and created value returned for it. getBastoneos feeds a listing
 * that counts the active bastoneo_ganado entries of each row. Each method pairs
 * DatabaseManager.openDatabase with closeDatabase.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BastoneoDAO {
    /**
     * Also sent as table_name in every change this class queues.
     */
    private static final String TABLE_NAME = "bastoneo";


    /**
     * Inserts one row and returns its local id. bastoneo_pg_id and created are optional: optInt
     * binds 0 and optString does not throw when the key is absent. A missing isactive, descripcion
     * or fundo_pg_id throws JSONException before any insert or queueing.
     */
    public static long postBastoneo(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO " + TABLE_NAME +
                        " (bastoneo_pg_id, isactive, created, descripcion, fundo_pg_id) "
                        + " VALUES (?, ?, ?, ?, ?) ");

        long id;
        try {
            statement.clearBindings();

            statement.bindLong(1, json.optInt("bastoneo_pg_id"));       // optional
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.optString("created"));         // optional
            statement.bindString(4, json.getString("descripcion"));
            statement.bindLong(5, json.getInt("fundo_pg_id"));

            id = statement.executeInsert();
        } finally {
            // Closing in finally keeps the open and close calls paired even when a getter throws.
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // This is reached only after a successful insert, so the queued id is the one
        // executeInsert returned.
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
     * Sets isactive on one row by local id. With addToQueue the UPDATE is queued whether or not a
     * row matched.
     */
    public static void putBastoneo(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET isactive = ? "
                        + " WHERE bastoneo_sqlite_id = ? ");

        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("bastoneo_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", json.getInt("bastoneo_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists at most 30 active bastoneos of one fundo, each with the fundo name and how many active
     * bastoneo_ganado rows it has, wrapped as {"results": [...]}.
     */
    public static JSONObject getBastoneos(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(fundo_pg_id)};
        // The LEFT JOIN keeps bastoneos that have no active animals, and count over the joined id
        // gives them 0 because NULLs are not counted. The inner join on fundo drops any bastoneo
        // whose fundo row is absent. In ORDER BY, bastoneo_pg_id != 0 is 0 for rows whose pg id is
        // 0, so those rows sort first, followed by the rest from the highest pg id down.
        Cursor c = db.rawQuery(
                " SELECT b.bastoneo_sqlite_id, b.bastoneo_pg_id, b.fundo_pg_id, b.created, f.name f_name, b.descripcion, "
                        + " count(bg2.bastoneo_ganado_sqlite_id) animales "
                        + " FROM " + TABLE_NAME + " b "
                        + " INNER JOIN fundo f ON f.fundo_pg_id = b.fundo_pg_id "
                        + " LEFT JOIN (SELECT bg.bastoneo_ganado_sqlite_id, bg.bastoneo_sqlite_id "
                        + "             FROM bastoneo_ganado bg "
                        + "             WHERE bg.isactive = 'Y') bg2 ON bg2.bastoneo_sqlite_id = b.bastoneo_sqlite_id "
                        + " WHERE b.fundo_pg_id = ? "
                        + " AND b.isactive = 'Y' "
                        + " GROUP BY b.bastoneo_sqlite_id "
                        + " ORDER BY b.bastoneo_pg_id != 0, b.bastoneo_pg_id DESC "
                        + " LIMIT 30 ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("bastoneo_sqlite_id", c.getInt(c.getColumnIndex("bastoneo_sqlite_id")));
            json.put("bastoneo_pg_id", c.getInt(c.getColumnIndex("bastoneo_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("animales", c.getInt(c.getColumnIndex("animales")));
            array.put(json);
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Stores the server-assigned id and created value on a local row without queueing a change.
     * All three keys are required.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME +
                        " SET bastoneo_pg_id = ?, created = ? "
                        + " WHERE bastoneo_sqlite_id = ? ");

        statement.clearBindings();

        try {
            statement.bindLong(1, json.getInt("bastoneo_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindLong(3, json.getInt("bastoneo_sqlite_id"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Returns the sync payload for one local row, or an empty JSONObject when the id is not found.
     * No join is needed, because fundo_pg_id is already stored as a server id. isactive is not
     * filtered, so deactivated rows are returned too.
     */
    public static JSONObject getBastoneoToSync(int bastoneo_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(bastoneo_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT b.bastoneo_sqlite_id, b.bastoneo_pg_id, b.isactive, b.fundo_pg_id, b.descripcion "
                        + " FROM " + TABLE_NAME + " b "
                        + " WHERE b.bastoneo_sqlite_id = ? ",
                args);

        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("bastoneo_sqlite_id", c.getInt(c.getColumnIndex("bastoneo_sqlite_id")));
            json.put("bastoneo_pg_id", c.getInt(c.getColumnIndex("bastoneo_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }
}
