/*
 * Builds multi-line, human-readable summaries of one animal's reproductive record, one method per
 * kind of event. Each getResumen* method except getResumenGeneral starts from getResumenGeneral's
 * base block and then appends sections fetched from DAOs by the animal's ganado_sqlite_id. Stored
 * timestamps are parsed with dfSQL and re-emitted with dfDisplay, both shared static formatters.
 * The DIAS_* fields are filled by setearParametros from ParametroDAO, and getResumenSecado and
 * getResumenPreParto read DIAS_GESTACION, so they only give meaningful day counts once
 * setearParametros has run. On a JSON or date-parse error a method returns a fixed error string
 * instead of partial text.
 */
package cl.velvetor.velvetor.reproduccion;

import android.content.Context;
import android.util.Log;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.GanadoObservacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.ParametroDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the loaded DIAS_* values are shared process-wide by all callers of
 * these methods.
 */
public class ReproduccionHelper {

    // Constants
    public static final String SECA = "Seca";
    /**
     * Milk-state labels, kept together with SECA above.
     */
    public static final String EN_LECHE = "En Leche";
    public static final String CALOSTRO = "Calostro";

    // General constants
    public static final int DIAS_POSTPARTO = 21;

    // Values loaded from the local parameters
    public static int DIAS_SECADO;
    /**
     * Like DIAS_SECADO, these stay at Java's default of 0 until setearParametros assigns them.
     */
    public static int DIAS_REVISION;
    public static int DIAS_PREPARTO;
    /**
     * Read by getResumenSecado and getResumenPreParto to turn days of pregnancy into days
     * remaining until calving.
     */
    public static int DIAS_GESTACION;
    public static int DIAS_ESTIMULACION;
    public static int DIAS_CALOSTRO;

    /**
     * A fixed value, unlike the parameter-loaded DIAS_* fields above it.
     */
    public static final int minPrenada = 30;

    private static final String LINE_BREAK = "\n";
    /**
     * Parses stored values in year-month-day hour:minute:second form; a value without the time
     * part throws ParseException, which makes the whole summary fall back to the error text.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Display form is day/month/year, so the time of day from dfSQL is dropped when re-formatting.
     */
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy");

    private static final String TAG = ReproduccionHelper.class.getSimpleName();

    // Sets the periods of time according to local data
    public static void setearParametros() {
        try {
            // The whole parameter set comes from a single DAO call; the keys below must exist in
            // that object with integer values.
            JSONObject jsonParametros = ParametroDAO.getParametros();
            DIAS_SECADO = jsonParametros.getInt("dias_secado");
            DIAS_REVISION = jsonParametros.getInt("dias_revision");
            DIAS_PREPARTO = jsonParametros.getInt("dias_preparto");
            DIAS_GESTACION = jsonParametros.getInt("dias_gestacion");
            DIAS_ESTIMULACION = jsonParametros.getInt("dias_estimulacion");
            DIAS_CALOSTRO = jsonParametros.getInt("dias_calostro");
            // Logging only; removing these lines does not change any loaded value.
            Log.d(TAG, "DIAS_SECADO: " + DIAS_SECADO);
            Log.d(TAG, "DIAS_REVISION: " + DIAS_REVISION);
            Log.d(TAG, "DIAS_PREPARTO: " + DIAS_PREPARTO);
            Log.d(TAG, "DIAS_GESTACION: " + DIAS_GESTACION);
            Log.d(TAG, "DIAS_ESTIMULACION: " + DIAS_ESTIMULACION);
            Log.d(TAG, "DIAS_CALOSTRO: " + DIAS_CALOSTRO);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the base block reused by every other summary: observations first, then cattle type,
     * reproductive state with optional suffixes, then milk state. The result never ends with a
     * line break, which is why callers start each appended section with LINE_BREAK.
     */
    public static String getResumenGeneral(JSONObject jsonGanado, Context context){
        try {
            String resumen = "";
            // Observaciones
            JSONArray arrayObs = GanadoObservacionDAO.getAllGanadoObservacion(jsonGanado.getInt("ganado_sqlite_id"))
                    .getJSONArray("results");
            // The observations header is written only when at least one observation exists, so
            // animals without observations start directly with the cattle type line.
            if(arrayObs.length() > 0){
                resumen += context.getString(R.string.observaciones) + LINE_BREAK;
                for(int i = 0; i < arrayObs.length(); i++){
                    JSONObject jsonObs = arrayObs.getJSONObject(i);
                    // Each observation becomes its own line, "text - day/month/year"; one
                    // unparseable date discards all text built so far and the error string is
                    // returned.
                    resumen += jsonObs.getString("observacion") + " - " +
                            dfDisplay.format(dfSQL.parse(jsonObs.getString("fecha_observacion")));
                    resumen += LINE_BREAK;
                }
            }
            // Written with no leading LINE_BREAK because the observation loop already ends each
            // line with one, and without observations this is the first line.
            resumen += context.getString(R.string.tipo_ganado) + " " +
                    jsonGanado.getString("tipo_ganado");
            resumen += LINE_BREAK + context.getString(R.string.estado_reproductivo) + " " +
                    jsonGanado.getString("estado_reproductivo");
            // si es preñada, se muestra días de preñez
            if(jsonGanado.getString("estado_reproductivo").equals("Preñada")){
                // validar si es preparto o no
                if(PrePartoDAO.checkIfPreparto(jsonGanado.getInt("ganado_sqlite_id"))){
                    // Appended before the day count, so a pregnant animal in pre-calving reads
                    // like "... Preñada Pre-parto (120 días)".
                    resumen += " Pre-parto";
                }
                JSONObject jsonProyeccionParto =
                        PartoDAO.getProyeccionParto(jsonGanado.getInt("ganado_sqlite_id"));
                // optString yields an empty string for a missing key, so a projection without
                // proximo_parto skips the day count instead of throwing.
                if(!jsonProyeccionParto.optString("proximo_parto").equals("")) {
                    resumen += " (" + jsonProyeccionParto.getInt("dias_prenez") +
                            " días)";
                }
            }
            // Si está parida, ver el estado de recuperación
            else if (jsonGanado.getString("estado_reproductivo").equals("Parida")) {
                // validar si su recuperación está normal o no
                if(RevisionDAO.checkIfParidaNormal(jsonGanado.getInt("ganado_sqlite_id"))){
                    resumen += " Normal";
                }
            }
            // The milk state is read with getString, so an animal object without estado_leche ends
            // in the error text.
            resumen += LINE_BREAK + context.getString(R.string.estado_leche) + " " +
                    jsonGanado.getString("estado_leche");
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; it replaces everything built so far rather than
        // returning a partial summary.
        return "Error leyendo información";
    }

    /**
     * Adds, after the base block, the last calving, total calvings, the latest scan after calving
     * and every insemination after calving.
     */
    public static String getResumenEcografia(JSONObject jsonGanado, Context context){
        try {
            String resumen = "";
            // The base block already contains its own error handling; if it failed, its error text
            // is embedded here and the remaining sections are still appended.
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            // The label is always written; date and days follow only when a calving is on record,
            // so an animal that never calved shows the bare label.
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            // Whatever getTotalPartos returns is concatenated as text after a space.
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.ultima_ecografia);
            JSONObject jsonUltimaEcografia =
                    EcografiaDAO.getUltimaEcografiaPostParto(jsonGanado.getInt("ganado_sqlite_id"));
            // An empty result from the scan lookup skips the date and days but still leaves the
            // label line in place.
            if (!jsonUltimaEcografia.optString("created").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimaEcografia.
                        getString("created")));
                resumen += " (" + jsonUltimaEcografia.getInt("dias_ecografia") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.inseminaciones);
            JSONArray arrayInseminaciones =
                    InseminacionDAO.getInseminacionesPostParto(jsonGanado.getInt("ganado_sqlite_id"))
                            .getJSONArray("results");
            // One line per insemination, e.g. "<created> (12 días) - <toro>"; the created value is
            // printed as stored, without dfDisplay re-formatting.
            for (int i = 0; i < arrayInseminaciones.length(); i++) {
                JSONObject jsonIns = arrayInseminaciones.getJSONObject(i);
                resumen += LINE_BREAK + jsonIns.getString("created") + " (" +
                        jsonIns.getInt("dias_inseminada") + " días) - " +
                        jsonIns.getString("toro");
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * Same sections as getResumenEcografia except the scan section, so the insemination list
     * follows total calvings directly.
     */
    public static String getResumenInseminacion(JSONObject jsonGanado, Context context){
        try {
            String resumen = "";
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.inseminaciones);
            JSONArray arrayInseminaciones =
                    InseminacionDAO.getInseminacionesPostParto(jsonGanado.getInt("ganado_sqlite_id"))
                            .getJSONArray("results");
            for (int i = 0; i < arrayInseminaciones.length(); i++) {
                JSONObject jsonIns = arrayInseminaciones.getJSONObject(i);
                resumen += LINE_BREAK + jsonIns.getString("created") + " (" +
                        jsonIns.getInt("dias_inseminada") + " días) - " +
                        jsonIns.getString("toro");
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * The shortest summary: base block, last calving and total calvings only.
     */
    public static String getResumenParto(JSONObject jsonGanado, Context context){
        String resumen = "";
        try {
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * Adds the last drying-off and the projected next calving to the calving sections shared with
     * the other summaries.
     */
    public static String getResumenSecado(JSONObject jsonGanado, Context context){
        String resumen = "";
        try {
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.ultimo_secado);
            JSONObject jsonUltimoSecado =
                    SecadoDAO.getUltimoSecado(jsonGanado.getInt("ganado_sqlite_id"));
            // Date and day count appear only when a drying-off exists; otherwise the label stands
            // alone.
            if (!jsonUltimoSecado.optString("fecha_secado").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoSecado.
                        getString("fecha_secado")));
                resumen += " (" + jsonUltimoSecado.getInt("dias_secado") +
                        " días)";
            }
            JSONObject jsonProyeccionParto = PartoDAO.getProyeccionParto(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.proximo_parto);
            if (!jsonProyeccionParto.optString("proximo_parto").equals("")) {
                // proximo_parto is printed as stored, not passed through dfSQL and dfDisplay like
                // the other dates.
                resumen += " " + jsonProyeccionParto.getString("proximo_parto");
                // Days remaining equals DIAS_GESTACION minus dias_prenez, e.g. 283 - 250 = 33; a
                // pregnancy longer than DIAS_GESTACION gives a negative number, and with
                // DIAS_GESTACION still 0 the result is minus the days pregnant.
                resumen += " (" + (ReproduccionHelper.DIAS_GESTACION - jsonProyeccionParto.getInt("dias_prenez")) +
                        " días)";
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * Focuses on recovery after calving: total calvings comes before the last calving here,
     * followed by calving type, optional subtype and the latest check-up with its state.
     */
    public static String getResumenRevisionPostParto(JSONObject jsonGanado, Context context){
        String resumen = "";
        try {
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            // The type label is always written, with the name only when tp_name is present.
            resumen += LINE_BREAK + context.getString(R.string.tipo_parto);
            if (!jsonUltimoParto.optString("tp_name").equals("")) {
                resumen += " " + jsonUltimoParto.getString("tp_name");
            }
            // Unlike the type, the subtype line, label included, appears only when stp_name has a
            // value.
            if (!jsonUltimoParto.optString("stp_name").equals("")) {
                resumen += LINE_BREAK + context.getString(R.string.subtipo_parto);
                resumen += " " + jsonUltimoParto.getString("stp_name");
            }
            resumen += LINE_BREAK + context.getString(R.string.ultima_revision);
            JSONObject jsonUltimaRevision =
                    RevisionDAO.getUltimaRevision(jsonGanado.getInt("ganado_sqlite_id"));
            // Medications and description are appended only inside this branch, each prefixed by "
            // - ", so they never appear without a check-up date.
            if (!jsonUltimaRevision.optString("fecha_revision").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimaRevision.
                        getString("fecha_revision")));
                resumen += " (" + jsonUltimaRevision.getInt("dias_revision") +
                        " días)";
                if (!jsonUltimaRevision.optString("medicamentos").
                        equals("")) {
                    resumen += " - " + jsonUltimaRevision.
                            getString("medicamentos");
                }
                if (!jsonUltimaRevision.optString("descripcion").
                        equals("")) {
                    resumen += " - " + jsonUltimaRevision.
                            getString("descripcion");
                }
            }
            resumen += LINE_BREAK + context.getString(R.string.estado_revision);
            // The state is shown only for a dated check-up and is read with getString, so a dated
            // check-up without estado turns the whole summary into the error text.
            if (!jsonUltimaRevision.optString("fecha_revision").equals("")) {
                resumen += " " + jsonUltimaRevision.getString("estado");
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * Adds the projected next calving and the latest pre-calving record after the last calving,
     * using the same remaining-days formula as getResumenSecado.
     */
    public static String getResumenPreParto(JSONObject jsonGanado, Context context){
        String resumen = "";
        try {
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            JSONObject jsonProyeccionParto = PartoDAO.getProyeccionParto(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.proximo_parto);
            if (!jsonProyeccionParto.optString("proximo_parto").equals("")) {
                resumen += " " + jsonProyeccionParto.getString("proximo_parto");
                // Same derivation as in getResumenSecado: DIAS_GESTACION minus dias_prenez, so it
                // depends on setearParametros having loaded the gestation length.
                resumen += " (" + (ReproduccionHelper.DIAS_GESTACION - jsonProyeccionParto.getInt("dias_prenez")) +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.ultimo_preparto);
            // Only a pre-calving record after the latest calving is requested, so one from an
            // earlier cycle leaves the label empty.
            JSONObject jsonPreParto =
                    PrePartoDAO.getUltimoPrePartoPostParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonPreParto.optString("fecha_preparto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonPreParto.
                        getString("fecha_preparto")));
                resumen += " (" + jsonPreParto.getInt("dias_preparto") +
                        " días)";
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }

    /**
     * Adds the latest scan after calving and a line for every stimulation after calving to the
     * shared calving sections.
     */
    public static String getResumenEstimulacion(JSONObject jsonGanado, Context context){
        try {
            String resumen = "";
            resumen += ReproduccionHelper.getResumenGeneral(jsonGanado, context);
            resumen += LINE_BREAK + context.getString(R.string.ultimo_parto);
            JSONObject jsonUltimoParto =
                    PartoDAO.getUltimoParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimoParto.optString("fecha_parto").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimoParto.
                        getString("fecha_parto")));
                resumen += " (" + jsonUltimoParto.getInt("dias_parida") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.total_partos);
            resumen += " " + PartoDAO.getTotalPartos(jsonGanado.getInt("ganado_sqlite_id"));
            resumen += LINE_BREAK + context.getString(R.string.ultima_ecografia);
            JSONObject jsonUltimaEcografia =
                    EcografiaDAO.getUltimaEcografiaPostParto(jsonGanado.getInt("ganado_sqlite_id"));
            if (!jsonUltimaEcografia.optString("created").equals("")) {
                resumen += " " + dfDisplay.format(dfSQL.parse(jsonUltimaEcografia.
                        getString("created")));
                resumen += " (" + jsonUltimaEcografia.getInt("dias_ecografia") +
                        " días)";
            }
            resumen += LINE_BREAK + context.getString(R.string.estimulaciones);
            JSONArray arrayEstimulaciones =
                    EstimulacionDAO.getEstimulacionesPostParto(jsonGanado.getInt("ganado_sqlite_id"))
                            .getJSONArray("results");
            for (int i = 0; i < arrayEstimulaciones.length(); i++) {
                JSONObject jsonEstimulacion = arrayEstimulaciones.getJSONObject(i);
                // fecha_estimulacion is printed as stored; medications and description follow on
                // the same line, each only when non-empty, joined by " - ".
                resumen += LINE_BREAK + jsonEstimulacion.getString("fecha_estimulacion") + " (" +
                        jsonEstimulacion.getInt("dias_estimulacion") + " días)";
                if (!jsonEstimulacion.optString("medicamentos").
                        equals("")) {
                    resumen += " - " + jsonEstimulacion.
                            getString("medicamentos");
                }
                if (!jsonEstimulacion.optString("descripcion").
                        equals("")) {
                    resumen += " - " + jsonEstimulacion.
                            getString("descripcion");
                }
            }
            return resumen;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return "Error leyendo información";
    }
}
