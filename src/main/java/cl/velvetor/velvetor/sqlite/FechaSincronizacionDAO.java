/*
 * Keeps a server synchronisation timestamp as text in table fecha_sincronizacion. Rows are added,
 * removed all at once, or read back as a Date. Each method opens the shared database through
 * DatabaseManager and releases it with closeDatabase.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.support.annotation.Nullable;

import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.util.Date;

public class FechaSincronizacionDAO {
    /**
     * Appends a row without removing earlier ones.
     */
    public static void postFechaSincronizacion(String fecha_server_sync) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statement = db.compileStatement(
                " INSERT INTO fecha_sincronizacion " +
                " (fecha_server_sync) " +
                " VALUES (?) "
        );
        statement.clearBindings();

        statement.bindString(1, fecha_server_sync);
        statement.executeInsert();		/*execute your sql statement*/

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * There is no WHERE clause, so every row is removed.
     */
    public static void deleteFechaSincronizacion() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statement = db.compileStatement(
                " DELETE FROM fecha_sincronizacion ");
        statement.clearBindings();

        statement.executeUpdateDelete();		/*execute your sql statement*/

        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Parses each stored string with Utility.dfSQL, so a value that does not fit that format
     * throws ParseException. Returns null when the table is empty and the last row's value when
     * several exist, so deleting before posting keeps a single value.
     */
    @Nullable
    public static Date getFechaServerSync() throws ParseException {
        Date fecha_server_sync = null;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery(
                " SELECT fecha_server_sync " +
                " FROM fecha_sincronizacion ",  null
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            fecha_server_sync = Utility.dfSQL.parse(c.getString(c.getColumnIndex("fecha_server_sync")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return fecha_server_sync;
    }
}
