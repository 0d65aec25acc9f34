/*
 * Stores and reads transfer rows (table traslado) in the local SQLite database and queues local
 * edits through ClientSyncDAO for syncing. Every method opens the connection through
 * DatabaseManager, runs one statement or query, then closes it before returning. Inserts and
 * updates that pass addToQueue queue a record holding the table name, the local row id and the
 * command, and they do so only after the database is closed. Each row carries a local
 * traslado_sqlite_id and a server traslado_pg_id. The server id is 0 when the input lacks it,
 * until putPgId sets it. getTrasladoSQLiteId maps a server id back to the local one.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrasladoDAO {
	public static long postTraslado(JSONObject json, boolean addToQueue)
			throws JSONException {
		// Stays 0 only if the insert is never reached; executeInsert itself returns -1 when the
		// row cannot be inserted.
		long id = 0;
		String q = " INSERT INTO traslado (traslado_pg_id, created, fundo_origen_pg_id, fundo_destino_pg_id, descripcion, estado, guia, fecha_traslado) "
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		statement.clearBindings();

		// optInt and optString fall back to 0 and the empty string for missing keys. A JSON object
		// without traslado_pg_id is therefore stored as an unsynced row with server id 0.
		statement.bindLong(1, json.optInt("traslado_pg_id"));
		statement.bindString(2, json.optString("created"));
		statement.bindLong(3, json.optInt("fundo_origen_pg_id"));
		statement.bindLong(4, json.optInt("fundo_destino_pg_id"));
		statement.bindString(5, json.optString("descripcion"));
		statement.bindString(6, json.optString("estado"));
		statement.bindLong(7, json.optInt("guia"));
		statement.bindString(8, json.optString("fecha_traslado"));

		// The new local row id returned here is also the table_sqlite_id of the queue record
		// below. The queue can then find this exact row again.
		id = statement.executeInsert();
		statement.close();
		DatabaseManager.getInstance().closeDatabase();

		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", "traslado");
			jsonChangeQueue.put("table_sqlite_id", id);
			jsonChangeQueue.put("command", "INSERT");

			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
		return id;
	}

	public static void putTraslado(JSONObject json, boolean addToQueue)
			throws JSONException {
		String q = " UPDATE traslado "
				+ " SET fundo_destino_pg_id = ?, descripcion = ?, estado = ?, guia = ?, fecha_traslado = ? "
				+ " WHERE traslado_sqlite_id = ? ";
		// Both ids are read with getInt before the database is opened. A missing key throws
		// JSONException without leaving a connection open.
		int fundo_destino_pg_id = json.getInt("fundo_destino_pg_id");
		int traslado_sqlite_id = json.getInt("traslado_sqlite_id");
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		statement.clearBindings();

		// Only the destination, description, state, guide and date are changed; origin, created
		// and traslado_pg_id are left as they are.
		statement.bindLong(1, fundo_destino_pg_id);
		statement.bindString(2, json.optString("descripcion"));
		statement.bindString(3, json.optString("estado"));
		statement.bindLong(4, json.optInt("guia"));
		statement.bindString(5, json.optString("fecha_traslado"));
		statement.bindLong(6, traslado_sqlite_id);

		statement.executeUpdateDelete();
		statement.close();
		DatabaseManager.getInstance().closeDatabase();

		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", "traslado");
			jsonChangeQueue.put("table_sqlite_id",
					json.getInt("traslado_sqlite_id"));
			jsonChangeQueue.put("command", "UPDATE");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
	}

	public static JSONObject getTraslados(int fundo_pg_id) throws JSONException {
		JSONObject json = null;
		JSONObject outterJson = new JSONObject();
		JSONArray array = new JSONArray();

		// Counts only active animal rows per transfer. The LEFT JOIN keeps transfers with none,
		// and count over their NULL ids gives 0. The INNER JOINs drop any transfer whose origin or
		// destination has no fundo row. In the ordering each != test gives 0 or 1: for example, an
		// 'En Proceso' transfer with pg id 0 sorts as (0,0) and comes first. Next are in-process
		// transfers already synced, newest server id first, then all other states in the same
		// pattern. At most 30 rows are returned.
		String q = " SELECT t.traslado_sqlite_id, t.traslado_pg_id, t.fundo_destino_pg_id, t.created, f1.name f1_name, f2.name f2_name, t.descripcion, "
				+ " t.estado, count(tg2.traslado_ganado_sqlite_id) animales, t.guia, t.fecha_traslado "
				+ " FROM traslado t "
				+ " INNER JOIN fundo f1 ON f1.fundo_pg_id = t.fundo_origen_pg_id "
				+ " INNER JOIN fundo f2 ON f2.fundo_pg_id = t.fundo_destino_pg_id "
				+ " LEFT JOIN (SELECT tg.traslado_ganado_sqlite_id, tg.traslado_sqlite_id "
				+ "            FROM traslado_ganado tg "
				+ "            WHERE tg.isactive = 'Y') tg2 ON tg2.traslado_sqlite_id = t.traslado_sqlite_id "
				+ " WHERE t.fundo_origen_pg_id = ? "
				+ " AND t.estado != 'Anulado' "
				+ " GROUP BY t.traslado_sqlite_id "
				+ " ORDER BY t.estado != 'En Proceso', t.traslado_pg_id != 0, t.traslado_pg_id DESC "
				+ " LIMIT 30 ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(fundo_pg_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			json = new JSONObject();
			json.put("traslado_sqlite_id",
					c.getInt(c.getColumnIndex("traslado_sqlite_id")));
			json.put("traslado_pg_id",
					c.getInt(c.getColumnIndex("traslado_pg_id")));
			json.put("fundo_destino_pg_id",
					c.getInt(c.getColumnIndex("fundo_destino_pg_id")));
			json.put("created", c.getString(c.getColumnIndex("created")));
			json.put("f1_name", c.getString(c.getColumnIndex("f1_name")));
			json.put("f2_name", c.getString(c.getColumnIndex("f2_name")));
			json.put("descripcion",
					c.getString(c.getColumnIndex("descripcion")));
			json.put("estado", c.getString(c.getColumnIndex("estado")));
			json.put("animales", c.getInt(c.getColumnIndex("animales")));
			json.put("guia", c.getInt(c.getColumnIndex("guia")));
			json.put("fecha_traslado",
					c.getString(c.getColumnIndex("fecha_traslado")));
			array.put(json);
		}

		// An origin with no matching transfers still returns {"results": []}, never null.
		outterJson.put("results", array);
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return outterJson;
	}

	/**
	 * Writes the server id and created stamp onto an existing local row and deliberately queues
	 * nothing, since this records a sync result rather than a local edit. Missing keys become 0 or
	 * the empty string, so a missing traslado_sqlite_id matches no row.
	 */
	public static void putPgId(JSONObject json) {
		String q = " UPDATE traslado "
				+ " SET traslado_pg_id = ?, created = ? "
				+ " WHERE traslado_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		statement.clearBindings();

		statement.bindLong(1, json.optInt("traslado_pg_id"));
		statement.bindString(2, json.optString("created"));
		statement.bindLong(3, json.optInt("traslado_sqlite_id"));

		statement.executeUpdateDelete();
		statement.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds the outgoing payload for one transfer, adding the origin and destination fundo names.
	 * If the id matches nothing, or either fundo row is missing, the cursor is empty and an empty
	 * JSON object is returned.
	 */
	public static JSONObject getTrasladoToSync(int traslado_sqlite_id)
			throws JSONException {
		JSONObject json = new JSONObject();

		String q = " SELECT t.traslado_sqlite_id, t.traslado_pg_id, t.fundo_origen_pg_id, t.fundo_destino_pg_id, t.descripcion, t.estado, "
				+ " t.guia, t.fecha_traslado, fo.name origen, fd.name destino "
				+ " FROM traslado t "
				+ " INNER JOIN fundo fo ON fo.fundo_pg_id = t.fundo_origen_pg_id "
				+ " INNER JOIN fundo fd ON fd.fundo_pg_id = t.fundo_destino_pg_id "
				+ " WHERE t.traslado_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_sqlite_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			json.put("traslado_sqlite_id",
					c.getInt(c.getColumnIndex("traslado_sqlite_id")));
			json.put("traslado_pg_id",
					c.getInt(c.getColumnIndex("traslado_pg_id")));
			json.put("fundo_origen_pg_id",
					c.getInt(c.getColumnIndex("fundo_origen_pg_id")));
			json.put("fundo_destino_pg_id",
					c.getInt(c.getColumnIndex("fundo_destino_pg_id")));
			json.put("descripcion",
					c.getString(c.getColumnIndex("descripcion")));
			json.put("estado", c.getString(c.getColumnIndex("estado")));
			json.put("guia", c.getInt(c.getColumnIndex("guia")));
			json.put("fecha_traslado",
					c.getString(c.getColumnIndex("fecha_traslado")));
			json.put("origen", c.getString(c.getColumnIndex("origen")));
			json.put("destino", c.getString(c.getColumnIndex("destino")));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return json;
	}

	/**
	 * Returns 0 when no local row has this server id. If several do, the loop leaves the last one
	 * read.
	 */
	public static int getTrasladoSQLiteId(int traslado_pg_id)
			throws JSONException {

		int traslado_sqlite_id = 0;

		String q = " SELECT traslado_sqlite_id "
				+ " FROM traslado "
				+ " WHERE traslado_pg_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_pg_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			traslado_sqlite_id = c.getInt(c
					.getColumnIndex("traslado_sqlite_id"));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return traslado_sqlite_id;
	}

	/**
	 * Writes nothing locally. It only queues a record under the name completar_traslado with
	 * command not_found for the given local transfer id.
	 */
	public static void completarTraslado(int traslado_sqlite_id)
			throws JSONException {
		JSONObject jsonChangeQueue = new JSONObject();
		jsonChangeQueue.put("table_name", "completar_traslado");
		jsonChangeQueue.put("table_sqlite_id", traslado_sqlite_id);
		jsonChangeQueue.put("command", "not_found");
		ClientSyncDAO.postChangeQueue(jsonChangeQueue);
	}
}
