/*
 * Reads and writes rows of the local SQLite table ecografia and exchanges them as org.json
 * objects. Each static method opens the shared database through DatabaseManager and runs one
 * compiled statement or bound raw query. It then calls closeDatabase once, so every open is paired
 * with a close. When addToQueue is set, the write methods record the table, the local row id and
 * the command through ClientSyncDAO.postChangeQueue, after the database has been released. Read
 * methods join ganado, diio, inseminacion, parto and desecho tables, and return either lists
 * wrapped under a "results" key or a single flat object.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcografiaDAO {
    /**
     * Inserts one row and returns the id from executeInsert, which Android gives as the new row id
     * or -1 if the insert fails. ecografia_pg_id is read with optInt, so a missing key binds 0.
     * Every other key uses a get method that throws JSONException when absent, which aborts before
     * executeInsert. The finally block closes the statement and releases the database on both
     * paths. Because the queue step comes after it, a thrown exception leaves no ChangeQueue
     * entry.
     */
    public static long postEcografia(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statement = db.compileStatement(
                " INSERT INTO ecografia (" +
                "ecografia_pg_id, " +
                "isactive, " +
                "created, " +
                "fundo_pg_id, " +
                "ganado_sqlite_id, " +
                "estado, " +
                "dias_prenez, " +
                "descripcion, " +
                "inseminacion_sqlite_id) " +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
        );
        // The nine parameters are then bound by position, so their order must match the column
        // list of the INSERT.
        statement.clearBindings();

        long id;
        try {
            statement.bindLong(1, json.optInt("ecografia_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("created"));
            statement.bindLong(4, json.getInt("fundo_pg_id"));
            statement.bindLong(5, json.getInt("ganado_sqlite_id"));
            statement.bindString(6, json.getString("estado"));
            statement.bindLong(7, json.getInt("dias_prenez"));
            statement.bindString(8, json.getString("descripcion"));
            statement.bindLong(9, json.getInt("inseminacion_sqlite_id"));
            id = statement.executeInsert();		/*execute your sql statement*/
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry carries only the table name, the local row id and the command, not the
        // row's data.
        if (addToQueue) {
            // Agregar a ChangeQueue
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "ecografia");
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    /**
     * Updates only the isactive flag of the row with the given local ecografia_sqlite_id; other
     * keys in json are ignored. Both keys are required, and a missing one throws before the update
     * and skips the queue entry. If no row matches, executeUpdateDelete changes nothing, but an
     * UPDATE entry is still queued when addToQueue is set.
     */
    public static void putEcografia(JSONObject json, boolean addToQueue) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statement = db.compileStatement(
                " UPDATE ecografia " +
                " SET isactive = ? " +
                " WHERE ecografia_sqlite_id = ? ");
        statement.clearBindings();

        try {
            statement.bindString(1, json.getString("isactive"));

            statement.bindLong(2, json.getInt("ecografia_sqlite_id"));
            statement.executeUpdateDelete();		/*execute your sql statement*/
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            // Agregar a ChangeQueue
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", "ecografia");
            // The id is read from json again, because executeUpdateDelete returns only a count of
            // changed rows.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("ecografia_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    /**
     * Lists the active rows of one fundo together with the animal's diio, the fundo name, the
     * linked insemination, its semen name aliased toro, and any active discard reason as dm_name.
     * The INNER JOINs drop rows whose ganado, diio or fundo row is missing. The LEFT JOINs keep
     * rows that have no insemination or discard and leave those columns NULL. An animal with
     * several active desecho rows yields one result row per discard. Both filter strings are
     * concatenated into the SQL, so only the fixed fragments chosen below ever reach it.
     */
    public static JSONObject getAllEcografia(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";
        // A switch on a null String throws NullPointerException. Any value other than the two
        // cases leaves dateFilter empty, so no date limit applies.
        switch (dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(e.created) = DATE('now', 'localtime') ";
                break;
            case "Todos":
                dateFilter = " AND DATE(e.created, '+60 day') > DATE('now', 'localtime') ";
                break;
        }

        String orderByFilter = "";
        // An unmatched orderByFilterParam adds no ORDER BY, which leaves SQLite's row order
        // unspecified.
        switch (orderByFilterParam) {
            case "Ingreso":
                orderByFilter = " ORDER BY e.ecografia_sqlite_id DESC ";
                break;
            case "DIIO":
                // Casting compares tags as numbers, so 9 sorts before 10; compared as text, 10
                // would come first.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(fundo_pg_id) };
        Cursor c = db.rawQuery(
                " SELECT e.ecografia_sqlite_id, e.ecografia_pg_id, e.created, e.fundo_pg_id, e.dias_prenez, e.descripcion, d.diio, f.name f_name, " +
                        " i.inseminacion_pg_id, e.ganado_sqlite_id, g.estado_reproductivo, g.estado_leche, " +
                        " e.estado, is2.name toro, ds2.dm_name " +
                        " FROM ecografia e " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " INNER JOIN fundo f ON f.fundo_pg_id = e.fundo_pg_id " +
                        " LEFT JOIN inseminacion i ON i.inseminacion_sqlite_id = e.inseminacion_sqlite_id " +
                        " LEFT JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                            "            FROM desecho ds " +
                            "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                            "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE e.fundo_pg_id = ? " +
                        " AND e.isactive = 'Y' " +
                        dateFilter +
                        orderByFilter,
                args
        );
        // moveToFirst returns false on an empty cursor, so no matches give {"results": []};
        // moveToNext then advances until it passes the last row.
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            // getColumnIndex finds columns by their SELECT names, so keys such as f_name, toro and
            // dm_name must match the aliases in the query.
            json.put("ecografia_sqlite_id", c.getInt(c.getColumnIndex("ecografia_sqlite_id")));
            json.put("ecografia_pg_id", c.getInt(c.getColumnIndex("ecografia_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("f_name", c.getString(c.getColumnIndex("f_name")));
            json.put("inseminacion_pg_id", c.getInt(c.getColumnIndex("inseminacion_pg_id")));
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("toro", c.getString(c.getColumnIndex("toro")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Overwrites the remote id and the created value of the row with the given local id, and
     * queues no change. All three keys are required, and a missing one throws before the update;
     * the finally block still closes the statement and releases the database.
     */
    public static void putPgId(JSONObject json) throws JSONException {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SQLiteStatement statement = db.compileStatement(
                " UPDATE ecografia " +
                " SET ecografia_pg_id = ?, " +
                        "created = ? " +
                " WHERE ecografia_sqlite_id = ? ");
        statement.clearBindings();

        try {
            statement.bindLong(1, json.getInt("ecografia_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindLong(3, json.getInt("ecografia_sqlite_id"));
            statement.executeUpdateDelete();		/*execute your sql statement*/
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Builds one flat object for the row with the given local id, turning its local ganado and
     * inseminacion references into their pg ids through joins. Because of the INNER JOIN on
     * ganado, a row whose animal is missing yields nothing. An empty object is returned whenever
     * no row matches. If several rows match, the last one's values overwrite the earlier keys.
     */
    public static JSONObject getEcografiaToSync(int ecografia_sqlite_id) throws JSONException {
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(ecografia_sqlite_id) };
        Cursor c = db.rawQuery(
                " SELECT e.ecografia_sqlite_id, e.ecografia_pg_id, e.isactive, e.fundo_pg_id, e.estado, " +
                        "e.dias_prenez, e.descripcion, g.ganado_pg_id, " +
                        " i.inseminacion_pg_id " +
                        " FROM ecografia e " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " LEFT JOIN inseminacion i ON i.inseminacion_sqlite_id = e.inseminacion_sqlite_id " +
                        " WHERE e.ecografia_sqlite_id = ? ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            json.put("ecografia_sqlite_id", c.getInt(c.getColumnIndex("ecografia_sqlite_id")));
            json.put("ecografia_pg_id", c.getInt(c.getColumnIndex("ecografia_pg_id")));
            json.put("isactive", c.getString(c.getColumnIndex("isactive")));
            json.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
            json.put("inseminacion_pg_id", c.getInt(c.getColumnIndex("inseminacion_pg_id")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    /**
     * Maps a remote ecografia_pg_id to the local id. It returns 0 when no row has that id, and the
     * last matching row's id if several do.
     */
    public static int getEcografiaSQLiteId(int ecografia_pg_id) throws JSONException {
        int ecografia_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = {Integer.toString(ecografia_pg_id)};
        Cursor c = db.rawQuery(
                " SELECT ecografia_sqlite_id " +
                        " FROM ecografia " +
                        " WHERE ecografia_pg_id = ? ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            ecografia_sqlite_id = c.getInt(c.getColumnIndex("ecografia_sqlite_id"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return ecografia_sqlite_id;
    }

    /**
     * Overload keyed by animal: returns that animal's active rows under "results" with no joins
     * and no ORDER BY, so row order is whatever SQLite yields.
     */
    public static JSONObject getAllEcografia(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(ganado_sqlite_id) };
        Cursor c = db.rawQuery(
                " SELECT e.ecografia_sqlite_id, e.ecografia_pg_id, e.created, e.estado, e.dias_prenez, e.descripcion " +
                        " FROM ecografia e " +
                        " WHERE e.ganado_sqlite_id = ? " +
                        " AND e.isactive = 'Y' ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("ecografia_sqlite_id", c.getInt(c.getColumnIndex("ecografia_sqlite_id")));
            json.put("ecografia_pg_id", c.getInt(c.getColumnIndex("ecografia_pg_id")));
            json.put("created", c.getString(c.getColumnIndex("created")));
            json.put("estado", c.getString(c.getColumnIndex("estado")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            json.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Returns true when the animal has at least one active row whose created date equals today's
     * local date. The loop sets the flag once for each matching row.
     */
    public static boolean tieneEcografiaHoy(int ganado_sqlite_id) throws JSONException {
        boolean tieneEcografiaHoy = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(ganado_sqlite_id) };
        Cursor c = db.rawQuery(
                " SELECT ecografia_sqlite_id " +
                        " FROM ecografia " +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND isactive = 'Y' " +
                        " AND DATE(created) = DATE('now', 'localtime') ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            tieneEcografiaHoy = true;
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return tieneEcografiaHoy;
    }

    /**
     * Returns the newest active row for the animal created after its latest active parto, or its
     * newest active row if it has no active parto. An empty object means no row qualifies.
     * dias_ecografia is the Julian-day difference between today and the row's date, so a row
     * created 3 days ago gives 3.0 and getInt stores 3.
     */
    public static JSONObject getUltimaEcografiaPostParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(ganado_sqlite_id) };
        // When an animal has no active parto, p2.fecha_parto is NULL and the date comparison
        // yields NULL rather than true. The IS NULL branch is what keeps rows for such animals,
        // and ORDER BY ... DESC LIMIT 1 then picks the newest remaining row.
        Cursor c = db.rawQuery(
                " SELECT e.created, e.estado, e.dias_prenez, JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e.created)) dias_ecografia " +
                        " FROM ecografia e " +
                        " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                            "            FROM parto p " +
                            "            WHERE p.isactive = 'Y' " +
                            "            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " WHERE e.ganado_sqlite_id = ? " +
                        " AND e.isactive = 'Y' " +
                        " AND (DATETIME(e.created) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) " +
                        " ORDER BY DATETIME(e.created) DESC LIMIT 1 ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            outterJson.put("created", c.getString(c.getColumnIndex("created")));
            outterJson.put("estado", c.getString(c.getColumnIndex("estado")));
            outterJson.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            outterJson.put("dias_ecografia", c.getInt(c.getColumnIndex("dias_ecografia")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists active animals of a fundo in state 'Inseminada' or 'Dudosa' whose latest active
     * insemination after their latest active parto is under 30 days old. Subquery i2 takes that
     * latest date per animal with MAX(DATETIME(...)), so i_created comes back in DATETIME text
     * form. The INNER JOIN drops animals with no such insemination. At 29 days, adding 30 lands
     * tomorrow and the animal is kept; at 30 days it lands today and the animal is dropped. Rows
     * are sorted by dias_prenez, largest first.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(fundo_pg_id) };
        Cursor c = db.rawQuery(
                " SELECT g.estado_reproductivo, g.estado_leche, d.diio, i2.created i_created, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(i2.created)) dias_prenez, " +
                        " ds2.dm_name " +
                        " FROM ganado g " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " INNER JOIN (SELECT i.ganado_sqlite_id, MAX(DATETIME(i.created)) created " +
                            "             FROM inseminacion i " +
                            "             LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                                            "            FROM parto p " +
                                            "            WHERE p.isactive = 'Y' " +
                                            "            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = i.ganado_sqlite_id " +
                            "             WHERE i.isactive = 'Y'" +
                            "             AND (DATETIME(i.created) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL)" +
                            "             GROUP BY i.ganado_sqlite_id) i2 ON i2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                            "            FROM desecho ds " +
                            "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                            "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +

                        " WHERE g.fundo_pg_id = ? " +
                        " AND g.estado_reproductivo in ('Inseminada', 'Dudosa') " +
                        " AND g.isactive = 'Y' " +
                        " AND DATE(i2.created, '+30 day') > DATE('now', 'localtime') " +
                        " ORDER BY dias_prenez DESC ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("i_created", c.getString(c.getColumnIndex("i_created")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Complement of getCandidatosFaltantes over the same animals. The LEFT JOIN keeps animals with
     * no qualifying insemination, and the filter keeps those whose latest insemination is 30 or
     * more days old or missing. For a missing insemination, i_created and dias_prenez are NULL;
     * SQLite sorts NULL lowest, so with DESC those animals come last. This query also returns
     * ganado_sqlite_id.
     */
    public static JSONObject getCandidatosFaltantesPrenados(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = { Integer.toString(fundo_pg_id) };
        Cursor c = db.rawQuery(
                " SELECT g.ganado_sqlite_id, g.estado_reproductivo, g.estado_leche, d.diio, " +
                    " i2.created i_created, JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(i2.created)) dias_prenez, " +
                    " ds2.dm_name " +
                        " FROM ganado g " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN (SELECT i.ganado_sqlite_id, MAX(DATETIME(i.created)) created " +
                            "             FROM inseminacion i " +
                            "             LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                                            "            FROM parto p " +
                                            "            WHERE p.isactive = 'Y' " +
                                            "            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = i.ganado_sqlite_id " +
                            "             WHERE i.isactive = 'Y'" +
                            "             AND (DATETIME(i.created) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL)" +
                            "             GROUP BY i.ganado_sqlite_id) i2 ON i2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                            "            FROM desecho ds " +
                            "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                            "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +

                        " WHERE g.fundo_pg_id = ? " +
                        " AND g.estado_reproductivo in ('Inseminada', 'Dudosa') " +
                        " AND g.isactive = 'Y' " +
                        " AND (DATE(i2.created, '+30 day') <= DATE('now', 'localtime') " +
                        "      OR i2.created IS NULL) " +
                        " ORDER BY dias_prenez DESC ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();
            json.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
            json.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
            json.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
            json.put("diio", c.getString(c.getColumnIndex("diio")));
            json.put("i_created", c.getString(c.getColumnIndex("i_created")));
            json.put("dias_prenez", c.getInt(c.getColumnIndex("dias_prenez")));
            json.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
}
