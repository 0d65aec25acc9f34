package cl.velvetor.velvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.areteos.AreteoHelper;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.DatabaseManager;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.ws.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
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
    /** The controller of each activity started here, which takes it to the background and back. */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /** What started each screen that startNext ran over another one. */
    private static final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    /** The screens in the background, under one that startNext ran over them. */
    private static final Set<Activity> stopped = new HashSet<>();

    /** A fresh device: no screens, and no animal carried over in GanadoManager's static. */
    @Before
    public void freshDevice() {
        controllers.clear();
        requests.clear();
        stopped.clear();
        GanadoManager.clear();
    }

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

    /** The launcher (Login), running, as the app's icon opens it. */
    public static Login launcher() {
        return run(Robolectric.buildActivity(Login.class));
    }

    /** The launcher, with usuario and clave typed and "Iniciar sesión" pressed. */
    public static Login logIn(String usuario, String clave) {
        Login login = launcher();
        forgetStarted(login);
        type(login, R.id.etUsuario, usuario);
        type(login, R.id.etClave, clave);
        login.findViewById(R.id.btnIniciarSesion).performClick();
        return login;
    }

    /** Logs in (downloading on first use) and opens the main menu; the sync timer is stopped. */
    public Aplicaciones mainMenu(String usuario, String clave) throws Exception {
        Intent next = started(logIn(usuario, clave));
        stopSyncTimer();
        return (Aplicaciones) start(next);
    }

    /** Waits for the screen to start another one: its intent. */
    public static Intent started(final Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("a screen to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(a).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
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

    /** Picks an item of the main menu's drawer: the screen it starts, running. */
    public static Activity drawer(Aplicaciones menu, int item) throws Exception {
        forgetStarted(menu);
        NavigationView nav = menu.findViewById(R.id.nav_view);
        menu.onNavigationItemSelected(nav.getMenu().findItem(item));
        return startNext(menu);
    }

    /** Builds, creates, starts and resumes the activity an intent names, as the system would. */
    public static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return run(Robolectric.buildActivity(c, intent));
    }

    private static <T extends Activity> T run(ActivityController<T> controller) {
        T activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    private static ActivityController<?> controller(Activity a) {
        ActivityController<?> c = controllers.get(a);
        assertNotNull(a + " was not started by AppDriver", c);
        return c;
    }

    /** Robolectric keeps one list of started activities for all screens: empty it. */
    public static void forgetStarted(Activity any) {
        while (shadowOf(any).getNextStartedActivity() != null) {
            // dropped
        }
        while (shadowOf(any).getNextStartedActivityForResult() != null) {
            // dropped
        }
    }

    /**
     * The activity the screen started last, running over it, as the system does: the screen pauses,
     * the new one is created, started and resumed (it gets the wand), and the screen stops.
     */
    public static Activity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertSame(intent, request.intent);
        boolean covered = stopped.add(from);
        if (covered) controller(from).pause();
        Activity next = start(intent);
        if (covered) controller(from).stop();
        requests.put(next, request);
        return next;
    }

    /**
     * Back from sub, which host started (startNext), to host, as the system does: sub finishes
     * (as Back does, unless it finished itself), pauses, stops and is destroyed; host restarts
     * (onRestart, onStart), gets sub's result if it asked for one, and resumes (it gets the wand).
     */
    public static void returnTo(Activity host, Activity sub) {
        ShadowActivity.IntentForResult request = requests.remove(sub);
        assertNotNull(sub + " was not started over a screen by startNext", request);
        assertFalse("first go back from the screen over " + sub, stopped.contains(sub));
        assertTrue(host + " is not under " + sub, stopped.remove(host));
        if (!sub.isFinishing()) sub.finish();
        controller(sub).pause().stop().destroy();
        controller(host).restart();
        if (request.requestCode >= 0) {
            shadowOf(host).receiveResult(request.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        }
        controller(host).resume();
        idle();
    }

    /** Taps a view of the screen that starts another screen: that one, running over it. */
    public static Activity open(Activity screen, int viewId) throws Exception {
        forgetStarted(screen);
        screen.findViewById(viewId).performClick();
        return startNext(screen);
    }

    /** Taps a row of the screen's list that starts another screen: that one, running over it. */
    public static Activity openRow(Activity screen, int listId, int position) throws Exception {
        forgetStarted(screen);
        click((AdapterView<?>) screen.findViewById(listId), position);
        return startNext(screen);
    }

    /** Creates a record with the list screen's "+" (its alert says created) and opens it, first in the list. */
    public static Activity createAndOpen(Activity list, int listId, String created) throws Exception {
        list.findViewById(R.id.fabAdd).performClick();
        assertEquals(created, alertMessage());
        return openRow(list, listId, 0);
    }

    /** The history list (lvHistorial) of a screen, once its background load has filled it. */
    public static ListView historyList(Activity screen) throws Exception {
        final ListView lv = screen.findViewById(R.id.lvHistorial);
        waitFor("the history", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lv.getAdapter() != null;
            }
        });
        return lv;
    }

    /** Taps a tile of the screen that opens a history screen: its list, loaded. */
    public static ListView history(Activity from, int tile) throws Exception {
        return historyList(open(from, tile));
    }

    /** Types text into DiioManual, started for a result by the screen, and hands its result back. */
    public static void diioManual(Activity screen, String text) throws Exception {
        Activity manual = typeDiio(screen, text);
        assertTrue("DiioManual refused " + text + ": " + alertMessage(), manual.isFinishing());
        returnTo(screen, manual);
    }

    /**
     * Types text into DiioManual, started for a result by the screen, which must refuse it; goes
     * back (Up) to the screen. Returns the refusal's alert (closed, see shown()).
     */
    public static String refused(Activity screen, String text) throws Exception {
        Activity manual = typeDiio(screen, text);
        assertFalse(manual.isFinishing());
        String message = shown();
        shadowOf(manual).clickMenuItem(android.R.id.home);
        assertTrue(manual.isFinishing());
        returnTo(screen, manual);
        return message;
    }

    private static Activity typeDiio(Activity screen, String text) throws Exception {
        Activity manual = startNext(screen);
        assertEquals(DiioManual.class, manual.getClass());
        type(manual, R.id.etDiio, text);
        manual.findViewById(R.id.fabAdd).performClick();
        return manual;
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

    /** An active ultrasound of the animal in fundo 1 (test data, not queued). */
    public static void ecografia(JSONObject animal, String created, String estado, int diasPrenez) throws Exception {
        EcografiaDAO.postEcografia(new JSONObject().put("isactive", "Y").put("created", created).put("fundo_pg_id", 1)
                .put("ganado_sqlite_id", animal.getInt("ganado_sqlite_id")).put("estado", estado).put("dias_prenez", diasPrenez)
                .put("descripcion", "").put("inseminacion_sqlite_id", 0), false);
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits (running the screen's background work) until the text view shows text. */
    public static void waitForText(final Activity a, final int id, final String text) throws Exception {
        waitFor("'" + text + "'", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(text(a, id));
            }
        });
    }

    /** Lets a frame pass (20 ms), so the spinners lay out and report their selections. */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Chooses the spinner's item at that position, as a user does: a frame passes before and after. */
    public static void select(Activity a, int spinnerId, int position) {
        select((Spinner) a.findViewById(spinnerId), position);
    }

    /** Chooses the spinner's item that reads item. */
    public static void select(Activity a, int spinnerId, String item) {
        select(a.getWindow().getDecorView(), spinnerId, item);
    }

    /** Chooses the spinner's item that reads item, in a view (a tab's page). */
    public static void select(View root, int spinnerId, String item) {
        Spinner spinner = root.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                select(spinner, i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private static void select(Spinner spinner, int position) {
        frame();
        spinner.setSelection(position);
        frame();
    }

    /** Taps a date field and sets that day (month from 0) in the DatePickerDialog it opens. */
    public static void pickDate(Activity a, int fieldId, int year, int month, int day) {
        a.findViewById(fieldId).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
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

    /** The message of the alert the last action showed, which is then closed; null if none is showing. */
    public static String shown() {
        if (alert() == null || !alert().isShowing()) return null;
        String message = alertMessage();
        alert().dismiss();
        return message;
    }

    public static void waitForAlert(final String message) throws Exception {
        waitFor(message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(alertMessage());
            }
        });
    }

    /** Types into the latest text dialog (a name, a description...) and presses its "Ok" (the negative button). */
    public static void typeInAlert(String text) {
        ((EditText) shadowOf(alert()).getView()).setText(text);
        answerYes();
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

    /** The change queue as it stands, oldest first: "table id command" per entry. */
    public static List<String> queue() {
        List<String> out = new ArrayList<>();
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT table_name, table_sqlite_id, command FROM change_queue ORDER BY change_queue_sqlite_id", null);
        while (c.moveToNext()) out.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2));
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return out;
    }

    /** Empties the change queue through ClientSyncDAO, in the order the sync sends it: "table id command" per entry. */
    public static List<String> drain() throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject q = ClientSyncDAO.getChangeQueue(); q.has("table_name"); q = ClientSyncDAO.getChangeQueue()) {
            out.add(q.getString("table_name") + " " + q.getInt("table_sqlite_id") + " " + q.getString("command"));
            ClientSyncDAO.deleteChangeQueue(q.getInt("change_queue_sqlite_id"));
        }
        return out;
    }
}
