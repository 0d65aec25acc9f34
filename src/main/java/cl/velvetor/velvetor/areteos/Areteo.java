package cl.velvetor.velvetor.areteos;

import android.support.v4.app.Fragment;

import cl.velvetor.velvetor.utils.TabsActivity;

/**
 * Tab host of the tagging module: Alta, Aparicion and CambioDiio. The pager adapter tells each
 * page through setUserVisibleHint whether it is the visible one, and the visible page registers
 * its own sync and wand handlers, so this activity registers none. Results of DiioManual reach the
 * fragment that started it through FragmentActivity.onActivityResult, which is not overridden.
 */
public class Areteo extends TabsActivity {

    public Areteo() {
        super("Alta", "Aparición", "Cambio DIIO");
    }

    @Override
    protected Fragment getPage(int position) {
        switch (position) {
            case 0:
                return new Alta();
            case 1:
                return new Aparicion();
            default:
                return new CambioDiio();
        }
    }
}
