/*
 * Scans animals into the inventory held in Inventarios.jsonInventario, one at a time, by DIIO. An
 * animal arrives either as an electronic id from the BastonManager handler or as a JSON string
 * returned by the manual DIIO screen. Both go through checkIfExists, then checkReubicacion, then
 * setupLayout, which makes the animal the selected one in jsonGanado and shows its treatment and
 * summary text. The add button stores the selected animal as an inventory row tagged with the
 * current manga number. getCandidatos then recounts the totals, the current manga and the missing
 * animals on a background thread. The close button moves manga one step forward or back and tracks
 * the lock in isMangaCerrada.
 */
package cl.velvetor.velvetor.inventarios;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.desecho.DesechoManager;
import cl.velvetor.velvetor.desecho.DesechoMotivo;
import cl.velvetor.velvetor.desecho.OnCompletionListener;
import cl.velvetor.velvetor.ganado.GanadoObservacion;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoDAO;
import cl.velvetor.velvetor.sqlite.InventarioGanadoPerdidoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InventarioDiio extends AppCompatActivity implements View.OnClickListener {
    private TextView tvDiio, tvInfoTratamiento, tvInfo, tvMangada, tvAnimalesMangada, tvTotalAnimales, tvFaltantes, tvEncontrados;
    private LinearLayout llFaltantes, llEncontrados;
    private FloatingActionButton fabAdd, fabCerrar;
    /**
     * The selected animal, or null when none is selected; null blocks adding a row and editing
     * observations.
     */
    private JSONObject jsonGanado;
    /**
     * The current manga number, written into each new row's mangada; it starts from the largest
     * mangada already stored.
     */
    private int manga;
    /**
     * True right after a manga is closed and before any animal is recorded under the new number;
     * only in that state can the close button step back.
     */
    private boolean isMangaCerrada;

    /**
     * Only message code 102 is handled: it passes the string in msg.obj to SyncManager's error
     * handling for this activity.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(InventarioDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Bound to the main thread's looper, like syncHandler, and given to BastonManager only between
     * onResume and onPause.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(InventarioDiio.this);
                    break;
                // Code 1 carries the read electronic id in msg.obj. For an unknown id,
                // GanadoDAO.getGanadoEid throws NotFoundException, which shows an error alert and
                // leaves the selection unchanged.
                case 1:
                    BastonManager.getInstance().activityMessageRead(InventarioDiio.this);
                    String eid = (String) msg.obj;
                    try {
                        JSONObject jsonGanado = GanadoDAO.getGanadoEid(eid);
                        checkIfExists(jsonGanado);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), InventarioDiio.this);
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(InventarioDiio.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(InventarioDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Login.isInMemory is false the layout is never set and nothing else below runs.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_inventario_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();

            // This runs before manga is loaded; updateManga shows the open lock because
            // isMangaCerrada still has its default value of false.
            updateStatus();
            updateManga();

            // After Inventario completes an inventory, Inventarios.isEditing is true and this
            // screen becomes read-only: animals can no longer be added and mangas can no longer be
            // closed.
            if (Inventarios.isEditing) {
                fabCerrar.setVisibility(View.GONE);
                fabAdd.setVisibility(View.GONE);
            }

            try {
                isMangaCerrada = false;
                // Numbering resumes at the largest mangada stored for this inventory, and a result
                // of 0 is raised to 1. A fresh inventory starts at manga 1, while one whose rows
                // reach mangada 3 continues in 3.
                manga = InventarioGanadoDAO.getMaxMangada(Inventarios.jsonInventario.getInt("inventario_sqlite_id"));
                if (manga == 0) {
                    manga = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Counts are not loaded here; onStart runs after onCreate and calls getCandidatos once
            // manga is set.
            clear();
        }
    }

    private void cargarInterfaz() {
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

        // Tratamientos
        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);
        // The treatment panel starts hidden; checkTratamientos shows it only for an animal with a
        // non-empty tratamiento_info.
        tvInfoTratamiento.setVisibility(View.GONE);

        tvInfo = (TextView) findViewById(R.id.tvInfo);
    }

    private void updateStatus() {
        try {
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

    private void updateManga() {
        if (isMangaCerrada) {
            fabCerrar.setImageResource(R.mipmap.ic_lock_outline_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, android.R.color.holo_red_dark)));
        } else {
            fabCerrar.setImageResource(R.mipmap.ic_lock_open_white_24dp);
            fabCerrar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorPrimary)));
        }
    }

    private void clear() {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Reads the inventory rows and the fundo animals off the main thread, then writes the counters
     * in onPostExecute on the main thread. For example, with 10 rows of which 4 have mangada equal
     * to manga, found and total both show 10 and the manga count shows 4. When isEditing is true,
     * the missing animals are the stored lost records. Otherwise they are every fundo animal whose
     * ganado_sqlite_id has no row, found by a nested scan.
     */
    private void getCandidatos() {
        new AsyncTask<Void, Void, Void>() {
            JSONArray animales;
            JSONArray faltantes = new JSONArray();
            int animalesMangada = 0;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    JSONObject inventarioGanado = InventarioGanadoDAO.getInventarioGanado(Inventarios.jsonInventario.getInt("inventario_sqlite_id"),
                            "Ingreso");
                    animales = inventarioGanado.getJSONArray("results");
                    for (int i = 0; i < animales.length(); i++) {
                        if (animales.getJSONObject(i).getInt("mangada") == manga) {
                            animalesMangada++;
                        }
                    }
                    // After completion, the missing list is the set of lost records Inventario
                    // stored at that time, and it is not recomputed from the fundo.
                    if (Inventarios.isEditing) {
                        JSONObject perdido = InventarioGanadoPerdidoDAO.getInventarioGanadoPerdido(Inventarios.jsonInventario.getInt("inventario_sqlite_id"));
                        faltantes = perdido.getJSONArray("results");
                    } else {
                        boolean exists;
                        JSONObject json = GanadoDAO.getGanadoFundo(Aplicaciones.jsonFundo.getInt("fundo_pg_id"));
                        JSONArray jsonArray = json.getJSONArray("results");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            exists = false;
                            for (int j = 0; j < animales.length(); j++) {
                                if (jsonArray.getJSONObject(i).getInt("ganado_sqlite_id") == animales.getJSONObject(j).getInt("ganado_sqlite_id")) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                faltantes.put(jsonArray.getJSONObject(i));
                            }
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Found and total both show every Ingreso row in the inventory, not just the rows
                // of the current manga.
                tvEncontrados.setText(Integer.toString(animales.length()));
                tvTotalAnimales.setText(Integer.toString(animales.length()));
                tvMangada.setText(Integer.toString(manga));
                tvAnimalesMangada.setText(Integer.toString(animalesMangada));
                tvFaltantes.setText(Integer.toString(faltantes.length()));
            }
        }.execute();
    }

    /**
     * Needs a selected animal. It stores one active row with the current manga, refreshes the
     * counts and clears the selection. Recording into a just-closed manga unlocks it without
     * changing the number: after closing manga 1, manga is 2 and locked, and the first animal
     * saved gets mangada 2 and turns the lock off, so stepping back is no longer offered.
     */
    private void ingresarProcedimiento() {

        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", this);
        } else {

            try {

                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("mangada", manga);

                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                json.put("inventario_sqlite_id", Inventarios.jsonInventario.getInt("inventario_sqlite_id"));

                InventarioGanadoDAO.postInventarioGanado(json, true);

                Toast.makeText(this, "Animal registrado", Toast.LENGTH_LONG).show();

                // getCandidatos only starts its task here, so clear() runs before the new counts
                // arrive.
                getCandidatos();
                clear();

                if (isMangaCerrada) {
                    isMangaCerrada = false;
                    updateManga();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setupResumenGeneral() {
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    /**
     * An empty tratamiento_info hides the panel. A missing key is only logged and leaves the panel
     * as it was.
     */
    private void checkTratamientos(JSONObject jsonGanado) {
        try {
            String tratamiento_info = jsonGanado.getString("tratamiento_info");
            if (!tratamiento_info.equals("")) {
                tvInfoTratamiento.setVisibility(View.VISIBLE);
                tvInfoTratamiento.setText(tratamiento_info);
            } else {
                tvInfoTratamiento.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An animal already in this inventory is refused with an alert and does not replace the
     * current selection.
     */
    private void checkIfExists(JSONObject jsonGanado) {
        try {
            boolean exists = InventarioGanadoDAO.existsGanado(jsonGanado.getInt("ganado_sqlite_id"), Inventarios.jsonInventario.getInt("inventario_sqlite_id"));
            if (!exists) {
                checkReubicacion(jsonGanado);
            } else {
                ShowAlert.showAlert("Error", "Animal ya existe", this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An animal from another fundo is selected only if the move is confirmed. Declining keeps
     * whatever was selected before. A confirmed move rewrites the animal's fundo_pg_id, saves it
     * and recounts, because the fundo's set of animals, and with it the missing count, has
     * changed.
     */
    private void checkReubicacion(final JSONObject jsonGanado) {
        try {
            if (jsonGanado.getInt("fundo_pg_id") != Aplicaciones.jsonFundo.getInt("fundo_pg_id")) {
                ShowAlert.askYesNo("Información", "El DIIO figura en otro predio. Si continúa, " +
                        "se reubicará el animal al predio " + Aplicaciones.jsonFundo.getString("name") + ". ¿Está seguro de continuar?", this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE; the move runs only when
                                // that button is pressed.
                                if (which == -2) {
                                    try {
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
            } else {
                setupLayout(jsonGanado);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is set first because setupResumenGeneral reads this.jsonGanado, not the parameter.
     */
    private void setupLayout(JSONObject jsonGanado) {
        this.jsonGanado = jsonGanado;
        checkTratamientos(jsonGanado);
        setupResumenGeneral();
        updateStatus();
    }

    @Override
    protected void onStart() {
        // This runs on every start, so returning from the history screens or from the manual DIIO
        // screen also refreshes the counts.
        super.onStart();
        getCandidatos();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                // Request code 124 is matched in onActivityResult, which parses the chosen animal
                // from the result.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            case R.id.llFaltantes:
                startActivity(new Intent(this, InventarioDiioFaltantesHistorial.class));
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, InventarioDiioEncontradosHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.fabCerrar:

                // Reopening is allowed only while the lock is on and returns manga to the previous
                // number; closing advances it. For example, manga 2 closes to 3 with the lock on,
                // and reopening before any scan gives 2 again.
                if (isMangaCerrada) {
                    ShowAlert.askYesNo("Abrir Manga", "¿Está seguro que desea retroceder a la manga anterior?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == -2) {
                                isMangaCerrada = false;
                                manga--;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(InventarioDiio.this, "Manga abierta", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    ShowAlert.askYesNo("Cerrar Manga", "¿Está seguro que desea cerrar la manga actual?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == -2) {
                                isMangaCerrada = true;
                                manga++;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(InventarioDiio.this, "Manga cerrada", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.marcarDesecho:
                // jsonGanado may be null here. On completion, the animal is reloaded by the DIIO
                // text in tvDiio, which updateStatus sets to the selected animal's diio.
                DesechoManager.marcarDesmarcarDesecho(this, jsonGanado, new OnCompletionListener() {
                    @Override
                    public void onCompletion() {
                        try {
                            setupLayout(GanadoDAO.getGanadoDiio(tvDiio.getText().toString()));
                        } catch (JSONException | NotFoundException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), InventarioDiio.this);
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case R.id.editarDesecho:
                startActivity(new Intent(this, DesechoMotivo.class));
                break;
            case R.id.editarObservaciones:
                try {
                    // Observations need a selected animal, and its ganado_sqlite_id is passed as
                    // the extra.
                    if (jsonGanado == null) {
                        ShowAlert.showAlert("Error", "Debe ingresar un DIIO", this);
                    } else {
                        intent = new Intent(InventarioDiio.this, GanadoObservacion.class);
                        intent.putExtra("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                        startActivityForResult(intent, GanadoObservacion.REQUEST_CODE);
                    }
                } catch (JSONException e) {
                    ShowAlert.showAlert("Error", e.getMessage(), InventarioDiio.this);
                    e.printStackTrace();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_desecho, menu);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful manual-entry result is parsed. Its "jsonGanado" extra holds the animal
        // as a JSON string, which then takes the same path as a reader scan.
        if (resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                JSONObject jsonGanado = new JSONObject((String) data.getExtras().getSerializable("jsonGanado"));
                checkIfExists(jsonGanado);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == GanadoObservacion.REQUEST_CODE) {
            setupResumenGeneral();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Handlers are set on resume and cleared on pause. The previous activity's onPause runs
        // before this onResume, so its clearing does not remove these handlers.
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
