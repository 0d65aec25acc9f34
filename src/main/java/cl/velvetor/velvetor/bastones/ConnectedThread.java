/*
 * Reads text lines from a connected Bluetooth socket and turns each line into an id string sent to
 * BastonManager.messageRead. A line starting with ':' is split into a type and a content and
 * parsed into a Tag by the device library. Any other line is reduced to its digits. The thread
 * ends only through an IOException, which is reported as an interruption unless cancel() closed
 * the socket.
 */
package cl.velvetor.velvetor.bastones;

import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import rid.ptdevice.BTManager;
import rid.ptdevice.Tag;

public class ConnectedThread extends Thread {

    private final BluetoothSocket mBluetoothSocket;
    private final InputStream mInputStream;
    /**
     * Set by cancel() just before the socket closes, so the read error that follows is not
     * reported as an interruption.
     */
    private boolean mManualDisconnect;

    public ConnectedThread(BluetoothSocket bluetoothSocket) throws IOException {
        mBluetoothSocket = bluetoothSocket;
        mInputStream = bluetoothSocket.getInputStream();
        mManualDisconnect = false;
    }

    public void run() {
        String eid;

        try {
            while (true) {
                // The reader closes when readLine returns null, and the outer loop then wraps the
                // stream again, so the only exit is an IOException.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(mInputStream))) {
                    String recDataString;

                    while ((recDataString = reader.readLine()) != null) {
                        recDataString = recDataString.trim();

                        // Worked case: for ":A=123;" finPos is 2, the type is "A", and the content
                        // is "123". The content drops the last character of the line. Lines with
                        // no '=' or with '=' at the end are skipped.
                        if ((recDataString.length() > 0 && recDataString.charAt(0) == ':')) {
                            int finPos = recDataString.indexOf("=");
                            if (finPos < 0 || finPos >= recDataString.length() - 1) continue;
                            String strType = recDataString.substring(1, finPos);
                            String strContent = recDataString.substring(finPos + 1,
                                    recDataString.length() - 1);
                            Tag tag = BTManager.TagMonitor.parseRecord(strType, strContent);
                            eid = tag.getId();
                        } else {
                            // Worked case: "ID 00450" gives "00450", and the regex strips leading
                            // zeros to "450". "000" keeps a single "0", and a line with no digits
                            // gives "0".
                            eid = extractDigits(recDataString);

                            if(!eid.equals("")) {
                                eid = eid.replaceFirst("^0+(?!$)", "");
                            } else {
                                eid = "0";
                            }
                        }

                        BastonManager.getInstance().messageRead(eid);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // cancel() closed the socket, so this read error is expected and not reported.
            if (!mManualDisconnect) BastonManager.getInstance().connectionInterrupted();
        }
    }

    boolean cancel() {
        try {
            mManualDisconnect = true;
            mBluetoothSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Keeps the characters for which Character.isDigit is true, in order; the result may be empty.
     */
    private String extractDigits(String str) {
        String newStr = "";

        for (int i = 0; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) newStr += str.charAt(i);
        }

        return newStr.trim();
    }

    @Override
    public String toString() {
        // Device name and MAC address on two lines.
        return mBluetoothSocket.getRemoteDevice().getName()
                + "\n" + mBluetoothSocket.getRemoteDevice().getAddress();
    }
}
