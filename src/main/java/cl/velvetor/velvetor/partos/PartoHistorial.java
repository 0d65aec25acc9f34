package cl.velvetor.velvetor.partos;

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
import cl.velvetor.velvetor.sqlite.AltaDAO;
import cl.velvetor.velvetor.sqlite.CollarDAO;
import cl.velvetor.velvetor.sqlite.DiioDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PartoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartoHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    /**
     * Rebuilt after each successful load. Deletion relies on it wrapping the same array instance,
     * so notifyDataSetChanged sees the removed row.
     */
    private PartoCustomCell adapter;

    private ListView lvHistorial;
    /**
     * Null until the first load succeeds; setTitle and the delete path both read it.
     */
    private JSONArray array;
    /**
     * Index 0 is "DIIO" and 1 is "Ingreso". Both the dialog choice and the first load select from
     * this array by index.
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(PartoHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    BastonManager.getInstance().activityMessageRead(PartoHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(PartoHistorial.this);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(PartoHistorial.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(PartoHistorial.this);
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);
            // The first load uses "Hoy" with items[1], which is "Ingreso".
            getCandidatos("Hoy", 1);
        }
    }

    /**
     * which indexes items, so it must be 0 or 1.
     */
    private void getCandidatos(final String dateFilter, final int which) {
        final AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            String errMsg;
            boolean success = false;
            JSONArray result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Loads off the main thread; onPostExecute assigns the activity field, which
                    // the adapter and setTitle read on the main thread.
                    result = PartoDAO.getPartos(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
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
                // On failure, the previous array and adapter stay in place, so any earlier list
                // remains on screen.
                if (success) {
                    array = result;
                    adapter = new PartoCustomCell(PartoHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    setTitle();
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, PartoHistorial.this);
                }
            }
        };
        asyncTask.execute();
    }

    private void setTitle(){
        // Runs after each load and each deletion so the count matches the list. For example, 3
        // rows give "Historial (3)".
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    /**
     * dateFilter is fixed by the menu item that was picked. The dialog only chooses which items
     * entry is passed on, and each choice reloads the whole list.
     */
    private void ordenarPor(final String dateFilter){
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch (vId){
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "PRECAUCIÓN! Esta acción eliminará el parto y la cría\n" +
                        "¿Está seguro de eliminar el parto seleccionado?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a BUTTON_NEGATIVE result runs the deletion; any other button leaves
                        // the data untouched.
                        if(which == DialogInterface.BUTTON_NEGATIVE){
                            try {
                                // getItem returns the JSONObject stored in array, so the put below
                                // also changes the cached row before it is removed.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                json.put("isactive", "N");
                                // optInt gives 0 when ganado_sqlite_id is absent, so the linked
                                // DIIO, ganado and alta records are deactivated only for a
                                // positive id.
                                if(json.optInt("ganado_sqlite_id") > 0){
                                    System.out.println("ELIMINANDO DIIO, GANADO, ALTA");
                                    DiioDAO.putDiio(json, true);
                                    JSONObject jsonGanado = GanadoDAO.getGanado(json.getInt("ganado_sqlite_id"));
                                    jsonGanado.put("isactive", "N");
                                    GanadoDAO.putGanado(jsonGanado, true);
                                    AltaDAO.putAlta(json, true);
                                }
                                // The collar is marked available again only when the parto that
                                // getParto returns for this row's collar_pg_id has this row's
                                // parto_sqlite_id. If the lookup lacks that key, optInt gives 0
                                // and the ids do not match.
                                if(PartoDAO.getParto(json.optInt("collar_pg_id")).optInt("parto_sqlite_id") == json.getInt("parto_sqlite_id")) {
                                    System.out.println("LIBERANDO COLLAR");
                                    JSONObject jsonCollar = new JSONObject();
                                    jsonCollar.put("isactive", "Y");
                                    jsonCollar.put("disponible", "Si");
                                    jsonCollar.put("collar_pg_id", json.getInt("collar_pg_id"));
                                    CollarDAO.putCollar(jsonCollar, true);
                                }

                                // The parto itself is written after its linked records. If any
                                // step above throws, earlier writes stay, the row stays in the
                                // list and the message appears in an alert.
                                PartoDAO.putParto(json, true);
                                // position works as an array index because the adapter reads array
                                // directly by index.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                setTitle();
                                // Both flags are set only after every write above has succeeded.
                                PartoConCollar.actualizarCandidatos = true;
                                PartoSinCollar.actualizarCandidatos = true;
                            } catch (JSONException e) {
                                ShowAlert.showAlert("Error", e.getMessage(), PartoHistorial.this);
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so every item handled here reports the event consumed; only the default
        // branch asks the superclass.
        boolean b = true;
        int id = item.getItemId();
        switch (id){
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
                b = super.onOptionsItemSelected(item);
                break;
        }
        return b;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated items are routed back through onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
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
