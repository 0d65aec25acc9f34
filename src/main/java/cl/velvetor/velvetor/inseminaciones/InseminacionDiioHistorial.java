package cl.velvetor.velvetor.inseminaciones;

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
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InseminacionDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    private ListView lvHistorial;
    /**
     * Order keys passed to the DAO. ordenarPor's dialog lists them and the chosen index selects
     * one, so index 0 is DIIO and 1 is Ingreso.
     */
    private static final String[] items = {"DIIO", "Ingreso"};
    /**
     * The same object the adapter reads from, so removing an element here removes its row once the
     * adapter is notified.
     */
    private JSONArray array;
    private InseminacionDiioCustomCell adapter;

    /**
     * Only sync error 102 is handled, by passing its text to SyncManager with this activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(InseminacionDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Forwards baston events 0 to 3 to BastonManager; the value read in case 1 is only printed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // connected
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InseminacionDiioHistorial.this);
                    break;
                // data read
                case 1:
                    BastonManager.getInstance().activityMessageRead(InseminacionDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // connection lost
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InseminacionDiioHistorial.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InseminacionDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Long clicks on the list go to onItemLongClick below.
            lvHistorial.setOnItemLongClickListener(this);

            // Initial load uses today's filter with items[1], Ingreso.
            getCandidatos("Hoy", 1);
        }
    }

    private void getCandidatos(final String dateFilter, final int which) {
        new AsyncTask<Void, Void, Void>() {
            String errMsg;
            boolean success = false;
            // Kept apart from array until onPostExecute, so the shown list changes only after a
            // successful load, and only on the UI thread.
            JSONArray result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // items[which] turns the dialog index into the order key. A JSONException,
                    // from fundo_pg_id or results, leaves success false.
                    result = InseminacionDAO.getAllInseminacion(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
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
                    // A new adapter is built for each load, so array and adapter always refer to
                    // the same JSON array.
                    array = result;
                    adapter = new InseminacionDiioCustomCell(InseminacionDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    setTitle();
                }
                else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, InseminacionDiioHistorial.this);
                }
            }
        }.execute();
    }

    private void setTitle() {
        // The title shows the current element count, e.g. Historial (3) for three records; it is
        // called after each load and each deletion.
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    private void ordenarPor(final String dateFilter) {
        // The date filter picked from the menu is captured here; the order index arrives when the
        // user chooses an item in the dialog.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Reacts only to the history list's id; no other view in this class gets this listener.
        int vId = parent.getId();
        switch(vId) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar la inseminación seleccionada?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only when the dialog reports BUTTON_NEGATIVE; any other
                        // button does nothing.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // This is the element stored in array at that position, so the
                                // isactive change is made on the same object handed to
                                // putInseminacion.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                json.put("isactive", "N");
                                InseminacionDAO.putInseminacion(json, true);

                                // Removing by position keeps array and list in step.
                                // notifyDataSetChanged then redraws the rows from the shorter
                                // array, and setTitle shows the lower count.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                setTitle();

                                // Sets a static flag on InseminacionDiio after each deletion.
                                InseminacionDiio.actualizarCandidatos = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                break;
        }
        // Returning true consumes the long press, so no regular item click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // Both date filters first ask for an order, then reload with the chosen filter and
            // order.
            case R.id.action_hoy:
                ordenarPor("Hoy");
                return true;
            case R.id.action_todos:
                ordenarPor("Todos");
                return true;
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers both handlers while the screen is visible; onPause clears them with null so
        // the managers stop sending to this screen.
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
