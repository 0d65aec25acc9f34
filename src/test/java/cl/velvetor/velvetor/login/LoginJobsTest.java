/*
 * Drives the login screen end to end through AppDriver helpers: each test launches Login, types
 * into fields, clicks, and then checks the started activity, the alert text and the rows the local
 * DAOs return. The first test needs the server for the first download, then calls stopServer to
 * show that a second login works from the user stored on the device. Background work is awaited by
 * polling with waitFor. The sync test writes pending changes on both sides before logging in and
 * waits until the timer's first run has pushed and pulled them. It then stops the timer so that a
 * direct SyncService run can be checked alone.
 */
package cl.velvetor.velvetor.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.administrador.Usuarios;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.Areteo;
import cl.velvetor.velvetor.service.CollarService;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.service.UsuariosService;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.UsuariosDAO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, version info, main menu and the background sync. */
public class LoginJobsTest extends AppDriver {

    @Test
    public void firstLoginDownloadsThenOfflineLoginAndRememberMe() throws Exception {
        Login login = launcher();
        type(login, R.id.etUsuario, "admin");
        type(login, R.id.etClave, "admin123");
        // Clicking the tvRecordarme label is what makes the next launch come back with the user
        // and password filled in.
        login.findViewById(R.id.tvRecordarme).performClick();
        login.findViewById(R.id.btnIniciarSesion).performClick();
        // With the server up, the first login opens a dialog holding pbDownload. The checks below
        // expect the download to be over by then: the dialog closed, Aplicaciones started, and the
        // fundos and the user stored.
        waitFor("the first download's dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.findViewById(R.id.pbDownload) != null;
            }
        });
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(Aplicaciones.class.getName(), started(login).getComponent().getClassName());
        assertFalse(progress.isShowing());
        // The user row saved here, with usuario_pg_id 1, is what the offline login further down
        // depends on.
        assertEquals(2, FundoDAO.getFundos().getJSONArray("results").length());
        assertEquals(1, UsuariosDAO.getUsuarioLogin("admin", "admin123").getInt("usuario_pg_id"));
        // The timer started by this login is stopped before the server is stopped below.
        stopSyncTimer();

        // Offline: the server is gone, the user is on the device. The fields are remembered.
        stopServer();
        Login again = launcher();
        assertEquals("admin", text(again, R.id.etUsuario));
        assertEquals("admin123", text(again, R.id.etClave));
        ((CheckBox) again.findViewById(R.id.cbRecordarme)).setChecked(false);
        again.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals(Aplicaciones.class.getName(), started(again).getComponent().getClassName());

        Login third = launcher();
        assertEquals("", text(third, R.id.etUsuario));
        assertFalse(((CheckBox) third.findViewById(R.id.cbRecordarme)).isChecked());
    }

    @Test
    public void loginErrors() throws Exception {
        // An empty password is refused on the device with an alert, and no activity is started.
        Login login = logIn("admin", "");
        assertEquals("Ingrese nombre de usuario y contraseña", alertMessage());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A wrong password needs the server's answer. The test treats the login button becoming
        // enabled again as the sign that the answer has been handled.
        final Login wrong = logIn("admin", "wrong-password");
        waitFor("the server's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return wrong.findViewById(R.id.btnIniciarSesion).isEnabled();
            }
        });
        assertEquals("Usuario o clave incorrectos", alertMessage());
        assertNull(shadowOf(wrong).getNextStartedActivity());
    }

    @Test
    public void registerThenLogIn() throws Exception {
        Login login = launcher();
        // Registering takes two screens: this one checks the user name and then starts the
        // registration screen for a result.
        final Activity validar = open(login, R.id.btnRegistrarse);
        type(validar, R.id.etUsuario, "nuevo");
        validar.findViewById(R.id.btnIniciarSesion).performClick();
        waitFor("Registrarse", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(validar).peekNextStartedActivityForResult() != null;
            }
        });
        final Activity registrar = startNext(validar);
        type(registrar, R.id.etClave, "clave123");
        // A confirmation that differs from the password by one character is refused before
        // anything is sent.
        type(registrar, R.id.etClave2, "clave12");
        registrar.findViewById(R.id.btnIniciarSesion).performClick();
        assertEquals("La contraseña no coincide", alertMessage());
        type(registrar, R.id.etClave2, "clave123");
        registrar.findViewById(R.id.btnIniciarSesion).performClick();
        // The registration screen finishing is the sign that the account was created.
        waitFor("the account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return registrar.isFinishing();
            }
        });
        // Each returnTo hands a result back one screen. The validation screen then finishes
        // itself, and Login shows the confirmation.
        returnTo(validar, registrar);
        assertTrue(validar.isFinishing());
        returnTo(login, validar);
        assertEquals("La cuenta ha sido creada", alertMessage());

        // The new account can log in at once, and its module list holds one entry.
        Aplicaciones menu = mainMenu("nuevo", "clave123");
        assertEquals(1, ((ListView) menu.findViewById(R.id.lvAplicaciones)).getCount());
    }

    @Test
    public void infoShowsTheVersions() {
        Login login = launcher();
        shadowOf(login).clickMenuItem(R.id.info);
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog is opened from the options menu and shows both the app version and the
        // SQLite schema version.
        assertEquals("VelveTor versión 1.5.1", ((TextView) info.findViewById(R.id.tvAppVer)).getText().toString());
        assertEquals("SQLite versión 31", ((TextView) info.findViewById(R.id.tvSqlVer)).getText().toString());
    }

    @Test
    public void mainMenuByRolePredioDrawerAndLogOut() throws Exception {
        // The operario role gets 7 modules and a spinner with 3 entries. Its sync counter starts
        // at 0, a server sync date is shown, and the drawer has no Usuarios item.
        Aplicaciones menu = mainMenu("operario", "operario1");
        assertEquals(7, ((ListView) menu.findViewById(R.id.lvAplicaciones)).getCount());
        assertEquals(3, ((Spinner) menu.findViewById(R.id.spFundo)).getCount());
        assertEquals("0", text(menu, R.id.tvSyncCounter));
        assertNotEquals("No Disponible", text(menu, R.id.tvFechaServerSync));
        NavigationView nav = menu.findViewById(R.id.nav_view);
        assertNull(nav.getMenu().findItem(R.id.nav_usuarios));

        // Opening a module before choosing a predio is refused, and nothing is started.
        click((ListView) menu.findViewById(R.id.lvAplicaciones), 0);
        assertEquals("Debe seleccionar un predio antes de iniciar una aplicación", alertMessage());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Choosing Fundo Santa Rosa and then module 1 opens Areteo. The chosen fundo is kept in
        // the static Aplicaciones.jsonFundo with fundo_pg_id 2.
        assertTrue(openModule(menu, "Fundo Santa Rosa", 1) instanceof Areteo);
        assertEquals(2, Aplicaciones.jsonFundo.getInt("fundo_pg_id"));

        // Logging out from the drawer finishes the menu.
        menu.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_logout));
        assertTrue(menu.isFinishing());

        // Admin sees 17 modules, and its drawer's Usuarios item starts the Usuarios screen.
        Aplicaciones admin = mainMenu("admin", "admin123");
        assertEquals(17, ((ListView) admin.findViewById(R.id.lvAplicaciones)).getCount());
        NavigationView adminNav = admin.findViewById(R.id.nav_view);
        admin.onNavigationItemSelected(adminNav.getMenu().findItem(R.id.nav_usuarios));
        assertEquals(Usuarios.class.getName(), shadowOf(admin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void timerPushesAndPullsAndErrorsReachTheScreen() throws Exception {
        // One login and exit leaves the admin user and the fundos on the device, so the changes
        // below are made while logged out.
        mainMenu("admin", "admin123").finish();
        // Written on the device while logged out; changed on the server by another device.
        long motivo = DesechoMotivoDAO.postDesechoMotivo(new JSONObject().put("isactive", "Y").put("name", "Cojera"), true);
        CollarService.postCollar("admin", "admin123", new JSONObject().put("name", "C-999").put("fundo_id", 1));

        // Logging in again starts the 30 s timer, whose first run is at once.
        Login login = logIn("admin", "admin123");
        Intent menuIntent = started(login);
        // The first run must both push (no pending syncs left) and pull (C-999 now among fundo 1's
        // collars).
        waitFor("the timer's sync", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ClientSyncDAO.getPendingSyncsCount() == 0
                        && CollarDAO.getCollaresParto(1).toString().contains("C-999");
            }
        });
        // After the push, the local row carries the id the server gave it, so desecho_motivo_pg_id
        // is above 0.
        assertTrue(DesechoMotivoDAO.getDesechoMotivoToSync((int) motivo).getInt("desecho_motivo_pg_id") > 0);
        stopSyncTimer();

        // The user is deactivated on the server: the timer's next run fails on the visible screen.
        start(menuIntent);
        // A copy of the logged-in user with isactive N is written to the server, so the next sync
        // fails.
        UsuariosService.putUsuario("admin", "admin123", new JSONObject(Login.jsonUsuario.toString()).put("isactive", "N"));
        // The sync runs on the test thread, and idle lets the queued UI work show its alert before
        // the message is read.
        new SyncService().run();
        idle();
        assertTrue(alertMessage(), alertMessage().startsWith("ERROR DE SINCRONIZACIÓN"));
    }
}
