/*
 * Stores and reads post-calving revision rows in the local SQLite table revision_post_parto and
 * packs query results into org.json objects for callers. Writes are one-statement inserts or
 * updates that can also record an INSERT or UPDATE entry through ClientSyncDAO.postChangeQueue.
 * Sync helpers link the local sqlite id to the server pg id: getRevisionToSync builds the outgoing
 * record, and putPgId and getRevisionSQLiteId map ids back. Each method calls
 * DatabaseManager.getInstance().openDatabase() and later calls closeDatabase(), so these calls
 * must stay paired when a method is changed.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisionDAO {

	/**
	 * Inserts one revision and returns the new local row id; when addToQueue is true that id is
	 * also queued as an INSERT for sync.
	 */
	public static long postRevision(JSONObject revision, boolean addToQueue) throws JSONException {
		SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase().compileStatement(" INSERT INTO revision_post_parto (" +
						" revision_post_parto_pg_id, " +
						" isactive, " +
						" created, " +
						" fecha_revision, " +
						" estado, " +
						" fundo_pg_id, " +
						" ganado_sqlite_id, " +
						" tratamiento_sqlite_id, " +
						" descripcion" +
						" ) " +
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ");

		stmt.clearBindings();

		long id;
		try {
			// optInt gives 0 when the key is absent, so a row created locally stores pg id 0 until
			// putPgId writes the server id.
			stmt.bindLong(1, revision.optInt("revision_post_parto_pg_id"));
			// getString and getInt throw JSONException when these keys are missing; the finally
			// block still closes the statement and database, and no queue entry is made.
			stmt.bindString(2, revision.getString("isactive"));
			stmt.bindString(3, revision.getString("created"));
			stmt.bindString(4, revision.getString("fecha_revision"));
			stmt.bindString(5, revision.getString("estado"));
			stmt.bindLong(6, revision.getInt("fundo_pg_id"));
			stmt.bindLong(7, revision.getInt("ganado_sqlite_id"));
			// A missing treatment is stored as 0 and a missing description as an empty string, not
			// as NULL.
			stmt.bindLong(8, revision.optInt("tratamiento_sqlite_id"));
			stmt.bindString(9, revision.optString("descripcion"));

			// executeInsert returns the rowid of the inserted row, or -1 if the insert did not
			// happen, and that value is both queued and returned.
			id = stmt.executeInsert();
		} finally {
			stmt.close();

			// The database is released before ClientSyncDAO is called, so the queue write runs
			// after this statement has finished.
			DatabaseManager.getInstance().closeDatabase();
		}

		if (addToQueue) {
			JSONObject changeQueue = new JSONObject();
			changeQueue.put("table_name", "revision_post_parto");
			changeQueue.put("table_sqlite_id", id);
			changeQueue.put("command", "INSERT");
			ClientSyncDAO.postChangeQueue(changeQueue);
		}
		return id;
	}

	/**
	 * Changes only the isactive flag of the row named by revision_post_parto_sqlite_id; every
	 * other column is left alone.
	 */
	public static void putRevision(JSONObject revision, boolean addToQueue) throws JSONException {
		SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase().compileStatement(" UPDATE revision_post_parto " +
				" SET isactive = ? " +
				" WHERE revision_post_parto_sqlite_id = ? ");

		stmt.clearBindings();

		try {
			stmt.bindString(1, revision.getString("isactive"));
			// A missing revision_post_parto_sqlite_id throws before the update runs; an id that
			// matches no row updates nothing and gives no error.
			stmt.bindLong(2, revision.getInt("revision_post_parto_sqlite_id"));

			stmt.executeUpdateDelete();
		} finally {
			stmt.close();
			DatabaseManager.getInstance().closeDatabase();
		}

		// The queue entry reads the id from the JSON again, using the same value the WHERE clause
		// used.
		if (addToQueue) {
			JSONObject changeQueue = new JSONObject();
			changeQueue.put("table_name", "revision_post_parto");
			changeQueue.put("table_sqlite_id", revision.getInt("revision_post_parto_sqlite_id"));
			changeQueue.put("command", "UPDATE");
			ClientSyncDAO.postChangeQueue(changeQueue);
		}
	}
	
	/* METODOS / VISTAS */

	public static JSONObject getAllRevision(int fundo_pg_id, String dateFilterParam, String orderByFilterParam) throws JSONException {
    String dateFilter = "";
    // Switching on a null String throws NullPointerException; a value matched by no case leaves
    // dateFilter empty, so no date condition is added.
    switch (dateFilterParam) {
      case "Hoy":
	      dateFilter = " AND DATE(r.created) = DATE('now', 'localtime') ";
        break;
      case "Todos":
	      // Keeps only rows created in the last 60 days: a row created 59 days ago gives a date of
	      // tomorrow, which is after today, while one created 60 days ago gives today and is
	      // dropped.
	      dateFilter = " AND DATE(r.created, '+60 day') > DATE('now', 'localtime') ";
        break;
    }

    String orderByFilter = "";
    switch (orderByFilterParam) {
      case "Ingreso":
	      orderByFilter = " ORDER BY r.revision_post_parto_sqlite_id DESC ";
        break;
      case "DIIO":
	      // Sorts tags by number instead of by text, so "20" comes before "100"; with any other
	      // value no ORDER BY is added and row order is not defined.
	      orderByFilter = " ORDER BY CAST(d.diio AS INTEGER) ";
        break;
    }

		JSONObject outterResult = new JSONObject();
		JSONArray results = new JSONArray();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// rawQuery only takes String arguments, so the farm id is passed as text.
		String[] args = {Integer.toString(fundo_pg_id)};

		// The treatment and medication LEFT JOINs can give several rows for each revision; GROUP
		// BY revision id folds them back into one, and GROUP_CONCAT builds m_name as "name - dose
		// - dd/mm/yyyy" entries separated by ", ". A missing dose leaves an empty middle part.
		Cursor c = db.rawQuery(" SELECT r.revision_post_parto_sqlite_id, r.revision_post_parto_pg_id, r.created, r.fecha_revision, r.estado, " +
				" f.name f_name, d.diio, g.estado_reproductivo, g.estado_leche, " +
				" GROUP_CONCAT(m.name || ' - ' || CASE WHEN md.name IS NOT NULL THEN md.name ELSE '' END || ' - ' || STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)), ', ') m_name, t.tratamiento_sqlite_id, " +
				" r.descripcion, ds2.dm_name " +
				" FROM revision_post_parto r " +
				" INNER JOIN ganado g ON g.ganado_sqlite_id = r.ganado_sqlite_id " +
				" INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " + 
				" INNER JOIN fundo f ON f.fundo_pg_id = r.fundo_pg_id " +
				" LEFT JOIN tratamiento t ON t.tratamiento_sqlite_id = r.tratamiento_sqlite_id " +
				" LEFT JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
				" LEFT JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
				" LEFT JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
				" LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
				"            FROM desecho ds " +
				"            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
				"            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
				" WHERE r.fundo_pg_id = ? " +
				" AND r.isactive = 'Y' " + dateFilter + " " +
				" GROUP BY r.revision_post_parto_sqlite_id " + orderByFilter, args);

		// moveToFirst is false for an empty cursor, so no rows gives an empty "results" array
		// rather than an error.
		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			JSONObject jsonTemp = new JSONObject();
			jsonTemp.put("revision_post_parto_sqlite_id", c.getInt(c.getColumnIndex("revision_post_parto_sqlite_id")));
			jsonTemp.put("revision_post_parto_pg_id", c.getInt(c.getColumnIndex("revision_post_parto_pg_id")));
			jsonTemp.put("created", c.getString(c.getColumnIndex("created")));
			jsonTemp.put("fecha_revision", c.getString(c.getColumnIndex("fecha_revision")));
			jsonTemp.put("estado", c.getString(c.getColumnIndex("estado")));
			jsonTemp.put("f_name", c.getString(c.getColumnIndex("f_name")));
			jsonTemp.put("diio", c.getString(c.getColumnIndex("diio")));
			jsonTemp.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
			jsonTemp.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
			jsonTemp.put("m_name", c.getString(c.getColumnIndex("m_name")));
			jsonTemp.put("tratamiento_sqlite_id", c.getInt(c.getColumnIndex("tratamiento_sqlite_id")));
			jsonTemp.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
			jsonTemp.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
			results.put(jsonTemp);
		}
		// Callers read the list under the "results" key, not as a bare array.
		outterResult.put("results", results);

		c.close();
		DatabaseManager.getInstance().closeDatabase();
		
		return outterResult;
	}

	/**
	 * After a sync, stores the server id and the server's created value on the local row; all
	 * three keys are required, and a missing one throws before the update runs.
	 */
	public static void putPgId(JSONObject revision) throws JSONException {
		SQLiteStatement stmt = DatabaseManager.getInstance().openDatabase().compileStatement(" UPDATE revision_post_parto " +
				" SET revision_post_parto_pg_id = ?, created = ? " +
				" WHERE revision_post_parto_sqlite_id = ? ");

		stmt.clearBindings();

		try {
			stmt.bindLong(1, revision.getInt("revision_post_parto_pg_id"));
			stmt.bindString(2, revision.getString("created"));
			stmt.bindLong(3, revision.getInt("revision_post_parto_sqlite_id"));

			stmt.executeUpdateDelete();
		} finally {
			stmt.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Builds the record sent to the server, replacing local foreign keys with server ids:
	 * ganado_sqlite_id becomes ganado_pg_id and the treatment becomes tratamiento_pg_id.
	 */
	public static JSONObject getRevisionToSync(int revision_post_parto_sqlite_id) throws JSONException {
		JSONObject result = new JSONObject();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(revision_post_parto_sqlite_id)};

		// There is no isactive filter, so deactivated rows are still returned and their change
		// reaches the server. The INNER JOIN on ganado means a revision whose animal row is
		// missing returns nothing.
		Cursor c = db.rawQuery(" SELECT r.revision_post_parto_sqlite_id, r.revision_post_parto_pg_id, r.isactive, r.estado, r.fundo_pg_id, g.ganado_pg_id, " +
				" t.tratamiento_pg_id, r.descripcion, r.fecha_revision " +
				" FROM revision_post_parto r " +
				" INNER JOIN ganado g ON g.ganado_sqlite_id = r.ganado_sqlite_id " +
				" LEFT JOIN tratamiento t ON t.tratamiento_sqlite_id = r.tratamiento_sqlite_id " +
				" WHERE r.revision_post_parto_sqlite_id = ? ", args);

		// If no row matches, result stays an empty JSONObject; if several match, the last row's
		// values overwrite the earlier ones.
		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			result.put("revision_post_parto_sqlite_id", c.getInt(c.getColumnIndex("revision_post_parto_sqlite_id")));
			result.put("revision_post_parto_pg_id", c.getInt(c.getColumnIndex("revision_post_parto_pg_id")));
			result.put("isactive", c.getString(c.getColumnIndex("isactive")));
			result.put("estado", c.getString(c.getColumnIndex("estado")));
			result.put("fundo_pg_id", c.getInt(c.getColumnIndex("fundo_pg_id")));
			result.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
			result.put("tratamiento_pg_id", c.getInt(c.getColumnIndex("tratamiento_pg_id")));
			result.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
			result.put("fecha_revision", c.getString(c.getColumnIndex("fecha_revision")));
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return result;
	}

	/**
	 * Maps a server pg id to the local sqlite id, returning 0 when no local row carries that pg
	 * id.
	 */
	public static int getRevisionSQLiteId(int revision_post_parto_pg_id) throws JSONException {
		int revision_post_parto_sqlite_id = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(revision_post_parto_pg_id)};

		Cursor c = db.rawQuery(" SELECT revision_post_parto_sqlite_id " +
				" FROM revision_post_parto " +
				" WHERE revision_post_parto_pg_id = ? ", args);

		// If several local rows share the pg id, the last one the cursor returns wins.
		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			revision_post_parto_sqlite_id = c.getInt(c.getColumnIndex("revision_post_parto_sqlite_id"));
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return revision_post_parto_sqlite_id;
	}

	/**
	 * Overload that lists one animal's active revisions, with no farm filter, no date filter and
	 * no ordering.
	 */
	public static JSONObject getAllRevision(int ganado_sqlite_id) throws JSONException {
		JSONObject outterResult = new JSONObject();
		JSONArray results = new JSONArray();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(ganado_sqlite_id)};

		// The "created" key holds fecha_revision through the column alias, not the row's insert
		// timestamp.
		Cursor c = db.rawQuery(" SELECT r.revision_post_parto_sqlite_id, r.revision_post_parto_pg_id, r.fecha_revision created, " +
				" r.descripcion, r.estado " +
				" FROM revision_post_parto r " +
				" WHERE r.ganado_sqlite_id = ? " +
				" AND r.isactive = 'Y' ", args);

		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			JSONObject jsonTemp = new JSONObject();
			jsonTemp.put("revision_post_parto_sqlite_id", c.getInt(c.getColumnIndex("revision_post_parto_sqlite_id")));
			jsonTemp.put("revision_post_parto_pg_id", c.getInt(c.getColumnIndex("revision_post_parto_pg_id")));
			jsonTemp.put("created", c.getString(c.getColumnIndex("created")));
			jsonTemp.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
			jsonTemp.put("estado", c.getString(c.getColumnIndex("estado")));
			results.put(jsonTemp);
		}
		outterResult.put("results", results);

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return outterResult;
	}

	/**
	 * Returns true when the animal has at least one active revision whose created timestamp falls
	 * on today's local date; fecha_revision is not checked.
	 */
	public static boolean tieneRevisionHoy(int ganado_sqlite_id) throws JSONException {
		boolean result = false;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(ganado_sqlite_id)};

		// Any matching row is enough; the loop below only sets result to true and never counts
		// rows.
		Cursor c = db.rawQuery(" SELECT revision_post_parto_sqlite_id " +
				" FROM revision_post_parto " +
				" WHERE ganado_sqlite_id = ? " +
				" AND isactive = 'Y' " +
				" AND DATE(created) = DATE('now', 'localtime') ", args);

		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			result = true;
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return result;
	}

	/**
	 * Returns the newest active revision made after the animal's latest active calving, or its
	 * newest active revision of any date if it has no active calving; if none qualifies the object
	 * stays empty.
	 */
	public static JSONObject getUltimaRevision(int ganado_sqlite_id) throws JSONException {
		JSONObject revision = new JSONObject();
		String[] args = {Integer.toString(ganado_sqlite_id)};

		// Medication names come only from treatments whose estado is not 'Anulado' and only from
		// active tratamiento_medicamento rows. A treatment with no such row yields no t2 row, so
		// medicamentos is NULL.
		Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(" SELECT rpp.fecha_revision, rpp.estado, " +
        " JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(rpp.fecha_revision)) dias_revision, " +
        " rpp.descripcion, " +
        " t2.medicamentos " +
      " FROM revision_post_parto rpp " +
      " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
      "            FROM parto p " +
      "            WHERE p.isactive = 'Y' " +
      "            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = rpp.ganado_sqlite_id " +
      " LEFT JOIN (SELECT t.tratamiento_sqlite_id, GROUP_CONCAT(m.name, ', ') medicamentos " +
      "            FROM tratamiento t " +
      "            LEFT JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
      "            LEFT JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
      "            WHERE t.estado != 'Anulado' " +
      "            AND tm.isactive = 'Y' " +
      "            GROUP BY t.tratamiento_sqlite_id) t2 ON t2.tratamiento_sqlite_id = rpp.tratamiento_sqlite_id " +
      " WHERE rpp.ganado_sqlite_id = ? " +
      " AND rpp.isactive = 'Y' " + 
      " AND (DATETIME(rpp.fecha_revision) > DATETIME(p2.fecha_parto) OR p2.fecha_parto IS NULL) " + 
      " ORDER BY DATETIME(rpp.fecha_revision) DESC LIMIT 1", args);

		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			revision.put("fecha_revision", c.getString(c.getColumnIndex("fecha_revision")));
			revision.put("estado", c.getString(c.getColumnIndex("estado")));
			// dias_revision is a difference of Julian days cut to an int: a revision dated three
			// days ago gives 3.0, stored as 3.
			revision.put("dias_revision", c.getInt(c.getColumnIndex("dias_revision")));
			revision.put("descripcion", c.getString(c.getColumnIndex("descripcion")));
			revision.put("medicamentos", c.getString(c.getColumnIndex("medicamentos")));
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return revision;
	}

	/**
	 * Lists the animals on a farm that still need a post-calving revision. An animal is listed
	 * when it has no usable latest revision, when that revision is not 'Normal', or when it is
	 * dated before the current calving or scan.
	 */
	public static JSONObject getCandidatosFaltantes(int fundo_pg_id, boolean listas) throws JSONException {
		// listas: calved 21 or more days ago; otherwise fewer than 21 days
		String operador = " < ";
		// The operator only affects the 'Parida' branch, so animals in 'Abortando' or 'Pérdida
		// Preñez' are returned whether listas is true or false. For example, a cow that calved 21
		// days ago appears only when listas is true.
		if (listas) {
			operador = " >= ";
		}

		JSONObject outterResult = new JSONObject();
		JSONArray results = new JSONArray();

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(fundo_pg_id)};

		// r6 is each animal's latest active revision: the newest fecha_revision, with ties broken
		// by the highest sqlite id. e6 is the latest active ecografia, picked the same way by
		// created. The estado column shows r6.estado only when that revision is on or after the
		// latest calving (Parida) or the latest ecografia (the abortion states); otherwise it is
		// ''.
		Cursor c = db.rawQuery(" SELECT  g.ganado_sqlite_id, " +
        "  d.diio, " +
        "  g.estado_reproductivo, " +
        "  g.estado_leche, " +
        "  JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) dias_parida, " +
        "  CASE WHEN ((g.estado_reproductivo = 'Parida' AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto)) " +
        "             OR (g.estado_reproductivo IN ('Abortando', 'Pérdida Preñez') AND DATE(r6.fecha_revision) >= DATE(e6.created))) THEN r6.estado ELSE '' END estado, " +
        "  ds2.dm_name " +
        " FROM ganado g " +
        " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id " +
        " LEFT JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
        "            FROM parto p " +
        "            WHERE p.isactive = 'Y' " +
        "            GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = g.ganado_sqlite_id " +
        " LEFT JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado " +
        "            FROM revision_post_parto r5 " +
        "            INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id " +
        "                        FROM revision_post_parto r3 " +
        "                        INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision " +
        "                                    FROM revision_post_parto r " +
        "                                    WHERE r.isactive = 'Y' " +
        "                                    GROUP BY r.ganado_sqlite_id) r2 ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) " +
        "                        WHERE r3.isactive = 'Y' " +
        "                        GROUP BY r3.ganado_sqlite_id) r4 ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id " +
        "            ) r6 ON r6.ganado_sqlite_id = g.ganado_sqlite_id " +
        " LEFT JOIN (SELECT e5.ecografia_sqlite_id, e5.ganado_sqlite_id, e5.created " +
        "            FROM ecografia e5 " +
        "            INNER JOIN (SELECT MAX(e.ecografia_sqlite_id) ecografia_sqlite_id " +
        "                        FROM ecografia e " +
        "                        INNER JOIN (SELECT e2.ganado_sqlite_id, MAX(DATETIME(e2.created)) created " +
        "                                    FROM ecografia e2 " +
        "                                    WHERE e2.isactive = 'Y' " +
        "                                    GROUP BY e2.ganado_sqlite_id) e3 ON (e3.ganado_sqlite_id = e.ganado_sqlite_id AND DATETIME(e3.created) = DATETIME(e.created)) " +
        "                        WHERE e.isactive = 'Y' " +
        "                        GROUP BY e.ganado_sqlite_id) e4 ON e4.ecografia_sqlite_id = e5.ecografia_sqlite_id " +
        "            ) e6 ON e6.ganado_sqlite_id = g.ganado_sqlite_id " +
        " LEFT JOIN (SELECT ds.ganado_sqlite_id, dm.name dm_name " +
        "            FROM desecho ds " +
        "            INNER JOIN desecho_motivo dm ON dm.desecho_motivo_sqlite_id = ds.desecho_motivo_sqlite_id " +
        "            WHERE ds.isactive = 'Y') ds2 ON ds2.ganado_sqlite_id = g.ganado_sqlite_id " +
        " WHERE g.fundo_pg_id = ? " +
        " AND g.isactive = 'Y' " + 
        " AND ((g.estado_reproductivo = 'Parida' AND (JULIANDAY(DATE('now', 'localtime')) - JULIANDAY(DATE(p2.fecha_parto)) "+ operador +"21) AND (DATETIME(r6.fecha_revision) < DATETIME(p2.fecha_parto) OR r6.estado != 'Normal' OR r6.fecha_revision IS NULL)) " +
        " OR (g.estado_reproductivo IN ('Abortando', 'Pérdida Preñez') AND (DATE(r6.fecha_revision) < DATE(e6.created) OR r6.estado != 'Normal' OR r6.fecha_revision IS NULL))) " +
        " ORDER BY dias_parida DESC ", args);

		// A 'Parida' row with no active calving has no dias_parida; SQLite treats NULL as
		// smallest, so these rows would come last in the DESC sort above.
		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			JSONObject jsonTemp = new JSONObject();
			jsonTemp.put("ganado_sqlite_id", c.getInt(c.getColumnIndex("ganado_sqlite_id")));
			jsonTemp.put("diio", c.getString(c.getColumnIndex("diio")));
			jsonTemp.put("estado_reproductivo", c.getString(c.getColumnIndex("estado_reproductivo")));
			jsonTemp.put("estado_leche", c.getString(c.getColumnIndex("estado_leche")));
			jsonTemp.put("dias_parida", c.getInt(c.getColumnIndex("dias_parida")));
			jsonTemp.put("estado", c.getString(c.getColumnIndex("estado")));
			jsonTemp.put("dm_name", c.getString(c.getColumnIndex("dm_name")));
			results.put(jsonTemp);
		}
		outterResult.put("results", results);

		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return outterResult;
	}

	/**
	 * Returns true only when the animal is 'Parida' and its latest active revision is dated on or
	 * after the day of its latest active calving with estado 'Normal'.
	 */
	public static boolean checkIfParidaNormal(int ganado_sqlite_id) throws JSONException {
		boolean result = false;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = {Integer.toString(ganado_sqlite_id)};

		// Both joins are INNER, so an animal with no active calving or no active revision yields
		// no row and the method returns false. g.isactive is not checked here.
		Cursor c = db.rawQuery(" SELECT g.ganado_sqlite_id " +
				" FROM ganado g " +
				" INNER JOIN (SELECT p.ganado_sqlite_id, MAX(DATETIME(p.fecha_parto)) fecha_parto " +
				"             FROM parto p " +
				"             WHERE p.isactive = 'Y' " +
				"             GROUP BY p.ganado_sqlite_id) p2 ON p2.ganado_sqlite_id = g.ganado_sqlite_id " +
				" INNER JOIN (SELECT r5.revision_post_parto_sqlite_id, r5.ganado_sqlite_id, r5.fecha_revision, r5.estado " +
				"             FROM revision_post_parto r5 " +
				"             INNER JOIN (SELECT MAX(r3.revision_post_parto_sqlite_id) revision_post_parto_sqlite_id " +
				"                         FROM revision_post_parto r3 " +
				"                         INNER JOIN (SELECT r.ganado_sqlite_id, MAX(DATETIME(r.fecha_revision)) fecha_revision " +
				"                                     FROM revision_post_parto r " +
				"                                     WHERE r.isactive = 'Y' " +
				"                                     GROUP BY r.ganado_sqlite_id) r2 ON (r2.ganado_sqlite_id = r3.ganado_sqlite_id AND DATETIME(r2.fecha_revision) = DATETIME(r3.fecha_revision)) " +
				"                         WHERE r3.isactive = 'Y' " +
				"                         GROUP BY r3.ganado_sqlite_id) r4 ON r4.revision_post_parto_sqlite_id = r5.revision_post_parto_sqlite_id " +
				"             ) r6 ON r6.ganado_sqlite_id = g.ganado_sqlite_id " +
				" WHERE g.ganado_sqlite_id = ? " +
				" AND g.estado_reproductivo = 'Parida' " +
				" AND DATE(r6.fecha_revision) >= DATE(p2.fecha_parto) AND r6.estado = 'Normal' ", args);

		// One matching row is enough to set result to true; with an empty cursor the loop body
		// never runs.
		for (boolean hayRegistros = c.moveToFirst(); hayRegistros; hayRegistros = c.moveToNext()) {
			result = true;
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		return result;
	}
}
