/*
 * Lets a user choose a password to finish registration. The two entries must match and have at
 * least six characters. The web service then registers the user name held in
 * ValidarRegistrarse.jsonUsuario with that password, in a background task. On success the activity
 * returns RESULT_OK and closes; on failure it shows the service's message and keeps the form open.
 */
package cl.velvetor.velvetor.login;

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

public class Registrarse extends AppCompatActivity implements View.OnClickListener{

    private EditText etClave, etClave2;
    private Button btnIniciarSesion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If Login was never created in this process, isInMemory restarts it and finishes this
        // activity, so no layout is set and no views are bound.
        if(Login.isInMemory(this))
        {
            this.setContentView(R.layout.activity_registrarse);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.cargarInterfaz();
        }
    }

    private void cargarInterfaz()
    {
        this.etClave = (EditText) findViewById(R.id.etClave);
        this.etClave2 = (EditText) findViewById(R.id.etClave2);
        this.btnIniciarSesion = (Button) findViewById(R.id.btnIniciarSesion);
        this.btnIniciarSesion.setOnClickListener(this);
    }

    private void registrarUsuario(final String clave, final String clave2)
    {
        // Length is checked first, so a five-character password is refused even when both entries
        // match.
        if(clave.length() < 6)
        {
            ShowAlert.showAlert("Error", "La contraseña debe tener mínimo 6 caracteres", this);
            return;
        }
        else if(!clave.equals(clave2))
        {
            ShowAlert.showAlert("Error", "La contraseña no coincide", this);
            return;
        }

        new AsyncTask<Void, Void, Void>()
        {
            boolean success = false;
            private String errMsg;

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    // The user name comes from ValidarRegistrarse.jsonUsuario, which must hold a
                    // usuario field by now; otherwise the error is reported through the
                    // JSONException path.
                    UsuariosService.registrarUsuario(ValidarRegistrarse.jsonUsuario.getString("usuario"), clave);
                    this.success = true;
                }
                catch (JSONException | IOException | WebServiceException ex)
                {
                    this.errMsg = ex.getMessage();
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if(this.success)
                {
                    // RESULT_OK lets the caller tell a completed registration apart from back or
                    // up navigation, which finish without a result and so report RESULT_CANCELED.
                    Registrarse.this.setResult(RESULT_OK);
                    Registrarse.this.finish();
                }
                else
                {
                    ShowAlert.showAlert("Error", this.errMsg, Registrarse.this);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        switch (id)
        {
            case R.id.btnIniciarSesion:
                this.registrarUsuario(this.etClave.getText().toString(), this.etClave2.getText().toString());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            // The up arrow enabled in onCreate closes this screen without setting a result.
            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
