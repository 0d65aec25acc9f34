/*
 * Lists the fundo's stimulation records with EstimulacionDiioCustomCell rows. The user can reload
 * them by date filter and sort key, or soft-delete one by long-press. getCandidatos fetches from
 * EstimulacionDAO on a background task; onPostExecute then replaces the shared array, builds a new
 * adapter on it and puts the row count in the title. The long-press path edits that same array in
 * place and notifies the adapter, so array, adapter and title must stay in step. Sync and reader
 * Handlers are registered with their singletons only between onResume and onPause.
 */
package cl.velvetor.velvetor.estimulaciones;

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
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimulacionDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener{
    /**
     * This is the array the current adapter reads: it is replaced on each reload and shortened in
     * place on delete.
     */
    private JSONArray array;
    private ListView lvHistorial;
    /**
     * Kept so the delete path can call notifyDataSetChanged on the adapter currently attached.
     */
    private EstimulacionDiioCustomCell adapter;
    /**
     * Sort keys sent to getAllEstimulacion. The dialog's chosen index selects one, so the order of
     * this array is the order the dialog shows.
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    /**
     * Only message code 102 is handled: msg.obj, cast to String, becomes the sync error shown by
     * SyncManager.
     */
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 102:
                    SyncManager.getInstance().activitySyncError(EstimulacionDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0 to 3 each call one BastonManager method with this activity, and code 1 also prints
     * the String in msg.obj. Other codes are ignored.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(EstimulacionDiioHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(EstimulacionDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(EstimulacionDiioHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(EstimulacionDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without Login.isInMemory, no layout, listener or load is set up.
        if(Login.isInMemory(this)){
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // The activity is its own long-click listener; onItemLongClick checks the list id.
            lvHistorial.setOnItemLongClickListener(this);

            // The first load shows records filtered by Hoy and sorted by items[1], Ingreso.
            getCandidatos("Hoy", 1);
        }
    }

    /**
     * which must be 0 or 1 because it indexes items; dateFilter is passed to the DAO unchanged.
     */
    private void getCandidatos(final String dateFilter, final int which){
        new AsyncTask<Void,Void,Void>(){
            boolean success = false;
            String errMsg;
            JSONArray result;
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // Loads a new array. onPostExecute stores it and the adapter built there
                    // receives this new reference.
                    result = EstimulacionDAO.getAllEstimulacion(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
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
                    // array is assigned only here on the UI thread, so the long-click code, also
                    // on the UI thread, never sees it change in the middle of a delete.
                    array = result;
                    adapter = new EstimulacionDiioCustomCell(EstimulacionDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    setTitle();
                }else{
                    // On failure array, adapter and title keep their previous values.
                    ShowAlert.showAlert("Error","getCandidatos doInBackground(): " + errMsg, EstimulacionDiioHistorial.this);
                }
            }
        }.execute();
    }

    private void setTitle(){
        // The title counts the current array: 5 records give Historial (5), and after one delete
        // Historial (4).
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    /**
     * Keeps the date filter picked in the menu, asks for the sort key, and reloads with both.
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
        // Only the history list is handled. Returning true in every case consumes the long-press.
        switch (parent.getId()){
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el registro seleccionado? Se eliminarán además, los tratamientos asociados a este registro", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only when the dialog reports BUTTON_NEGATIVE; any other
                        // answer leaves the record and list untouched.
                        if(which == DialogInterface.BUTTON_NEGATIVE){
                            try {
                                // getItemAtPosition returns the adapter's getItem, which is the
                                // JSONObject stored in array at that position.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                // The record is written back through putEstimulacion with isactive
                                // set to N.
                                json.put("isactive", "N");
                                EstimulacionDAO.putEstimulacion(json, true);

                                // optInt gives 0 when tratamiento_sqlite_id is missing, so only a
                                // linked treatment is annulled. It is annulled by sending a new
                                // object that holds just estado Anulado and that id.
                                if(json.optInt("tratamiento_sqlite_id") > 0){
                                    JSONObject jsonTratamiento = new JSONObject();

                                    jsonTratamiento.put("estado", "Anulado");
                                    jsonTratamiento.put("tratamiento_sqlite_id", json.optInt("tratamiento_sqlite_id"));

                                    TratamientoDAO.putTratamiento(jsonTratamiento, true);

                                }

                                // The element is removed from the same array the adapter holds, so
                                // notifyDataSetChanged and setTitle reflect the new length. If any
                                // step above throws JSONException, these lines are skipped and the
                                // row stays listed.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                setTitle();

                                // This static flag is raised only after a completed delete.
                                EstimulacionDiio.actualizarCandidatos = true;

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                break;
            // Both date filters open the sort dialog instead of reloading directly.
            case R.id.action_hoy:
                ordenarPor("Hoy");
                break;
            case R.id.action_todos:
                ordenarPor("Todos");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both handlers are registered again on each resume, since onPause clears them.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Setting null keeps these handlers registered only while the activity is resumed.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
