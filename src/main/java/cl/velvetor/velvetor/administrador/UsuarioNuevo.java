/*
 * Creates a user or edits one, with the mode read from the static flag Usuarios.isEditing. In edit
 * mode cargarUsuario copies the fields of the static Usuarios.jsonUsuario into the form and locks
 * the username. The floating button requires three non-empty text fields. It then sends the data
 * through UsuariosService.postUsuario or putUsuario in an AsyncTask, using the credentials held in
 * Login.jsonUsuario. On success the activity sets RESULT_OK and finishes; on failure it shows the
 * exception message and stays open.
 */
package cl.velvetor.velvetor.administrador;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.service.UsuariosService;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase que permite la creación y modificación de usuarios
 *
 * @see cl.velvetor.velvetor.administrador.Usuarios
 */
public class UsuarioNuevo extends AppCompatActivity implements View.OnClickListener {

    /**
     * Spinner labels; the chosen label is sent as "rol", and cargarUsuario matches the stored role
     * against these by exact text, so position 0 is "Usuario" and position 1 is "Administrador".
     */
    private static final String[] items = {"Usuario","Administrador"};

    private Spinner spRole;
    private FloatingActionButton fabAdd;
    private EditText etUser;
    private EditText etMail;
    private EditText etName;

    /**
     * Handles only code 102, forwarding msg.obj as a String to activitySyncError; any other code
     * is ignored.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(UsuarioNuevo.this,
                            (String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Routes codes 0 to 3 to the BastonManager callback for each connection event; code 1 also
     * prints msg.obj, and other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(UsuarioNuevo.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(UsuarioNuevo.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(UsuarioNuevo.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(UsuarioNuevo.this);
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no user is in memory the layout is never set and the view fields stay null.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_usuario_nuevo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();

            // cargarInterfaz must already have run, because cargarUsuario writes into the bound
            // fields and selects from the spinner's adapter.
            if(Usuarios.isEditing) {
                setTitle("Editar");
                cargarUsuario();
            }
        }
    }

    // Función que permite cargar los elementos de la interfaz
    private void cargarInterfaz(){
        spRole = (Spinner) findViewById(R.id.spRole);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        etUser = (EditText) findViewById(R.id.etUser);
        etMail = (EditText) findViewById(R.id.etMail);
        etName = (EditText) findViewById(R.id.etName);
        ArrayAdapter<String> mAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, items);
        spRole.setAdapter(mAdapter);
    }

    private void nuevoUsuario(){
        try {
            // Only an exactly empty string is rejected; a field holding just spaces, such as "  ",
            // passes and is sent.
            if(etUser.getText().toString().equals("") || etName.getText().toString().equals("") ||
                    etMail.getText().toString().equals("")) {
                ShowAlert.showAlert("Error", "Debe llenar todos los campos solicitados", UsuarioNuevo.this);
            } else {
                final JSONObject json = new JSONObject();
                json.put("usuario", etUser.getText().toString());
                json.put("nombre", etName.getText().toString());
                json.put("correo", etMail.getText().toString());
                json.put("rol", spRole.getSelectedItem().toString());

                // The network call runs off the main thread; success and errMsg are set in
                // doInBackground and read in onPostExecute on the main thread, which runs after
                // the background step finishes.
                new AsyncTask<Void, Void, Void>() {
                    boolean success = false;
                    String errMsg;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // The logged-in user's name and password come from Login.jsonUsuario
                            // through optString, which gives an empty string for a missing key
                            // rather than throwing.
                            UsuariosService.postUsuario(Login.jsonUsuario.optString("usuario"),
                                    Login.jsonUsuario.optString("clave"), json);
                            success = true;
                        } catch (JSONException | IOException | WebServiceException e) {
                            errMsg = e.getMessage();
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if(success) {
                            // Tells the activity that started this one that the user was saved,
                            // then closes the form.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ShowAlert.showAlert("Error", errMsg, UsuarioNuevo.this);
                        }
                    }
                }.execute();
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    // Función que permite cargar los elementos de un usuario sobre un editor de usuarios
    private void cargarUsuario(){
        // The username is locked because editarUsuario keeps the "usuario" already in the stored
        // object and never reads this field.
        etUser.setEnabled(false);
        etUser.setText(Usuarios.jsonUsuario.optString("usuario"));
        etMail.setText(Usuarios.jsonUsuario.optString("correo"));
        etName.setText(Usuarios.jsonUsuario.optString("nombre"));
        // Walks the labels until one equals the stored role. For "Administrador", pos reaches 1
        // and that entry is selected; if no label matches, the spinner keeps its default first
        // entry.
        int pos = 0;
        for(String role : items) {
            if(Usuarios.jsonUsuario.optString("rol").equals(role)) {
                spRole.setSelection(pos);
                break;
            }
            pos++;
        }
    }

    private void editarUsuario(){
        try {
            if(etUser.getText().toString().equals("") || etName.getText().toString().equals("") ||
                    etMail.getText().toString().equals("")) {
                ShowAlert.showAlert("Error", "Debe llenar todos los campos solicitados", UsuarioNuevo.this);
            } else {
                // This is the same object as Usuarios.jsonUsuario, not a copy, so the new name,
                // mail and role stay in that static object even when the request below fails.
                final JSONObject json = Usuarios.jsonUsuario;
                json.put("nombre", etName.getText().toString());
                json.put("correo", etMail.getText().toString());
                json.put("rol", spRole.getSelectedItem().toString());

                // Same background pattern as creation: putUsuario runs off the main thread, and
                // the result is handled on the main thread in onPostExecute.
                new AsyncTask<Void, Void, Void>() {
                    boolean success = false;
                    String errMsg;
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            UsuariosService.putUsuario(Login.jsonUsuario.optString("usuario"),
                                    Login.jsonUsuario.optString("clave"), json);
                            success = true;
                        } catch (JSONException | IOException | WebServiceException e) {
                            errMsg = e.getMessage();
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if(success) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ShowAlert.showAlert("Error",errMsg,UsuarioNuevo.this);
                        }
                    }
                }.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fabAdd:
                // The static flag set before this activity starts picks the update or the create
                // path for every button press.
                if(Usuarios.isEditing) {
                    editarUsuario();
                } else {
                    nuevoUsuario();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
