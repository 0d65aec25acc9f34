package cl.velvetor.velvetor.inventarios;

import android.content.Context;

import cl.velvetor.velvetor.traslados.TrasladoCustomCell;

/**
 * Menu rows of Inventario: one label per entry of items. The screen acts on the tapped position, so the
 * rows keep the order of items.
 */
public class InventarioCustomCell extends TrasladoCustomCell {

    public InventarioCustomCell(Context ctx, String[] items) {
        super(ctx, items);
    }
}
