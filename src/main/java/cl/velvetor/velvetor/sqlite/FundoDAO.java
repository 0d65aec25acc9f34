/*
 * Keeps a local SQLite copy of fundo rows and of the fundo_usuario rows that link fundos to users,
 * moving data between JSON objects and those two tables. Writers take JSON keyed by column name
 * and bind its fields into compiled statements. Readers return a JSON object whose "results" array
 * holds fundo_pg_id and name pairs. Every method brackets its own work between openDatabase and
 * closeDatabase on the shared DatabaseManager instance, so no call depends on another having run
 * first.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FundoDAO {

    /**
     * Inserts one fundo row from JSON. Missing keys do not fail here: optInt binds 0 and optString
     * binds an empty string, so a JSON object lacking fundo_pg_id still inserts a row with id 0.
     */
    public static void postFundo(JSONObject jsonFundo) throws JSONException{
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO fundo (fundo_pg_id, isactive, name) " +
                " VALUES (?, ?, ?) ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindLong(1, jsonFundo.optInt("fundo_pg_id"));
        statement.bindString(2, jsonFundo.optString("isactive"));
        statement.bindString(3, jsonFundo.optString("name"));

        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Changes only the isactive flag of the fundo whose fundo_pg_id matches, leaving name
     * untouched. With no match, or a missing fundo_pg_id (bound as 0), no row changes and nothing
     * is reported to the caller.
     */
    public static void putFundo(JSONObject jsonFundo){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE fundo " +
                " SET isactive = ? " +
                " WHERE fundo_pg_id = ? ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindString(1, jsonFundo.optString("isactive"));
        statement.bindLong(2, jsonFundo.optInt("fundo_pg_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Lists active fundos (isactive exactly 'Y') sorted by name as {"results": [{fundo_pg_id,
     * name}, ...]}. No matching rows gives an empty results array, not an error.
     */
    public static JSONObject getFundos() throws JSONException{
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        String sql = " SELECT fundo_pg_id, name " +
                " FROM fundo " +
                " WHERE isactive = 'Y' " +
                " ORDER BY name ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        Cursor c = sqliteDatabase.rawQuery(sql, null);

        // moveToFirst returns false on an empty cursor, so the loop body never runs in that case.
        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            JSONObject json = new JSONObject();

            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Inserts one link row between a fundo and a user. As in postFundo, absent fields become 0 or
     * an empty string rather than failing.
     */
    public static void postFundoUsuario(JSONObject jsonFundoUsuario) throws JSONException{
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO fundo_usuario (fundo_usuario_pg_id, isactive, fundo_pg_id, usuario_pg_id) " +
                " VALUES (?, ?, ?, ?) ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindLong(1, jsonFundoUsuario.optInt("fundo_usuario_pg_id"));
        statement.bindString(2, jsonFundoUsuario.optString("isactive"));
        statement.bindLong(3, jsonFundoUsuario.optInt("fundo_pg_id"));
        statement.bindLong(4, jsonFundoUsuario.optInt("usuario_pg_id"));

        statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the fundos linked to one user, in the same results shape as getFundos. Both the link
     * row and the fundo itself must be active, so deactivating either side hides the fundo from
     * this list.
     */
    public static JSONObject getFundoUsuario(int usuario_pg_id) throws JSONException{
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        String sql = " SELECT f.fundo_pg_id, f.name " +
                " FROM fundo f " +
                " INNER JOIN fundo_usuario fu ON fu.fundo_pg_id = f.fundo_pg_id " +
                " WHERE fu.usuario_pg_id = ? " +
                " AND fu.isactive = 'Y' " +
                " AND f.isactive = 'Y' " +
                " ORDER BY f.name ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        // The user id goes in as a bound parameter string rather than being concatenated into the
        // SQL text.
        String[] parameters = new String[] {Integer.toString(usuario_pg_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            JSONObject json = new JSONObject();

            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Toggles isactive on a link row keyed by fundo_usuario_pg_id, not by the fundo id or the user
     * id.
     */
    public static void putFundoUsuario(JSONObject jsonFundoUsuario){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE fundo_usuario " +
                " SET isactive = ? " +
                " WHERE fundo_usuario_pg_id = ? ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindString(1, jsonFundoUsuario.optString("isactive"));
        statement.bindLong(2, jsonFundoUsuario.optInt("fundo_usuario_pg_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }
}
