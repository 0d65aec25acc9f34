/*
 * Tests the medicine catalogue and diagnosis screens reached from TratamientosDiio. Each change is
 * checked on screen, in the row a DAO returns, and in the sync entries from drain, which returns
 * the entries added since its previous call as "table id operation". The main test creates a
 * medicine, adds a dose and a serie, edits the medicine, and then deletes each item. Every delete
 * is expected as an UPDATE entry, and the deleted medicine's row remains with isactive N.
 * catalogueChecks presses each button in a state that must be refused and expects no entries
 * queued. The diagnosis test also checks that the treatment screen's spinner shows the current
 * diagnoses after returning.
 */
package cl.velvetor.velvetor.medicamentos;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.Spinner;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.diagnosticos.Diagnosticos;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.tratamientos.TratamientosDiio;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The medicine catalogue (medicines, doses, series) and the diagnoses. Both open from TratamientosDiio. */
public class MedicamentoJobsTest extends AppDriver {

    private TratamientosDiio tratamientosDiio() throws Exception {
        // Logs in as admin, opens module 8 on Fundo El Peumo and presses its add button. The cast
        // shows this path is expected to reach TratamientosDiio.
        return (TratamientosDiio) open(openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 8), R.id.fabAdd);
    }

    private static Spinner spinner(Activity a, int id) {
        // The generic findViewById takes Spinner from the return type, so callers need no cast.
        return a.findViewById(id);
    }

    @Test
    public void medicineWithDoseAndSerieEditedAndDeleted() throws Exception {
        // The medicine editor opens from the edit icon beside the treatment screen's medicine
        // field.
        Medicamentos m = (Medicamentos) open(tratamientosDiio(), R.id.ivEditarMedicamento);

        Activity nuevo = open(m, R.id.tvAddMedicamento);
        type(nuevo, R.id.etNombreMedicamento, "Penicilina");
        type(nuevo, R.id.etResguardoLeche, "5");
        type(nuevo, R.id.etResguardoCarne, "10");
        type(nuevo, R.id.etRegistroSag, "SAG-123");
        // An interval of 8 with the hours option and a count of 3 are stored as repetir_cada 8,
        // repetir_unidad "horas" and repetir 3.
        type(nuevo, R.id.etRepetirCada, "8");
        ((RadioButton) nuevo.findViewById(R.id.rbHoras)).setChecked(true);
        type(nuevo, R.id.etRepetir, "3");
        nuevo.findViewById(R.id.fabAdd).performClick();
        // The alert text is passed as the failure message, so a refusal shows up if the screen did
        // not finish.
        assertTrue(alertMessage(), nuevo.isFinishing());
        returnTo(m, nuevo);
        frame();
        assertEquals("Medicamento ingresado correctamente.\nFavor ingresar dosis y series correspondientes", alertMessage());
        // The returned result selects the new medicine. Its spinner label joins the name with the
        // interval and count.
        assertEquals("Penicilina\n(cada 8 horas/3 veces)", spinner(m, R.id.spSemen).getSelectedItem());
        assertEquals("5", text(m, R.id.etResguardoLeche));
        // On this database the first medicine gets local id 1.
        JSONObject row = MedicamentoDAO.getMedicamentoToSync(1);
        assertEquals("Y Penicilina 5 10 SAG-123 3 8 horas", row.getString("isactive") + " " + row.getString("name") + " "
                + row.getInt("resguardo_leche") + " " + row.getInt("resguardo_carne") + " " + row.getString("registro_sag") + " "
                + row.getInt("repetir") + " " + row.getInt("repetir_cada") + " " + row.getString("repetir_unidad"));
        assertEquals(Arrays.asList("medicamento 1 INSERT"), drain());

        m.findViewById(R.id.tvAddDosis).performClick();
        // A dose name is typed into an alert. The new dose lands at position 1, and position 0
        // remains after all doses are deleted.
        typeInAlert("5 ml");
        assertEquals("Dosis ingresada correctamente", alertMessage());
        assertEquals("5 ml", spinner(m, R.id.spDosis).getItemAtPosition(1));
        assertEquals(Arrays.asList("medicamento_dosis 1 INSERT"), drain());

        Activity serie = open(m, R.id.tvAddSerie);
        type(serie, R.id.etNombreSerie, "L-01");
        // Month argument 0 is January. The field shows 31/1/2030 unpadded, the spinner shows
        // 31/01/2030, and the row stores 2030-01-31 00:00:00.
        pickDate(serie, R.id.etFechaVencimiento, 2030, 0, 31);
        assertEquals("31/1/2030", text(serie, R.id.etFechaVencimiento));
        serie.findViewById(R.id.fabAdd).performClick();
        assertTrue(alertMessage(), serie.isFinishing());
        returnTo(m, serie);
        assertEquals("Serie ingresada correctamente", alertMessage());
        assertEquals("L-01 - 31/01/2030", spinner(m, R.id.spSerie).getItemAtPosition(1));
        assertEquals("2030-01-31 00:00:00", MedicamentoSerieDAO.getAllMedicamentoSerie(1).getJSONArray("results")
                .getJSONObject(0).getString("fecha_vencimiento"));
        assertEquals(Arrays.asList("medicamento_serie 1 INSERT"), drain());

        // Edit; choosing the medicine again shows what was saved.
        type(m, R.id.etResguardoLeche, "7");
        // Saving an edited field queues an UPDATE for the same id.
        m.findViewById(R.id.fabAdd).performClick();
        assertEquals("Medicamento guardado", alertMessage());
        assertEquals(7, MedicamentoDAO.getMedicamentoToSync(1).getInt("resguardo_leche"));
        assertEquals(Arrays.asList("medicamento 1 UPDATE"), drain());
        // Selecting the placeholder and then the medicine again reloads the fields from the
        // database, which now show 7.
        select(m, R.id.spSemen, 0);
        select(m, R.id.spSemen, 1);
        assertEquals("7", text(m, R.id.etResguardoLeche));

        select(m, R.id.spDosis, 1);
        m.findViewById(R.id.tvDeleteDosis).performClick();
        // Each delete waits for a Yes answer. The spinner shrinks back to its single remaining
        // entry.
        answerYes();
        assertEquals("Dosis eliminada", alertMessage());
        assertEquals(1, spinner(m, R.id.spDosis).getCount());
        select(m, R.id.spSerie, 1);
        m.findViewById(R.id.tvDeleteSerie).performClick();
        answerYes();
        assertEquals("Serie eliminada", alertMessage());
        assertEquals(1, spinner(m, R.id.spSerie).getCount());
        // Deleting a dose or a serie is queued as an UPDATE, not as a removal.
        assertEquals(Arrays.asList("medicamento_dosis 1 UPDATE", "medicamento_serie 1 UPDATE"), drain());

        m.findViewById(R.id.tvDeleteMedicamento).performClick();
        answerYes();
        assertEquals("Medicamento eliminado", alertMessage());
        assertEquals(1, spinner(m, R.id.spSemen).getCount());
        row = MedicamentoDAO.getMedicamentoToSync(1);
        // The deleted medicine's row keeps its data, with isactive N.
        assertEquals("N 7", row.getString("isactive") + " " + row.getInt("resguardo_leche"));
        assertEquals(Arrays.asList("medicamento 1 UPDATE"), drain());
    }

    @Test
    public void catalogueChecks() throws Exception {
        TratamientosDiio s = tratamientosDiio();
        // This medicine is written straight to the database with the flag false. The empty drain
        // at the end shows that this queued nothing.
        MedicamentoDAO.postMedicamento(new JSONObject().put("isactive", "Y").put("created", "2020-01-01 00:00:00")
                .put("name", "Oxitetraciclina").put("resguardo_leche", 4).put("resguardo_carne", 28).put("registro_sag", "")
                .put("repetir", 0).put("repetir_cada", 0).put("repetir_unidad", ""), false);
        Medicamentos m = (Medicamentos) open(s, R.id.ivEditarMedicamento);

        // Buttons and messages are paired by index. With no medicine selected, each button shows
        // its own refusal.
        int[] buttons = {R.id.fabAdd, R.id.tvAddDosis, R.id.tvAddSerie, R.id.tvDeleteMedicamento, R.id.tvDeleteDosis, R.id.tvDeleteSerie};
        String[] errors = {"Debe seleccionar un medicamento antes de guardar los cambios",
                "Debe seleccionar un medicamento antes de agregar una dosis", "Debe seleccionar un medicamento antes de agregar una serie",
                "Debe seleccionar un medicamento", "Debe seleccionar una dosis", "Debe seleccionar una serie"};
        for (int i = 0; i < buttons.length; i++) {
            m.findViewById(buttons[i]).performClick();
            assertEquals(errors[i], alertMessage());
        }

        // Position 1 selects Oxitetraciclina. Blanking its milk days makes the save refused.
        select(m, R.id.spSemen, 1);
        type(m, R.id.etResguardoLeche, "");
        m.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar días de resguardo para leche y carne", alertMessage());
        m.findViewById(R.id.tvAddDosis).performClick();
        typeInAlert("");
        assertEquals("Debe ingresar un nombre para la dosis", alertMessage());

        // The serie screen wants a name first and then an expiry date.
        Activity serie = open(m, R.id.tvAddSerie);
        serie.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar un nombre para la serie", alertMessage());
        type(serie, R.id.etNombreSerie, "L-02");
        serie.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar una fecha de vencimiento para la serie", alertMessage());

        returnTo(m, serie);
        Activity nuevo = open(m, R.id.tvAddMedicamento);
        // The new-medicine checks run in this order: name, both withdrawal days, a days or hours
        // option when an interval is given, then the repeat count.
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar un nombre para el medicamento", alertMessage());
        type(nuevo, R.id.etNombreMedicamento, "Ceftiofur");
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar días de resguardo para leche y carne", alertMessage());
        // Zero milk days is accepted, because the next refusal is about the interval's unit.
        type(nuevo, R.id.etResguardoLeche, "0");
        type(nuevo, R.id.etResguardoCarne, "3");
        type(nuevo, R.id.etRepetirCada, "24");
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("En el campo \"repetir cada\" debe seleccionar la opción días u horas", alertMessage());
        ((RadioButton) nuevo.findViewById(R.id.rbDias)).setChecked(true);
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("El campo \"número de veces a repetir\" se encuentra mal ingresado", alertMessage());

        // None of the refused actions wrote anything, so the directly inserted medicine is the
        // only row.
        assertEquals(Collections.emptyList(), drain());
        assertEquals(1, MedicamentoDAO.getMedicamentos().getJSONArray("results").length());
    }

    @Test
    public void diagnosesAddedAndDeletedReachTheTreatmentScreen() throws Exception {
        TratamientosDiio s = tratamientosDiio();
        Diagnosticos d = (Diagnosticos) open(s, R.id.ivEditarDiagnostico);

        // Delete with nothing selected and add with an empty name are both refused.
        d.findViewById(R.id.tvDeleteDiagnostico).performClick();
        assertEquals("Debe seleccionar un diagnóstico", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        typeInAlert("");
        assertEquals("Debe ingresar un nombre para el diagnóstico", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        typeInAlert("Mastitis");
        assertEquals("Diagnóstico agregado", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        typeInAlert("Cojera");
        // With two diagnoses the spinner has 3 entries, and Cojera sits at position 1 although it
        // was added second.
        assertEquals(3, spinner(d, R.id.spDiagnostico).getCount());
        assertEquals("Cojera", spinner(d, R.id.spDiagnostico).getItemAtPosition(1));
        select(d, R.id.spDiagnostico, 1);
        d.findViewById(R.id.tvDeleteDiagnostico).performClick();
        answerYes();
        assertEquals("Diagnóstico eliminado", alertMessage());
        assertEquals(2, spinner(d, R.id.spDiagnostico).getCount());
        // Mastitis is the first row that getTratamientoDiagnosticoAll returns after Cojera's
        // delete.
        assertEquals("Mastitis", TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results")
                .getJSONObject(0).getString("td_name"));
        // Cojera, id 2, is inserted and then deleted, and the delete is queued as an UPDATE.
        assertEquals(Arrays.asList("tratamiento_diagnostico 1 INSERT", "tratamiento_diagnostico 2 INSERT",
                "tratamiento_diagnostico 2 UPDATE"), drain());

        // Back in the treatment screen, the diagnosis spinner offers what is active now.
        returnTo(s, d);
        // The two entries are Mastitis at position 1 and whatever sits at position 0.
        assertEquals(2, spinner(s, R.id.spDiagnostico).getCount());
        assertEquals("Mastitis", spinner(s, R.id.spDiagnostico).getItemAtPosition(1));
    }
}
