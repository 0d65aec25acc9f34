/*
 * Keeps one shared Bluetooth link to a reader device and relays its events to whichever screen is
 * active. A caller sets the MAC address and calls startConnection, which stops any earlier threads
 * and starts a ConnectThread. When that attempt succeeds, connectionSuccessful wraps its socket in
 * a ConnectedThread, which reads ids and reports them through messageRead. Events become Handler
 * messages with the codes below, and are dropped while no handler is set. The activity* methods
 * are the UI reactions a screen runs when it handles those messages on its own thread.
 */
package cl.velvetor.velvetor.bastones;

import android.content.Context;
import android.os.Handler;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BastonManager {

    // Mensajes de respuesta de handler
    public static final int CONNECTION_SUCCESSFUL = 0;
    public static final int MESSAGE_READ = 1;
    public static final int CONNECTION_INTERRUPTED = 2;
    public static final int CONNECTION_FAILED = 3;

    private static BastonManager instance;

    /**
     * Swapped by screens as they resume and pause; while null, every notification is discarded.
     */
    private Handler handler;
    private ConnectThread connectThread;
    /**
     * Most recently started reader; connectedDevices also holds earlier readers for as long as
     * they stay alive.
     */
    private ConnectedThread connectedThread;
    private String macAddress;
    private List<ConnectedThread> connectedDevices = new ArrayList<>();

    public static BastonManager getInstance() {
        if (instance == null) instance = new BastonManager();

        return instance;
    }

    private BastonManager() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * With isReconnecting true, a failed attempt calls this method again instead of reporting
     * CONNECTION_FAILED, so it retries until it connects or is cancelled. It is synchronized so
     * two restarts cannot interleave their cancel and replace steps.
     */
    public synchronized void startConnection(final boolean isReconnecting) {
        if (macAddress == null)
            throw new IllegalStateException("Must use setMacAddress first");

        // Cancelling first sets each old thread's manual flag, so the socket close that follows is
        // not reported as an interruption or failure.
        if (connectedThread != null && connectedThread.isAlive()) {
            connectedThread.cancel();
        }

        if (connectThread != null && connectThread.isAlive()) {
            connectThread.cancel();
        }

        try {
            connectThread = new ConnectThread(macAddress, isReconnecting);
            connectThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            connectionFailed();
        }
    }

    synchronized void connectionSuccessful() {
        // Only the current attempt may be promoted: a superseded ConnectThread that connects late
        // returns here, and its socket is not used.
        if (Thread.currentThread() != connectThread) return;
        try {
            connectedThread = new ConnectedThread(connectThread.getBluetoothSocket());
            connectedThread.start();
            // The getter prunes dead readers before the new one is added.
            getConnectedDevices().add(connectedThread);
            notifyMessage(CONNECTION_SUCCESSFUL);
        } catch (IOException e) {
            e.printStackTrace();
            connectionFailed();
        }
    }

    void connectionFailed() {
        notifyMessage(CONNECTION_FAILED);
    }

    void connectionInterrupted() {
        notifyMessage(CONNECTION_INTERRUPTED);
    }

    void messageRead(String eid) {
        if (handler != null)
            handler.obtainMessage(MESSAGE_READ, eid).sendToTarget();
    }

    private void notifyMessage(int key) {
        if (handler != null)
            handler.obtainMessage(key).sendToTarget();
    }

    /**
     * Removes finished threads, then returns the live internal list rather than a copy, so callers
     * change shared state.
     */
    synchronized List<ConnectedThread> getConnectedDevices() {
        Iterator<ConnectedThread> iterator = connectedDevices.iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isAlive()) iterator.remove();
        }

        return connectedDevices;
    }

    /**
     * Matches by identity and only among live threads, so a thread that has already stopped is not
     * cancelled again.
     */
    void cancelConnectedDevice(ConnectedThread connectedDeviceToCancel) {
        for (ConnectedThread connectedDevice : getConnectedDevices()) {
            if (connectedDeviceToCancel == connectedDevice) {
                connectedDevice.cancel();
                break;
            }
        }
    }

    public void activityConnectionSuccessful(Context ctx) {
        ShowAlert.showAlert(ctx.getString(R.string.title_baston),
                ctx.getString(R.string.connection_successful), ctx);
    }

    public void activityMessageRead(Context ctx) {
        Utility.playBeep(ctx);
    }

    public void activityConnectionInterrupted(Context ctx) {
        ShowAlert.askReconnect(ctx);
    }

    public void activityConnectionFailed(Context ctx) {
        ShowAlert.showAlert(ctx.getString(R.string.title_baston),
                ctx.getString(R.string.connection_failed), ctx);
    }

}
