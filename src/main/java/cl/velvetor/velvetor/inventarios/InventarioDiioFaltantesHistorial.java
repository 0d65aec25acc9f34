/*
 * Screen that lists the animals missing from the current inventory. When Inventarios.isEditing is
 * true, meaning the inventory is "Completo", it reads the stored lost-animal list. Otherwise it
 * computes the list by comparing the fundo's herd with the animals already entered. The work runs
 * in an AsyncTask, and the result goes to InventarioDiioFaltantesCustomCell on the UI thread.
 * Inventarios.jsonInventario and Aplicaciones.jsonFundo must be set before this screen starts.
 */
package cl.velvetor.velvetor.inventarios;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoPerdidoDAO;

import org.json.JSONArray;
import org.json.JSONException;

public class InventarioDiioFaltantesHistorial extends AppCompatActivity {

    private ListView lvHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no login is held in memory, nothing is loaded and lvHistorial stays null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            getCandidatos();
        }
    }

    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {

            // Starts empty so onPostExecute always has an array, even when an exception stops the
            // work early.
            JSONArray array = new JSONArray();

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // A completed inventory reads the stored list. An open one rebuilds the
                    // difference each time the screen is created.
                    if (Inventarios.isEditing) {
                        array = InventarioGanadoPerdidoDAO.getInventarioGanadoPerdido(Inventarios.jsonInventario.getInt("inventario_sqlite_id")).getJSONArray("results");
                    } else {
                        JSONArray animales_fundo = GanadoDAO.getGanadoFundo(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results");
                        // Only the "results" of the inventory are used, with the "Ingreso"
                        // ordering. Order does not matter here, because the match is done by id.
                        JSONArray animales_inventario = InventarioGanadoDAO.getInventarioGanado(Inventarios.jsonInventario.getInt("inventario_sqlite_id"), "Ingreso").getJSONArray("results");
                        // Nested scan over both lists, doing up to fundo × inventory comparisons.
                        // For example, fundo ids [1, 2, 3] and inventory ids [2] give missing rows
                        // for 1 and 3.
                        for (int i = 0; i < animales_fundo.length(); i++) {
                            boolean exists = false;
                            for (int j = 0; j < animales_inventario.length(); j++) {
                                // Animals are matched only by ganado_sqlite_id. An inventory
                                // record without that key throws and ends the whole scan.
                                if (animales_fundo.getJSONObject(i).getInt("ganado_sqlite_id") == animales_inventario.getJSONObject(j).getInt("ganado_sqlite_id")) {
                                    exists = true;
                                    break;
                                }
                            }
                            // Each herd animal with no match is appended once, keeping the herd's
                            // order.
                            if (!exists) array.put(animales_fundo.getJSONObject(i));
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
                // Builds a new adapter on the UI thread with whatever array holds, which may be
                // empty.
                lvHistorial.setAdapter(new InventarioDiioFaltantesCustomCell(InventarioDiioFaltantesHistorial.this, array));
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
                break;
        }
        return isHandled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both handlers are set on resume and set to null on pause, so delivery is limited to the
        // resumed state.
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
                // Code 102 expects a String in obj and forwards it to the sync error display.
                // Other codes are ignored.
                case 102:
                    SyncManager.getInstance().activitySyncError(InventarioDiioFaltantesHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Codes 0 to 3 map one-to-one to BastonManager callbacks. On code 1, the String in
                // obj is only printed.
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InventarioDiioFaltantesHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(InventarioDiioFaltantesHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InventarioDiioFaltantesHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InventarioDiioFaltantesHistorial.this);
                    break;
            }
        }
    };
}
