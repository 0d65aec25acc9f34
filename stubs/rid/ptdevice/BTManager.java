/*
 * Stand-in for the Bluetooth RFID stick reader's SDK (a device's library, not available here).
 * Only what bastones/ConnectedThread calls: a reader line ":TYPE=CONTENT;" parsed into a Tag whose
 * id is the content's digits (a 15-digit EID such as "152000012345678").
 */
package rid.ptdevice;

public class BTManager {
    public static class TagMonitor {
        public static Tag parseRecord(String type, String content) {
            return new Tag(content == null ? "" : content.replaceAll("\\D", ""));
        }
    }
}
