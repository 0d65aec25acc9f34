/*
 * Stores the animals assigned to a transfer (table traslado_ganado) in the local SQLite database
 * and queues local inserts and updates through ClientSyncDAO. Each row links a local ganado id to
 * a local traslado id and carries a mangada number, an isactive flag and a server id. Rows are
 * never deleted here. Reads that list, check or number animals count only rows with isactive =
 * 'Y', so setting another value through putTrasladoGanado hides a row from them.
 * getTrasladoGanadoToSync swaps the local links for the server ids of the animal and the transfer.
 * Every method opens and closes the DatabaseManager connection itself.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrasladoGanadoDAO {
	public static long postTrasladoGanado(JSONObject json, boolean addToQueue)
			throws JSONException {
		long id = 0;
		String q = " INSERT INTO traslado_ganado (traslado_ganado_pg_id, isactive, mangada, ganado_sqlite_id, traslado_sqlite_id) "
				+ " VALUES (?, ?, ?, ?, ?) ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		// The required fields are read with getString/getInt after the database is already open.
		// The finally block closes the statement and the connection even when one is missing and
		// JSONException is thrown.
		try {
			statement.clearBindings();

			statement.bindLong(1, json.optInt("traslado_ganado_pg_id"));
			statement.bindString(2, json.getString("isactive"));
			statement.bindLong(3, json.getInt("mangada"));
			statement.bindLong(4, json.getInt("ganado_sqlite_id"));
			statement.bindLong(5, json.getInt("traslado_sqlite_id"));

			id = statement.executeInsert();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", "traslado_ganado");
			jsonChangeQueue.put("table_sqlite_id", id);
			jsonChangeQueue.put("command", "INSERT");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
		return id;
	}

	/**
	 * order_by chooses the sort: "DIIO" sorts by tag number and "Ingreso" puts the newest entries
	 * first. Any other string adds no ORDER BY, leaving the order to SQLite. A null order_by makes
	 * the string switch throw NullPointerException.
	 */
	public static JSONObject getTrasladoGanado(int traslado_sqlite_id, String order_by) throws JSONException {
		JSONObject json = null;
		JSONObject outterJson = new JSONObject();
		JSONArray array = new JSONArray();
		String ord = "";
		switch (order_by) {
		case "DIIO":
			// The cast sorts tags as numbers, so "9" comes before "10", where plain text order
			// would put "10" first.
			ord = " ORDER BY CAST(d.diio AS INTEGER) ";
			break;
		case "Ingreso":
			ord = " ORDER BY tg.traslado_ganado_sqlite_id DESC ";
			break;
		}
		
		// The INNER JOINs leave out any row whose animal or its diio record is missing. Only
		// active rows are listed.
		String q = " SELECT tg.traslado_ganado_sqlite_id, tg.isactive, tg.ganado_sqlite_id, tg.mangada, d.diio "
				+ " FROM traslado_ganado tg "
				+ " INNER JOIN ganado g ON g.ganado_sqlite_id = tg.ganado_sqlite_id "
				+ " INNER JOIN diio d ON d.diio_sqlite_id = g.diio_sqlite_id "
				+ " WHERE tg.traslado_sqlite_id = ? "
				+ " AND tg.isactive = 'Y' " + ord;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_sqlite_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			json = new JSONObject();
			json.put("traslado_ganado_sqlite_id",
					c.getInt(c.getColumnIndex("traslado_ganado_sqlite_id")));
			json.put("isactive", c.getString(c.getColumnIndex("isactive")));
			json.put("ganado_sqlite_id",
					c.getInt(c.getColumnIndex("ganado_sqlite_id")));
			json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
			json.put("diio", c.getString(c.getColumnIndex("diio")));
			array.put(json);
		}

		outterJson.put("results", array);
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return outterJson;
	}

	/**
	 * Records the server id for a local row without queuing anything. A missing
	 * traslado_ganado_sqlite_id becomes 0 and updates no row.
	 */
	public static void putPgId(JSONObject json) {
		String q = " UPDATE traslado_ganado "
				+ " SET traslado_ganado_pg_id = ? "
				+ " WHERE traslado_ganado_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		statement.clearBindings();

		statement.bindLong(1, json.optInt("traslado_ganado_pg_id"));
		statement.bindLong(2, json.optInt("traslado_ganado_sqlite_id"));

		statement.executeUpdateDelete();
		statement.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds the outgoing payload with server ids (ganado_pg_id, traslado_pg_id) in place of the
	 * local links. A parent transfer still unsynced sends traslado_pg_id 0. If the row or either
	 * join target is absent, an empty object is returned.
	 */
	public static JSONObject getTrasladoGanadoToSync(
			int traslado_ganado_sqlite_id) throws JSONException {
		JSONObject json = new JSONObject();

		String q = " SELECT tg.traslado_ganado_sqlite_id, tg.traslado_ganado_pg_id, tg.isactive, tg.mangada, g.ganado_pg_id, t.traslado_pg_id "
				+ " FROM traslado_ganado tg "
				+ " INNER JOIN ganado g ON g.ganado_sqlite_id = tg.ganado_sqlite_id "
				+ " INNER JOIN traslado t ON t.traslado_sqlite_id = tg.traslado_sqlite_id "
				+ " WHERE tg.traslado_ganado_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_ganado_sqlite_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			json.put("traslado_ganado_sqlite_id",
					c.getInt(c.getColumnIndex("traslado_ganado_sqlite_id")));
			json.put("traslado_ganado_pg_id",
					c.getInt(c.getColumnIndex("traslado_ganado_pg_id")));
			json.put("isactive", c.getString(c.getColumnIndex("isactive")));
			json.put("mangada", c.getInt(c.getColumnIndex("mangada")));
			json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
			json.put("traslado_pg_id",
					c.getInt(c.getColumnIndex("traslado_pg_id")));
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return json;
	}

	/**
	 * True when the animal already has an active row in this transfer. Inactive rows do not count,
	 * so an animal can be added again after being deactivated.
	 */
	public static boolean existsGanado(int ganado_sqlite_id,
			int traslado_sqlite_id) throws JSONException {
		boolean exists = false;

		String q = " SELECT tg.ganado_sqlite_id "
				+ " FROM traslado_ganado tg "
				+ " WHERE tg.ganado_sqlite_id = ? "
				+ " AND tg.traslado_sqlite_id = ? "
				+ " AND tg.isactive = 'Y' ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(ganado_sqlite_id),
				Integer.toString(traslado_sqlite_id) };
		Cursor c = db.rawQuery(q, args);

		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			exists = true;
		}

		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return exists;
	}

	/**
	 * Only the isactive flag is updated. Both keys are required, and the finally block releases
	 * the connection if either is missing.
	 */
	public static void putTrasladoGanado(JSONObject json, boolean addToQueue) throws JSONException {
		String q = " UPDATE traslado_ganado "
				+ " SET isactive = ? "
				+ " WHERE traslado_ganado_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(q);
		try {
			statement.clearBindings();

			statement.bindString(1, json.getString("isactive"));
			statement.bindLong(2, json.getInt("traslado_ganado_sqlite_id"));

			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", "traslado_ganado");
			jsonChangeQueue.put("table_sqlite_id", json.getInt("traslado_ganado_sqlite_id"));
			jsonChangeQueue.put("command", "UPDATE");
			
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
	}

	/**
	 * Returns 0 when no row has this server id; with duplicates the last row read wins.
	 */
	public static int getTrasladoGanadoSQLiteId(int traslado_ganado_pg_id) throws JSONException {
		int traslado_ganado_sqlite_id = 0;
		
		String q = " SELECT traslado_ganado_sqlite_id " +
				" FROM traslado_ganado " +
				" WHERE traslado_ganado_pg_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_ganado_pg_id) };
		Cursor c = db.rawQuery(q, args);
		
		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()){	
			traslado_ganado_sqlite_id = c.getInt(c.getColumnIndex("traslado_ganado_sqlite_id"));
		}
		
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return traslado_ganado_sqlite_id;
	}
	
	/**
	 * MAX without GROUP BY always returns one row, even when no active animals match. In that case
	 * the value read is NULL rather than a number, so the initial 0 is not what the loop leaves in
	 * place.
	 */
	public static int getMaxMangada (int traslado_sqlite_id) throws JSONException {
		int max_mangada = 0;
		
		String q = " SELECT MAX(mangada) mangada "
				+ " FROM traslado_ganado "
				+ " WHERE traslado_sqlite_id = ? "
				+ " AND isactive = 'Y' ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(traslado_sqlite_id) };
		Cursor c = db.rawQuery(q, args);
		
		for (boolean hayReg = c.moveToFirst(); hayReg; hayReg = c.moveToNext()) {
			max_mangada = c.getInt(c.getColumnIndex("mangada"));
		}
		
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return max_mangada;
	}
}
