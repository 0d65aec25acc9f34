/*
 * Local SQLite access for insemination records: static methods insert and update rows, read them
 * back as JSON for fundo lists and per-animal history, and select animals by reproductive state,
 * latest calving, post-calving review and scan. Writes made with addToQueue set also post a
 * change-queue entry through ClientSyncDAO naming the table, the local id and the command.
 * getInseminacionToSync rebuilds a row keyed by pg ids, and putPgId stores the pg id handed back
 * for a local row. On normal return every method pairs its DatabaseManager openDatabase with
 * closeDatabase, and list readers wrap their rows in a "results" array.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own; all members are static and reach the database only through
 * DatabaseManager.
 */
public class InseminacionDAO {

    /**
     * Inserts one inseminacion row from the JSON and returns the row id from executeInsert, which
     * is -1 if the insert fails. inseminacion_pg_id and created are optional, while isactive,
     * fundo_pg_id, ganado_sqlite_id, inseminacion_semen_sqlite_id,
     * inseminacion_inseminador_sqlite_id and fecha_creado must be present or getString/getInt
     * throws JSONException before anything is written.
     */
    public static long postInseminacion(JSONObject json, boolean addToQueue) throws JSONException {

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" INSERT INTO inseminacion ")
                .append(" (inseminacion_pg_id, isactive, created, fundo_pg_id, ganado_sqlite_id, inseminacion_semen_sqlite_id, ")
                .append(" inseminacion_inseminador_sqlite_id, fecha_creado) ")
                .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?) ")
                .toString();
        SQLiteStatement statement = database.compileStatement(sql);
        statement.clearBindings();
        long id;
        try {
            // optInt yields 0 for a missing or non-numeric pg id, so a locally created row without
            // the key starts with pg id 0; putPgId later overwrites that column.
            statement.bindLong(1, json.optInt("inseminacion_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            // optString yields an empty string when created is absent, so the column is never
            // bound from a missing key.
            statement.bindString(3, json.optString("created"));
            statement.bindLong(4, json.getInt("fundo_pg_id"));
            statement.bindLong(5, json.getInt("ganado_sqlite_id"));
            statement.bindLong(6, json.getInt("inseminacion_semen_sqlite_id"));
            statement.bindLong(7, json.getInt("inseminacion_inseminador_sqlite_id"));
            statement.bindString(8, json.getString("fecha_creado"));
            id = statement.executeInsert();
        } finally {
            // Runs even when a required key is missing, so a JSONException still closes the
            // statement and calls closeDatabase, keeping it paired with the openDatabase above.
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is built only after the insert returned and the database was closed; a
        // JSONException during binding skips it entirely, so no entry is posted for a row that was
        // never written.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inseminacion");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
        return id;
    }

    /**
     * Updates only the isactive flag of the row whose inseminacion_sqlite_id is given; any other
     * keys in the JSON are ignored. An id that matches no row changes nothing and raises no error,
     * and with addToQueue the UPDATE entry is still posted.
     */
    public static void putInseminacion(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" UPDATE inseminacion ")
                .append(" SET isactive = ? ")
                .append(" WHERE inseminacion_sqlite_id = ? ")
                .toString();
        SQLiteStatement statement = database.compileStatement(sql);
        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("inseminacion_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "inseminacion");
            // The id is read from the same JSON key used in the WHERE clause, so the entry names
            // the row the update targeted.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("inseminacion_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Maps a pg id back to the local inseminacion_sqlite_id, returning 0 when no row carries that
     * pg id. If several rows share it, each pass overwrites the result, so the id of the last row
     * the cursor visits is returned.
     */
    public static int getInseminacionSQLiteId(int inseminacion_pg_id) throws JSONException {
        int inseminacion_sqlite_id = 0;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" SELECT inseminacion_sqlite_id ")
                .append(" FROM inseminacion ")
                .append(" WHERE inseminacion_pg_id = ? ")
                .toString();
        String[] args = {Integer.toString(inseminacion_pg_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            inseminacion_sqlite_id = c.getInt(c.getColumnIndex("inseminacion_sqlite_id"));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return inseminacion_sqlite_id;
    }

    /**
     * Builds the active insemination list for one fundo. Both filter parameters are matched by
     * String switch, so neither may be null, since switching on a null String throws
     * NullPointerException; any unmatched value simply adds no date filter or no ordering. Only
     * the fixed SQL fragments chosen here are concatenated into the query, and fundo_pg_id is
     * bound as a parameter.
     */
    public static JSONObject getAllInseminacion(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";
        switch (dateFilterParam) {
            case "Todos":
                // Keeps rows whose fecha_creado is less than 60 days before today's local date:
                // one created 59 days ago shifts to tomorrow and stays, one created 60 days ago
                // shifts to exactly today and is dropped.
                dateFilter = " AND DATE(i.fecha_creado, '+60 day') > DATE('now', 'localtime') ";
                break;
            case "Hoy":
                // Compares calendar dates only, so the time of day in fecha_creado is ignored; the
                // 'localtime' modifier makes "now" follow the device's local zone instead of UTC.
                dateFilter = " AND DATE(i.fecha_creado) = DATE('now', 'localtime') ";
                break;
        }

        String orderByFilter = "";
        switch (orderByFilterParam) {
            case "DIIO":
            case "Ingreso":
                switch (orderByFilterParam) {
                    case "DIIO":
                        // The cast sorts DIIO numerically, so "9" comes before "10", whereas a
                        // text sort would put "10" first.
                        orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                        break;
                    case "Ingreso":
                        // Largest local id first; when neither case matches, the query has no
                        // ORDER BY and row order is left to SQLite.
                        orderByFilter = " ORDER BY i.inseminacion_sqlite_id DESC ";
                        break;
                }
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // The INNER JOINs drop any inseminacion whose fundo, ganado, diio, semen or inseminador
        // row is missing. The desecho subquery is a LEFT JOIN, so animals without an active
        // desecho still appear with NULL dm_name, while an animal with more than one active
        // desecho produces one output row per match. Aliases such as semen, inseminador and f_name
        // are the names the cursor lookups below rely on.
        String sql = new StringBuilder()
                .append(" SELECT i.inseminacion_sqlite_id, i.created, i.ganado_sqlite_id, ")
                .append(" d.diio, is2.name semen, ii.name inseminador, f.name f_name, ")
                .append(" ds2.dm_name, g.estado_reproductivo, g.estado_leche, i.fecha_creado ")
                .append(" FROM inseminacion i ")
                .append(" INNER JOIN fundo f ON f.fundo_pg_id = i.fundo_pg_id ")
                .append(" INNER JOIN ganado g ON g.ganado_sqlite_id = i.ganado_sqlite_id ")
                .append(" INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id ")
                .append(" INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id ")
                .append(" INNER JOIN inseminacion_inseminador ii ON ii.inseminacion_inseminador_sqlite_id = i.inseminacion_inseminador_sqlite_id ")
                .append(" LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name ")
                .append("            FROM desecho ds ")
                .append("            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id ")
                .append("            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" WHERE i.fundo_pg_id = ? ")
                .append(" AND i.isactive = 'Y' ")
                .append(dateFilter)
                .append(orderByFilter)
                .toString();
        String[] args = {Integer.toString(fundo_pg_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("inseminacion_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("semen", c.getString(c.getColumnIndex("semen")));
            json.put("inseminador", c.getString(c.getColumnIndex("inseminador")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            // getString returns null for a NULL column and JSONObject.put with a null value leaves
            // the key out, so dm_name is absent, not null, for animals without an active desecho.
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("fecha_creado", c.getString(c.getColumnIndex("fecha_creado")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        // results is an empty array when no rows match, so callers always find the key.
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Reads one row by local id and returns it keyed by pg ids: the joins swap the ganado, semen
     * and inseminador sqlite ids for their pg ids, while fundo_pg_id is copied as stored. An
     * unknown id, or a row whose ganado, semen or inseminador is missing, yields an empty
     * JSONObject; isactive is not filtered, so inactive rows come back too.
     */
    public static JSONObject getInseminacionToSync(int inseminacion_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" SELECT i.inseminacion_sqlite_id, i.inseminacion_pg_id, i.isactive, i.created, ")
                .append(" i.fundo_pg_id, g.ganado_pg_id, is2.inseminacion_semen_pg_id, ")
                .append(" ii.inseminacion_inseminador_pg_id, ")
                .append(" i.fecha_creado ")
                .append(" FROM inseminacion i ")
                .append(" INNER JOIN ganado g ON g.ganado_sqlite_id = i.ganado_sqlite_id ")
                .append(" INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id ")
                .append(" INNER JOIN inseminacion_inseminador ii ON ii.inseminacion_inseminador_sqlite_id = i.inseminacion_inseminador_sqlite_id ")
                .append(" WHERE i.inseminacion_sqlite_id = ? ")
                .toString();
        String[] args = {Integer.toString(inseminacion_sqlite_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        // Each pass writes the same keys, so if several rows matched, the object would hold the
        // values of the last one read.
        while (hayReg) {
            json.put("inseminacion_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_sqlite_id")));
            json.put("inseminacion_pg_id", c.getInt(c.getColumnIndex("inseminacion_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("inseminacion_semen_pg_id", c.getInt(c.getColumnIndex("inseminacion_semen_pg_id")));
            json.put("inseminacion_inseminador_pg_id", c.getInt(c.getColumnIndex("inseminacion_inseminador_pg_id")));
            json.put("fecha_creado", c.getString(c.getColumnIndex("fecha_creado")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Stores the pg id and fecha_creado returned for a local row. Unlike postInseminacion and
     * putInseminacion it posts no change-queue entry. All three keys are required; a missing one
     * throws JSONException before the update runs, and the finally block still closes the
     * statement and the database.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" UPDATE inseminacion ")
                .append(" SET inseminacion_pg_id = ?, fecha_creado = ? ")
                .append(" WHERE inseminacion_sqlite_id = ? ")
                .toString();
        SQLiteStatement statement = database.compileStatement(sql);
        statement.clearBindings();
        try {
            statement.bindLong(1, json.getInt("inseminacion_pg_id"));
            statement.bindString(2, json.getString("fecha_creado"));
            statement.bindLong(3, json.getInt("inseminacion_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Overload keyed by animal instead of fundo: lists that animal's active inseminaciones with
     * the semen name exposed as toro. There is no ORDER BY, so rows arrive in whatever order
     * SQLite returns them, and a record whose semen row is missing is dropped by the INNER JOIN.
     */
    public static JSONObject getAllInseminacion(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" SELECT i.inseminacion_sqlite_id, i.inseminacion_pg_id, i.created, is2.name toro ")
                .append(" FROM inseminacion i ")
                .append(" INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id ")
                .append(" WHERE i.ganado_sqlite_id = ? ")
                .append(" AND i.isactive = 'Y' ")
                .toString();
        String[] args = {Integer.toString(ganado_sqlite_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("inseminacion_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_sqlite_id")));
            json.put("inseminacion_pg_id", c.getInt(c.getColumnIndex("inseminacion_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("toro", c.getString(c.getColumnIndex("toro")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Reports whether the animal already has an active inseminacion whose fecha_creado falls on
     * today's local date.
     */
    public static boolean tieneInseminacionHoy(int ganado_sqlite_id) throws JSONException {
        boolean exists = false;

        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String sql = new StringBuilder()
                .append(" SELECT inseminacion_sqlite_id ")
                .append(" FROM inseminacion ")
                .append(" WHERE ganado_sqlite_id = ? ")
                .append(" AND isactive = 'Y' ")
                .append(" AND DATE(fecha_creado) = DATE('now', 'localtime') ")
                .toString();
        String[] args = {Integer.toString(ganado_sqlite_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        // Set as soon as one row exists; stepping through any further rows leaves the answer true
        // and only advances the cursor to its end.
        while (hayReg) {
            exists = true;
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return exists;
    }

    /**
     * Finds the animal's most recent active inseminacion created after its latest active calving
     * and returns its created value with dias_inseminada, the whole days from that creation date
     * to today's local date; one created 21 days ago gives 21. Both sides are DATE values at
     * midnight, so the JULIANDAY difference is a whole number. With no matching row the JSONObject
     * is returned empty, with neither key present.
     */
    public static JSONObject getUltimaInseminacionPostParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        // p2 reduces parto to one row per animal holding its latest active fecha_parto. The IS
        // NULL branch is needed because comparing against a NULL fecha_parto yields NULL, which
        // would otherwise drop every insemination of an animal that has never calved. DATETIME on
        // both sides compares normalised values rather than the raw stored strings.
        String sql = new StringBuilder()
                .append(" SELECT i.created, ")
                .append(" JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(i.created)) dias_inseminada ")
                .append(" FROM inseminacion i ")
                .append(" LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto ")
                .append("            FROM parto p ")
                .append("            WHERE p.isactive = 'Y' ")
                .append("            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = i.ganado_sqlite_id ")
                .append(" WHERE i.ganado_sqlite_id = ? ")
                .append(" AND i.isactive = 'Y' ")
                .append(" AND (DATETIME(i.created) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) ")
                .append(" ORDER BY DATETIME(i.created) DESC ")
                .append(" LIMIT 1 ")
                .toString();
        String[] args = {Integer.toString(ganado_sqlite_id)};
        // The handle is used only for this query and not kept; closeDatabase below is the matching
        // call for this openDatabase.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            outterJson.put("created", c.getString(c.getColumnIndex("created")));
            outterJson.put("dias_inseminada", c.getInt(c.getColumnIndex("dias_inseminada")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the animal's active inseminaciones after its latest active calving, newest first,
     * limited to those created less than 300 days before today: one created 299 days ago is kept,
     * one created 300 days ago is not. created is returned as day/month/year through STRFTIME, and
     * dias_inseminada is computed as in getUltimaInseminacionPostParto. The INNER JOIN also drops
     * rows whose semen row is missing.
     */
    public static JSONObject getInseminacionesPostParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        String sql = new StringBuilder()
                .append(" SELECT  STRFTIME('%d/%m/%Y', DATE(i.created)) created, ")
                .append(" JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(i.created)) dias_inseminada, ")
                .append(" is2.name toro ")
                .append(" FROM inseminacion i ")
                .append(" INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id ")
                .append(" LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto ")
                .append("            FROM parto p ")
                .append("            WHERE p.isactive = 'Y' ")
                .append("            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = i.ganado_sqlite_id ")
                .append(" WHERE i.ganado_sqlite_id = ? ")
                .append(" AND i.isactive = 'Y' ")
                .append(" AND (DATETIME(i.created) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) ")
                .append(" AND DATE(i.created, '+300 day') > DATE('now', 'localtime') ")
                .append(" ORDER BY DATETIME(i.created) DESC ")
                .toString();
        String[] args = {Integer.toString(ganado_sqlite_id)};
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("dias_inseminada", c.getInt(c.getColumnIndex("dias_inseminada")));
            json.put("toro", c.getString(c.getColumnIndex("toro")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // results is added after the cursor is closed; an empty array is returned when nothing
        // matches.
        outterJson.put("results", array);

        return outterJson;
    }

    /**
     * Lists active animals of the fundo in state Parida whose latest post-calving review is Normal
     * and dated on or after the latest calving, while fewer than ReproduccionHelper.DIAS_REVISION
     * days have passed since that calving. Because the WHERE clause compares columns of the LEFT
     * JOINed p2 and r6, an animal with no active parto or no active review gets NULL comparisons
     * and is excluded, as with an inner join. Rows are ordered by dias_parida, longest since
     * calving first.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // r6 yields one review per animal: r2 finds each animal's latest active fecha_revision, r3
        // keeps the reviews at exactly that datetime, r4 takes the highest id among those ties so
        // only one survives, and r5 fetches that review's date and estado. DIAS_REVISION is
        // concatenated into the SQL text as a day count for the date modifier; with a value of 10
        // the clause reads '+10 day', so a calving 9 days ago still matches and one 10 days ago
        // does not.
        String sql = new StringBuilder()
                .append(" SELECT g.estado_reproductivo, g.estado_leche, d.diio, p2.fecha_parto, ")
                .append(" JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) dias_parida, ")
                .append(" r6.estado, ds2.dm_name ")
                .append(" FROM ganado g ")
                .append(" INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id ")
                .append(" LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto ")
                .append("            FROM parto p ")
                .append("            WHERE p.isactive = 'Y' ")
                .append("            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" LEFT JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado ")
                .append("            FROM revision_post_parto r5 ")
                .append("            INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id ")
                .append("                        FROM revision_post_parto r3 ")
                .append("                        INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision ")
                .append("                                    FROM revision_post_parto r ")
                .append("                                    WHERE r.isactive = 'Y' ")
                .append("                                    GROUP BY r.ganado_sqlite_id) r2 ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id ")
                .append("                                                       AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) ")
                .append("                        WHERE r3.isactive = 'Y' ")
                .append("                        GROUP BY r3.ganado_sqlite_id) r4 ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id ")
                .append("            ) r6 ON r6.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name ")
                .append("            FROM desecho ds ")
                .append("            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id ")
                .append("            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" WHERE g.fundo_pg_id = ? ")
                .append(" AND g.isactive = 'Y' ")
                // Paridas con revisión post parto normal, aún dentro de los días de revisión
                .append(" AND g.estado_reproductivo = 'Parida' ")
                .append(" AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto) ")
                .append(" AND r6.estado = 'Normal' ")
                .append(" AND DATE(p2.fecha_parto, '+" + ReproduccionHelper.DIAS_REVISION + " day') > DATE('now', 'localtime') ")
                .append(" ORDER BY dias_parida DESC ")
                .toString();
        String[] args = {Integer.toString(fundo_pg_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));
            json.put("dias_parida", c.getInt(c.getColumnIndex("dias_parida")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Counterpart of getCandidatosFaltantes that also returns ganado_sqlite_id and accepts any of
     * three branches. Parida animals qualify under the same review rule once DIAS_REVISION or more
     * days have passed since calving (<= instead of >), so on a given day a Parida animal falls in
     * at most one of the two lists. Abortando or Pérdida Preñez animals qualify when their latest
     * Normal review date is strictly after their latest ecografia date; Vacía and Preencaste
     * animals qualify with no further condition.
     */
    public static JSONObject getCandidatosFaltantesListos(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        // e6 picks one ecografia per animal the same way r6 picks a review: latest active created
        // datetime, highest id among ties. An Abortando or Pérdida Preñez animal with no ecografia
        // has NULL e6.created, so its branch compares NULL and it is left out. The Vacía and
        // Preencaste branch needs no parto, so those rows may have NULL fecha_parto and
        // dias_parida; SQLite sorts NULL lowest, which in this descending order places them after
        // every animal with a calving date.
        String sql = new StringBuilder()
                .append(" SELECT g.ganado_sqlite_id, ")
                .append(" g.estado_reproductivo, g.estado_leche, d.diio, p2.fecha_parto, ")
                .append(" JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) dias_parida, ")
                .append(" r6.estado, ds2.dm_name ")
                .append(" FROM ganado g ")
                .append(" INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id ")
                .append(" LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto ")
                .append("            FROM parto p ")
                .append("            WHERE p.isactive = 'Y' ")
                .append("            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" LEFT JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado ")
                .append("            FROM revision_post_parto r5 ")
                .append("            INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id ")
                .append("                        FROM revision_post_parto r3 ")
                .append("                        INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision ")
                .append("                                    FROM revision_post_parto r ")
                .append("                                    WHERE r.isactive = 'Y' ")
                .append("                                    GROUP BY r.ganado_sqlite_id) r2 ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id ")
                .append("                                                       AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) ")
                .append("                        WHERE r3.isactive = 'Y' ")
                .append("                        GROUP BY r3.ganado_sqlite_id) r4 ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id ")
                .append("            ) r6 ON r6.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created ")
                .append("            FROM ecografia e5 ")
                .append("            INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id ")
                .append("                        FROM ecografia e ")
                .append("                        INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created ")
                .append("                                    FROM ecografia e2 ")
                .append("                                    WHERE e2.isactive = 'Y' ")
                .append("                                    GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id ")
                .append("                                                       AND DATETIME(e3.created) = DATETIME(e.created)) ")
                .append("                        WHERE e.isactive = 'Y' ")
                .append("                        GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id ")
                .append("            ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name ")
                .append("            FROM desecho ds ")
                .append("            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id ")
                .append("            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id ")
                .append(" WHERE g.fundo_pg_id = ? ")
                .append(" AND g.isactive = 'Y' ")
                .append(" AND (")
                // Paridas con revisión post parto normal y cumplidos los días de revisión
                .append("(g.estado_reproductivo = 'Parida' ")
                .append("AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto) ")
                .append("AND r6.estado = 'Normal' ")
                .append("AND DATE(p2.fecha_parto, '+" + ReproduccionHelper.DIAS_REVISION + " day') <= DATE('now', 'localtime')) ")
                // Abortos o pérdidas con revisión normal posterior a la última ecografía
                .append("OR (g.estado_reproductivo IN ('Abortando', 'Pérdida Preñez') ")
                .append("AND DATE(r6.fecha_revision) > DATE(e6.created) ")
                .append("AND r6.estado = 'Normal') ")
                .append("OR (g.estado_reproductivo IN ('Vacía', 'Preencaste'))) ")
                .append("ORDER BY dias_parida DESC ")
                .toString();
        String[] args = {Integer.toString(fundo_pg_id)};
        Cursor c = database.rawQuery(sql, args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            // A NULL fecha_parto reads as null and is dropped by put, so rows that qualified
            // without a calving carry no fecha_parto key.
            json.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));
            json.put("dias_parida", c.getInt(c.getColumnIndex("dias_parida")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

}
