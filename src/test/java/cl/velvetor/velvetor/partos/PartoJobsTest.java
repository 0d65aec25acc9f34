/*
 * Tests the Parto module's two tabs. PartoConCollar records a calving and gives the calf a collar,
 * which Areteo's Alta then offers; PartoSinCollar tags the calf at once with its own DIIO.
 * Animals, ecografias, collars and calvings are seeded through AppDriver helpers and through
 * statics shared from AreteoJobsTest. Results are checked in DAO rows and in queue(), which
 * returns every sync entry so far in order, which is why one check reads a subList. The tab
 * counters reload in the background and are polled by counters. The history test deletes calvings
 * and checks that the collar, the calf and the alta are released in turn.
 */
package cl.velvetor.velvetor.partos;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.Alta;
import cl.velvetor.velvetor.areteos.Areteo;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.utils.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static cl.velvetor.velvetor.areteos.AreteoJobsTest.collar;
import static cl.velvetor.velvetor.areteos.AreteoJobsTest.page;
import static cl.velvetor.velvetor.areteos.AreteoJobsTest.parto;
import static cl.velvetor.velvetor.areteos.AreteoJobsTest.sort;
import static cl.velvetor.velvetor.areteos.AreteoJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Calvings with a collar or with the calf tagged at once, their history and the cows due. */
public class PartoJobsTest extends AppDriver {

    /**
     * Today's date part from dfSQL with the time set to 00:00:00. Calvings and births are stored
     * as a day in this form.
     */
    private static final String HOY = Utility.dfSQL.format(new Date()).substring(0, 10) + " 00:00:00";

    @Test
    public void calvingGivesTheCalfACollarThatAltaThenOffers() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // A pregnant heifer with a 270-day ecografia dated now counts as due (faltantes 1) and as
        // a candidate.
        JSONObject madre = animal("1001", 1, "Vaquilla", "Preñada", "");
        ecografia(madre, Utility.dfSQL.format(new Date()), "Preñada", 270);
        int c101 = collar("C-101");
        Parto parto = (Parto) openModule(menu, "Fundo El Peumo", 3);
        View con = page(parto, PartoConCollar.class);
        assertEquals("1", text(con, R.id.tvFaltantes));
        con.findViewById(R.id.tvDiio).performClick();
        diioManual(parto, "1001");
        assertEquals("Es candidato", text(con, R.id.tvEsCandidato));
        // A submission on this tab needs type, subtype, state, sex and a free collar.
        select(con, R.id.spTipoParto, "Natural");
        select(con, R.id.spSubTipoParto, "Normal");
        select(con, R.id.spEstado, "Vivo");
        select(con, R.id.spSexo, "Hembra");
        select(con, R.id.spCollar, "C-101");
        con.findViewById(R.id.fabAdd).performClick();

        assertEquals("Parto registrado", ShadowToast.getTextOfLatestToast());
        // After the calving the tab reads 1 found today and 0 due.
        counters(con, "1", "0");
        JSONObject p = PartoDAO.getPartos(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("1001 Natural Normal Vivo Hembra C-101 " + HOY, p.getString("diio") + " " + p.getString("tp_name") + " "
                + p.getString("stp_name") + " " + p.getString("estado") + " " + p.getString("sexo") + " "
                + p.getString("c_name") + " " + p.getString("fecha_parto"));
        JSONObject m = GanadoDAO.getGanadoDiio("1001");
        // The heifer becomes a Vaca, with estado_reproductivo Parida and estado_leche Calostro.
        assertEquals("Vaca Parida Calostro", m.getString("tipo_ganado") + " " + m.getString("estado_reproductivo") + " " + m.getString("estado_leche"));
        assertEquals("No", CollarDAO.getCollarToSync(c101).getString("disponible"));
        // The order is the calving, then the mother, then the collar marked disponible No.
        assertEquals(Arrays.asList("parto 1 INSERT", "ganado 1 UPDATE", "collar " + c101 + " UPDATE"), queue());
        // The form clears its DIIO, and the collar spinner drops to 2 entries.
        assertEquals("DIIO:", text(con, R.id.tvDiio));
        assertEquals(2, ((Spinner) con.findViewById(R.id.spCollar)).getCount());

        // The calf's collar now waits in Areteo → Alta, with the sex of this calving.
        View alta = page((Areteo) openModule(menu, "Fundo El Peumo", 1), Alta.class);
        select(alta, R.id.spCollar, "C-101");
        assertEquals("Hembra", ((Spinner) alta.findViewById(R.id.spSexo)).getSelectedItem());
    }

    @Test
    public void calvingTagsTheCalfAtOnceForACowMovedFromAnotherFundo() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // The cow belongs to fundo 2 while the calving is on Fundo El Peumo, which is fundo 1.
        animal("1001", 2, "Vaca", "Preñada", "Seca");
        Parto parto = (Parto) openModule(menu, "Fundo El Peumo", 3);
        View sin = tab(parto, 1, PartoSinCollar.class);
        Wand.read(AreteoHelper.getInferirEid("1001"));
        assertTrue(alertMessage(), alertMessage().startsWith("El DIIO figura en otro predio"));
        // Answering Yes moves her. That move is the first ganado 1 UPDATE in the queue, before the
        // calving is written.
        answerYes();
        assertEquals("1001", text(sin, R.id.tvDiioMadre));
        sin.findViewById(R.id.tvDiioCria).performClick();
        diioManual(parto, "2002");
        select(sin, R.id.spTipoParto, "Inducción");
        select(sin, R.id.spEstado, "Vivo");
        select(sin, R.id.spSexo, "Macho");
        select(sin, R.id.spRaza, "Holstein");
        // Without a collar the tab needs type, state, sex, breed and the calf's DIIO.
        sin.findViewById(R.id.fabAdd).performClick();

        assertEquals("Parto registrado", ShadowToast.getTextOfLatestToast());
        counters(sin, "1", "0");
        JSONObject p = PartoDAO.getPartos(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals("1001 Inducción Vivo Macho 2002 Ternero Holstein", p.getString("diio") + " " + p.getString("tp_name") + " "
                + p.getString("estado") + " " + p.getString("sexo") + " " + p.getString("cria_diio") + " "
                + p.getString("cria_tipo_ganado") + " " + p.getString("cria_raza"));
        JSONObject m = GanadoDAO.getGanadoDiio("1001");
        assertEquals("1 Parida Calostro", m.getInt("fundo_pg_id") + " " + m.getString("estado_reproductivo") + " " + m.getString("estado_leche"));
        JSONObject cria = GanadoDAO.getGanadoDiio("2002");
        // The calf is born today in fundo 1, and its diio row stores the EID 152000000002002.
        assertEquals(HOY + " 1", cria.getString("fecha_nacimiento") + " " + cria.getInt("fundo_pg_id"));
        assertEquals("152000000002002", DiioDAO.getDiioToSync(cria.getInt("diio_sqlite_id")).getString("eid"));
        // An alta row is written for the calf, carrying the mother's DIIO in d2_diio.
        assertEquals("1001", AltaDAO.getAltas(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0).getString("d2_diio"));
        // The order is: mother moved, calving, mother's new state, calf's diio 2, ganado 2, alta
        // 1.
        assertEquals(Arrays.asList("ganado 1 UPDATE", "parto 1 INSERT", "ganado 1 UPDATE", "diio 2 INSERT", "ganado 2 INSERT", "alta 1 INSERT"), queue());
        assertEquals("DIIO Cría:", text(sin, R.id.tvDiioCria));
    }

    @Test
    public void cowsDueToCalveAndDeletingCalvingsFreesTheCollarAndTheCalf() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // The mother already has two calvings: one whose Hembra calf wears C-101, and one Macho
        // whose calf 2002 is linked to an alta through parto_sqlite_id. The cows 3003 (ecografia
        // at 200 days) and 3004 are due, so the tab reads 2 found and 2 due.
        JSONObject madre = animal("1001", 1, "Vaca", "Parida", "Calostro");
        ecografia(animal("3003", 1, "Vaca", "Preñada", "Seca"), Utility.dfSQL.format(new Date()), "Preñada", 200);
        animal("3004", 1, "Vaquilla", "Preñada", "");
        int c101 = collar("C-101");
        parto(madre, c101, "Hembra");
        long conCria = parto(madre, 0, "Macho");
        JSONObject cria = animal("2002", 1, "Ternero", "", "");
        AltaDAO.postAlta(new JSONObject().put("isactive", "Y").put("ganado_sqlite_id", cria.getInt("ganado_sqlite_id"))
                .put("created", Utility.dfSQL.format(new Date())).put("diio_sqlite_id", cria.getInt("diio_sqlite_id"))
                .put("fundo_pg_id", 1).put("parto_sqlite_id", conCria), false);
        Parto parto = (Parto) openModule(menu, "Fundo El Peumo", 3);
        View con = page(parto, PartoConCollar.class);
        assertEquals("2 2", text(con, R.id.tvEncontrados) + " " + text(con, R.id.tvFaltantes));

        forgetStarted(parto);
        con.findViewById(R.id.llFaltantes).performClick();
        Activity due = startNext(parto);
        ListView faltantes = historyList(due);
        assertEquals(2, faltantes.getCount());
        // The first due row shows the ecografia's 200 days.
        assertEquals("Días preñez: 200", text(faltantes.getAdapter().getView(0, null, faltantes), R.id.tvDiasPrenez));
        returnTo(parto, due);

        con.findViewById(R.id.llEncontrados).performClick();
        Activity historial = startNext(parto);
        final ListView lv = historyList(historial);
        assertEquals("Historial (2)", historial.getTitle().toString());
        // The current adapter is kept, because sorting to all calvings replaces it, and the wait
        // below compares by identity.
        final Object hoy = lv.getAdapter();
        sort(historial, R.id.action_todos, 1); // by Ingreso, newest first
        waitFor("the list of all calvings", () -> lv.getAdapter() != hoy);
        longClick(lv, 0); // newest first: the calving whose calf was tagged
        assertTrue(alertMessage().contains("eliminará el parto y la cría"));
        answerYes();
        // Deleting the calving with the tagged calf sets the calf's ganado and diio to isactive N
        // and deactivates its alta.
        assertEquals("N N", GanadoDAO.getGanado(cria.getInt("ganado_sqlite_id")).getString("isactive") + " "
                + DiioDAO.getDiioToSync(cria.getInt("diio_sqlite_id")).getString("isactive"));
        assertEquals(0, AltaDAO.getAltas(1, "Todos", "Ingreso").getJSONArray("results").length());
        // Ids 4 belong to calf 2002, the fourth animal seeded after 1001, 3003 and 3004. The
        // calving itself is updated last.
        assertEquals(Arrays.asList("diio 4 UPDATE", "ganado 4 UPDATE", "alta 1 UPDATE", "parto 2 UPDATE"), queue());
        assertEquals("Historial (1)", historial.getTitle().toString());

        longClick(lv, 0); // the calving whose calf still wears the collar
        answerYes();
        assertEquals("Si", CollarDAO.getCollarToSync(c101).getString("disponible"));
        // These are the two entries after the four above: C-101 goes back to disponible Si, and
        // calving 1 is deactivated.
        assertEquals(Arrays.asList("collar " + c101 + " UPDATE", "parto 1 UPDATE"), queue().subList(4, 6));
        assertEquals(0, PartoDAO.getPartos(1, "Todos", "Ingreso").getJSONArray("results").length());
        // Deleting its calvings leaves the mother's reproductive state at Parida.
        assertEquals("Parida", GanadoDAO.getGanadoDiio("1001").getString("estado_reproductivo"));

        // Back on the parto tabs, the counters are read again.
        returnTo(parto, historial);
        // Returning rereads the counters: 0 found and 2 due.
        assertEquals("0 2", text(con, R.id.tvEncontrados) + " " + text(con, R.id.tvFaltantes));
    }

    @Test
    public void partoScreensRefuseMissingFieldsUnknownAndDuplicateDiios() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Preñada", "Seca");
        Parto parto = (Parto) openModule(menu, "Fundo El Peumo", 3);

        View con = page(parto, PartoConCollar.class);
        con.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", shown());
        con.findViewById(R.id.tvDiio).performClick();
        // A DIIO typed by hand and one read by the wand are refused the same way when unknown.
        assertEquals("DIIO no existe", refused(parto, "4040"));
        Wand.read(AreteoHelper.getInferirEid("4041"));
        assertEquals("DIIO no existe", shown());
        con.findViewById(R.id.tvDiio).performClick();
        diioManual(parto, "1001");
        select(con, R.id.spTipoParto, "Natural");
        select(con, R.id.spEstado, "Vivo");
        select(con, R.id.spSexo, "Hembra");
        con.findViewById(R.id.fabAdd).performClick(); // no subtipo, no collar
        assertEquals("Debe completar todos los campos", shown());

        View sin = tab(parto, 1, PartoSinCollar.class);
        sin.findViewById(R.id.tvDiioCria).performClick();
        // On the calf's field, a DIIO that already exists is refused.
        assertEquals("DIIO ya existe", refused(parto, "1001"));
        Wand.read(AreteoHelper.getInferirEid("1001")); // a known tag is the mother
        select(sin, R.id.spTipoParto, "Inducción");
        // A stillborn calving is accepted without sex, breed or calf DIIO, and its queue entries
        // are the only ones in this test.
        select(sin, R.id.spEstado, "Muerto");
        sin.findViewById(R.id.fabAdd).performClick();
        assertEquals("Parto registrado", ShadowToast.getTextOfLatestToast());
        sin.findViewById(R.id.tvDiioMadre).performClick();
        diioManual(parto, "1001");
        // The same mother cannot get a second calving on the same day.
        assertEquals("EL ANIMAL YA TIENE UN PARTO REGISTRADO EL DÍA DE HOY", shown());
        select(sin, R.id.spEstado, "Vivo");
        sin.findViewById(R.id.fabAdd).performClick(); // no sexo, raza nor calf DIIO
        assertEquals("Debe completar todos los campos", shown());
        assertEquals(Arrays.asList("parto 1 INSERT", "ganado 1 UPDATE"), queue());
    }

    // ---------------------------------------------------------------- helpers

    /** Waits for the tab's counters (today's calvings, cows due) reloaded in the background. */
    private static void counters(final View tab, final String encontrados, final String faltantes) throws Exception {
        // Polls until both counters match, since they are reloaded off the test thread.
        waitFor("the counters", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (encontrados + " " + faltantes).equals(text(tab, R.id.tvEncontrados) + " " + text(tab, R.id.tvFaltantes));
            }
        });
    }
}
