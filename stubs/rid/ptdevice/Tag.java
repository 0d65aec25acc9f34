/*
 * Stand-in for the Bluetooth RFID stick reader's SDK (a device's library, not available here):
 * the tag that BTManager.TagMonitor.parseRecord returns for one line the reader sends.
 */
package rid.ptdevice;

public class Tag {
    private final String id;

    Tag(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
