/*
 * Checks manual DIIO entry through the two fields of the Cambio DIIO tab: tvDiio takes a new tag,
 * and tvDiioAnterior takes an animal already on the device. cambioDiio() opens the module and
 * swipes to the tab. refused() taps a field and types into it, returning the alert.
 */
package cl.velvetor.velvetor.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import cl.velvetor.velvetor.AppDriver;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.areteos.CambioDiio;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Type a DIIO by hand, from the screen that asks for both kinds (module 1 → Areteo → tab
 * "Cambio DIIO"): a new tag (request 123) and an existing animal (request 124).
 */
public class DiioManualJobsTest extends AppDriver {

    /** The "Cambio DIIO" tab, shown as the user swipes to it. */
    private View cambioDiio() throws Exception {
        Activity areteo = openModule(mainMenu("admin", "admin123"), "Fundo El Peumo", 1);
        ((ViewPager) areteo.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        for (Fragment f : ((FragmentActivity) areteo).getSupportFragmentManager().getFragments()) {
            if (f instanceof CambioDiio) return f.getView();
        }
        // Fails the test when no CambioDiio fragment is attached.
        throw new AssertionError("no Cambio DIIO tab");
    }

    /** Taps the field, types into DiioManual, which refuses it: its alert. */
    private static String refused(View tab, int field, String diio) throws Exception {
        tab.findViewById(field).performClick();
        // The tab's context is cast to the Activity that the AppDriver overload needs.
        return refused((Activity) tab.getContext(), diio);
    }

    @Test
    public void newTagWithoutLeadingZerosAndExistingAnimal() throws Exception {
        View tab = cambioDiio();
        Activity areteo = (Activity) tab.getContext();
        animal("12345678", 1, "Vaca", "Vacía", "Seca");

        tab.findViewById(R.id.tvDiio).performClick();
        // Leading zeros are dropped: 000055555 shows as 55555, with the EID 152000000055555.
        diioManual(areteo, "000055555");
        assertEquals("55555", text(tab, R.id.tvDiio));
        assertEquals("152000000055555", text(tab, R.id.tvEid));

        tab.findViewById(R.id.tvDiioAnterior).performClick();
        diioManual(areteo, "0012345678");
        // Two leading zeros are dropped here too, and the result, 12345678, matches the seeded
        // animal.
        assertEquals("12345678", text(tab, R.id.tvDiioAnterior));
        assertEquals("typing writes nothing", 0, ClientSyncDAO.getPendingSyncsCount());
    }

    @Test
    public void emptyExistingAndUnknownDiioAreRefused() throws Exception {
        View tab = cambioDiio();
        animal("12345678", 1, "Vaca", "Vacía", "Seca");
        // tvDiio refuses an empty entry and a DIIO already on the device, tvDiioAnterior refuses
        // an unknown one, and both labels stay blank afterwards.
        assertEquals("DIIO no válido", refused(tab, R.id.tvDiio, ""));
        assertEquals("DIIO ya existe", refused(tab, R.id.tvDiio, "12345678"));
        assertEquals("DIIO no existe", refused(tab, R.id.tvDiioAnterior, "99999"));
        assertEquals("DIIO:", text(tab, R.id.tvDiio));
        assertEquals("DIIO Anterior:", text(tab, R.id.tvDiioAnterior));
    }
}
