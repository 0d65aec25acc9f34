/*
 * Android screen for managing fundos and the users associated with each. On creation, if
 * isInMemory allows it, it binds the views, loads the fundo list from FundoService into spFundos,
 * and each fundo selection loads that fundo's users into spUsuarios. Four text views start the
 * write actions: associate a user through a picker dialog, deactivate the selected association,
 * create a fundo from a typed name, and deactivate the selected fundo. Each network call runs in
 * its own AsyncTask, and each write reloads the affected spinner when it succeeds. While the
 * activity is in the foreground, its two handlers are registered with the SyncManager and
 * BastonManager singletons.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.FundoService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static cl.velvetor.velvetor.login.Login.isInMemory;
import static cl.velvetor.velvetor.login.Login.jsonUsuario;

/**
 * Receives clicks for all four action text views through onClick. The fields fundos and usuarios
 * are the JSON arrays behind the two spinners, addressed by spinner position.
 */
public class Fundos extends AppCompatActivity implements View.OnClickListener {

    /**
     * Item i of this spinner is element i of fundos, because its adapter is always built from that
     * array in the same order.
     */
    private Spinner spFundos;
    private Spinner spUsuarios;
    private TextView tvAddUsuario;
    private TextView tvDeleteUsuario;
    private TextView tvAddFundo;
    private TextView tvDeleteFundo;
    /**
     * Assigned only when getFundos succeeds, so it is null until the first successful load. Each
     * element supplies "name" for display and "fundo_id" for the service calls.
     */
    private JSONArray fundos;
    /**
     * Assigned only when getFundoUsuario succeeds. Each element supplies "usuario" for display and
     * "fundo_usuario_id" for deleting the association.
     */
    private JSONArray usuarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isInMemory returns false, no layout, listeners or loading are set up here.
        if (isInMemory(this)) {
            setContentView(R.layout.activity_fundos);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The up arrow this enables is handled in onOptionsItemSelected, which finishes the
            // activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The views are bound first so that spFundos exists when the asynchronous fundo load
            // later sets its adapter.
            cargarInterfaz();
            // The credentials come from the shared jsonUsuario object. optString yields an empty
            // string for a missing key, and that empty value is sent as is.
            getFundos(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"));
        }
    }

    /**
     * Binds the spinners and text views. All four text views share this activity's onClick, which
     * tells them apart by view id.
     */
    private void cargarInterfaz() {

        //Spinner de fundos
        spFundos = findViewById(R.id.spFundos);
        // A Spinner reports its initial selection once an adapter is set, so every reload of the
        // fundo list also loads the users of the fundo shown first.
        spFundos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The selected position indexes fundos directly. The spinner's items come only
                    // from that array, so fundos is already set when this runs.
                    getFundoUsuario(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"), fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Spinner usuarios
        spUsuarios = findViewById(R.id.spUsuarios);
        //Textview añadir usuarios
        tvAddUsuario = findViewById(R.id.tvAddUsuario);
        tvAddUsuario.setOnClickListener(this);
        //Textview eliminar usuario
        tvDeleteUsuario = findViewById(R.id.tvDeleteUsuario);
        tvDeleteUsuario.setOnClickListener(this);
        //Textview añadir fundo
        tvAddFundo = findViewById(R.id.tvAddFundo);
        tvAddFundo.setOnClickListener(this);
        //Textview eliminar fundo
        tvDeleteFundo = findViewById(R.id.tvDeleteFundo);
        tvDeleteFundo.setOnClickListener(this);

    }

    /**
     * Loads the fundo list for the given credentials and rebuilds the spFundos adapter from it. A
     * failure shows the error in an alert and leaves the spinner as it was.
     */
    private void getFundos(final String usuario, final String clave) {
        new AsyncTask<Void, Void, Void>() {

            // These fields are written in doInBackground and read in onPostExecute on the UI
            // thread. AsyncTask orders those two calls, so no extra synchronization is needed.
            boolean success = false;
            String errMsg;
            JSONArray resultados;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Fetched on the background thread and assigned to fundos in onPostExecute,
                    // just before the adapter is built from it. On failure fundos keeps its
                    // previous value, which is null before the first success.
                    resultados = FundoService.getFundos(usuario, clave).getJSONArray("results");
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
                // errMsg is the caught exception's message, so it may be null when that exception
                // carried no message.
                if (success) {
                    fundos = resultados;
                    try {
                        List<String> list = new ArrayList<String>();
                        // The display list is built in the same order as fundos, so spinner index
                        // 2 maps to fundos element 2.
                        for (int i = 0; i < fundos.length(); i++) {
                            list.add(fundos.getJSONObject(i).optString("name"));
                        }
                        // Setting a new adapter resets the selection, which triggers the
                        // item-selected listener again.
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Fundos.this, android.R.layout.simple_list_item_1 , list);
                        spFundos.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowAlert.showAlert("Error", errMsg, Fundos.this);
                }
            }
        }.execute();
    }

    /**
     * Loads the users linked to fundo_id and rebuilds spUsuarios. Both the selection listener and
     * the reloads after each association change call it.
     */
    private void getFundoUsuario(final String usuario, final String clave, final int fundo_id) {
        new AsyncTask<Void, Void, Void>() {

            boolean success = false;
            String errMsg;
            JSONArray resultados;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Fetched on the background thread and assigned to usuarios in onPostExecute.
                    // spUsuarios positions map back to that array by index.
                    resultados = FundoService.getFundoUsuario(usuario, clave, fundo_id).getJSONArray("results");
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
                    usuarios = resultados;
                    try {
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < usuarios.length(); i++) {
                            // Only the "usuario" text is shown. The ids stay in usuarios and are
                            // looked up by position when a delete is requested.
                            list.add(usuarios.getJSONObject(i).optString("usuario"));
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Fundos.this, android.R.layout.simple_list_item_1 , list);
                        spUsuarios.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    ShowAlert.showAlert("Error", errMsg, Fundos.this);
                }
            }
        }.execute();
    }

    /**
     * Fetches the user list from getUsuariosFaltantesPorFundo for this fundo in the background. On
     * success it hands that list to cargarUsuariosNoAsociados, which shows the picker; otherwise
     * it shows the error.
     */
    private void addUsuario(final String usuario, final String clave, final int fundo_id) {
        new AsyncTask<Void, Void, Void>() {

            boolean success = false;
            String errMsg;
            JSONArray usuariosFaltantes;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    usuariosFaltantes = FundoService.getUsuariosFaltantesPorFundo(usuario, clave, fundo_id).getJSONArray("results");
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
                    cargarUsuariosNoAsociados(usuario, clave, fundo_id, usuariosFaltantes);
                } else {
                    ShowAlert.showAlert("Error", errMsg, Fundos.this);
                }
            }
        }.execute();
    }

    /**
     * Shows a dialog with a spinner built from the given list and, on Ok, posts an association
     * between the picked user and fundo_id. Inside this method, usuarios is the parameter and
     * hides the field of the same name.
     */
    private void cargarUsuariosNoAsociados(final String usuario, final String clave, final int fundo_id, final JSONArray usuarios) {

        try {

            List<String> list = new ArrayList<String>();
            // The picker entries are in the order of the parameter array, so the picker position
            // indexes it directly.
            for (int i = 0; i < usuarios.length(); i++) {
                list.add(usuarios.getJSONObject(i).optString("usuario"));
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(Fundos.this, android.R.layout.simple_list_item_1 , list);

            //Alert para seleccionar usuarios
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            final Spinner input = new Spinner(this);
            input.setAdapter(adapter);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            input.setLayoutParams(lp);
            alertDialog.setView(input);
            alertDialog.setTitle("Seleccione usuario");
            alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // If the list is empty, pressing Ok sends nothing and the dialog simply
                    // closes.
                    if (usuarios.length() > 0) {
                        new AsyncTask<Void, Void, Void>() {

                            boolean success = false;
                            String errMsg;
                            int usuario_id;
                            JSONObject response;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                try {
                                    // The selection is read in onPreExecute, on the UI thread,
                                    // because doInBackground must not touch views. If the lookup
                                    // throws, usuario_id keeps its default value of 0.
                                    usuario_id = usuarios.getJSONObject(input.getSelectedItemPosition()).optInt("usuario_id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // The request body pairs the picked user's usuario_id with the
                                    // fundo the dialog was opened for.
                                    JSONObject json = new JSONObject();
                                    json.put("usuario_id", usuario_id);
                                    json.put("fundo_id", fundo_id);
                                    response = FundoService.postFundoUsuario(usuario, clave, json);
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
                                    ShowAlert.showAlert("Información", "El usuario fue asociado al fundo correctamente", Fundos.this);
                                    // Reloads the associated users so the new association shows in
                                    // spUsuarios, for the fundo selected when the request finishes.
                                    try {
                                        getFundoUsuario(usuario, clave, fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    ShowAlert.showAlert("Error", errMsg, Fundos.this);
                                }
                            }
                        }.execute();
                    }
                }
            });
            alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation and then sends a put that marks the association with this
     * fundo_usuario_id as inactive. On success it reloads the users of the currently selected
     * fundo.
     */
    private void deleteUsuario(final String usuario, final String clave, final int fundo_usuario_id) {
        ShowAlert.askYesNo("Eliminar", "Está seguro que desea eliminar la asociación seleccionada?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only BUTTON_NEGATIVE starts the request. Which visible button ShowAlert.askYesNo
                // places in that slot is decided inside ShowAlert.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    new AsyncTask<Void, Void, Void>() {

                        boolean success = false;
                        String errMsg;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                JSONObject json = new JSONObject();
                                // Sending "isactive" as "N" is how the association is removed;
                                // there is no separate delete call here.
                                json.put("isactive", "N");
                                json.put("fundo_usuario_id", fundo_usuario_id);
                                FundoService.putFundoUsuario(usuario, clave, json);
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
                                    ShowAlert.showAlert("Información", "La asociación fue eliminada correctamente", Fundos.this);
                                    // The fundo is looked up again by the current spinner
                                    // position, so the reload follows whatever is selected when
                                    // the request finishes.
                                    getFundoUsuario(usuario, clave, fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ShowAlert.showAlert("Error", errMsg, Fundos.this);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Opens a dialog with a text field. Pressing Ok posts a new fundo under the typed name and
     * then reloads the fundo list.
     */
    private void postFundo(final String usuario, final String clave) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre fundo");
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The text is read on the UI thread when Ok is pressed and captured for the
                // background task. An empty name is sent unchanged, because nothing checks it
                // here.
                final String name = input.getText().toString();
                new AsyncTask<Void, Void, Void>() {

                    boolean success = false;
                    String errMsg;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("name", name);
                            FundoService.postFundo(usuario, clave, json);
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
                            ShowAlert.showAlert("Información", "El fundo fue ingresado correctamente", Fundos.this);
                            // Reloading rebuilds the spFundos adapter, which resets the selection
                            // and, through the listener, reloads the users as well.
                            getFundos(usuario, clave);
                        } else {
                            ShowAlert.showAlert("Error", errMsg, Fundos.this);
                        }
                    }
                }.execute();
            }
        });
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialog.show();
    }

    /**
     * Asks for confirmation and then sends a put that marks fundo_id inactive. On success it
     * reloads the fundo list.
     */
    private void deleteFundo(final String usuario, final String clave, final int fundo_id) {
        ShowAlert.askYesNo("Eliminar", "Está seguro que desea eliminar el fundo seleccionado?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As in deleteUsuario, the request starts only for the BUTTON_NEGATIVE slot of the
                // askYesNo dialog.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    new AsyncTask<Void, Void, Void>() {

                        boolean success = false;
                        String errMsg;

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("isactive", "N");
                                json.put("fundo_id", fundo_id);
                                FundoService.putFundo(usuario, clave, json);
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
                                ShowAlert.showAlert("Información", "El fundo fue eliminado correctamente", Fundos.this);
                                getFundos(usuario, clave);
                            } else {
                                ShowAlert.showAlert("Error", errMsg, Fundos.this);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    /**
     * Routes each action text view to its method, reading the ids from the JSON arrays at the
     * current spinner positions.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tvAddUsuario:
                try {
                    // The null check covers clicks made before the first successful load. If the
                    // list loaded but is empty, getSelectedItemPosition returns -1,
                    // getJSONObject(-1) throws JSONException, and the catch below turns the click
                    // into a no-op.
                    if (fundos != null) {
                        addUsuario(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"), fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvDeleteUsuario:
                try {
                    if (usuarios != null) {
                        // The id passed on is the association id "fundo_usuario_id", not the
                        // user's id.
                        deleteUsuario(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"), usuarios.getJSONObject(spUsuarios.getSelectedItemPosition()).optInt("fundo_usuario_id"));
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvAddFundo:
                // Creating a fundo needs no selection, so this branch has no null check or lookup.
                postFundo(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"));
                break;
            case R.id.tvDeleteFundo:
                try {
                    if (fundos != null) {
                        // The same position lookup as adding a user. A -1 position with an empty
                        // list ends in the JSONException catch.
                        deleteFundo(jsonUsuario.optString("usuario"), jsonUsuario.optString("clave"), fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            // The action bar up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread, so handleMessage can touch the UI.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // error de sincronización
                case 102:
                    // msg.obj is cast to String, so a message with this code must carry a String
                    // or null.
                    SyncManager.getInstance().activitySyncError(Fundos.this, (String) msg.obj);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The handlers are registered on resume and cleared on pause, so the managers hold them
        // only while this activity is in the foreground.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null to setHandler replaces this activity's handlers, so a paused screen no
        // longer has its handlers held by the managers.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

    /**
     * Forwards each known message code to the matching BastonManager callback with this activity.
     * Codes not listed in the switch are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // mensaje leído
                case 1:
                    BastonManager.getInstance().activityMessageRead(Fundos.this);
                    // The payload of a code 1 message is cast to String and printed to standard
                    // output.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // conexión interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Fundos.this);
                    break;
                // conexión fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Fundos.this);
                    break;
                // conexión exitosa
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Fundos.this);
                    break;
            }
        }
    };

}
