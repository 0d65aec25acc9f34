/*
 * Builds per-animal history lists for a single ganado_sqlite_id, one static method per kind of
 * record, each returning a JSONObject whose "results" key holds a JSONArray of row objects. Each
 * method follows the same path: take the database from the DatabaseManager singleton, run one
 * parameterised SQL query, copy every cursor row into a new JSONObject keyed by the query's column
 * aliases, then close the cursor and call closeDatabase. Each call pairs exactly one openDatabase
 * with one closeDatabase, so callers need no setup or teardown of their own. When no rows match,
 * the result is still an object with an empty "results" array.
 */
package cl.velvetor.velvetor.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields or state, so the methods are independent of each other and can be called in any
 * order.
 */
public class ConsultaDAO {

    /**
     * Lists alta records for the animal with their fundo name, own diio, the mother's diio and a
     * toro name. Every join except the toro subquery is INNER, so an alta row that lacks a
     * matching fundo, diio, parto, ganado or mother diio is left out of the results.
     */
    public static JSONObject getAltas(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int alta_pg_id;
        String created;
        String f_name;
        String diio;
        String diio_madre;
        String toro;
        boolean hayReg;

        // The toro subquery looks at the animal named by the parto (p.ganado_sqlite_id, the same
        // animal whose diio is read through g as diio_madre). It takes that animal's most recent
        // active ecografia with an active inseminacion, dated strictly before fecha_parto and
        // fewer than 360 days before it, and returns the linked inseminacion_semen name. For
        // example, an ecografia 283 days before the parto qualifies, while one 360 or 375 days
        // before it does not. When no ecografia qualifies, toro is NULL.
        String sql = " SELECT a.alta_pg_id, a.created, f.name f_name, d.diio, d2.diio diio_madre, " +
                " (SELECT is2.name " +
                "   FROM ecografia e " +
                "   INNER JOIN inseminacion i ON e.inseminacion_sqlite_id = i.inseminacion_sqlite_id " +
                "   INNER JOIN inseminacion_semen is2 ON is2.inseminacion_semen_sqlite_id = i.inseminacion_semen_sqlite_id " +
                "   WHERE e.ganado_sqlite_id = p.ganado_sqlite_id " +
                "   AND e.isactive = 'Y' " +
                "   AND i.isactive = 'Y' " +
                "   AND DATE(e.created) < DATE(p.fecha_parto) " +
                "   AND JULIANDAY(DATE(p.fecha_parto)) - JULIANDAY(DATE(e.created)) < 360 " +
                "   ORDER BY DATE(e.created) DESC LIMIT 1) toro " +
                " FROM alta a " +
                " INNER JOIN fundo f ON f.fundo_pg_id = a.fundo_pg_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = a.diio_sqlite_id " +
                " INNER JOIN parto p ON p.parto_sqlite_id = a.parto_sqlite_id " +
                " INNER JOIN ganado g ON g.ganado_sqlite_id = p.ganado_sqlite_id " +
                " INNER JOIN diio d2 ON d2.diio_sqlite_id = g.diio_sqlite_id " +
                " WHERE a.ganado_sqlite_id = ? ";
        // rawQuery binds its selection arguments as text, so the int id is converted with
        // Integer.toString before it is bound to the single ? placeholder.
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        // moveToFirst returns false on an empty cursor, so the loop body never runs and "results"
        // ends up as an empty array.
        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            // Columns are looked up by alias on every row, so each name passed to getColumnIndex
            // must match an alias in the SQL exactly. A mismatch makes getColumnIndex return -1.
            alta_pg_id = c.getInt(c.getColumnIndex("alta_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            diio = c.getString(c.getColumnIndex("diio"));
            diio_madre = c.getString(c.getColumnIndex("diio_madre"));
            // toro comes back as null when the subquery found nothing. Passing that null to
            // JSONObject.put removes the key, so such entries have no "toro" field at all rather
            // than a null one.
            toro = c.getString(c.getColumnIndex("toro"));

            json.put("alta_pg_id", alta_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            json.put("diio", diio);
            json.put("diio_madre", diio_madre);
            json.put("toro", toro);
            array.put(json);

            hayReg = c.moveToNext();
        }
        // Wrapping the array under "results" gives every method in this class the same outer
        // shape, so one consumer can read any of them.
        outterJson.put("results", array);

        // The cursor is closed before the database is handed back, so no open cursor outlives the
        // connection it reads from.
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists aparicion records for the animal with fundo name and diio. No isactive condition
     * appears in this query, so every aparicion row that joins to a fundo and a diio is returned.
     */
    public static JSONObject getApariciones(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int aparicion_pg_id;
        String created;
        String f_name;
        String diio;
        boolean hayReg;

        String sql = " SELECT a.aparicion_pg_id, a.created, f.name f_name, d.diio " +
                " FROM aparicion a " +
                " INNER JOIN fundo f ON f.fundo_pg_id = a.fundo_pg_id " +
                " INNER JOIN diio d ON d.diio_sqlite_id = a.diio_sqlite_id " +
                " WHERE a.ganado_sqlite_id = ? ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        // The iteration is the same as in getAltas: an empty cursor yields an empty "results"
        // array.
        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            aparicion_pg_id = c.getInt(c.getColumnIndex("aparicion_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            diio = c.getString(c.getColumnIndex("diio"));

            json.put("aparicion_pg_id", aparicion_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            json.put("diio", diio);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists diio changes for the animal, joining the diio table twice: once through
     * diio_nuevo_sqlite_id and once through diio_anterior_sqlite_id. Both joins are INNER, so a
     * change whose new or previous diio row is missing is not listed.
     */
    public static JSONObject getCambiosDiio(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int cambio_diio_pg_id;
        String created;
        String f_name;
        String diio_nuevo;
        String diio_anterior;
        boolean hayReg;

        // The two diio aliases, d1 and d2, keep the new and previous tag values apart. They come
        // out as the separate columns diio_nuevo and diio_anterior.
        String sql = " SELECT cd.cambio_diio_pg_id, cd.created, f.name f_name, d1.diio diio_nuevo, d2.diio diio_anterior " +
                " FROM cambio_diio cd " +
                " INNER JOIN fundo f ON f.fundo_pg_id = cd.fundo_pg_id " +
                " INNER JOIN diio d1 ON d1.diio_sqlite_id = cd.diio_nuevo_sqlite_id " +
                " INNER JOIN diio d2 ON d2.diio_sqlite_id = cd.diio_anterior_sqlite_id " +
                " WHERE cd.ganado_sqlite_id = ? ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            cambio_diio_pg_id = c.getInt(c.getColumnIndex("cambio_diio_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            diio_nuevo = c.getString(c.getColumnIndex("diio_nuevo"));
            diio_anterior = c.getString(c.getColumnIndex("diio_anterior"));

            json.put("cambio_diio_pg_id", cambio_diio_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            json.put("diio_nuevo", diio_nuevo);
            json.put("diio_anterior", diio_anterior);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the busqueda records the animal takes part in, through active busqueda_ganado link
     * rows, skipping any busqueda whose estado is 'Anulado'. Because the filter uses !=, a
     * busqueda whose estado is NULL is skipped as well, since comparing NULL yields no match in
     * SQL.
     */
    public static JSONObject getBusquedaGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int busqueda_pg_id;
        String created;
        String b_descripcion;
        String encontrado;
        String bg_descripcion;
        boolean hayReg;

        // Both tables have a descripcion column, so they are aliased as b_descripcion for the
        // busqueda and bg_descripcion for the animal's own link row, keeping both values in the
        // output.
        String sql = " SELECT b.busqueda_pg_id, b.created, b.descripcion b_descripcion, bg.encontrado, bg.descripcion bg_descripcion " +
                " FROM busqueda b " +
                " INNER JOIN busqueda_ganado bg ON bg.busqueda_pg_id = b.busqueda_pg_id " +
                " WHERE bg.ganado_sqlite_id = ? " +
                " AND bg.isactive = 'Y' " +
                " AND b.estado != 'Anulado' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            busqueda_pg_id = c.getInt(c.getColumnIndex("busqueda_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            b_descripcion = c.getString(c.getColumnIndex("b_descripcion"));
            // encontrado is read as a string, so the JSON carries whatever text is stored in the
            // column, with no conversion to a boolean.
            encontrado = c.getString(c.getColumnIndex("encontrado"));
            bg_descripcion = c.getString(c.getColumnIndex("bg_descripcion"));

            json.put("busqueda_pg_id", busqueda_pg_id);
            json.put("created", created);
            json.put("b_descripcion", b_descripcion);
            json.put("encontrado", encontrado);
            json.put("bg_descripcion", bg_descripcion);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the inventario records in which the animal appears, through active inventario_ganado
     * link rows. One entry is produced per link row, so two active links to the same inventario
     * give two identical entries.
     */
    public static JSONObject getInventarioGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int inventario_pg_id;
        String created;
        String f_name;
        boolean hayReg;

        // fundo is joined INNER, so an inventario whose fundo_pg_id has no fundo row is left out.
        String sql = " SELECT i.inventario_pg_id, i.created, f.name f_name " +
                " FROM inventario i " +
                " INNER JOIN fundo f ON f.fundo_pg_id = i.fundo_pg_id " +
                " INNER JOIN inventario_ganado ig ON ig.inventario_sqlite_id = i.inventario_sqlite_id " +
                " WHERE ig.ganado_sqlite_id = ? " +
                " AND ig.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            inventario_pg_id = c.getInt(c.getColumnIndex("inventario_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));

            json.put("inventario_pg_id", inventario_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Has the same output shape as getInventarioGanado but reads the inventario_ganado_perdido
     * link table instead. The "results" keys are identical, so a consumer can only tell the two
     * lists apart by which method produced them.
     */
    public static JSONObject getInventarioPerdidoGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int inventario_pg_id;
        String created;
        String f_name;
        boolean hayReg;

        String sql = " SELECT i.inventario_pg_id, i.created, f.name f_name " +
                " FROM inventario i " +
                " INNER JOIN fundo f ON f.fundo_pg_id = i.fundo_pg_id " +
                " INNER JOIN inventario_ganado_perdido igp ON igp.inventario_sqlite_id = i.inventario_sqlite_id " +
                " WHERE igp.ganado_sqlite_id = ? " +
                " AND igp.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            inventario_pg_id = c.getInt(c.getColumnIndex("inventario_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));

            json.put("inventario_pg_id", inventario_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the animal's active partos. fecha_parto is exposed under the alias created, so the
     * entries share the "created" key with the other lists.
     */
    public static JSONObject getPartos(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int parto_pg_id;
        String created;
        String f_name;
        String tp_name;
        String stp_name;
        boolean hayReg;

        // tipo_parto and subtipo_parto are LEFT joined, so a parto without either still appears.
        // Its tp_name or stp_name is then NULL, and JSONObject.put drops that key from the entry.
        String sql = " SELECT p.parto_pg_id, p.fecha_parto created, f.name f_name, tp.name tp_name, stp.name stp_name " +
                " FROM parto p " +
                " INNER JOIN fundo f ON f.fundo_pg_id = p.fundo_pg_id " +
                " LEFT JOIN tipo_parto tp ON tp.tipo_parto_pg_id = p.tipo_parto_pg_id " +
                " LEFT JOIN subtipo_parto stp ON stp.subtipo_parto_pg_id = p.subtipo_parto_pg_id " +
                " WHERE p.ganado_sqlite_id = ? " +
                " AND p.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            parto_pg_id = c.getInt(c.getColumnIndex("parto_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            tp_name = c.getString(c.getColumnIndex("tp_name"));
            stp_name = c.getString(c.getColumnIndex("stp_name"));

            json.put("parto_pg_id", parto_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            json.put("tp_name", tp_name);
            json.put("stp_name", stp_name);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the animal's active pesaje records with the weight read as a double.
     */
    public static JSONObject getPesajes(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int pesaje_pg_id;
        String created;
        String f_name;
        double peso;
        String descripcion;
        boolean hayReg;

        String sql = " SELECT p.pesaje_pg_id, p.created, f.name f_name, p.peso, p.descripcion " +
                " FROM pesaje p " +
                " INNER JOIN fundo f ON f.fundo_pg_id = p.fundo_pg_id " +
                " WHERE p.ganado_sqlite_id = ? " +
                " AND p.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            pesaje_pg_id = c.getInt(c.getColumnIndex("pesaje_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            peso = c.getDouble(c.getColumnIndex("peso"));
            descripcion = c.getString(c.getColumnIndex("descripcion"));

            json.put("pesaje_pg_id", pesaje_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            // JSONObject.put with a double throws JSONException for NaN or infinite values, which
            // is one way this method's throws clause can fire.
            json.put("peso", peso);
            json.put("descripcion", descripcion);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists traslados that include the animal through active traslado_ganado rows. The fundo table
     * is joined twice, once through fundo_origen_pg_id and once through fundo_destino_pg_id,
     * giving the names of the origin and destination fundos.
     */
    public static JSONObject getTrasladoGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int traslado_pg_id;
        String created;
        String fundo_origen;
        String fundo_destino;
        String descripcion;
        boolean hayReg;

        // Both fundo joins are INNER, so a traslado whose origin or destination fundo row is
        // missing is left out of the results.
        String sql = " SELECT t.traslado_pg_id, t.created, f1.name fundo_origen, f2.name fundo_destino, t.descripcion " +
                " FROM traslado t " +
                " INNER JOIN traslado_ganado tg ON tg.traslado_sqlite_id = t.traslado_sqlite_id " +
                " INNER JOIN fundo f1 ON f1.fundo_pg_id = t.fundo_origen_pg_id " +
                " INNER JOIN fundo f2 ON f2.fundo_pg_id = t.fundo_destino_pg_id " +
                " WHERE tg.ganado_sqlite_id = ? " +
                " AND tg.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            traslado_pg_id = c.getInt(c.getColumnIndex("traslado_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            fundo_origen = c.getString(c.getColumnIndex("fundo_origen"));
            fundo_destino = c.getString(c.getColumnIndex("fundo_destino"));
            descripcion = c.getString(c.getColumnIndex("descripcion"));

            json.put("traslado_pg_id", traslado_pg_id);
            json.put("created", created);
            json.put("fundo_origen", fundo_origen);
            json.put("fundo_destino", fundo_destino);
            json.put("descripcion", descripcion);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists the animal's treatments that are not 'Anulado', one entry per tratamiento, with its
     * active medication lines folded into one text. Because tratamiento_medicamento and
     * medicamento are INNER joined, a treatment with no active medication line does not appear at
     * all. Unlike the other lists, each entry also carries tratamiento_sqlite_id alongside
     * tratamiento_pg_id.
     */
    public static JSONObject getTratamientoMedicamento(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int tratamiento_sqlite_id;
        int tratamiento_pg_id;
        String td_name;
        String created;
        String medicamentos;
        String descripcion;
        boolean hayReg;

        // GROUP BY tratamiento_sqlite_id collapses the medication lines into one row, with entries
        // joined by ", ". A line with a dose reads "name - dose -
        // dd/mm/yyyy". A line without one reads "name - dd/mm/yyyy". For example, two undosed lines
        // give "A - dd/mm/yyyy, B - dd/mm/yyyy". t.fecha_tratamiento is exposed as created for
        // consistency with the other lists.
        String sql = " SELECT t.tratamiento_sqlite_id, t.tratamiento_pg_id, " +
                " td.name td_name, " +
                " t.fecha_tratamiento created, " +
                " CASE WHEN GROUP_CONCAT(md.name) IS NOT NULL THEN GROUP_CONCAT(m.name || ' - ' || IFNULL(md.name || ' - ', '') || " +
                " STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)), ', ') ELSE GROUP_CONCAT(m.name || ' - ' || " +
                " STRFTIME('%d/%m/%Y', DATE(tm.fecha_aplicacion)), ', ') END medicamentos, " +
                " t.descripcion " +
                " FROM tratamiento t " +
                " INNER JOIN tratamiento_medicamento tm ON tm.tratamiento_sqlite_id = t.tratamiento_sqlite_id " +
                " INNER JOIN medicamento m ON m.medicamento_sqlite_id = tm.medicamento_sqlite_id " +
                " LEFT JOIN tratamiento_diagnostico td ON td.tratamiento_diagnostico_sqlite_id = t.tratamiento_diagnostico_sqlite_id " +
                " LEFT JOIN medicamento_dosis md ON md.medicamento_dosis_sqlite_id = tm.medicamento_dosis_sqlite_id " +
                " WHERE t.ganado_sqlite_id = ? " +
                " AND t.estado != 'Anulado' " +
                " AND tm.isactive = 'Y' " +
                " GROUP BY t.tratamiento_sqlite_id ";

        // In the query above, || yields NULL if any part is NULL, and GROUP_CONCAT skips NULL
        // values. A medication line with a NULL or unparseable fecha_aplicacion therefore adds
        // nothing to medicamentos. The order of the joined lines is whatever order SQLite visits
        // the rows in, since no ORDER BY applies inside the group.
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            tratamiento_sqlite_id = c.getInt(c.getColumnIndex("tratamiento_sqlite_id"));
            tratamiento_pg_id = c.getInt(c.getColumnIndex("tratamiento_pg_id"));
            td_name = c.getString(c.getColumnIndex("td_name"));
            created = c.getString(c.getColumnIndex("created"));
            // medicamentos is the single comma-separated text built by GROUP_CONCAT. It is passed
            // through as one string, not split into an array.
            medicamentos = c.getString(c.getColumnIndex("medicamentos"));
            descripcion = c.getString(c.getColumnIndex("descripcion"));

            json.put("tratamiento_sqlite_id", tratamiento_sqlite_id);
            json.put("tratamiento_pg_id", tratamiento_pg_id);
            json.put("td_name", td_name);
            json.put("created", created);
            json.put("medicamentos", medicamentos);
            json.put("descripcion", descripcion);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

    /**
     * Lists venta records that include the animal through active venta_ganado link rows, with
     * fundo name and description. It follows the same open, query, copy, close sequence as the
     * other methods.
     */
    public static JSONObject getVentaGanado(int ganado_sqlite_id) throws JSONException {
        JSONObject outterJson = new JSONObject();
        JSONArray array = new JSONArray();
        JSONObject json;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int venta_pg_id;
        String created;
        String f_name;
        String descripcion;
        boolean hayReg;

        // fundo and venta_ganado are both INNER joined, so only ventas with a matching fundo and
        // an active link to this animal are returned. Each link row gives its own entry.
        String sql = " SELECT v.venta_pg_id, v.created, f.name f_name, v.descripcion " +
                " FROM venta v " +
                " INNER JOIN fundo f ON f.fundo_pg_id = v.fundo_pg_id " +
                " INNER JOIN venta_ganado vg ON vg.venta_sqlite_id = v.venta_sqlite_id " +
                " WHERE vg.ganado_sqlite_id = ? " +
                " AND vg.isactive = 'Y' ";
        Cursor c = db.rawQuery(sql, new String[] { Integer.toString(ganado_sqlite_id) });

        hayReg = c.moveToFirst();
        while(hayReg) {
            json = new JSONObject();

            venta_pg_id = c.getInt(c.getColumnIndex("venta_pg_id"));
            created = c.getString(c.getColumnIndex("created"));
            f_name = c.getString(c.getColumnIndex("f_name"));
            descripcion = c.getString(c.getColumnIndex("descripcion"));

            json.put("venta_pg_id", venta_pg_id);
            json.put("created", created);
            json.put("f_name", f_name);
            json.put("descripcion", descripcion);
            array.put(json);

            hayReg = c.moveToNext();
        }
        outterJson.put("results", array);

        // As in every method here, the cursor is closed first and closeDatabase is called last,
        // matching the single openDatabase at the start.
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outterJson;
    }

}
