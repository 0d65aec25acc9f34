/*
 * Exercises the Bajas module: recording a removal from a read or typed DIIO, undoing it from the
 * history, adding and deleting motives and causes in the settings screen, and the messages shown
 * for incomplete or invalid input. A private helper logs in, seeds animals by DIIO and fundo, and
 * opens the module. Each test then checks the message, the DAO rows, the animal's isactive flag
 * and the sync entries. drain() returns only what was written since its previous call, as the
 * second drain in the first test shows.
 */
package cl.velvetor.velvetor.bajas;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.Wand;
import cl.velvetor.velvetor.sqlite.BajaCausaOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaMotivoOrgDAO;
import cl.velvetor.velvetor.sqlite.BajaOrgDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** Record a baja, maintain its motives and causes, list and undo bajas. */
public class BajaJobsTest extends AppDriver {

    /** Logs in, puts the animals ({diio, fundo}) on the device and opens Bajas in Fundo El Peumo. */
    private Baja baja(Object... animals) throws Exception {
        Aplicaciones menu = mainMenu("admin", "admin123");
        // Arguments are read in DIIO/fundo pairs, so an odd count fails on animals[i + 1]; with no
        // arguments, as in the settings test, no animal is seeded.
        for (int i = 0; i < animals.length; i += 2) {
            animal((String) animals[i], (Integer) animals[i + 1], "Vaca", "Preñada", "En Leche");
        }
        return (Baja) openModule(menu, "Fundo El Peumo", 2);
    }

    @Test
    public void recordABajaThenUndoItInTheHistorial() throws Exception {
        Baja baja = baja("4321", 1);
        assertEquals("0", text(baja, R.id.tvEncontrados));
        baja.findViewById(R.id.tvDiio).performClick();
        diioManual(baja, "4321");
        assertEquals("4321", text(baja, R.id.tvDiio));
        select(baja, R.id.spMotivo, "Muerte");
        select(baja, R.id.spCausa, "Accidente");
        // Month 2 is zero-based, giving 5 March 2024: shown as "5/3/2024" in the field and as
        // "05/03/2024" in the history row.
        pickDate(baja, R.id.etFechaBaja, 2024, 2, 5);
        assertEquals("5/3/2024", text(baja, R.id.etFechaBaja));
        baja.findViewById(R.id.fabAdd).performClick();

        assertEquals("Animal dado de baja", ShadowToast.getTextOfLatestToast());
        assertEquals("DIIO:", text(baja, R.id.tvDiio));
        assertEquals("1", text(baja, R.id.tvEncontrados));
        JSONArray bajas = BajaOrgDAO.getAllBajaOrg(1, "Ingreso").getJSONArray("results");
        assertEquals(1, bajas.length());
        assertEquals("4321 Muerte Accidente", bajas.getJSONObject(0).getString("diio") + " "
                + bajas.getJSONObject(0).getString("bm_name") + " " + bajas.getJSONObject(0).getString("bc_name"));
        // The baja also deactivates the animal (isactive "N"), which is why the drain holds a
        // baja_org INSERT and a ganado UPDATE.
        assertEquals("N", GanadoDAO.getGanado(bajas.getJSONObject(0).getInt("ganado_sqlite_id")).getString("isactive"));
        assertEquals("[baja_org 1 INSERT, ganado 1 UPDATE]", drain().toString());

        BajaHistorial historial = (BajaHistorial) open(baja, R.id.llEncontrados);
        assertEquals("Historial (1)", historial.getTitle().toString());
        ListView lv = historial.findViewById(R.id.lvHistorial);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Fecha baja: 05/03/2024", ((TextView) row.findViewById(R.id.tvFechaBaja)).getText().toString());
        // A long press and "Sí" undo the baja: the animal is active again, the baja leaves the
        // active list, and both changes are queued as UPDATEs, not deletes.
        longClick(lv, 0);
        answerYes();
        assertEquals("Historial (0)", historial.getTitle().toString());
        assertEquals("Y", GanadoDAO.getGanadoDiio("4321").getString("isactive"));
        assertEquals(0, BajaOrgDAO.getAllBajaOrg(1, "Ingreso").getJSONArray("results").length());
        assertEquals("[baja_org 1 UPDATE, ganado 1 UPDATE]", drain().toString());
    }

    @Test
    public void ajustesAddsAndDeletesMotivesAndCauses() throws Exception {
        Baja baja = baja();
        BajaAjustes ajustes = (BajaAjustes) open(baja, R.id.ibBajaAjustes);
        // Two motives exist before any is added; the new motive gets local id 3 and its cause id
        // 5, as the final drain shows.
        assertEquals(2, ((Spinner) ajustes.findViewById(R.id.spMotivo)).getCount());

        ajustes.findViewById(R.id.tvAddMotivo).performClick();
        typeInAlert("Enfermedad");
        assertEquals("Motivo agregado", alertMessage());
        assertEquals(3, ((Spinner) ajustes.findViewById(R.id.spMotivo)).getCount());
        select(ajustes, R.id.spMotivo, "Enfermedad");
        ajustes.findViewById(R.id.tvAddCausa).performClick();
        typeInAlert("Diarrea");
        assertEquals("Causa agregada", alertMessage());
        JSONObject motivo = BajaMotivoOrgDAO.getAllBajaMotivoOrg().getJSONArray("results").getJSONObject(0);
        assertEquals("Enfermedad", motivo.getString("name"));
        JSONArray causas = BajaCausaOrgDAO.getAllBajaCausaOrg(motivo.getInt("baja_motivo_org_sqlite_id")).getJSONArray("results");
        assertEquals("Diarrea", causas.getJSONObject(0).getString("name"));

        // Deleting the selected cause is queued as an UPDATE rather than a removal and leaves that
        // motive's cause spinner empty.
        ajustes.findViewById(R.id.tvDeleteCausa).performClick();
        answerYes();
        assertEquals("Ítem eliminado", alertMessage());
        assertEquals(0, BajaCausaOrgDAO.getAllBajaCausaOrg(motivo.getInt("baja_motivo_org_sqlite_id")).getJSONArray("results").length());
        assertEquals(0, ((Spinner) ajustes.findViewById(R.id.spCausa)).getCount());
        assertEquals("[baja_motivo_org 3 INSERT, baja_causa_org 5 INSERT, baja_causa_org 5 UPDATE]", drain().toString());
    }

    @Test
    public void errors() throws Exception {
        // Animal 5555 is seeded in fundo 2, so reading it in this fundo-1 screen asks whether to
        // move it.
        Baja baja = baja("4321", 1, "5555", 2);

        // Nothing chosen, then an animal with no causa.
        baja.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());
        // A read of an existing DIIO fills the label although the form is still incomplete; the
        // next submit fails because no cause is chosen.
        Wand.read("152000000004321");
        assertEquals("4321", text(baja, R.id.tvDiio));
        select(baja, R.id.spMotivo, "Muerte");
        baja.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe completar todos los campos", alertMessage());

        // An unknown DIIO, read.
        Wand.read("152000000000999");
        assertEquals("DIIO no existe", alertMessage());

        // An animal of the other fundo is moved here only on "Sí".
        Wand.read("152000000005555");
        answerYes();
        assertEquals("5555", text(baja, R.id.tvDiio));
        assertEquals(1, GanadoDAO.getGanadoDiio("5555").getInt("fundo_pg_id"));
        assertEquals("[ganado 2 UPDATE]", drain().toString());

        // A baja'd animal cannot be read again.
        select(baja, R.id.spMotivo, "Muerte");
        select(baja, R.id.spCausa, "Neumonía");
        // This submit succeeds, so the following read of the same DIIO meets a baja'd animal, and
        // the label is cleared after the refusal.
        baja.findViewById(R.id.fabAdd).performClick();
        Wand.read("152000000005555");
        assertEquals("DIIO se encuentra dado de baja", alertMessage());
        assertEquals("DIIO:", text(baja, R.id.tvDiio));

        // An unknown DIIO, typed: DiioManual refuses it.
        baja.findViewById(R.id.tvDiio).performClick();
        assertEquals("DIIO no existe", refused(baja, "999"));

        // BajaAjustes: an empty name is refused.
        BajaAjustes ajustes = (BajaAjustes) open(baja, R.id.ibBajaAjustes);
        ajustes.findViewById(R.id.tvAddMotivo).performClick();
        // A name of a single space counts as empty, and the motive count stays at 2.
        typeInAlert(" ");
        assertEquals("Debe ingresar un nombre", alertMessage());
        assertEquals(2, BajaMotivoOrgDAO.getAllBajaMotivoOrg().getJSONArray("results").length());
    }
}
