/*
 * Tests the Bluetooth wand from the drawer's Baston screen on Robolectric's Bluetooth shadows. A
 * bonded reader is listed, a failed and then a successful connect show their messages, and lines
 * the reader sends appear as the last read and load the animal on the scan screen in front. A
 * dropped link offers a reconnect, while a user disconnect ends the reader's thread without that
 * offer. The second test covers a denied permission and a refused request to enable Bluetooth.
 * nextLink prepares the socket the next connect receives, and send writes a line into that
 * socket's input as if the reader had sent it.
 */
package cl.velvetor.velvetor.bastones;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.widget.ListView;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastoneo.BastoneoDiio;
import cl.velvetor.velvetor.bastoneo.Bastoneos;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Connect the Bluetooth wand from the drawer; its reads reach the visible screen. */
public class BastonJobsTest extends AppDriver {

    /**
     * The socket the next connect to the reader gets. Robolectric hands out one shared socket that
     * knows no device; a real device gives each connect its own socket, with its device.
     */
    private static BluetoothSocket nextLink(BluetoothDevice reader) throws Exception {
        // Resetting the shadow first makes the next createRfcommSocketToServiceRecord produce a
        // fresh socket, so one closed or used in an earlier step is not handed out again.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ReflectionHelpers.setField(socket, "mDevice", reader);
        return socket;
    }

    /** What the reader sends: one line. */
    private static void send(BluetoothSocket socket, String line) throws Exception {
        // The feeder is the writing end of the socket's input stream; the trailing newline ends
        // the line.
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Test
    public void connectReadOnScreensReconnectAndDisconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both permissions are granted and the adapter enabled before the screen opens, so neither
        // of the prompts the second test checks appears.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(reader).setName("Lector RFID");
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        String exitosa = app.getString(R.string.connection_successful);

        Aplicaciones menu = mainMenu("admin", "admin123");
        JSONObject vaca = animal("1001", 1, "Vaca", "Vacía", "Seca");
        Baston baston = (Baston) drawer(menu, R.id.nav_baston);
        ListView vinculados = baston.findViewById(R.id.lvVinculados);
        // Each list entry is the device name and its address separated by a newline.
        assertEquals("Lector RFID\n00:11:22:33:44:55", vinculados.getItemAtPosition(0));
        nextLink(reader).close(); // Robolectric's way to have connect() fail: the reader is off
        click(vinculados, 0);
        waitForAlert(app.getString(R.string.connection_failed));
        BluetoothSocket socket = nextLink(reader);
        click(vinculados, 0);
        waitForAlert(exitosa);
        ListView conectados = baston.findViewById(R.id.lvConectados);
        assertEquals(1, conectados.getCount());

        // A read shows on the Baston screen, then loads the animal on the visible scan screen.
        send(socket, ":ID=152000000001001;");
        waitForText(baston, R.id.tvLectura, "Última lectura: 152000000001001");
        Bastoneos bastoneos = (Bastoneos) openModule(menu, "Fundo El Peumo", 7);
        bastoneos.findViewById(R.id.fabAdd).performClick();
        typeInAlert("Potrero");
        BastoneoDiio scan = (BastoneoDiio) openRow(bastoneos, R.id.lvBastoneos, 0);
        // A second line format, "ID <eid>", is sent here; like ":ID=<eid>;" it yields the animal,
        // whose DIIO 1001 fills the scan screen.
        send(socket, "ID 152000000001001");
        waitForText(scan, R.id.tvDiio, vaca.getString("diio"));

        // The link drops: the visible screen offers to reconnect, and "Sí" connects again.
        shadowOf(socket).getInputStreamFeeder().close();
        waitForAlert("Se perdió la conexión con el bastón. ¿Desea reconectar?");
        // The reconnect's socket must be prepared before "Sí", because that answer starts the
        // connect.
        BluetoothSocket again = nextLink(reader);
        answerYes();
        waitForAlert(exitosa);

        // Baston, opened again, lists the live reader, which reads; it is disconnected without a
        // reconnect offer.
        baston = (Baston) drawer(menu, R.id.nav_baston);
        ListView live = baston.findViewById(R.id.lvConectados);
        assertEquals(1, live.getCount());
        assertEquals("Lector RFID\n00:11:22:33:44:55", live.getItemAtPosition(0).toString());
        send(again, ":ID=152000000001002;");
        waitForText(baston, R.id.tvLectura, "Última lectura: 152000000001002");
        // The connected list holds the thread object itself; it is kept so the test can wait for
        // it to end after it leaves the list.
        final ConnectedThread thread = (ConnectedThread) live.getItemAtPosition(0);
        click(live, 0);
        answerYes();
        assertEquals(0, live.getCount());
        shadowOf(again).getInputStreamFeeder().close(); // a real socket's close ends the read
        // Polls until the reader's read loop has finished.
        waitFor("the reader's thread to end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !thread.isAlive();
            }
        });
        // After the thread ends, the latest alert is still the disconnect question, which shows
        // that no reconnect offer followed.
        idle();
        assertEquals("¿Desea desconectar el bastón seleccionado?", alertMessage());
    }

    @Test
    public void asksForPermissionAndBluetooth() throws Exception {
        Baston baston = (Baston) drawer(mainMenu("admin", "admin123"), R.id.nav_baston);
        // Opening Baston without the permission requests BLUETOOTH_CONNECT first; the result is
        // then delivered by hand with request code 141.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(baston).getLastRequestedPermission().requestedPermissions[0]);
        baston.onRequestPermissionsResult(141, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Debe permitir el uso de Bluetooth para conectar el bastón", alertMessage());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With permission granted but the adapter off, the screen asks the system to enable
        // Bluetooth; cancelling that request brings the second message.
        baston.onRequestPermissionsResult(141, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult enable = shadowOf(baston).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(baston).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Debe activar el Bluetooth para conectar el bastón", alertMessage());
    }
}
