/*
 * Tests an inventory on the device: creating it, scanning animals into numbered mangas, moving an
 * animal from another fundo on confirmation, taking one out, completing it, and cancelling
 * another. Completing stores each animal still missing as an inventario_ganado_perdido row and
 * queues a completar_inventario entry. A completed inventory only shows counts and cannot be
 * cancelled. The first test compares the whole change queue, so the order of steps matters. The
 * second test covers the refusals: a second inventory in process, an empty add, an unknown DIIO,
 * declining a move, and a duplicate.
 */
package cl.velvetor.velvetor.inventarios;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoPerdidoDAO;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Run an inventory (create, scan by mangas, found/missing, complete, cancel). */
public class InventarioJobsTest extends AppDriver {

    @Test
    public void scanByMangasCompleteAndCancel() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // Three animals live in fundo 1 and one in fundo 2, and that one is stored as ganado 4.
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        animal("1002", 1, "Vaca", "Vacía", "Seca");
        animal("1003", 1, "Vaquilla", "Vacía", "");
        animal("2001", 2, "Vaca", "Vacía", "Seca"); // ganado 4

        Inventarios inventarios = (Inventarios) openModule(menu, "Fundo El Peumo", 6);
        inventarios.findViewById(R.id.fabAdd).performClick();
        assertEquals("Inventario creado", alertMessage());
        // A new inventory starts in state En Proceso.
        assertEquals("En Proceso", InventarioDAO.getInventarios(1).getJSONArray("results").getJSONObject(0).getString("estado"));

        // Manga 1: two animals read by the wand; manga 2: one typed, from the other fundo.
        Inventario inventario = (Inventario) openRow(inventarios, R.id.lvInventarios, 0);
        InventarioDiio scan = (InventarioDiio) openRow(inventario, R.id.lvTipo, 0);
        Wand.read("152000000001001");
        assertEquals("1001", text(scan, R.id.tvDiio));
        scan.findViewById(R.id.fabAdd).performClick();
        Wand.read("152000000001002");
        scan.findViewById(R.id.fabAdd).performClick();
        // After confirmation, fabCerrar closes manga 1, and later adds go to manga 2.
        scan.findViewById(R.id.fabCerrar).performClick();
        answerYes();
        scan.findViewById(R.id.tvDiio).performClick();
        diioManual(scan, "2001");
        answerYes(); // moved to Fundo El Peumo
        // The move sets fundo_pg_id to 1 and is queued as "ganado 4 UPDATE".
        assertEquals(1, GanadoDAO.getGanado(4).getInt("fundo_pg_id"));
        scan.findViewById(R.id.fabAdd).performClick();
        // Fundo 1 now has four animals and three are found, so one is missing. Manga 2 holds one
        // of them.
        waitForText(scan, R.id.tvAnimalesMangada, "1");
        assertEquals("3", text(scan, R.id.tvEncontrados));
        assertEquals("2", text(scan, R.id.tvMangada));
        assertEquals("1", text(scan, R.id.tvFaltantes));
        JSONArray found = InventarioGanadoDAO.getInventarioGanado(1, "DIIO").getJSONArray("results");
        assertEquals(1, found.getJSONObject(0).getInt("mangada"));
        // Rows are stored in order of finding, so row 2 is the animal added in manga 2.
        assertEquals(2, found.getJSONObject(2).getInt("mangada"));

        // Found list (latest first): 1002 is taken out; the missing list then has 1002 and 1003.
        ListView lv = history(scan, R.id.llEncontrados);
        assertEquals(3, lv.getCount());
        // In the latest-first list of 2001, 1002 and 1001, row 1 is 1002.
        longClick(lv, 1);
        answerYes();
        // Taking 1002 out queues "inventario_ganado 2 UPDATE" and leaves two listed rows.
        assertEquals(2, InventarioGanadoDAO.getInventarioGanado(1, "DIIO").getJSONArray("results").length());
        assertEquals(2, history(scan, R.id.llFaltantes).getCount());

        // Completar stores the missing animals as lost.
        click((ListView) inventario.findViewById(R.id.lvTipo), 1);
        answerYes();
        assertEquals("Inventario completado", alertMessage());
        assertEquals("Completo", InventarioDAO.getInventarios(1).getJSONArray("results").getJSONObject(0).getString("estado"));
        // Completing writes one lost row for each missing animal, in DIIO order here.
        JSONArray lost = InventarioGanadoPerdidoDAO.getInventarioGanadoPerdido(1).getJSONArray("results");
        assertEquals("1002", lost.getJSONObject(0).getString("diio"));
        assertEquals("1003", lost.getJSONObject(1).getString("diio"));
        // The queue shows, in order, the create, the three finds, the move, the take-out, the
        // completion, the two lost rows and the completar_inventario entry.
        assertEquals(Arrays.asList("inventario 1 INSERT", "inventario_ganado 1 INSERT", "inventario_ganado 2 INSERT",
                "ganado 4 UPDATE", "inventario_ganado 3 INSERT", "inventario_ganado 2 UPDATE", "inventario 1 UPDATE",
                "inventario_ganado_perdido 1 INSERT", "inventario_ganado_perdido 2 INSERT",
                "completar_inventario 1 not_found"), queue());

        // Opened again, it only shows the counts, with the stored lost animals.
        InventarioDiio done = (InventarioDiio) openRow(openRow(inventarios, R.id.lvInventarios, 0), R.id.lvTipo, 0);
        // The reopened screen reads the stored lost count, and fabAdd is hidden.
        waitForText(done, R.id.tvFaltantes, "2");
        assertEquals(View.GONE, done.findViewById(R.id.fabAdd).getVisibility());

        // Cancel: refused for a completed one; a new one in process is annulled and leaves the list.
        ListView lvInv = inventarios.findViewById(R.id.lvInventarios);
        longClick(lvInv, 0);
        // A long click on the completed inventory is refused.
        assertEquals("Permiso denegado", alertMessage());
        inventarios.findViewById(R.id.fabAdd).performClick();
        // The new inventory takes row 0, so the long click below cancels it and not the completed
        // one.
        assertEquals(2, lvInv.getCount());
        longClick(lvInv, 0);
        answerYes();
        assertEquals("Inventario eliminado", alertMessage());
        assertEquals(1, lvInv.getCount());
        List<String> q = queue();
        // Its create and cancel follow the ten earlier entries, and the cancel is an UPDATE, not a
        // delete.
        assertEquals(Arrays.asList("inventario 2 INSERT", "inventario 2 UPDATE"), q.subList(10, 12));

        // The next sync takes it all to the server.
        new SyncService().run();
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
    }

    @Test
    public void refusesSecondInventoryEmptyUnknownAndDuplicate() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Vacía", "Seca");
        animal("2001", 2, "Vaca", "Vacía", "Seca");
        Inventarios inventarios = (Inventarios) openModule(menu, "Fundo El Peumo", 6);
        inventarios.findViewById(R.id.fabAdd).performClick();
        inventarios.findViewById(R.id.fabAdd).performClick();
        // Only one inventory in process is allowed per fundo, so the second add is refused and the
        // list keeps one row.
        assertEquals("Ya existe un inventario en proceso para este fundo", alertMessage());
        assertEquals(1, ((ListView) inventarios.findViewById(R.id.lvInventarios)).getCount());

        InventarioDiio scan = (InventarioDiio) openRow(openRow(inventarios, R.id.lvInventarios, 0), R.id.lvTipo, 0);
        scan.findViewById(R.id.fabAdd).performClick();
        // An add with no animal loaded is refused.
        assertEquals("Debe completar todos los campos", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000002001");
        // Declining leaves the animal in its fundo and off the screen.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "No": not moved, not shown
        idle();
        assertEquals("DIIO:", text(scan, R.id.tvDiio));
        Wand.read("152000000001001");
        scan.findViewById(R.id.fabAdd).performClick();
        Wand.read("152000000001001");
        // Reading an animal already in the inventory is refused, and the label is cleared.
        assertEquals("Animal ya existe", alertMessage());
        assertEquals("DIIO:", text(scan, R.id.tvDiio));
        // Only the create and the single find are queued.
        assertEquals(Arrays.asList("inventario 1 INSERT", "inventario_ganado 1 INSERT"), queue());
    }
}
