/*
 * Keeps a local queue of pending sync work in the change_queue table: writers add one row per
 * changed record, and a consumer reads the next row with getChangeQueue, handles it, then removes
 * it with deleteChangeQueue by its change_queue_sqlite_id. Reads put rows for table 'diio' first,
 * so they leave the queue ahead of older rows of other tables. Each method opens the database
 * through DatabaseManager and calls closeDatabase after its work, so the calls come in pairs.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSyncDAO {

    /**
     * Adds one queue row from the keys table_name, table_sqlite_id and command. A fresh random
     * UUID is made on every call, so queuing the same change twice gives two rows with distinct
     * uuids. A missing table_sqlite_id is stored as 0, since optInt falls back to 0.
     */
    public static void postChangeQueue(JSONObject jsonChangeQueue) {

        SQLiteDatabase db;
        String query;

        db = DatabaseManager.getInstance().openDatabase();

        query = " INSERT INTO change_queue (table_name, table_sqlite_id, command, uuid) " +
                " VALUES (?, ?, ?, ?) ";

        SQLiteStatement statement = db.compileStatement(query);

        statement.clearBindings();
        statement.bindString(1, jsonChangeQueue.optString("table_name"));
        statement.bindLong(2, jsonChangeQueue.optInt("table_sqlite_id"));
        statement.bindString(3, jsonChangeQueue.optString("command"));
        statement.bindString(4, UUID.randomUUID().toString());
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the single next queue entry as a flat object holding its five columns, or an empty
     * object when the queue is empty; callers can tell the two apart by checking for
     * change_queue_sqlite_id.
     */
    public static JSONObject getChangeQueue()  throws JSONException {
        JSONObject outterJson;
        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;

        outterJson = new JSONObject();
        db = DatabaseManager.getInstance().openDatabase();

        // The test table_name != 'diio' gives 0 for diio rows and 1 for all others, so diio rows
        // sort first, and ties fall back to ascending id; for example, with id 3 (collar) and id 7
        // (diio) queued, 7 comes out first.
        query =
                " SELECT change_queue_sqlite_id, table_name, table_sqlite_id, command, uuid " +
                " FROM change_queue " +
                // Primero los diio
                " ORDER BY table_name != 'diio', change_queue_sqlite_id " +
                " LIMIT 1 ";

        cursor = db.rawQuery(query, null);
        hayReg = cursor.moveToFirst();

        // With LIMIT 1 this body runs at most once.
        while (hayReg) {
            int change_queue_sqlite_id, table_sqlite_id;
            String table_name, command, uuid;

            change_queue_sqlite_id = cursor.getInt(cursor.getColumnIndex("change_queue_sqlite_id"));
            outterJson.put("change_queue_sqlite_id", change_queue_sqlite_id);

            table_name = cursor.getString(cursor.getColumnIndex("table_name"));
            outterJson.put("table_name", table_name);

            table_sqlite_id = cursor.getInt(cursor.getColumnIndex("table_sqlite_id"));
            outterJson.put("table_sqlite_id", table_sqlite_id);

            command = cursor.getString(cursor.getColumnIndex("command"));
            outterJson.put("command", command);

            uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            outterJson.put("uuid", uuid);

            hayReg = cursor.moveToNext();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Removes the entry with the given id; an id with no matching row deletes nothing and raises
     * no error.
     */
    public static void deleteChangeQueue(int change_queue_sqlite_id) {

        SQLiteDatabase db;
        String query;

        db = DatabaseManager.getInstance().openDatabase();

        query = " DELETE " +
                " FROM change_queue " +
                " WHERE change_queue_sqlite_id = ? ";
        SQLiteStatement statement = db.compileStatement(query);
        statement.clearBindings();
        statement.bindLong(1, change_queue_sqlite_id);
        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Reports whether at least one queued row names the given table; the loop walks every matching
     * row, though the first one already settles the answer.
     */
    public static boolean existsTableNameInChangeQueue(String table_name) throws JSONException {

        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;
        boolean existsTableNameInChangeQueue = false;

        db = DatabaseManager.getInstance().openDatabase();

        query =
            " SELECT change_queue_sqlite_id " +
            " FROM change_queue " +
            " WHERE table_name = ? ";

        cursor = db.rawQuery(query, new String[]{table_name});
        hayReg = cursor.moveToFirst();

        while (hayReg) {
            existsTableNameInChangeQueue = true;
            hayReg = cursor.moveToNext();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return existsTableNameInChangeQueue;
    }

    /**
     * COUNT(*) always yields exactly one row, so the loop reads it once, and an empty queue gives
     * 0.
     */
    public static int getPendingSyncsCount(){

        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;
        int pending_syncs = 0;

        db = DatabaseManager.getInstance().openDatabase();

        query =
                " SELECT COUNT(*) pending_syncs " +
                " FROM change_queue ";

        cursor = db.rawQuery(query, null);
        hayReg = cursor.moveToFirst();

        while (hayReg) {
            pending_syncs = cursor.getInt(cursor.getColumnIndex("pending_syncs"));
            hayReg = cursor.moveToNext();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return pending_syncs;
    }
}
