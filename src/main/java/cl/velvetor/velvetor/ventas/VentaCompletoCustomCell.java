package cl.velvetor.velvetor.ventas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.traslados.TrasladoCustomCell;

/**
 * Menu rows of Venta once the sale is Completo. The same rows as VentaEnProcesoCustomCell, but
 * the third one ("Deshacer Completar") carries an undo icon.
 */
public class VentaCompletoCustomCell extends TrasladoCustomCell {

    public VentaCompletoCustomCell(Context ctx, String[] items) {
        super(ctx, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Every row sets its icon, so a recycled row never keeps the undo icon.
        ((ImageView) view.findViewById(R.id.ivMenu)).setImageResource(position == 2 ? android.R.drawable.ic_menu_revert : android.R.drawable.ic_menu_edit);
        return view;
    }
}
