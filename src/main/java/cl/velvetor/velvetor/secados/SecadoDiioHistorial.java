package cl.velvetor.velvetor.secados;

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
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecadoDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    private ListView lvHistorial;
    /**
     * Replaced together with array on each successful load; the long-press handler relies on this
     * adapter wrapping that same array.
     */
    private SecadoDiioCustomCell adapter;
    private JSONArray array;

    /**
     * Ordering labels passed to SecadoDAO.getAllSecado. The index picked in the dialog selects one
     * of them, so 0 means "DIIO" and 1 means "Ingreso".
     */
    private final static String[] items = new String[]{"DIIO", "Ingreso"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Long presses on rows lead to the void-record dialog in onItemLongClick.
            lvHistorial.setOnItemLongClickListener(this);

            // The first load shows today's records ordered by "Ingreso", which is index 1 of
            // items.
            getCandidatos("Hoy", 1);
        }
    }

    private void getCandidatos(final String dateFilter, final int which) {
        new AsyncTask<Void, Void, Void>() {
            boolean success = false;
            String errMsg;
            // Kept apart from the array field until the load succeeds, so a failed reload leaves
            // the current list and adapter as they were.
            JSONArray result;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    result = SecadoDAO.getAllSecado(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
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
                    // Assigned on the UI thread before the adapter is built from it, so the
                    // long-press deletion and the title work on the array being shown.
                    array = result;
                    adapter = new SecadoDiioCustomCell(SecadoDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    setTitle();
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, SecadoDiioHistorial.this);
                }
            }
        }.execute();
    }

    private void setTitle() {
        // Shows the current row count; with 12 records the title reads "Historial (12)". It runs
        // after each successful load and after each deletion.
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    private void ordenarPor(final String dateFilter) {
        // The filter is captured by the listener, and the picked index is passed unchanged to
        // getCandidatos, where it chooses the ordering label.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Only long presses on lvHistorial act, and returning true consumes the event in every
        // case.
        switch (parent.getId()) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el registro seleccionado? Se eliminarán además, los tratamientos asociados a este registro", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The deletion runs only when the dialog reports BUTTON_NEGATIVE; any
                        // other button does nothing.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // getItemAtPosition returns the adapter's JSONObject from array,
                                // so isactive is changed on that element before it is saved.
                                JSONObject json = (JSONObject)parent.getItemAtPosition(position);
                                json.put("isactive", "N");

                                // The record is saved with isactive "N" instead of being removed
                                // from storage.
                                SecadoDAO.putSecado(json, true);

                                // optInt yields 0 when there is no linked treatment, so only a
                                // positive tratamiento_sqlite_id leads to that treatment being
                                // saved with estado "Anulado".
                                if (json.optInt("tratamiento_sqlite_id") > 0) {
                                    JSONObject jsonTratamiento = new JSONObject();
                                    jsonTratamiento.put("estado", "Anulado");
                                    jsonTratamiento.put("tratamiento_sqlite_id", json.optInt("tratamiento_sqlite_id"));

                                    TratamientoDAO.putTratamiento(jsonTratamiento, true);
                                }

                                // JSONArray.remove needs API level 19 or later. Removing from the
                                // shared array and then calling notifyDataSetChanged is what makes
                                // the row disappear from the list.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                setTitle();

                                // The static flag is set only after the record and any linked
                                // treatment have been saved; a JSONException from any put skips
                                // both the list update and the flag.
                                SecadoDiio.actualizarCandidatos = true;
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
            case R.id.action_hoy:
                // Both filter items first ask for an ordering, and the list reloads only after one
                // is picked.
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A what of 102 carries the sync error text in msg.obj, which is passed to SyncManager
            // with this activity; other codes are ignored.
            switch(msg.what) {
                // sync error, message text in msg.obj
                case 102:
                    SyncManager.getInstance().activitySyncError(SecadoDiioHistorial.this, (String)msg.obj);
                    break;
            }
        }
    };

    // 0: connected, 1: data read, 2: connection interrupted, 3: connection failed
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reader states are forwarded to BastonManager with this activity; the read value in
            // msg.obj is only printed.
            switch(msg.what) {
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(SecadoDiioHistorial.this);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(SecadoDiioHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(SecadoDiioHistorial.this);
                    String eid = (String)msg.obj;
                    System.out.println(eid);
                    break;
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(SecadoDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the null registrations in onPause, so the managers hold this activity's
        // handlers only while it is resumed.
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
