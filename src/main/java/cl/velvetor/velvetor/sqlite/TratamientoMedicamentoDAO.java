/*
 * Reads and writes rows of the tratamiento_medicamento table in the local SQLite database, passing
 * them in and out as JSONObjects. Each method opens the shared database through DatabaseManager,
 * runs one compiled statement or raw query, closes it, and then releases the database, so no call
 * depends on another having left it open. The insert and the isactive update can also record a
 * change-queue entry (table name, local id, command) through ClientSyncDAO.
 * getTratamientoMedicamentoToSync swaps local foreign keys for the linked rows' pg ids, putPgId
 * writes a pg id and created value onto a local row, getTratamientoMedicamentoSQLiteId maps a pg
 * id back to the local id, and getTratamientoMedicamento lists the active rows of one tratamiento
 * with display names.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TratamientoMedicamentoDAO {

    //region Post
    public static long postTratamientoMedicamento(JSONObject json, boolean addToQueue) throws JSONException {
        // Holds the rowid that executeInsert reports, which is -1 if the insert fails; it is both
        // the return value and the id put in the change queue.
        long last_insert_id;

        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO tratamiento_medicamento" +
                        " (tratamiento_medicamento_pg_id, isactive, created, " +
                        " tratamiento_sqlite_id, medicamento_sqlite_id, fecha_aplicacion, medicamento_dosis_sqlite_id, " +
                        " medicamento_serie_sqlite_id, tratamiento_via_pg_id)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
        );

        try {
            sqLiteStatement.clearBindings();
            // optInt yields 0 when tratamiento_medicamento_pg_id is absent, so a row created
            // locally can be inserted without a server id; putPgId can later overwrite this
            // column. Every other key is read with get*, which throws JSONException when it is
            // missing.
            sqLiteStatement.bindLong(1, json.optInt("tratamiento_medicamento_pg_id"));
            sqLiteStatement.bindString(2, json.getString("isactive"));
            sqLiteStatement.bindString(3, json.getString("created"));
            sqLiteStatement.bindLong(4, json.getInt("tratamiento_sqlite_id"));
            sqLiteStatement.bindLong(5, json.getInt("medicamento_sqlite_id"));
            sqLiteStatement.bindString(6, json.getString("fecha_aplicacion"));
            sqLiteStatement.bindLong(7, json.getInt("medicamento_dosis_sqlite_id"));
            sqLiteStatement.bindLong(8, json.getInt("medicamento_serie_sqlite_id"));
            sqLiteStatement.bindLong(9, json.getInt("tratamiento_via_pg_id"));
            // Bindings 1 to 9 follow the column list of the INSERT exactly; reordering either one
            // without the other stores values in the wrong columns.
            last_insert_id = sqLiteStatement.executeInsert();
        } finally {
            // Runs even when a get* call throws partway through binding, so the statement is
            // closed and the database released before the exception leaves the method.
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // Comes after the finally block because it needs last_insert_id, so the queue entry is
        // written only once the insert has returned.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "tratamiento_medicamento");
            jsonChangeQueue.put("table_sqlite_id", last_insert_id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return last_insert_id;
    }
    //endregion

    //region Put
    public static void putTratamientoMedicamento(JSONObject json, boolean addToQueue) throws JSONException {

        // Only isactive is changed; the row is found by its local sqlite id. If no row matches,
        // executeUpdateDelete affects nothing, but a queue entry is still added when addToQueue is
        // true.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento_medicamento " +
                " SET isactive = ? " +
                " WHERE tratamiento_medicamento_sqlite_id = ? "
        );

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, json.getString("isactive"));
            sqLiteStatement.bindLong(2, json.getInt("tratamiento_medicamento_sqlite_id"));
            sqLiteStatement.executeUpdateDelete();
        } finally {
            sqLiteStatement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "tratamiento_medicamento");
            // Uses the same local id as the WHERE clause, so the queue entry points at the row
            // just updated.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("tratamiento_medicamento_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }
    //endregion

    //region Put PgId
    public static void putPgId(JSONObject json) {

        // Every key is read with opt*, so a missing key binds 0 or an empty string instead of
        // throwing. No change-queue entry is recorded for this update.
        SQLiteStatement sqLiteStatement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE tratamiento_medicamento " +
                        " SET tratamiento_medicamento_pg_id = ?, " +
                        "   created = ? " +
                        " WHERE tratamiento_medicamento_sqlite_id = ? "
        );

        sqLiteStatement.clearBindings();
        sqLiteStatement.bindLong(1, json.optInt("tratamiento_medicamento_pg_id"));
        sqLiteStatement.bindString(2, json.optString("created"));
        sqLiteStatement.bindLong(3, json.optInt("tratamiento_medicamento_sqlite_id"));
        sqLiteStatement.executeUpdateDelete();

        sqLiteStatement.close();
        DatabaseManager.getInstance().closeDatabase();

    }
    //endregion

    //region Get

    //region Get tratamiento_medicamento to sync
    public static JSONObject getTratamientoMedicamentoToSync(int tratamiento_medicamento_sqlite_id) throws JSONException {
        // Stays empty if no row matches, or if the INNER JOINs drop the row because its
        // tratamiento or medicamento no longer exists locally.
        JSONObject json = new JSONObject();
        String[] args;
        String query;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        args = new String[]{Integer.toString(tratamiento_medicamento_sqlite_id)};

        // The LEFT JOINs keep the row when dosis or serie links are unmatched; those pg ids are
        // then NULL, which Cursor.getInt reads as 0. tratamiento_via_pg_id is copied straight from
        // tm, since it is already a pg id.
        query = " SELECT tm.tratamiento_medicamento_sqlite_id, tm.tratamiento_medicamento_pg_id, tm.isactive, tm.created, " +
                " t.tratamiento_pg_id, m.medicamento_pg_id, tm.fecha_aplicacion, md.medicamento_dosis_pg_id, " +
                " ms.medicamento_serie_pg_id, tm.tratamiento_via_pg_id " +
                " FROM tratamiento_medicamento tm " +
                " INNER JOIN tratamiento t ON t.tratamiento_sqlite_id = tm.tratamiento_sqlite_id  " +
                " INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id  " +
                " LEFT JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
                " LEFT JOIN medicamento_serie ms ON ms.medicamento_serie_sqlite_id = tm.medicamento_serie_sqlite_id " +
                " WHERE tratamiento_medicamento_sqlite_id = ? ";

        Cursor c = db.rawQuery(query, args);
        boolean hayReg = c.moveToFirst();
        // Each matching row writes the same keys into one object, so if several rows matched, the
        // last one would win.
        while(hayReg) {
            json.put("tratamiento_medicamento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_medicamento_sqlite_id")));
            json.put("tratamiento_medicamento_pg_id", c.getInt(c.getColumnIndex("tratamiento_medicamento_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
            json.put("medicamento_pg_id", c.getInt(c.getColumnIndex("medicamento_pg_id")));
            json.put("fecha_aplicacion", c.getString(c.getColumnIndex("fecha_aplicacion")));
            json.put("medicamento_dosis_pg_id", c.getInt(c.getColumnIndex("medicamento_dosis_pg_id")));
            json.put("medicamento_serie_pg_id", c.getInt(c.getColumnIndex("medicamento_serie_pg_id")));
            json.put("tratamiento_via_pg_id", c.getInt(c.getColumnIndex("tratamiento_via_pg_id")));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }
    //endregion

    //region Get tratamiento_medicamento sqlite_id
    public static int getTratamientoMedicamentoSQLiteId(int tratamiento_medicamento_pg_id) throws JSONException {
        String[] args;
        String query;
        // Returned unchanged when no row has this pg id, so 0 means "not found locally".
        int tratamiento_medicamento_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        args = new String[]{Integer.toString(tratamiento_medicamento_pg_id)};
        query = " SELECT tratamiento_medicamento_sqlite_id " +
                " FROM tratamiento_medicamento " +
                " WHERE tratamiento_medicamento_pg_id = ? ";

        Cursor c = db.rawQuery(query, args);
        boolean hayReg = c.moveToFirst();
        // With no ORDER BY, if several rows shared the pg id, the returned id would be whichever
        // the cursor yields last.
        while(hayReg) {
            tratamiento_medicamento_sqlite_id = c.getInt(c.getColumnIndex("tratamiento_medicamento_sqlite_id"));
            hayReg = c.moveToNext();
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return tratamiento_medicamento_sqlite_id;
    }
    //endregion

    //region Get active tratamiento_medicamento of a tratamiento
    public static JSONObject getTratamientoMedicamento(int tratamiento_sqlite_id) throws JSONException {
        // outterJson wraps the rows as {"results": [...]}; the array stays empty when the
        // tratamiento has no active rows.
        JSONObject json, outterJson = new JSONObject();
        String[] args;
        String query;
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        args = new String[]{Integer.toString(tratamiento_sqlite_id)};
        // fecha_aplicacion is reformatted to dd/mm/yyyy for display, while ORDER BY uses the
        // qualified stored column, so sorting stays chronological instead of following the
        // day-first text. A stored value DATE() cannot parse gives NULL. display_name adds a
        // second line only when repetir and repetir_cada are positive and repetir_unidad is
        // non-empty, e.g. repetir_cada 8, repetir_unidad 'horas', repetir 3 gives name + newline +
        // "(cada 8 horas/3 veces)". A NULL repetir_unidad makes the comparison NULL and falls to
        // ELSE. tratamiento_via is joined on its pg id, unlike the other links.
        query = " SELECT tm.tratamiento_medicamento_sqlite_id, tm.tratamiento_medicamento_pg_id, tm.isactive, tm.created, tm.tratamiento_sqlite_id, " +
                " tm.medicamento_sqlite_id, m.name m_name, m.resguardo_leche, m.resguardo_carne, STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)) fecha_aplicacion, md.name md_name, " +
                " ms.name ms_name, tv.name tv_name, md.medicamento_dosis_sqlite_id, ms.medicamento_serie_sqlite_id, tv.tratamiento_via_pg_id, " +
                " CASE WHEN m.repetir > 0 AND m.repetir_cada > 0 AND m.repetir_unidad != '' " +
                " THEN m.name || '\n(cada ' || m.repetir_cada || ' ' || m.repetir_unidad || '/' || m.repetir || ' veces)' " +
                " ELSE m.name END display_name " +
                " FROM tratamiento_medicamento tm " +
                " INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                " LEFT JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
                " LEFT JOIN medicamento_serie ms ON ms.medicamento_serie_sqlite_id = tm.medicamento_serie_sqlite_id " +
                " LEFT JOIN tratamiento_via tv ON tv.tratamiento_via_pg_id = tm.tratamiento_via_pg_id " +
                " WHERE tm.tratamiento_sqlite_id = ? " +
                " AND tm.isactive = 'Y' " +
                " ORDER BY DATE(tm.fecha_aplicacion) ASC ";

        Cursor c = db.rawQuery(query, args);
        boolean hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();
            json.put("tratamiento_medicamento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_medicamento_sqlite_id")));
            json.put("tratamiento_medicamento_pg_id", c.getInt(c.getColumnIndex("tratamiento_medicamento_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
            json.put("medicamento_sqlite_id", c.getInt(c.getColumnIndex("medicamento_sqlite_id")));
            json.put("m_name", c.getString(c.getColumnIndex("m_name")));
            json.put("resguardo_leche", c.getInt(c.getColumnIndex("resguardo_leche")));
            json.put("resguardo_carne", c.getInt(c.getColumnIndex("resguardo_carne")));
            json.put("fecha_aplicacion", c.getString(c.getColumnIndex("fecha_aplicacion")));
            // The dosis and serie ids come from the LEFT JOINed tables, so they read as 0 when the
            // link is unmatched. The matching name columns are then NULL, and org.json's put
            // removes the key when the value is null, so md_name, ms_name or tv_name may be absent
            // from an entry.
            json.put("medicamento_dosis_sqlite_id", c.getInt(c.getColumnIndex("medicamento_dosis_sqlite_id")));
            json.put("md_name", c.getString(c.getColumnIndex("md_name")));
            json.put("display_name", c.getString(c.getColumnIndex("display_name")));
            json.put("medicamento_serie_sqlite_id", c.getInt(c.getColumnIndex("medicamento_serie_sqlite_id")));
            json.put("ms_name", c.getString(c.getColumnIndex("ms_name")));
            json.put("tratamiento_via_pg_id", c.getInt(c.getColumnIndex("tratamiento_via_pg_id")));
            json.put("tv_name", c.getString(c.getColumnIndex("tv_name")));

            array.put(json);

            hayReg = c.moveToNext();
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
    //endregion

    //endregion

}
