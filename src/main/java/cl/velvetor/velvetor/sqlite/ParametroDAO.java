/*
 * Reads and writes the day-count settings kept in the parametro table, passing them as a
 * JSONObject keyed by column name. putParametro sets all six values and, when writeInQueue is
 * true, records an UPDATE in the change queue through ClientSyncDAO; getParametros reads the
 * values back. Each method opens the database through DatabaseManager and calls closeDatabase when
 * done, so every open is matched by a close.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONException;
import org.json.JSONObject;

public class ParametroDAO {
    public static final String TABLE_NAME = "parametro";

    public static void putParametro(JSONObject oParametros,boolean writeInQueue) throws JSONException{
        // The UPDATE has no WHERE clause, so every row of parametro receives the same six values.
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE parametro "
                        + " SET dias_secado = ?,"
                        + " dias_revision = ?,"
                        + " dias_preparto = ?,"
                        + " dias_gestacion = ?, "
                        + " dias_estimulacion = ?,"
                        + " dias_calostro = ? "
        );

        try {
            statement.clearBindings();

            // getInt throws JSONException if a key is missing or not numeric; the finally block
            // still closes the statement and database, but nothing is updated or queued.
            statement.bindLong(1, oParametros.getInt("dias_secado"));
            statement.bindLong(2, oParametros.getInt("dias_revision"));
            statement.bindLong(3, oParametros.getInt("dias_preparto"));
            statement.bindLong(4, oParametros.getInt("dias_gestacion"));
            statement.bindLong(5, oParametros.getInt("dias_estimulacion"));
            statement.bindLong(6, oParametros.getInt("dias_calostro"));

            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        //ingresar en ChangeQueue
        if (writeInQueue) {
            JSONObject oChangeQueue = new JSONObject();
            oChangeQueue.put("table_name", TABLE_NAME);
            // The row id is 0 because the update covers the whole table rather than one row.
            oChangeQueue.put("table_sqlite_id", 0);
            oChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(oChangeQueue);
        }
    }


    public static JSONObject getParametros() throws JSONException {

        JSONObject oResponse = new JSONObject();

        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT dias_secado, dias_revision, dias_preparto, dias_gestacion,  dias_estimulacion, dias_calostro " +
                        " FROM parametro ", null
        );

        // With several rows, each pass overwrites the same keys, so the last row read wins; with
        // no rows the returned object is empty.
        for (boolean cursorHasNext = cursor.moveToFirst(); cursorHasNext; cursorHasNext = cursor.moveToNext()) {
            oResponse.put("dias_secado", cursor.getInt(cursor.getColumnIndex("dias_secado")));
            oResponse.put("dias_revision", cursor.getInt(cursor.getColumnIndex("dias_revision")));
            oResponse.put("dias_preparto", cursor.getInt(cursor.getColumnIndex("dias_preparto")));
            oResponse.put("dias_gestacion", cursor.getInt(cursor.getColumnIndex("dias_gestacion")));
            oResponse.put("dias_estimulacion", cursor.getInt(cursor.getColumnIndex("dias_estimulacion")));
            oResponse.put("dias_calostro", cursor.getInt(cursor.getColumnIndex("dias_calostro")));

        }

        //cerrar cursor y bd
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return oResponse;

    }



}
