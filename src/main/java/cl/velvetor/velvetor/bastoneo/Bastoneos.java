package cl.velvetor.velvetor.bastoneo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.ReporteService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BastoneoDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the bastoneos (wand sessions) of Aplicaciones.jsonFundo. The button creates one, a tap
 * opens it in BastoneoDiio, and a long press offers to e-mail its report or to delete it.
 */
public class Bastoneos extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The row last tapped, read by BastoneoDiio and BastoneoDiioHistorial for its
     * bastoneo_sqlite_id.
     */
    public static JSONObject jsonBastoneos;

    private static final String[] opciones = {"Enviar reporte", "Eliminar"};

    private TextView tvFundo;
    private ListView lvBastoneos;
    private FloatingActionButton fabAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_bastoneos);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
        lvBastoneos = (ListView) findViewById(R.id.lvBastoneos);
        lvBastoneos.setOnItemClickListener(this);
        lvBastoneos.setOnItemLongClickListener(this);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    private void getBastoneos() {
        try {
            JSONArray array = BastoneoDAO.getBastoneos(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");
            lvBastoneos.setAdapter(new BastoneosCustomCell(this, array));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for the description (required by BastoneoDAO.postBastoneo) and creates the bastoneo.
     */
    private void postBastoneo() {
        ShowAlert.askText("Nuevo bastoneo", "Ingrese una descripción", "", "Ok", InputType.TYPE_CLASS_TEXT, this, new ShowAlert.OnTextListener() {
            @Override
            public void onText(String descripcion) {
                if (descripcion.equals("")) {
                    ShowAlert.showAlert("Error", "Debe ingresar una descripción", Bastoneos.this);
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("isactive", "Y");
                    json.put("created", Utility.dfSQL.format(new Date()));
                    json.put("descripcion", descripcion);
                    json.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    BastoneoDAO.postBastoneo(json, true);
                    ShowAlert.showAlert("Información", "Bastoneo creado", Bastoneos.this);
                    getBastoneos();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void deleteBastoneo(final JSONObject json) {
        ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el bastoneo seleccionado?", this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    try {
                        json.put("isactive", "N");
                        BastoneoDAO.putBastoneo(json, true);
                        ShowAlert.showAlert("Información", "Bastoneo eliminado", Bastoneos.this);
                        getBastoneos();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The server builds the report from its own copy of the bastoneo, so it is sent only once the
     * bastoneo has its server id and no bastoneo or bastoneo_ganado change waits in the queue.
     * The address defaults to the logged-in user's correo.
     */
    private void enviarReporte(JSONObject json) {
        try {
            // Read again: the row in the list may predate the sync that gave it its server id.
            final int bastoneo_pg_id = BastoneoDAO.getBastoneoToSync(json.getInt("bastoneo_sqlite_id")).optInt("bastoneo_pg_id");
            if (bastoneo_pg_id == 0 || ClientSyncDAO.existsTableNameInChangeQueue("bastoneo")
                    || ClientSyncDAO.existsTableNameInChangeQueue("bastoneo_ganado")) {
                ShowAlert.showAlert("Error", "El bastoneo tiene cambios pendientes de sincronizar. Intente nuevamente en unos segundos", this);
                return;
            }
            ShowAlert.askText("Enviar reporte", "Correo de destino", Login.jsonUsuario.optString("correo"), "Enviar",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, this, new ShowAlert.OnTextListener() {
                @Override
                public void onText(String correo) {
                    if (correo.equals("")) {
                        ShowAlert.showAlert("Error", "Debe ingresar un correo", Bastoneos.this);
                    } else {
                        enviarBastoneo(correo, bastoneo_pg_id);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void enviarBastoneo(final String correo, final int bastoneo_pg_id) {
        new AsyncTask<Void, Void, Void>() {
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ReporteService.enviarBastoneo(Login.jsonUsuario.getString("usuario"),
                            Login.jsonUsuario.getString("clave"), correo, bastoneo_pg_id);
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
                if (success)
                    ShowAlert.showAlert("Información", "Reporte enviado a " + correo, Bastoneos.this);
                else
                    ShowAlert.showAlert("Error", errMsg, Bastoneos.this);
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lvBastoneos:
                jsonBastoneos = (JSONObject) parent.getItemAtPosition(position);
                startActivity(new Intent(this, BastoneoDiio.class));
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.lvBastoneos:
                final JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                ShowAlert.selectItem("Bastoneo", opciones, this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) enviarReporte(json);
                        else deleteBastoneo(json);
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                postBastoneo();
                break;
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

    /**
     * Reloads on every return, so animal counts changed in BastoneoDiio show up.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getBastoneos();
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

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Bastoneos.this, (String) msg.obj);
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
                    BastonManager.getInstance().activityConnectionSuccessful(Bastoneos.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Bastoneos.this);
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Bastoneos.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Bastoneos.this);
                    break;
            }
        }
    };
}
