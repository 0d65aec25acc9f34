/*
 * Defines and migrates the app's local SQLite schema through Android's SQLiteOpenHelper. The
 * helper is bound to a fixed database file name and schema number. When no file exists, the
 * framework calls onCreate, which builds every table in its current layout and seeds single
 * starting rows in change and parametro. When the stored number is lower than the helper's, the
 * framework calls onUpgrade with the old number, and a chain of ascending guarded blocks brings
 * the file forward one step at a time. Which path runs depends only on whether the file already
 * exists, so both paths must end in the same set of tables and columns.
 */
package cl.velvetor.velvetor.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Constructing the helper opens nothing. The framework runs onCreate or onUpgrade only when
 * getReadableDatabase or getWritableDatabase is first called. It wraps that call in a transaction
 * and records the new version only if the callback returns normally, so an exception from any
 * execSQL below rolls the whole step back and leaves the stored version unchanged.
 */
public class SqLiteMan extends SQLiteOpenHelper {

    /**
     * Log tag for the creation and migration messages written by this helper.
     */
    private final static String TAG = SqLiteMan.class.getSimpleName();

    /**
     * Public string constant exposed to other classes; nothing inside this helper reads it.
     */
    public final static String FIRST_SYNC_KEY = "first_sync_16";

    /**
     * Schema number stored in the database file. Raising it makes the framework call onUpgrade on
     * existing installs, so each raise needs a matching oldVersion guard in onUpgrade and the same
     * change in onCreate.
     */
    private static final int version = 31;
    /**
     * File name of the database inside the app's private database directory. Changing it starts a
     * new empty database through onCreate instead of upgrading the old one.
     */
    private static final String dbName = "agapv";

    /**
     * Passing null as the cursor factory makes queries use the framework's default cursor.
     */
    public SqLiteMan(Context context){
        super(context, dbName, null, version);
    }

    /**
     * Runs only when the database file does not exist yet, inside the framework's transaction, and
     * builds the full schema at version 31 in one pass. None of the version blocks in onUpgrade
     * run after it, so every column those blocks add (for example guia, fecha_traslado,
     * dias_calostro, uuid) is already written into the matching CREATE statement here. A single
     * reused sql string holds each statement, which is run immediately by execSQL before the
     * string is reassigned.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG,"Creating tables");
        String sql;
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so change_sqlite_id is assigned
        // automatically when an insert leaves it out, as the seed insert below does.
        sql = " CREATE TABLE change (" +
                " change_sqlite_id INTEGER PRIMARY KEY, " +
                " change_pg_id INTEGER )";
        db.execSQL(sql);
        // Seeds exactly one row with change_pg_id 0, so code reading this table finds a row from
        // the very first open. Removing the insert leaves the table empty.
        sql = " INSERT INTO change (change_pg_id) VALUES (0) ";
        db.execSQL(sql);
        // On a fresh install the uuid column exists from the start. Older installs get it from the
        // oldVersion < 31 block, which also fills existing rows with an empty string.
        sql = " CREATE TABLE change_queue (" +
                " change_queue_sqlite_id INTEGER PRIMARY KEY, " +
                " table_name TEXT, " +
                " table_sqlite_id INTEGER, " +
                " command TEXT, " +
                " uuid TEXT " +
                ")";
        db.execSQL(sql);
        // Tables like this one use the _pg_id column itself as their key and have no separate
        // local id column. Their rows carry whatever id the inserter supplies, and other tables
        // point at them by that pg id.
        sql = " CREATE TABLE usuario (" +
                " usuario_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " usuario TEXT, " +
                " clave TEXT, " +
                " nombre TEXT, " +
                " correo TEXT, " +
                " rol TEXT " +
                " )";
        db.execSQL(sql);
        sql = " CREATE TABLE aplicacion (" +
                " aplicacion_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " name TEXT " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE aplicacion_usuario (" +
                " aplicacion_usuario_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " aplicacion_pg_id INTEGER, " +
                " usuario_pg_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE fundo (" +
                " fundo_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " name TEXT " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE fundo_usuario (" +
                " fundo_usuario_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " fundo_pg_id INTEGER, " +
                " usuario_pg_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE raza (" +
                " raza_pg_id INTEGER PRIMARY KEY, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        // Row that most device-side tables refer to through ganado_sqlite_id. Its local key is
        // generated here, and ganado_pg_id is a separate nullable column. References to other rows
        // created on the device (diio) use local ids, while references to pg-keyed lookup tables
        // (fundo, raza) use pg ids.
        sql = " CREATE TABLE ganado (" +
                " ganado_sqlite_id INTEGER PRIMARY KEY, " +
                " ganado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_nacimiento TEXT," +
                " tipo_ganado TEXT, " +
                " diio_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER, " +
                " raza_pg_id INTEGER, " +
                " estado_reproductivo TEXT, " +
                " estado_leche TEXT " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE diio (" +
                " diio_sqlite_id INTEGER PRIMARY KEY, " +
                " diio_pg_id INTEGER, " +
                " isactive TEXT, " +
                " diio TEXT," +
                " eid TEXT" +
                ")";
        db.execSQL(sql);
        // Holds two references into diio, the new tag row and the previous one, both by local id,
        // plus the animal by its local id.
        sql = " CREATE TABLE cambio_diio (" +
                " cambio_diio_sqlite_id INTEGER PRIMARY KEY, " +
                " cambio_diio_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " created TEXT," +
                " diio_nuevo_sqlite_id INTEGER, " +
                " diio_anterior_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER, " +
                " fecha_cambio_diio TEXT " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE aparicion (" +
                " aparicion_sqlite_id INTEGER PRIMARY KEY, " +
                " aparicion_pg_id INTEGER, " +
                " ganado_sqlite_id INTEGER, " +
                " created TEXT, " +
                " diio_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER " +
                ")";
        db.execSQL(sql);
        // isactive is part of the fresh layout, while upgraded installs receive it in the
        // oldVersion < 27 block with every existing row set to 'Y'. parto_sqlite_id links the row
        // to a local parto row.
        sql = " CREATE TABLE alta (" +
                " alta_sqlite_id INTEGER PRIMARY KEY, " +
                " alta_pg_id INTEGER, " +
                " isactive TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " created TEXT, " +
                " diio_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER, " +
                " parto_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE alta_muerto (" +
                " alta_muerto_sqlite_id INTEGER PRIMARY KEY, " +
                " alta_muerto_pg_id INTEGER, " +
                " created TEXT, " +
                " fundo_pg_id INTEGER, " +
                " parto_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE tipo_parto (" +
                " tipo_parto_pg_id INTEGER PRIMARY KEY, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE subtipo_parto (" +
                " subtipo_parto_pg_id INTEGER PRIMARY KEY, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE collar (" +
                " collar_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " name TEXT, " +
                " fundo_pg_id INTEGER, " +
                " disponible TEXT " +
                ")";
        db.execSQL(sql);
        // Also gains isactive only in the oldVersion < 27 block on upgraded installs. It mixes
        // local references (ganado_sqlite_id) with pg-keyed ones (collar, tipo_parto,
        // subtipo_parto, fundo).
        sql = " CREATE TABLE parto (" +
                " parto_sqlite_id INTEGER PRIMARY KEY, " +
                " parto_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " estado TEXT, " +
                " sexo TEXT, " +
                " collar_pg_id INTEGER, " +
                " tipo_parto_pg_id INTEGER, " +
                " subtipo_parto_pg_id INTEGER, " +
                " fundo_pg_id INTEGER, " +
                " ganado_sqlite_id INTEGER, " +
                " fecha_parto TEXT" +
                ")";
        db.execSQL(sql);
        // guia and fecha_traslado are present from the start here. On upgraded installs the
        // oldVersion < 21 block adds them and back-fills guia with 0 and fecha_traslado from
        // created.
        sql = " CREATE TABLE traslado (" +
                " traslado_sqlite_id INTEGER PRIMARY KEY, " +
                " traslado_pg_id INTEGER, " +
                " created TEXT, " +
                " fundo_origen_pg_id INTEGER, " +
                " fundo_destino_pg_id INTEGER, " +
                " descripcion TEXT, " +
                " estado TEXT, " +
                " guia INTEGER, " +
                " fecha_traslado TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE traslado_ganado (" +
                " traslado_ganado_sqlite_id INTEGER PRIMARY KEY, " +
                " traslado_ganado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " mangada INTEGER, " +
                " ganado_sqlite_id INTEGER, " +
                " traslado_sqlite_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE venta (" +
                " venta_sqlite_id INTEGER PRIMARY KEY, " +
                " venta_pg_id INTEGER, " +
                " created TEXT, " +
                " fundo_pg_id INTEGER, " +
                " descripcion TEXT, " +
                " estado TEXT, " +
                " guia INTEGER, " +
                " fecha_venta TEXT" +
                ")";
        db.execSQL(sql);
        // pesaje_sqlite_id is declared INTEGER here. On upgraded installs it is added by the
        // oldVersion < 30 block and set to 0 for existing rows.
        sql = " CREATE TABLE venta_ganado (" +
                " venta_ganado_sqlite_id INTEGER PRIMARY KEY, " +
                " venta_ganado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " mangada INTEGER, " +
                " ganado_sqlite_id INTEGER, " +
                " venta_sqlite_id INTEGER, " +
                " pesaje_sqlite_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE inventario (" +
                " inventario_sqlite_id INTEGER PRIMARY KEY, " +
                " inventario_pg_id INTEGER, " +
                " created TEXT, " +
                " fundo_pg_id INTEGER, " +
                " estado TEXT " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE inventario_ganado (" +
                " inventario_ganado_sqlite_id INTEGER PRIMARY KEY, " +
                " inventario_ganado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " mangada INTEGER, " +
                " ganado_sqlite_id INTEGER, " +
                " inventario_sqlite_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE inventario_ganado_perdido (" +
                " inventario_ganado_perdido_sqlite_id INTEGER PRIMARY KEY, " +
                " inventario_ganado_perdido_pg_id INTEGER, " +
                " isactive TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " inventario_sqlite_id INTEGER " +
                ")";
        db.execSQL(sql);
        // Only these two bastoneo tables use IF NOT EXISTS; on a fresh file that makes no
        // difference, because onCreate runs only when no tables exist. No upgrade block creates
        // them.
        sql = " CREATE TABLE IF NOT EXISTS bastoneo (" +
                " bastoneo_sqlite_id INTEGER PRIMARY KEY, " +
                " bastoneo_pg_id INTEGER," +
                " isactive TEXT, " +
                " created TEXT, " +
                " descripcion TEXT, " +
                " fundo_pg_id INTEGER " +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE IF NOT EXISTS bastoneo_ganado (" +
                " bastoneo_ganado_sqlite_id INTEGER PRIMARY KEY, " +
                " bastoneo_ganado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " mangada INTEGER, " +
                " descripcion TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " bastoneo_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        // The last four columns here are the ones the oldVersion < 19 block appends to an existing
        // medicamento table.
        sql = " CREATE TABLE medicamento (" +
                " medicamento_sqlite_id INTEGER PRIMARY KEY, " +
                " medicamento_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " name TEXT, " +
                " resguardo_leche INTEGER, " +
                " resguardo_carne INTEGER," +
                " registro_sag TEXT," +
                " repetir INTEGER," +
                " repetir_cada INTEGER," +
                " repetir_unidad TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE tratamiento (" +
                " tratamiento_sqlite_id INTEGER PRIMARY KEY, " +
                " tratamiento_pg_id INTEGER, " +
                " created TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER, " +
                " estado TEXT," +
                " descripcion TEXT," +
                " fecha_tratamiento TEXT," +
                " tratamiento_diagnostico_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        // medicamento_serie_sqlite_id and tratamiento_via_pg_id come from the oldVersion < 19
        // block on upgraded installs. The first points at a local row, the second at a pg-keyed
        // row of tratamiento_via.
        sql = " CREATE TABLE tratamiento_medicamento (" +
                " tratamiento_medicamento_sqlite_id INTEGER PRIMARY KEY, " +
                " tratamiento_medicamento_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " tratamiento_sqlite_id INTEGER, " +
                " medicamento_sqlite_id INTEGER, " +
                " fecha_aplicacion TEXT," +
                " medicamento_dosis_sqlite_id INTEGER," +
                " medicamento_serie_sqlite_id INTEGER," +
                " tratamiento_via_pg_id INTEGER" +
                ")";
        db.execSQL(sql);
        // Keyed only by pg id, like busqueda_ganado below, so rows here take the id the inserter
        // supplies.
        sql = " CREATE TABLE busqueda (" +
                " busqueda_pg_id INTEGER PRIMARY KEY, " +
                " created TEXT, " +
                " descripcion TEXT," +
                " estado TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE busqueda_ganado (" +
                " busqueda_ganado_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " updated TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " busqueda_pg_id INTEGER, " +
                " encontrado TEXT," +
                " descripcion TEXT," +
                " ingreso INTEGER" +
                ")";
        db.execSQL(sql);
        // peso is REAL, the only floating-point column in the schema.
        sql = " CREATE TABLE pesaje (" +
                " pesaje_sqlite_id INTEGER PRIMARY KEY, " +
                " pesaje_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " ganado_sqlite_id INTEGER, " +
                " fundo_pg_id INTEGER," +
                " peso REAL," +
                " descripcion TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE inseminacion_semen (" +
                " inseminacion_semen_sqlite_id INTEGER PRIMARY KEY, " +
                " inseminacion_semen_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE inseminacion_inseminador (" +
                " inseminacion_inseminador_sqlite_id INTEGER PRIMARY KEY, " +
                " inseminacion_inseminador_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        // fecha_creado is in the fresh layout. The oldVersion < 26 block adds it on upgrade and
        // copies created into it.
        sql = " CREATE TABLE inseminacion (" +
                " inseminacion_sqlite_id INTEGER PRIMARY KEY, " +
                " inseminacion_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " inseminacion_semen_sqlite_id INTEGER," +
                " inseminacion_inseminador_sqlite_id INTEGER," +
                " fecha_creado TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE ecografia (" +
                " ecografia_sqlite_id INTEGER PRIMARY KEY, " +
                " ecografia_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " estado TEXT," +
                " dias_prenez INTEGER," +
                " descripcion TEXT," +
                " inseminacion_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE secado (" +
                " secado_sqlite_id INTEGER PRIMARY KEY, " +
                " secado_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_secado TEXT," +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " tratamiento_sqlite_id INTEGER," +
                " descripcion TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE revision_post_parto (" +
                " revision_post_parto_sqlite_id INTEGER PRIMARY KEY, " +
                " revision_post_parto_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_revision TEXT," +
                " estado TEXT," +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " tratamiento_sqlite_id INTEGER," +
                " descripcion TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE tratamiento_diagnostico (" +
                " tratamiento_diagnostico_sqlite_id INTEGER PRIMARY KEY, " +
                " tratamiento_diagnostico_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE medicamento_dosis (" +
                " medicamento_dosis_sqlite_id INTEGER PRIMARY KEY, " +
                " medicamento_dosis_pg_id INTEGER, " +
                " isactive TEXT, " +
                " medicamento_sqlite_id INTEGER," +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE preparto (" +
                " preparto_sqlite_id INTEGER PRIMARY KEY, " +
                " preparto_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_preparto TEXT," +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE desecho_motivo (" +
                " desecho_motivo_sqlite_id INTEGER PRIMARY KEY, " +
                " desecho_motivo_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE desecho (" +
                " desecho_sqlite_id INTEGER PRIMARY KEY, " +
                " desecho_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " ganado_sqlite_id INTEGER," +
                " desecho_motivo_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE medicamento_serie (" +
                " medicamento_serie_sqlite_id INTEGER PRIMARY KEY, " +
                " medicamento_serie_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT," +
                " fecha_vencimiento TEXT," +
                " medicamento_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE tratamiento_via (" +
                " tratamiento_via_pg_id INTEGER PRIMARY KEY, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        // Settings table with no key column, used as a single row. Here it gets all six columns at
        // once. The upgrade chain reaches the same six in three steps: four columns in the < 20
        // block, dias_estimulacion in the < 22 block and dias_calostro in the < 28 block.
        sql = " CREATE TABLE parametro (" +
                " dias_secado INTEGER, " +
                " dias_revision INTEGER," +
                " dias_preparto INTEGER," +
                " dias_gestacion INTEGER, " +
                " dias_estimulacion INTEGER, " +
                " dias_calostro INTEGER" +
                ")";
        db.execSQL(sql);
        // Seeds the single parametro row with every value 0. The upgrade chain ends with the same
        // row, because the < 20 block inserts zeros and the later ALTER blocks set each added
        // column to 0.
        sql = " INSERT INTO parametro (dias_secado, dias_revision, dias_preparto, dias_gestacion, dias_estimulacion, dias_calostro) VALUES (0, 0, 0, 0, 0, 0) ";
        db.execSQL(sql);
        // descripcion is included here. On upgraded installs the < 22 block creates the table
        // without it and the < 23 block adds it.
        sql = " CREATE TABLE estimulacion (" +
                " estimulacion_sqlite_id INTEGER PRIMARY KEY, " +
                " estimulacion_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_estimulacion TEXT," +
                " fundo_pg_id INTEGER," +
                " ganado_sqlite_id INTEGER," +
                " tratamiento_sqlite_id INTEGER," +
                " descripcion TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE ganado_observacion (" +
                " ganado_observacion_sqlite_id INTEGER PRIMARY KEY, " +
                " ganado_observacion_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " fecha_observacion TEXT," +
                " observacion TEXT," +
                " ganado_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        // Single-column table with no seed row, so it starts empty on both the fresh path and the
        // oldVersion < 25 path.
        sql = " CREATE TABLE fecha_sincronizacion (" +
                " fecha_server_sync TEXT " +
                ")";
        db.execSQL(sql);
        // Three related tables: baja_causa_org refers to baja_motivo_org by local id, and baja_org
        // refers to baja_causa_org by local id and to the animal by ganado_sqlite_id.
        sql = " CREATE TABLE baja_motivo_org (" +
                " baja_motivo_org_sqlite_id INTEGER PRIMARY KEY, " +
                " baja_motivo_org_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE baja_causa_org (" +
                " baja_causa_org_sqlite_id INTEGER PRIMARY KEY, " +
                " baja_causa_org_pg_id INTEGER, " +
                " isactive TEXT, " +
                " name TEXT," +
                " baja_motivo_org_sqlite_id INTEGER" +
                ")";
        db.execSQL(sql);
        sql = " CREATE TABLE baja_org (" +
                " baja_org_sqlite_id INTEGER PRIMARY KEY, " +
                " baja_org_pg_id INTEGER, " +
                " isactive TEXT, " +
                " created TEXT, " +
                " ganado_sqlite_id INTEGER," +
                " fundo_pg_id INTEGER," +
                " baja_causa_org_sqlite_id INTEGER," +
                " fecha_baja TEXT" +
                ")";
        db.execSQL(sql);

    }

    /**
     * Called inside the framework's transaction when the stored version is lower than 31. The
     * blocks are independent ifs, not else-ifs, so every block whose threshold is above oldVersion
     * runs, in file order. For example, oldVersion 25 runs the < 26, < 27, < 28, < 29, < 30 and <
     * 31 blocks in turn. Order matters because later blocks alter tables that earlier blocks
     * create, such as estimulacion and parametro. Each block assumes the schema left by the
     * version just below its threshold.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs both version numbers before any migration step runs.
        Log.d(TAG,"oldVersion: " + oldVersion + " newVersion: " + newVersion);
        String sql;
        // Precondition: neither desecho table exists yet. A plain CREATE TABLE throws if the table
        // is already there, and that rolls back the whole upgrade.
        if (oldVersion < 17){
            Log.d(TAG,"oldVersion < 17. CREATING TABLES desecho_motivo, desecho");
            sql = " CREATE TABLE desecho_motivo (" +
                    " desecho_motivo_sqlite_id INTEGER PRIMARY KEY, " +
                    " desecho_motivo_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " name TEXT" +
                    ")";
            db.execSQL(sql);
            sql = " CREATE TABLE desecho (" +
                    " desecho_sqlite_id INTEGER PRIMARY KEY, " +
                    " desecho_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " created TEXT, " +
                    " ganado_sqlite_id INTEGER," +
                    " desecho_motivo_sqlite_id INTEGER" +
                    ")";
            db.execSQL(sql);
        }
        // ALTER TABLE ADD COLUMN leaves the new columns NULL in existing medicamento and
        // tratamiento_medicamento rows. Unlike later blocks, this one runs no UPDATE to fill them.
        if (oldVersion < 19){
            Log.d(TAG,"oldVersion < 19. CREATING TABLES medicamento_serie, tratamiento_via");
            Log.d(TAG,"oldVersion < 19. MODIFYING TABLES medicamento, tratamiento_medicamento");
            sql = " CREATE TABLE medicamento_serie (" +
                    " medicamento_serie_sqlite_id INTEGER PRIMARY KEY, " +
                    " medicamento_serie_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " name TEXT," +
                    " fecha_vencimiento TEXT," +
                    " medicamento_sqlite_id INTEGER" +
                    ")";
            db.execSQL(sql);
            sql = " CREATE TABLE tratamiento_via (" +
                    " tratamiento_via_pg_id INTEGER PRIMARY KEY, " +
                    " isactive TEXT, " +
                    " name TEXT" +
                    ")";
            db.execSQL(sql);
            sql = "ALTER TABLE medicamento ADD COLUMN registro_sag TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE medicamento ADD COLUMN repetir INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE medicamento ADD COLUMN repetir_cada INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE medicamento ADD COLUMN repetir_unidad TEXT";
            db.execSQL(sql);
            sql = "ALTER TABLE tratamiento_medicamento ADD COLUMN medicamento_serie_sqlite_id INTEGER";
            db.execSQL(sql);
            sql = "ALTER TABLE tratamiento_medicamento ADD COLUMN tratamiento_via_pg_id INTEGER";
            db.execSQL(sql);
        }
        // parametro is created here with only four columns. The < 22 and < 28 blocks, which always
        // run after this one for any oldVersion below 20, add the other two.
        if (oldVersion < 20){
            Log.d(TAG,"oldVersion < 20. CREATING TABLE parametro");
            sql = " CREATE TABLE parametro (" +
                    " dias_secado INTEGER, " +
                    " dias_revision INTEGER," +
                    " dias_preparto INTEGER," +
                    " dias_gestacion INTEGER" +
                    ")";
            db.execSQL(sql);
            // Inserts the single parametro row that the later ALTER blocks expect to update.
            // Without it the tables would match but hold no settings row.
            sql = " INSERT INTO parametro (dias_secado, dias_revision, dias_preparto, dias_gestacion) VALUES (0, 0, 0, 0) ";
            db.execSQL(sql);

        }
        // Each new column is added first and then filled, because UPDATE cannot reference a column
        // that does not exist yet.
        if (oldVersion < 21){
            Log.d(TAG,"oldVersion < 21. MODIFYING TABLES traslado, venta");

            sql = "ALTER TABLE traslado ADD COLUMN guia INTEGER";
            db.execSQL(sql);
            // Existing traslado rows get guia 0 instead of NULL.
            sql = "UPDATE traslado SET guia = 0";
            db.execSQL(sql);
            sql = "ALTER TABLE traslado ADD COLUMN fecha_traslado TEXT";
            db.execSQL(sql);
            // DATETIME('now') yields the current UTC time as text like 2000-01-01 12:00:00. Only
            // rows whose created is the empty string are rewritten.
            sql = "UPDATE traslado SET created = DATETIME('now') WHERE created = ''";
            db.execSQL(sql);
            // Runs after the line above, so rows that had an empty created copy the freshly set
            // timestamp into fecha_traslado rather than an empty string.
            sql = "UPDATE traslado SET fecha_traslado = created";
            db.execSQL(sql);
            // venta is migrated the same way as traslado: guia set to 0, then created filled, then
            // fecha_venta copied from created.
            sql = "ALTER TABLE venta ADD COLUMN guia INTEGER";
            db.execSQL(sql);
            sql = "UPDATE venta SET guia = 0";
            db.execSQL(sql);
            sql = "ALTER TABLE venta ADD COLUMN fecha_venta TEXT";
            db.execSQL(sql);
            sql = "UPDATE venta SET created = DATETIME('now') WHERE created = ''";
            db.execSQL(sql);

            sql = "UPDATE venta SET fecha_venta = created";
            db.execSQL(sql);
        }
        // Creates estimulacion without descripcion, which the next block adds. An install at
        // version 21 runs both, ending with the same columns onCreate defines.
        if (oldVersion < 22){
            Log.d(TAG,"oldVersion < 22. CREATING TABLE estimulacion, ADDING COLUMN dias_estimulacion");
            sql = " CREATE TABLE estimulacion (" +
                    " estimulacion_sqlite_id INTEGER PRIMARY KEY, " +
                    " estimulacion_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " created TEXT, " +
                    " fecha_estimulacion TEXT," +
                    " fundo_pg_id INTEGER," +
                    " ganado_sqlite_id INTEGER," +
                    " tratamiento_sqlite_id INTEGER" +
                    ")";
            db.execSQL(sql);

            // Relies on the < 20 block having already created parametro, either in an earlier app
            // version or earlier in this same call.
            sql = "ALTER TABLE parametro ADD COLUMN dias_estimulacion INTEGER";
            db.execSQL(sql);
            // Sets the new column to 0 in the existing parametro row, matching the zero that
            // onCreate seeds.
            sql = "UPDATE parametro SET dias_estimulacion = 0";
            db.execSQL(sql);
        }
        if (oldVersion < 23){
            Log.d(TAG,"oldVersion < 23. ADDING COLUMN descripcion TO estimulacion");

            // Precondition: estimulacion exists, created by the < 22 block just above or by an
            // earlier upgrade.
            sql = "ALTER TABLE estimulacion ADD COLUMN descripcion TEXT";
            db.execSQL(sql);
        }
        if (oldVersion < 24){
            Log.d(TAG,"oldVersion < 24. CREATING TABLE ganado_observacion");
            sql = " CREATE TABLE ganado_observacion (" +
                    " ganado_observacion_sqlite_id INTEGER PRIMARY KEY, " +
                    " ganado_observacion_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " created TEXT, " +
                    " fecha_observacion TEXT," +
                    " observacion TEXT," +
                    " ganado_sqlite_id INTEGER" +
                    ")";
            db.execSQL(sql);
        }
        // A new file from onCreate has this table as well, so only installs below 25 reach this
        // CREATE.
        if (oldVersion < 25){
            Log.d(TAG,"oldVersion < 25. CREATING TABLE fecha_sincronizacion");

            sql = " CREATE TABLE fecha_sincronizacion (" +
                    " fecha_server_sync TEXT " +
                    ")";
            db.execSQL(sql);
        }
        if (oldVersion < 26){
            Log.d(TAG,"oldVersion < 26. ADDING COLUMN fecha_creado");

            // The new column is NULL until the UPDATE below copies each row's created value into
            // it.
            sql = "ALTER TABLE inseminacion ADD COLUMN fecha_creado TEXT";
            db.execSQL(sql);
            sql = "UPDATE inseminacion SET fecha_creado = created";
            db.execSQL(sql);
        }

        // Every existing diio row is marked 'Y', overwriting any isactive value it already held.
        // alta and parto get the column first and are then set to 'Y' for all rows.
        if (oldVersion < 27){
            Log.d(TAG,"oldVersion < 27. ADDING COLUMN isactive TO alta, parto. SETTING diio, alta, parto isactive = Y ");

            sql = "UPDATE diio SET isactive = 'Y' ";
            db.execSQL(sql);
            sql = "ALTER TABLE alta ADD COLUMN isactive TEXT";
            db.execSQL(sql);
            sql = "UPDATE alta SET isactive = 'Y' ";
            db.execSQL(sql);
            sql = "ALTER TABLE parto ADD COLUMN isactive TEXT";
            db.execSQL(sql);
            sql = "UPDATE parto SET isactive = 'Y' ";
            db.execSQL(sql);
        }
        if (oldVersion < 28){
            Log.d(TAG,"oldVersion < 28. ADDING COLUMN dias_calostro TO parametro ");

            // Completes the six parametro columns that onCreate defines. The UPDATE sets the new
            // column to 0 in the existing row.
            sql = "ALTER TABLE parametro ADD COLUMN dias_calostro INTEGER";
            db.execSQL(sql);
            sql = "UPDATE parametro SET dias_calostro = 0";
            db.execSQL(sql);
        }
        // Same three statements as in onCreate, so an install that passes through this block ends
        // with the same baja tables as a fresh one.
        if (oldVersion < 29){
            Log.d(TAG,"oldVersion < 29. CREATING TABLES baja_motivo_org, baja_causa_org, baja_org");
            sql = " CREATE TABLE baja_motivo_org (" +
                    " baja_motivo_org_sqlite_id INTEGER PRIMARY KEY, " +
                    " baja_motivo_org_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " name TEXT" +
                    ")";
            db.execSQL(sql);
            sql = " CREATE TABLE baja_causa_org (" +
                    " baja_causa_org_sqlite_id INTEGER PRIMARY KEY, " +
                    " baja_causa_org_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " name TEXT," +
                    " baja_motivo_org_sqlite_id INTEGER" +
                    ")";
            db.execSQL(sql);
            sql = " CREATE TABLE baja_org (" +
                    " baja_org_sqlite_id INTEGER PRIMARY KEY, " +
                    " baja_org_pg_id INTEGER, " +
                    " isactive TEXT, " +
                    " created TEXT, " +
                    " ganado_sqlite_id INTEGER," +
                    " fundo_pg_id INTEGER," +
                    " baja_causa_org_sqlite_id INTEGER," +
                    " fecha_baja TEXT" +
                    ")";
            db.execSQL(sql);
        }
        // The log text names pesaje, but the statements act on venta_ganado.
        if (oldVersion < 30){
            Log.d(TAG,"oldVersion < 30. ADDING COLUMN pesaje_sqlite_id TO pesaje");

            // The column is added with no declared type, so SQLite gives it BLOB affinity and
            // stores values as supplied. onCreate declares the same column as INTEGER.
            sql = "ALTER TABLE venta_ganado ADD COLUMN pesaje_sqlite_id";
            db.execSQL(sql);
            // Fills existing venta_ganado rows with 0 instead of NULL.
            sql = "UPDATE venta_ganado SET pesaje_sqlite_id = 0";
            db.execSQL(sql);
        }
        // Last block, matching version 31. A future schema change needs a new block guarded by
        // oldVersion < 32 placed after this one, a raise of version to 32, and the same change in
        // onCreate.
        if (oldVersion < 31){
            Log.d(TAG,"oldVersion < 31. ADDING COLUMN uuid TO change_queue");

            sql = "ALTER TABLE change_queue ADD COLUMN uuid TEXT";
            db.execSQL(sql);
            // Existing queue rows get an empty string, not NULL, which matches the type but not
            // the value of uuids written later.
            sql = "UPDATE change_queue SET uuid = ''";
            db.execSQL(sql);
        }

    }

}
