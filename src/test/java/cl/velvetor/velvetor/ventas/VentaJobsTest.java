/*
 * Drives the sales module end to end through AppDriver and reads results back from VentaDAO,
 * VentaGanadoDAO, PesajeDAO and GanadoDAO. A sale is created from the list and its rows are worked
 * in order: 0 edits guide and notes, 1 records animals with an optional weight, 2 completes the
 * sale. On a completed sale, row 2 reopens it. Each test ends by comparing drain() with the
 * ordered entries its actions should leave.
 */
package cl.velvetor.velvetor.ventas;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.sqlite.VentaDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Record a sale (create, info, animals with weight, complete, undo, cancel). */
public class VentaJobsTest extends AppDriver {

    private static JSONObject venta() throws Exception {
        // The first sale listed for fundo 1; each test creates only one, so it is always the sale
        // under test.
        return VentaDAO.getVentas(1).getJSONArray("results").getJSONObject(0);
    }

    @Test
    public void recordCompleteAndUndoASale() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject pesada = animal("2001", 1, "Novillo", "", "");
        JSONObject otra = animal("2002", 1, "Vaca", "Vacía", "Seca");
        Activity venta = createAndOpen(openModule(menu, "Fundo El Peumo", 5), R.id.lvVentas, "Venta creada");
        assertEquals("En Proceso", venta().getString("estado"));

        Activity info = openRow(venta, R.id.lvTipo, 0);
        // The guide is typed as text but stored as the integer 815, and the observations field is
        // saved into descripcion.
        type(info, R.id.etGuia, "815");
        type(info, R.id.etObservaciones, "Feria Osorno");
        info.findViewById(R.id.fabAdd).performClick();
        assertTrue(info.isFinishing());
        returnTo(venta, info);
        assertEquals(815, venta().getInt("guia"));
        assertEquals("Feria Osorno", venta().getString("descripcion"));

        // One animal read by the wand and left unweighed, one typed with its weight.
        Activity diio = openRow(venta, R.id.lvTipo, 1);
        Wand.read("152000000002002");
        // An empty weight field is accepted, so 2002 is recorded unweighed.
        diio.findViewById(R.id.fabAdd).performClick();
        diio.findViewById(R.id.tvDiio).performClick();
        diioManual(diio, "2001");
        assertEquals("2001", text(diio, R.id.tvDiio));
        type(diio, R.id.etPeso, "452.5");
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("2", text(diio, R.id.tvTotalAnimales));
        // Only the typed weight creates a weighing, tagged with a fixed description that marks the
        // sale as its source.
        JSONObject pesaje = PesajeDAO.getPesajes(1, "Hoy", "Ingreso").getJSONArray("results").getJSONObject(0);
        assertEquals(452.5, pesaje.getDouble("peso"), 0);
        assertEquals("PESAJE DESDE VENTA", pesaje.getString("descripcion"));

        returnTo(venta, diio);
        click((ListView) venta.findViewById(R.id.lvTipo), 2);
        answerYes();
        assertEquals("Venta completada", alertMessage());
        // Completing the sale marks both animals inactive with isactive N.
        assertEquals("N", GanadoDAO.getGanado(pesada.getInt("ganado_sqlite_id")).getString("isactive"));
        assertEquals("N", GanadoDAO.getGanado(otra.getInt("ganado_sqlite_id")).getString("isactive"));
        // The unweighed 2002 becomes venta_ganado 1; for 2001, the pesaje INSERT comes before its
        // venta_ganado 2 INSERT; then completion updates the sale and both animals.
        assertEquals(Arrays.asList("venta 1 INSERT", "venta 1 UPDATE", "venta_ganado 1 INSERT", "pesaje 1 INSERT",
                "venta_ganado 2 INSERT", "venta 1 UPDATE", "ganado 1 UPDATE", "ganado 2 UPDATE", "completar_venta 1 not_found"),
                drain());

        // The list, opened again from the main menu, shows the total weight and animals weighed.
        ListView lista = (ListView) openModule(menu, "Fundo El Peumo", 5).findViewById(R.id.lvVentas);
        TextView resumen = lista.getAdapter().getView(0, null, lista).findViewById(R.id.tvResumen);
        // The one weighed animal's 452.5 kg shows as 453 kg; the unweighed animal counts among the
        // 2 animals but not among those weighed.
        assertEquals("Animales: 2. GD: 815. Observaciones: Feria Osorno. Peso total: 453 kg (1 animales pesados)",
                resumen.getText().toString());
        longClick(lista, 0);
        // A completed sale cannot be cancelled with a long press.
        assertEquals("Permiso denegado", alertMessage());

        // An administrator undoes the completion.
        click((ListView) venta.findViewById(R.id.lvTipo), 2);
        // Clicking position 2 of the completed sale again reopens it and reactivates both animals,
        // written as three UPDATE entries.
        answerYes();
        assertEquals("La venta se ha abierto", alertMessage());
        assertEquals("En Proceso", venta().getString("estado"));
        assertEquals("Y", GanadoDAO.getGanado(pesada.getInt("ganado_sqlite_id")).getString("isactive"));
        assertEquals("Y", GanadoDAO.getGanado(otra.getInt("ganado_sqlite_id")).getString("isactive"));
        assertEquals(Arrays.asList("venta 1 UPDATE", "ganado 1 UPDATE", "ganado 2 UPDATE"), drain());
    }

    @Test
    public void refusalsDeleteAndCancel() throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        animal("2001", 1, "Novillo", "", "");
        Activity ventas = openModule(menu, "Fundo El Peumo", 5);
        Activity diio = openRow(createAndOpen(ventas, R.id.lvVentas, "Venta creada"), R.id.lvTipo, 1);

        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000002001");
        // A negative weight is refused, while a blank field would be accepted.
        type(diio, R.id.etPeso, "-5");
        diio.findViewById(R.id.fabAdd).performClick();
        assertEquals("Peso no válido (mantener en blanco si no desea ingresar ningún peso).", alertMessage());
        type(diio, R.id.etPeso, "380");
        diio.findViewById(R.id.fabAdd).performClick();
        // Reading 2001 again after it was added is refused.
        Wand.read("152000000002001");
        assertEquals("Animal ya existe", alertMessage());

        // Deleting the animal in the history also deletes its weighing.
        Activity historial = open(diio, R.id.llEncontrados);
        longClick((ListView) historial.findViewById(R.id.lvHistorial), 0);
        answerYes();
        assertEquals(0, ((ListView) historial.findViewById(R.id.lvHistorial)).getCount());
        JSONArray animales = VentaGanadoDAO.getVentaGanado(venta().getInt("venta_sqlite_id"), "Ingreso").getJSONArray("results");
        assertEquals(0, animales.length());
        assertEquals(0, PesajeDAO.getPesajes(1, "Hoy", "Ingreso").getJSONArray("results").length());

        longClick((ListView) ventas.findViewById(R.id.lvVentas), 0);
        answerYes();
        assertEquals("Venta eliminada", alertMessage());
        assertEquals(0, ((ListView) ventas.findViewById(R.id.lvVentas)).getCount());
        // The weighing is written before the animal row and deleted before it; the deletions and
        // the cancellation are all UPDATE entries.
        assertEquals(Arrays.asList("venta 1 INSERT", "pesaje 1 INSERT", "venta_ganado 1 INSERT", "pesaje 1 UPDATE",
                "venta_ganado 1 UPDATE", "venta 1 UPDATE"), drain());
    }
}
