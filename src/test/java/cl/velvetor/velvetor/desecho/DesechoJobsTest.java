/*
 * Tests cull marking from the Ecografías DIIO screen. A menu item marks the loaded animal with a
 * chosen motive or, if the animal is already marked, offers to unmark it; another menu item opens
 * a screen that adds and deletes motives. Assertions read the DesechoDAO and DesechoMotivoDAO
 * rows, the tvInfoTratamiento banner, and the change queue drained after each step. The third test
 * covers the refusals: no animal loaded, no active motive, an empty motive name, and a delete with
 * nothing selected.
 */
package cl.velvetor.velvetor.desecho;

import android.app.Activity;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.DesechoDAO;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;

import org.json.JSONArray;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Mark and unmark an animal as cull from a DIIO screen's menu; edit the cull motives. */
public class DesechoJobsTest extends AppDriver {

    /**
     * The banner shows the caution line for a culled animal and is hidden when there is none.
     */
    private static TextView banner(Activity a) {
        return a.findViewById(R.id.tvInfoTratamiento);
    }

    /** Logs in, puts cow 2468 on the device and opens Ecografías (module 12) in Fundo El Peumo. */
    private Activity ecografia() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("2468", 1, "Vaca", "Inseminada", "En Leche");
        return openModule(menu, "Fundo El Peumo", 12);
    }

    @Test
    public void markThenUnmarkACull() throws Exception {
        Activity screen = ecografia();
        Wand.read("152000000002468");
        assertEquals("2468", text(screen, R.id.tvDiio));
        int ganado = GanadoDAO.getGanadoDiio("2468").getInt("ganado_sqlite_id");

        // Marking opens a chooser of the active motives, and item 1 picks the second of the three.
        shadowOf(screen).clickMenuItem(R.id.marcarDesecho);
        chooseItem(1); // Baja producción, Infertilidad, Mastitis crónica
        // The latest desecho row carries its motive's name as dm_name.
        assertEquals("Infertilidad", DesechoDAO.getUltimoDesechoGanado(ganado).getString("dm_name"));
        assertEquals(View.VISIBLE, banner(screen).getVisibility());
        assertEquals("PRECAUCIÓN! Desecho (Infertilidad)", banner(screen).getText().toString());
        // draining after each step means the next check sees only the unmark's entry.
        assertEquals("[desecho 1 INSERT]", drain().toString());

        // Marked already: the menu offers to unmark, and every active record goes.
        shadowOf(screen).clickMenuItem(R.id.marcarDesecho);
        // Once the animal is marked, the same menu item asks to unmark it and names the current
        // motive.
        assertEquals("El animal está marcado como desecho (Infertilidad). ¿Desea desmarcarlo?", alertMessage());
        answerYes();
        assertEquals(0, DesechoDAO.getAllDesechoGanado(ganado).getJSONArray("results").length());
        assertEquals(View.GONE, banner(screen).getVisibility());
        // Unmarking queues an UPDATE of desecho 1, so the row is deactivated rather than deleted.
        assertEquals("[desecho 1 UPDATE]", drain().toString());
    }

    @Test
    public void editCullMotives() throws Exception {
        Activity screen = ecografia();
        shadowOf(screen).clickMenuItem(R.id.editarDesecho);
        DesechoMotivo motivos = (DesechoMotivo) startNext(screen);
        Spinner sp = motivos.findViewById(R.id.spDesechoMotivo);
        // The spinner holds one entry more than there are active motives: 4 entries for 3 motives,
        // then 5 after the add.
        assertEquals(4, sp.getCount());

        motivos.findViewById(R.id.tvAddDesechoMotivo).performClick();
        typeInAlert("Cojera");
        assertEquals("Motivo agregado", alertMessage());
        assertEquals(5, sp.getCount());
        assertEquals("Cojera", sp.getItemAtPosition(2));

        // The new motive is selected by its position before deleting it.
        sp.setSelection(2);
        motivos.findViewById(R.id.tvDeleteDesechoMotivo).performClick();
        answerYes();
        assertEquals("Motivo eliminado", alertMessage());
        assertEquals(4, sp.getCount());
        JSONArray activos = DesechoMotivoDAO.getAllDesechoMotivo().getJSONArray("results");
        assertEquals(3, activos.length());
        // No active motive row mentions Cojera any more.
        assertEquals(-1, activos.toString().indexOf("Cojera"));
        // The motive is inserted as id 4, and the delete is an UPDATE of that same row.
        assertEquals("[desecho_motivo 4 INSERT, desecho_motivo 4 UPDATE]", drain().toString());
    }

    @Test
    public void errors() throws Exception {
        Activity screen = ecografia();
        // No animal loaded: refused, and the screen's reload is not run.
        shadowOf(screen).clickMenuItem(R.id.marcarDesecho);
        // With no animal loaded, marking is refused before any chooser appears.
        assertEquals("Debe ingresar un DIIO", alertMessage());

        // With no motives left, an animal cannot be marked.
        JSONArray activos = DesechoMotivoDAO.getAllDesechoMotivo().getJSONArray("results");
        // Every motive is deactivated directly through the DAO, leaving none active.
        for (int i = 0; i < activos.length(); i++) {
            DesechoMotivoDAO.putDesechoMotivo(activos.getJSONObject(i).put("isactive", "N"), false);
        }
        Wand.read("152000000002468");
        shadowOf(screen).clickMenuItem(R.id.marcarDesecho);
        assertEquals("No existen motivos de desecho. Agréguelos en \"Motivo de desecho\"", alertMessage());

        // DesechoMotivo: an empty name, nothing selected to delete.
        shadowOf(screen).clickMenuItem(R.id.editarDesecho);
        DesechoMotivo motivos = (DesechoMotivo) startNext(screen);
        motivos.findViewById(R.id.tvAddDesechoMotivo).performClick();
        // The positive button of the name prompt is pressed with the field left empty.
        answerYes(); // "Ok" with no name
        assertEquals("Debe ingresar un nombre para el motivo", alertMessage());
        motivos.findViewById(R.id.tvDeleteDesechoMotivo).performClick();
        assertEquals("Debe seleccionar un motivo", alertMessage());
        // optString with a null default gives null when the queue has no table_name, that is, when
        // nothing was queued.
        assertNull(ClientSyncDAO.getChangeQueue().optString("table_name", null));
    }
}
