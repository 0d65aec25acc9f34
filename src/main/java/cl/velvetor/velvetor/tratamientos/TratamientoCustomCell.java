package cl.velvetor.velvetor.tratamientos;

import android.content.Context;

import cl.velvetor.velvetor.traslados.TrasladoCustomCell;

/**
 * Menu rows of Tratamiento: one label per entry of items. The screen acts on the tapped position, so the
 * rows keep the order of items.
 */
public class TratamientoCustomCell extends TrasladoCustomCell {

    public TratamientoCustomCell(Context ctx, String[] items) {
        super(ctx, items);
    }
}
