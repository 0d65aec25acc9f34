/*
 * Shows the not-found entries of the search currently held in Busquedas.jsonBusqueda. onCreate
 * loads the layout and starts getCandidatos. getCandidatos reads the search's rows tagged
 * "Ingreso" off the main thread, keeps those whose "encontrado" is "No", and hands them to a
 * BusquedaDiioCustomCell adapter on the main thread. While the screen is in the foreground,
 * onResume registers its two handlers with SyncManager and BastonManager, and onPause clears them.
 */
package cl.velvetor.velvetor.busquedas;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;

import org.json.JSONArray;
import org.json.JSONException;

public class BusquedaDiioFaltantesHistorial extends AppCompatActivity{
    private ListView lvHistorial;
    /**
     * Receives sync notifications. Only what 102 is handled: the error text in msg.obj goes to
     * SyncManager so it can report the error on this screen, and other codes are ignored.
     */
    private Handler syncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(BusquedaDiioFaltantesHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives BastonManager events keyed by msg.what: 0 success, 3 failed, 2 interrupted, 1 data
     * read. On a read, msg.obj carries the value as a String, which this screen only prints to
     * standard output.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BusquedaDiioFaltantesHistorial.this);
                    break;

                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BusquedaDiioFaltantesHistorial.this);
                    break;

                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BusquedaDiioFaltantesHistorial.this);
                    break;

                // data read
                case 1:
                    BastonManager.getInstance().activityMessageRead(BusquedaDiioFaltantesHistorial.this);

                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and list are set up only when Login.isInMemory accepts this context;
        // otherwise the activity stays without content.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView)findViewById(R.id.lvHistorial);

            // lvHistorial must be assigned before this call, because onPostExecute sets its
            // adapter.
            getCandidatos();
        }
    }

    private void getCandidatos(){

        // faltantes starts as an empty array so onPostExecute always has something to show. If a
        // JSONException occurs partway, the list shows only the entries collected before it,
        // possibly none.
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            JSONArray faltantes = new JSONArray();

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    // Depends on Busquedas.jsonBusqueda having been set by the list screen before
                    // this activity starts.
                    array = BusquedaGanadoDAO.getBusquedaGanado(Busquedas.jsonBusqueda.getInt("busqueda_pg_id"),"Ingreso").getJSONArray("results");
                    faltantes = new JSONArray();

                    // Example: results with encontrado "Si", "No", "No" leave two entries in
                    // faltantes; any other value, such as "Si", is dropped.
                    for(int i = 0; i < array.length(); i++){
                        if(array.getJSONObject(i).getString("encontrado").equals("No")){
                            faltantes.put(array.getJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                lvHistorial.setAdapter(new BusquedaDiioCustomCell(BusquedaDiioFaltantesHistorial.this, faltantes));

            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and clearing in onPause means callbacks reach this activity only while
        // it is in the foreground.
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
