/*
 * Keeps the rows of the local SQLite table inseminacion_inseminador, each holding a name, an
 * isactive flag, a local inseminacion_inseminador_sqlite_id and a remote
 * inseminacion_inseminador_pg_id. Inserts and isactive changes can add entries to the change queue
 * through ClientSyncDAO. getInseminacionInseminadorToSync reads a row back for sending, and
 * putPgId stores the remote id once known. Every method opens the database through DatabaseManager
 * and closes it before returning normally.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InseminacionInseminadorDAO {

	/**
	 * Public, and written as table_name into every queued change from this class.
	 */
	public static final String TABLE_NAME = "inseminacion_inseminador";

	/**
	 * Inserts a row and returns its local id. name and isactive are required, so a missing key
	 * throws JSONException before anything is written, while a missing remote id is bound as 0 via
	 * optInt.
	 */
	public static long postInseminacionInseminador(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " INSERT INTO " + TABLE_NAME + " (inseminacion_inseminador_pg_id, isactive, name) "
							+ " VALUES (?, ?, ?) ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		long id;
		try {
			statement.bindLong(1, json.optInt("inseminacion_inseminador_pg_id"));
			statement.bindString(2, json.getString("isactive"));
			statement.bindString(3, json.getString("name"));
			id = statement.executeInsert();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		// Runs only after the finally block has closed the statement and database and the try
		// block completed, so a thrown bind or insert queues nothing.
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
	 * Sets isactive alone on the row given by inseminacion_inseminador_sqlite_id, so the name
	 * cannot change here. That same id becomes the table_sqlite_id of the queued UPDATE.
	 */
	public static void putInseminacionInseminador(JSONObject json, boolean addToQueue) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET isactive = ? "
							+ " WHERE inseminacion_inseminador_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindString(1, json.getString("isactive"));
			statement.bindLong(2, json.getInt("inseminacion_inseminador_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
		if (addToQueue) {
			JSONObject jsonChangeQueue = new JSONObject();
			jsonChangeQueue.put("table_name", TABLE_NAME);
			jsonChangeQueue.put("table_sqlite_id", json.getInt("inseminacion_inseminador_sqlite_id"));
			jsonChangeQueue.put("command", "UPDATE");
			ClientSyncDAO.postChangeQueue(jsonChangeQueue);
		}
	}
	
	/**
	 * Returns the local id for a remote id, or 0 if no row has it. If several rows do, the last
	 * one read wins.
	 */
	public static int getInseminacionInseminadorSQLiteId(int inseminacion_inseminador_pg_id) throws JSONException {
		int inseminacion_inseminador_sqlite_id = 0;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(inseminacion_inseminador_pg_id) };
		String query = " SELECT inseminacion_inseminador_sqlite_id "
							+ " FROM " + TABLE_NAME
							+ " WHERE inseminacion_inseminador_pg_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			inseminacion_inseminador_sqlite_id = c.getInt(c.getColumnIndex("inseminacion_inseminador_sqlite_id"));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return inseminacion_inseminador_sqlite_id;
	}
	
	/**
	 * Lists only rows whose isactive is 'Y', sorted by name, as an object whose results array
	 * holds the sqlite id and name of each row. No rows gives an empty array.
	 */
	public static JSONObject getAllInseminacionInseminador() throws JSONException {
		JSONObject outterJson = new JSONObject();
		JSONArray array = new JSONArray();
		JSONObject json;
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String query = " SELECT inseminacion_inseminador_sqlite_id, name "
							+ " FROM " + TABLE_NAME + " "
							+ " WHERE isactive = 'Y' "
							+ " ORDER BY name ";				
		Cursor c = db.rawQuery(query, null);		
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json = new JSONObject();
			json.put("inseminacion_inseminador_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_inseminador_sqlite_id")));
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
	 * Reads all four columns of one row for syncing. An unknown id leaves the JSONObject empty,
	 * and a second row would overwrite the keys of the first.
	 */
	public static JSONObject getInseminacionInseminadorToSync(int inseminacion_inseminador_sqlite_id) throws JSONException {
		JSONObject json = new JSONObject();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String[] args = { Integer.toString(inseminacion_inseminador_sqlite_id) };
		String query = " SELECT inseminacion_inseminador_sqlite_id, inseminacion_inseminador_pg_id, isactive, name "
							+ " FROM " + TABLE_NAME
							+ " WHERE inseminacion_inseminador_sqlite_id = ? ";
		Cursor c = db.rawQuery(query, args);
		boolean hayReg = c.moveToFirst();
		while (hayReg) {
			json.put("inseminacion_inseminador_sqlite_id", c.getInt(c.getColumnIndex("inseminacion_inseminador_sqlite_id")));
			json.put("inseminacion_inseminador_pg_id", c.getInt(c.getColumnIndex("inseminacion_inseminador_pg_id")));
			json.put("isactive", c.getString(c.getColumnIndex("isactive")));
			json.put("name", c.getString(c.getColumnIndex("name")));
			hayReg = c.moveToNext();
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return json;
	}
	
	/**
	 * Replaces the remote id on the local row, such as the 0 set at insert, and makes no queue
	 * entry.
	 */
	public static void putPgId(JSONObject json) throws JSONException {
		String query = " UPDATE " + TABLE_NAME + " SET inseminacion_inseminador_pg_id = ? "
							+ " WHERE inseminacion_inseminador_sqlite_id = ? ";
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		SQLiteStatement statement = db.compileStatement(query);
		statement.clearBindings();
		try {
			statement.bindLong(1, json.getInt("inseminacion_inseminador_pg_id"));
			statement.bindLong(2, json.getInt("inseminacion_inseminador_sqlite_id"));
			statement.executeUpdateDelete();
		} finally {
			statement.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

}
