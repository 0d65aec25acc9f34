package cl.velvetor.velvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.ws.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.Callable;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, from the launcher, against the web service stand-in. Each test
 * gets a fresh device (Robolectric's new database and preferences) and a freshly seeded server on
 * the one port that ConnectionService reads when it is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    private static WebService server;
    private static int port;

    @Before
    public void startServer() throws Exception {
        if (server != null) server.stop();
        server = new WebService(port);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        if (port == 0) {
            port = server.getListeningPort();
            System.setProperty("velvetor.ws", "http://127.0.0.1:" + port + "/App151/");
        }
    }

    /** The server goes away (the device is offline). */
    public static void stopServer() {
        server.stop();
    }

    @After
    public void stopSyncTimer() throws Exception {
        Field f = Login.class.getDeclaredField("timer");
        f.setAccessible(true);
        Timer timer = (Timer) f.get(null);
        if (timer != null) timer.cancel();
        f.set(null, null);
        // A run already under way finishes on its own thread: wait for it.
        waitFor("the sync timer to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getName().startsWith("Timer-") && t.isAlive()) return false;
                }
                return true;
            }
        });
    }

    /** Runs what is posted to the main thread until cond holds, while background work goes on. */
    public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return;
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher, with usuario and clave typed and "Iniciar sesión" pressed. */
    public static Login logIn(String usuario, String clave) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        forgetStarted(login);
        type(login, R.id.etUsuario, usuario);
        type(login, R.id.etClave, clave);
        login.findViewById(R.id.btnIniciarSesion).performClick();
        return login;
    }

    /** Logs in (downloading on first use) and opens the main menu; the sync timer is stopped. */
    public Aplicaciones mainMenu(String usuario, String clave) throws Exception {
        final Login login = logIn(usuario, clave);
        final Intent[] next = new Intent[1];
        waitFor("the main menu", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(login).getNextStartedActivity();
                return next[0] != null;
            }
        });
        stopSyncTimer();
        return (Aplicaciones) start(next[0]);
    }

    /** Chooses the predio in the main menu and taps the module with that aplicacion_pg_id. */
    public static Activity openModule(Aplicaciones menu, String predio, int aplicacionPgId) throws Exception {
        Spinner spFundo = (Spinner) menu.findViewById(R.id.spFundo);
        for (int i = 0; i < spFundo.getCount(); i++) {
            if (predio.equals(spFundo.getItemAtPosition(i))) spFundo.setSelection(i);
        }
        ListView lv = (ListView) menu.findViewById(R.id.lvAplicaciones);
        forgetStarted(menu);
        for (int i = 0; i < lv.getCount(); i++) {
            if (((JSONObject) lv.getItemAtPosition(i)).optInt("aplicacion_pg_id") == aplicacionPgId) {
                click(lv, i);
                return startNext(menu);
            }
        }
        fail("module " + aplicacionPgId + " not in the main menu");
        return null;
    }

    /** Builds, creates, starts and resumes the activity an intent names, as the system would. */
    public static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Robolectric keeps one list of started activities for all screens: empty it. */
    public static void forgetStarted(Activity any) {
        while (shadowOf(any).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /** The activity the screen started last, running. */
    public static Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return start(intent);
    }

    /** Types text into DiioManual, started for a result by the screen, and hands its result back. */
    public static void diioManual(Activity screen, String text) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(DiioManual.class.getName(), request.intent.getComponent().getClassName());
        Activity manual = start(request.intent);
        type(manual, R.id.etDiio, text);
        manual.findViewById(R.id.fabAdd).performClick();
        assertTrue("DiioManual refused " + text + ": " + alertMessage(), manual.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(manual).getResultCode(), shadowOf(manual).getResultIntent());
        idle();
    }

    /**
     * An animal already on this device (test data, as a download leaves it): its diio and ganado
     * rows, not queued. Returns GanadoDAO.getGanadoDiio(diio).
     */
    public static JSONObject animal(String diio, int fundoPgId, String tipoGanado, String estadoReproductivo,
                                    String estadoLeche) throws Exception {
        long diioId = DiioDAO.postDiio(new JSONObject().put("isactive", "Y").put("diio", diio)
                .put("eid", AreteoHelper.getInferirEid(diio)), false);
        GanadoDAO.postGanado(new JSONObject().put("isactive", "Y").put("created", "2020-01-01 00:00:00")
                .put("fecha_nacimiento", "2019-03-01 00:00:00").put("tipo_ganado", tipoGanado)
                .put("diio_sqlite_id", diioId).put("fundo_pg_id", fundoPgId).put("raza_pg_id", 1)
                .put("estado_reproductivo", estadoReproductivo).put("estado_leche", estadoLeche), false);
        return GanadoDAO.getGanadoDiio(diio);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void click(AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    public static void longClick(AdapterView<?> list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, list.getAdapter().getItemId(position));
        idle();
    }

    public static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert, or null when none was shown. */
    public static String alertMessage() {
        AlertDialog dialog = alert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Answers the latest askYesNo with "Sí" (its negative button). */
    public static void answerYes() {
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Picks an item of the latest ShowAlert.selectItem list. */
    public static void chooseItem(int which) {
        shadowOf(alert()).clickOnItem(which);
        idle();
    }
}
