package cl.velvetor.velvetor.bastones;

import static cl.velvetor.velvetor.AppDriver.idle;

/** A tag read by the connected wand, as ConnectedThread hands it to BastonManager. */
public class Wand {
    public static void read(String eid) {
        BastonManager.getInstance().messageRead(eid);
        idle();
    }
}
