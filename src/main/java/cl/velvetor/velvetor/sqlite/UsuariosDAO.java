/*
 * Keeps local copies of usuario rows keyed by usuario_pg_id and looks one up by usuario and clave
 * for login. None of these writes records a change-queue entry. Each method opens the database
 * through DatabaseManager and releases it before returning.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuariosDAO {

    //region Post
    public static void postUsuario(JSONObject json) throws JSONException {
        // Only usuario_pg_id is required (getInt throws when it is missing); every other column
        // uses optString, so a missing key is stored as an empty string.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO usuario " +
                " (usuario_pg_id, isactive, usuario, clave, nombre, correo, rol) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?) "
        );

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindLong(1, json.getInt("usuario_pg_id"));
            sqLiteStatement.bindString(2, json.optString("isactive"));
            sqLiteStatement.bindString(3, json.optString("usuario"));
            sqLiteStatement.bindString(4, json.optString("clave"));
            sqLiteStatement.bindString(5, json.optString("nombre"));
            sqLiteStatement.bindString(6, json.optString("correo"));
            sqLiteStatement.bindString(7, json.optString("rol"));
            sqLiteStatement.executeInsert();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    //endregion

    //region Put
    public static void putUsuarioPg(JSONObject json) {
        // Matches the row by usuario_pg_id and rewrites every listed column, but never usuario
        // itself. With opt* reads, a missing usuario_pg_id binds 0 and missing text fields
        // overwrite the stored values with empty strings.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE usuario " +
                " SET isactive = ?, clave = ?, nombre = ?, correo = ?, rol = ? " +
                " WHERE usuario_pg_id = ? "
        );

        sqLiteStatement.clearBindings();
        sqLiteStatement.bindString(1, json.optString("isactive"));
        sqLiteStatement.bindString(2, json.optString("clave"));
        sqLiteStatement.bindString(3, json.optString("nombre"));
        sqLiteStatement.bindString(4, json.optString("correo"));
        sqLiteStatement.bindString(5, json.optString("rol"));
        sqLiteStatement.bindLong(6, json.optInt("usuario_pg_id"));
        sqLiteStatement.executeUpdateDelete();

        sqLiteStatement.close();
        DatabaseManager.getInstance().closeDatabase();
    }
    //endregion

    //region Get

    //region Get usuario to login
    public static JSONObject getUsuarioLogin(String usuario, String clave) throws JSONException {
        // Stays empty unless an active row matches both usuario and clave by exact equality, so an
        // empty object means the login did not match.
        JSONObject json = new JSONObject();
        String[] args;
        String query;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        args = new String[]{usuario, clave};
        query = " SELECT usuario_pg_id, isactive, usuario, clave, nombre, correo, rol " +
                " FROM usuario " +
                " WHERE usuario = ? " +
                " AND clave = ? " +
                " AND isactive = 'Y' ";

        Cursor c = db.rawQuery(query, args);
        boolean hayReg = c.moveToFirst();
        // If several active rows matched, each would overwrite the same keys and the last row's
        // values would be returned.
        while(hayReg) {
            json.put("usuario_pg_id", c.getInt(c.getColumnIndex("usuario_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("usuario", c.getString(c.getColumnIndex("usuario")));
            json.put("clave", c.getString(c.getColumnIndex("clave")));
            json.put("nombre", c.getString(c.getColumnIndex("nombre")));
            json.put("correo", c.getString(c.getColumnIndex("correo")));
            json.put("rol", c.getString(c.getColumnIndex("rol")));

            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }
    //endregion

    //endregion
}
