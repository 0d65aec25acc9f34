/*
 * Drives the treatment module: the TratamientosDiio entry screen, its history of today's
 * treatments, the Tratamientos list with its menu filters, and the Tratamiento detail screen.
 * device() seeds one diagnosis and one medicine with a 5-day milk and 10-day meat withdrawal, plus
 * one dose and one serie. Results are read back through TratamientoDAO and
 * TratamientoMedicamentoDAO. Expected dates come from day(), so they move with the clock: a
 * treatment made today shows milk withdrawal until today plus 5. Every test starts from reset
 * screen statics, so no lists from an earlier test carry over.
 */
package cl.velvetor.velvetor.tratamientos;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDosisDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoMedicamentoDAO;
import cl.velvetor.velvetor.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Treat an animal, today's treatments; continue, complete or annul an in-process treatment. */
public class TratamientoJobsTest extends AppDriver {
    /**
     * Ids of the seeded medicine and diagnosis; device() sets them and inProcess() reads them, so
     * device() must run before inProcess().
     */
    private long medicamento, diagnostico;

    /** TratamientosDiio keeps its draft and saved lists and checkbox in statics: a new device starts without them. */
    @Before
    public void forgetScreenStatics() throws Exception {
        // Each pair is a static field name and the value it gets: two empty lists, an unchecked
        // box and diagnosis position 0.
        Object[][] statics = {{"jsonMedicamentosAgregados", new JSONArray()}, {"jsonMedicamentosGuardados", new JSONArray()},
                {"isAutocompletarChecked", false}, {"diagnosticoPosition", 0}};
        for (Object[] st : statics) {
            Field f = TratamientosDiio.class.getDeclaredField((String) st[0]);
            // setAccessible lets the write reach a field that need not be public, and the null
            // target works because each field is static.
            f.setAccessible(true);
            f.set(null, st[1]);
        }
    }

    /** Logs in and leaves a diagnosis and a medicine (with a dose and a serie) on the device, as a download would. */
    private Aplicaciones device() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // The rows posted here never show up in a later drain list; only rows the screens write
        // do.
        diagnostico = TratamientoDiagnosticoDAO.postTratamientoDiagnostico(new JSONObject().put("isactive", "Y").put("name", "Mastitis"), false);
        // resguardo_leche 5 and resguardo_carne 10 are the day counts behind every expected
        // withdrawal date in these tests.
        medicamento = MedicamentoDAO.postMedicamento(new JSONObject().put("isactive", "Y").put("created", "2020-01-01 00:00:00")
                .put("name", "Penicilina").put("resguardo_leche", 5).put("resguardo_carne", 10).put("registro_sag", "")
                .put("repetir", 0).put("repetir_cada", 0).put("repetir_unidad", ""), false);
        MedicamentoDosisDAO.postMedicamentoDosis(new JSONObject().put("isactive", "Y").put("medicamento_sqlite_id", medicamento).put("name", "5 ml"), false);
        MedicamentoSerieDAO.postMedicamentoSerie(new JSONObject().put("isactive", "Y").put("name", "L-01")
                .put("fecha_vencimiento", "2030-01-31 00:00:00").put("medicamento_sqlite_id", medicamento), false);
        return menu;
    }

    private static void addMedicine(TratamientosDiio s) {
        // Picks medicine, dose, route and serie in that order, then clicks Agregar; the serie
        // label combines the name with its expiry 2030-01-31 in display form.
        select(s, R.id.spMedicamento, "Penicilina");
        select(s, R.id.spDosis, "5 ml");
        select(s, R.id.spVia, "Intramuscular");
        select(s, R.id.spSerie, "L-01 - 31/01/2030");
        s.findViewById(R.id.btnAgregar).performClick();
    }

    /** A text view of a list row, as the list shows it. */
    private static String cell(ListView lv, int position, int id) {
        // Builds the row from the adapter, so the text is what the row would show even if the list
        // has not laid it out.
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
    }

    private static int count(Activity a, int list) {
        return ((AdapterView<?>) a.findViewById(list)).getCount();
    }

    private static String day(int offset, java.text.SimpleDateFormat f) {
        // Shifts today by offset days, where a negative offset gives a past day; the format passed
        // in decides whether the result is display text or an SQL date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return f.format(c.getTime());
    }

    private static JSONObject row(int tratamientoSqliteId) throws Exception {
        // The "1 Año" filter is wide enough to include the twenty-day-old treatment; a null result
        // means the id is not listed, which is how an annulled treatment shows.
        JSONArray all = TratamientoDAO.getTratamientos(1, "1 Año").getJSONArray("results");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("tratamiento_sqlite_id") == tratamientoSqliteId) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void treatAnAnimalAutocompleteTheNextAndAnnulFromToday() throws Exception {
        Aplicaciones menu = device();
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        animal("1002", 1, "Vaca", "Preñada", "En Leche");
        Tratamientos list = (Tratamientos) openModule(menu, "Fundo El Peumo", 8);
        assertEquals(0, count(list, R.id.lvTratamientos));

        TratamientosDiio s = (TratamientosDiio) open(list, R.id.fabAdd);
        Wand.read("152000000001001");
        assertEquals("1001", text(s, R.id.tvDiio));
        select(s, R.id.spDiagnostico, "Mastitis");
        addMedicine(s);
        assertEquals("Medicamento agregado", alertMessage());
        s.findViewById(R.id.btnGuardar).performClick();
        // Guardar stores the current medicine list for later use, and its label counts the stored
        // medicines, here one.
        assertEquals("Guardar(1)", text(s, R.id.btnGuardar));
        ((TextView) s.findViewById(R.id.etDescripcion)).setText("Cuarto posterior");
        s.findViewById(R.id.fabAdd).performClick();
        assertEquals("Tratamiento registrado", alertMessage());

        JSONObject t = row(1);
        assertEquals("En Proceso", t.getString("estado"));
        assertEquals("1001", t.getString("diio"));
        assertEquals("Mastitis", t.getString("td_name"));
        assertEquals("Penicilina", t.getString("m_name2"));
        assertEquals("Cuarto posterior", t.getString("descripcion"));
        // fecha_tratamiento is parsed from SQL form and then formatted for display, so only the
        // date is compared with today.
        assertEquals(day(0, Utility.dfDisplay), Utility.dfDisplay.format(Utility.dfSQL.parse(t.getString("fecha_tratamiento"))));
        JSONObject med = TratamientoMedicamentoDAO.getTratamientoMedicamento(1).getJSONArray("results").getJSONObject(0);
        assertEquals("5 ml Intramuscular L-01 " + day(0, Utility.dfDisplay),
                med.getString("md_name") + " " + med.getString("tv_name") + " " + med.getString("ms_name") + " " + med.getString("fecha_aplicacion"));
        assertEquals(Arrays.asList("tratamiento 1 INSERT", "tratamiento_medicamento 1 INSERT"), drain());
        // The found count is awaited rather than read at once.
        waitForText(s, R.id.tvEncontrados, "1");
        // The new treatment stays loaded; the withdrawal warning shows.
        assertFalse(s.findViewById(R.id.spDiagnostico).isEnabled());
        // Medicine given today with resguardo_leche 5 gives milk withdrawal until today plus 5
        // days.
        assertTrue(text(s, R.id.tvInfoTratamiento), text(s, R.id.tvInfoTratamiento).contains("Resguardo en leche hasta: " + day(5, Utility.dfDisplay)));

        // The next animal: a long press forgets the loaded treatment's medicines; the saved list comes back.
        s.findViewById(R.id.tvDiio).performLongClick();
        assertEquals(0, count(s, R.id.lvMedicamentos));
        s.findViewById(R.id.tvDiio).performClick();
        diioManual(s, "1002");
        assertEquals("1002", text(s, R.id.tvDiio));
        // Restaurar brings back the list Guardar stored, so the second animal gets the same
        // medicine without picking it again.
        s.findViewById(R.id.btnRestaurar).performClick();
        assertEquals(1, count(s, R.id.lvMedicamentos));
        select(s, R.id.spDiagnostico, "Mastitis");
        ((CheckBox) s.findViewById(R.id.cbAutocompletar)).setChecked(true);
        s.findViewById(R.id.fabAdd).performClick();
        // With Autocompletar checked, the treatment is saved as Completo at once instead of En
        // Proceso.
        assertEquals("Tratamiento registrado y completado", alertMessage());
        assertEquals("Completo", row(2).getString("estado"));
        assertEquals("1002", row(2).getString("diio"));
        assertEquals(Arrays.asList("tratamiento 2 INSERT", "tratamiento_medicamento 2 INSERT"), drain());
        // After an autocompleted save the DIIO is cleared, but the medicine list stays for the
        // next animal.
        assertEquals("DIIO:", text(s, R.id.tvDiio));
        assertEquals(1, count(s, R.id.lvMedicamentos));
        waitForText(s, R.id.tvEncontrados, "2");

        // Today's treatments: a long press annuls.
        TratamientoDiioHistorial hoy = (TratamientoDiioHistorial) open(s, R.id.llEncontrados);
        ListView lv = historyList(hoy);
        // The title counts today's treatments and drops from 2 to 1 after the annulment; row 0 is
        // the first treatment, still En Proceso.
        assertEquals("Historial (2)", hoy.getTitle().toString());
        assertEquals("1001 - En Proceso", cell(lv, 0, R.id.tvId));
        longClick(lv, 0);
        answerYes();
        assertEquals("Tratamiento eliminado", alertMessage());
        assertEquals("Historial (1)", hoy.getTitle().toString());
        assertEquals(Arrays.asList("tratamiento 1 UPDATE"), drain());
        // Annulling writes an UPDATE, not a removal, and afterwards row() no longer finds
        // treatment 1.
        assertEquals(null, row(1));

        // Back in the list: the saved treatment shows without reopening the module.
        returnTo(s, hoy);
        returnTo(list, s);
        assertEquals(1, count(list, R.id.lvTratamientos));
        ListView rows = list.findViewById(R.id.lvTratamientos);
        // The summary shows milk withdrawal until today plus 5 and meat until today plus 10, from
        // the seeded 5 and 10 days.
        assertTrue(cell(rows, 0, R.id.tvResumen).endsWith("Diagnóstico: Mastitis. Observación: . Medicamentos: Penicilina. Resguardo leche: "
                        + day(5, Utility.dfDisplay) + ". Resguardo carne: " + day(10, Utility.dfDisplay)));
    }

    @Test
    public void treatmentScreenChecks() throws Exception {
        // Reopened with no user in memory (the app was closed): it hands over to Login and closes.
        ReflectionHelpers.setStaticField(Login.class, "isInMemory", false);
        // Only create runs, and that alone starts Login.
        ActivityController<TratamientosDiio> closed = Robolectric.buildActivity(TratamientosDiio.class).create();
        assertEquals(Login.class.getName(), shadowOf(closed.get()).getNextStartedActivity().getComponent().getClassName());
        closed.destroy();

        Aplicaciones menu = device();
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        animal("2002", 2, "Vaca", "Preñada", "En Leche");
        Tratamientos list = (Tratamientos) openModule(menu, "Fundo El Peumo", 8);
        TratamientosDiio s = (TratamientosDiio) open(list, R.id.fabAdd);

        s.findViewById(R.id.fabAdd).performClick();
        // Each missing input is refused in turn: no DIIO, an unknown DIIO, then storing an empty
        // medicine list.
        assertEquals("Debe ingresar un DIIO", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        s.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Debe ingresar al menos 1 medicamento para poder guardar la lista", alertMessage());

        // An animal of the other fundo is moved here when the user agrees.
        Wand.read("152000000002002");
        answerYes();
        assertEquals("2002", text(s, R.id.tvDiio));
        // 2002 was seeded with 2 as its second argument; after the yes its fundo_pg_id is 1, and
        // that move is the only drain entry.
        assertEquals(1, GanadoDAO.getGanadoDiio("2002").getInt("fundo_pg_id"));
        assertEquals(Arrays.asList("ganado " + GanadoDAO.getGanadoDiio("2002").getInt("ganado_sqlite_id") + " UPDATE"), drain());

        s.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe seleccionar un diagnóstico", alertMessage());
        select(s, R.id.spDiagnostico, "Mastitis");
        s.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar al menos 1 medicamento", alertMessage());
        // Agregar checks medicine, dose, route and serie in that order and reports the first one
        // missing, so each select clears one refusal.
        s.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Debe seleccionar un medicamento", alertMessage());
        select(s, R.id.spMedicamento, "Penicilina");
        s.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Debe seleccionar una dosis", alertMessage());
        select(s, R.id.spDosis, "5 ml");
        s.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Debe seleccionar una vía", alertMessage());
        select(s, R.id.spVia, "Oral");
        s.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Debe seleccionar una serie", alertMessage());
        select(s, R.id.spSerie, "L-01 - 31/01/2030");
        s.findViewById(R.id.btnAgregar).performClick();
        assertEquals("Medicamento agregado", alertMessage());
        // The same medicine on the same day: added, with a warning.
        addMedicine(s);
        assertTrue(alertMessage().contains("PRECAUCIÓN! Ya se ingresó anteriormente el medicamento seleccionado el día de hoy"));
        // The same medicine on the same day is still added, so the list holds 2 rows.
        assertEquals(2, count(s, R.id.lvMedicamentos));
        ((CheckBox) s.findViewById(R.id.cbAutocompletar)).setChecked(true);
        s.findViewById(R.id.fabAdd).performClick();
        assertEquals("Tratamiento registrado y completado", alertMessage());

        // A second treatment the same day is warned about.
        Wand.read("152000000002002");
        // The warning appears as soon as 2002 is read, because that animal already has a treatment
        // saved today.
        assertEquals("EL ANIMAL YA TIENE UN TRATAMIENTO REGISTRADO EL DÍA DE HOY", alertMessage());
    }

    @Test
    public void continueCompleteAndAnnulInProcessTreatments() throws Exception {
        Aplicaciones menu = device();
        int vaca = animal("1001", 1, "Vaca", "Preñada", "En Leche").getInt("ganado_sqlite_id");
        int otra = animal("1002", 1, "Vaca", "Preñada", "En Leche").getInt("ganado_sqlite_id");
        // In-process treatments started on another device, three and twenty days ago.
        long t1 = inProcess(vaca, -3, "Cojera");
        long t2 = inProcess(otra, -20, "Fiebre");
        Tratamientos list = (Tratamientos) openModule(menu, "Fundo El Peumo", 8);
        // The default list shows only t1, three days old; t2, twenty days old, appears once the
        // month filter is chosen.
        assertEquals(1, count(list, R.id.lvTratamientos));

        TratamientosDiio s = (TratamientosDiio) open(list, R.id.fabAdd);
        Wand.read("152000000001001");
        AlertDialog enProceso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tratamientos En Proceso", shadowOf(enProceso).getTitle().toString());
        // Picking item 0 loads that in-process treatment: its diagnosis is locked, and its
        // description and one medicine are filled in.
        click((ListView) shadowOf(enProceso).getView(), 0);
        assertFalse(s.findViewById(R.id.spDiagnostico).isEnabled());
        assertEquals("Cojera", text(s, R.id.etDescripcion));
        assertEquals(1, count(s, R.id.lvMedicamentos));
        // Medicine given three days ago with a 5-day milk withdrawal leaves milk withdrawal until
        // today plus 2.
        assertTrue(text(s, R.id.tvInfoTratamiento).startsWith("PRECAUCIÓN! Animal con resguardo\nResguardo en leche hasta: " + day(2, Utility.dfDisplay)));

        // Agregar writes at once; the delete icon deactivates; the last one stays.
        addMedicine(s);
        assertEquals(2, count(s, R.id.lvMedicamentos));
        // With a loaded treatment, Agregar writes at once; the new row is id 3, after the two rows
        // inProcess posted.
        assertEquals(Arrays.asList("tratamiento_medicamento 3 INSERT"), drain());
        ListView meds = s.findViewById(R.id.lvMedicamentos);
        meds.getAdapter().getView(0, null, meds).findViewById(R.id.ivDelete).performClick();
        answerYes();
        assertEquals("Medicamento eliminado", alertMessage());
        // Row 0 is the medicine inProcess posted for t1, id 1, and deleting it writes an UPDATE.
        assertEquals(Arrays.asList("tratamiento_medicamento 1 UPDATE"), drain());
        assertEquals(1, count(s, R.id.lvMedicamentos));
        meds.getAdapter().getView(0, null, meds).findViewById(R.id.ivDelete).performClick();
        answerYes();
        // Deleting the only remaining medicine is refused, so at least one always stays.
        assertTrue(alertMessage().startsWith("No puede eliminar todos los medicamentos"));

        ((CheckBox) s.findViewById(R.id.cbAutocompletar)).setChecked(true);
        s.findViewById(R.id.fabAdd).performClick();
        // Saving a loaded treatment reports "guardado" rather than "registrado" and updates t1
        // instead of inserting a new row.
        assertEquals("Tratamiento guardado y completado", alertMessage());
        assertEquals("Completo", row((int) t1).getString("estado"));
        assertEquals(Arrays.asList("tratamiento " + t1 + " UPDATE"), drain());
        assertEquals("DIIO:", text(s, R.id.tvDiio));
        returnTo(list, s);
        ListView lv = list.findViewById(R.id.lvTratamientos);
        assertEquals("1001", cell(lv, 0, R.id.tvId));

        // The list: a month's filter shows the older one; Tratamiento completes it (the list reloads).
        shadowOf(list).clickMenuItem(R.id.un_mes);
        assertEquals(2, count(list, R.id.lvTratamientos));
        Tratamiento detalle = (Tratamiento) openRow(list, R.id.lvTratamientos, 0);
        // After the month filter, row 0 is t2, for animal 1002, so the detail opened is t2's.
        assertEquals(t2, ((JSONObject) lv.getItemAtPosition(0)).getInt("tratamiento_sqlite_id"));
        // Position 0 of the detail completes after a yes; clicking it again is refused once the
        // treatment is Completo.
        click((ListView) detalle.findViewById(R.id.lvTipo), 0);
        answerYes();
        assertEquals("Tratamiento completado", alertMessage());
        assertEquals("Completo", row((int) t2).getString("estado"));
        assertEquals(Arrays.asList("tratamiento " + t2 + " UPDATE"), drain());
        click((ListView) detalle.findViewById(R.id.lvTipo), 0);
        assertEquals("El tratamiento ya se encuentra completo", alertMessage());
        returnTo(list, detalle);
        // After the list reloads, t2's row for 1002 is at position 1.
        assertEquals("1002", cell(lv, 1, R.id.tvId));

        // Liberación leche: only the treatment whose milk withdrawal has not ended.
        shadowOf(list).clickMenuItem(R.id.liberacion_leche);
        // Only t1 remains: its milk withdrawal runs until today plus 2, while t2's ended fifteen
        // days ago (20 days back plus 5).
        assertEquals(1, count(list, R.id.lvTratamientos));
        // A long press annuls; the list reloads.
        longClick(lv, 0);
        answerYes();
        assertEquals("Tratamiento eliminado", alertMessage());
        assertEquals(0, count(list, R.id.lvTratamientos));
        assertEquals(Arrays.asList("tratamiento " + t1 + " UPDATE"), drain());
        // Annulling t1 also clears the animal's tratamiento_info.
        assertEquals("", GanadoDAO.getGanadoDiio("1001").getString("tratamiento_info"));
    }

    private long inProcess(int ganado, int days, String descripcion) throws Exception {
        // The same past date goes into created, fecha_tratamiento and fecha_aplicacion, so the
        // withdrawal dates count from that day.
        String when = day(days, Utility.dfSQL);
        long t = TratamientoDAO.postTratamiento(new JSONObject().put("created", when).put("ganado_sqlite_id", ganado)
                .put("fundo_pg_id", 1).put("estado", "En Proceso").put("descripcion", descripcion)
                .put("fecha_tratamiento", when).put("tratamiento_diagnostico_sqlite_id", diagnostico), false);
        // Dose, serie and route are given as id 1, and the medicine is the seeded one, so each
        // in-process treatment starts with one medicine.
        TratamientoMedicamentoDAO.postTratamientoMedicamento(new JSONObject().put("isactive", "Y").put("created", when)
                .put("tratamiento_sqlite_id", t).put("medicamento_sqlite_id", medicamento).put("fecha_aplicacion", when)
                .put("medicamento_dosis_sqlite_id", 1).put("medicamento_serie_sqlite_id", 1).put("tratamiento_via_pg_id", 1), false);
        return t;
    }
}
