/*
 * Tests the weighing module, opened as module 10 of Fundo El Peumo by an operario. pesajeAnterior
 * seeds earlier weighings dated days back, so the screen can show the previous weight and daily
 * gains. The first test records a weighing, checks its row and its sync entry from drain, deletes
 * it from today's history, and then lists all of them. refusals walks the screen's checks: no
 * animal, an unknown tag, no weight, a non-numeric weight and a second weighing on the same day.
 */
package cl.velvetor.velvetor.pesajes;

import android.app.Activity;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.utils.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Weigh an animal, review and delete weighings. */
public class PesajeJobsTest extends AppDriver {

    /** A weighing already on the device (test data), taken that many days ago. */
    private static void pesajeAnterior(JSONObject animal, int dias, double peso) throws Exception {
        // The date is now minus dias days of 86,400,000 ms; the L suffix keeps the product in
        // long. The flag false leaves no sync entry, as the first drain shows only the new
        // weighing.
        PesajeDAO.postPesaje(new JSONObject().put("isactive", "Y").put("fundo_pg_id", 1).put("peso", peso)
                .put("created", Utility.dfSQL.format(new Date(System.currentTimeMillis() - dias * 86400000L)))
                .put("ganado_sqlite_id", animal.getInt("ganado_sqlite_id")), false);
    }

    @Test
    public void weighReviewAndDelete() throws Exception {
        Aplicaciones menu = mainMenu("operario", "operario1");
        JSONObject novillo = animal("3001", 1, "Novillo", "", "");
        // 270 kg 40 days ago and 300 kg 10 days ago give a previous gain of (300-270)/30 = 1.0
        // kg/day. Entering 320 gives (320-300)/10 = 2.0.
        pesajeAnterior(novillo, 40, 270);
        pesajeAnterior(novillo, 10, 300);
        Activity pesaje = openModule(menu, "Fundo El Peumo", 10);

        pesaje.findViewById(R.id.tvDiio).performClick();
        diioManual(pesaje, "3001");
        assertEquals("3001", text(pesaje, R.id.tvDiio));
        String info = text(pesaje, R.id.tvInfo);
        assertTrue(info, info.contains("(10 días)\nPeso: 300.0 Kg\nGanancia anterior: 1.0 Kg/día"));
        type(pesaje, R.id.etPeso, "320");
        assertEquals("Ganancia nueva: 2.0 Kg/día", text(pesaje, R.id.tvGananciaNueva));
        type(pesaje, R.id.etObservaciones, "Control mensual");
        pesaje.findViewById(R.id.fabAdd).performClick();
        assertEquals("Animal registrado", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(pesaje, R.id.tvEncontrados));
        assertEquals("DIIO:", text(pesaje, R.id.tvDiio));
        JSONArray hoy = PesajeDAO.getPesajes(1, "Hoy", "Ingreso").getJSONArray("results");
        assertEquals(1, hoy.length());
        assertEquals("3001", hoy.getJSONObject(0).getString("diio"));
        assertEquals(320.0, hoy.getJSONObject(0).getDouble("peso"), 0);
        assertEquals("Control mensual", hoy.getJSONObject(0).getString("descripcion"));
        // The new weighing is id 3, because the two seeded rows took 1 and 2.
        assertEquals(Arrays.asList("pesaje 3 INSERT"), drain());

        // Today's weighings; delete the new one; then all weighings of the last 60 days.
        Activity historial = open(pesaje, R.id.llEncontrados);
        assertEquals("Historial (1)", historial.getTitle().toString());
        // A long click asks to delete, and Yes deactivates the row, which is queued as an UPDATE.
        longClick((ListView) historial.findViewById(R.id.lvHistorial), 0);
        answerYes();
        assertEquals("Historial (0)", historial.getTitle().toString());
        assertEquals(0, PesajeDAO.getPesajes(1, "Hoy", "Ingreso").getJSONArray("results").length());
        assertEquals(Arrays.asList("pesaje 3 UPDATE"), drain());
        shadowOf(historial).clickMenuItem(R.id.action_todos);
        // Choosing the first option under "all" lists the two seeded weighings.
        chooseItem(0);
        assertEquals("Historial (2)", historial.getTitle().toString());
    }

    @Test
    public void refusals() throws Exception {
        Aplicaciones menu = mainMenu("operario", "operario1");
        animal("3001", 1, "Novillo", "", "");
        Activity pesaje = openModule(menu, "Fundo El Peumo", 10);

        pesaje.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        // An unknown tag is refused, and 152000000003001 resolves to DIIO 3001.
        Wand.read("152000000009999");
        assertEquals("DIIO no existe", alertMessage());
        Wand.read("152000000003001");
        assertEquals("3001", text(pesaje, R.id.tvDiio));
        pesaje.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        type(pesaje, R.id.etPeso, "abc");
        pesaje.findViewById(R.id.fabAdd).performClick();
        assertEquals("Peso inválido", alertMessage());
        type(pesaje, R.id.etPeso, "310");
        pesaje.findViewById(R.id.fabAdd).performClick();
        // After 310 is saved, reading the same animal again today is refused and the DIIO field is
        // cleared.
        Wand.read("152000000003001");
        assertEquals("El animal ya tiene un peso registrado el día de hoy. Favor eliminar el anterior si desea ingresar uno nuevo",
                alertMessage());
        assertEquals("DIIO:", text(pesaje, R.id.tvDiio));
        // With nothing seeded, the saved weighing gets id 1.
        assertEquals(Arrays.asList("pesaje 1 INSERT"), drain());
    }
}
