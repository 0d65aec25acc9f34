/*
 * Exercises the admin drawer screens end to end through the AppDriver helpers. Each test logs in
 * as admin and changes users, fundos, module access, collars or parameters through forms and
 * dialogs. It waits for the lists to show the result, then runs one SyncService pass and checks
 * the local DAO tables and what another login sees. Most steps share one pattern: click a view,
 * wait for a new AlertDialog, press its negative button, then read the message of the alert that
 * follows. The expected lists assume the seed data each test starts from.
 */
package cl.velvetor.velvetor.administrador;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cl.velvetor.velvetor.App;
import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.ConnectionService;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.sqlite.AplicacionDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.ParametroDAO;
import cl.velvetor.velvetor.sqlite.UsuariosDAO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The administration screens of the main menu's drawer, against the web service stand-in. */
public class AdministradorJobsTest extends AppDriver {

    /**
     * Each item is rendered with String.valueOf. A view with no adapter yields an empty list.
     */
    private static List<String> items(AdapterView<?> v) {
        List<String> out = new ArrayList<>();
        for (int i = 0; v.getAdapter() != null && i < v.getCount(); i++) out.add(String.valueOf(v.getItemAtPosition(i)));
        return out;
    }

    /**
     * The lists must match exactly and in order, so no arguments means waiting for an empty list.
     * The failure text holds items(v) as it was when the wait began, not when it gave up.
     */
    private static void waitItems(final AdapterView<?> v, String... expected) throws Exception {
        final List<String> want = Arrays.asList(expected);
        waitFor("the list " + want + ", not " + items(v), () -> items(v).equals(want));
    }

    /** Clicks a view that opens a dialog (now or after a request) and returns that dialog. */
    private static AlertDialog clickForDialog(int id, Activity a) throws Exception {
        // The alert already showing is remembered, so the wait can tell a newly shown dialog from
        // it by identity.
        final AlertDialog before = alert();
        a.findViewById(id).performClick();
        waitFor("a dialog", () -> alert() != before);
        return alert();
    }

    /** Presses a dialog's button ("Ok" and "Sí" sit on the negative one) and returns the next alert's message. */
    private static String press(final AlertDialog d) throws Exception {
        d.getButton(BUTTON_NEGATIVE).performClick();
        // This returns the message of whichever alert the button's action showed next, usually the
        // server's answer.
        waitFor("the answer", () -> alert() != d);
        return alertMessage();
    }

    /**
     * The cast assumes the dialog's custom view is itself an EditText.
     */
    private static String typeInDialog(AlertDialog d, String text) throws Exception {
        ((EditText) shadowOf(d).getView()).setText(text);
        return press(d);
    }

    /** The timer's run: push the queue, then download. */
    private static void download() {
        // SyncService.run is called directly on this thread, and idle() follows before callers
        // read the local tables.
        new SyncService().run();
        idle();
    }

    /**
     * Takes field key from each object under "results". A missing field gives "" through
     * optString.
     */
    private static List<String> names(JSONObject results, String key) throws Exception {
        JSONArray a = results.getJSONArray("results");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).optString(key));
        return out;
    }

    /** Fills UsuarioNuevo and presses save. */
    private static void fillUsuario(Activity form, String usuario, String nombre, String correo, int rol) {
        type(form, R.id.etUser, usuario);
        type(form, R.id.etName, nombre);
        type(form, R.id.etMail, correo);
        ((Spinner) form.findViewById(R.id.spRole)).setSelection(rol);
        // Save is pressed without waiting; callers then wait for the form to finish or for an
        // alert.
        form.findViewById(R.id.fabAdd).performClick();
    }

    private static void waitFinished(final Activity a) throws Exception {
        // alertMessage() is evaluated once, when the wait starts, so the failure text shows the
        // alert up at that moment.
        waitFor("the screen to close: " + alertMessage(), a::isFinishing);
    }

    @Test
    public void usersListCreateAndEdit() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");
        Usuarios usuarios = (Usuarios) drawer(menu, R.id.nav_usuarios);
        ListView lv = usuarios.findViewById(R.id.lvUsuarios);
        // Each row is the user name, a newline, then the name with the role in parentheses.
        waitItems(lv, "admin\nAna Administradora (Administrador)", "operario\nPedro Operario (Usuario)",
                "nuevo\nNora Nueva (Usuario)");

        Activity form = open(usuarios, R.id.fabAdd);
        fillUsuario(form, "pepe", "Pepe Pérez", "pepe@vertientes.example", 1);
        waitFinished(form);
        // RESULT_OK is what marks the form as saved for the list screen.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        returnTo(usuarios, form);
        // contains is used because the new row's position is not fixed. Role position 1 shows as
        // Administrador.
        waitFor("the new user", () -> items(lv).contains("pepe\nPepe Pérez (Administrador)"));

        // A tap edits that user: usuario locked, the rest prefilled.
        Activity editor = openRow(usuarios, R.id.lvUsuarios, items(lv).indexOf("pepe\nPepe Pérez (Administrador)"));
        // A user name cannot be changed, so the editor's field is disabled.
        assertFalse(editor.findViewById(R.id.etUser).isEnabled());
        assertEquals("pepe@vertientes.example", ((EditText) editor.findViewById(R.id.etMail)).getText().toString());
        assertEquals("Administrador", ((Spinner) editor.findViewById(R.id.spRole)).getSelectedItem());
        // Role position 0 turns the user into Usuario, as the later list and DAO checks confirm.
        fillUsuario(editor, "pepe", "Pepe Soto", "pepe@vertientes.example", 0);
        waitFinished(editor);
        returnTo(usuarios, editor);
        waitFor("the edited user", () -> items(lv).contains("pepe\nPepe Soto (Usuario)"));

        // The next download brings the user (no password yet: it registers).
        download();
        // The lookup uses an empty clave because the downloaded user has no password yet.
        JSONObject pepe = UsuariosDAO.getUsuarioLogin("pepe", "");
        assertEquals("Pepe Soto", pepe.getString("nombre"));
        assertEquals("Usuario", pepe.getString("rol"));
    }

    @Test
    public void fundosCreateDeactivateLinkAndUnlink() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");
        Fundos fundos = (Fundos) drawer(menu, R.id.nav_fundos);
        Spinner spFundos = fundos.findViewById(R.id.spFundos);
        Spinner spUsuarios = fundos.findViewById(R.id.spUsuarios);
        // The first fundo, El Peumo, starts selected with operario and nuevo linked.
        waitItems(spUsuarios, "operario", "nuevo");

        // Unlink operario from Santa Rosa.
        spFundos.setSelection(1);
        // Position 1 is Santa Rosa, which has only operario.
        waitItems(spUsuarios, "operario");
        // The delete dialog acts on the user that spUsuarios shows.
        assertEquals("La asociación fue eliminada correctamente", press(clickForDialog(R.id.tvDeleteUsuario, fundos)));
        waitItems(spUsuarios);

        // A new fundo, with operario linked to it.
        assertEquals("El fundo fue ingresado correctamente",
                typeInDialog(clickForDialog(R.id.tvAddFundo, fundos), "Fundo Los Robles"));
        waitItems(spFundos, "Fundo El Peumo", "Fundo Santa Rosa", "Fundo Los Robles");
        waitItems(spUsuarios, "operario", "nuevo");
        spFundos.setSelection(2);
        waitItems(spUsuarios);
        AlertDialog pick = clickForDialog(R.id.tvAddUsuario, fundos);
        Spinner faltantes = (Spinner) shadowOf(pick).getView();
        // The picker offers all three users, admin included, though admin is never listed as
        // linked; position 1 is operario.
        assertEquals(Arrays.asList("admin", "operario", "nuevo"), items(faltantes));
        faltantes.setSelection(1);
        assertEquals("El usuario fue asociado al fundo correctamente", press(pick));
        waitItems(spUsuarios, "operario");

        // Deactivate El Peumo.
        spFundos.setSelection(0);
        waitItems(spUsuarios, "operario", "nuevo");
        assertEquals("El fundo fue eliminado correctamente", press(clickForDialog(R.id.tvDeleteFundo, fundos)));
        // Deleting a fundo removes it from the spinner, though the success message says
        // "eliminado" and the step is called a deactivation.
        waitItems(spFundos, "Fundo Santa Rosa", "Fundo Los Robles");

        // After a download the device knows, and operario's predio spinner follows.
        download();
        // The local table lists the fundos in a different order than the screen does.
        assertEquals(Arrays.asList("Fundo Los Robles", "Fundo Santa Rosa"), names(FundoDAO.getFundos(), "name"));
        // The user with id 2 is the one whose predio spinner is checked below, logged in as
        // operario.
        assertEquals(Arrays.asList("Fundo Los Robles"), names(FundoDAO.getFundoUsuario(2), "name"));
        fundos.finish();
        menu.finish();
        cl.velvetor.velvetor.aplicaciones.Aplicaciones operario = mainMenu("operario", "operario1");
        // "Seleccione" is the first entry, ahead of the linked fundos.
        assertEquals(Arrays.asList("Seleccione", "Fundo Los Robles"), items((Spinner) operario.findViewById(R.id.spFundo)));
    }

    @Test
    public void moduleAccessLinkAndUnlink() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");
        Aplicaciones screen = (Aplicaciones) drawer(menu, R.id.nav_aplicaciones);
        Spinner spAplicaciones = screen.findViewById(R.id.spAplicaciones);
        Spinner spUsuarios = screen.findViewById(R.id.spUsuarios);
        waitItems(spUsuarios, "operario");
        assertEquals(17, spAplicaciones.getCount());
        // The module spinner starts at position 0, Areteos, whose only linked user is operario.
        assertEquals("Areteos", spAplicaciones.getSelectedItem());

        // operario loses Areteos and gets Bajas.
        assertEquals("La asociación fue eliminada correctamente", press(clickForDialog(R.id.tvDeleteUsuario, screen)));
        waitItems(spUsuarios);
        // Position 1 selects Bajas before the link is added.
        spAplicaciones.setSelection(1);
        assertEquals("Bajas", spAplicaciones.getSelectedItem());
        AlertDialog pick = clickForDialog(R.id.tvAddUsuario, screen);
        Spinner faltantes = (Spinner) shadowOf(pick).getView();
        assertEquals(Arrays.asList("admin", "operario", "nuevo"), items(faltantes));
        faltantes.setSelection(1);
        assertEquals("El usuario fue asociado a la aplicación correctamente", press(pick));
        waitItems(spUsuarios, "operario");

        download();
        // optString gives the ids as strings, hence the comparison with "2" and "1".
        List<String> modulos = names(AplicacionDAO.getAplicacionUsuario(2), "aplicacion_pg_id");
        assertTrue(modulos.contains("2"));
        assertFalse(modulos.contains("1"));
        screen.finish();
        menu.finish();
        cl.velvetor.velvetor.aplicaciones.Aplicaciones operario = mainMenu("operario", "operario1");
        ListView lv = operario.findViewById(R.id.lvAplicaciones);
        List<Integer> ids = new ArrayList<>();
        // This list's items are JSONObjects, so ids are read with optInt and compared as ints.
        for (int i = 0; i < lv.getCount(); i++) ids.add(((JSONObject) lv.getItemAtPosition(i)).optInt("aplicacion_pg_id"));
        assertEquals(7, ids.size());
        assertTrue(ids.contains(2));
        assertFalse(ids.contains(1));
    }

    @Test
    public void collarsCreateAndDelete() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");
        Collares collares = (Collares) drawer(menu, R.id.nav_collares);
        Spinner spCollares = collares.findViewById(R.id.spCollares);
        waitItems(spCollares, "C-101", "C-102");
        // The predio spinner starts on El Peumo, whose collars are listed above.
        assertEquals("Fundo El Peumo", ((Spinner) collares.findViewById(R.id.spFundos)).getSelectedItem());

        assertEquals("El collar fue ingresado correctamente",
                typeInDialog(clickForDialog(R.id.tvAddCollar, collares), "C-103"));
        waitItems(spCollares, "C-101", "C-102", "C-103");
        // Position 0 is C-101, the collar deleted next.
        spCollares.setSelection(0);
        assertEquals("El collar fue eliminado correctamente", press(clickForDialog(R.id.tvDeleteCollar, collares)));
        waitItems(spCollares, "C-102", "C-103");
        // A name with '#' and '&' reaches the service whole.
        assertEquals("El collar fue ingresado correctamente",
                typeInDialog(clickForDialog(R.id.tvAddCollar, collares), "C-104 #2 & 3"));
        // The exact item shows the name was neither cut at '#' nor split at '&'.
        waitItems(spCollares, "C-102", "C-103", "C-104 #2 & 3");

        // After a download, the collar spinner of Partos follows.
        download();
        assertEquals(Arrays.asList("C-102", "C-103", "C-104 #2 & 3"), names(CollarDAO.getCollaresParto(1), "name"));
        returnTo(menu, collares);
        Activity parto = openModule(menu, "Fundo El Peumo", 3);
        // idle() lets the Partos screen fill its collar spinner before it is read.
        idle();
        assertEquals(Arrays.asList("Seleccione", "C-102", "C-103", "C-104 #2 & 3"), items((Spinner) parto.findViewById(R.id.spCollar)));
    }

    @Test
    public void parametrosSavedQueuedPushedAndApplied() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");
        Parametros screen = (Parametros) drawer(menu, R.id.nav_params);
        int[] ids = {R.id.etDiasSecado, R.id.etDiasRevision, R.id.etDiasPreparto, R.id.etDiasGestacion,
                R.id.etDiasEstimulacion, R.id.etDiasCalostro};
        String[] seed = {"60", "45", "21", "283", "14", "5"};
        String[] nuevos = {"70", "50", "25", "280", "18", "7"};
        // ids, seed and nuevos must stay aligned by index. Each field is checked against its seed
        // value, then overwritten.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(seed[i], ((EditText) screen.findViewById(ids[i])).getText().toString());
            type(screen, ids[i], nuevos[i]);
        }
        screen.findViewById(R.id.fabAdd).performClick();
        // The message is read right after the click, without waiting, because the save does not
        // wait on a server reply.
        assertEquals("Parámetros modificados correctamente", alertMessage());

        // The JSON is compared as strings, so the stored key order must match this order.
        assertEquals(new JSONObject().put("dias_secado", 70).put("dias_revision", 50).put("dias_preparto", 25)
                .put("dias_gestacion", 280).put("dias_estimulacion", 18).put("dias_calostro", 7).toString(),
                ParametroDAO.getParametros().toString());
        JSONObject entry = ClientSyncDAO.getChangeQueue();
        assertEquals("parametro", entry.getString("table_name"));
        assertEquals("UPDATE", entry.getString("command"));
        // The one save produced exactly one queued UPDATE on the parametro table.
        assertEquals(1, ClientSyncDAO.getPendingSyncsCount());
        // The ReproduccionHelper static values change as soon as the save happens, before any
        // sync.
        assertEquals(70, ReproduccionHelper.DIAS_SECADO);
        assertEquals(50, ReproduccionHelper.DIAS_REVISION);
        assertEquals(25, ReproduccionHelper.DIAS_PREPARTO);
        assertEquals(280, ReproduccionHelper.DIAS_GESTACION);
        assertEquals(18, ReproduccionHelper.DIAS_ESTIMULACION);
        assertEquals(7, ReproduccionHelper.DIAS_CALOSTRO);

        // Pushed: the queue empties and the server hands the new values to other devices.
        download();
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
        // Asking the server directly with minChangeId 0 returns every change. The loop keeps the
        // last parametro entry, so the newest values win.
        JSONObject all = ConnectionService.postRequest("ServerSync", new JSONObject().put("service", "processSyncFromServer")
                .put("usuario", "admin").put("clave", "admin123").put("version_name", App.VERSION_NAME)
                .put("jsonChanges", new JSONObject().put("minChangeId", 0)), null);
        JSONObject last = null;
        JSONArray changes = all.getJSONArray("results");
        for (int i = 0; i < changes.length(); i++) {
            if (changes.getJSONObject(i).getString("table_name").equals("parametro")) last = changes.getJSONObject(i).getJSONObject("data");
        }
        assertEquals(70, last.getInt("dias_secado"));
        assertEquals(7, last.getInt("dias_calostro"));
    }

    @Test
    public void adminScreensRefuseBadInput() throws Exception {
        cl.velvetor.velvetor.aplicaciones.Aplicaciones menu = mainMenu("admin", "admin123");

        // UsuarioNuevo: a field left empty, then a user name that exists.
        Usuarios usuarios = (Usuarios) drawer(menu, R.id.nav_usuarios);
        final Activity form = open(usuarios, R.id.fabAdd);
        // The empty correo is rejected locally, so its alert is read at once.
        fillUsuario(form, "pepe", "Pepe Pérez", "", 0);
        assertEquals("Debe llenar todos los campos solicitados", alertMessage());
        final AlertDialog before = alert();
        fillUsuario(form, "operario", "Otro Operario", "otro@vertientes.example", 0);
        // The duplicate name is rejected by the server, so the test waits for an alert other than
        // the previous one.
        waitFor("the server's answer", () -> alert() != before);
        assertEquals("El usuario ya existe", alertMessage());
        // After a rejection the form stays open for correction.
        assertFalse(form.isFinishing());
        returnTo(usuarios, form);
        returnTo(menu, usuarios);

        // Fundos and Collares: an empty name.
        Fundos fundos = (Fundos) drawer(menu, R.id.nav_fundos);
        waitItems((Spinner) fundos.findViewById(R.id.spUsuarios), "operario", "nuevo");
        assertEquals("Debe ingresar el nombre", typeInDialog(clickForDialog(R.id.tvAddFundo, fundos), ""));
        returnTo(menu, fundos);
        Collares collares = (Collares) drawer(menu, R.id.nav_collares);
        waitItems((Spinner) collares.findViewById(R.id.spCollares), "C-101", "C-102");
        // The collar check also names the predio, unlike the fundo check.
        assertEquals("Debe ingresar el nombre y el predio", typeInDialog(clickForDialog(R.id.tvAddCollar, collares), ""));
        returnTo(menu, collares);

        // Parametros: a negative value, then an empty one; nothing is saved or queued.
        Parametros parametros = (Parametros) drawer(menu, R.id.nav_params);
        type(parametros, R.id.etDiasSecado, "-1");
        parametros.findViewById(R.id.fabAdd).performClick();
        assertEquals("El campo Secado - Parto debe ser mayor o igual a 0", alertMessage());
        type(parametros, R.id.etDiasSecado, "60");
        type(parametros, R.id.etDiasCalostro, "");
        parametros.findViewById(R.id.fabAdd).performClick();
        assertEquals("El campo Calostro - En Leche debe ser mayor o igual a 0", alertMessage());
        // Neither rejected save queued a change, and dias_calostro still holds its seed value of
        // 5.
        assertEquals(0, ClientSyncDAO.getPendingSyncsCount());
        assertEquals(5, ParametroDAO.getParametros().getInt("dias_calostro"));
    }
}
