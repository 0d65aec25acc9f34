/*
 * Tests wand sessions: creating a session with a description, scanning animals into it with an
 * observation each, closing a batch, removing a scan from the history, sending the report once a
 * sync has run, and deleting the session. The second test covers the messages for an empty
 * description, a submit with no DIIO, an unknown DIIO and a DIIO already in the session. row()
 * joins a scan's DIIO, batch number and description so that a whole row is checked in one
 * assertion.
 */
package cl.velvetor.velvetor.bastoneo;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.sqlite.BastoneoDAO;
import cl.velvetor.velvetor.sqlite.BastoneoGanadoDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A wand session (bastoneo): create, scan with observations, history, report, delete. */
public class BastoneoJobsTest extends AppDriver {

    private static String row(JSONObject bg) throws Exception {
        return bg.getString("diio") + " " + bg.getInt("mangada") + " " + bg.getString("descripcion");
    }

    @Test
    public void scanWithObservationsHistoryReportAndDelete() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        animal("1002", 2, "Vaca", "Vacía", "Seca");

        Bastoneos bastoneos = (Bastoneos) openModule(menu, "Fundo El Peumo", 7);
        bastoneos.findViewById(R.id.fabAdd).performClick();
        typeInAlert("Potrero norte");
        assertEquals("Bastoneo creado", alertMessage());
        assertEquals("Potrero norte", BastoneoDAO.getBastoneos(1).getJSONArray("results").getJSONObject(0).getString("descripcion"));
        ListView lv = bastoneos.findViewById(R.id.lvBastoneos);
        assertEquals(1, lv.getCount());

        BastoneoDiio scan = (BastoneoDiio) openRow(bastoneos, R.id.lvBastoneos, 0);
        AutoCompleteTextView obs = scan.findViewById(R.id.etObservaciones);
        Wand.read("152000000001001");
        assertEquals("1001", text(scan, R.id.tvDiio));
        obs.setText("Cojera");
        scan.findViewById(R.id.fabAdd).performClick();
        assertEquals("DIIO:", text(scan, R.id.tvDiio));
        // The saved observation becomes the first suggestion of the autocomplete field for later
        // scans.
        assertEquals("Cojera", obs.getAdapter().getItem(0));
        // Closing the batch with "Sí" starts batch 2, so the next scan has mangada 2 while the
        // first keeps 1.
        scan.findViewById(R.id.fabCerrar).performClick();
        answerYes();
        scan.findViewById(R.id.tvDiio).performClick();
        diioManual(scan, "1002"); // another fundo: no check here
        obs.setText("Sana");
        scan.findViewById(R.id.fabAdd).performClick();
        // After two scans: 2 animals in the session, the current batch 2 holding 1 animal, and two
        // observations to suggest.
        assertEquals("2", text(scan, R.id.tvTotalAnimales));
        assertEquals("2", text(scan, R.id.tvMangada));
        assertEquals("1", text(scan, R.id.tvAnimalesMangada));
        assertEquals(2, obs.getAdapter().getCount());
        JSONArray rows = BastoneoGanadoDAO.getBastoneoGanado(1, "DIIO").getJSONArray("results");
        assertEquals("1001 1 Cojera", row(rows.getJSONObject(0)));
        assertEquals("1002 2 Sana", row(rows.getJSONObject(1)));

        // History: the latest (1002) is taken out.
        ListView h = history(scan, R.id.llEncontrados);
        assertEquals(2, h.getCount());
        longClick(h, 0);
        answerYes();
        // The removed scan is queued as an UPDATE of bastoneo_ganado 2, so it leaves the active
        // list without its row being deleted.
        assertEquals(1, BastoneoGanadoDAO.getBastoneoGanado(1, "DIIO").getJSONArray("results").length());
        assertEquals(Arrays.asList("bastoneo 1 INSERT", "bastoneo_ganado 1 INSERT",
                "bastoneo_ganado 2 INSERT", "bastoneo_ganado 2 UPDATE"), queue());

        // The report goes once the sync has given the bastoneo its server id.
        longClick(lv, 0);
        chooseItem(0);
        // Before any sync the report is refused because the session has pending changes; one
        // SyncService run empties the pending count, and the same action then proceeds.
        assertTrue(alertMessage(), alertMessage().startsWith("El bastoneo tiene cambios pendientes"));
        new SyncService().run();
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
        longClick(lv, 0);
        chooseItem(0);
        // The report dialog comes with an e-mail address already filled in; after "Sí" the test
        // waits for the sent message instead of reading it at once.
        assertEquals("admin@vertientes.example", ((EditText) shadowOf(alert()).getView()).getText().toString());
        answerYes();
        waitForAlert("Reporte enviado a admin@vertientes.example");

        // Delete.
        longClick(lv, 0);
        chooseItem(1);
        answerYes();
        assertEquals("Bastoneo eliminado", alertMessage());
        assertEquals(0, lv.getCount());
        assertEquals("N", BastoneoDAO.getBastoneoToSync(1).getString("isactive"));
        // The session is marked isactive "N" and queued as an UPDATE; the earlier entries are no
        // longer listed because the sync already sent them.
        assertEquals(Arrays.asList("bastoneo 1 UPDATE"), queue());
    }

    @Test
    public void refusesEmptyDescriptionUnknownEmptyAndDuplicate() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Vacía", "Seca");
        Bastoneos bastoneos = (Bastoneos) openModule(menu, "Fundo El Peumo", 7);
        bastoneos.findViewById(R.id.fabAdd).performClick();
        // An empty description is refused and no session is added to the list.
        typeInAlert("");
        assertEquals("Debe ingresar una descripción", alertMessage());
        assertEquals(0, ((ListView) bastoneos.findViewById(R.id.lvBastoneos)).getCount());
        bastoneos.findViewById(R.id.fabAdd).performClick();
        typeInAlert("Lote 3");
        // The second attempt, "Lote 3", creates the session used by the refusal checks below.
        BastoneoDiio scan = (BastoneoDiio) openRow(bastoneos, R.id.lvBastoneos, 0);

        scan.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000001001");
        scan.findViewById(R.id.fabAdd).performClick();
        // The first read of 1001 was saved; reading it again in the same session is refused and
        // clears the label, so only one scan row is queued.
        Wand.read("152000000001001");
        assertEquals("Animal ya existe", alertMessage());
        assertEquals("DIIO:", text(scan, R.id.tvDiio));
        assertEquals(Arrays.asList("bastoneo 1 INSERT", "bastoneo_ganado 1 INSERT"), queue());
    }
}
