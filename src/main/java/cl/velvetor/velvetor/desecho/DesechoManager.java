/*
 * Toggles the cull state of one animal. marcarDesmarcarDesecho asks the database for the animal's
 * latest desecho: if one exists the user is asked to unmark it, otherwise the user picks a motive
 * and a new active desecho is inserted. Each path writes only inside a dialog callback and then
 * calls the listener, so nothing is saved and no listener runs when the dialog is dismissed. JSON
 * errors are shown as an alert and the listener is skipped.
 */
package cl.velvetor.velvetor.desecho;

import android.content.Context;
import android.content.DialogInterface;

import cl.velvetor.velvetor.sqlite.DesechoDAO;
import cl.velvetor.velvetor.sqlite.DesechoMotivoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks an animal as a cull (desecho) with a motive, or removes the mark. The listener is called
 * only after something changed: with no animal loaded the callers' reload would parse the "DIIO:"
 * placeholder.
 */
public class DesechoManager {

    public static void marcarDesmarcarDesecho(final Context ctx, JSONObject jsonGanado, final OnCompletionListener listener) {
        // A null animal means no DIIO was entered; the method stops with an alert and never calls
        // the listener.
        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe ingresar un DIIO", ctx);
            return;
        }
        try {
            // getInt throws when ganado_sqlite_id is missing, which lands in the catch below as an
            // error alert.
            int ganado_sqlite_id = jsonGanado.getInt("ganado_sqlite_id");
            JSONObject ultimo = DesechoDAO.getUltimoDesechoGanado(ganado_sqlite_id);
            // The presence of desecho_sqlite_id in the returned object decides the branch; an
            // object without it is treated as no desecho.
            if (ultimo.has("desecho_sqlite_id")) {
                desmarcar(ctx, ganado_sqlite_id, ultimo.optString("dm_name"), listener);
            } else {
                marcar(ctx, ganado_sqlite_id, listener);
            }
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), ctx);
            e.printStackTrace();
        }
    }

    /**
     * Deactivates every active desecho of the animal, so none is left to show the warning.
     */
    private static void desmarcar(final Context ctx, final int ganado_sqlite_id, String dm_name, final OnCompletionListener listener) {
        ShowAlert.askYesNo("Desecho", "El animal está marcado como desecho (" + dm_name + "). ¿Desea desmarcarlo?", ctx,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // Fetches every desecho of the animal, not only the latest one
                                // shown in the question.
                                JSONArray desechos = DesechoDAO.getAllDesechoGanado(ganado_sqlite_id).getJSONArray("results");
                                for (int i = 0; i < desechos.length(); i++) {
                                    JSONObject json = desechos.getJSONObject(i);
                                    json.put("isactive", "N");
                                    DesechoDAO.putDesecho(json, true);
                                }
                                // Runs only after the whole loop; if a row fails midway, rows
                                // saved before it stay inactive and the listener is not called.
                                listener.onCompletion();
                            } catch (JSONException e) {
                                ShowAlert.showAlert("Error", e.getMessage(), ctx);
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    private static void marcar(final Context ctx, final int ganado_sqlite_id, final OnCompletionListener listener) throws JSONException {
        final JSONArray motivos = DesechoMotivoDAO.getAllDesechoMotivo().getJSONArray("results");
        // With no motives to choose from no dialog opens and nothing is saved.
        if (motivos.length() == 0) {
            ShowAlert.showAlert("Error", "No existen motivos de desecho. Agréguelos en \"Motivo de desecho\"", ctx);
            return;
        }
        // names keeps the order of motivos, so the index the picker returns reads back the
        // matching motive.
        String[] names = new String[motivos.length()];
        for (int i = 0; i < motivos.length(); i++) {
            names[i] = motivos.getJSONObject(i).getString("name");
        }
        ShowAlert.selectItem("Motivo de desecho", names, ctx, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("isactive", "Y");
                    // created is stamped with the current time in Utility.dfSQL's pattern.
                    json.put("created", Utility.dfSQL.format(new Date()));
                    json.put("ganado_sqlite_id", ganado_sqlite_id);
                    // which is the tapped index in names; for example, picking the third name
                    // reads the third motive's desecho_motivo_sqlite_id.
                    json.put("desecho_motivo_sqlite_id", motivos.getJSONObject(which).getInt("desecho_motivo_sqlite_id"));
                    DesechoDAO.postDesecho(json, true);
                    listener.onCompletion();
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), ctx);
                    e.printStackTrace();
                }
            }
        });
    }
}
