package cl.velvetor.velvetor.ecografias;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcografiaHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    /**
     * The array the adapter wraps. It is replaced only after a successful load, and setTitle and
     * the delete path both read it.
     */
    private JSONArray array;
    private ListView lvHistorial;
    private EcografiaDiioCustomCell adapter;
    /**
     * The index chosen in the ordering dialog selects one of these labels for the DAO, and
     * onCreate passes 1, which is "Ingreso".
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 102:              // error
                    SyncManager.getInstance().activitySyncError(EcografiaHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1: // se leyó una señal
                    BastonManager.getInstance().activityMessageRead(EcografiaHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid); // Se obtiene el EID
                    break;

                case 2: // fallo de conexión
                    BastonManager.getInstance().activityConnectionInterrupted(EcografiaHistorial.this);
                    break;

                case 0: // conexión exitosa
                    BastonManager.getInstance().activityConnectionSuccessful(EcografiaHistorial.this);
                    break;

                case 3: // conexión fallida
                    BastonManager.getInstance().activityConnectionFailed(EcografiaHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the check fails, no layout, listener or load is set up.
        if (Login.isInMemory(this)) { // Si la aplicación no se cerró inesperadamente
            // Carga de layout
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // pantalla vertical
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // muestra el botón de volver acitvidad
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // The listener is set before the first load, so long presses work as soon as rows
            // appear.
            lvHistorial.setOnItemLongClickListener(this);
            getCandidatos("Hoy", 1);
        }
    }

    /**
     * which must be 0 or 1 because it indexes items, and dateFilter is passed through to the DAO
     * unchanged.
     */
    private void getCandidatos(final String dateFilter, final int which) {
        new AsyncTask<Void, Void, Void>() {
            boolean success = false;
            String errMsg;
            JSONArray result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A JSONException from fundo_pg_id or "results" leaves success false.
                    result = EcografiaDAO.getAllEcografia(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
                    success = true;
                } catch (JSONException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (success) {
                    // array and adapter are replaced only on success, so a failed reload keeps the
                    // previous list and count on screen.
                    array = result;
                    adapter = new EcografiaDiioCustomCell(EcografiaHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    // Runs after array is assigned because it reads array.length(). For example,
                    // 12 results give "Historial (12)".
                    setTitle();
                }
                else ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, EcografiaHistorial.this);
            }
        }.execute();
    }

    /**
     * A no-argument overload of Activity.setTitle that always reflects the current size of array.
     */
    private void setTitle() {
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    private void ordenarPor(final String dateFilter) {
        // The date filter from the menu is captured, and the index the user picks is used as which
        // for the reload.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_hoy:
                ordenarPor("Hoy");
                break;
            case R.id.action_todos:
                ordenarPor("Todos");
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Only long presses on the history list open the delete dialog.
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvHistorial:
                // Marcar como inactiva la ecografía, volver a obtener los diio's y quitar de la lista
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la ecografía seleccionada?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The delete runs only when the dialog reports BUTTON_NEGATIVE, and
                            // any other button leaves the record alone.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                try {
                                    // Selecciona el elemento del listview mediante el parent.
                                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                    // The record is changed in place before it is handed to
                                    // putEcografia.
                                    json.put("isactive", "N");
                                    EcografiaDAO.putEcografia(json, true);
                                    // The element is removed from the shared array before the
                                    // adapter is notified and the title is recounted. For example,
                                    // 12 rows become "Historial (11)".
                                    array.remove(position);
                                    adapter.notifyDataSetChanged();
                                    setTitle();
                                    // This line is reached only if the put and the removal did not
                                    // throw.
                                    EcografiaDiio.actualizarCandidatos = true;
                                } catch (JSONException e) {
                                    // On a JSONException the alert shows its message. Any steps
                                    // that did not run leave the list and title unchanged.
                                    ShowAlert.showAlert("Error", e.getMessage(), EcografiaHistorial.this);
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                break;
        }
        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Establece los handlers
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Quita los handlers
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
