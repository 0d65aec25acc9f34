/*
 * Shows the revision records that RevisionDAO.getAllRevision returns for the current fundo, given
 * a date filter and a choice from the "Ordenar por" dialog. A long press deactivates the selected
 * record. Loading starts with "Hoy" and items[1]. Each menu date action opens the chooser, and a
 * pick reloads the list. A confirmed delete does the following, in order: it sets isactive to N
 * and writes the record through RevisionDAO, voids a linked treatment when there is one, removes
 * the row from the array the adapter shows, updates the count in the title and raises
 * RevisionDiio.actualizarCandidatos.
 */
package cl.velvetor.velvetor.revisionespp;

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
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.TratamientoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RevisionDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    private ListView lvHistorial;
    /**
     * Labels in the ordering dialog. The picked index comes back as which and is mapped back to
     * the label passed to getAllRevision: 0 gives "DIIO" and 1 gives "Ingreso".
     */
    private static final String[] items = {"DIIO", "Ingreso"};
    /**
     * The same array the adapter reads. onItemLongClick removes from it directly, so the adapter
     * and this field must refer to one array.
     */
    private JSONArray array;
    /**
     * Replaced on each successful load. notifyDataSetChanged after a delete goes through this
     * reference.
     */
    private RevisionDiioCustomCell adapter;
    /**
     * Acts only on code 102, handing msg.obj as a String and this activity to
     * SyncManager.activitySyncError.
     */
    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 102:
                    SyncManager.getInstance().activitySyncError(RevisionDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes 0, 2 and 3 call the matching BastonManager method with this activity. Code 1 calls
     * activityMessageRead and prints msg.obj.
     */
    private final Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(RevisionDiioHistorial.this);
                    break;

                case 1:
                    BastonManager.getInstance().activityMessageRead(RevisionDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(RevisionDiioHistorial.this);
                    break;

                case 3:
                    BastonManager.getInstance().activityConnectionFailed(RevisionDiioHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this check passing, no layout, listener or load is set up.
        if (Login.isInMemory(this)) {

            setContentView(R.layout.activity_historial);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            // Routes long presses on rows to onItemLongClick below.
            lvHistorial.setOnItemLongClickListener(this);

            // Initial load: date filter "Hoy" with index 1, that is items[1] = "Ingreso".
            getCandidatos("Hoy", 1);
        }
    }

    private void getCandidatos(final String dateFilter, final int which) {
        new AsyncTask<Void, Void, Void>() {

            boolean success = false;
            String errMsg;
            JSONArray result;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // items[which] turns the dialog index back into its label before it reaches
                    // the DAO.
                    JSONObject jsonCandidatos = RevisionDAO.getAllRevision(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]);
                    result = jsonCandidatos.getJSONArray("results");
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
                    // array and adapter change only on success, so a failed reload leaves the
                    // previous list and title on screen.
                    array = result;
                    adapter = new RevisionDiioCustomCell(RevisionDiioHistorial.this, array);
                    lvHistorial.setAdapter(adapter);
                    // The title shows the row count; 7 records give "Historial (7)".
                    setTitle();
                } else {
                    ShowAlert.showAlert("Error", "getCandidatos doInBackground(): " + errMsg, RevisionDiioHistorial.this);
                }
            }
        }.execute();
    }

    /**
     * Reads array, so it may run only after a successful load has assigned it.
     */
    private void setTitle() {
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    private void ordenarPor(final String dateFilter) {
        // The index picked in the dialog goes straight to getCandidatos, together with the date
        // filter chosen from the menu.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        // Only lvHistorial is handled, but true is returned in every case, so any long press
        // counts as consumed.
        int vId = parent.getId();
        switch (vId) {
            case R.id.lvHistorial:
                ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el registro seleccionado? Se eliminarán además, los tratamientos asociados a este registro", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Acts only on BUTTON_NEGATIVE; any other answer leaves the record
                        // untouched.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            try {
                                // getItem returns the JSONObject held in array, so setting
                                // isactive to N changes the in-memory record itself. The whole
                                // record is then passed to RevisionDAO.putRevision with true.
                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                json.put("isactive", "N");
                                RevisionDAO.putRevision(json, true);

                                // optInt gives 0 when tratamiento_sqlite_id is absent, so only a
                                // positive id leads to a treatment update. Only estado and the id
                                // are sent; id 5 becomes {estado: "Anulado",
                                // tratamiento_sqlite_id: 5}.
                                if (json.optInt("tratamiento_sqlite_id") > 0) {
                                    JSONObject jsonTratamiento = new JSONObject();
                                    jsonTratamiento.put("estado", "Anulado");
                                    jsonTratamiento.put("tratamiento_sqlite_id", json.optInt("tratamiento_sqlite_id"));

                                    TratamientoDAO.putTratamiento(jsonTratamiento, true);

                                }

                                // Reached only if nothing above threw JSONException. Because array
                                // is the adapter's own array, the list shows one row fewer after
                                // notifyDataSetChanged.
                                array.remove(position);
                                adapter.notifyDataSetChanged();
                                // Updates the title to the new count, for example from "Historial
                                // (7)" to "Historial (6)".
                                setTitle();
                                // A static flag on RevisionDiio, raised only after a deletion
                                // completes here.
                                RevisionDiio.actualizarCandidatos = true;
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

            // Both date actions open the same chooser and differ only in the filter they capture.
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
        // Supplies the items whose ids onOptionsItemSelected checks.
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached on resume so the managers' messages reach this screen while it is in front.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaces both handlers with null, pairing the calls made in onResume.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
