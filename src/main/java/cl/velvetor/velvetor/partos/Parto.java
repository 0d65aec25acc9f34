package cl.velvetor.velvetor.partos;

import android.support.v4.app.Fragment;

import cl.velvetor.velvetor.utils.TabsActivity;

/**
 * Tab host of the calving module: PartoConCollar (mother known by her collar) and PartoSinCollar
 * (mother known by her DIIO). As in Areteo, the visible page registers its own sync and wand
 * handlers through setUserVisibleHint, and DiioManual results reach the fragment that asked.
 */
public class Parto extends TabsActivity {

    public Parto() {
        super("Con collar", "Sin collar");
    }

    @Override
    protected Fragment getPage(int position) {
        return position == 0 ? new PartoConCollar() : new PartoSinCollar();
    }
}
