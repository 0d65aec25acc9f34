/*
 * Lists the current search's rows that are marked as found, sorted by "DIIO" or "Ingreso" through
 * the options menu. The rows are loaded in an AsyncTask, filtered to encontrado "Si" and handed to
 * BusquedaDiioCustomCell on the UI thread. A long press, when the search is not being edited and
 * the user confirms, marks the row as not found with ingreso 0, saves it and reloads the list.
 * Reader and sync handlers are registered only between onResume and onPause, and a read EID is
 * only printed.
 */
package cl.velvetor.velvetor.busquedas;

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
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaDiioEncontradosHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {
    /**
     * Serves as both the labels of the sort dialog and the sort argument passed to
     * BusquedaGanadoDAO; index 1, "Ingreso", is the default.
     */
    private static final String[] items = {"DIIO", "Ingreso"};
    private ListView lvHistorial;

    /** Handles messages from the SyncManager. */
    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(BusquedaDiioEncontradosHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    /** Handles messages from the background BastonManager. */
    private final Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BusquedaDiioEncontradosHistorial.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(BusquedaDiioEncontradosHistorial.this);
                    String eid = (String) msg.obj;
                    // A read EID is only printed; this screen does no lookup.
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BusquedaDiioEncontradosHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BusquedaDiioEncontradosHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Login.isInMemory(this))
        {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView)findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            // The first load is sorted by "Ingreso".
            getCandidatos(1);
        }
    }

    /**
     * which indexes items: 0 sorts by "DIIO" and 1 by "Ingreso". Every load replaces the whole
     * adapter.
     */
    private void getCandidatos(final int which)
    {
        new AsyncTask<Void, Void, Void>() {
            JSONArray array;
            // Fields of the task: doInBackground fills them and onPostExecute reads them. The
            // initial empty array means a failed query gives an empty list instead of a null
            // adapter array, while a failure partway through the loop keeps the rows collected so
            // far.
            JSONArray encontrados = new JSONArray();

            @Override
            protected Void doInBackground(Void... params)
            {
                try
                {
                    array = BusquedaGanadoDAO.getBusquedaGanado(Busquedas.jsonBusqueda.getInt("busqueda_pg_id"), items[which]).getJSONArray("results");

                    encontrados = new JSONArray()  ;
                    for ( int i=0; i<array.length(); i++ )
                    {
                        // Only rows marked "Si" are kept; "No" and any other value are left out.
                        if ( array.getJSONObject(i).getString("encontrado").equals("Si"))
                        {
                            encontrados.put(array.getJSONObject(i));
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the UI thread, which is where the ListView may be changed.
                lvHistorial.setAdapter( new BusquedaDiioCustomCell(BusquedaDiioEncontradosHistorial.this, encontrados) );
            }
        }.execute();
    }

    private void ordenarPor()
    {
        // The dialog reports the index of the chosen label, which getCandidatos uses directly as
        // its which argument.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCandidatos(which);
            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id)
    {
        switch (parent.getId())
        {
            case R.id.lvHistorial:
                // Removal is denied while the search is being edited.
                if ( Busquedas.isEditing )
                {
                    ShowAlert.showAlert("Eliminar", "Permiso denegado", this);
                }

                else
                {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el DIIO seleccionado?", this,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        // Only the negative button triggers removal; which label
                                        // that button carries is set by ShowAlert.askYesNo.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            try
                                            {
                                                // The adapter returns the JSONObject stored in its
                                                // array, so these puts change the listed row itself
                                                // before it is saved.
                                                JSONObject json = (JSONObject) parent.getItemAtPosition(position);

                                                json.put("encontrado","No");
                                                // Resetting ingreso to 0 drops the row's entry
                                                // number, and the search screen counts it as missing
                                                // again on its next onStart.
                                                json.put("ingreso",0);

                                                BusquedaGanadoDAO.putBusquedaGanado(json, true);
                                                // The reload always sorts by "Ingreso", whatever
                                                // order was chosen before.
                                                getCandidatos(1);
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            break;
                                    }
                                }
                            });
                }
                break;
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
            // The settings entry of menu_areteos opens the sort dialog.
            case R.id.action_settings:
                ordenarPor();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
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
