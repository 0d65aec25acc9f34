/*
 * Drives the búsqueda module end to end through the AppDriver helpers, checking screen text, DAO
 * rows and the sync change queue. Animals are written locally and queued, and a SyncService run
 * pushes them. A búsqueda generated from the menu appears on the device only after the next sync
 * downloads it. The first test finds animals by wand and by typed DIIO, un-finds one, completes
 * the search, and checks that a completed search blocks finding and cancelling. The second test
 * checks the generate dialog's refusals and then cancels a search. Each step relies on the
 * database and queue left by the step before it.
 */
package cl.velvetor.velvetor.busquedas;

import android.content.DialogInterface;
import android.media.ToneGenerator;
import android.view.View;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.sqlite.BusquedaDAO;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search for animals: generate on the server, find, complete, cancel. */
public class BusquedaJobsTest extends AppDriver {

    /** An animal written on this device and queued, so the next sync puts it on the server too. */
    private static void queuedAnimal(String diio, String estadoReproductivo) throws Exception {
        // The id returned for the diio row links the ganado below through diio_sqlite_id, and the
        // eid is inferred from the DIIO by AreteoHelper.
        long diioId = DiioDAO.postDiio(new JSONObject().put("isactive", "Y").put("diio", diio)
                .put("eid", AreteoHelper.getInferirEid(diio)), true);
        // The tests depend on estado_reproductivo. With two Vacía animals and one Preñada, the
        // search of type index 2 brings back exactly two animals.
        GanadoDAO.postGanado(new JSONObject().put("isactive", "Y").put("created", "2020-01-01 00:00:00")
                .put("fecha_nacimiento", "2019-03-01 00:00:00").put("tipo_ganado", "Vaca")
                .put("diio_sqlite_id", diioId).put("fundo_pg_id", 1).put("raza_pg_id", 1)
                .put("estado_reproductivo", estadoReproductivo).put("estado_leche", "Seca"), true);
    }

    /** Menu "Generar búsqueda": ticks the given types, accepts, and names it. */
    private static void generar(Busquedas busquedas, String nombre, int... tipos) {
        // Each value in tipos is an item index in the dialog's list, and clicking it ticks that
        // type.
        shadowOf(busquedas).clickMenuItem(R.id.generarBusqueda);
        for (int t : tipos) shadowOf(alert()).clickOnItem(t);
        // Accepting shows either the name prompt or a refusal message, and the caller reads it
        // after idle().
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A null name means the caller expects a refusal instead of a name prompt, so nothing is
        // typed.
        if (nombre == null) return;
        // An empty string is still typed into the prompt, which is how the "Nombre inválido" case
        // is reached.
        typeInAlert(nombre);
    }

    @Test
    public void generateFindAndComplete() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        queuedAnimal("1001", "Vacía");
        queuedAnimal("1002", "Vacía");
        queuedAnimal("1003", "Preñada");
        // This first sync pushes the three queued animals, so the generated search has animals to
        // choose from.
        new SyncService().run();

        Busquedas busquedas = (Busquedas) openModule(menu, "Fundo El Peumo", 9);
        // Only type index 2 is ticked, and the later count of two animals follows from that
        // choice.
        generar(busquedas, "Vacas a inseminar", 2);
        waitForAlert("Búsqueda creada. Favor dar un máximo de 60 segundos para que la aplicación sincronice los cambios");
        // Generating writes no local row, so the table stays empty until a sync downloads the
        // search.
        assertEquals(0, BusquedaDAO.getBusquedas().getJSONArray("results").length());

        // The next download brings the búsqueda and its two animals.
        new SyncService().run();
        // The module is reopened so that its list is read again after the download.
        busquedas = (Busquedas) openModule(menu, "Fundo El Peumo", 9);
        JSONObject b = BusquedaDAO.getBusquedas().getJSONArray("results").getJSONObject(0);
        assertEquals("Vacas a inseminar", b.getString("descripcion"));
        assertEquals(2, b.getInt("animales"));
        // pg is the server id of the search. It keys the busqueda_ganado rows and the queue
        // entries checked later.
        int pg = b.getInt("busqueda_pg_id");
        Busqueda busqueda = (Busqueda) openRow(busquedas, R.id.lvBusquedas, 0);
        BusquedaDiio diio = (BusquedaDiio) openRow(busqueda, R.id.lvTipo, 0);
        // Before any read, 2 of the 2 animals are still missing.
        assertEquals("2", text(diio, R.id.tvFaltantes));

        // Resetting the shadow clears earlier tones, so getPlayedTones counts only from this read
        // on.
        ShadowToneGenerator.reset();
        Wand.read("152000000001001");
        assertEquals("1001", text(diio, R.id.tvDiio));
        assertEquals("Animal encontrado!\nObservación: Inseminación", text(diio, R.id.tvInfo));
        // Index 1 is the second tone played after the reset.
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, ShadowToneGenerator.getPlayedTones().get(1).type());
        // fabAdd records the animal on screen, and each read below is followed by a click so that
        // both animals count as found.
        diio.findViewById(R.id.fabAdd).performClick();
        Wand.read("152000000001002");
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("2", text(diio, R.id.tvEncontrados));
        assertEquals("0", text(diio, R.id.tvFaltantes));
        JSONArray rows = BusquedaGanadoDAO.getBusquedaGanado(pg, "DIIO").getJSONArray("results");
        assertEquals("Si", rows.getJSONObject(0).getString("encontrado"));
        // ingreso keeps the order of finding: 1001 gets 1 and 1002 gets 2.
        assertEquals(1, rows.getJSONObject(0).getInt("ingreso"));
        assertEquals(2, rows.getJSONObject(1).getInt("ingreso"));
        int bg1 = rows.getJSONObject(0).getInt("busqueda_ganado_pg_id");
        int bg2 = rows.getJSONObject(1).getInt("busqueda_ganado_pg_id");

        // Found again: its date is shown; an animal not in the search is "No encontrado".
        Wand.read("152000000001001");
        // A repeat read reports the earlier find and hides fabAdd, so the same animal cannot be
        // added twice.
        assertTrue(text(diio, R.id.tvInfo).startsWith("Animal ya fue encontrado"));
        assertEquals(View.GONE, diio.findViewById(R.id.fabAdd).getVisibility());
        diio.findViewById(R.id.tvDiio).performClick();
        // 1003 is on the device, but it is Preñada and so is not part of this search.
        diioManual(diio, "1003");
        assertEquals("No encontrado", text(diio, R.id.tvInfo));
        assertEquals(View.GONE, diio.findViewById(R.id.fabAdd).getVisibility());

        // Found list: 1002 is "un-found"; the missing list then shows it.
        ListView found = history(diio, R.id.llEncontrados);
        assertEquals(2, found.getCount());
        // Row 0 of the found list is 1002, the later find, so the list shows the latest first. Its
        // database row, index 1, is the one set back to "No".
        longClick(found, 0);
        answerYes();
        assertEquals("No", BusquedaGanadoDAO.getBusquedaGanado(pg, "DIIO").getJSONArray("results").getJSONObject(1).getString("encontrado"));
        assertEquals(1, history(diio, R.id.llFaltantes).getCount());

        // Row 1 of the type list is the complete action, which asks for confirmation.
        click((ListView) busqueda.findViewById(R.id.lvTipo), 1);
        answerYes();
        assertEquals("Búsqueda completada", alertMessage());
        assertEquals("Completo", BusquedaDAO.getBusquedas().getJSONArray("results").getJSONObject(0).getString("estado"));
        // There is one queue entry per change, not per row. bg2 appears twice, once for being
        // found and once for being un-found, before the search's own state change.
        assertEquals(Arrays.asList("busqueda_ganado " + bg1 + " UPDATE", "busqueda_ganado " + bg2 + " UPDATE",
                "busqueda_ganado " + bg2 + " UPDATE", "busqueda " + pg + " UPDATE"), queue());
        new SyncService().run();
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
        // After the sync nothing is pending, and the row read for syncing still says Completo.
        assertEquals("Completo", BusquedaDAO.getBusquedaToSync(pg).getString("estado"));

        // Completed: finding is blocked, and it cannot be cancelled.
        BusquedaDiio closed = (BusquedaDiio) openRow(busqueda, R.id.lvTipo, 0);
        assertEquals(View.GONE, closed.findViewById(R.id.fabAdd).getVisibility());
        Wand.read("152000000001002");
        // On a closed search, a wand read brings an alert instead of showing the animal.
        assertEquals("Esta búsqueda ya se encuentra cerrada", alertMessage());
        longClick((ListView) busquedas.findViewById(R.id.lvBusquedas), 0);
        // A long click on a search row is the cancel gesture, and it is denied for a completed
        // search.
        assertEquals("Permiso denegado", alertMessage());
    }

    @Test
    public void refusesNoTypeAndNoNameThenCancels() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        queuedAnimal("1001", "Vacía");
        new SyncService().run();
        Busquedas busquedas = (Busquedas) openModule(menu, "Fundo El Peumo", 9);
        // This call ticks no type and gives no name.
        generar(busquedas, null);
        assertEquals("Debe seleccionar al menos una búsqueda", alertMessage());
        // This call ticks a type but gives an empty name.
        generar(busquedas, "", 2);
        assertEquals("Nombre inválido", alertMessage());

        generar(busquedas, "Lote", 2);
        waitForAlert("Búsqueda creada. Favor dar un máximo de 60 segundos para que la aplicación sincronice los cambios");
        // The search exists on the device only after this download.
        new SyncService().run();
        busquedas = (Busquedas) openModule(menu, "Fundo El Peumo", 9);
        ListView lv = busquedas.findViewById(R.id.lvBusquedas);
        assertEquals(1, lv.getCount());
        int pg = BusquedaDAO.getBusquedas().getJSONArray("results").getJSONObject(0).getInt("busqueda_pg_id");
        // The long click on the only row, confirmed, cancels the search.
        longClick(lv, 0);
        answerYes();
        assertEquals("Búsqueda eliminada", alertMessage());
        assertEquals(0, lv.getCount());
        // Cancelling queues a single UPDATE of the search rather than a delete.
        assertEquals(Arrays.asList("busqueda " + pg + " UPDATE"), queue());
    }
}
