/*
 * Checks the data-layer rules the jobs depend on, running under Robolectric directly on the
 * database App opens: the current schema version and tables, the upgrade from version 30, the
 * order in which queued DAO writes come back, and DatabaseManager's reference-counted open and
 * close. count() is the shared helper that reads one integer from a single-row query.
 */
package cl.velvetor.velvetor.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on in the data layer, on the database that App opens. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Reads column 0 of the first row; meant for COUNT(*) queries, which always return exactly one
     * row.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void freshDatabaseHasTheCurrentSchemaAndOneChangeRow() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        try {
            // Schema version 31 is the current one.
            assertEquals(31, db.getVersion());
            for (String table : new String[]{"usuario", "ganado", "diio", "change_queue", "desecho",
                    "parametro", "estimulacion", "ganado_observacion", "baja_org"}) {
                assertEquals(table, 1, count(db,
                        "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table));
            }
            // A fresh database holds exactly one change row whose server id is 0.
            assertEquals(1, count(db, "SELECT COUNT(*) FROM change WHERE change_pg_id = 0"));
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    @Test
    public void upgradeFromVersion30AddsTheQueueUuid() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Builds a version-30 file at the path the app uses, with a change_queue that lacks the
        // uuid column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("agapv"), null);
        old.execSQL("CREATE TABLE change_queue (change_queue_sqlite_id INTEGER PRIMARY KEY,"
                + " table_name TEXT, table_sqlite_id INTEGER, command TEXT)");
        old.execSQL("INSERT INTO change_queue (table_name, table_sqlite_id, command) VALUES ('diio', 1, 'INSERT')");
        old.setVersion(30);
        old.close();

        // Opening through SqLiteMan runs the upgrade; the pre-existing row gets uuid '' while
        // keeping its data.
        SQLiteDatabase db = new SqLiteMan(ctx).getWritableDatabase();
        try {
            assertEquals(31, db.getVersion());
            assertEquals(1, count(db, "SELECT COUNT(*) FROM change_queue WHERE uuid = ''"));
        } finally {
            db.close();
        }
    }

    @Test
    public void daoWritesAreQueuedWithDiioChangesFirst() throws Exception {
        // The motivo is queued before the diio, yet the diio comes back first, so diio changes
        // jump ahead of insertion order.
        long motivo = DesechoMotivoDAO.postDesechoMotivo(
                new JSONObject().put("isactive", "Y").put("name", "Cojera"), true);
        long diio = DiioDAO.postDiio(new JSONObject().put("isactive", "Y").put("diio", "12345678"), true);
        assertEquals(2, ClientSyncDAO.getPendingSyncsCount());

        JSONObject first = ClientSyncDAO.getChangeQueue();
        assertEquals("diio", first.getString("table_name"));
        assertEquals(diio, first.getInt("table_sqlite_id"));
        assertEquals("INSERT", first.getString("command"));
        // Rows queued by the DAOs get a non-empty uuid, unlike rows carried over by the upgrade.
        assertFalse(first.getString("uuid").isEmpty());

        // getChangeQueue only peeks; a row leaves the queue only when deleted by its id.
        ClientSyncDAO.deleteChangeQueue(first.getInt("change_queue_sqlite_id"));
        JSONObject second = ClientSyncDAO.getChangeQueue();
        assertEquals("desecho_motivo", second.getString("table_name"));
        assertEquals(motivo, second.getInt("table_sqlite_id"));

        ClientSyncDAO.deleteChangeQueue(second.getInt("change_queue_sqlite_id"));
        // An empty queue comes back as an empty JSONObject, not null.
        assertEquals(0, ClientSyncDAO.getChangeQueue().length());
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
    }

    @Test
    public void databaseStaysOpenUntilTheLastHolderClosesIt() throws Exception {
        // The manager counts openers: while held stays open, the thread's 50 open and close pairs
        // must leave the connection usable, and only the final close shuts it.
        final DatabaseManager dbm = DatabaseManager.getInstance();
        SQLiteDatabase held = dbm.openDatabase();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < 50; i++) {
                        SQLiteDatabase db = dbm.openDatabase();
                        count(db, "SELECT COUNT(*) FROM change_queue");
                        dbm.closeDatabase();
                    }
                } catch (Throwable t) {
                    // Errors are captured and checked after join, since an assertion failing on
                    // another thread would not fail the test.
                    failure.set(t);
                }
            }
        });
        timer.start();
        timer.join();
        assertNull(failure.get());
        assertTrue(held.isOpen());
        dbm.closeDatabase();
        assertFalse(held.isOpen());
    }
}
