/*
 * Android screen that loads a list of applications into one spinner and, for the selected
 * application, its associated users into a second spinner. It also lets the user add an
 * association by picking from users not yet linked, or deactivate the selected association. Each
 * network call runs in its own AsyncTask. doInBackground calls AplicacionService with credentials
 * read from Login.jsonUsuario, and onPostExecute either refreshes a spinner or shows an error
 * alert. Choosing an application, or a successful add or delete, reloads the user list. The
 * activity registers its two message handlers with the SyncManager and BastonManager singletons in
 * onResume and clears them in onPause.
 */
package cl.velvetor.velvetor.administrador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.AplicacionService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the add and delete text views share the onClick dispatcher
 * below.
 */
public class Aplicaciones extends AppCompatActivity
            implements View.OnClickListener {

    /**
     * These views are looked up in cargarInterfaz and stay null until it runs.
     */
    private TextView tvAddUsuario, tvDeleteUsuario;
    private Spinner spAplicaciones, spUsuarios;

    /**
     * aplicaciones is written on a background thread, usuarios on the UI thread; both are read on
     * the UI thread and stay null until the first successful load.
     */
    private JSONArray aplicaciones;
    private JSONArray usuarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When this check fails, no layout is set and no request is issued.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_aplicaciones_ajustes);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Must run before getAplicaciones, because that task's onPostExecute sets the adapter
            // on spAplicaciones.
            cargarInterfaz();

            getAplicaciones(
                    Login.jsonUsuario.optString("usuario"),
                    Login.jsonUsuario.optString("clave")
            );
        }
    }

    private void cargarInterfaz() {
        tvAddUsuario = (TextView) findViewById(R.id.tvAddUsuario);
        tvAddUsuario.setOnClickListener(this);

        tvDeleteUsuario = (TextView) findViewById(R.id.tvDeleteUsuario);
        tvDeleteUsuario.setOnClickListener(this);

        spAplicaciones = (Spinner) findViewById(R.id.spAplicaciones);
        // Each selection reloads the users of the application at the same index in aplicaciones,
        // so the spinner entries and the JSON array must keep the same order.
        spAplicaciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Maps the spinner position back to the JSON entry and sends its
                    // aplicacion_id, not the displayed name.
                    getAplicacionUsuario(
                            Login.jsonUsuario.optString("usuario"),
                            Login.jsonUsuario.optString("clave"),
                            aplicaciones.getJSONObject(spAplicaciones.getSelectedItemPosition()).optInt("aplicacion_id")
                    );
                } catch (JSONException e) {
                    // A lookup failure is only logged, and spUsuarios keeps its previous contents.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spUsuarios = (Spinner) findViewById(R.id.spUsuarios);
    }

    /**
     * Fetches the application list once and fills spAplicaciones with each entry's name.
     */
    private void getAplicaciones(final String usuario, final String clave) {
        new AsyncTask<Void, Void, Void>() {
            // success stays false unless both the service call and the results lookup complete,
            // and errMsg carries the caught exception's message to the alert.
            String errMsg;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Only the results array of the response is kept, and onPostExecute reads it
                    // back on the UI thread.
                    aplicaciones = AplicacionService.getAplicaciones(usuario, clave)
                            .getJSONArray("results");

                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success) {
                    try {
                        List<String> lista = new ArrayList<>();

                        // Labels are added in array order, so spinner position i corresponds to
                        // aplicaciones entry i, which onItemSelected and onClick both rely on.
                        for (int i=0; i < aplicaciones.length(); i++) {
                            lista.add(aplicaciones.getJSONObject(i).optString("name"));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                Aplicaciones.this,
                                android.R.layout.simple_list_item_1,
                                lista
                        );

                        // Setting the adapter lets the spinner select its first entry, which
                        // triggers onItemSelected and the first user load.
                        spAplicaciones.setAdapter(adapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any caught exception ends here, and the spinner is left without an adapter.
                    ShowAlert.showAlert("Error", errMsg, Aplicaciones.this);
                }
            }
        }.execute();
    }

    /**
     * Loads the associations of one application and shows their usuario values in spUsuarios; it
     * is also reused after an add or delete to refresh the list.
     */
    private void getAplicacionUsuario(final String usuario, final String clave, final int aplicacion_id) {
        new AsyncTask<Void, Void, Void>() {
            JSONArray resultado;
            String errMsg;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Kept apart from the field that tvDeleteUsuario reads until the spinner is
                    // updated with it.
                    resultado = AplicacionService.getAplicacionUsuario(usuario, clave, aplicacion_id)
                            .getJSONArray("results");

                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success) {
                    try {
                        List<String> lista = new ArrayList<>();

                        // Drops a stale response. For example, the user picks the application with
                        // id 5, then id 7 before the first reply arrives; when the reply for 5
                        // comes back, the selected id is 7, 7 != 5, so nothing is shown.
                        if (aplicaciones.getJSONObject(spAplicaciones.getSelectedItemPosition()).optInt("aplicacion_id") != aplicacion_id) {
                            return;
                        }
                        // usuarios is replaced only after the guard passes, so the delete button
                        // always indexes the list that matches the visible spinner.
                        usuarios = resultado;

                        // Entries are added in usuarios order, so spUsuarios position i maps to
                        // usuarios entry i in onClick.
                        for (int i=0; i < usuarios.length(); i++) {
                            lista.add(usuarios.getJSONObject(i).optString("usuario"));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                Aplicaciones.this,
                                android.R.layout.simple_list_item_1,
                                lista
                        );

                        spUsuarios.setAdapter(adapter);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowAlert.showAlert("Error", errMsg, Aplicaciones.this);
                }
            }
        }.execute();
    }

    /**
     * First fetches the users not yet associated with the application, then hands them to the
     * selection dialog on the UI thread.
     */
    private void addUsuario(final String usuario, final String clave, final int aplicacion_id) {

        new AsyncTask<Void, Void, Void>() {
            JSONArray usuariosFaltantes;
            String errMsg;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    usuariosFaltantes = AplicacionService.getUsuariosFaltantesPorAplicacion(usuario, clave, aplicacion_id)
                            .getJSONArray("results");


                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (success) {
                    // The credentials and aplicacion_id are passed through so the dialog's Ok
                    // action can post the new association.
                    cargarUsuariosNoAsociados(usuario, clave, aplicacion_id, usuariosFaltantes);
                } else {
                    ShowAlert.showAlert("Error", errMsg, Aplicaciones.this);
                }
            }
        }.execute();
    }

    /**
     * The usuarios parameter shadows the field of the same name, so inside this method and its
     * listeners it means the not-yet-associated list.
     */
    private void cargarUsuariosNoAsociados(final String usuario, final String clave,
                                           final int aplicacion_id, final JSONArray usuarios) {

        try {
            List<String> lista = new ArrayList<>();

            for (int i=0; i < usuarios.length(); i++) {
                lista.add(usuarios.getJSONObject(i).optString("usuario"));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_list_item_1,
                    lista
            );

            // The dialog is built in code, with a spinner as its only content, and its entries
            // follow the order of usuarios.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

            final Spinner input = new Spinner(this);
            input.setAdapter(adapter);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );

            input.setLayoutParams(lp);

            alertDialog.setView(input);

            alertDialog.setTitle("Seleccione usuario");

            // setButton2 puts Ok in the dialog's negative-button slot, and setButton puts Cancelar
            // in the positive slot; only the Ok listener does any work.
            alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        DialogInterface dialog, int which
                ) {
                    // With an empty list, Ok just closes the dialog and sends nothing.
                    if (usuarios.length() > 0) {
                        new AsyncTask<Void, Void, Void>() {
                            JSONObject response;
                            String errMsg;
                            boolean success = false;
                            int usuario_id;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                                // The choice is read in onPreExecute, which runs on the UI thread
                                // before doInBackground, so the spinner is never touched from the
                                // worker thread.
                                try {
                                    usuario_id = usuarios.getJSONObject(
                                            input.getSelectedItemPosition()
                                    ).optInt("usuario_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The request body pairs the chosen user with the application,
                                    // for example {"usuario_id": 12, "aplicacion_id": 3}.
                                    JSONObject json = new JSONObject();
                                    json.put("usuario_id", usuario_id);
                                    json.put("aplicacion_id", aplicacion_id);

                                    response = AplicacionService.postAplicacionUsuario(usuario, clave, json);

                                    success = true;
                                } catch (JSONException | IOException | WebServiceException e) {
                                    errMsg = e.getMessage();
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (success) {
                                    ShowAlert.showAlert("Información", "El usuario fue asociado a la aplicación correctamente", Aplicaciones.this);
                                    // Reloads the associations so the new user appears; the
                                    // stale-response guard still applies if the selection has
                                    // changed meanwhile.
                                    getAplicacionUsuario(usuario, clave, aplicacion_id);
                                } else {
                                    ShowAlert.showAlert("Error", errMsg, Aplicaciones.this);
                                }
                            }
                        }.execute();
                    }
                }
            });

            // Every AlertDialog button dismisses the dialog, so an empty listener is enough to
            // cancel.
            alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //se cierra
                }
            });

            alertDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first, then marks the association inactive through a PUT instead of
     * removing it, and reloads the user list.
     */
    private void deleteUsuario(final String usuario, final String clave, final int aplicacion_usuario_id) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a click reported as BUTTON_NEGATIVE starts the request; any other button of
                // the confirmation dialog does nothing.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    new AsyncTask<Void, Void, Void>() {
                        String errMsg;
                        boolean success = false;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                JSONObject json = new JSONObject();
                                // Example body: {"isactive": "N", "aplicacion_usuario_id": 40},
                                // where the id names the association row, not the user.
                                json.put("isactive", "N");
                                json.put("aplicacion_usuario_id", aplicacion_usuario_id);

                                AplicacionService.putAplicacionUsuario(usuario, clave, json);

                                success = true;
                            } catch (JSONException | IOException | WebServiceException e) {
                                errMsg = e.getMessage();
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            if (success) {
                                try {
                                    ShowAlert.showAlert("Información",
                                            "La asociación fue eliminada correctamente",
                                            Aplicaciones.this
                                    );

                                    // Refreshes the users of whichever application is selected
                                    // now, which may differ from the one active when the delete
                                    // began.
                                    getAplicacionUsuario(
                                            usuario, clave,
                                            aplicaciones.getJSONObject(spAplicaciones.getSelectedItemPosition()).optInt("aplicacion_id")
                                    );
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ShowAlert.showAlert("Error", errMsg, Aplicaciones.this);
                            }
                        }
                    }.execute();
                }
            }
        };

        // The dialog only collects the answer, and all network work starts from the listener
        // above.
        ShowAlert.askYesNo(
                "Eliminar",
                "Está seguro que desea eliminar la asociación seleccionada?",
                this, listener);
    }

    @Override
    public void onClick(View v) {
        // Both branches read credentials from Login.jsonUsuario at click time, not from values
        // cached by the activity.
        int id = v.getId();
        switch (id) {
            case R.id.tvAddUsuario:
                try {
                    // Skips the click before the application list has loaded. If the spinner is
                    // empty, getSelectedItemPosition returns -1, and getJSONObject(-1) throws a
                    // JSONException that is caught below.
                    if (aplicaciones != null) {
                        addUsuario(
                                Login.jsonUsuario.optString("usuario"),
                                Login.jsonUsuario.optString("clave"),
                                aplicaciones.getJSONObject(spAplicaciones.getSelectedItemPosition()).optInt("aplicacion_id")
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvDeleteUsuario:
                try {
                    // usuarios is null until the first user list is accepted, so deleting is
                    // ignored until then.
                    if (usuarios != null) {
                        deleteUsuario(
                                Login.jsonUsuario.optString("usuario"),
                                Login.jsonUsuario.optString("clave"),
                                usuarios.getJSONObject(spUsuarios.getSelectedItemPosition()).optInt("aplicacion_usuario_id")
                        );
                    }
                } catch (JSONException|NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /* ========================================
     * HANDLERS
     * ======================================== */

    private Handler syncHandler = new Handler() {
        // Created during construction on the main thread, so this Handler uses the main looper and
        // handleMessage runs on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 102 forwards msg.obj, cast to String, to SyncManager; every other code is
                // ignored.
                case 102:
                    SyncManager.getInstance().activitySyncError(Aplicaciones.this, (String) msg.obj);
                    break;
                default:
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 0 to 3 are each forwarded to one BastonManager callback with this activity,
            // and other codes are ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Aplicaciones.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Aplicaciones.this);
                    // For code 1, msg.obj is cast to String and printed to standard output after
                    // the callback runs.
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Aplicaciones.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Aplicaciones.this);
                    break;
                default:
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        int id = item.getItemId();
        switch (id) {
            // The action-bar up arrow closes this screen instead of navigating to a parent
            // activity.
            case android.R.id.home:
                this.finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handlers are registered only while the activity is in the foreground; onPause undoes
        // this.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Replaces the handlers given in onResume with null on both singletons.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
