/*
 * Static data-access methods for the local SQLite parto table, its lookup tables tipo_parto and
 * subtipo_parto, and read queries that join ganado, diio, alta, ecografia and desecho. Each method
 * opens the shared database through DatabaseManager, runs one statement or query, closes the
 * statement or cursor, and then calls closeDatabase, so on the normal path every open is matched
 * by one close. Writes called with addToQueue true add an entry to the sync change queue through
 * ClientSyncDAO.postChangeQueue after the local write. putPgId later writes the server id and
 * created value back onto the row, matched by local id. Reads return JSONObjects, and lists come
 * wrapped under the key "results".
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartoDAO {
    /**
     * Inserts one parto row built from the JSON fields and returns the new local row id. The id is
     * needed both by the caller and by the queue entry, which is why queuing happens only after
     * the insert. Every field except isactive is read with opt*, so a missing key stores 0 or an
     * empty string instead of failing.
     */
    public static long postParto(JSONObject json, boolean addToQueue) throws JSONException {
        long id;
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO parto (parto_pg_id, isactive, created, estado, sexo, collar_pg_id, tipo_parto_pg_id, subtipo_parto_pg_id, fundo_pg_id, ganado_sqlite_id, fecha_parto) " +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
        );

        statement.clearBindings();
        try {
            // optInt gives 0 when the key is missing or not numeric, so a row created locally
            // without a server id stores 0 here until putPgId overwrites it.
            statement.bindLong(1, json.optInt("parto_pg_id"));
            // Unlike the other fields, getString throws JSONException when isactive is missing.
            // The finally block still closes the statement and releases the database before the
            // exception propagates, and no queue entry is written.
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.optString("created"));
            statement.bindString(4, json.optString("estado"));
            statement.bindString(5, json.optString("sexo"));
            statement.bindLong(6, json.optInt("collar_pg_id"));
            statement.bindLong(7, json.optInt("tipo_parto_pg_id"));
            statement.bindLong(8, json.optInt("subtipo_parto_pg_id"));
            statement.bindLong(9, json.optInt("fundo_pg_id"));
            statement.bindLong(10, json.optInt("ganado_sqlite_id"));
            statement.bindString(11, json.optString("fecha_parto"));

            // executeInsert returns the rowid of the new row, or -1 if the insert fails. That
            // value is what gets queued and returned.
            id = statement.executeInsert();
        } finally {
            statement.close();
            // Placed in finally so the database reference is released even when binding or the
            // insert throws.
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry holds only the table name, the local id and the command. The row's
        // content is read again later, for example through getPartoToSync, which builds a payload
        // from a local id.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "parto");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Changes only isactive, matched by parto_sqlite_id, and both keys are required, so getString
     * or getInt throws when either is missing. A value other than 'Y' hides the row from
     * getPartos, getParto, getTotalPartos, getUltimoParto and tienePartoHoy, which all filter on
     * isactive = 'Y'.
     */
    public static void putParto(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE parto " +
                        " SET isactive = ? " +
                        " WHERE parto_sqlite_id = ? "
        );

        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("parto_sqlite_id"));
            // The affected-row count is ignored. If no row has that id nothing changes, but an
            // UPDATE entry is still queued when addToQueue is true.
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "parto");
            // This getInt already succeeded during binding, so it does not throw here.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("parto_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists the active partos of one fundo, joined with collar, type, subtype, fundo, mother DIIO,
     * any alta with its calf, and any active desecho reason of the mother. The two String
     * parameters select an optional date filter and sort order that are spliced into the SQL. The
     * fundo id is passed as a bound argument.
     */
    public static JSONObject getPartos(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        final String ORDER_BY_INGRESO = "Ingreso";
        final String ORDER_BY_DIIO = "DIIO";

        String dateFilter = "";
        switch(dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(p.created) = DATE('now', 'localtime') ";
                break;
            case "Todos":
                dateFilter = " AND DATE(p.created, '+60 day') > DATE('now', 'localtime') ";
                break;
            default:
                break;
        }

        // "Ingreso" puts the newest local ids first. "DIIO" casts the tag to an integer so that
        // "9" sorts before "10", which text ordering would reverse. Any other value adds no ORDER
        // BY, so SQLite's row order is unspecified.
        String orderByFilter = "";
        switch(orderByFilterParam) {
            case ORDER_BY_INGRESO:
                orderByFilter = " ORDER BY p.parto_sqlite_id DESC ";
                break;
            case ORDER_BY_DIIO:
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
            default:
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(fundo_pg_id)};
        // The INNER joins on tipo_parto, fundo, ganado and diio drop any parto whose referenced
        // row is missing. The LEFT joins leave the collar, subtype, alta, calf and desecho columns
        // null. A parto with several alta rows, or a mother with several active desecho rows,
        // yields one result row per match, so the same parto_sqlite_id can appear more than once.
        Cursor c = db.rawQuery(
                " SELECT p.parto_sqlite_id, p.created, p.estado, p.sexo, c.collar_pg_id, c.name c_name,  " +
                        " tp.name tp_name, stp.name stp_name, f.name f_name, d.diio, p.fecha_parto,  " +
                        " a.alta_sqlite_id, g_cria.ganado_sqlite_id, d_cria.diio_sqlite_id,  " +
                        " g_cria.tipo_ganado cria_tipo_ganado, d_cria.diio cria_diio, r_cria.name cria_raza,  " +
                        " ds2.dm_name " +
                        " FROM parto p " +
                        " LEFT JOIN collar c ON c.collar_pg_id = p.collar_pg_id " +
                        " INNER JOIN tipo_parto tp ON tp.tipo_parto_pg_id = p.tipo_parto_pg_id " +
                        " LEFT JOIN subtipo_parto stp ON stp.subtipo_parto_pg_id = p.subtipo_parto_pg_id " +
                        " INNER JOIN fundo f ON f.fundo_pg_id = p.fundo_pg_id " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN alta a ON a.parto_sqlite_id = p.parto_sqlite_id " +
                        " LEFT JOIN ganado g_cria ON g_cria.ganado_sqlite_id = a.ganado_sqlite_id " +
                        " LEFT JOIN diio d_cria ON d_cria.diio_sqlite_id = g_cria.diio_sqlite_id " +
                        " LEFT JOIN raza r_cria ON r_cria.raza_pg_id = g_cria.raza_pg_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                        "            FROM desecho ds " +
                        "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                        "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE p.fundo_pg_id = ? " +
                        " AND p.isactive = 'Y' " +
                        dateFilter +
                        orderByFilter
                        , args
        );
        // Standard cursor walk: moveToFirst reports whether any row exists, and moveToNext
        // advances until the rows run out, building one JSON object per row.
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("parto_sqlite_id", c.getInt(c.getColumnIndex("parto_sqlite_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("sexo", c.getString(c.getColumnIndex("sexo")));
            json.put("collar_pg_id", c.getInt(c.getColumnIndex("collar_pg_id")));
            // For LEFT-joined text columns with no match, getString returns null, and
            // JSONObject.put with a null value removes the key. Consumers therefore see c_name,
            // stp_name, cria_* or dm_name missing rather than null.
            json.put("c_name", c.getString(c.getColumnIndex("c_name")));
            json.put("tp_name", c.getString(c.getColumnIndex("tp_name")));
            json.put("stp_name", c.getString(c.getColumnIndex("stp_name")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));
            json.put("alta_sqlite_id", c.getInt(c.getColumnIndex("alta_sqlite_id")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio_sqlite_id", c.getInt(c.getColumnIndex("diio_sqlite_id")));
            json.put("cria_tipo_ganado", c.getString(c.getColumnIndex("cria_tipo_ganado")));
            json.put("cria_diio", c.getString(c.getColumnIndex("cria_diio")));
            json.put("cria_raza", c.getString(c.getColumnIndex("cria_raza")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
            hayReg = c.moveToNext();
        }
        // With no matching rows the result is still an object containing an empty "results" array.
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Runs after the server has accepted a parto. It stores the server id and created value on the
     * local row identified by parto_sqlite_id. All three values are read with opt*, so a missing
     * parto_sqlite_id binds 0.
     */
    public static void putPgId(JSONObject json) {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE parto " +
                        " SET parto_pg_id = ?, created = ? " +
                        " WHERE parto_sqlite_id = ? "
        );

        statement.clearBindings();
        statement.bindLong(1, json.optInt("parto_pg_id"));
        statement.bindString(2, json.optString("created"));
        statement.bindLong(3, json.optInt("parto_sqlite_id"));
        statement.executeUpdateDelete();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Builds the outgoing payload for one local parto. The inner join swaps the local
     * ganado_sqlite_id for that animal's ganado_pg_id, so the payload carries the other side's id
     * for the mother. If no row matches, or the ganado row is missing, the result is an empty
     * object. If several rows matched, later rows would overwrite the keys of earlier ones.
     */
    public static JSONObject getPartoToSync(int parto_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(parto_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT p.parto_sqlite_id, p.parto_pg_id, p.isactive, p.estado, p.sexo,  " +
                        " p.collar_pg_id, p.tipo_parto_pg_id, p.subtipo_parto_pg_id,  " +
                        " p.fundo_pg_id, g.ganado_pg_id, p.fecha_parto  " +
                        " FROM parto p  " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id  " +
                        " WHERE p.parto_sqlite_id = ? "
                , args);
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            json.put("parto_sqlite_id", c.getInt(c.getColumnIndex("parto_sqlite_id")));
            json.put("parto_pg_id", c.getInt(c.getColumnIndex("parto_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("sexo", c.getString(c.getColumnIndex("sexo")));
            json.put("collar_pg_id", c.getInt(c.getColumnIndex("collar_pg_id")));
            json.put("tipo_parto_pg_id", c.getInt(c.getColumnIndex("tipo_parto_pg_id")));
            json.put("subtipo_parto_pg_id", c.getInt(c.getColumnIndex("subtipo_parto_pg_id")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));

            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return json;
    }

    /**
     * Maps a server parto id to the local id and returns 0 when none matches. If several rows
     * share the server id, the last row read wins. Rows inserted by postParto without a server id
     * hold parto_pg_id 0, so a lookup with 0 can return one of them.
     */
    public static int getPartoSQLiteId(int parto_pg_id) throws JSONException {
        int parto_sqlite_id = 0;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(parto_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT parto_sqlite_id " +
                        " FROM parto " +
                        " WHERE parto_pg_id = ? ",
                args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            parto_sqlite_id = c.getInt(c.getColumnIndex("parto_sqlite_id"));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return parto_sqlite_id;
    }

    /**
     * Inserts one tipo_parto lookup row from JSON, with 0 or an empty string for missing keys. No
     * change-queue entry is written for lookup data.
     */
    public static void postTipoParto(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO tipo_parto (tipo_parto_pg_id, name) " +
                        " VALUES (?, ?) "
        );

        statement.clearBindings();
        statement.bindLong(1, json.optInt("tipo_parto_pg_id"));
        statement.bindString(2, json.optString("name"));

        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Returns every parto type sorted by name under "results". null is passed as the argument
     * array because the query has no placeholders.
     */
    public static JSONObject getTiposParto() throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT tipo_parto_pg_id, name " +
                        " FROM tipo_parto " +
                        " ORDER BY name ", null
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("tipo_parto_pg_id", c.getInt(c.getColumnIndex("tipo_parto_pg_id")));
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
     * Same pattern as postTipoParto, but for the subtipo_parto lookup table. It has no uniqueness
     * handling of its own and writes no queue entry.
     */
    public static void postSubTipoParto(JSONObject json) throws JSONException {
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO subtipo_parto (subtipo_parto_pg_id, name) " +
                        " VALUES (?, ?) "
        );

        statement.clearBindings();
        statement.bindLong(1, json.optInt("subtipo_parto_pg_id"));
        statement.bindString(2, json.optString("name"));

        statement.executeInsert();
        statement.close();
        DatabaseManager.getInstance().closeDatabase();

    }

    /**
     * Returns every parto subtype sorted by name, wrapped under "results", and an empty array when
     * the table is empty.
     */
    public static JSONObject getSubTiposParto() throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT subtipo_parto_pg_id, name " +
                        " FROM subtipo_parto " +
                        " ORDER BY name ", null
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("subtipo_parto_pg_id", c.getInt(c.getColumnIndex("subtipo_parto_pg_id")));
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
     * Finds the most recent active parto linked to a collar, but only while that collar's
     * disponible is 'No'. Candidates are ordered by the calendar date of fecha_parto, newest
     * first. Two partos on the same day are resolved by the higher local id. LIMIT 1 means the
     * loop runs at most once. The result is an empty object when no parto qualifies, including
     * when the collar is marked otherwise.
     */
    public static JSONObject getParto(int collar_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(collar_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT p.parto_sqlite_id, p.fecha_parto, p.sexo " +
                        " FROM parto p " +
                        " INNER JOIN collar c ON c.collar_pg_id = p.collar_pg_id " +
                        " WHERE c.collar_pg_id = ? " +
                        " AND c.disponible = 'No' " +
                        " AND p.isactive = 'Y' " +
                        " ORDER BY DATE(p.fecha_parto) DESC, p.parto_sqlite_id DESC " +
                        " LIMIT 1 ",
                args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            outterJson.put("parto_sqlite_id", c.getInt(c.getColumnIndex("parto_sqlite_id")));
            outterJson.put("fecha_parto", c.getString(c.getColumnIndex("fecha_parto")));
            outterJson.put("sexo", c.getString(c.getColumnIndex("sexo")));

            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Counts the distinct calendar days with active partos for one animal, not the number of rows.
     * GROUP BY DATE(fecha_parto) yields one row per day, and the loop counts rows while ignoring
     * the COUNT(*) value. For example, three active partos on two different days return 2. Rows
     * whose fecha_parto is null or unparseable share one NULL group and add 1 together.
     */
    public static int getTotalPartos(int ganado_sqlite_id) throws JSONException {
        int total_partos = 0;
        String[] args = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT COUNT(*) total_partos " +
                        " FROM parto " +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND isactive = 'Y' " +
                        " GROUP BY DATE(fecha_parto) "
                , args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            total_partos++;
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return total_partos;
    }

    /**
     * Returns the latest active parto of an animal by DATETIME(fecha_parto), with its type name
     * and optional subtype name. Because of the INNER join on tipo_parto, a parto without a
     * matching type is skipped. The result is an empty object when nothing matches.
     */
    public static JSONObject getUltimoParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        String[] args = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT p.fecha_parto, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p.fecha_parto)) dias_parida, " +
                        " tp.name tp_name, " +
                        " stp.name stp_name " +
                        " FROM parto p " +
                        " INNER JOIN tipo_parto tp ON tp.tipo_parto_pg_id = p.tipo_parto_pg_id " +
                        " LEFT JOIN subtipo_parto stp ON stp.subtipo_parto_pg_id = p.subtipo_parto_pg_id " +
                        " WHERE p.ganado_sqlite_id = ? " +
                        " AND p.isactive = 'Y' " +
                        " ORDER BY DATETIME(p.fecha_parto) DESC LIMIT 1"
                , args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            outterJson.put("fecha_parto",c.getString(c.getColumnIndex("fecha_parto")));
            outterJson.put("dias_parida",c.getInt(c.getColumnIndex("dias_parida")));
            outterJson.put("tp_name",c.getString(c.getColumnIndex("tp_name")));
            outterJson.put("stp_name",c.getString(c.getColumnIndex("stp_name")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Reports whether the animal has an active parto whose record was created today in local time.
     * It checks created, not fecha_parto, so a birth entered today with an earlier fecha_parto
     * still counts.
     */
    public static boolean tienePartoHoy(int ganado_sqlite_id) throws JSONException {
        boolean exists = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(ganado_sqlite_id)};
        Cursor c = db.rawQuery(
                " SELECT parto_sqlite_id " +
                        " FROM parto " +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND isactive = 'Y' " +
                        " AND DATE(created) = DATE('now', 'localtime') "
                , args
        );
        // The loop only sets the flag. Any row at all makes the result true.
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            exists = true;
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return exists;
    }

    /**
     * Lists the active animals of a fundo whose estado_reproductivo is 'Preñada', each with its
     * current gestation days and any active desecho reason. Animals with the most advanced
     * pregnancy come first. An animal with several active desecho rows appears once per row.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(fundo_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT g.ganado_sqlite_id, d.diio, g.estado_reproductivo, g.estado_leche, " +
                        " CASE WHEN e6.dias_prenez IS NOT NULL THEN CAST(CAST((JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) AS INTEGER) AS TEXT) ELSE '' END dias_prenez2, " +
                        " ds2.dm_name AS dm_name2 " +
                        " FROM ganado g " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez " +
                        "            FROM ecografia e5 " +
                        "            INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                        "                        FROM ecografia e " +
                        "                        INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                        "                                    FROM ecografia e2 " +
                        "                                    WHERE e2.isactive = 'Y' " +
                        "                                    AND e2.dias_prenez > 0 " +
                        "                                    GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                        "                        WHERE e.isactive = 'Y' " +
                        "                        GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                        "            ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                        "            FROM desecho ds " +
                        "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                        "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE g.fundo_pg_id = ? " +
                        " AND g.estado_reproductivo = 'Preñada' " +
                        " AND g.isactive = 'Y' " +
                        " ORDER BY CAST(dias_prenez2 AS INTEGER) DESC "
                , args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            JSONObject json = new JSONObject();
            json.put("ganado_sqlite_id",c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("diio",c.getString(c.getColumnIndex("diio")));
            json.put("estado_reproductivo",c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche",c.getString(c.getColumnIndex("estado_leche")));
            // The value is returned as a string under the key dias_prenez, and it is empty when no
            // scan exists. dm_name is dropped from the object when the animal has no active
            // desecho, because put with null removes the key.
            json.put("dias_prenez",c.getString(c.getColumnIndex("dias_prenez2")));
            json.put("dm_name",c.getString(c.getColumnIndex("dm_name2")));

            array.put(json);
            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }

    /**
     * Projects the birth date of a pregnant animal from its chosen scan, using the same scan
     * selection as getCandidatosFaltantes. Because that selection is an INNER join, the result is
     * an empty object when the animal is not 'Preñada' or has no active scan with dias_prenez
     * above 0.
     */
    public static JSONObject getProyeccionParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[] {Integer.toString(ganado_sqlite_id)};
        // proximo_parto is today plus (ReproduccionHelper.DIAS_GESTACION minus the current
        // gestation days), formatted as dd/mm/YYYY. With 130 current days, the date lands
        // DIAS_GESTACION − 130 days from today, and it falls in the past once gestation exceeds
        // the constant. The constant is concatenated into the SQL text rather than bound.
        Cursor c = db.rawQuery(
                " SELECT  STRFTIME('%d/%m/%Y', DATE(JULIANDAY(DATE('now', 'localtime')) + (" + ReproduccionHelper.DIAS_GESTACION + " - (JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez)))) proximo_parto, " +
                        " CAST((JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e6.created)) + e6.dias_prenez) AS INTEGER) dias_prenez2 " +
                        " FROM ganado g  " +
                        " INNER JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created, e5.dias_prenez  " +
                        "             FROM ecografia e5  " +
                        "             INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id  " +
                        "                         FROM ecografia e  " +
                        "                         INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created  " +
                        "                                     FROM ecografia e2  " +
                        "                                     WHERE e2.isactive = 'Y'  " +
                        "                                     AND e2.dias_prenez > 0  " +
                        "                                     GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created))  " +
                        "                         WHERE e.isactive = 'Y'  " +
                        "                         GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id  " +
                        "             ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " WHERE g.ganado_sqlite_id = ? " +
                        " AND g.estado_reproductivo = 'Preñada' "
                , args
        );
        boolean hayReg = c.moveToFirst();
        while (hayReg) {
            outterJson.put("proximo_parto", c.getString(c.getColumnIndex("proximo_parto")));
            outterJson.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez2")));
            hayReg = c.moveToNext();
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return outterJson;
    }
}
