package cl.velvetor.velvetor.ventas;

import android.content.Context;

import cl.velvetor.velvetor.traslados.TrasladoCustomCell;

/**
 * Menu rows of Venta while the sale is En Proceso: one label per entry of items. The screen acts on the tapped position, so the
 * rows keep the order of items.
 */
public class VentaEnProcesoCustomCell extends TrasladoCustomCell {

    public VentaEnProcesoCustomCell(Context ctx, String[] items) {
        super(ctx, items);
    }
}
