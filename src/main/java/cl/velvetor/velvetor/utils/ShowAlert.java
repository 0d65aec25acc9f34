/*
 * Static helpers that build a dialog on the given Context and show it at once. None of them waits
 * for the user: answers arrive only through the listener passed in, so callers must continue
 * inside that callback, not after the call. askYesNo and askText put the accepting button in the
 * negative slot, and askReconnect reuses askYesNo, so it follows the same convention.
 */
package cl.velvetor.velvetor.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;

public class ShowAlert {

    /**
     * "Aceptar" has no listener, so the dialog just closes and nothing is reported back to the
     * caller.
     */
    public static void showAlert(String title, String message, Context ctx) {
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Aceptar", null)
                .show();
    }

    /** Every caller acts on DialogInterface.BUTTON_NEGATIVE as the "yes" answer. */
    public static void askYesNo(String title, String message, Context ctx, DialogInterface.OnClickListener l) {
        // Both buttons report to the one listener, which tells them apart by its which argument:
        // "Sí" arrives as BUTTON_NEGATIVE and "No" as BUTTON_POSITIVE.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("Sí", l)
                .setPositiveButton("No", l)
                .show();
    }

    /** Opens on today's date. */
    public static void datePicker(Context ctx, DatePickerDialog.OnDateSetListener l) {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, as DatePickerDialog expects, so it is passed unchanged;
        // the listener also gets the month from 0, for example March as 2.
        new DatePickerDialog(ctx, l, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public static void selectItem(String title, String[] items, Context ctx, DialogInterface.OnClickListener l) {
        // A tap on a row closes the list and passes that row's index to l as which.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setItems(items, l)
                .show();
    }

    public static void multipleChoice(String title, String[] items, boolean[] checked, Context ctx,
                                      DialogInterface.OnMultiChoiceClickListener onToggle,
                                      DialogInterface.OnClickListener onAccept) {
        // checked gives the starting state of each row; onToggle hears each tap, and onAccept is
        // called only for "Aceptar", while "Cancelar" just closes.
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMultiChoiceItems(items, checked, onToggle)
                .setPositiveButton("Aceptar", onAccept)
                .setNegativeButton("Cancelar", null)
                .show();
    }

    public interface OnTextListener {
        void onText(String text);
    }

    /**
     * A dialog with one EditText, prefilled with text. As in Busquedas, the accepting button sits
     * in the negative slot (setButton2) and "Cancelar" in the positive one; the trimmed text goes
     * to the listener.
     */
    public static void askText(String title, String message, String text, String okLabel, int inputType, Context ctx, final OnTextListener l) {
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).create();
        final EditText input = new EditText(ctx);
        input.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setInputType(inputType);
        input.setText(text);
        alertDialog.setView(input);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton2(okLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is trimmed, so " 12 " arrives as "12", and an empty field reaches the
                // listener as "".
                l.onText(input.getText().toString().trim());
            }
        });
        // The empty listener only lets the dialog close; l is not called on cancel.
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /** The wand's connection dropped: reconnect to the same reader on "Sí". */
    public static void askReconnect(Context ctx) {
        askYesNo(ctx.getString(R.string.title_baston), "Se perdió la conexión con el bastón. ¿Desea reconectar?", ctx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "No" arrives as BUTTON_POSITIVE and does nothing, so the wand stays
                        // disconnected.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            BastonManager.getInstance().startConnection(true);
                        }
                    }
                });
    }
}
