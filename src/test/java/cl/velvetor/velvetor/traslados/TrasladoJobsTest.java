package cl.velvetor.velvetor.traslados;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J13 (transfer animals to another fundo) and the shared step of moving a picked animal here. */
public class TrasladoJobsTest extends AppDriver {

    /** Empties the change queue through ClientSyncDAO, in its order: "table command". */
    private static List<String> drainQueue() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject q = ClientSyncDAO.getChangeQueue(); q.has("table_name"); q = ClientSyncDAO.getChangeQueue()) {
            out.add(q.getString("table_name") + " " + q.getString("command"));
            ClientSyncDAO.deleteChangeQueue(q.getInt("change_queue_sqlite_id"));
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int traslado() throws Exception {
        return TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0).getInt("traslado_sqlite_id");
    }

    /** Creates a transfer in the Traslados list and opens it: the Traslado menu. */
    private static Activity nuevoTraslado(Activity traslados) throws Exception {
        traslados.findViewById(R.id.fabAdd).performClick();
        assertEquals("Traslado creado", alertMessage());
        click((ListView) traslados.findViewById(R.id.lvTraslados), 0);
        return startNext(traslados);
    }

    private static Activity opcion(Activity traslado, int position) throws Exception {
        click((ListView) traslado.findViewById(R.id.lvTipo), position);
        return startNext(traslado);
    }

    @Test
    public void j13TransferAnimalsToAnotherFundo() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject vaca = animal("1001", 1, "Vaca", "Preñada", "En Leche");
        JSONObject ajena = animal("1002", 2, "Vaquilla", "Vacía", "");
        Activity traslados = openModule(menu, "Fundo El Peumo", 4);
        Activity traslado = nuevoTraslado(traslados);
        JSONObject creado = TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0);
        assertEquals("En Proceso", creado.getString("estado"));
        assertEquals(2, creado.getInt("fundo_destino_pg_id"));

        Activity info = opcion(traslado, 0);
        type(info, R.id.etGuia, "4711");
        type(info, R.id.etObservaciones, "Recría");
        info.findViewById(R.id.fabAdd).performClick();
        assertTrue(info.isFinishing());
        JSONObject guardado = TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0);
        assertEquals(4711, guardado.getInt("guia"));
        assertEquals("Recría", guardado.getString("descripcion"));

        // First manga: the wand reads an animal of another fundo, which is moved here.
        Activity diio = opcion(traslado, 1);
        Wand.read("152000000001002");
        assertTrue(alertMessage(), alertMessage().startsWith("El DIIO figura en otro predio"));
        answerYes();
        assertEquals(1, GanadoDAO.getGanado(ajena.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        assertEquals("1002", text(diio, R.id.tvDiio));
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Animal registrado", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(diio, R.id.tvTotalAnimales));

        // Close the manga; the second animal is typed by hand.
        diio.findViewById(R.id.fabCerrar).performClick();
        answerYes();
        assertEquals("2", text(diio, R.id.tvMangada));
        diio.findViewById(R.id.tvDiio).performClick();
        diioManual(diio, "1001");
        assertEquals("1001", text(diio, R.id.tvDiio));
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("2", text(diio, R.id.tvTotalAnimales));
        assertEquals("1", text(diio, R.id.tvAnimalesMangada));
        JSONArray filas = TrasladoGanadoDAO.getTrasladoGanado(traslado(), "DIIO").getJSONArray("results");
        assertEquals(2, filas.getJSONObject(0).getInt("mangada"));
        assertEquals(1, filas.getJSONObject(1).getInt("mangada"));

        click((ListView) traslado.findViewById(R.id.lvTipo), 2);
        answerYes();
        assertEquals("Traslado completado", alertMessage());
        assertEquals(2, GanadoDAO.getGanado(vaca.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        assertEquals(2, GanadoDAO.getGanado(ajena.getInt("ganado_sqlite_id")).getInt("fundo_pg_id"));
        assertEquals(Arrays.asList("traslado INSERT", "traslado UPDATE", "ganado UPDATE",
                "traslado_ganado INSERT", "traslado_ganado INSERT", "traslado UPDATE", "ganado UPDATE", "ganado UPDATE",
                "completar_traslado not_found"), drainQueue());

        // Completo: no more animals, and it cannot be cancelled.
        assertEquals(View.GONE, opcion(traslado, 1).findViewById(R.id.fabAdd).getVisibility());
        longClick((ListView) traslados.findViewById(R.id.lvTraslados), 0);
        assertEquals("Permiso denegado", alertMessage());
        assertEquals("Completo", TrasladoDAO.getTraslados(1).getJSONArray("results").getJSONObject(0).getString("estado"));
    }

    @Test
    public void j13RefusalsDeleteAndCancel() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("1001", 1, "Vaca", "Preñada", "En Leche");
        Activity traslados = openModule(menu, "Fundo El Peumo", 4);
        Activity traslado = nuevoTraslado(traslados);
        Activity diio = opcion(traslado, 1);

        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000001001");
        diio.findViewById(R.id.fabAdd).performClick();
        Wand.read("152000000001001");
        assertEquals("Animal ya existe", alertMessage());
        assertEquals("DIIO:", text(diio, R.id.tvDiio));

        // Delete the animal in the history.
        diio.findViewById(R.id.llEncontrados).performClick();
        Activity historial = startNext(diio);
        longClick((ListView) historial.findViewById(R.id.lvHistorial), 0);
        answerYes();
        assertEquals(0, ((ListView) historial.findViewById(R.id.lvHistorial)).getCount());
        assertEquals(0, TrasladoGanadoDAO.getTrasladoGanado(traslado(), "Ingreso").getJSONArray("results").length());

        // Cancel the transfer in the list.
        longClick((ListView) traslados.findViewById(R.id.lvTraslados), 0);
        answerYes();
        assertEquals("Traslado eliminado", alertMessage());
        assertEquals(0, ((ListView) traslados.findViewById(R.id.lvTraslados)).getCount());
        assertEquals(Arrays.asList("traslado INSERT", "traslado_ganado INSERT", "traslado_ganado UPDATE",
                "traslado UPDATE"), drainQueue());
    }
}
