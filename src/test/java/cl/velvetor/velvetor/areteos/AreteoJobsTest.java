/*
 * Drives the tagging module through its three tab pages: calf registration from a collar,
 * registering an animal that turns up, and replacing a DIIO. The AppDriver helpers log in, seed
 * animals, open the module, pick spinner items and feed wand reads or typed DIIOs. Each test then
 * checks the toast, the rows the DAOs return, the sync queue entries in their order, the found
 * counter and the history screen opened from that counter. The static helpers at the end find a
 * fragment's page, switch tabs, choose a sort order in a history, look up a collar id and seed a
 * calving. They are public so other test classes can reuse them.
 */
package cl.velvetor.velvetor.areteos;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.AltaMuertoDAO;
import cl.velvetor.velvetor.sqlite.AparicionDAO;
import cl.velvetor.velvetor.sqlite.CambioDiioDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tagging (Areteo → Alta, Aparición, Cambio DIIO) and their histories. */
public class AreteoJobsTest extends AppDriver {

    @Test
    public void tagCollaredCalvesAliveAndDeadThenReviewThem() throws Exception {
        // Two calvings of the same mother, each with its own collar, are seeded before the module
        // is opened; the later steps pick each collar by its name.
        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject madre = animal("1001", 1, "Vaca", "Parida", "Calostro");
        // collar() resolves the server ids by name, because the ids are needed both to seed the
        // calvings and to match the "collar <id> UPDATE" entries in the queue.
        int c101 = collar("C-101"), c102 = collar("C-102");
        parto(madre, c101, "Hembra");
        parto(madre, c102, "Macho");
        Areteo areteo = (Areteo) openModule(menu, "Fundo El Peumo", 1);
        View alta = page(areteo, Alta.class);

        select(alta, R.id.spCollar, "C-101");
        // Choosing the collar alone fills the sex spinner: C-101 was seeded with a female calving,
        // so "Hembra" is expected without selecting a sex.
        assertEquals("Hembra", ((Spinner) alta.findViewById(R.id.spSexo)).getSelectedItem());
        select(alta, R.id.spEstado, "Vivo");
        select(alta, R.id.spRaza, "Jersey");
        // The wand read feeds the EID inferred from DIIO 5001; the screen then shows the 15-digit
        // EID 152000000005001, whose last digits are the DIIO.
        Wand.read(AreteoHelper.getInferirEid("5001"));
        assertEquals("152000000005001", text(alta, R.id.tvEid));
        alta.findViewById(R.id.fabAdd).performClick();
        assertEquals("Animal registrado", ShadowToast.getTextOfLatestToast());
        // The newest registration for fundo 1 under "Hoy"/"Ingreso" is read back, and one joined
        // string checks the DIIO, EID, animal type, breed, collar, mother's DIIO and the seeded
        // calving date.
        JSONObject cria = AltaDAO.getAltas(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("5001 152000000005001 Ternera Jersey C-101 1001 2020-05-04 00:00:00",
                cria.getString("d_diio") + " " + cria.getString("eid") + " " + cria.getString("tipo_ganado") + " "
                        + cria.getString("r_name") + " " + cria.getString("c_name") + " " + cria.getString("d2_diio")
                        + " " + cria.getString("fecha_nacimiento"));
        // The collar was seeded as taken; after the calf is tagged it is expected to be available
        // again.
        assertEquals("Si", CollarDAO.getCollarToSync(c101).getString("disponible"));
        // Entries read "table id operation" in write order: the calf's DIIO and animal get id 2
        // because the seeded mother holds 1, then the registration, then the collar update.
        assertEquals(Arrays.asList("diio 2 INSERT", "ganado 2 INSERT", "alta 1 INSERT", "collar " + c101 + " UPDATE"), queue());
        assertEquals("1", text(alta, R.id.tvEncontrados));

        // The dead-calf path writes an alta_muerto row and no new animal, so the queue grows by
        // two entries at positions 4 and 5, after the four checked above.
        select(alta, R.id.spCollar, "C-102");
        select(alta, R.id.spEstado, "Muerto");
        alta.findViewById(R.id.fabAdd).performClick();
        assertEquals("Registrado", ShadowToast.getTextOfLatestToast());
        JSONArray muertos = AltaMuertoDAO.getAltaMuertos(1, "Ingreso").getJSONArray("results");
        assertEquals("C-102 1001", muertos.getJSONObject(0).getString("c_name") + " " + muertos.getJSONObject(0).getString("diio"));
        assertEquals("Si", CollarDAO.getCollarToSync(c102).getString("disponible"));
        assertEquals(Arrays.asList("alta_muerto 1 INSERT", "collar " + c102 + " UPDATE"), queue().subList(4, 6));
        assertEquals(1, ((Spinner) alta.findViewById(R.id.spCollar)).getCount());

        // Called before the tap, so that startNext right after it returns the activity this tap
        // launches.
        forgetStarted(areteo);
        alta.findViewById(R.id.llEncontrados).performClick();
        AppCompatActivity tabs = (AppCompatActivity) startNext(areteo);
        // The title counts only the one live calf; the dead calf appears on the second tab.
        assertEquals("Historial (1)", tabs.getTitle().toString());
        sort(tabs, R.id.action_todos, 0); // by DIIO
        assertEquals(1, ((ListView) page(tabs, AltaHistorial.class).findViewById(R.id.lvHistorial)).getCount());
        // Each history tab sorts through its own menu item: action_todos for the live list,
        // action_settings for the dead list on tab 1.
        ListView lvMuertos = tab(tabs, 1, AltaMuertoHistorial.class).findViewById(R.id.lvHistorial);
        sort(tabs, R.id.action_settings, 0);
        assertEquals(1, lvMuertos.getCount());
        // The adapter builds the row view directly, so its text is checked without laying out the
        // list.
        View row = lvMuertos.getAdapter().getView(0, null, lvMuertos);
        assertEquals("Collar: C-102", text(row, R.id.tvCollar));
    }

    @Test
    public void registerAnAnimalThatTurnsUpWithUltrasoundAndWeight() throws Exception {
        Areteo areteo = (Areteo) openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 1);
        // Aparición is the tab at index 1; tab() selects it as a user would and returns its page.
        View aparicion = tab(areteo, 1, Aparicion.class);
        aparicion.findViewById(R.id.tvDiio).performClick();
        // A DIIO typed with leading zeros, "0007001", is later found as 7001 and gives the EID
        // 152000000007001.
        diioManual(areteo, "0007001");
        assertEquals("152000000007001", text(aparicion, R.id.tvEid));
        select(aparicion, R.id.spTipoGanado, "Vaca");
        select(aparicion, R.id.spRaza, "Holstein");
        select(aparicion, R.id.spEstadoReproductivo, "Preñada");
        select(aparicion, R.id.spEstadoLeche, "En Leche");
        ((EditText) aparicion.findViewById(R.id.etDiasPrenez)).setText("120");
        ((EditText) aparicion.findViewById(R.id.etPeso)).setText("450.5");
        // One submit writes five records in this order: DIIO, animal, appearance, an ultrasound
        // carrying the 120 days of pregnancy, and a weighing of 450.5, as the queue check below
        // confirms.
        aparicion.findViewById(R.id.fabAdd).performClick();

        assertEquals("Animal registrado", ShadowToast.getTextOfLatestToast());
        JSONObject vaca = GanadoDAO.getGanadoDiio("7001");
        assertEquals("Vaca Holstein Preñada En Leche 1", vaca.getString("tipo_ganado") + " " + vaca.getString("r_name") + " "
                + vaca.getString("estado_reproductivo") + " " + vaca.getString("estado_leche") + " " + vaca.getInt("fundo_pg_id"));
        JSONObject ap = AparicionDAO.getApariciones(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("7001 152000000007001", ap.getString("diio") + " " + ap.getString("eid"));
        JSONObject eco = EcografiaDAO.getAllEcografia(vaca.getInt("ganado_sqlite_id")).getJSONArray("results").getJSONObject(0);
        assertEquals("Preñada 120", eco.getString("estado") + " " + eco.getInt("dias_prenez"));
        // The only weighing written is the first row, compared with a 0.001 tolerance because it
        // is a double.
        assertEquals(450.5, PesajeDAO.getUltimosDosPesajes(vaca.getInt("ganado_sqlite_id"))
                .getJSONArray("results").getJSONObject(0).getDouble("peso"), 0.001);
        assertEquals(Arrays.asList("diio 1 INSERT", "ganado 1 INSERT", "aparicion 1 INSERT", "ecografia 1 INSERT", "pesaje 1 INSERT"), queue());
        assertEquals("1", text(aparicion, R.id.tvEncontrados));
        // After the save the DIIO label returns to its bare caption, ready for the next animal.
        assertEquals("DIIO:", text(aparicion, R.id.tvDiio));

        forgetStarted(areteo);
        aparicion.findViewById(R.id.llEncontrados).performClick();
        Activity historial = startNext(areteo);
        assertEquals("Historial (1)", historial.getTitle().toString());
        sort(historial, R.id.action_todos, 0); // by DIIO
        assertEquals(1, ((ListView) historial.findViewById(R.id.lvHistorial)).getCount());
    }

    @Test
    public void replaceAnAnimalsDiio() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject vaca = animal("1234", 1, "Vaca", "Preñada", "En Leche");
        Areteo areteo = (Areteo) openModule(menu, "Fundo El Peumo", 1);
        // Cambio DIIO is the tab at index 2; the new DIIO is entered first, then the old one, each
        // through the typed-DIIO dialog.
        View cambio = tab(areteo, 2, CambioDiio.class);
        cambio.findViewById(R.id.tvDiio).performClick();
        diioManual(areteo, "8001");
        cambio.findViewById(R.id.tvDiioAnterior).performClick();
        diioManual(areteo, "1234");
        assertEquals("1234", text(cambio, R.id.tvDiioAnterior));
        cambio.findViewById(R.id.fabAdd).performClick();

        assertEquals("Cambio de DIIO registrado", ShadowToast.getTextOfLatestToast());
        JSONObject nuevo = GanadoDAO.getGanadoDiio("8001");
        // The new DIIO points at the same animal row, so the change re-tags the existing animal
        // instead of creating another.
        assertEquals(vaca.getInt("ganado_sqlite_id"), nuevo.getInt("ganado_sqlite_id"));
        assertEquals("152000000008001", DiioDAO.getDiioToSync(nuevo.getInt("diio_sqlite_id")).getString("eid"));
        assertEquals("Y", DiioDAO.getDiioToSync(vaca.getInt("diio_sqlite_id")).getString("isactive"));
        JSONObject row = CambioDiioDAO.getCambiosDiio(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("8001 1234", row.getString("d1_diio") + " " + row.getString("d2_diio"));
        // The queue holds a new DIIO (id 2, after the seeded animal's 1), the change row, and an
        // UPDATE of the existing animal rather than an INSERT.
        assertEquals(Arrays.asList("diio 2 INSERT", "cambio_diio 1 INSERT", "ganado 1 UPDATE"), queue());
        assertEquals("1", text(cambio, R.id.tvEncontrados));
        assertEquals("DIIO Anterior:", text(cambio, R.id.tvDiioAnterior));

        forgetStarted(areteo);
        cambio.findViewById(R.id.llEncontrados).performClick();
        Activity historial = startNext(areteo);
        assertEquals("Historial (1)", historial.getTitle().toString());
        sort(historial, R.id.action_todos, 1); // by the old DIIO
        ListView lv = historial.findViewById(R.id.lvHistorial);
        assertEquals(1, lv.getCount());
        assertEquals("DIIO Anterior: 1234", text(lv.getAdapter().getView(0, null, lv), R.id.tvDiioAnterior));
    }

    @Test
    public void areteoScreensRefuseMissingFieldsUnknownAndDuplicateDiios() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        Areteo areteo = (Areteo) openModule(menu, "Fundo El Peumo", 1);

        View alta = page(areteo, Alta.class);
        alta.findViewById(R.id.fabAdd).performClick();
        // Each refusal is checked right after the action that causes it, before a later action can
        // show another message.
        assertEquals("Debe completar todos los campos", shown());
        // Reading the EID of a DIIO already on the device is refused on Alta, and the DIIO label
        // keeps its bare caption.
        Wand.read(AreteoHelper.getInferirEid("1001"));
        assertEquals("DIIO ya existe", shown());
        assertEquals("DIIO:", text(alta, R.id.tvDiio));

        View aparicion = tab(areteo, 1, Aparicion.class);
        aparicion.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar un DIIO", shown());
        aparicion.findViewById(R.id.tvDiio).performClick();
        // The typed-DIIO dialog refuses the existing 1001, so the label has to be tapped again
        // before the next typed DIIO.
        assertEquals("DIIO ya existe", refused(areteo, "1001"));
        aparicion.findViewById(R.id.tvDiio).performClick();
        diioManual(areteo, "7002");
        // Aparición checks its fields in a fixed order (type, breed, reproductive state, days of
        // pregnancy), and each submit names the first one still wrong; with "Preñada" chosen and
        // no days typed, the days check fails.
        aparicion.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe seleccionar un tipo de ganado", shown());
        select(aparicion, R.id.spTipoGanado, "Vaquilla");
        aparicion.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe seleccionar una raza", shown());
        select(aparicion, R.id.spRaza, "Jersey");
        aparicion.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe seleccionar un estado reproductivo", shown());
        select(aparicion, R.id.spEstadoReproductivo, "Preñada");
        aparicion.findViewById(R.id.fabAdd).performClick();
        assertEquals("Dias de preñez no válido", shown());

        View cambio = tab(areteo, 2, CambioDiio.class);
        cambio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", shown());
        cambio.findViewById(R.id.tvDiioAnterior).performClick();
        assertEquals("DIIO no existe", refused(areteo, "4040"));
        // None of the refused actions wrote anything, so the sync queue stays empty.
        assertEquals(new ArrayList<String>(), queue());
    }

    // ------------------------------------------- helpers (PartoJobsTest uses them too)

    /** The root view of the tab host's page showing that fragment. */
    public static View page(AppCompatActivity host, Class<? extends Fragment> type) {
        // The first fragment of the given class wins, and its root view is returned;
        // Fragment.getView() is null while a fragment has no view.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type.getSimpleName() + " is not a page of " + host);
    }

    /** Taps the tab, as a user does, and returns its page. */
    public static View tab(AppCompatActivity host, int index, Class<? extends Fragment> type) {
        ((TabLayout) host.findViewById(R.id.tabLayout)).getTabAt(index).select();
        // Lets pending work run so that the selected tab's page is in place before page() looks
        // for it.
        idle();
        return page(host, type);
    }

    /** Picks the history's menu item, then an order in the "Ordenar por" list it opens. */
    public static void sort(Activity history, int menuItem, int order) {
        shadowOf(history).clickMenuItem(menuItem);
        // The menu click must open a dialog titled "Ordenar por"; otherwise chooseItem would pick
        // from a wrong or absent list, so this check fails first with a clear message.
        assertTrue("no \"Ordenar por\"", alert().isShowing() && "Ordenar por".equals(shadowOf(alert()).getTitle().toString()));
        chooseItem(order);
    }

    public static int collar(String name) throws Exception {
        // Searches fundo 1's collars by exact name and returns the server id; an unknown name
        // fails the test with that name.
        JSONArray all = CollarDAO.getCollaresParto(1).getJSONArray("results");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i).getInt("collar_pg_id");
        }
        throw new AssertionError(name);
    }

    /** A calving recorded today on the device (test data, not queued): its collar is taken. */
    public static long parto(JSONObject madre, int collarPgId, String sexo) throws Exception {
        // The calving belongs to fundo 1 and carries today's created time but the fixed birth date
        // 2020-05-04, which the Alta check later expects as the calf's fecha_nacimiento; the false
        // argument matches the empty queue the tests assume before acting.
        long id = PartoDAO.postParto(new JSONObject().put("isactive", "Y").put("created", Utility.dfSQL.format(new Date()))
                .put("estado", "Vivo").put("sexo", sexo).put("collar_pg_id", collarPgId).put("tipo_parto_pg_id", 1)
                .put("fundo_pg_id", 1).put("ganado_sqlite_id", madre.getInt("ganado_sqlite_id"))
                .put("fecha_parto", "2020-05-04 00:00:00"), false);
        // Only a positive collar id marks that collar as taken ("disponible" "No"), also without
        // queuing, so the calf registration can later offer it and free it.
        if (collarPgId > 0) {
            CollarDAO.putCollar(new JSONObject().put("isactive", "Y").put("disponible", "No").put("collar_pg_id", collarPgId), false);
        }
        return id;
    }
}
