/*
 * Tests the animal look-up screen, where an animal loaded by wand or by typed DIIO fills a summary
 * in tvInfo and, for a culled animal, a caution banner in tvInfoTratamiento. Events are posted
 * directly through DAOs on different dates to check what the summary lists and in which order. The
 * first test ends by asserting that no sync is pending. The second test checks that an unknown
 * DIIO and an inactive one are refused, leaving the screen empty.
 */
package cl.velvetor.velvetor.consultas;

import android.app.Activity;
import android.view.View;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.DesechoDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Look up an animal's whole record (main menu module 11 → ConsultaDiio). */
public class ConsultaJobsTest extends AppDriver {

    @Test
    public void wandThenTypedDiioShowSummaryBannerAndEventsNewestFirst() throws Exception {
        Activity consulta = openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 11);
        // animal() returns the stored row, and its ganado_sqlite_id links the three events below.
        // The second argument is the fundo: 1 shows as Fundo El Peumo and 2 as Fundo Santa Rosa.
        int id = animal("12345678", 1, "Vaca", "Preñada", "En Leche").getInt("ganado_sqlite_id");
        // The pesaje is the oldest event, so it must be listed after the ecografía.
        PesajeDAO.postPesaje(new JSONObject().put("isactive", "Y").put("created", "2021-05-01 10:00:00")
                .put("ganado_sqlite_id", id).put("fundo_pg_id", 1).put("peso", 420.5).put("descripcion", "primero"), false);
        EcografiaDAO.postEcografia(new JSONObject().put("isactive", "Y").put("created", "2022-06-01 09:00:00")
                .put("fundo_pg_id", 1).put("ganado_sqlite_id", id).put("estado", "Preñada").put("dias_prenez", 60)
                .put("descripcion", "").put("inseminacion_sqlite_id", 0), false);
        // The desecho is not listed as an event. It fills the banner, which shows motive id 1 as
        // Mastitis crónica.
        DesechoDAO.postDesecho(new JSONObject().put("isactive", "Y").put("created", "2022-07-01 08:00:00")
                .put("ganado_sqlite_id", id).put("desecho_motivo_sqlite_id", 1), false);
        // This second animal has no events and lives in fundo 2.
        animal("87654321", 2, "Vaquilla", "Vacía", "Seca");

        Wand.read("152000087654321");
        assertEquals("87654321", text(consulta, R.id.tvDiio));
        assertEquals(View.GONE, consulta.findViewById(R.id.tvInfoTratamiento).getVisibility());
        String info = text(consulta, R.id.tvInfo);
        // An animal without events shows no "Aplicación:" entries and no banner.
        assertTrue(info, info.contains("Fundo actual: Fundo Santa Rosa") && !info.contains("Aplicación:"));

        // Clicking the DIIO label opens manual entry, and diioManual types the DIIO there.
        consulta.findViewById(R.id.tvDiio).performClick();
        diioManual(consulta, "12345678");
        assertEquals("12345678", text(consulta, R.id.tvDiio));
        assertEquals(View.VISIBLE, consulta.findViewById(R.id.tvInfoTratamiento).getVisibility());
        assertEquals("PRECAUCIÓN! Desecho (Mastitis crónica)", text(consulta, R.id.tvInfoTratamiento));
        info = text(consulta, R.id.tvInfo);
        assertTrue(info, info.contains("Vaca") && info.contains("Preñada") && info.contains("En Leche"));
        // Dates are shown day first with zero padding, and raza 1 is shown as Holstein.
        assertTrue(info, info.contains("Fecha de nacimiento: 01/03/2019\nRaza: Holstein\nFundo actual: Fundo El Peumo\n"));
        int ecografia = info.indexOf("Aplicación: Ecografía\nFecha: 01/06/2022\n");
        int pesaje = info.indexOf("Aplicación: Pesaje\nFecha: 01/05/2021\n");
        // Events are newest first: the ecografía's position must come before the pesaje's.
        assertTrue(info, ecografia > 0 && pesaje > ecografia);
        assertTrue(info, info.contains("Peso: 420.5"));
        Wand.read("152000087654321"); // back from DiioManual, the wand reaches this screen again
        // The read replaces the typed animal on screen.
        assertEquals("87654321", text(consulta, R.id.tvDiio));

        assertEquals("a look-up writes nothing", 0, ClientSyncDAO.getPendingSyncsCount());
    }

    @Test
    public void unknownAndInactiveDiioAreRefused() throws Exception {
        Activity consulta = openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 11);
        // The stored animal is set to isactive N.
        GanadoDAO.putGanado(animal("11111", 1, "Vaca", "Vacía", "Seca").put("isactive", "N"), false);

        Wand.read("152000000099999");
        assertEquals("DIIO no existe", alertMessage());
        // After the refusal the label is back to its empty "DIIO:".
        assertEquals("DIIO:", text(consulta, R.id.tvDiio));

        consulta.findViewById(R.id.tvDiio).performClick();
        // refused returns the alert shown for the typed DIIO, and the summary stays empty.
        assertEquals("DIIO se encuentra dado de baja", refused(consulta, "11111"));
        assertEquals("", text(consulta, R.id.tvInfo));
    }
}
