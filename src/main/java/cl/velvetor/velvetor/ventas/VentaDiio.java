/*
 * Drives the screen where animals are added to the sale held in Ventas.jsonVenta, one DIIO at a
 * time, grouped into numbered batches ("mangadas"). An animal arrives from the manual-entry
 * activity, from a reader message, or preselected in GanadoManager.jsonGanado. Each arrival goes
 * through checkIfExists, then checkReubicacion, then setupLayout, which stores it in jsonGanado
 * and shares it through GanadoManager. The add button then runs ingresarProcedimiento, which saves
 * an optional weighing and the sale line under the current manga. The lock button moves manga up
 * or down, and getCandidatos refreshes the counters after each change.
 */
package cl.velvetor.velvetor.ventas;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.ganado.GanadoManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentaDiio extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Bound in cargarInterfaz, so every method that touches them needs onCreate to have passed the
     * login check first.
     */
    private TextView tvInfo, tvDiio, tvTotalAnimales, tvMangada, tvAnimalesMangada, tvFaltantes, tvEncontrados, tvInfoTratamiento;
    private LinearLayout llEncontrados, llFaltantes;
    private EditText  etPeso;
    private FloatingActionButton fabAdd, fabCerrar;
    /**
     * firstRun lets onStart read a preselected animal only once. isMangaCerrada is true right
     * after a close, and the next registered animal or a back step clears it.
     */
    private boolean firstRun, isMangaCerrada;
    /**
     * Current batch number, written into every sale line this screen saves.
     */
    private int manga;

    /**
     * Animal currently shown and waiting to be registered. null means none is selected, and
     * ingresarProcedimiento refuses to save.
     */
    private JSONObject jsonGanado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no login is in memory, nothing is inflated or initialised.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_venta_diio);
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            firstRun = true;
            // Views must be bound before updateStatus and updateManga, which write to them.
            cargarInterfaz();
            updateStatus();
            updateManga();
            // In edit mode both buttons are hidden, so no sale lines can be added and no batch can
            // be changed from this screen.
            if (Ventas.isEditing){
                fabCerrar.setVisibility(View.GONE);
                fabAdd.setVisibility(View.GONE);
            }

            try {
                isMangaCerrada = false;
                // Resumes at the highest batch already stored for this sale, so reopening the
                // screen continues that batch. A result of 0 means no lines exist yet, and
                // numbering then starts at 1.
                manga = VentaGanadoDAO.getMaxMangada(Ventas.jsonVenta.getInt("venta_sqlite_id"));
                if (manga == 0){
                    manga = 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            clear();
        }
    }

    private void cargarInterfaz(){
        tvInfo = (TextView) findViewById(R.id.tvInfo);
        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);
        tvDiio.setOnLongClickListener(this);
        tvTotalAnimales = (TextView) findViewById(R.id.tvTotalAnimales);
        tvMangada = (TextView) findViewById(R.id.tvMangada);
        tvAnimalesMangada = (TextView) findViewById(R.id.tvAnimalesMangada);

        llFaltantes = (LinearLayout) findViewById(R.id.llFaltantes);
        llFaltantes.setOnClickListener(this);
        llEncontrados = (LinearLayout) findViewById(R.id.llEncontrados);
        llEncontrados.setOnClickListener(this);

        tvFaltantes = (TextView) findViewById(R.id.tvFaltantes);
        tvEncontrados = (TextView) findViewById(R.id.tvEncontrados);

        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
        fabCerrar = (FloatingActionButton) findViewById(R.id.fabCerrar);
        fabCerrar.setOnClickListener(this);

        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
        etPeso = (EditText) findViewById(R.id.etPeso);

    }

    /**
     * Shows the selected animal's DIIO centred, or the "DIIO:" placeholder left-aligned when none
     * is selected.
     */
    private void updateStatus(){
        try {
            if (jsonGanado != null){
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            else{
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only changes the lock icon and tint to match isMangaCerrada. The batch number itself is
     * changed by the fabCerrar dialogs.
     */
    private void updateManga(){
        if (isMangaCerrada){
            fabCerrar.setImageResource(R.mipmap.ic_lock_outline_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.holo_red_dark)));
        }
        else{
            fabCerrar.setImageResource(R.mipmap.ic_lock_open_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    /**
     * Resets the form after a registration or a long press. The weight and info panels are hidden
     * until another animal is picked.
     */
    private void clear(){
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        etPeso.setText("");
        updateStatus();
    }

    private void setupResumenGeneral(){
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the treatment text only when it is non-empty. A missing "tratamiento_info" key throws,
     * is logged, and leaves the panel as it was.
     */
    private void checkTratamientos(JSONObject jsonGanado){
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals("")){
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            }
            else {
                tvInfoTratamiento.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the animal belongs to another farm than Aplicaciones.jsonFundo, the user must confirm
     * before the animal is shown. If the user does not confirm, jsonGanado stays as before.
     */
    private void checkReubicacion(final JSONObject jsonGanado){
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")){
                ShowAlert.askYesNo("Información",
                        "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " +
                                Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", VentaDiio.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The move runs only when the dialog reports BUTTON_NEGATIVE.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {

                            try {
                                // The new farm id is written into the same object and persisted
                                // through GanadoDAO.putGanado before display, so the stored animal
                                // is already moved when it is registered.
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                GanadoDAO.putGanado(jsonGanado, true);
                                setupLayout(jsonGanado);
                                getCandidatos();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            else  {
                setupLayout(jsonGanado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the animal for this screen and also for GanadoManager, so other screens see the same
     * selection.
     */
    private void setupLayout(JSONObject jsonGanado){

        this.jsonGanado = jsonGanado;
        GanadoManager.jsonGanado = jsonGanado;

        checkTratamientos(jsonGanado);
        setupResumenGeneral();
        updateStatus();

    }

    /**
     * Reloads the "Ingreso"-ordered lines of this sale and counts those in the current batch. For
     * example, with five lines in batches 1,1,2,2,2 and manga = 2, both totals show 5 and the
     * batch count shows 3. It runs on every onStart and after each change to the lines or to
     * manga.
     */
    private void getCandidatos() {
        try {
            JSONArray animales = VentaGanadoDAO.getVentaGanado(Ventas.jsonVenta.getInt("venta_sqlite_id"), "Ingreso").getJSONArray("results");

            int animalesMangada = 0;

            for (int i = 0; i < animales.length(); i++) {
                if (animales.getJSONObject(i).getInt("mangada") == manga) {
                    animalesMangada++;
                }
            }

            tvEncontrados.setText(Integer.toString(animales.length()));
            tvTotalAnimales.setText(Integer.toString(animales.length()));
            tvMangada.setText(Integer.toString(manga));
            tvAnimalesMangada.setText(Integer.toString(animalesMangada));


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Validates and registers the selected animal in the sale.
     */
    private void ingresarProcedimiento(){
        if ( (jsonGanado == null) ) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
        }
        else {
            boolean tienePesaje = false;
            //LOGICA PARA SABER SI HAY O NO PESO
            if (!etPeso.getText().toString().equals("")){
                if (Utility.isNumeric(etPeso.getText().toString()) && Double.parseDouble(etPeso.getText().toString()) > 0){
                    tienePesaje = true;
                }
                else {
                    ShowAlert.showAlert("Error", "Peso no válido (mantener en blanco si no desea ingresar ningún peso).", this);
                    return;
                }
            }

            // Stays 0 when no weight was entered, so the sale line carries 0 as its weighing id.
            long pesaje_sqlite_id = 0;

            try {
                if (tienePesaje){

                    Date now = new Date();
                    JSONObject jsonPesaje = new JSONObject();
                    jsonPesaje.put("isactive", "Y");
                    jsonPesaje.put("created", Utility.dfSQL.format(now));
                    jsonPesaje.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                    jsonPesaje.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                    jsonPesaje.put("peso", Double.parseDouble(etPeso.getText().toString()));
                    jsonPesaje.put("descripcion", "PESAJE DESDE VENTA");

                    // The weighing is stored first so that its returned local id can be linked in
                    // the sale line below.
                    pesaje_sqlite_id = PesajeDAO.postPesaje(jsonPesaje, true);
                }

                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("mangada", manga);
                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                json.put("venta_sqlite_id", Ventas.jsonVenta.getInt("venta_sqlite_id"));
                json.put("pesaje_sqlite_id", pesaje_sqlite_id);

                VentaGanadoDAO.postVentaGanado(json, true);


                Toast.makeText(this, "Animal registrado", Toast.LENGTH_LONG).show();

                // The counters are refreshed before clear() drops jsonGanado.
                getCandidatos();
                clear();



                // The first animal registered after a close goes into the new, already incremented
                // batch, and the lock returns to open. A later back step can then only go forward
                // again by another close. For example, close from 1 gives manga 2, adding an
                // animal stores it in 2, and manga stays 2 with the lock open.
                if (isMangaCerrada) {
                    isMangaCerrada = false;
                    updateManga();
                }

            } catch (JSONException e) {
                ShowAlert.showAlert("Error", e.getMessage(), this);
                e.printStackTrace();

            }
        }
    }

    /**
     * Entry point for any newly picked animal. It blocks duplicates within this sale, then passes
     * the animal on to the farm check and display.
     */
    private void checkIfExists(JSONObject jsonGanado){
        try {
            boolean exists = VentaGanadoDAO.existsGanado(jsonGanado.getInt("ganado_sqlite_id"), Ventas.jsonVenta.getInt("venta_sqlite_id"));

            if (!exists){
                checkReubicacion(jsonGanado);
            }
            else {
                ShowAlert.showAlert("Error", "Animal ya existe", VentaDiio.this);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            // The manual-entry screen returns its pick through onActivityResult with request code
            // 124. isAreteo is cleared first because DiioManual reads that static flag.
            case R.id.tvDiio:
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, VentaDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.fabCerrar:

                // Closing increments manga and marks it closed. Reopening, allowed only while
                // still closed, decrements it back. For example, 3 becomes 4 and closed, then back
                // to 3 and open. Both actions run only on BUTTON_NEGATIVE.
                if (isMangaCerrada){

                    ShowAlert.askYesNo("Abrir Manga", "¿Está seguro que desea retroceder a la manga anterior?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE){
                                isMangaCerrada = false;
                                manga--;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(VentaDiio.this, "Manga abierta", Toast.LENGTH_LONG).show();

                            }
                        }
                    });

                }
                else {

                    ShowAlert.askYesNo("Cerrar Manga", "¿Está seguro que desea cerrar la manga actual?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE){
                                isMangaCerrada = true;
                                manga ++;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(VentaDiio.this, "Manga cerrada", Toast.LENGTH_LONG).show();

                            }
                        }
                    });

                }


                break;
        }

    }

    @Override
    public boolean onLongClick(View v) {

        int id = v.getId();

        switch (id) {

            // A long press on the DIIO drops the selection both here and in GanadoManager, so
            // onStart will not reload it.
            case R.id.tvDiio:
                clear();
                GanadoManager.clear();
                break;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Counters are recomputed on every return to this screen, for example after lines are
        // deleted in VentaDiioHistorial.
        getCandidatos();

        // A preselected animal from GanadoManager is processed only on the first start, not each
        // time the screen becomes visible again.
        if (firstRun){
            firstRun = false;
            if (GanadoManager.jsonGanado != null){
                checkIfExists(GanadoManager.jsonGanado);
            }

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        int id = item.getItemId();


        switch (id){
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 124){
            try {
                // The picked animal arrives as a JSON string in the "jsonGanado" extra and goes
                // through the same duplicate check as reader scans.
                checkIfExists(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Receives sync messages only while this activity is resumed. what 102 carries the error text
     * in msg.obj.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(VentaDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events. what 1 carries the read EID as a String in msg.obj. The EID is looked up
     * locally and run through checkIfExists. An unknown EID raises NotFoundException, whose
     * message is shown to the user.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // message read from the reader
                case 1:
                    BastonManager.getInstance().activityMessageRead(VentaDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        checkIfExists(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(),VentaDiio.this);
                    }
                    break;
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(VentaDiio.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(VentaDiio.this);
                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(VentaDiio.this);
                    break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The singletons hold one handler each, so this screen takes over while in front. onPause
        // sets them back to null so no message reaches a paused activity.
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
