/*
 * Reads and writes the local SQLite tables aplicacion and aplicacion_usuario, passing rows in and
 * out as org.json objects. Every method gets the database from DatabaseManager's single instance
 * and runs one statement or query. It then closes that statement or cursor and calls
 * closeDatabase, so each openDatabase is matched by one closeDatabase in the same call. The two
 * read methods return an object whose "results" key holds an array of {aplicacion_pg_id, name}
 * objects, ordered by name.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so no state is shared between calls except the database
 * itself.
 */
public class AplicacionDAO {

    /** Inserta una aplicacion
     *
     * @param json
     * @throws JSONException
     */
    public static void postAplicacion(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                  " INSERT INTO aplicacion (aplicacion_pg_id, isactive, name) " // 1
                + " VALUES (?, ?, ?) " // 2
        );

        statement.clearBindings();

        // optInt and optString do not throw for a missing key: an absent aplicacion_pg_id binds 0,
        // and an absent isactive or name binds an empty string.
        statement.bindLong(1, json.optInt("aplicacion_pg_id"));
        statement.bindString(2, json.optString("isactive"));
        statement.bindString(3, json.optString("name"));

        // Inserts one row and discards the returned row id. The statement is closed before
        // closeDatabase, so it does not outlive the call that opened the database.
        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();

    }

    /** Obtiene las aplicaciones
     *
     * @return
     * @throws JSONException
     */
    public static JSONObject getAplicaciones() throws JSONException {

        JSONObject json;
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor c = db.rawQuery(
                  " SELECT aplicacion_pg_id, name "
                + " FROM aplicacion "
                + " ORDER BY name ",
                null);

        // moveToFirst returns false on an empty result, so with no rows the loop is skipped and
        // the method returns {"results": []}.
        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            json = new JSONObject();

            // Columns are looked up by name on every row, so the keys must match the select list;
            // getColumnIndex returns -1 for a name that is not in it.
            json.put("aplicacion_pg_id", c.getInt(c.getColumnIndex("aplicacion_pg_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /** Inserta una aplicacion usuario
     *
     * @param json
     * @throws JSONException
     */
    public static void postAplicacionUsuario(JSONObject json) throws JSONException {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                  " INSERT INTO aplicacion_usuario (aplicacion_usuario_pg_id, isactive, "
                + "aplicacion_pg_id, usuario_pg_id) " // 1
                + " VALUES (?, ?, ?, ?) " // 2
        );

        statement.clearBindings();

        // As in postAplicacion, absent keys bind 0 or an empty string. The new row links an
        // aplicacion and a usuario through their pg ids.
        statement.bindLong(1, json.optInt("aplicacion_usuario_pg_id"));
        statement.bindString(2, json.optString("isactive"));
        statement.bindLong(3, json.optInt("aplicacion_pg_id"));
        statement.bindLong(4, json.optInt("usuario_pg_id"));

        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();

    }

    /** Obtiene las aplicaciones activas de un usuario
     *
     * @param usuario_pg_id
     * @return
     * @throws JSONException
     */
    public static JSONObject getAplicacionUsuario(int usuario_pg_id) throws JSONException {

        JSONObject json;
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The int id is turned into a string because rawQuery accepts only String selection
        // arguments.
        String [] sqlSelectionArgs = { Integer.toString(usuario_pg_id) };

        // Only the link's isactive is tested, not the aplicacion's. Example: if user 7 has two
        // links, one 'Y' and one 'N', the result holds one application.
        Cursor c = db.rawQuery(
                  " SELECT a.aplicacion_pg_id, a.name "
                + " FROM aplicacion a "
                + " INNER JOIN aplicacion_usuario au ON au.aplicacion_pg_id = a.aplicacion_pg_id "
                + " WHERE au.usuario_pg_id = ? "
                + " AND au.isactive = 'Y' "
                + " ORDER BY a.name ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            json = new JSONObject();

            json.put("aplicacion_pg_id", c.getInt(c.getColumnIndex("aplicacion_pg_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /** Actualiza una aplicacion usuario
     *
     * @param json
     */
    public static void putAplicacionUsuario(JSONObject json) {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        SQLiteStatement statement = db.compileStatement(
                  " UPDATE aplicacion_usuario "
                + " SET isactive = ? "
                + " WHERE aplicacion_usuario_pg_id = ? "
        );

        statement.clearBindings();

        // The row is found by aplicacion_usuario_pg_id, and only isactive changes. A missing id
        // becomes 0 through optInt, and because the affected-row count from executeUpdateDelete is
        // discarded, nothing tells the caller when no row matched.
        statement.bindString(1, json.optString("isactive"));
        statement.bindLong(2, json.optInt("aplicacion_usuario_pg_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

}
