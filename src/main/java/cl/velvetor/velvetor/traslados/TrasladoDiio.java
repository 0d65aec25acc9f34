/*
 * Registers animals into the current transfer by DIIO and groups them into numbered mangadas. A
 * DIIO comes from the reader through BastonManager or as an animal returned by DiioManual. The
 * animal is refused if it is already in the transfer; if it belongs to another fundo, it is moved
 * to the active fundo after confirmation. It is then shown with its summary and treatment info.
 * fabAdd stores a transfer-animal record tagged with the current manga and clears the selection.
 * fabCerrar moves manga up or down by one. getCandidatos recomputes the counters from the stored
 * "Ingreso" registrations.
 */
package cl.velvetor.velvetor.traslados;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrasladoDiio extends AppCompatActivity implements View.OnClickListener {

    private TextView tvDiio, tvInfo, tvTotalAnimales, tvInfoTratamiento, tvMangada,
            tvAnimalesMangada, tvFaltantes, tvEncontrados;
    private LinearLayout llEncontrados, llFaltantes;
    private FloatingActionButton fabAdd, fabCerrar;
    /**
     * The animal currently selected; null means nothing to register, and ingresarProcedimiento
     * refuses to continue in that case.
     */
    private JSONObject jsonGanado;
    /**
     * Mangada number written into each new registration and used to count the current group.
     */
    private int manga;
    /**
     * True after a manga is closed; the next registration resets it without changing manga, so
     * that animal lands in the already incremented number.
     */
    private boolean isMangaCerrada;
    /**
     * Only sync code 102 is handled here; the message text goes to activitySyncError.
     */
    private Handler syncHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {

                // Error de sincronización
                case 102:
                    SyncManager.getInstance().activitySyncError(TrasladoDiio.this, (String) msg.obj);
                    break;

                default:
                    break;

            }

        }

    };
    /**
     * Code 1 carries the EID string, which is looked up with GanadoDAO.getGanadoEid and then sent
     * through checkIfExists; a NotFoundException shows its message as an error.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {

                // Conexión exitosa
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(TrasladoDiio.this);
                    break;

                // Conexión fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(TrasladoDiio.this);
                    break;

                // Conexión interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(TrasladoDiio.this);
                    break;

                // Lectura de un EID
                case 1:
                    BastonManager.getInstance().activityMessageRead(TrasladoDiio.this);

                    String eid = (String) msg.obj;

                    try {

                        checkIfExists(GanadoDAO.getGanadoEid(eid));

                    } catch (JSONException e) { e.printStackTrace(); } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), TrasladoDiio.this);
                    }

                    break;

                default:
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(Login.isInMemory(this)) {

            setContentView(R.layout.activity_traslado_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
            // These run before manga is loaded and while isMangaCerrada still holds its default
            // false, so the close button starts in the open state.
            updateStatus();
            updateManga();

            // When Traslados.isEditing is set, both buttons are hidden, leaving DIIO reading and
            // the history list available.
            if(Traslados.isEditing) {
                fabCerrar.setVisibility(View.GONE);
                fabAdd.setVisibility(View.GONE);
            }

            try {

                isMangaCerrada = false;
                // The value from getMaxMangada becomes the current manga; a result of 0 is
                // replaced by 1, so numbering never starts at 0.
                manga = TrasladoGanadoDAO.getMaxMangada(Traslados.jsonTraslado.getInt("traslado_sqlite_id"));
                if (manga == 0)
                    manga = 1;

            } catch (JSONException e) {
                e.printStackTrace();
            }

            clear();

        }

    }

    private void cargarInterfaz() {

        tvInfo = (TextView) findViewById(R.id.tvInfo);

        tvDiio = (TextView) findViewById(R.id.tvDiio);
        tvDiio.setOnClickListener(this);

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

    }

    private void updateStatus() {

        try {

            // Shows the selected animal's diio centred, or the left-aligned prompt when none is
            // selected.
            if (jsonGanado != null) {
                tvDiio.setText(jsonGanado.getString("diio"));
                tvDiio.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                tvDiio.setText("DIIO:");
                tvDiio.setGravity(Gravity.LEFT);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("deprecation")
    private void updateManga() {

        // Red with a closed lock marks a closed manga; the primary colour with an open lock marks
        // an open one.
        if(isMangaCerrada) {
            fabCerrar.setImageResource(R.mipmap.ic_lock_outline_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.holo_red_dark)));
        }
        else {
            fabCerrar.setImageResource(R.mipmap.ic_lock_open_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        }

    }

    /**
     * Runs on create and after each registration; summary and treatment views stay hidden until
     * the next animal is chosen.
     */
    private void clear() {

        tvDiio.setText("DIIO:");
        jsonGanado = null;

        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);

        updateStatus();

    }

    private void setupResumenGeneral() {

        // Reads the jsonGanado field rather than a parameter, so callers must assign that field
        // first, as checkReubicacion does.
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);

        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);

    }

    private void checkTratamientos(JSONObject jsonGanado) {

        try {

            String tratamiento_info = jsonGanado.getString("tratamiento_info");

            // An empty tratamiento_info hides the view; a missing key throws and leaves the view
            // as it was.
            if (!tratamiento_info.equals("")) {

                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);

            } else
                tvInfoTratamiento.setVisibility(View.GONE);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void checkReubicacion(final JSONObject jsonGanado) {

        try {

            // On a fundo mismatch the animal is selected only after the user confirms, and its new
            // fundo is saved right away, before any registration.
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == Dialog.BUTTON_NEGATIVE) {

                            try {

                                // Uses Dialog.BUTTON_NEGATIVE as the confirmation, as the other
                                // prompts in these screens do.
                                jsonGanado.put("fundo_pg_id", Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                                GanadoDAO.putGanado(jsonGanado, true);

                                // Qualified with TrasladoDiio.this because the final parameter
                                // shadows the field inside this listener.
                                TrasladoDiio.this.jsonGanado = jsonGanado;

                                checkTratamientos(jsonGanado);
                                setupResumenGeneral();
                                updateStatus();
                                getCandidatos();

                            } catch (JSONException e) { e.printStackTrace(); }

                        }

                    }

                });
            } else {

                this.jsonGanado = jsonGanado;

                checkTratamientos(jsonGanado);
                setupResumenGeneral();
                updateStatus();

            }

        } catch (JSONException e) { e.printStackTrace(); }

    }

    private void getCandidatos() {

        try {

            // Only "Ingreso" registrations are counted; with stored mangadas 1, 1, 2 and manga 2,
            // the total is 3 and the mangada count is 1.
            JSONArray animales = TrasladoGanadoDAO.getTrasladoGanado(Traslados.jsonTraslado.getInt("traslado_sqlite_id"), "Ingreso").getJSONArray("results");
            int animalesMangada = 0;

            for(int i = 0; i < animales.length(); i++) {

                if(animales.getJSONObject(i).getInt("mangada") == manga)
                    animalesMangada++;

            }

            // tvEncontrados and tvTotalAnimales both receive the full registration count.
            tvEncontrados.setText(Integer.toString(animales.length()));

            tvTotalAnimales.setText(Integer.toString(animales.length()));
            tvMangada.setText(Integer.toString(manga));
            tvAnimalesMangada.setText(Integer.toString(animalesMangada));

        } catch (JSONException e) { e.printStackTrace(); }

    }

    private void ingresarProcedimiento() {

        if(jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
            return;
        }

        try {

            JSONObject json = new JSONObject();

            json.put("isactive", "Y");
            // The current manga is stamped on the record, so closing a manga beforehand puts this
            // animal in the next group.
            json.put("mangada", manga);
            json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
            json.put("traslado_sqlite_id", Traslados.jsonTraslado.getInt("traslado_sqlite_id"));

            TrasladoGanadoDAO.postTrasladoGanado(json, true);

            Toast.makeText(this, "Animal registrado", Toast.LENGTH_LONG).show();

            // Counts are refreshed before clear; clear then drops the selection, so the animal
            // must be read again, and checkIfExists would then reject it.
            getCandidatos();
            clear();

            // Registering into a closed manga reopens it, which stops the close button from
            // stepping back past a group that now has animals.
            if(isMangaCerrada) {
                isMangaCerrada = false;
                updateManga();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void checkIfExists(final JSONObject jsonGanado) {

        try {

            // Membership is checked before relocation, so an animal already in the transfer is
            // rejected without its fundo being changed.
            boolean exists = TrasladoGanadoDAO.existsGanado(jsonGanado.getInt("ganado_sqlite_id"), Traslados.jsonTraslado.getInt("traslado_sqlite_id"));

            if(!exists)
                checkReubicacion(jsonGanado);
            else
                ShowAlert.showAlert("Error", "Animal ya existe", this);

        } catch (JSONException e) { e.printStackTrace(); }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Recomputes the counters each time the screen becomes visible, including on return from
        // the history screen.
        getCandidatos();

    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.tvDiio:
                // isAreteo is shared static state on DiioManual, so it is reset before every
                // launch from this screen.
                DiioManual.isAreteo = false;
                // Request code 124 is matched in onActivityResult.
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;

            case R.id.llEncontrados:
                startActivity(new Intent(this, TrasladoDiioHistorial.class));
                break;

            case R.id.fabAdd:
                ingresarProcedimiento();
                break;

            case R.id.fabCerrar:

                // The button toggles. If closed, confirming decrements manga and reopens it; if
                // open, confirming increments and closes it. For example, manga 3 open becomes 4
                // closed, then 3 open again.
                if(isMangaCerrada) {

                    ShowAlert.askYesNo("Abrir Manga", "¿Está seguro que desea retroceder a la manga anterior?", TrasladoDiio.this, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(which == Dialog.BUTTON_NEGATIVE) {
                                isMangaCerrada = false;
                                manga--;

                                updateManga();
                                getCandidatos();

                                Toast.makeText(TrasladoDiio.this, "Manga abierta", Toast.LENGTH_LONG).show();
                            }

                        }

                    });
                }
                else {
                    ShowAlert.askYesNo("Cerrar Manga", "¿Está seguro que desea cerrar la manga actual?", TrasladoDiio.this, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(which == Dialog.BUTTON_NEGATIVE) {
                                isMangaCerrada = true;
                                manga++;

                                updateManga();
                                getCandidatos();

                                Toast.makeText(TrasladoDiio.this, "Manga cerrada", Toast.LENGTH_LONG).show();
                            }

                        }

                    });
                }
                break;

            default:
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled entry, is ignored.
        if(resultCode != Activity.RESULT_OK) return;

        switch(requestCode) {

            case 124:

                try {

                    // The animal arrives as a JSON string under the jsonGanado extra and follows
                    // the same checkIfExists path as a reader EID.
                    checkIfExists(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));

                } catch (JSONException e) { e.printStackTrace(); }

                break;

            default:
                break;

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both singletons post to this screen only between onResume and onPause.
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
