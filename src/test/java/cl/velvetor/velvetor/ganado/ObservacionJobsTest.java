/*
 * Tests adding and deleting an animal's observations on a GanadoObservacion screen, which the DIIO
 * screen's menu starts for a result. Each step is checked in the DAO, the change queue, the list
 * rows and, after returning, the DIIO screen's summary. A deleted observation stays stored with
 * isactive N and is queued as an UPDATE. A second test checks that the menu refuses when no animal
 * is loaded and the screen refuses an empty observation, with nothing written.
 */
package cl.velvetor.velvetor.ganado;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.GanadoObservacionDAO;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Add and delete an animal's observations (GanadoObservacion), from the menu of a DIIO screen
 * (module 12, EcografiaDiio); they show in the animal's summary.
 */
public class ObservacionJobsTest extends AppDriver {

    /** Ecografía with no animal loaded (a fresh device: GanadoManager hands none over). */
    private Activity ecografia() throws Exception {
        // Module 12 in fundo El Peumo opens the Ecografía DIIO screen.
        return openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 12);
    }

    @Test
    public void addAndDeleteObservationsShownInSummary() throws Exception {
        Activity eco = ecografia();
        // The animal is created after the screen opens, so it is loaded only by the typed DIIO.
        int id = animal("12345678", 1, "Vaca", "Vacía", "En Leche").getInt("ganado_sqlite_id");
        eco.findViewById(R.id.tvDiio).performClick();
        diioManual(eco, "12345678");
        forgetStarted(eco);
        shadowOf(eco).clickMenuItem(R.id.editarObservaciones);
        // The menu starts the observation screen for a result with GanadoObservacion.REQUEST_CODE.
        assertEquals(GanadoObservacion.REQUEST_CODE, shadowOf(eco).peekNextStartedActivityForResult().requestCode);
        Activity obs = startNext(eco);

        pickDate(obs, R.id.etFechaObservacion, 2023, 2, 5);
        // The month argument counts from zero: 2 shows as 3. The field has no zero padding.
        assertEquals("5/3/2023", text(obs, R.id.etFechaObservacion));
        type(obs, R.id.etObservacion, "Cojera leve");
        obs.findViewById(R.id.fabAdd).performClick();
        assertEquals("Observación agregada", alertMessage());
        assertEquals("", text(obs, R.id.etObservacion));
        JSONArray rows = GanadoObservacionDAO.getAllGanadoObservacion(id).getJSONArray("results");
        assertEquals(1, rows.length());
        // The picked date is stored at midnight in year-month-day form.
        assertEquals("2023-03-05 00:00:00", rows.getJSONObject(0).getString("fecha_observacion"));
        int obsId = rows.getJSONObject(0).getInt("ganado_observacion_sqlite_id");
        // One INSERT is queued, keyed by the new row's local id.
        assertEquals(Arrays.asList("ganado_observacion " + obsId + " INSERT"), drain());
        ListView list = (ListView) obs.findViewById(R.id.lvObservaciones);
        assertEquals(1, list.getCount());
        String row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tvObservacion)).getText().toString();
        // A list row shows the text, then the date with zero padding on the next line.
        assertEquals("Cojera leve\n05/03/2023", row);

        type(obs, R.id.etObservacion, "Revisar pezuña");
        obs.findViewById(R.id.fabAdd).performClick();
        // The second add queues one more entry.
        assertEquals(1, drain().size());
        // Row 1 is the first observation, which shows that the list has the newest first.
        list.getAdapter().getView(1, null, list).findViewById(R.id.ivDelete).performClick();
        answerYes();
        assertEquals("Observación eliminada", alertMessage());
        assertEquals(1, list.getCount());
        assertEquals(1, GanadoObservacionDAO.getAllGanadoObservacion(id).getJSONArray("results").length());
        assertEquals(Arrays.asList("ganado_observacion " + obsId + " UPDATE"), drain());
        // The deleted row is kept with isactive N, and after the drains nothing is left pending.
        assertEquals("N", GanadoObservacionDAO.getGanadoObservacionToSync(obsId).getString("isactive"));
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());

        returnTo(eco, obs);
        String info = text(eco, R.id.tvInfo);
        // After returning, the summary starts with the active observations only, followed by the
        // animal's data.
        assertTrue(info, info.startsWith("Observaciones:\nRevisar pezuña - 05/03/2023\nTipo ganado: Vaca\n"));
    }

    @Test
    public void noAnimalAndEmptyObservationAreRefused() throws Exception {
        Activity eco = ecografia();
        shadowOf(eco).clickMenuItem(R.id.editarObservaciones);
        // Without a loaded animal, the menu refuses before starting the observation screen.
        assertEquals("Debe ingresar un DIIO", alertMessage());

        int id = animal("12345678", 1, "Vaca", "Vacía", "En Leche").getInt("ganado_sqlite_id");
        eco.findViewById(R.id.tvDiio).performClick();
        diioManual(eco, "12345678");
        shadowOf(eco).clickMenuItem(R.id.editarObservaciones);
        Activity obs = startNext(eco);
        obs.findViewById(R.id.fabAdd).performClick();
        // An add with an empty text is refused, and no row or queue entry is written.
        assertEquals("Debe ingresar una observación", alertMessage());
        assertEquals(0, GanadoObservacionDAO.getAllGanadoObservacion(id).getJSONArray("results").length());
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
    }
}
