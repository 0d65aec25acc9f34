/*
 * Stores and reads stimulation records in the local SQLite table and turns query results into JSON
 * for the rest of the app. The write methods take a JSONObject and bind its fields into a compiled
 * statement. When asked, they also add an INSERT or UPDATE entry to the change queue through
 * ClientSyncDAO; putPgId writes the server id back without queuing. The read methods run raw
 * queries, copy each cursor row into a JSONObject and, for lists, wrap the rows as a "results"
 * array. Each method pairs one openDatabase call on the DatabaseManager singleton with one
 * closeDatabase call after its statement or cursor is closed. Two candidate queries split a
 * fundo's active animals by checking whether the waiting periods after their latest parto,
 * revision, ecografia and estimulacion have passed.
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
 * All members are static and there is no instance state; each method opens and releases the
 * database by itself.
 */
public class EstimulacionDAO {
    /**
     * Used to build the insert and update SQL and as the table_name of change-queue entries; the
     * read queries below spell the estimulacion table literally, so renaming the table means
     * editing both.
     */
    public static final String TABLE_NAME = "estimulacion";

    /**
     * Inserts one row from json and returns the id SQLite gives it. The keys isactive, created,
     * fecha_estimulacion, fundo_pg_id and ganado_sqlite_id are required: if one is missing or not
     * convertible, its getter throws JSONException while binding. Nothing is then inserted, the
     * finally block still releases the statement and database, and no queue entry is written.
     * estimulacion_pg_id, tratamiento_sqlite_id and descripcion use opt getters, which never
     * throw.
     */
    public static long postEstimulacion(
            JSONObject json,
            boolean addToQueue
    ) throws JSONException {
        long id = 0;

        // The column list fixes the bind order, from placeholder 1 (estimulacion_pg_id) to
        // placeholder 8 (descripcion); adding a column means inserting it in both the list and the
        // bind calls with matching indices.
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " INSERT INTO " + TABLE_NAME + " (estimulacion_pg_id, isactive, created, fecha_estimulacion, " +
                        "fundo_pg_id, ganado_sqlite_id, tratamiento_sqlite_id, descripcion) " +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?) "
        );
        statement.clearBindings();
        try {
            // optInt yields 0 when the key is absent or not numeric; putPgId later overwrites this
            // column with the value it is given.
            statement.bindLong(1, json.optInt("estimulacion_pg_id"));
            statement.bindString(2, json.getString("isactive"));
            statement.bindString(3, json.getString("created"));
            statement.bindString(4, json.getString("fecha_estimulacion"));
            statement.bindLong(5, json.getInt("fundo_pg_id"));
            statement.bindLong(6, json.getInt("ganado_sqlite_id"));
            // A row without a treatment gets 0 here rather than NULL, so the LEFT JOIN on
            // tratamiento in the read queries finds no match unless a tratamiento row has id 0.
            statement.bindLong(7, json.optInt("tratamiento_sqlite_id"));
            statement.bindString(8, json.optString("descripcion"));
            // executeInsert returns the new row's id, or -1 if SQLite reports a failure; that
            // value is both returned and used as table_sqlite_id in the queue entry below.
            id = statement.executeInsert();
        } finally {
            // Runs even when a JSON getter throws, so the compiled statement is released and the
            // database open is balanced by a close.
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // The queue entry is written only after the insert has finished and the database has been
        // released; if the insert threw, the method has already exited and nothing is queued.
        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            jsonChangeQueue.put("table_sqlite_id", id);
            jsonChangeQueue.put("command", "INSERT");
            // The entry holds only the table, the local id and the command, not the row's data;
            // getEstimulacionToSync builds the full payload from such a local id.
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }

        return id;
    }

    // PUT
    public static void putEstimulacion(
            JSONObject json,
            boolean addToQueue
    ) throws JSONException {
        // Changes only isactive on the row with the given local id. The list and check queries in
        // this class keep only rows with isactive = 'Y', so any other value hides the row from
        // them. Both keys are required; a missing one throws before the update runs, and then
        // nothing is queued.
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME + " " +
                        " SET isactive = ? " +
                        " WHERE estimulacion_sqlite_id = ? "
        );
        statement.clearBindings();
        try {
            statement.bindString(1, json.getString("isactive"));
            statement.bindLong(2, json.getInt("estimulacion_sqlite_id"));
            // Matching no row is not an error: the update changes nothing, and with addToQueue an
            // UPDATE entry is still queued for that id.
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        if (addToQueue) {
            JSONObject jsonChangeQueue = new JSONObject();
            jsonChangeQueue.put("table_name", TABLE_NAME);
            // The id is read from json again; the same getInt already succeeded while binding, so
            // it does not throw here.
            jsonChangeQueue.put("table_sqlite_id", json.getInt("estimulacion_sqlite_id"));
            jsonChangeQueue.put("command", "UPDATE");
            ClientSyncDAO.postChangeQueue(jsonChangeQueue);
        }
    }

    // PUT Postgres Id
    public static void putPgId(JSONObject json) throws JSONException {
        // Writes estimulacion_pg_id and created back onto the local row matched by
        // estimulacion_sqlite_id. Unlike putEstimulacion, it takes no addToQueue flag and never
        // calls ClientSyncDAO.
        SQLiteStatement statement = DatabaseManager.getInstance().openDatabase().compileStatement(
                " UPDATE " + TABLE_NAME + " " +
                        " SET estimulacion_pg_id = ?, created = ? " +
                        " WHERE estimulacion_sqlite_id = ? "
        );
        statement.clearBindings();
        try {
            // getInt here, unlike optInt in postEstimulacion, throws when the id is missing, so a
            // payload without it changes nothing.
            statement.bindLong(1, json.getInt("estimulacion_pg_id"));
            statement.bindString(2, json.getString("created"));
            statement.bindLong(3, json.getInt("estimulacion_sqlite_id"));
            statement.executeUpdateDelete();
        } finally {
            statement.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    // GET ESTIMULACION A SINCRONIZAR
    public static JSONObject getEstimulacionToSync(int estimulacion_sqlite_id) throws JSONException {
        // Stays empty when no row matches, so callers receive an object with no keys rather than
        // null.
        JSONObject json = new JSONObject();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(estimulacion_sqlite_id)
        };
        // Builds the payload with server ids. The INNER JOIN swaps ganado_sqlite_id for
        // ganado_pg_id and drops the row entirely if its ganado row is missing. The LEFT JOIN
        // keeps rows without a matching tratamiento and leaves tratamiento_pg_id NULL. created is
        // not selected, so it is not part of the payload.
        Cursor c = db.rawQuery(
                " SELECT e.estimulacion_sqlite_id, e.estimulacion_pg_id, e.isactive, e.fecha_estimulacion, " +
                        " e.fundo_pg_id, g.ganado_pg_id, t.tratamiento_pg_id, e.descripcion " +
                        " FROM estimulacion e " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " LEFT JOIN tratamiento t ON t.tratamiento_sqlite_id = e.tratamiento_sqlite_id " +
                        " WHERE e.estimulacion_sqlite_id = ? ",
                args
        );
        // The filter targets one id; if more than one row came back, each pass would overwrite the
        // same keys and the last row would win.
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            // estimulacion_sqlite_id
            json.put("estimulacion_sqlite_id",
                    c.getInt(c.getColumnIndex("estimulacion_sqlite_id")));

            // estimulacion_pg_id
            json.put("estimulacion_pg_id",
                    c.getInt(c.getColumnIndex("estimulacion_pg_id")));

            // isactive
            json.put("isactive",
                    c.getString(c.getColumnIndex("isactive")));

            // fecha_estimulacion
            json.put("fecha_estimulacion",
                    c.getString(c.getColumnIndex("fecha_estimulacion")));

            // fundo_pg_id
            json.put("fundo_pg_id",
                    c.getInt(c.getColumnIndex("fundo_pg_id")));

            // ganado_pg_id
            json.put("ganado_pg_id",
                    c.getInt(c.getColumnIndex("ganado_pg_id")));

            // tratamiento_pg_id
            json.put("tratamiento_pg_id",
                    c.getInt(c.getColumnIndex("tratamiento_pg_id")));

            // descripcion
            json.put("descripcion",
                    c.getString(c.getColumnIndex("descripcion")));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return json;
    }

    // GET ESTIMULACION SQLITE ID
    public static int getEstimulacionSQLiteId(int estimulacion_pg_id) throws JSONException {
        // Returns 0 when no local row carries that estimulacion_pg_id; with several matches, the
        // last one read is returned.
        int estimulacion_sqlite_id = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(estimulacion_pg_id)
        };
        Cursor c = db.rawQuery(
                " SELECT estimulacion_sqlite_id " +
                        " FROM estimulacion " +
                        " WHERE estimulacion_pg_id = ? ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            estimulacion_sqlite_id = c.getInt(c.getColumnIndex("estimulacion_sqlite_id"));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return estimulacion_sqlite_id;
    }

    // GET ALL ESTIMULACION
    public static JSONObject getAllEstimulacion(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
        String dateFilter = "";
        switch (dateFilterParam) {
            case "Hoy":
                dateFilter = " AND DATE(e.created) = DATE('now', 'localtime') ";
                break;
            case "Todos":
                dateFilter = " AND DATE(e.created, '+60 day') > DATE('now', 'localtime') ";
        }

        String orderByFilter = "";
        // The label is mapped first to n and then n to the clause. Only "DIIO" and "Ingreso" set
        // an order; any other label leaves n at -1 and no ORDER BY is added. A null label throws
        // NullPointerException at this switch.
        int n = -1;
        switch (orderByFilterParam) {
            case "DIIO":
                n = 0;
                break;
            case "Ingreso":
                n = 1;
                break;
        }
        switch (n) {
            case 0:
                // The cast sorts diio numerically, so "9" comes before "10", where text order
                // would put "10" first; text with no leading digits casts to 0 and sorts with the
                // lowest values.
                orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
                break;
            case 1:
                // Highest local id first.
                orderByFilter = " ORDER BY e.estimulacion_sqlite_id DESC ";
        }

        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(fundo_pg_id)
        };
        // Only the fixed clauses picked above are appended to the SQL; the label text never enters
        // it, and fundo_pg_id goes in as a bound argument. The INNER JOINs drop estimulaciones
        // whose ganado, diio or fundo row is missing. t2 gives each non-annulled treatment one
        // text listing its active medicines as "name - dose - dd/mm/yyyy", joined by ", ".
        // Medicines without a medicamento_dosis row are dropped, and a NULL dose name leaves that
        // part empty. A ganado with several active desecho rows repeats each estimulacion once per
        // row.
        Cursor c = db.rawQuery(
                " SELECT e.estimulacion_sqlite_id, e.estimulacion_pg_id, e.created, e.fecha_estimulacion, f.name f_name, d.diio, " +
                        " t2.m_name m_name2, t2.tratamiento_sqlite_id, e.descripcion, ds2.dm_name, " +
                        " g.estado_reproductivo, g.estado_leche " +
                        " FROM estimulacion e " +
                        " INNER JOIN ganado g ON g.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " INNER JOIN fundo f ON f.fundo_pg_id = e.fundo_pg_id " +
                        " LEFT JOIN " +
                        " (SELECT t.tratamiento_sqlite_id, " +
                        "            GROUP_CONCAT(m.name || ' - ' || CASE WHEN md.name IS NOT NULL THEN md.name ELSE '' END || " +
                        "            ' - ' || STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)), ', ') m_name " +
                        "            FROM tratamiento t " +
                        "            INNER JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
                        "            INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                        "            INNER JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
                        "            WHERE tm.isactive = 'Y' " +
                        "            AND t.estado != 'Anulado' " +
                        "            GROUP BY t.tratamiento_sqlite_id " +
                        "            ORDER BY t.tratamiento_sqlite_id, DATE(tm.fecha_aplicacion) ASC) t2 " +
                        " ON t2.tratamiento_sqlite_id = e.tratamiento_sqlite_id " +
                        " LEFT JOIN " +
                        " (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                        "            FROM desecho ds " +
                        "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                        "            WHERE ds.isactive = 'Y') ds2 " +
                        " ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE e.fundo_pg_id = ? " + " AND e.isactive = 'Y' " + dateFilter + orderByFilter,
                args
        );
        // One JSONObject per row goes into the array in cursor order, so the ORDER BY chosen above
        // is the order callers see.
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            // estimulacion_sqlite_id
            json.put("estimulacion_sqlite_id",
                    c.getInt(c.getColumnIndex("estimulacion_sqlite_id")));

            // estimulacion_pg_id
            json.put("estimulacion_pg_id",
                    c.getInt(c.getColumnIndex("estimulacion_pg_id")));

            // created
            json.put("created",
                    c.getString(c.getColumnIndex("created")));

            // fecha_estimulacion
            json.put("fecha_estimulacion",
                    c.getString(c.getColumnIndex("fecha_estimulacion")));

            // f_name
            json.put("f_name",
                    c.getString(c.getColumnIndex("f_name")));

            // diio
            json.put("diio",
                    c.getString(c.getColumnIndex("diio")));

            // tratamiento_sqlite_id
            json.put("tratamiento_sqlite_id",
                    c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));

            // m_name2
            json.put("m_name2",
                    c.getString(c.getColumnIndex("m_name2")));

            // descripcion
            json.put("descripcion",
                    c.getString(c.getColumnIndex("descripcion")));

            // dm_name
            json.put("dm_name",
                    c.getString(c.getColumnIndex("dm_name")));

            // estado_reproductivo
            json.put("estado_reproductivo",
                    c.getString(c.getColumnIndex("estado_reproductivo")));

            // estado_leche
            json.put("estado_leche",
                    c.getString(c.getColumnIndex("estado_leche")));

            array.put(json);
        }
        // An empty result still yields a "results" key holding an empty array.
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lighter list for one animal: its active estimulaciones with their local and server ids,
     * without an ORDER BY.
     */
    public static JSONObject getAllEstimulacion(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(ganado_sqlite_id)
        };
        // fecha_estimulacion is aliased as created, so the "created" key here holds the
        // stimulation date, not the record's creation time as in the fundo list above.
        Cursor c = db.rawQuery(
                " SELECT e.estimulacion_sqlite_id, e.estimulacion_pg_id, e.fecha_estimulacion created " +
                        " FROM estimulacion e " +
                        " WHERE e.ganado_sqlite_id = ? " +
                        " AND e.isactive = 'Y' ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            // estimulacion_sqlite_id
            json.put("estimulacion_sqlite_id",
                    c.getInt(c.getColumnIndex("estimulacion_sqlite_id")));

            // estimulacion_pg_id
            json.put("estimulacion_pg_id",
                    c.getInt(c.getColumnIndex("estimulacion_pg_id")));

            // created
            json.put("created",
                    c.getString(c.getColumnIndex("created")));

            array.put(json);
        }

        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    // TIENE ESTIMULACION HOY
    public static boolean tieneEstimulacionHoy(int ganado_sqlite_id) throws JSONException {
        // True when the animal has at least one active estimulacion whose created date, not
        // fecha_estimulacion, is today in local time; the loop sets the flag on the first row, and
        // further rows leave it true.
        boolean exists = false;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(ganado_sqlite_id)
        };
        Cursor c = db.rawQuery(
                " SELECT estimulacion_sqlite_id " +
                        " FROM estimulacion " +
                        " WHERE ganado_sqlite_id = ? " +
                        " AND isactive = 'Y' " +
                        " AND DATE(created) = DATE('now', 'localtime') ",
                args
        );
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            exists = true;
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return exists;
    }

    /**
     * Lists the animal's active estimulaciones after its latest active parto, newest first. Each
     * row carries the date as dd/mm/yyyy, its age in days, the description and the treatment's
     * medicine names.
     */
    public static JSONObject getEstimulacionesPostParto(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        String[] args = new String[]{
                Integer.toString(ganado_sqlite_id)
        };
        // p2 picks the latest active parto per ganado. When there is none, p2.fecha_parto is NULL
        // and the IS NULL branch keeps every estimulacion; otherwise the strict > drops one dated
        // at the same moment as the parto. The 300-day clause keeps only estimulaciones under 300
        // days old: one from 299 days ago plus 300 days is tomorrow and passes, while one from
        // exactly 300 days ago lands on today and fails. A treatment without an active medicine
        // has no t2 row, so medicamentos comes back NULL.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                " SELECT STRFTIME('%d/%m/%Y', DATE(e.fecha_estimulacion)) fecha_estimulacion, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(e.fecha_estimulacion)) dias_estimulacion, " +
                        " e.descripcion, " +
                        " t2.medicamentos " +
                        " FROM estimulacion e " +
                        " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                        " FROM parto p " +
                        " WHERE p.isactive = 'Y' " +
                        " GROUP BY p.ganado_sqlite_id) p2 " +
                        " ON p2.ganado_sqlite_id = e.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT t.tratamiento_sqlite_id, GROUP_CONCAT(m.name, ', ') medicamentos " +
                        " FROM tratamiento t " +
                        " LEFT JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
                        " LEFT JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                        " WHERE t.estado != 'Anulado' " +
                        " AND tm.isactive = 'Y' " +
                        " GROUP BY t.tratamiento_sqlite_id) t2 " +
                        " ON t2.tratamiento_sqlite_id = e.tratamiento_sqlite_id " +
                        " WHERE e.ganado_sqlite_id = ? " +
                        " AND e.isactive = 'Y' " +
                        " AND (DATETIME(e.fecha_estimulacion) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) " +
                        " AND DATE(e.fecha_estimulacion, '+300 day') > DATE('now', 'localtime') " +
                        " ORDER BY DATETIME(e.fecha_estimulacion) DESC ",
                args
        );
        // dias_estimulacion subtracts the Julian day numbers of two plain dates, so an
        // estimulacion dated yesterday gives 1; fecha_estimulacion is the formatted string, not
        // the stored value.
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            // fecha_estimulacion
            json.put("fecha_estimulacion",
                    c.getString(c.getColumnIndex("fecha_estimulacion")));

            // dias_estimulacion
            json.put("dias_estimulacion",
                    c.getInt(c.getColumnIndex("dias_estimulacion")));

            // descripcion
            json.put("descripcion",
                    c.getString(c.getColumnIndex("descripcion")));

            // medicamentos
            json.put("medicamentos",
                    c.getString(c.getColumnIndex("medicamentos")));

            array.put(json);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        outterJson.put("results", array);
        return outterJson;
    }

    /**
     * Returns the fundo's active animals that pass two tests at once. The latest active
     * estimulacion must be at least DIAS_ESTIMULACION days old, or absent. 'Parida' also needs a
     * latest 'Normal' revision on or after the latest parto, and a parto at least DIAS_REVISION
     * days back. 'Abortando' and 'Pérdida Preñez' need a latest 'Normal' revision on or after the
     * latest ecografia's created date. 'Vacía' and 'Preencaste' need nothing more. A missing
     * revision, parto or ecografia makes its comparison NULL, so that branch fails.
     */
    public static JSONObject getCandidatosFaltantesListos(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // fundo_pg_id is the only bound value; the two day counts are concatenated into the SQL
        // text. With a count of N, an estimulacion exactly N days ago gives N days later = today
        // and passes the <= test, while one N - 1 days ago does not.
        String[] args = new String[]{
                Integer.toString(fundo_pg_id)
        };

        // r6, e6 and es6 each pick one row per ganado in the same way. The innermost query finds
        // the latest active date per animal. The middle one keeps the active rows at that exact
        // datetime and takes the highest id among them to break ties. The outer one fetches that
        // row's columns. For example, two revisions at the same latest date and time with ids 7
        // and 9 yield only revision 9. p2 is the latest active parto date, and ds2 is the active
        // discard reason.
        Cursor c = db.rawQuery(
                " SELECT g.ganado_sqlite_id, " +
                        " g.estado_reproductivo, g.estado_leche, d.diio, p2.fecha_parto, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) dias_parida, " +
                        " r6.estado, " +
                        " es6.fecha_estimulacion, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(es6.fecha_estimulacion)) dias_estimulacion, " +
                        " ds2.dm_name " +
                        " FROM ganado g " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                        "             FROM parto p " +
                        "             WHERE p.isactive = 'Y' " +
                        "             GROUP BY p.ganado_sqlite_id) p2 " +
                        " ON p2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado " +
                        "             FROM revision_post_parto r5 " +
                        "             INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id " +
                        "                         FROM revision_post_parto r3 " +
                        "                         INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision " +
                        "                                     FROM revision_post_parto r " +
                        "                                     WHERE r.isactive = 'Y' " +
                        "                                     GROUP BY r.ganado_sqlite_id) r2 " +
                        "                         ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) " +
                        "                         WHERE r3.isactive = 'Y' " +
                        "                         GROUP BY r3.ganado_sqlite_id) r4 " +
                        "             ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id " +
                        "             ) r6 " +
                        " ON r6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created " +
                        "             FROM ecografia e5 " +
                        "             INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                        "                         FROM ecografia e " +
                        "                         INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                        "                                     FROM ecografia e2 " +
                        "                                     WHERE e2.isactive = 'Y' " +
                        "                                     GROUP BY e2.ganado_sqlite_id) e3 " +
                        "                         ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                        "                         WHERE e.isactive = 'Y' " +
                        "                         GROUP BY e.ganado_sqlite_id) e4 " +
                        "             ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                        "             ) e6 " +
                        " ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT es5.estimulacion_sqlite_id, es5.ganado_sqlite_id, es5.fecha_estimulacion " +
                        "             FROM estimulacion es5 " +
                        "             INNER JOIN (SELECT MAX(es.estimulacion_sqlite_id) estimulacion_sqlite_id " +
                        "                         FROM estimulacion es " +
                        "                         INNER JOIN (SELECT es2.ganado_sqlite_id, MAX(DATETIME(es2.fecha_estimulacion)) fecha_estimulacion " +
                        "                                     FROM estimulacion es2 " +
                        "                                     WHERE es2.isactive = 'Y' " +
                        "                                     GROUP BY es2.ganado_sqlite_id) es3 " +
                        "                         ON (es3.ganado_sqlite_id = es.ganado_sqlite_id AND DATETIME(es3.fecha_estimulacion) = DATETIME(es.fecha_estimulacion)) " +
                        "                         WHERE es.isactive = 'Y' " +
                        "                         GROUP BY es.ganado_sqlite_id) es4 " +
                        "             ON es4.estimulacion_sqlite_id = es5.estimulacion_sqlite_id " +
                        "             ) es6 " +
                        " ON es6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                        "             FROM desecho ds " +
                        "             INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                        "             WHERE ds.isactive = 'Y') ds2 " +
                        " ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE g.fundo_pg_id = ? " +
                        " AND g.isactive = 'Y' " +
                        " AND (DATE(es6.fecha_estimulacion, '+" + ReproduccionHelper.DIAS_ESTIMULACION + " day') <= DATE('now', 'localtime') " +
                        "       OR es6.fecha_estimulacion IS NULL) " + // estimulado listo
                        " AND (" +
                        "     (g.estado_reproductivo = 'Parida' " + // parida con revision normal
                        "       AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto) " +
                        "       AND r6.estado = 'Normal' " +
                        "       AND DATE(p2.fecha_parto, '+" + ReproduccionHelper.DIAS_REVISION + " day') <= DATE('now', 'localtime')) " +
                        " OR (g.estado_reproductivo IN ('Abortando', 'Pérdida Preñez') " + // aborto con revision normal
                        "      AND DATE(r6.fecha_revision) >= DATE(e6.created) " +
                        "      AND r6.estado = 'Normal') " +
                        " OR (g.estado_reproductivo IN ('Vacía', 'Preencaste')) " +
                        "     ) " +
                        " ORDER BY dias_parida DESC ",
                args
        );
        // Unlike getCandidatosFaltantes, this also returns ganado_sqlite_id. Rows follow ORDER BY
        // dias_parida DESC; an animal with no parto has NULL dias_parida, which SQLite sorts as
        // the smallest value, so it comes last.
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            // ganado_sqlite_id
            json.put("ganado_sqlite_id",
                    c.getInt(c.getColumnIndex("ganado_sqlite_id")));

            // estado_reproductivo
            json.put("estado_reproductivo",
                    c.getString(c.getColumnIndex("estado_reproductivo")));

            // estado_leche
            json.put("estado_leche",
                    c.getString(c.getColumnIndex("estado_leche")));

            // diio
            json.put("diio",
                    c.getString(c.getColumnIndex("diio")));

            // fecha_parto
            json.put("fecha_parto",
                    c.getString(c.getColumnIndex("fecha_parto")));

            // dias_parida
            json.put("dias_parida",
                    c.getInt(c.getColumnIndex("dias_parida")));

            // estado
            json.put("estado",
                    c.getString(c.getColumnIndex("estado")));

            // fecha_estimulacion
            json.put("fecha_estimulacion",
                    c.getString(c.getColumnIndex("fecha_estimulacion")));

            // dias_estimulacion
            json.put("dias_estimulacion",
                    c.getInt(c.getColumnIndex("dias_estimulacion")));

            // dm_name
            json.put("dm_name",
                    c.getString(c.getColumnIndex("dm_name")));

            array.put(json);
        }
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Returns the fundo's animals that qualify by state but must still wait. 'Parida' with a
     * 'Normal' revision on or after the latest parto is listed while the parto is under
     * DIAS_REVISION days old or the latest estimulacion under DIAS_ESTIMULACION days old. The
     * aborting states with a 'Normal' revision after the latest ecografia, and 'Vacía' and
     * 'Preencaste', are listed only while the latest estimulacion is that recent. Each branch
     * negates the readiness test of its match in getCandidatosFaltantesListos, so for the same
     * data and day no animal appears in both lists.
     */
    public static JSONObject getCandidatosFaltantes(int fundo_pg_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String[] args = new String[]{
                Integer.toString(fundo_pg_id)
        };

        // A Parida animal with no estimulacion still appears while its parto is recent, because
        // the estimulacion test evaluates to NULL and TRUE OR NULL is TRUE in SQL. In the other
        // branches a missing estimulacion makes the condition NULL, so such animals fall to the
        // ready list instead. The subqueries r6, e6 and es6 pick the latest row per animal exactly
        // as in getCandidatosFaltantesListos.
        Cursor c = db.rawQuery(
                " SELECT g.estado_reproductivo, g.estado_leche, d.diio, p2.fecha_parto, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) dias_parida, " +
                        " r6.estado, " +
                        " es6.fecha_estimulacion, " +
                        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(es6.fecha_estimulacion)) dias_estimulacion, " +
                        " ds2.dm_name " +
                        " FROM ganado g " +
                        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
                        " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
                        "             FROM parto p " +
                        "             WHERE p.isactive = 'Y' " +
                        "             GROUP BY p.ganado_sqlite_id) p2 " +
                        " ON p2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado " +
                        "             FROM revision_post_parto r5 " +
                        "             INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id " +
                        "                         FROM revision_post_parto r3 " +
                        "                         INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision " +
                        "                                     FROM revision_post_parto r " +
                        "                                     WHERE r.isactive = 'Y' " +
                        "                                     GROUP BY r.ganado_sqlite_id) r2 " +
                        "                         ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) " +
                        "                         WHERE r3.isactive = 'Y' " +
                        "                         GROUP BY r3.ganado_sqlite_id) r4 " +
                        "             ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id " +
                        "             ) r6 " +
                        " ON r6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created " +
                        "             FROM ecografia e5 " +
                        "             INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
                        "                         FROM ecografia e " +
                        "                         INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
                        "                                     FROM ecografia e2 " +
                        "                                     WHERE e2.isactive = 'Y' " +
                        "                                     GROUP BY e2.ganado_sqlite_id) e3 " +
                        "                         ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
                        "                         WHERE e.isactive = 'Y' " +
                        "                         GROUP BY e.ganado_sqlite_id) e4 " +
                        "             ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
                        "             ) e6 " +
                        " ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT es5.estimulacion_sqlite_id, es5.ganado_sqlite_id, es5.fecha_estimulacion " +
                        "             FROM estimulacion es5 " +
                        "             INNER JOIN (SELECT MAX(es.estimulacion_sqlite_id) estimulacion_sqlite_id " +
                        "                         FROM estimulacion es " +
                        "                         INNER JOIN (SELECT es2.ganado_sqlite_id, MAX(DATETIME(es2.fecha_estimulacion)) fecha_estimulacion " +
                        "                                     FROM estimulacion es2 " +
                        "                                     WHERE es2.isactive = 'Y' " +
                        "                                     GROUP BY es2.ganado_sqlite_id) es3 " +
                        "                         ON (es3.ganado_sqlite_id = es.ganado_sqlite_id AND DATETIME(es3.fecha_estimulacion) = DATETIME(es.fecha_estimulacion)) " +
                        "                         WHERE es.isactive = 'Y' " +
                        "                         GROUP BY es.ganado_sqlite_id) es4 " +
                        "             ON es4.estimulacion_sqlite_id = es5.estimulacion_sqlite_id " +
                        "             ) es6 " +
                        " ON es6.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
                        "             FROM desecho ds " +
                        "             INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
                        "             WHERE ds.isactive = 'Y') ds2 " +
                        " ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
                        " WHERE g.fundo_pg_id = ? " +
                        " AND g.isactive = 'Y' " +
                        " AND (" +
                        "      (g.estado_reproductivo = 'Parida' " + // parida con revision normal, aun no lista
                        "       AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto) " +
                        "       AND r6.estado = 'Normal' " +
                        "       AND (DATE(p2.fecha_parto, '+" + ReproduccionHelper.DIAS_REVISION + " day') > DATE('now', 'localtime')" +
                        "            OR DATE(es6.fecha_estimulacion, '+" + ReproduccionHelper.DIAS_ESTIMULACION + " day') > DATE('now', 'localtime'))" +
                        "      ) " +
                        "  OR (g.estado_reproductivo IN ('Abortando', 'Pérdida Preñez') " + // aborto con revision normal, estimulacion reciente
                        "      AND DATE(r6.fecha_revision) >= DATE(e6.created) " +
                        "      AND r6.estado = 'Normal' " +
                        "      AND DATE(es6.fecha_estimulacion, '+" + ReproduccionHelper.DIAS_ESTIMULACION + " day') > DATE('now', 'localtime')" +
                        "     ) " +
                        "  OR (g.estado_reproductivo IN ('Vacía', 'Preencaste') " +
                        "      AND DATE(es6.fecha_estimulacion, '+" + ReproduccionHelper.DIAS_ESTIMULACION + " day') > DATE('now', 'localtime')" +
                        "     ) " +
                        "     ) " +
                        " ORDER BY dias_parida DESC ",
                args
        );
        // Each row gets the same keys as the ready list except ganado_sqlite_id, which this query
        // does not select.
        for (boolean hayReg = c.moveToFirst(); hayReg
                ; hayReg = c.moveToNext()) {
            JSONObject json = new JSONObject();

            // estado_reproductivo
            json.put("estado_reproductivo",
                    c.getString(c.getColumnIndex("estado_reproductivo")));

            // estado_leche
            json.put("estado_leche",
                    c.getString(c.getColumnIndex("estado_leche")));

            // diio
            json.put("diio",
                    c.getString(c.getColumnIndex("diio")));

            // fecha_parto
            json.put("fecha_parto",
                    c.getString(c.getColumnIndex("fecha_parto")));

            // dias_parida
            json.put("dias_parida",
                    c.getInt(c.getColumnIndex("dias_parida")));

            // estado
            json.put("estado",
                    c.getString(c.getColumnIndex("estado")));

            // fecha_estimulacion
            json.put("fecha_estimulacion",
                    c.getString(c.getColumnIndex("fecha_estimulacion")));

            // dias_estimulacion
            json.put("dias_estimulacion",
                    c.getInt(c.getColumnIndex("dias_estimulacion")));

            // dm_name
            json.put("dm_name",
                    c.getString(c.getColumnIndex("dm_name")));

            array.put(json);
        }
        // Returned in the same shape, with an empty "results" array when no animal is waiting.
        outterJson.put("results", array);
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }
}
