/*
 * Stores collar rows in the local collar table and reads them back as JSON. Rows arrive as JSON
 * objects keyed by column name, and putCollar can also record the change in change_queue through
 * ClientSyncDAO so the update is picked up by the sync queue. The two list queries share one
 * shape, returning an object whose "results" array holds collar_pg_id, isactive, name and
 * disponible per row, and differ only in the disponible value they accept. As in ClientSyncDAO,
 * each method opens the database via DatabaseManager and closes it when done.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollarDAO {

    /**
     * Inserts a collar exactly as given; missing numeric keys become 0 through optInt. No
     * change_queue row is written here, unlike putCollar with changeQueue set.
     */
    public static void postCollar(JSONObject jsonCollar) throws JSONException {

        SQLiteDatabase db;
        String query;

        db = DatabaseManager.getInstance().openDatabase();

        query =

                " INSERT INTO collar (collar_pg_id, isactive, name, fundo_pg_id, disponible) " +
                        " VALUES (?, ?, ?, ?, ?) ";
        SQLiteStatement statement = db.compileStatement(query);

        statement.clearBindings();
        statement.bindLong(1, jsonCollar.optInt("collar_pg_id"));
        statement.bindString(2, jsonCollar.optString("isactive"));
        statement.bindString(3, jsonCollar.optString("name"));
        statement.bindLong(4, jsonCollar.optInt("fundo_pg_id"));
        statement.bindString(5, jsonCollar.optString("disponible"));
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Updates only isactive and disponible, matched by collar_pg_id, so name and fundo_pg_id stay
     * as stored. When changeQueue is true it then queues an UPDATE for table collar whose
     * table_sqlite_id is the collar_pg_id, not a local SQLite row id.
     */
    public static void putCollar(JSONObject jsonCollar, boolean changeQueue) throws JSONException {

        SQLiteDatabase db;
        String query;
        JSONObject jsonChangeQueue;

        db = DatabaseManager.getInstance().openDatabase();

        query =

                " UPDATE collar " +
                        " SET isactive = ?, disponible = ? " +
                        " WHERE collar_pg_id = ? ";
        SQLiteStatement statement = db.compileStatement(query);
        statement.clearBindings();
        statement.bindString(1, jsonCollar.optString("isactive"));
        statement.bindString(2, jsonCollar.optString("disponible"));
        statement.bindLong(3, jsonCollar.optInt("collar_pg_id"));
        statement.executeUpdateDelete();
        statement.close();

        // The database is closed before the queue insert, which opens it again on its own.
        DatabaseManager.getInstance().closeDatabase();

        // getInt throws JSONException when collar_pg_id is missing or not numeric, but by then the
        // UPDATE has already run, so the row change stays without a queue entry.
        if (changeQueue) {
            jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "collar");
            jsonChangeQueue.put("table_sqlite_id", jsonCollar.getInt("collar_pg_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists active collars ('Y') of one fundo whose disponible is 'Si', sorted by name; with no
     * match the results array is empty rather than absent.
     */
    public static JSONObject getCollaresParto(int fundo_pg_id) throws JSONException {

        JSONObject outterJson, json;
        JSONArray jsonArray;
        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;

        outterJson = new JSONObject();
        jsonArray = new JSONArray();
        db = DatabaseManager.getInstance().openDatabase();

        query =

                " SELECT collar_pg_id, isactive, name, disponible " +
                        " FROM collar " +
                        " WHERE fundo_pg_id = ? " +
                        " AND disponible = 'Si' " +
                        " AND isactive = 'Y' " +
                        " ORDER BY name ";

        // The fundo id is passed as a string because rawQuery takes only string selection
        // arguments.
        cursor = db.rawQuery(query, new String[]{Integer.toString(fundo_pg_id)});
        hayReg = cursor.moveToFirst();

        while (hayReg) {

            int collar_pg_id;
            String isactive, name, disponible;

            json = new JSONObject();

            collar_pg_id = cursor.getInt(cursor.getColumnIndex("collar_pg_id"));
            json.put("collar_pg_id", collar_pg_id);

            isactive = cursor.getString(cursor.getColumnIndex("isactive"));
            json.put("isactive", isactive);

            name = cursor.getString(cursor.getColumnIndex("name"));
            json.put("name", name);

            disponible = cursor.getString(cursor.getColumnIndex("disponible"));
            json.put("disponible", disponible);

            jsonArray.put(json);
            hayReg = cursor.moveToNext();
        }

        outterJson.put("results", jsonArray);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Same as getCollaresParto but keeps collars whose disponible is 'No'. Together the two lists
     * cover the active collars of a fundo whose disponible is exactly 'Si' or 'No'; any other
     * value appears in neither.
     */
    public static JSONObject getCollaresAlta(int fundo_pg_id) throws JSONException {

        JSONObject outterJson, json;
        JSONArray jsonArray;
        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;

        outterJson = new JSONObject();
        jsonArray = new JSONArray();
        db = DatabaseManager.getInstance().openDatabase();

        query =

                " SELECT collar_pg_id, isactive, name, disponible " +
                        " FROM collar " +
                        " WHERE fundo_pg_id = ? " +
                        " AND disponible = 'No' " +
                        " AND isactive = 'Y' " +
                        " ORDER BY name ";

        cursor = db.rawQuery(query, new String[]{Integer.toString(fundo_pg_id)});
        hayReg = cursor.moveToFirst();

        while (hayReg) {

            int collar_pg_id;
            String isactive, name, disponible;

            json = new JSONObject();

            collar_pg_id = cursor.getInt(cursor.getColumnIndex("collar_pg_id"));
            json.put("collar_pg_id", collar_pg_id);

            isactive = cursor.getString(cursor.getColumnIndex("isactive"));
            json.put("isactive", isactive);

            name = cursor.getString(cursor.getColumnIndex("name"));
            json.put("name", name);

            disponible = cursor.getString(cursor.getColumnIndex("disponible"));
            json.put("disponible", disponible);

            jsonArray.put(json);
            hayReg = cursor.moveToNext();
        }

        outterJson.put("results", jsonArray);
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Builds the payload for one collar from its collar_pg_id and disponible; this is the same id
     * putCollar queues as table_sqlite_id. With no matching row the object is empty, and should
     * several rows match, each put overwrites the previous values so the last row read wins.
     */
    public static JSONObject getCollarToSync(int collar_pg_id) throws JSONException {

        JSONObject json;
        Cursor cursor;
        SQLiteDatabase db;
        String query;
        boolean hayReg;

        json = new JSONObject();
        db = DatabaseManager.getInstance().openDatabase();

        query =
                " SELECT c.collar_pg_id, c.disponible " +
                " FROM collar c " +
                " WHERE c.collar_pg_id = ? ";
        cursor = db.rawQuery(query, new String[]{Integer.toString(collar_pg_id)});
        hayReg = cursor.moveToFirst();

        while (hayReg) {

            String disponible;

            // Only these two fields are read, so isactive and name are left out of the payload.
            json.put("collar_pg_id", cursor.getInt(cursor.getColumnIndex("collar_pg_id")));

            disponible = cursor.getString(cursor.getColumnIndex("disponible"));
            json.put("disponible", disponible);

            hayReg = cursor.moveToNext();
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }
}
