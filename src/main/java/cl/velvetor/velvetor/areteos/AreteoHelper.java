/*
 * Converts between EID and DIIO strings by stripping or adding a fixed prefix and zero padding.
 */
package cl.velvetor.velvetor.areteos;

public class AreteoHelper
{
    public static String getInferirDiio(String eid)
    {
        // Drops the first four characters and parses the rest, so leading zeros vanish; non-digits
        // throw NumberFormatException.
        String diioInferido = eid.substring(4, eid.length());
        long temp = Long.parseLong(diioInferido);
        return Long.toString(temp);
    }

    public static String getInferirEid(String diio)
    {
        int diff = 12 - diio.length();
        String eid = "152";
        for (int i = 0; i < diff; i++)
        {
            eid += "0";
        }
        return eid + diio;
    }
}
