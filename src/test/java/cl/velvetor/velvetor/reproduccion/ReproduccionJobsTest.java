/*
 * Drives the six reproduction screens (modules 12 to 17) end to end as the logged-in admin. Each
 * test seeds animals and earlier events through the DAOs, opens the module, and checks which DIIOs
 * sit in the pending and ready lists. It then registers an event by wand read or manual DIIO and
 * checks the stored row, the animal's updated state and the exact change-queue entries returned by
 * drain(). Finally it deletes the event from the history screen and checks that the row is marked
 * inactive. The seeds pass false as the DAOs' second argument and leave nothing pending, so each
 * drained list starts with the screen's own writes.
 */
package cl.velvetor.velvetor.reproduccion;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionInseminadorDAO;
import cl.velvetor.velvetor.sqlite.InseminacionSemenDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Reproduction: ultrasound, insemination, drying-off, post-partum revision, pre-parto, heat stimulation. */
public class ReproduccionJobsTest extends AppDriver {
    /**
     * Local fundo id used both in the seeds and in the DAO queries; the preparto move confirms it
     * is the fundo the screens open under the name "Fundo El Peumo".
     */
    private static final int FUNDO = 1;
    /**
     * Main menu reached in logIn; module() needs it, so it must be set before any module is
     * opened.
     */
    private Aplicaciones menu;

    /**
     * Runs before every test, so each test starts from a fresh login as admin.
     */
    @Before
    public void logIn() throws Exception {
        menu = mainMenu("admin", "admin123");
    }

    /**
     * Opens a module by its server id: 12 ecografía, 13 inseminación, 14 secado, 15 revisión
     * post-parto, 16 pre-parto and 17 estimulación, going by the toasts each test checks.
     */
    private Activity module(int aplicacionPgId) throws Exception {
        return openModule(menu, "Fundo El Peumo", aplicacionPgId);
    }

    /**
     * Keeps the current clock time, so daysAgo(0) is now and daysAgo(1) is this time yesterday;
     * tests that need only the day compare the first 10 characters.
     */
    private static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        // Same pattern as the stored created and fecha_* strings; Locale.US keeps the digits ASCII
        // whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    /**
     * idle() runs the looper after the click so dialogs, toasts and list refreshes exist before
     * the next assertion.
     */
    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Tapping the DIIO label opens manual entry, which diioManual fills and confirms, taking the
     * keyboard path instead of the wand.
     */
    private static void pick(Activity screen, String diio) throws Exception {
        tap(screen, R.id.tvDiio);
        diioManual(screen, diio);
    }

    /**
     * Feeds the reader with the EID inferred from the DIIO, so the screen goes through its
     * wand-read path.
     */
    private static void wand(String diio) {
        Wand.read(AreteoHelper.getInferirEid(diio));
    }

    /** Opens a tile's sub-screen and returns the DIIOs its list shows. */
    private static List<String> listed(Activity screen, int tile) throws Exception {
        Activity list = open(screen, tile);
        ListView lv = historyList(list);
        List<String> diios = new ArrayList<>();
        // Each list item is the row's JSONObject; optString returns "" instead of throwing when a
        // row lacks a diio.
        for (int i = 0; i < lv.getCount(); i++) diios.add(((JSONObject) lv.getItemAtPosition(i)).optString("diio"));
        // Returns to the parent before answering so the caller can keep using screen as the
        // foreground activity.
        returnTo(screen, list);
        return diios;
    }

    /** Opens the history tile and deletes row i with a long press and "Sí". */
    private static void deleteFromHistory(Activity screen, int row) throws Exception {
        // Row 0 is the newest entry in the history list.
        Activity historial = open(screen, R.id.llEncontrados);
        longClick(historyList(historial), row);
        answerYes();
        returnTo(screen, historial);
    }

    /**
     * Local SQLite id of an animal, the key every seeded event uses to point at it.
     */
    private static int id(JSONObject animal) throws Exception {
        return animal.getInt("ganado_sqlite_id");
    }

    /**
     * Adds a fresh bull and inseminator on each call, so calling it twice leaves duplicate
     * catalogue names.
     */
    private static void inseminacion(JSONObject animal, String created) throws Exception {
        // The false argument keeps the seed out of the change queue, which is why
        // errorsOnTheDiioScreens ends with zero pending syncs.
        long toro = InseminacionSemenDAO.postInseminacionSemen(new JSONObject().put("isactive", "Y").put("name", "Toro Rojo"), false);
        long inseminador = InseminacionInseminadorDAO.postInseminacionInseminador(new JSONObject().put("isactive", "Y").put("name", "Juan"), false);
        InseminacionDAO.postInseminacion(new JSONObject().put("isactive", "Y").put("created", created)
                .put("fecha_creado", created).put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(animal))
                .put("inseminacion_semen_sqlite_id", toro).put("inseminacion_inseminador_sqlite_id", inseminador), false);
    }

    private static void parto(JSONObject animal, String fecha) throws Exception {
        PartoDAO.postParto(new JSONObject().put("isactive", "Y").put("created", fecha).put("fecha_parto", fecha)
                .put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(animal)), false);
    }

    /** A medicine with one dose and one series in the catalogue. */
    private static void medicamento() throws Exception {
        // One entry per catalogue is enough, since agregarMedicamento always picks position 1 in
        // each spinner.
        long m = MedicamentoDAO.postMedicamento(new JSONObject().put("isactive", "Y").put("name", "Cefalonio")
                .put("resguardo_leche", 30).put("resguardo_carne", 20).put("registro_sag", "1234")
                .put("repetir", 0).put("repetir_cada", 0).put("repetir_unidad", ""), false);
        MedicamentoDosisDAO.postMedicamentoDosis(new JSONObject().put("isactive", "Y").put("medicamento_sqlite_id", m).put("name", "10 ml"), false);
        MedicamentoSerieDAO.postMedicamentoSerie(new JSONObject().put("isactive", "Y").put("name", "S-1")
                .put("fecha_vencimiento", "2099-01-01 00:00:00").put("medicamento_sqlite_id", m), false);
    }

    /** Picks medicine, dose, vía and series (the first of each) and presses Agregar. */
    private static void agregarMedicamento(Activity a) {
        select(a, R.id.spMedicamento, 1);
        select(a, R.id.spDosis, 1);
        select(a, R.id.spVia, 1);
        select(a, R.id.spSerie, 1);
        tap(a, R.id.btnAgregar);
        // Asserted on every call, so calling this twice without clearing the list fails here; the
        // duplicate case is checked with a bare btnAgregar tap instead.
        assertEquals("Medicamento agregado", alertMessage());
    }

    /**
     * Reads a column of the animal's current ganado row, found by DIIO.
     */
    private static String estado(String diio, String key) throws Exception {
        return GanadoDAO.getGanadoDiio(diio).getString(key);
    }

    @Test
    public void recordsEcografia() throws Exception {
        // Inseminated 40 days ago lands in the pregnancy-due list, while 10 days ago lands only in
        // the pending list.
        JSONObject a = animal("1001", FUNDO, "Vaca", "Inseminada", "En Leche");
        JSONObject b = animal("1002", FUNDO, "Vaca", "Inseminada", "En Leche");
        inseminacion(a, daysAgo(40));
        inseminacion(b, daysAgo(10));
        Activity eco = module(12);
        // No ecografía has been recorded yet, so the found counter starts at zero.
        assertEquals("0", text(eco, R.id.tvEncontrados));
        assertEquals(Arrays.asList("1001"), listed(eco, R.id.llFaltantesPrenada));
        assertEquals(Arrays.asList("1002"), listed(eco, R.id.llFaltantes));

        wand("1001");
        assertEquals("1001", text(eco, R.id.tvDiio));
        assertEquals("Es candidato", text(eco, R.id.tvEsCandidato));
        // The wand read picks Preñada and fills the days from the latest insemination: 40 days ago
        // gives 40.
        assertEquals("Preñada", ((Spinner) eco.findViewById(R.id.spEstado)).getSelectedItem());
        assertEquals("40", text(eco, R.id.etDias));
        assertTrue(text(eco, R.id.tvInfo), text(eco, R.id.tvInfo).contains("(40 días) - Toro Rojo"));
        tap(eco, R.id.fabAdd);
        assertEquals("Ecografía registrada", ShadowToast.getTextOfLatestToast());
        // "Hoy" with "Ingreso" selects rows entered today; index 0 is the one just saved.
        JSONObject row = EcografiaDAO.getAllEcografia(FUNDO, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("Preñada", row.getString("estado"));
        assertEquals(40, row.getInt("dias_prenez"));
        assertEquals("Toro Rojo", row.getString("toro")); // linked to the insemination 40 days ago
        assertEquals("Preñada", estado("1001", "estado_reproductivo"));
        // drain() gives the queued changes as "table id COMMAND" in queue order and empties the
        // queue, so later calls see only new entries.
        assertEquals(Arrays.asList("ecografia 1 INSERT", "ganado 1 UPDATE"), drain());
        // The counter refreshes after the save, so the test waits for "1" instead of reading it at
        // once.
        waitForText(eco, R.id.tvEncontrados, "1");
        assertEquals("0", text(eco, R.id.tvFaltantesPrenada));

        deleteFromHistory(eco, 0);
        assertEquals(0, EcografiaDAO.getAllEcografia(FUNDO, "Todos", "Ingreso").getJSONArray("results").length());
        assertEquals(Arrays.asList("ecografia 1 UPDATE"), drain());
        // Deleting the ultrasound does not roll back the animal's reproductive state.
        assertEquals("Preñada", estado("1001", "estado_reproductivo"));
    }

    @Test
    public void recordsInseminacion() throws Exception {
        // The empty cow is ready at once; the cow that calved 10 days ago with a Normal revision 5
        // days ago is only pending.
        animal("2001", FUNDO, "Vaca", "Vacía", "En Leche");
        JSONObject parida = animal("2002", FUNDO, "Vaca", "Parida", "En Leche");
        parto(parida, daysAgo(10));
        RevisionDAO.postRevision(new JSONObject().put("isactive", "Y").put("created", daysAgo(5)).put("fecha_revision", daysAgo(5))
                .put("estado", "Normal").put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(parida)), false);
        Activity ins = module(13);
        assertEquals(Arrays.asList("2001"), listed(ins, R.id.llFaltantesListas));
        assertEquals(Arrays.asList("2002"), listed(ins, R.id.llFaltantes));

        // Bulls and inseminators: two bulls added, the second deleted; one inseminator.
        Activity ajustes = open(ins, R.id.ibEditar1);
        // View ids are stored as strings so one String[][] can hold both the name and the tile;
        // parseInt turns them back.
        for (String[] add : new String[][]{{"Toro Rojo", "" + R.id.tvAddSemen}, {"Toro Viejo", "" + R.id.tvAddSemen}, {"Juan", "" + R.id.tvAddInseminador}}) {
            tap(ajustes, Integer.parseInt(add[1]));
            typeInAlert(add[0]);
        }
        // Only the last alert is checked, the inseminator's.
        assertEquals("Inseminador agregado", alertMessage());
        // The queued UPDATE on semen 2 shows position 1 on this screen is the second bull; the
        // delete is a soft update and leaves one active bull.
        select(ajustes, R.id.spSemen, 1);
        tap(ajustes, R.id.tvDeleteSemen);
        answerYes();
        assertEquals(1, InseminacionSemenDAO.getAllSemen().getJSONArray("results").length());
        assertEquals(Arrays.asList("inseminacion_semen 1 INSERT", "inseminacion_semen 2 INSERT", "inseminacion_inseminador 1 INSERT",
                "inseminacion_semen 2 UPDATE"), drain());
        returnTo(ins, ajustes);
        // Two entries for one active bull, so the main spinner has one extra entry ahead of the
        // bulls and position 1 below is Toro Rojo.
        assertEquals(2, ((Spinner) ins.findViewById(R.id.spSemen)).getCount());

        pick(ins, "2001");
        assertEquals("Es candidato", text(ins, R.id.tvEsCandidato));
        select(ins, R.id.spSemen, 1);
        select(ins, R.id.spInseminador, 1);
        Calendar ayer = Calendar.getInstance(); // inseminated yesterday, entered today
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // Calendar months are 0-based and are passed to the picker as they are.
        pickDate(ins, R.id.etFechaInseminacion, ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
        tap(ins, R.id.fabAdd);
        assertEquals("Inseminación registrada", ShadowToast.getTextOfLatestToast());
        JSONObject row = InseminacionDAO.getAllInseminacion(FUNDO, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("Toro Rojo", row.getString("semen"));
        assertEquals("Juan", row.getString("inseminador"));
        // created takes the picked date at midnight, not the entry time: picked yesterday, it
        // stores yesterday's date plus " 00:00:00", yet the row still shows under "Hoy" with
        // "Ingreso".
        assertEquals(daysAgo(1).substring(0, 10) + " 00:00:00", row.getString("created"));
        assertEquals("Inseminada", estado("2001", "estado_reproductivo"));
        assertEquals(Arrays.asList("inseminacion 1 INSERT", "ganado 1 UPDATE"), drain());
        waitForText(ins, R.id.tvEncontrados, "1");
        // The inseminated cow leaves the ready list.
        assertEquals("0", text(ins, R.id.tvFaltantesListas));

        deleteFromHistory(ins, 0);
        assertEquals(0, InseminacionDAO.getAllInseminacion(FUNDO, "Todos", "Ingreso").getJSONArray("results").length());
        assertEquals(Arrays.asList("inseminacion 1 UPDATE"), drain());
    }

    @Test
    public void recordsSecado() throws Exception {
        medicamento();
        // Pregnancy days at the ultrasound plus days since it give the current count: 200 + 30 =
        // 230 is ready, while 60 + 10 = 70 is only pending.
        ecografia(animal("3001", FUNDO, "Vaca", "Preñada", "En Leche"), daysAgo(30), "Preñada", 200);
        ecografia(animal("3002", FUNDO, "Vaca", "Preñada", "En Leche"), daysAgo(10), "Preñada", 60);
        Activity sec = module(14);
        tap(sec, R.id.btnLimpiar); // the medicine list is kept between visits
        assertEquals(Arrays.asList("3001"), listed(sec, R.id.llFaltantesListas));
        assertEquals(Arrays.asList("3002"), listed(sec, R.id.llFaltantes));

        // Without medicines (one added, then the list cleared): asked first, then a secado with no
        // treatment.
        agregarMedicamento(sec);
        tap(sec, R.id.btnLimpiar);
        pick(sec, "3002");
        assertEquals("No es candidato", text(sec, R.id.tvEsCandidato));
        tap(sec, R.id.fabAdd);
        // With an empty medicine list the save asks for confirmation first and saves only after
        // Sí.
        assertEquals("No ha ingresado ningún medicamento. ¿Está seguro de continuar?", alertMessage());
        answerYes();
        assertEquals("Secado registrado", ShadowToast.getTextOfLatestToast());
        // A secado without medicines links to tratamiento id 0, and no tratamiento row is queued.
        assertEquals(0, SecadoDAO.getAllSecado(FUNDO, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0).getInt("tratamiento_sqlite_id"));
        // 3002 is ganado 2 because it was the second animal created.
        assertEquals(Arrays.asList("secado 1 INSERT", "ganado 2 UPDATE"), drain());

        wand("3001");
        assertEquals("Es candidato", text(sec, R.id.tvEsCandidato));
        // 200 days recorded 30 days ago shows as 230.
        assertTrue(text(sec, R.id.tvInfo), text(sec, R.id.tvInfo).contains("Preñada (230 días)"));
        agregarMedicamento(sec);
        tap(sec, R.id.fabAdd);
        // With a medicine, the save first creates a completed "Secado" treatment and links the
        // secado row to it.
        JSONArray tratamientos = TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results");
        assertEquals("Secado", tratamientos.getJSONObject(0).getString("descripcion"));
        assertEquals("Completo", tratamientos.getJSONObject(0).getString("estado"));
        JSONObject row = SecadoDAO.getAllSecado(FUNDO, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals(tratamientos.getJSONObject(0).getInt("tratamiento_sqlite_id"), row.getInt("tratamiento_sqlite_id"));
        assertEquals("Seca", estado("3001", "estado_leche"));
        // Queue order: the treatment, its medicine, then the secado, then the animal's milk-state
        // update.
        assertEquals(Arrays.asList("tratamiento 1 INSERT", "tratamiento_medicamento 1 INSERT", "secado 2 INSERT", "ganado 1 UPDATE"), drain());
        waitForText(sec, R.id.tvEncontrados, "2");
        assertEquals("0", text(sec, R.id.tvFaltantesListas));
        assertEquals(1, ((ListView) sec.findViewById(R.id.lvMedicamentos)).getCount()); // kept for the next animal

        deleteFromHistory(sec, 0); // newest first
        assertEquals(1, SecadoDAO.getAllSecado(FUNDO, "Todos", "Ingreso").getJSONArray("results").length());
        // Deleting the secado cancels its linked treatment too, so today's treatment list is
        // empty.
        assertEquals(0, TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results").length()); // Anulado
        assertEquals(Arrays.asList("secado 2 UPDATE", "tratamiento 1 UPDATE"), drain());
        // The milk state set by the secado stays Seca after the delete.
        assertEquals("Seca", estado("3001", "estado_leche"));
    }

    @Test
    public void recordsRevision() throws Exception {
        medicamento();
        // Calved 25 days ago is ready and 5 days ago is pending, while the pregnancy loss recorded
        // today puts 4003 in both lists.
        parto(animal("4001", FUNDO, "Vaca", "Parida", "En Leche"), daysAgo(25));
        parto(animal("4002", FUNDO, "Vaca", "Parida", "En Leche"), daysAgo(5));
        ecografia(animal("4003", FUNDO, "Vaca", "Pérdida Preñez", "En Leche"), daysAgo(0), "Pérdida Preñez", 0);
        Activity rev = module(15);
        tap(rev, R.id.btnLimpiar);
        assertEquals(Arrays.asList("4001", "4003"), listed(rev, R.id.llFaltantesListas));
        assertEquals(Arrays.asList("4002", "4003"), listed(rev, R.id.llFaltantes));

        // A Normal revision the same day as the ultrasound takes the cow off both lists.
        wand("4003");
        agregarMedicamento(rev);
        // Position 4 of the estado spinner is Normal, as the next assertion checks.
        select(rev, R.id.spEstado, 4);
        assertEquals("Normal", ((Spinner) rev.findViewById(R.id.spEstado)).getSelectedItem());
        tap(rev, R.id.fabAdd);
        assertEquals("Revisión registrada", ShadowToast.getTextOfLatestToast());
        JSONObject row = RevisionDAO.getUltimaRevision(id(GanadoDAO.getGanadoDiio("4003")));
        assertEquals("Normal", row.getString("estado"));
        // The revision row stores the names of the medicines applied.
        assertEquals("Cefalonio", row.getString("medicamentos"));
        assertEquals("Revisión post-parto", TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results").getJSONObject(0).getString("descripcion"));
        // A revision leaves the reproductive state alone; no ganado UPDATE appears in the queue.
        assertEquals("Pérdida Preñez", estado("4003", "estado_reproductivo"));
        assertEquals(Arrays.asList("tratamiento 1 INSERT", "tratamiento_medicamento 1 INSERT", "revision_post_parto 1 INSERT"), drain());
        waitForText(rev, R.id.tvEncontrados, "1");
        assertEquals(Arrays.asList("4001"), listed(rev, R.id.llFaltantesListas));
        assertEquals(Arrays.asList("4002"), listed(rev, R.id.llFaltantes));

        deleteFromHistory(rev, 0);
        assertEquals(0, TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results").length());
        assertEquals(Arrays.asList("revision_post_parto 1 UPDATE", "tratamiento 1 UPDATE"), drain());
        // Once the revision is deleted, 4003 returns to the ready list.
        assertEquals(Arrays.asList("4001", "4003"), listed(rev, R.id.llFaltantesListas));
    }

    @Test
    public void recordsPreParto() throws Exception {
        // Due, but in the other fundo: the screen moves her here.
        ecografia(animal("5001", 2, "Vaca", "Preñada", "Seca"), daysAgo(10), "Preñada", 260);
        // 260 + 10 = 270 days makes 5001 due, but she is in fundo 2, so the counter is 0; 110 days
        // keeps 5002 off the list.
        ecografia(animal("5002", FUNDO, "Vaca", "Preñada", "Seca"), daysAgo(10), "Preñada", 100);
        Activity pre = module(16);
        assertEquals("0", text(pre, R.id.tvFaltantes));

        wand("5001");
        // Reading a DIIO registered in another fundo asks before moving the animal; Sí rewrites
        // her fundo_pg_id and adds her to the due count.
        assertTrue(alertMessage(), alertMessage().startsWith("El DIIO figura en otro predio"));
        answerYes();
        assertEquals(FUNDO, GanadoDAO.getGanadoDiio("5001").getInt("fundo_pg_id"));
        assertEquals("1", text(pre, R.id.tvFaltantes));
        assertEquals("Es candidato", text(pre, R.id.tvEsCandidato));
        assertEquals(Arrays.asList("5001"), listed(pre, R.id.llFaltantes));
        tap(pre, R.id.fabAdd);
        assertEquals("Pre-parto registrado", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrePartoDAO.getAllPreParto(FUNDO, "Hoy", "Ingreso").getJSONArray("results").length());
        assertEquals("Preñada", estado("5001", "estado_reproductivo"));
        // The move's ganado UPDATE is queued before the preparto INSERT.
        assertEquals(Arrays.asList("ganado 1 UPDATE", "preparto 1 INSERT"), drain());
        waitForText(pre, R.id.tvEncontrados, "1");
        assertEquals("0", text(pre, R.id.tvFaltantes));

        deleteFromHistory(pre, 0);
        assertEquals(0, PrePartoDAO.getAllPreParto(FUNDO, "Todos", "Ingreso").getJSONArray("results").length());
        assertEquals(Arrays.asList("preparto 1 UPDATE"), drain());
    }

    @Test
    public void recordsEstimulacion() throws Exception {
        medicamento();
        animal("6001", FUNDO, "Vaca", "Vacía", "En Leche");
        // A stimulation 5 days ago puts 6002 in the pending list; 6001 has none and is ready.
        JSONObject reciente = animal("6002", FUNDO, "Vaca", "Vacía", "En Leche");
        EstimulacionDAO.postEstimulacion(new JSONObject().put("isactive", "Y").put("created", daysAgo(5))
                .put("fecha_estimulacion", daysAgo(5)).put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(reciente)), false);
        Activity est = module(17);
        tap(est, R.id.btnLimpiar);
        assertEquals(Arrays.asList("6001"), listed(est, R.id.llFaltantesListas));
        assertEquals(Arrays.asList("6002"), listed(est, R.id.llFaltantes));

        pick(est, "6001");
        assertEquals("Es candidato", text(est, R.id.tvEsCandidato));
        agregarMedicamento(est);
        tap(est, R.id.fabAdd);
        assertEquals("Estimulación registrada", ShadowToast.getTextOfLatestToast());
        assertEquals("Estimulación celo", TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results").getJSONObject(0).getString("descripcion"));
        assertEquals(1, EstimulacionDAO.getAllEstimulacion(FUNDO, "Hoy", "Ingreso").getJSONArray("results").length());
        // The new stimulation is id 2 because the seeded one took id 1.
        assertEquals(Arrays.asList("tratamiento 1 INSERT", "tratamiento_medicamento 1 INSERT", "estimulacion 2 INSERT"), drain());
        waitForText(est, R.id.tvEncontrados, "1");
        assertEquals("0", text(est, R.id.tvFaltantesListas));
        // After her stimulation 6001 also counts as pending, making two.
        assertEquals("2", text(est, R.id.tvFaltantes));

        deleteFromHistory(est, 0);
        assertEquals(0, TratamientoDAO.getTratamientos(FUNDO, "Hoy").getJSONArray("results").length());
        assertEquals(Arrays.asList("estimulacion 2 UPDATE", "tratamiento 1 UPDATE"), drain());
    }

    @Test
    public void errorsOnTheDiioScreens() throws Exception {
        medicamento();
        // 7001 gets one of every event dated today, so each screen refuses her as a duplicate;
        // 7002 has none and gets through to the field checks.
        JSONObject vaca = animal("7001", FUNDO, "Vaca", "Vacía", "En Leche");
        String hoy = daysAgo(0);
        ecografia(vaca, hoy, "Vacía", 0);
        inseminacion(vaca, hoy);
        SecadoDAO.postSecado(new JSONObject().put("isactive", "Y").put("created", hoy).put("fecha_secado", hoy)
                .put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(vaca)), false);
        RevisionDAO.postRevision(new JSONObject().put("isactive", "Y").put("created", hoy).put("fecha_revision", hoy)
                .put("estado", "Normal").put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(vaca)), false);
        PrePartoDAO.postPreParto(new JSONObject().put("isactive", "Y").put("created", hoy).put("fecha_preparto", hoy)
                .put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(vaca)), false);
        EstimulacionDAO.postEstimulacion(new JSONObject().put("isactive", "Y").put("created", hoy)
                .put("fecha_estimulacion", hoy).put("fundo_pg_id", FUNDO).put("ganado_sqlite_id", id(vaca)), false);
        animal("7002", FUNDO, "Vaca", "Vacía", "En Leche");
        // Each row holds the module id, the alert for saving with no animal, and the start of the
        // duplicate-event alert.
        Object[][] screens = {
                {12, "Debe completar todos los campos", "El animal ya tiene una ecografía"},
                {13, "Debe completar todos los campos", "El animal ya tiene una inseminación"},
                {14, "Debe ingresar un DIIO", "El animal ya tiene un secado"},
                {15, "Debe ingresar un DIIO", "El animal ya tiene una revisión post-parto"},
                {16, "Debe ingresar un DIIO", "El animal ya tiene un pre-parto hoy"},
                {17, "Debe ingresar un DIIO", "El animal ya tiene una estimulación"}};
        for (Object[] s : screens) {
            Activity screen = module((Integer) s[0]);
            // Saving before any DIIO is read shows the screen's empty-form alert.
            tap(screen, R.id.fabAdd);
            assertEquals(s[1], alertMessage());
            // A DIIO with no animal is rejected before any duplicate check.
            wand("9999");
            assertEquals("DIIO no existe", alertMessage());
            pick(screen, "7001");
            assertTrue(alertMessage(), alertMessage().startsWith((String) s[2]));
            // A refused animal leaves the DIIO label reset to its empty text.
            assertEquals("DIIO:", text(screen, R.id.tvDiio));
            switch ((Integer) s[0]) {
                case 12: // Preñada needs its days
                    wand("7002");
                    // Position 2 of the estado spinner is taken here as Preñada, which then needs
                    // a non-empty days value.
                    select(screen, R.id.spEstado, 2);
                    ((EditText) screen.findViewById(R.id.etDias)).setText("");
                    tap(screen, R.id.fabAdd);
                    assertEquals("Dias de preñez no válido", alertMessage());
                    break;
                case 13: // no bull chosen
                    wand("7002");
                    tap(screen, R.id.fabAdd);
                    assertEquals("Debe completar todos los campos", alertMessage());
                    break;
                case 14: // a medicine needs each field; the same one twice is refused
                    // The secado case needs no animal: clearing leaves no medicine selected, so
                    // Agregar is refused until one is picked.
                    tap(screen, R.id.btnLimpiar);
                    tap(screen, R.id.btnAgregar);
                    assertEquals("Debe seleccionar un medicamento", alertMessage());
                    agregarMedicamento(screen);
                    tap(screen, R.id.btnAgregar);
                    assertEquals("El medicamento ya se encuentra agregado", alertMessage());
                    tap(screen, R.id.btnLimpiar);
                    break;
                case 15: // no estado chosen
                    wand("7002");
                    tap(screen, R.id.fabAdd);
                    assertEquals("Debe seleccionar un estado", alertMessage());
                    break;
            }
            GanadoManager.clear();
        }
        // None of the refused attempts queued a change, and neither did the seeds.
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
    }
}
