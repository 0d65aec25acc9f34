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
import cl.velvetor.velvetor.sqlite.AparicionDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;

public class AparicionHistorial extends AppCompatActivity
{
    /**
     * Serves both as the ordering dialog's choices and as the key passed to the DAO; the dialog's
     * index selects the entry, so index 1 is "Ingreso", the key used on first load.
     */
    private static final String[] items = {"DIIO", "Ingreso"};

    private ListView lvHistorial;
    private AparicionCustomCell adapter;
    private JSONArray array;

    private Handler syncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Only code 102 is acted on; other message codes fall through with no effect.
            switch (msg.what)
            {
                // Error de sincronizacion
                case 102:
                    SyncManager.getInstance().activitySyncError(AparicionHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };

    private Handler bastonHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Conectado
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(AparicionHistorial.this);
                    break;
                // Lectura de EID
                case 1:
                    BastonManager.getInstance().activityMessageRead(AparicionHistorial.this);
                    // Here a read EID only goes to standard output; nothing on this screen uses
                    // it.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // Conexion interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(AparicionHistorial.this);
                    break;
                // Conexion fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(AparicionHistorial.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When this check fails, no layout is set and no list is loaded.
        if (Login.isInMemory(this))
        {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            lvHistorial = (ListView) findViewById(R.id.lvHistorial);

            getCandidatos("Hoy", 1);
        }
    }

    /**
     * Replaces array and builds a new adapter on every call, then refreshes the title from the new
     * array. A JSONException, including a missing fundo_pg_id or results key, leaves the previous
     * list and title on screen.
     */
    private void getCandidatos(String dateFilter, int which)
    {
        try
        {
            array = AparicionDAO.getApariciones(Aplicaciones.jsonFundo.getInt("fundo_pg_id"), dateFilter, items[which]).getJSONArray("results");
            adapter = new AparicionCustomCell(this, array);
            lvHistorial.setAdapter(adapter);
            setTitle();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void setTitle()
    {
        // Example: a results array of 7 rows gives the title "Historial (7)".
        setTitle("Historial (" + Integer.toString(array.length()) + ")");
    }

    private void ordenarPor(final String dateFilter)
    {
        // The date filter comes from the menu item and is captured here; the tapped index in the
        // dialog picks the ordering key from items.
        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                getCandidatos(dateFilter, which);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_hoy:
                ordenarPor("Hoy");
                break;
            case R.id.action_todos:
                ordenarPor("Todos");
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled so it is not passed on.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_date_filter, menu);
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
