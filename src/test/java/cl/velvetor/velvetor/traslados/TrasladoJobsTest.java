/*
 * Drives the transfer screens end to end through AppDriver helpers and reads results back from the
 * DAOs after each user action. Both tests log in, seed animals, create a transfer from the list
 * and open it. They then work the transfer's rows: position 0 edits guide and notes, 1 records
 * animals and 2 completes. Each test ends by comparing drain() with the ordered table, id and
 * operation entries its actions should leave, so adding, removing or reordering a step changes
 * that expected list.
 */
package cl.velvetor.velvetor.traslados;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Transferring animals to another fundo, and the shared step of moving a picked animal here. */
public class TrasladoJobsTest extends AppDriver {

    /**
     * Id of the first transfer listed for fundo 1; each test creates only one, so it is always the
     * transfer under test.
     */
    private static int traslado() throws Exception {
        return TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0).getInt("traslado_sqlite_id");
    }

    @Test
    public void transferAnimalsToAnotherFundo() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject vaca = animal("1001", 1, "Vaca", "Preñada", "En Leche");
        JSONObject ajena = animal("1002", 2, "Vaquilla", "Vacía", "");
        Activity traslados = openModule(menu, "Fundo El Peumo", 4);
        Activity traslado = createAndOpen(traslados, R.id.lvTraslados, "Traslado creado");
        // A new transfer starts En Proceso, and its destination fundo 2 is where both animals end
        // up after completion.
        JSONObject creado = TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0);
        assertEquals("En Proceso", creado.getString("estado"));
        assertEquals(2, creado.getInt("fundo_destino_pg_id"));

        // The guide is typed as text but stored as the integer 4711, and the observations field is
        // saved into descripcion.
        Activity info = openRow(traslado, R.id.lvTipo, 0);
        type(info, R.id.etGuia, "4711");
        type(info, R.id.etObservaciones, "Recría");
        info.findViewById(R.id.fabAdd).performClick();
        // Saving closes the form, so the test returns to the transfer screen before reading the
        // saved values.
        assertTrue(info.isFinishing());
        returnTo(traslado, info);
        JSONObject guardado = TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0);
        assertEquals(4711, guardado.getInt("guia"));
        assertEquals("Recría", guardado.getString("descripcion"));

        // First manga: the wand reads an animal of another fundo, which is moved here.
        Activity diio = openRow(traslado, R.id.lvTipo, 1);
        Wand.read("152000000001002");
        // ajena was seeded with 2 as its second argument; after the yes its fundo_pg_id is 1 and
        // its DIIO is loaded, and the move shows as a ganado UPDATE before any traslado_ganado
        // entry in the drain list.
        assertTrue(alertMessage(), alertMessage().startsWith("El DIIO figura en otro predio"));
        answerYes();
        assertEquals(1, GanadoDAO.getGanado(ajena.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        assertEquals("1002", text(diio, R.id.tvDiio));
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Animal registrado", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(diio, R.id.tvTotalAnimales));

        // Close the manga; the second animal is typed by hand.
        diio.findViewById(R.id.fabCerrar).performClick();
        // Confirming the close moves the manga counter from 1 to 2, so the next animal is recorded
        // in manga 2.
        answerYes();
        assertEquals("2", text(diio, R.id.tvMangada));
        diio.findViewById(R.id.tvDiio).performClick();
        diioManual(diio, "1001");
        assertEquals("1001", text(diio, R.id.tvDiio));
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("2", text(diio, R.id.tvTotalAnimales));
        // tvTotalAnimales counts the whole transfer (2), while tvAnimalesMangada counts only the
        // current manga (1).
        assertEquals("1", text(diio, R.id.tvAnimalesMangada));
        // Under the "DIIO" filter the second-manga animal comes first, so row 0 has mangada 2 and
        // row 1 has mangada 1.
        JSONArray filas = TrasladoGanadoDAO.getTrasladoGanado(traslado(), "DIIO").getJSONArray("results");
        assertEquals(2, filas.getJSONObject(0).getInt("mangada"));
        assertEquals(1, filas.getJSONObject(1).getInt("mangada"));

        returnTo(traslado, diio);
        click((ListView) traslado.findViewById(R.id.lvTipo), 2);
        answerYes();
        assertEquals("Traslado completado", alertMessage());
        assertEquals(2, GanadoDAO.getGanado(vaca.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        assertEquals(2, GanadoDAO.getGanado(ajena.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        // The order is creation, info save, the moved animal, the two recorded animals,
        // completion, the two animals sent to fundo 2, and a completar_traslado entry reported
        // not_found.
        assertEquals(Arrays.asList("traslado 1 INSERT", "traslado 1 UPDATE", "ganado 2 UPDATE",
                "traslado_ganado 1 INSERT", "traslado_ganado 2 INSERT", "traslado 1 UPDATE", "ganado 1 UPDATE", "ganado 2 UPDATE",
                "completar_traslado 1 not_found"), drain());

        // Completo: no more animals, and it cannot be cancelled.
        assertEquals(View.GONE, openRow(traslado, R.id.lvTipo, 1).findViewById(R.id.fabAdd).getVisibility());
        longClick((ListView) traslados.findViewById(R.id.lvTraslados), 0);
        assertEquals("Permiso denegado", alertMessage());
        assertEquals("Completo", TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0).getString("estado"));
    }

    @Test
    public void refusalsDeleteAndCancel() throws Exception {
        // Checks each refusal on the animals screen, then deletes the one recorded animal and
        // cancels the transfer.
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        Activity traslados = openModule(menu, "Fundo El Peumo", 4);
        Activity traslado = createAndOpen(traslados, R.id.lvTraslados, "Traslado creado");
        Activity diio = openRow(traslado, R.id.lvTipo, 1);

        // Adding with no DIIO loaded is refused before any lookup.
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000001001");
        diio.findViewById(R.id.fabAdd).performClick();
        // Reading a DIIO that is already recorded is refused and resets the field to its bare
        // label.
        Wand.read("152000000001001");
        assertEquals("Animal ya existe", alertMessage());
        assertEquals("DIIO:", text(diio, R.id.tvDiio));

        // Delete the animal in the history.
        Activity historial = open(diio, R.id.llEncontrados);
        longClick((ListView) historial.findViewById(R.id.lvHistorial), 0);
        answerYes();
        assertEquals(0, ((ListView) historial.findViewById(R.id.lvHistorial)).getCount());
        // The deleted animal is gone from the history list and from this transfer's "Ingreso"
        // rows.
        assertEquals(0, TrasladoGanadoDAO.getTrasladoGanado(traslado(), "Ingreso").getJSONArray("results").length());

        // Cancel the transfer in the list.
        longClick((ListView) traslados.findViewById(R.id.lvTraslados), 0);
        answerYes();
        assertEquals("Traslado eliminado", alertMessage());
        assertEquals(0, ((ListView) traslados.findViewById(R.id.lvTraslados)).getCount());
        // The animal deletion and the cancellation are both recorded as UPDATE entries; the
        // earlier INSERTs stay in the list.
        assertEquals(Arrays.asList("traslado 1 INSERT", "traslado_ganado 1 INSERT", "traslado_ganado 1 UPDATE",
                "traslado 1 UPDATE"), drain());
    }
}
