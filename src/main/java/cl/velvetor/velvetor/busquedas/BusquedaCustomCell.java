package cl.velvetor.velvetor.busquedas;

import android.content.Context;

import cl.velvetor.velvetor.traslados.TrasladoCustomCell;

/**
 * Menu rows of Busqueda: one label per entry of items. The screen acts on the tapped position, so the
 * rows keep the order of items.
 */
public class BusquedaCustomCell extends TrasladoCustomCell {

    public BusquedaCustomCell(Context ctx, String[] items) {
        super(ctx, items);
    }
}
