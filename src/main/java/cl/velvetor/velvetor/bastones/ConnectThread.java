/*
 * Makes one Bluetooth connection attempt off the UI thread for BastonManager. The constructor
 * opens an RFCOMM socket to the device at the given MAC address. run() blocks in connect() and
 * reports success to the manager. On failure it closes the socket, then retries or reports the
 * failure unless cancel() caused it.
 */
package cl.velvetor.velvetor.bastones;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class ConnectThread extends Thread {

    // UUID Bluetooth
    private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mBluetoothAdapter;
    private final BluetoothSocket mBluetoothSocket;
    /**
     * Set by cancel() so that the IOException caused by closing the socket does not start a retry
     * or a failure alert.
     */
    private boolean mManualDisconnect;
    private boolean isReconnecting;

    public ConnectThread(String macAddress, boolean isReconnecting) throws IOException {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothSocket = mBluetoothAdapter.getRemoteDevice(macAddress)
                .createRfcommSocketToServiceRecord(BT_UUID);
        this.isReconnecting = isReconnecting;
        mManualDisconnect = false;
    }

    public void run() {
        // Discovery is stopped before connect(), because an active scan on the adapter slows
        // connection attempts.
        mBluetoothAdapter.cancelDiscovery();

        try {
            mBluetoothSocket.connect();
            BastonManager.getInstance().connectionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();

            try {
                mBluetoothSocket.close();
            } catch (IOException e2) {
                e2.printStackTrace();
            } finally {
                // Retry path: the manager builds a fresh ConnectThread with the same flag, so
                // retries go on until one connects or is cancelled.
                if (isReconnecting) {
                    if (!mManualDisconnect) BastonManager.getInstance().startConnection(isReconnecting);
                } else {
                    if (!mManualDisconnect) BastonManager.getInstance().connectionFailed();
                }
            }
        }
    }

    BluetoothSocket getBluetoothSocket() {
        return mBluetoothSocket;
    }

    void cancel() {
        try {
            mManualDisconnect = true;
            mBluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
