/*
 * Checks a user name with the web service and, when it is accepted, opens Registrarse to continue
 * sign-up. A click on btnIniciarSesion sends the etUsuario text to
 * UsuariosService.validarRegistroUsuario on an AsyncTask and stores the returned JSON in the
 * static jsonUsuario. It then starts Registrarse with request code 123, or shows the error
 * message. When Registrarse returns RESULT_OK, this activity also returns RESULT_OK and closes.
 */
package cl.velvetor.velvetor.login;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.service.UsuariosService;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarRegistrarse extends AppCompatActivity implements View.OnClickListener {
    // ---- Vars ----
    private EditText etUsuario;
    private Button btnIniciarSesion;

    /**
     * Static, so other classes can still read the validated user's JSON after this activity
     * finishes; it is assigned only when validation returns without an exception.
     */
    public static JSONObject jsonUsuario;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When Login.isInMemory returns false, no layout is set and cargarInterfaz never runs, so
        // the view fields stay null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_validar_registrarse);
            // Forzar portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        // ---- Cargar elementos ----
        etUsuario = (EditText) findViewById(R.id.etUsuario);
        btnIniciarSesion = (Button) findViewById(R.id.btnIniciarSesion);

        // ---- Asignar eventos ----
        btnIniciarSesion.setOnClickListener(this);
    }



    // ---- Métodos para webservice ----
    private void validarRegistrarse(final String usuario) {
        new AsyncTask<Void, Void, Void>() {

            // success and errMsg are written in doInBackground and read in onPostExecute, which
            // runs on the UI thread after the background work ends.
            boolean success = false;
            String errMsg;


            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Sync. con servicio web
                    jsonUsuario = UsuariosService.validarRegistroUsuario(usuario);
                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    // Any of the three exceptions leaves success false, so onPostExecute shows
                    // this message instead of opening Registrarse.
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Despues de sincronizar...
                if (success) {
                    // Ir a registrarse
                    startActivityForResult(new Intent(ValidarRegistrarse.this, Registrarse.class), 123);
                } else {
                    ShowAlert.showAlert("Error", errMsg, ValidarRegistrarse.this);
                }
            }
        }.execute();
    }


    /*
     * Cuando vuelve de registrarse
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to request 123 closes this activity with RESULT_OK; any other
        // result keeps it open so another user name can be tried.
        if (resultCode == RESULT_OK) {
            if (requestCode == 123) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    // ---- Métodos de interfaz ----

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btnIniciarSesion:
                // Validar en webservice
                validarRegistrarse(etUsuario.getText().toString());
                break;
        }
    }


    /*
     * Botón "Up" de la Toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret;

        switch (id) {
            case android.R.id.home:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
}
