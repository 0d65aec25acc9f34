/*
 * Keeps the server-side change ids (change_pg_id) that the device has stored in its local change
 * table. It reports them back as the lowest id, the highest id and the full list. postChange adds
 * one id, and deleteChanges empties the table. Each method opens the database through
 * DatabaseManager and closes it before returning.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerSyncDAO {

    /**
     * Returns {"minChangeId": lowest stored id, "changes": [every stored id]}. Both cursors run on
     * the same open database, which is closed only after the second one.
     */
    public static JSONObject getChanges() throws JSONException {

        JSONObject outterJson = new JSONObject();
        int minChangeId = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // An aggregate query without GROUP BY always yields exactly one row, so the loop runs
        // once.
        Cursor c = db.rawQuery(
                " SELECT min(change_pg_id) change_pg_id " +
                " FROM change ", null);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            minChangeId = c.getInt(c.getColumnIndex("change_pg_id"));

            hayReg = c.moveToNext();

        }

        c.close();

        outterJson.put("minChangeId", minChangeId);

        // No ORDER BY is used, so the ids come back in whatever order SQLite returns them.
        c = db.rawQuery(
                " SELECT change_sqlite_id, change_pg_id " +
                " FROM change ", null);

        hayReg = c.moveToFirst();

        JSONArray array = new JSONArray();

        while (hayReg) {

            array.put(c.getInt(c.getColumnIndex("change_pg_id")));

            hayReg = c.moveToNext();

        }

        c.close();

        outterJson.put("changes", array);

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;

    }

    /**
     * Returns the highest stored change id, read from the single row of the max() aggregate.
     */
    public static int getMaxChange() throws JSONException {

        int maxChangeId = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c = db.rawQuery(
                " SELECT max(change_pg_id) change_pg_id " +
                " FROM change ", null);

        boolean hayReg = c.moveToFirst();

        while (hayReg) {

            maxChangeId = c.getInt(c.getColumnIndex("change_pg_id"));

            hayReg = c.moveToNext();

        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return maxChangeId;

    }

    /**
     * Stores one change id received from the server as a new row.
     */
    public static void postChange(int change_id) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement stmt = db.compileStatement(
                " INSERT INTO change " +
                " (change_pg_id) " +
                " VALUES (?) ");

        stmt.clearBindings();
        stmt.bindLong(1, change_id);

        stmt.executeInsert();

        stmt.close();

        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Removes every stored change id, leaving the table empty.
     */
    public static void deleteChanges() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement stmt = db.compileStatement(
                " DELETE FROM change");

        stmt.clearBindings();

        stmt.executeUpdateDelete();

        stmt.close();

        DatabaseManager.getInstance().closeDatabase();

    }

}
