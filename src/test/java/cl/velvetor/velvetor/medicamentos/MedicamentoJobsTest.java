package cl.velvetor.velvetor.medicamentos;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.diagnosticos.Diagnosticos;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoDAO;
import cl.velvetor.velvetor.sqlite.MedicamentoSerieDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDiagnosticoDAO;
import cl.velvetor.velvetor.tratamientos.Tratamientos;
import cl.velvetor.velvetor.tratamientos.TratamientosDiio;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 the medicine catalogue (medicines, doses, series); J20 diagnoses. Both open from TratamientosDiio. */
public class MedicamentoJobsTest extends AppDriver {

    /** A new device: no animal is carried over into TratamientosDiio. */
    @Before
    public void forgetAnimal() {
        GanadoManager.clear();
    }

    private ActivityController<TratamientosDiio> tratamientosDiio() throws Exception {
        Tratamientos list = (Tratamientos) openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 8);
        forgetStarted(list);
        list.findViewById(R.id.fabAdd).performClick();
        return Robolectric.buildActivity(TratamientosDiio.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    private static Medicamentos medicamentos(Activity s) throws Exception {
        forgetStarted(s);
        s.findViewById(R.id.ivEditarMedicamento).performClick();
        return (Medicamentos) startNext(s);
    }

    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void pick(Activity a, int spinner, int position) {
        frame();
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        frame();
    }

    private static Spinner spinner(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types a name into the latest name dialog and presses its "Ok". */
    private static void nameDialog(String name) {
        ((EditText) shadowOf(alert()).getView()).setText(name);
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** The screen started for a result, its fields filled by the caller, hands its result back. */
    private static void handBack(Activity caller, ShadowActivity.IntentForResult request, Activity started) {
        assertTrue(alertMessage(), started.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle();
    }

    private static List<String> queue() throws Exception {
        List<String> q = new ArrayList<>();
        for (JSONObject e = ClientSyncDAO.getChangeQueue(); e.has("table_name"); e = ClientSyncDAO.getChangeQueue()) {
            q.add(e.getString("table_name") + " " + e.getInt("table_sqlite_id") + " " + e.getString("command"));
            ClientSyncDAO.deleteChangeQueue(e.getInt("change_queue_sqlite_id"));
        }
        return q;
    }

    @Test
    public void j19MedicineWithDoseAndSerieEditedAndDeleted() throws Exception {
        Medicamentos m = medicamentos(tratamientosDiio().get());

        m.findViewById(R.id.tvAddMedicamento).performClick();
        ShadowActivity.IntentForResult toNuevo = shadowOf(m).getNextStartedActivityForResult();
        Activity nuevo = start(toNuevo.intent);
        type(nuevo, R.id.etNombreMedicamento, "Penicilina");
        type(nuevo, R.id.etResguardoLeche, "5");
        type(nuevo, R.id.etResguardoCarne, "10");
        type(nuevo, R.id.etRegistroSag, "SAG-123");
        type(nuevo, R.id.etRepetirCada, "8");
        ((RadioButton) nuevo.findViewById(R.id.rbHoras)).setChecked(true);
        type(nuevo, R.id.etRepetir, "3");
        nuevo.findViewById(R.id.fabAdd).performClick();
        handBack(m, toNuevo, nuevo);
        frame();
        assertEquals("Medicamento ingresado correctamente.\nFavor ingresar dosis y series correspondientes", alertMessage());
        assertEquals("Penicilina\n(cada 8 horas/3 veces)", spinner(m, R.id.spSemen).getSelectedItem());
        assertEquals("5", text(m, R.id.etResguardoLeche));
        JSONObject row = MedicamentoDAO.getMedicamentoToSync(1);
        assertEquals("Y Penicilina 5 10 SAG-123 3 8 horas", row.getString("isactive") + " " + row.getString("name") + " "
                + row.getInt("resguardo_leche") + " " + row.getInt("resguardo_carne") + " " + row.getString("registro_sag") + " "
                + row.getInt("repetir") + " " + row.getInt("repetir_cada") + " " + row.getString("repetir_unidad"));
        assertEquals(Arrays.asList("medicamento 1 INSERT"), queue());

        m.findViewById(R.id.tvAddDosis).performClick();
        nameDialog("5 ml");
        assertEquals("Dosis ingresada correctamente", alertMessage());
        assertEquals("5 ml", spinner(m, R.id.spDosis).getItemAtPosition(1));
        assertEquals(Arrays.asList("medicamento_dosis 1 INSERT"), queue());

        m.findViewById(R.id.tvAddSerie).performClick();
        ShadowActivity.IntentForResult toSerie = shadowOf(m).getNextStartedActivityForResult();
        Activity serie = start(toSerie.intent);
        type(serie, R.id.etNombreSerie, "L-01");
        serie.findViewById(R.id.etFechaVencimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2030, 0, 31);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("31/1/2030", text(serie, R.id.etFechaVencimiento));
        serie.findViewById(R.id.fabAdd).performClick();
        handBack(m, toSerie, serie);
        assertEquals("Serie ingresada correctamente", alertMessage());
        assertEquals("L-01 - 31/01/2030", spinner(m, R.id.spSerie).getItemAtPosition(1));
        assertEquals("2030-01-31 00:00:00", MedicamentoSerieDAO.getAllMedicamentoSerie(1).getJSONArray("results")
                .getJSONObject(0).getString("fecha_vencimiento"));
        assertEquals(Arrays.asList("medicamento_serie 1 INSERT"), queue());

        // Edit; choosing the medicine again shows what was saved (G3-3).
        type(m, R.id.etResguardoLeche, "7");
        m.findViewById(R.id.fabAdd).performClick();
        assertEquals("Medicamento guardado", alertMessage());
        assertEquals(7, MedicamentoDAO.getMedicamentoToSync(1).getInt("resguardo_leche"));
        assertEquals(Arrays.asList("medicamento 1 UPDATE"), queue());
        pick(m, R.id.spSemen, 0);
        pick(m, R.id.spSemen, 1);
        assertEquals("7", text(m, R.id.etResguardoLeche));

        pick(m, R.id.spDosis, 1);
        m.findViewById(R.id.tvDeleteDosis).performClick();
        answerYes();
        assertEquals("Dosis eliminada", alertMessage());
        assertEquals(1, spinner(m, R.id.spDosis).getCount());
        pick(m, R.id.spSerie, 1);
        m.findViewById(R.id.tvDeleteSerie).performClick();
        answerYes();
        assertEquals("Serie eliminada", alertMessage());
        assertEquals(1, spinner(m, R.id.spSerie).getCount());
        assertEquals(Arrays.asList("medicamento_dosis 1 UPDATE", "medicamento_serie 1 UPDATE"), queue());

        m.findViewById(R.id.tvDeleteMedicamento).performClick();
        answerYes();
        assertEquals("Medicamento eliminado", alertMessage());
        assertEquals(1, spinner(m, R.id.spSemen).getCount());
        row = MedicamentoDAO.getMedicamentoToSync(1);
        assertEquals("N 7", row.getString("isactive") + " " + row.getInt("resguardo_leche"));
        assertEquals(Arrays.asList("medicamento 1 UPDATE"), queue());
    }

    @Test
    public void j19CatalogueChecks() throws Exception {
        TratamientosDiio s = tratamientosDiio().get();
        MedicamentoDAO.postMedicamento(new JSONObject().put("isactive", "Y").put("created", "2020-01-01 00:00:00")
                .put("name", "Oxitetraciclina").put("resguardo_leche", 4).put("resguardo_carne", 28).put("registro_sag", "")
                .put("repetir", 0).put("repetir_cada", 0).put("repetir_unidad", ""), false);
        Medicamentos m = medicamentos(s);

        int[] buttons = {R.id.fabAdd, R.id.tvAddDosis, R.id.tvAddSerie, R.id.tvDeleteMedicamento, R.id.tvDeleteDosis, R.id.tvDeleteSerie};
        String[] errors = {"Debe seleccionar un medicamento antes de guardar los cambios",
                "Debe seleccionar un medicamento antes de agregar una dosis", "Debe seleccionar un medicamento antes de agregar una serie",
                "Debe seleccionar un medicamento", "Debe seleccionar una dosis", "Debe seleccionar una serie"};
        for (int i = 0; i < buttons.length; i++) {
            m.findViewById(buttons[i]).performClick();
            assertEquals(errors[i], alertMessage());
        }

        pick(m, R.id.spSemen, 1);
        type(m, R.id.etResguardoLeche, "");
        m.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar días de resguardo para leche y carne", alertMessage());
        m.findViewById(R.id.tvAddDosis).performClick();
        nameDialog("");
        assertEquals("Debe ingresar un nombre para la dosis", alertMessage());

        m.findViewById(R.id.tvAddSerie).performClick();
        Activity serie = start(shadowOf(m).getNextStartedActivityForResult().intent);
        serie.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar un nombre para la serie", alertMessage());
        type(serie, R.id.etNombreSerie, "L-02");
        serie.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar una fecha de vencimiento para la serie", alertMessage());

        m.findViewById(R.id.tvAddMedicamento).performClick();
        Activity nuevo = start(shadowOf(m).getNextStartedActivityForResult().intent);
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar un nombre para el medicamento", alertMessage());
        type(nuevo, R.id.etNombreMedicamento, "Ceftiofur");
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("Debe ingresar días de resguardo para leche y carne", alertMessage());
        type(nuevo, R.id.etResguardoLeche, "0");
        type(nuevo, R.id.etResguardoCarne, "3");
        type(nuevo, R.id.etRepetirCada, "24");
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("En el campo \"repetir cada\" debe seleccionar la opción días u horas", alertMessage());
        ((RadioButton) nuevo.findViewById(R.id.rbDias)).setChecked(true);
        nuevo.findViewById(R.id.fabAdd).performClick();
        assertEquals("El campo \"número de veces a repetir\" se encuentra mal ingresado", alertMessage());

        assertEquals(Collections.emptyList(), queue());
        assertEquals(1, MedicamentoDAO.getMedicamentos().getJSONArray("results").length());
    }

    @Test
    public void j20DiagnosesAddedAndDeletedReachTheTreatmentScreen() throws Exception {
        ActivityController<TratamientosDiio> c = tratamientosDiio();
        TratamientosDiio s = c.get();
        forgetStarted(s);
        s.findViewById(R.id.ivEditarDiagnostico).performClick();
        c.pause().stop();
        Diagnosticos d = (Diagnosticos) startNext(s);

        d.findViewById(R.id.tvDeleteDiagnostico).performClick();
        assertEquals("Debe seleccionar un diagnóstico", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        nameDialog("");
        assertEquals("Debe ingresar un nombre para el diagnóstico", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        nameDialog("Mastitis");
        assertEquals("Diagnóstico agregado", alertMessage());
        d.findViewById(R.id.tvAddDiagnostico).performClick();
        nameDialog("Cojera");
        assertEquals(3, spinner(d, R.id.spDiagnostico).getCount());
        assertEquals("Cojera", spinner(d, R.id.spDiagnostico).getItemAtPosition(1));
        pick(d, R.id.spDiagnostico, 1);
        d.findViewById(R.id.tvDeleteDiagnostico).performClick();
        answerYes();
        assertEquals("Diagnóstico eliminado", alertMessage());
        assertEquals(2, spinner(d, R.id.spDiagnostico).getCount());
        assertEquals("Mastitis", TratamientoDiagnosticoDAO.getTratamientoDiagnosticoAll().getJSONArray("results")
                .getJSONObject(0).getString("td_name"));
        assertEquals(Arrays.asList("tratamiento_diagnostico 1 INSERT", "tratamiento_diagnostico 2 INSERT",
                "tratamiento_diagnostico 2 UPDATE"), queue());

        // Back in the treatment screen, the diagnosis spinner offers what is active now.
        d.finish();
        c.restart().resume();
        assertEquals(2, spinner(s, R.id.spDiagnostico).getCount());
        assertEquals("Mastitis", spinner(s, R.id.spDiagnostico).getItemAtPosition(1));
    }
}
