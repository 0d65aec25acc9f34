package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cl.velvetor.velvetor.AlreadyExistsException;

import org.json.JSONException;
import org.json.JSONObject;

public class AreteoDAO {

    /** Verifica que no exista un diio activo con el diio dado
     *
     * @param diio
     * @return
     * @throws JSONException
     * @throws AlreadyExistsException si el diio ya existe
     */
    public static JSONObject getDiioDiio(String diio) throws JSONException, AlreadyExistsException {

        JSONObject outterJson = new JSONObject();
        boolean diioExists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { diio };

        // Throws AlreadyExistsException if any active diio row has this code; otherwise returns an
        // empty object. Inactive rows with the same code do not count.
        Cursor c = db.rawQuery(
                " SELECT d.diio_sqlite_id, d.diio_pg_id, d.diio, d.eid "
                        + " FROM diio d "
                        + " WHERE d.diio = ? "
                        + " AND d.isactive = 'Y' ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            diioExists = true;

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        // The check runs after the cursor and database are closed, so throwing leaves nothing
        // open.
        if (diioExists)
            throw new AlreadyExistsException("DIIO ya existe");

        return outterJson;
    }

    /** Verifica que no exista un diio activo con el eid dado
     *
     * @param eid
     * @return
     * @throws JSONException
     * @throws AlreadyExistsException si el eid ya existe
     */
    public static JSONObject getDiioEid(String eid) throws JSONException, AlreadyExistsException {

        JSONObject outterJson = new JSONObject();
        boolean diioExists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String [] sqlSelectionArgs = { eid };

        // Same check as getDiioDiio but on the eid column; the exception message is the same for
        // both.
        Cursor c = db.rawQuery(
                " SELECT d.diio_sqlite_id, d.diio_pg_id, d.diio, d.eid "
                        + " FROM diio d "
                        + " WHERE d.eid = ? "
                        + " AND d.isactive = 'Y' ",
                sqlSelectionArgs);

        boolean hayReg = c.moveToFirst(); // hay registros?

        while (hayReg) {

            diioExists = true;

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        if (diioExists)
            throw new AlreadyExistsException("DIIO ya existe");

        return outterJson;
    }
}
