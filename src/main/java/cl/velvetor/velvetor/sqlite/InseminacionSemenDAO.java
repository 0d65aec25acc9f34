/*
 * Keeps the rows of the local SQLite table inseminacion_semen, giving each a name, an isactive
 * flag, a local inseminacion_semen_sqlite_id and a remote inseminacion_semen_pg_id. Writes can
 * record changes in the queue kept by ClientSyncDAO, getInseminacionSemenToSync reads a row for
 * sending, and putPgId saves the remote id afterwards. getAllSemen and
 * getInseminacionSemenSQLiteId serve lookups. Every method obtains the database from
 * DatabaseManager and releases it before returning normally.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InseminacionSemenDAO {

	/**
	 * Private, so only this class uses it; it names the table in each query and in each queued
	 * change.
	 */
	private static final String TABLE_NAME = "inseminacion_semen";

	/**
	 * Adds a row and returns the local id from executeInsert. Without isactive or name the JSON
	 * getters throw before the insert, while inseminacion_semen_pg_id falls back to 0 through
	 * optInt; for example, a JSON with only isactive Y and a name stores pg id 0.
	 */
	public static long postInseminacionSemen(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " INSERT INTO " + TABLE_NAME + " (inseminacion_semen_pg_id, isactive, name) "
							+ " VALUES (?, ?, ?) ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		long id;
		try {
			statement.bindLong(1, json.optInt("inseminacion_semen_pg_id"));
			statement.bindString(2, json.getString("isactive"));
			statement.bindString(3, json.getString("name"));
			id = statement.executeInsert();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		// Reached only when the try block completed, so a thrown bind or insert queues nothing.
		// The entry carries the id returned above and the command INSERT.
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
	 * Updates isactive only, for the row whose local id is in the JSON, and leaves the stored name
	 * unchanged. The queued UPDATE uses the same local id.
	 */
	public static void putInseminacionSemen(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET isactive = ? "
							+ " WHERE inseminacion_semen_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindString(1, json.getString("isactive"));
			statement.bindLong(2, json.getInt("inseminacion_semen_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", TABLE_NAME);
			jsonChangeQueue.put("table_sqlite_id", json.getInt("inseminacion_semen_sqlite_id"));
			jsonChangeQueue.put("command", "UPDATE");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
	}

	/**
	 * Looks up the local id of the row holding a remote id, giving 0 when none does and the last
	 * match when several do.
	 */
	public static int getInseminacionSemenSQLiteId(int inseminacion_semen_pg_id) throws JSONException {
		int inseminacion_semen_sqlite_id = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(inseminacion_semen_pg_id) };
		String query = " SELECT inseminacion_semen_sqlite_id "
							+ " FROM " + TABLE_NAME
							+ " WHERE inseminacion_semen_pg_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			inseminacion_semen_sqlite_id = c.getInt(c.getColumnIndex("inseminacion_semen_sqlite_id"));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return inseminacion_semen_sqlite_id;
	}

	/**
	 * Returns active rows ordered by name under results, each with its local id and name. When no
	 * row is active, the results array is empty.
	 */
	public static JSONObject getAllSemen() throws JSONException {
		JSONObject outterJson = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject json;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query = " SELECT inseminacion_semen_sqlite_id, name "
							+ " FROM " + TABLE_NAME
							+ " WHERE isactive = 'Y'"
							+ " ORDER BY name ";
		Cursor c = db.rawQuery(query, null);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json = new JSONObject();
			json.put("inseminacion_semen_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_semen_sqlite_id")));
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
	 * Reads one row by local id with all columns for syncing, and returns an empty JSONObject when
	 * the id is unknown.
	 */
	public static JSONObject getInseminacionSemenToSync(int inseminacion_semen_sqlite_id) throws JSONException {
		JSONObject json = new JSONObject();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(inseminacion_semen_sqlite_id) };
		String query = " SELECT inseminacion_semen_sqlite_id, inseminacion_semen_pg_id, isactive, name "
							+ " FROM " + TABLE_NAME
							+ " WHERE inseminacion_semen_sqlite_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json.put("inseminacion_semen_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_semen_sqlite_id")));
			json.put("inseminacion_semen_pg_id", c.getInt(c.getColumnIndex("inseminacion_semen_pg_id")));
			json.put("isactive", c.getString(c.getColumnIndex("isactive")));
			json.put("name", c.getString(c.getColumnIndex("name")));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return json;
	}

	/**
	 * Sets the remote id on the row named by its local id and adds no queue entry.
	 */
	public static void putPgId(JSONObject json) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET inseminacion_semen_pg_id = ? "
							+ " WHERE inseminacion_semen_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindLong(1, json.getInt("inseminacion_semen_pg_id"));
			statement.bindLong(2, json.getInt("inseminacion_semen_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

}
