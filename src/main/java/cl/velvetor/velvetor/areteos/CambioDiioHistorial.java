package cl.velvetor.velvetor.areteos;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.CambioDiioDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class CambioDiioHistorial extends AppCompatActivity {

    private ListView lvHistorial;

    private CambioDiioCustomCell adapter;

    /**
     * Labels passed to the DAO as the third filter; the dialog index and the fixed index in
     * onCreate both select from this array, so reordering it changes which label each choice
     * sends.
     */
    private static final String[] items = new String[]{"DIIO Nuevo", "DIIO Anterior", "Ingreso"};

    /**
     * Last query result; setTitle reads its length, so it must be assigned before setTitle runs.
     */
    private JSONArray array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a login in memory the layout is never set and lvHistorial stays null, so none of
        // the setup below may run.
        if (Login.isInMemory(this)){
            setContentView(R.layout.activity_historial);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            // The first load uses today's records with items[2], the "Ingreso" label.
            getCandidatos("Hoy",2);
        }
    }

    /**
     * Fetches the records and replaces the adapter wholesale. If the fundo id is missing or the
     * result lacks "results", the JSONException is only printed, and the previous list and title
     * stay on screen.
     */
    private void getCandidatos(String dateFilter, int which){
        try {
            array =  CambioDiioDAO.getCambiosDiio(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
            adapter = new CambioDiioCustomCell(this, array);
            lvHistorial.setAdapter(adapter);
            setTitle();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setTitle(){
        // For example, three results give the title "Historial (3)".
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    /**
     * The date label is captured from the menu choice; the row chosen in the dialog becomes the
     * items index for the query.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.action_hoy:
                ordenarPor("Hoy");
                handled = true;
                break;
            case R.id.action_todos:
                ordenarPor("Todos");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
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
        // Registering here and clearing in onPause ties message delivery to the foreground period,
        // so a paused activity gets no callbacks from the singletons.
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
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 102 carries the error text in msg.obj; every other code is ignored.
                case 102:
                    SyncManager.getInstance().activitySyncError(CambioDiioHistorial.this, (String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(CambioDiioHistorial.this);
                    break;
                // On this screen a read only acknowledges the reader and prints the received EID;
                // no lookup follows.
                case 1:
                    BastonManager.getInstance().activityMessageRead(CambioDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(CambioDiioHistorial.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(CambioDiioHistorial.this);
                    break;
                default:
                    break;
            }
        }
    };
}
