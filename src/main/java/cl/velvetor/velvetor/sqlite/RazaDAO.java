/*
 * Stores and lists raza rows in the local SQLite database, opening the shared database through
 * DatabaseManager for each call and releasing it afterwards.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RazaDAO {
    /**
     * Inserts one raza row without any queue entry; optInt and optString do not throw on missing
     * keys, and raza_pg_id becomes 0 when absent.
     */
    public static void postRaza(JSONObject json) throws JSONException {
        
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " INSERT INTO raza (raza_pg_id, name) " +
                     " VALUES (?, ?) ";
        
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            statement.clearBindings();
            statement.bindLong(1, json.optInt("raza_pg_id"));
            statement.bindString(2, json.optString("name"));
            statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    public static JSONObject getRazas() throws JSONException {
        
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT raza_pg_id, name " +
                     " FROM raza " +
                     " ORDER BY name ";
        
        // No selection arguments are needed: every raza row is returned, sorted by name, inside a
        // "results" array that is empty when the table is.
        Cursor c = db.rawQuery(sql, null);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            
            JSONObject json = new JSONObject();
            json.put("raza_pg_id", c.getInt(c.getColumnIndex("raza_pg_id")));
            json.put("name", c.getString(c.getColumnIndex("name")));
            
            array.put(json);
        } 
        
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return outterJson;
    }
}
