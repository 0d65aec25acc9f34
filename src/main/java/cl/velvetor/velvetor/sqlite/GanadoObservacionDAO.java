/*
 * Keeps rows of the local SQLite table ganado_observacion, each tied to a ganado row through
 * ganado_sqlite_id, and tracks two ids per row: the local ganado_observacion_sqlite_id and the
 * remote ganado_observacion_pg_id. Inserts and isactive changes may add an entry to the change
 * queue through ClientSyncDAO. getGanadoObservacionToSync builds the payload for such an entry,
 * and putPgId writes the remote id back. Each method pairs a DatabaseManager openDatabase call
 * with closeDatabase.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanadoObservacionDAO {

	public static final String TABLE_NAME = "ganado_observacion";

	/**
	 * Inserts one row and returns its local id from executeInsert. getString and getInt throw
	 * JSONException when a required key is missing, while an absent ganado_observacion_pg_id is
	 * bound as 0 through optInt.
	 */
	public static long postGanadoObservacion(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " INSERT INTO " + TABLE_NAME + " (ganado_observacion_pg_id, isactive, created, fecha_observacion, observacion, ganado_sqlite_id) "
							+ " VALUES (?, ?, ?, ?, ?, ?) ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		long id;
		try {
			statement.bindLong(1, json.optInt("ganado_observacion_pg_id"));
			statement.bindString(2, json.getString("isactive"));
			statement.bindString(3, json.getString("created"));
			statement.bindString(4, json.getString("fecha_observacion"));
			statement.bindString(5, json.getString("observacion"));
			statement.bindLong(6, json.getInt("ganado_sqlite_id"));
			id = statement.executeInsert();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		// Queues an INSERT keyed by the new row id; for example, row 42 gives table_name
		// ganado_observacion, table_sqlite_id 42, command INSERT.
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", TABLE_NAME);
			jsonChangeQueue.put("table_sqlite_id", id);
			jsonChangeQueue.put("command", "INSERT");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
		return id;
	}

	/**
	 * Changes only isactive of the row named by ganado_observacion_sqlite_id and ignores other
	 * fields in the JSON. The queued UPDATE entry reuses that id.
	 */
	public static void putGanadoObservacion(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET isactive = ? "
							+ " WHERE ganado_observacion_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindString(1, json.getString("isactive"));
			statement.bindLong(2, json.getInt("ganado_observacion_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", TABLE_NAME);
			jsonChangeQueue.put("table_sqlite_id", json.getInt("ganado_observacion_sqlite_id"));
			jsonChangeQueue.put("command", "UPDATE");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
	}

	/**
	 * Stores the remote id and created value on the local row, replacing the 0 bound at insert
	 * when no pg id was given. Nothing is queued.
	 */
	public static void putPgId(JSONObject json) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET ganado_observacion_pg_id = ?, created = ? "
							+ " WHERE ganado_observacion_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindLong(1, json.getInt("ganado_observacion_pg_id"));
			statement.bindString(2, json.getString("created"));
			statement.bindLong(3, json.getInt("ganado_observacion_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Builds the sync payload for one local row, putting the parent's ganado_pg_id from the inner
	 * join in place of ganado_sqlite_id. No match, or no linked ganado row, yields an empty
	 * JSONObject, and extra rows would overwrite the same keys.
	 */
	public static JSONObject getGanadoObservacionToSync(int ganado_observacion_sqlite_id) throws JSONException {
		JSONObject json = new JSONObject();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(ganado_observacion_sqlite_id) };
		String query = " SELECT go.ganado_observacion_sqlite_id, go.ganado_observacion_pg_id, go.isactive, "
							+ " go.fecha_observacion, go.observacion, g.ganado_pg_id "
							+ " FROM " + TABLE_NAME + " go "
							+ " INNER JOIN ganado g ON g.ganado_sqlite_id = go.ganado_sqlite_id"
							+ " WHERE go.ganado_observacion_sqlite_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json.put("ganado_observacion_sqlite_id", c.getInt(c.getColumnIndex("ganado_observacion_sqlite_id")));
			json.put("ganado_observacion_pg_id", c.getInt(c.getColumnIndex("ganado_observacion_pg_id")));
			json.put("isactive", c.getString(c.getColumnIndex("isactive")));
			json.put("fecha_observacion", c.getString(c.getColumnIndex("fecha_observacion")));
			json.put("observacion", c.getString(c.getColumnIndex("observacion")));
			json.put("ganado_pg_id", c.getInt(c.getColumnIndex("ganado_pg_id")));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return json;
	}

	/**
	 * Maps a remote id to the local id and returns 0 when nothing matches. With several matches,
	 * the last row read is kept.
	 */
	public static int getGanadoObservacionSQLiteId(int ganado_observacion_pg_id) throws JSONException {
		int ganado_observacion_sqlite_id = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(ganado_observacion_pg_id) };
		String query = " SELECT ganado_observacion_sqlite_id "
							+ " FROM " + TABLE_NAME
							+ " WHERE ganado_observacion_pg_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			ganado_observacion_sqlite_id = c.getInt(c.getColumnIndex("ganado_observacion_sqlite_id"));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return ganado_observacion_sqlite_id;
	}

	public static JSONObject getAllGanadoObservacion(int ganado_sqlite_id) throws JSONException {
		JSONObject outterJson = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject json;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(ganado_sqlite_id) };
		String query = " SELECT go.ganado_observacion_sqlite_id, go.ganado_observacion_pg_id, "
							+ " go.fecha_observacion, go.observacion "
							+ " FROM " + TABLE_NAME + " go "
							+ " WHERE go.ganado_sqlite_id = ? "
							+ " AND go.isactive = 'Y' "
							+ " ORDER BY DATE(go.fecha_observacion) DESC, go.ganado_observacion_sqlite_id DESC ";
		// Reads only active rows of the given ganado row, newest DATE(fecha_observacion) first,
		// with ties broken by the higher local id; for example, ids 5 and 7 on one date come back
		// as 7, 5. The list is wrapped as results and is empty when none match.
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json = new JSONObject();
			json.put("ganado_observacion_sqlite_id", c.getInt(c.getColumnIndex("ganado_observacion_sqlite_id")));
			json.put("ganado_observacion_pg_id", c.getInt(c.getColumnIndex("ganado_observacion_pg_id")));
			json.put("fecha_observacion", c.getString(c.getColumnIndex("fecha_observacion")));
			json.put("observacion", c.getString(c.getColumnIndex("observacion")));
			array.put(json);
			hayReg = c.moveToNext();
		}
		outterJson.put("results", array);
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return outterJson;
	}

}
