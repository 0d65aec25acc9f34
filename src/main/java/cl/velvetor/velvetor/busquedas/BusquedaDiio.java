/*
 * Checks a scanned animal against the current search in Busquedas.jsonBusqueda and lets the user
 * record it as found. An animal arrives either as an EID from the reader through bastonHandler or
 * as JSON returned by DiioManual under request code 124, and both paths go to checkIfExists. That
 * method shows a summary, then either reports the animal as already found or hands it to
 * checkGanadoBusqueda, which loads its search row and shows the add button. ingresarProcedimiento
 * saves that row with a timestamp and the next entry number, refreshes the found and missing
 * counts, and clears the screen. The fields jsonGanado and jsonBusquedaGanado carry the lookup
 * result from those checks to the save.
 */
package cl.velvetor.velvetor.busquedas;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BusquedaGanadoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaDiio extends AppCompatActivity implements View.OnClickListener {
    /**
     * Animal currently shown; null means nothing has been scanned since the last clear, and
     * updateStatus then shows the "DIIO:" prompt.
     */
    private JSONObject jsonGanado;
    /**
     * Search row that the add button will save; it is set only by a successful
     * checkGanadoBusqueda, and ingresarProcedimiento refuses to save while it is null.
     */
    private JSONObject jsonBusquedaGanado;

    private TextView tvDiio;
    private LinearLayout llEncontrados,llFaltantes;
    private TextView  tvEncontrados, tvFaltantes,tvInfo,tvInfoTratamiento,tvInfoResumen;

    private FloatingActionButton fabAdd;

    /**
     * dfSQL writes the "updated" timestamp on save and parses it back for an already-found animal;
     * dfDisplay renders that date as day/month/year.
     */
    private static final SimpleDateFormat dfSQL = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    private static final SimpleDateFormat dfDisplay = new SimpleDateFormat( "dd/MM/yyyy" );

    /** Handles messages from the SyncManager. */
    private final Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only code 102, a sync error carrying its text in msg.obj, is handled; any other code
            // is ignored.
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(BusquedaDiio.this, (String) msg.obj);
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
                    BastonManager.getInstance().activityConnectionSuccessful(BusquedaDiio.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(BusquedaDiio.this);
                    // msg.obj holds the EID read by the reader; GanadoDAO.getGanadoEid turns it
                    // into the animal's JSON, and when no animal matches, the NotFoundException
                    // text is shown and the screen is left as it was.
                    String eid = (String) msg.obj;
                    try {
                        checkIfExists(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), BusquedaDiio.this);
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BusquedaDiio.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BusquedaDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout, the views and the initial cleared state are set up only when
        // Login.isInMemory returns true.
        if (Login.isInMemory(this))
        {
            setContentView(R.layout.activity_busqueda_diio);
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // cargarInterfaz must run before clear, because clear writes to the views that it
            // binds.
            cargarInterfaz();
            clear();

            // While the search is being edited, the add button starts hidden, and checkIfExists
            // also rejects every scan.
            if ( Busquedas.isEditing ) fabAdd.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the views. tvDiio, the two counter panels and the add button send their clicks to
     * onClick, and the treatment text starts hidden until checkTratamientos finds something to
     * show.
     */
    private void cargarInterfaz()
    {
        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);

        llFaltantes = (LinearLayout)findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);

        llEncontrados = (LinearLayout)findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        tvFaltantes = (TextView)findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView)findViewById(R.id.tvEncontrados);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);

        tvInfo = (TextView)findViewById(R.id.tvInfo);

        tvInfoTratamiento = (TextView)findViewById(R.id.tvInfoTratamiento);
        tvInfoTratamiento.setVisibility(View.GONE);

        tvInfoResumen = (TextView)findViewById(R.id.tvInfoResumen);
    }

    private void updateStatus()
    {
        try
        {
            // A loaded animal shows its DIIO centred, while an empty selection falls back to the
            // left-aligned prompt.
            if ( jsonGanado != null )
            {
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else
            {
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Drops both shared fields, so pressing add again before a new scan hits the null check in
     * ingresarProcedimiento instead of saving the same row twice.
     */
    private void clear()
    {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        jsonBusquedaGanado = null;
        tvInfo.setText("");
        tvInfoResumen.setVisibility(View.GONE);
        tvInfoTratamiento.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Recounts the found and missing rows of the current search. It passes "Ingreso" as the second
     * argument, which is the same value the history screen can pick from its "Ordenar por" list.
     */
    private void getCandidatos()
    {
        try
        {
            JSONArray array = BusquedaGanadoDAO.getBusquedaGanado(Busquedas.jsonBusqueda.getInt("busqueda_pg_id"), "Ingreso").getJSONArray("results");

            int encontrados=0;
            int faltantes=0;

            for ( int i=0; i<array.length(); i++ )
            {
                // A row counts as found on "Si" and as missing on "No"; any other value counts as
                // neither. For example, rows Si, No, Si and an empty value give 2 found and 1
                // missing.
                if ( array.getJSONObject(i).getString("encontrado").equals("Si")) encontrados++;
                else if ( array.getJSONObject(i).getString("encontrado").equals("No")) faltantes++;
            }

            tvEncontrados.setText(Integer.toString(encontrados));
            tvFaltantes.setText(Integer.toString(faltantes));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the text with ReproduccionHelper. checkIfExists calls this before checking the
     * search, so the summary appears for every accepted scan, including animals that are already
     * found or not in the search.
     */
    private void setupResumenGeneral(JSONObject jsonGanado )
    {
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);

        tvInfoResumen.setText(info);
        tvInfoResumen.setVisibility(View.VISIBLE);
    }

    private void ingresarProcedimiento()
    {
        // A null animal means nothing was scanned yet or the screen was cleared.
        if ( jsonGanado == null )
        {
            ShowAlert.showAlert( "Error", "Debe completar todos los campos", this );
        }
        else if ( jsonBusquedaGanado == null )
        {
            ShowAlert.showAlert( "Error", "not found", this );
        }
        else
        {
            try
            {
                // json is the same object as the field, so these puts change the shared state;
                // clear afterwards drops the reference.
                JSONObject json = jsonBusquedaGanado;

                json.put("updated", dfSQL.format(new Date()));
                json.put("encontrado","Si");
                // Gives the next entry number: when the highest ingreso in this search is 7, this
                // animal gets 8.
                json.put("ingreso",BusquedaGanadoDAO.getMaxIngreso(Busquedas.jsonBusqueda.getInt("busqueda_pg_id"))+1);

                BusquedaGanadoDAO.putBusquedaGanado(json, true);
                Toast.makeText(this, "Animal registrado", Toast.LENGTH_LONG ).show();

                // The counts are refreshed before clear, so the "found" total already includes the
                // row that was just saved.
                getCandidatos();
                clear();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void checkIfExists(JSONObject jsonGanado)
    {
        try
        {
            // A search in editing state is treated as closed, and no lookup happens.
            if ( Busquedas.isEditing )
            {
                ShowAlert.showAlert( "Error", "Esta búsqueda ya se encuentra cerrada", this );
            }
            else
            {
                setupResumenGeneral(jsonGanado);

                // When existsGanado returns false, the animal goes through checkGanadoBusqueda;
                // when it returns true, the stored record is shown as already found.
                boolean exists = BusquedaGanadoDAO.existsGanado( jsonGanado.getInt("ganado_sqlite_id"), Busquedas.jsonBusqueda.getInt("busqueda_pg_id") );

                if ( !exists )
                {
                    checkGanadoBusqueda(jsonGanado);
                }
                else
                {
                    // This local variable hides the field, so this.jsonBusquedaGanado keeps its
                    // previous value here, and the add button is hidden to match.
                    JSONObject jsonBusquedaGanado = BusquedaGanadoDAO.getBusquedaGanado( jsonGanado.getInt("ganado_sqlite_id"), Busquedas.jsonBusqueda.getInt("busqueda_pg_id") );

                    fabAdd.setVisibility(View.GONE);

                    this.jsonGanado = jsonGanado;
                    checkTratamientos(this.jsonGanado);
                    updateStatus();

                    // The stored "updated" value is parsed with the SQL pattern and shown as
                    // dd/MM/yyyy. If parsing fails, the text is not set and tvInfo keeps its
                    // earlier content.
                    tvInfo.setText("Animal ya fue encontrado\nObservación: "+jsonBusquedaGanado.getString("descripcion")+"\nFecha: "+dfDisplay.format(dfSQL.parse((jsonBusquedaGanado.getString("updated")))));
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        } catch (NotFoundException e) {
            ShowAlert.showAlert( "Error", "Error inesperado en BusquedaDiio.checkIfExists()", this );
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the animal's row in the current search. On success it beeps, keeps the row for
     * saving and shows the add button. When the animal has no row, NotFoundException clears the
     * saved row, hides the button and shows the exception text, but the animal itself is still
     * displayed.
     */
    private void checkGanadoBusqueda(JSONObject jsonGanado)
    {
        try
        {
            JSONObject jsonBusquedaGanado = BusquedaGanadoDAO.getBusquedaGanado( jsonGanado.getInt("ganado_sqlite_id"), Busquedas.jsonBusqueda.getInt("busqueda_pg_id") );
            Utility.playFoundBeep(this);

            this.jsonBusquedaGanado = jsonBusquedaGanado;

            fabAdd.setVisibility(View.VISIBLE);

            this.jsonGanado = jsonGanado;
            checkTratamientos(this.jsonGanado);
            updateStatus();

            tvInfo.setText("Animal encontrado!\nObservación: "+this.jsonBusquedaGanado.getString("descripcion"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (NotFoundException e)
        {
            jsonBusquedaGanado = null;
            fabAdd.setVisibility(View.GONE);

            this.jsonGanado = jsonGanado;
            checkTratamientos(this.jsonGanado);

            updateStatus();
            tvInfo.setText(e.getMessage());
        }
    }

    /**
     * Shows the animal's treatment text only when it is non-empty. A missing "tratamiento_info"
     * key throws JSONException, which leaves the view's visibility unchanged.
     */
    private void checkTratamientos(JSONObject jsonGanado)
    {
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");

            if ( !tratamiento_info.equals("") )
            {
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            }
            else
            {
                tvInfoTratamiento.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible again, so the counts reflect rows that were
        // un-marked in the history screens.
        getCandidatos();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.tvDiio:
                // The static flag on DiioManual is set before launch, and 124 is the request code
                // that onActivityResult matches.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(BusquedaDiio.this,DiioManual.class), 124 );
                break;
            case R.id.llFaltantes:
                startActivity( new Intent(BusquedaDiio.this, BusquedaDiioFaltantesHistorial.class ));
                break;
            case R.id.llEncontrados:
                startActivity( new Intent(BusquedaDiio.this, BusquedaDiioEncontradosHistorial.class ));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful DiioManual result is handled. Its "jsonGanado" extra is the animal as
        // a JSON string, which then goes through the same checkIfExists path as a reader scan.
        if ( resultCode == RESULT_OK && requestCode == 124 )
        {
            try
            {
                JSONObject jsonDiio = new JSONObject( (String) data.getExtras().getSerializable("jsonGanado"));
                checkIfExists(jsonDiio);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both handlers are registered only while the activity is in the foreground.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering on pause keeps the managers from delivering reader and sync messages to a
        // screen that is no longer shown.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
