package cl.velvetor.velvetor.preparto;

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
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The long-click listener is this activity itself, so every long press on lvHistorial comes to
 * onItemLongClick.
 */
public class PrePartoDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    private ListView lvHistorial;
    private PrePartoDiioHistorialCustomCell adapter;
    /**
     * The same object the adapter holds, so a remove here changes what the list shows once it is
     * notified.
     */
    private JSONArray array;

    /**
     * Ordering keys chosen by index: the dialog's which and the initial load's 1 both index here,
     * so 1 means "Ingreso".
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 102 is handled, with msg.obj cast to the error text; any other code is
            // ignored.
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(PrePartoDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 0 to 3 map to connected, message read, interrupted and failed; other codes do
            // nothing.
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(PrePartoDiioHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(PrePartoDiioHistorial.this);

                    // The read value is only printed to stdout; this screen does not use it.
                    String eid = (String) msg.obj;
                    System.out.println(eid);

                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(PrePartoDiioHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(PrePartoDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the login check fails, no layout or list is set up and no load starts, but onResume
        // and onPause still register and clear the handlers.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            // Initial load is today's records ordered by items[1], "Ingreso".
            getCandidatos("Hoy", 1);
        }
    }

    private void getCandidatos(final String dateFilter, final int which) {
        new AsyncTask<Void, Void, Void>() {
            String errMsg;
            boolean success = false;
            JSONArray result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Runs off the main thread and loads into a local result; the shared array
                    // field is replaced in onPostExecute. Only
                    // JSONException is caught and turned into an alert; other exceptions are not
                    // handled here.
                    result = PrePartoDAO.getAllPreParto(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
                    // Reached only if getInt("fundo_pg_id") and getJSONArray("results") both
                    // succeed, since either throws JSONException on a missing key.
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
                // Runs on the main thread, so array, adapter and the title are replaced only here,
                // with a fresh adapter on each successful load.
                if (success) {
                    array = result;
                    adapter = new PrePartoDiioHistorialCustomCell(PrePartoDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    setTitle();
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, PrePartoDiioHistorial.this);
                }
            }
        }.execute();
    }

    private void setTitle() {
        // The count follows array, e.g. three rows give "Historial (3)", and it is called again
        // after each delete.
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    private void ordenarPor(final String dateFilter) {
        // Choosing an entry reloads with that entry's index; the date filter is the one fixed by
        // the menu item.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Only lvHistorial is handled; returning true consumes the long press in every case.
        switch (parent.getId()) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el preparto seleccionado?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs only for the negative button value; any other button
                        // leaves the record alone.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // The item is read through the adapter at the position captured at
                                // long press, before the array is changed.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                // Records are not removed from storage here; isactive is set to
                                // "N" and the object is saved back.
                                json.put("isactive", "N");
                                PrePartoDAO.putPreParto(json, true);

                                // Because the adapter shares this array, removing then notifying
                                // redraws without a reload; a JSONException earlier skips this,
                                // leaving the list unchanged.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                setTitle();

                                // Static flag raised after a delete; this class sets it but never
                                // clears it.
                                PrePartoDiio.actualizarCandidatos = true;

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

        switch (id) {
            case android.R.id.home:
                finish();
                break;

            // Both filter items open the ordering dialog first; data reloads only after an order
            // is picked.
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are registered only while the activity is in the foreground and cleared in
        // onPause.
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
