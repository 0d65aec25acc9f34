/*
 * Reads and writes preparto rows in the local SQLite database. Each static method opens the shared
 * database through DatabaseManager and releases it with closeDatabase once its statement or cursor
 * is done. Writes take their values from a JSONObject and, when asked, pass an INSERT or UPDATE
 * entry keyed by the local preparto_sqlite_id to ClientSyncDAO.postChangeQueue; putPgId later
 * writes preparto_pg_id, created and fecha_preparto back into that row. Reads return a JSONObject,
 * often wrapping a "results" array. Several queries treat a ganado as in an open preparto when an
 * active preparto is dated after its latest active parto, or it has no active parto.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrePartoDAO {
    /**
     * Inserts one preparto row and returns the new rowid from executeInsert, which is also stored
     * as table_sqlite_id in the queue entry. A key missing for getString or getInt throws
     * JSONException before the insert, so no row and no queue entry is written; the finally block
     * still closes the statement and releases the database.
     */
    public static long postPreParto(JSONObject json, boolean addToQueue) throws JSONException {
        
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " INSERT INTO preparto (preparto_pg_id, isactive, created, fecha_preparto, fundo_pg_id, ganado_sqlite_id) " +
                     " VALUES (?, ?, ?, ?, ?, ?) ";
        
        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();
        long id;
        try {
            // optInt yields 0 when preparto_pg_id is absent, so a row can be inserted before it
            // has a pg id; the other five keys are required.
            statement.bindLong(1, json.optInt("preparto_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("created"));
            statement.bindString(4, json.getString("fecha_preparto"));
            statement.bindLong(5, json.getInt("fundo_pg_id"));
            statement.bindLong(6, json.getInt("ganado_sqlite_id"));
            id = statement.executeInsert();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        
        // The queue entry is built outside the try block, after the database has been released.
        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name","preparto");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command","INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
        
        return id;
    }
    
    /**
     * Changes only isactive of the row with the given preparto_sqlite_id; if no row has that id
     * nothing changes, yet a queue entry is still added when addToQueue is set.
     */
    public static void putPreParto(JSONObject json, boolean addToQueue) throws JSONException {
        
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " UPDATE preparto " +
                     " SET isactive = ? " +
                     " WHERE preparto_sqlite_id = ? ";
        
        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("preparto_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        
        if(addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name","preparto");
            // The id is read again from json because executeUpdateDelete returns only a count of
            // changed rows.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("preparto_sqlite_id"));
            jsonChangeQueue.put("command","UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }
    
    /**
     * Overwrites preparto_pg_id, created and fecha_preparto of an existing local row without
     * adding a queue entry; all four keys are required, so a missing one throws JSONException and
     * nothing is updated.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " UPDATE preparto " +
                     " SET preparto_pg_id = ?, created = ?, fecha_preparto = ? " +
                     " WHERE preparto_sqlite_id = ? ";
        
        SQLiteStatement statement = db.compileStatement(sql);
        statement.clearBindings();
        try {
            statement.bindLong(1, json.getInt("preparto_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindString(3, json.getString("fecha_preparto"));
            statement.bindLong(4, json.getInt("preparto_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    
    /**
     * Builds the payload for one preparto row, swapping the local ganado_sqlite_id for the
     * ganado's ganado_pg_id through the inner join. If no row matches, or the ganado row is
     * missing, the empty JSONObject is returned; if several rows matched, each pass overwrites the
     * keys and the last row's values remain.
     */
    public static JSONObject getPrePartoToSync(int preparto_sqlite_id) throws JSONException {
        
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT p.preparto_sqlite_id, p.preparto_pg_id, p.isactive, p.fundo_pg_id, g.ganado_pg_id " +
                     " FROM preparto p " +
                     " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                     " WHERE p.preparto_sqlite_id = ? ";
        
        String[] args = { Integer.toString(preparto_sqlite_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("preparto_sqlite_id", c.getInt(c.getColumnIndex("preparto_sqlite_id")));
            json.put("preparto_pg_id", c.getInt(c.getColumnIndex("preparto_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
        }
        
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return json;
    }
    
    /**
     * Maps a pg id to the local id, returning 0 when no row has it; with several matches the last
     * row read wins.
     */
    public static int getPrePartoSQLiteId(int preparto_pg_id) throws JSONException {
        
        int preparto_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT preparto_sqlite_id " +
                     " FROM preparto " +
                     " WHERE preparto_pg_id = ? ";
        
        String[] args = { Integer.toString(preparto_pg_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            preparto_sqlite_id = c.getInt(c.getColumnIndex("preparto_sqlite_id"));
        }
        
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return preparto_sqlite_id;
    }
    
    public static JSONObject getAllPreParto(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        
        String dateFilter = "";
        
        switch(dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(p.created) = DATE('now', 'localtime') ";
                break;

            case "Todos":
                // A row is kept while created plus 60 days is still after today: created 59 days
                // ago gives tomorrow and is kept, created 60 days ago gives today and is dropped.
                dateFilter = " AND DATE(p.created, '+60 day') > DATE('now', 'localtime') ";
                break;
        }
        
        String orderByFilter = "";
        // filter stays -1 for any name other than "DIIO" or "Ingreso", which leaves orderByFilter
        // empty so the query has no ORDER BY.
        int filter = -1;
        switch(orderByFilterParam) {
            case "DIIO":
                filter = 0;
                break;
                
            case "Ingreso":
                filter = 1;
                break;
        }
        
        switch(filter) {
            case 0:
                // diio is cast to INTEGER so tags sort numerically, putting 9 before 10 rather
                // than after it as text ordering would.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
                
            case 1:
                orderByFilter = " ORDER BY p.preparto_sqlite_id DESC ";
                break;
        }
        
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        // dias_prenez2 projects gestation to today as the days since the chosen ecografia's
        // created date plus the dias_prenez it recorded, truncated and returned as text: a scan 30
        // days ago that recorded 200 gives "230", and a ganado with no such scan gets an empty
        // string. e6 picks one scan per ganado: e3 finds the latest created time among active
        // scans with dias_prenez above 0, e4 keeps active scans at exactly that time and takes the
        // highest ecografia_sqlite_id to break ties, and e5 fetches that row. ds2 adds dm_name
        // from an active desecho, null when none.
        String sql = " SELECT p.preparto_sqlite_id, d.diio, g.estado_reproductivo, g.estado_leche, p.fecha_preparto, " +
                     " CASE WHEN e6.dias_prenez IS NOT NULL THEN CAST(CAST((JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) AS INTEGER) AS TEXT) ELSE '' END dias_prenez2, " +
                     " ds2.dm_name " +
                     " FROM preparto p " +
                     " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                     " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                     " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez " +
                                 " FROM ecografia e5 " +
                                 " INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                                             " FROM ecografia e " +
                                             " INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                                                         " FROM ecografia e2 " +
                                                         " WHERE e2.isactive = 'Y' " +
                                                         " AND e2.dias_prenez > 0 " +
                                                         " GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                                             " WHERE e.isactive = 'Y' " +
                                             " GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                     " ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                                 " FROM desecho ds " +
                                 " INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                                 " WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " WHERE p.fundo_pg_id = ? " +
                     " AND p.isactive = 'Y' " + dateFilter + orderByFilter;
        
        String[] args = { Integer.toString(fundo_pg_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        // Each row becomes one object in the "results" array; with no rows the array is simply
        // empty.
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("preparto_sqlite_id", c.getInt(c.getColumnIndex("preparto_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("fecha_preparto", c.getString(c.getColumnIndex("fecha_preparto")));
            json.put("dias_prenez", c.getString(c.getColumnIndex("dias_prenez2")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            
            array.put(json);
        }
        
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return outterJson;
    }

    /**
     * Overload that lists one ganado's active preparto rows with the fundo name; fecha_preparto is
     * aliased to created, so the "created" key holds the preparto date. The inner join to fundo
     * drops rows whose fundo_pg_id has no fundo row.
     */
    public static JSONObject getAllPreParto(int ganado_sqlite_id) throws JSONException {

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = " SELECT p.preparto_sqlite_id, p.preparto_pg_id, p.isactive, p.fecha_preparto created, p.fundo_pg_id, f.name f_name " +
                " FROM preparto p " +
                " INNER JOIN fundo f ON f.fundo_pg_id = p.fundo_pg_id " +
                " WHERE p.ganado_sqlite_id = ? " +
                " AND p.isactive = 'Y' ";

        String[] args = { Integer.toString(ganado_sqlite_id) };

        Cursor c = db.rawQuery(sql, args);

        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("preparto_sqlite_id", c.getInt(c.getColumnIndex("preparto_sqlite_id")));
            json.put("preparto_pg_id", c.getInt(c.getColumnIndex("preparto_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));

            array.put(json);
        }

        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
    
    /**
     * True when the ganado has at least one active preparto whose created date equals the local
     * current date; the loop only marks that a row exists.
     */
    public static boolean tienePrePartoHoy(int ganado_sqlite_id) throws JSONException {
        
        boolean exists = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT preparto_sqlite_id " +
                     " FROM preparto " +
                     " WHERE ganado_sqlite_id = ? " +
                     " AND isactive = 'Y' " +
                     " AND DATE(created) = DATE('now', 'localtime') ";
        
        String[] args = { Integer.toString(ganado_sqlite_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            exists = true;
        }
        
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return exists;
    }
    
    /**
     * Returns the ganado's newest active preparto dated after its latest active parto, or its
     * newest one if it has no active parto, with dias_preparto counting days from that date to the
     * local current date. The julian-day difference is a real that getInt truncates, so a preparto
     * ten days ago gives 10. With no qualifying preparto the object is empty.
     */
    public static JSONObject getUltimoPrePartoPostParto(int ganado_sqlite_id) throws JSONException {
        
        JSONObject outterJson = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT p.fecha_preparto, JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p.fecha_preparto)) dias_preparto " +
                     " FROM preparto p " +
                     " LEFT JOIN (SELECT p2.ganado_sqlite_id, MAX(DATETIME(p2.fecha_parto)) fecha_parto " +
                                 " FROM parto p2 " +
                                 " WHERE p2.isactive = 'Y' " +
                                 " GROUP BY p2.ganado_sqlite_id) p3 ON p3.ganado_sqlite_id = p.ganado_sqlite_id " +
                     " WHERE p.ganado_sqlite_id = ? " +
                     " AND p.isactive = 'Y' " +
                     " AND (DATETIME(p.fecha_preparto) > DATETIME(p3.fecha_parto) OR p3.fecha_parto IS NULL) " +
                     " ORDER BY DATETIME(p.fecha_preparto) DESC LIMIT 1 ";
        
        String[] args = { Integer.toString(ganado_sqlite_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            outterJson.put("fecha_preparto", c.getString(c.getColumnIndex("fecha_preparto")));
            outterJson.put("dias_preparto", c.getInt(c.getColumnIndex("dias_preparto")));
        }
        
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
    
    /**
     * Lists the fundo's active ganado marked 'Preñada' that have a scan in e6 (an inner join, so
     * ganado without one are left out), are not in an open preparto, and whose projected gestation
     * is close enough to term. "DIIO" orders by numeric diio and "Días gestación" by projected
     * days, largest first; other values leave no ORDER BY, and null throws NullPointerException.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id, String orderByFilterParam) throws JSONException {
        
        String orderByFilter = "";
        
        switch(orderByFilterParam) {
            case "DIIO":
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ASC ";
                break;

            case "Días gestación":
                orderByFilter = " ORDER BY dias_prenez2 DESC ";
                break;
        }
        
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        // The NOT IN subquery holds each ganado with an active preparto dated after its latest
        // active parto, or with no active parto. The last condition keeps ganado whose projected
        // days plus ReproduccionHelper.DIAS_PREPARTO reach ReproduccionHelper.DIAS_GESTACION; both
        // constants are concatenated into the SQL, not bound. Unlike getAllPreParto, dias_prenez2
        // is not cast to integer here, so getString returns the text of a real value.
        String sql = " SELECT g.ganado_sqlite_id AS ganado_sqlite_id, d.diio AS diio, g.estado_reproductivo AS estado_reproductivo, g.estado_leche AS estado_leche, " +
                     " (JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) dias_prenez2, " +
                     " ds2.dm_name AS dm_name2 " +
                     " FROM ganado g " +
                     " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                     " INNER JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez " +
                                 " FROM ecografia e5 " +
                                 " INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                                             " FROM ecografia e " +
                                             " INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                                                         " FROM ecografia e2 " +
                                                         " WHERE e2.isactive = 'Y' " +
                                                         " AND e2.dias_prenez > 0 " +
                                                         " GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                                             " WHERE e.isactive = 'Y' " +
                                             " GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                                 " ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                                 " FROM desecho ds " +
                                 " INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                                 " WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " WHERE g.fundo_pg_id = ? " +
                     " AND g.estado_reproductivo = 'Preñada' " +
                     " AND g.isactive = 'Y' " +
                     " AND g.ganado_sqlite_id NOT IN (SELECT p.ganado_sqlite_id " +
                                                     " FROM preparto p " +
                                                     " LEFT JOIN (SELECT p2.ganado_sqlite_id, MAX(DATETIME(p2.fecha_parto)) fecha_parto " +
                                                                " FROM parto p2 " +
                                                                " WHERE p2.isactive = 'Y' " +
                                                                " GROUP BY p2.ganado_sqlite_id) p3 ON p3.ganado_sqlite_id = p.ganado_sqlite_id " +
                                                     " WHERE p.isactive = 'Y' " +
                                                     " AND (DATETIME(p.fecha_preparto) > DATETIME(p3.fecha_parto) OR p3.fecha_parto IS NULL)) " +
                     " AND (JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) + " + ReproduccionHelper.DIAS_PREPARTO + " >= " + ReproduccionHelper.DIAS_GESTACION + orderByFilter;
        
        String[] args = { Integer.toString(fundo_pg_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("dias_prenez", c.getString(c.getColumnIndex("dias_prenez2")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name2")));
            
            array.put(json);
        }
        
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return outterJson;
    }
    
    /**
     * True when the ganado's latest active fecha_preparto is after its latest active parto, or it
     * has an active preparto and no active parto; the inner join on pp2 gives no row, and so
     * false, for a ganado without an active preparto.
     */
    public static boolean checkIfPreparto(int ganado_sqlite_id) throws JSONException {
        
        boolean preparto = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        
        String sql = " SELECT g.ganado_sqlite_id " +
                     " FROM ganado g " +
                     " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                                 " FROM parto p " +
                                 " WHERE p.isactive = 'Y' " +
                                 " GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " INNER JOIN (SELECT pp.ganado_sqlite_id, MAX(DATETIME(pp.fecha_preparto)) fecha_preparto " +
                                 " FROM preparto pp " +
                                 " WHERE pp.isactive = 'Y' " +
                                 " GROUP BY pp.ganado_sqlite_id) pp2 ON pp2.ganado_sqlite_id = g.ganado_sqlite_id " +
                     " WHERE g.ganado_sqlite_id = ? " +
                     " AND (DATETIME(pp2.fecha_preparto) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) ";
        
        String[] args = { Integer.toString(ganado_sqlite_id) };
        
        Cursor c = db.rawQuery(sql, args);
        
        for(boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            preparto = true;
        }
        
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        
        return preparto;
    }
}
