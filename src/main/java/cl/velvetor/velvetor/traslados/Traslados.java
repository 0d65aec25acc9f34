/*
 * Lists the transfers fetched by the id of the fundo in Aplicaciones.jsonFundo, creates new ones
 * and marks them as annulled. Opening a row stores it in the static jsonTraslado and sets
 * isEditing. TrasladoInformacion and TrasladoDiioHistorial read both fields, so they act as shared
 * state for this group of screens. The list is reloaded in onStart and after each create or annul,
 * so changes made on other screens show up on return.
 */
package cl.velvetor.velvetor.traslados;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traslados extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private TextView tvFundo;
    private ListView lvTraslados;
    private FloatingActionButton fabAdd;

    /**
     * True means the opened transfer is "Completo". The other screens then refuse deletes and lock
     * the destination.
     */
    public static boolean isEditing;
    /**
     * The transfer opened last. Screens started from here read and change this same object.
     */
    public static JSONObject jsonTraslado;

    private SimpleDateFormat dfSQL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_traslados);
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        lvTraslados = (ListView) findViewById(R.id.lvTraslados);
        lvTraslados.setOnItemClickListener(this);
        lvTraslados.setOnItemLongClickListener(this);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvFundo = (TextView) findViewById(R.id.tvFundo);
        tvFundo.setText(Aplicaciones.jsonFundo.optString("name"));
    }

    private void getTraslados() {
        try {
            // The DAO is queried with the current fundo's id. A JSONException leaves the previous
            // adapter in place.
            JSONArray traslados = TrasladoDAO.getTraslados(Aplicaciones.jsonFundo.optInt("fundo_pg_id")).getJSONArray("results");
            lvTraslados.setAdapter(new TrasladosCustomCell(this, traslados));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void crearTraslado(){
        try {
            // Collects the possible destinations, meaning every fundo except the current one, only
            // to check that one exists and to pick a default.
            JSONArray fundosAll = FundoDAO.getFundos().getJSONArray("results");
            JSONArray fundos = new JSONArray();
            for (int i = 0; i < fundosAll.length(); i++) {
                if (Aplicaciones.jsonFundo.getInt("fundo_pg_id") != fundosAll.getJSONObject(i).getInt("fundo_pg_id")) {
                    fundos.put(fundosAll.getJSONObject(i));
                }
            }

            // With no other fundo a transfer would have no valid destination, so creation is
            // refused.
            if (fundos.length() == 0) {
                ShowAlert.showAlert("Error", "No hay información suficiente para crear un traslado", this);
            } else {
                Date now = new Date();
                JSONObject json = new JSONObject();
                // created and fecha_traslado both take the same current time. The destination
                // defaults to the first other fundo and can be changed later in
                // TrasladoInformacion.
                json.put("created", dfSQL.format(now));
                json.put("fundo_origen_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                json.put("fundo_destino_pg_id", fundos.getJSONObject(0).getInt("fundo_pg_id"));
                json.put("estado", "En Proceso");
                json.put("fecha_traslado", dfSQL.format(now));
                TrasladoDAO.postTraslado(json, true);
                ShowAlert.showAlert("Información", "Traslado creado", this);
                // Reloads the list so the new transfer appears right away.
                getTraslados();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int vId = parent.getId();
        switch(vId) {
            case R.id.lvTraslados:
                try {
                    // TrasladoInformacion and TrasladoDiioHistorial read these static fields, not
                    // Intent extras, so both are set before the next screen opens.
                    jsonTraslado = (JSONObject) parent.getItemAtPosition(position);
                    // Only "Completo" sets the lock. Any other estado, such as "En Proceso",
                    // leaves the transfer open to edits.
                    if (jsonTraslado.getString("estado").equals("Completo")) {
                        isEditing = true;
                    } else {
                        isEditing = false;
                    }

                    startActivity(new Intent(this, Traslado.class));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch(vId) {
            case R.id.lvTraslados:
                try {
                    // A completed transfer can't be annulled, and break leaves the switch so no
                    // confirmation is shown. If estado can't be read, the exception is logged and
                    // the confirmation appears anyway.
                    if (((JSONObject) parent.getItemAtPosition(position)).getString("estado").equals("Completo")) {
                        ShowAlert.showAlert("Eliminar", "Permiso denegado",this);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el traslado seleccionado?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The annul step runs only when the dialog reports BUTTON_NEGATIVE.
                        if (which == dialog.BUTTON_NEGATIVE) {
                            try {
                                // This local variable shadows the static jsonTraslado, so the
                                // opened transfer isn't touched. The row's estado becomes
                                // "Anulado" and the record is written back rather than removed.
                                JSONObject jsonTraslado = (JSONObject) parent.getItemAtPosition(position);
                                jsonTraslado.put("estado","Anulado");
                                TrasladoDAO.putTraslado(jsonTraslado, true);
                                ShowAlert.showAlert("Información", "Traslado eliminado", Traslados.this);
                                getTraslados();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }

        // Returning true consumes the long press, so onItemClick doesn't also open the row.
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.fabAdd:
                crearTraslado();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here rather than in onCreate refreshes the list each time the screen becomes
        // visible again, for example after TrasladoInformacion saves and finishes.
        getTraslados();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are attached on resume and detached on pause, so only the visible screen
        // receives manager messages.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

    /**
     * Only what == 102 is handled, passing msg.obj to SyncManager as the error text.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(Traslados.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0 to 3 go to the matching BastonManager callbacks. For code 1 the String in msg.obj is
     * only printed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Traslados.this);
                    break;
                // message read
                case 1:
                    BastonManager.getInstance().activityMessageRead(Traslados.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);

                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Traslados.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Traslados.this);
                    break;
            }
        }
    };
}
