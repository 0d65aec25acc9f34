/*
 * Holds one static JSONObject shared process-wide; clear sets it back to null.
 */
package cl.velvetor.velvetor.ganado;

import org.json.JSONObject;

public class GanadoManager {

    public static JSONObject jsonGanado;

    public static void clear(){

        jsonGanado = null;
    }

}
