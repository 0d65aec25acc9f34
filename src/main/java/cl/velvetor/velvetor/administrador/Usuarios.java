package cl.velvetor.velvetor.administrador;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.service.UsuariosService;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the organisation's users from the web service. The button opens UsuarioNuevo to create a
 * user, a tap opens it to edit that user.
 */
public class Usuarios extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int REQUEST_CODE = 131;

    /**
     * Read by UsuarioNuevo: isEditing true means edit jsonUsuario (a row of getUsuarios, changed
     * in place there), false means create a new user.
     */
    public static boolean isEditing;
    public static JSONObject jsonUsuario;

    private ListView lvUsuarios;
    private FloatingActionButton fabAdd;
    private JSONArray usuarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_usuarios);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            getUsuarios(Login.jsonUsuario.optString("usuario"), Login.jsonUsuario.optString("clave"));
        }
    }

    private void cargarInterfaz() {
        lvUsuarios = (ListView) findViewById(R.id.lvUsuarios);
        lvUsuarios.setOnItemClickListener(this);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    private void getUsuarios(final String usuario, final String clave) {
        new AsyncTask<Void, Void, Void>() {
            String errMsg;
            JSONArray loaded;
            boolean success = false;

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    loaded = UsuariosService.getUsuarios(usuario, clave).getJSONArray("results");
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
                if (success) {
                    usuarios = loaded;
                    // Row i of the list is usuarios[i].
                    List<String> list = new ArrayList<String>();
                    for (int i = 0; i < usuarios.length(); i++) {
                        JSONObject json = usuarios.optJSONObject(i);
                        list.add(json.optString("usuario") + "\n" + json.optString("nombre") + " (" + json.optString("rol") + ")");
                    }
                    lvUsuarios.setAdapter(new ArrayAdapter<String>(Usuarios.this, android.R.layout.simple_list_item_1, list));
                } else {
                    ShowAlert.showAlert("Error", errMsg, Usuarios.this);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                isEditing = false;
                jsonUsuario = null;
                startActivityForResult(new Intent(this, UsuarioNuevo.class), REQUEST_CODE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lvUsuarios:
                isEditing = true;
                jsonUsuario = usuarios.optJSONObject(position);
                startActivityForResult(new Intent(this, UsuarioNuevo.class), REQUEST_CODE);
                break;
        }
    }

    /**
     * Reloads whatever the result: UsuarioNuevo changes jsonUsuario in place even when its request
     * then fails, so the list is read again from the service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            getUsuarios(Login.jsonUsuario.optString("usuario"), Login.jsonUsuario.optString("clave"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Usuarios.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Usuarios.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Usuarios.this);
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Usuarios.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Usuarios.this);
                    break;
            }
        }
    };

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
