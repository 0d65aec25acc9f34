/*
 * Stores cattle rows (ganado) in local SQLite, reads them back as JSON joined with their diio,
 * fundo and raza rows, and builds the warning text shown for an animal. postGanado and putGanado
 * can log each local write through ClientSyncDAO.postChangeQueue as a table_name, table_sqlite_id
 * and command entry. getGanadoToSync rebuilds a row with diio_pg_id in place of the local diio
 * reference, and putPgId writes ganado_pg_id and created onto a local row. The lookups by diio or
 * eid reject missing or deactivated animals with NotFoundException and attach tratamiento_info
 * from getInformacionResguardo.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.NotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanadoDAO {

    /**
     * Inserts an animal and returns the local row id that executeInsert gives back. Absent JSON
     * fields bind as 0 or an empty string. When addToChangeQueue is true, an INSERT entry naming
     * that id is queued, and this happens after this method has already called closeDatabase.
     */
    public static long postGanado(JSONObject jsonGanado, boolean addToChangeQueue) throws JSONException{
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " INSERT INTO ganado (ganado_pg_id, isactive, created, fecha_nacimiento, tipo_ganado, diio_sqlite_id, fundo_pg_id, raza_pg_id, estado_reproductivo, estado_leche) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindLong(1, jsonGanado.optInt("ganado_pg_id"));
        statement.bindString(2, jsonGanado.optString("isactive"));
        statement.bindString(3, jsonGanado.optString("created"));
        statement.bindString(4, jsonGanado.optString("fecha_nacimiento"));
        statement.bindString(5, jsonGanado.optString("tipo_ganado"));
        statement.bindLong(6, jsonGanado.optInt("diio_sqlite_id"));
        statement.bindLong(7, jsonGanado.optInt("fundo_pg_id"));
        statement.bindLong(8, jsonGanado.optInt("raza_pg_id"));
        statement.bindString(9, jsonGanado.optString("estado_reproductivo"));
        statement.bindString(10, jsonGanado.optString("estado_leche"));

        long id = statement.executeInsert();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();

        if (addToChangeQueue) {
            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", "ganado");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Updates the editable columns of the row keyed by ganado_sqlite_id; ganado_pg_id, created,
     * fecha_nacimiento and raza_pg_id are not touched. The WHERE binding uses optInt, so a missing
     * id updates no row, while the queue step reads the id with getInt and throws JSONException in
     * that case, after the update has already run.
     */
    public static void putGanado(JSONObject jsonGanado, boolean addToChangeQueue) throws JSONException{
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE ganado " +
                " SET isactive = ?, tipo_ganado = ?, diio_sqlite_id = ?, fundo_pg_id = ?, estado_reproductivo = ?, estado_leche = ? " +
                " WHERE ganado_sqlite_id = ? ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindString(1, jsonGanado.optString("isactive"));
        statement.bindString(2, jsonGanado.optString("tipo_ganado"));
        statement.bindLong(3, jsonGanado.optInt("diio_sqlite_id"));
        statement.bindLong(4, jsonGanado.optInt("fundo_pg_id"));
        statement.bindString(5, jsonGanado.optString("estado_reproductivo"));
        statement.bindString(6, jsonGanado.optString("estado_leche"));
        statement.bindLong(7, jsonGanado.optInt("ganado_sqlite_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();

        if (addToChangeQueue) {
            JSONObject jsonChangeQueue = new JSONObject();

            jsonChangeQueue.put("table_name", "ganado");
            jsonChangeQueue.put("table_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");

            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Writes ganado_pg_id and created onto an existing local row found by ganado_sqlite_id. It
     * never adds a change-queue entry, and once it has run, getGanadoSQLiteId can map that
     * ganado_pg_id back to the local id.
     */
    public static void putPgId(JSONObject jsonGanado){
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();

        String sql = " UPDATE ganado " +
                " SET ganado_pg_id = ?, created = ? " +
                " WHERE ganado_sqlite_id = ? ";

        SQLiteStatement statement = database.compileStatement(sql);

        statement.clearBindings();
        statement.bindLong(1, jsonGanado.optInt("ganado_pg_id"));
        statement.bindString(2, jsonGanado.optString("created"));
        statement.bindLong(3, jsonGanado.optInt("ganado_sqlite_id"));

        statement.executeUpdateDelete();
        statement.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the JSON for one animal keyed by local id, swapping the local diio reference for the
     * joined diio's diio_pg_id. Because of the inner join, an animal whose diio_sqlite_id has no
     * diio row yields an empty object, as does an unknown id; if several rows matched, later rows
     * would overwrite earlier keys.
     */
    public static JSONObject getGanadoToSync(int ganado_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        String sql = " SELECT g.ganado_sqlite_id, g.ganado_pg_id, g.isactive, g.fecha_nacimiento, g.tipo_ganado, d.diio_pg_id, g.fundo_pg_id, g.raza_pg_id, " +
                " g.estado_reproductivo, g.estado_leche " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE g.ganado_sqlite_id = ? ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fecha_nacimiento", c.getString(c.getColumnIndex("fecha_nacimiento")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("diio_pg_id", c.getInt(c.getColumnIndex("diio_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("raza_pg_id", c.getInt(c.getColumnIndex("raza_pg_id")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Maps a ganado_pg_id to the local ganado_sqlite_id. It returns 0 when no row has that id;
     * with duplicates, the loop keeps the last row the cursor yields.
     */
    public static int getGanadoSQLiteId(int ganado_pg_id) throws JSONException {
        int ganado_sqlite_id = 0;

        String sql = " SELECT ganado_sqlite_id " +
                " FROM ganado " +
                " WHERE ganado_pg_id = ? ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Integer.toString(ganado_pg_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            ganado_sqlite_id = c.getInt(c.getColumnIndex("ganado_sqlite_id"));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return ganado_sqlite_id;
    }

    /**
     * Finds an animal by its diio tag number. The input is parsed to a long and turned back into
     * text before binding, so "0045" is searched as "45" and null or "" is searched as "0";
     * non-numeric text makes Long.parseLong throw NumberFormatException before any query runs.
     */
    public static JSONObject getGanadoDiio(String diio) throws JSONException, NotFoundException{
        long long_diio = 0;

        if (diio != null && !diio.equals("")) {
            long_diio = Long.parseLong(diio);
        }

        JSONObject json = new JSONObject();

        String sql = " SELECT g.ganado_sqlite_id, g.isactive, g.tipo_ganado, r.name r_name, d.diio_sqlite_id, d.diio, g.fundo_pg_id, f.name f_name, g.estado_reproductivo, " +
                " g.fecha_nacimiento, g.estado_leche " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " WHERE d.diio = ? " +
                " AND d.isactive = 'Y' ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Long.toString(long_diio)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();
        // exists tells a match from no match; json alone cannot, since keys are only added inside
        // the loop.
        boolean exists = false;

        while (hayReg) {
            exists = true;

            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("fecha_nacimiento", c.getString(c.getColumnIndex("fecha_nacimiento")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        // These checks run after the database is closed. The query only filters on the diio's
        // isactive, so an active tag whose animal has isactive 'N' is rejected here as dado de
        // baja instead of being returned.
        if (!exists) {
            throw new NotFoundException("DIIO no existe");
        }

        if (json.getString("isactive").equals("N")) {
            throw new NotFoundException("DIIO se encuentra dado de baja");
        }

        // tratamiento_info is always a string, empty when there is nothing to warn about.
        json.put("tratamiento_info", getInformacionResguardo(json.getInt("ganado_sqlite_id")));

        return json;
    }

    /**
     * Same lookup, checks and tratamiento_info as getGanadoDiio, but matches the diio's eid text
     * exactly as given, with no numeric conversion.
     */
    public static JSONObject getGanadoEid(String eid) throws JSONException, NotFoundException{
        JSONObject json = new JSONObject();

        String sql = " SELECT g.ganado_sqlite_id, g.isactive, g.tipo_ganado, r.name r_name, d.diio_sqlite_id, d.diio, g.fundo_pg_id, f.name f_name, g.estado_reproductivo, " +
                " g.fecha_nacimiento, g.estado_leche " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " WHERE d.eid = ? " +
                " AND d.isactive = 'Y' ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {eid};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();
        boolean exists = false;

        while (hayReg) {
            exists = true;

            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("fecha_nacimiento", c.getString(c.getColumnIndex("fecha_nacimiento")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        if (!exists) {
            throw new NotFoundException("DIIO no existe");
        }

        if (json.getString("isactive").equals("N")) {
            throw new NotFoundException("DIIO se encuentra dado de baja");
        }

        json.put("tratamiento_info", getInformacionResguardo(json.getInt("ganado_sqlite_id")));

        return json;
    }

    /**
     * Builds the warning text for one animal from its active medication applications on treatments
     * not marked 'Anulado', then appends the latest desecho if there is one.
     */
    private static String getInformacionResguardo(int ganado_sqlite_id) throws JSONException{
        String informacion_resguardo = "";

        // For each application the SQL adds the medicine's resguardo_leche or resguardo_carne days
        // to the application date through JULIANDAY and keeps the latest resulting date. If either
        // date is today or later, the value is a header line followed by one dd/mm/yyyy line per
        // withdrawal still running. Example: applied 3 days ago with resguardo_leche 5 gives a
        // milk date 2 days ahead, so the milk line appears; with resguardo_carne 1 the meat date
        // has passed, so no meat line. Otherwise the value is ''.
        String sql = " SELECT " +
                " CASE " +
                " WHEN " +
                " DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_leche))) >= DATE('now', 'localtime') " +
                " OR " +
                " DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_carne))) >= DATE('now', 'localtime') " +
                " THEN 'PRECAUCIÓN! Animal con resguardo' || CHAR(10) || " +
                " CASE " +
                " WHEN " +
                " DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_leche))) >= DATE('now', 'localtime') " +
                " THEN 'Resguardo en leche hasta: ' || STRFTIME('%d/%m/%Y', DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_leche)))) || CHAR(10) " +
                " ELSE '' END || " +
                " CASE " +
                " WHEN " +
                " DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_carne))) >= DATE('now', 'localtime') " +
                " THEN 'Resguardo en carne hasta: ' || STRFTIME('%d/%m/%Y', DATE(MAX(DATE(JULIANDAY(DATE(tm.fecha_aplicacion)) + m.resguardo_carne)))) || CHAR(10) " +
                " ELSE '' END " +
                " ELSE '' END informacion_resguardo " +
                " FROM tratamiento_medicamento tm " +
                " INNER JOIN tratamiento t ON t.tratamiento_sqlite_id = tm.tratamiento_sqlite_id " +
                " INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                " WHERE t.ganado_sqlite_id = ? " +
                " AND t.estado != 'Anulado' " +
                " AND tm.isactive = 'Y' ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        // The query is an aggregate without GROUP BY, so it yields one row even when no
        // applications match; MAX is then NULL, no WHEN holds and the value is ''.
        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            // trim drops the trailing CHAR(10) that the last line of the SQL text leaves.
            informacion_resguardo = c.getString(c.getColumnIndex("informacion_resguardo")).trim();

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        // A desecho counts when its created value is non-empty. Its dm_name text is appended after
        // a blank line, or becomes the whole text when there is no withdrawal warning.
        JSONObject jsonDesecho = DesechoDAO.getUltimoDesechoGanado(ganado_sqlite_id);

        if (!jsonDesecho.optString("created").equals("")) {
            String desecho = "PRECAUCIÓN! Desecho (" + jsonDesecho.getString("dm_name") + ")";

            if (informacion_resguardo.equals("")) {
                informacion_resguardo = desecho;
            }
            else {
                informacion_resguardo = informacion_resguardo + "\n\n" + desecho;
            }
        }

        return informacion_resguardo;
    }

    /**
     * Reads one animal by local id with the same joined names as the diio lookup, but without
     * fecha_nacimiento and without any isactive checks. An unknown id, or a missing diio, fundo or
     * raza row, gives an empty object.
     */
    public static JSONObject getGanado(int ganado_sqlite_id) throws JSONException{
        JSONObject json = new JSONObject();

        String sql = " SELECT g.ganado_sqlite_id, g.isactive, g.tipo_ganado, r.name r_name, d.diio_sqlite_id, d.diio, g.fundo_pg_id, f.name f_name, g.estado_reproductivo, g.estado_leche " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " WHERE g.ganado_sqlite_id = ? ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Lists the active animals of one fundo inside {"results": [...]}. ORDER BY casts diio to
     * INTEGER so tags sort by number, e.g. "9" before "10", where text ordering would put "10"
     * first.
     */
    public static JSONObject getGanadoFundo(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        String sql = " SELECT g.ganado_sqlite_id, g.isactive, g.tipo_ganado, r.name r_name, d.diio_sqlite_id, d.diio, g.fundo_pg_id, f.name f_name, g.estado_reproductivo, g.estado_leche " +
                " FROM ganado g " +
                " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                " INNER JOIN fundo f ON f.fundo_pg_id = g.fundo_pg_id " +
                " INNER JOIN raza r ON r.raza_pg_id = g.raza_pg_id " +
                " WHERE g.fundo_pg_id = ? " +
                " AND g.isactive = 'Y' " +
                " ORDER BY CAST(d.diio AS INTEGER) ";

        SQLiteDatabase sqliteDatabase = DatabaseManager.getInstance().openDatabase();
        String[] parameters = new String[] {Integer.toString(fundo_pg_id)};
        Cursor c = sqliteDatabase.rawQuery(sql, parameters);

        Boolean hayReg = c.moveToFirst();

        while (hayReg) {
            JSONObject json = new JSONObject();

            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("tipo_ganado", c.getString(c.getColumnIndex("tipo_ganado")));
            json.put("r_name", c.getString(c.getColumnIndex("r_name")));
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        c.close();

        DatabaseManager.getInstance().closeDatabase();

        // A fundo with no active animals still returns a results key holding an empty array.
        outterJson.put("results", array);

        return outterJson;
    }
}
