/*
 * Runs one step of a bastoneo session: an animal is identified, checked against that session and
 * saved under the current manga number, which the user can step forward or back. Animals arrive
 * either as an eid string that bastonHandler receives (looked up with GanadoDAO.getGanadoEid) or
 * as JSON returned by the DiioManual screen, and both paths go through checkIfExists. jsonGanado
 * holds the selected animal until ingresarProcedimiento saves it or clear drops it. manga and
 * isMangaCerrada together drive the lock button and the per-manga count. Every query is keyed by
 * "bastoneo_sqlite_id" from the shared Bastoneos.jsonBastoneos, so that object must be set before
 * this screen opens.
 */
package cl.velvetor.velvetor.bastoneo;

import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BastoneoGanadoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.utils.DiioManual;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BastoneoDiio extends AppCompatActivity implements View.OnClickListener {
    private AutoCompleteTextView actvObservaciones;
    private TextView tvInfo, tvDiio, tvTotalAnimales, tvMangada, tvAnimalesMangada, tvFaltantes, tvEncontrados, tvInfoTratamiento;
    private LinearLayout llFaltantes, llEncontrados;
    private FloatingActionButton fabAdd, fabCerrar;

    /**
     * Animal currently selected; null means nothing is selected, which updateStatus shows as the
     * "DIIO:" prompt and ingresarProcedimiento rejects.
     */
    private JSONObject jsonGanado;
    /**
     * Manga number stamped on every saved row as "mangada"; it starts at the session's highest
     * saved value, or 1 if none are saved.
     */
    private int manga;
    /**
     * True just after the user closes a manga; it is reset when the manga is reopened or when the
     * next animal is saved.
     */
    private boolean isMangaCerrada;

    /**
     * Receives sync messages only while this activity is in the foreground (see onResume/onPause);
     * only what == 102 is handled, with msg.obj as a String message.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(BastoneoDiio.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives baston events; what 0, 2 and 3 report connection state, and what 1 carries the read
     * eid in msg.obj.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(BastoneoDiio.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(BastoneoDiio.this);
                    String eid = ((String) msg.obj);
                    try {
                        // A NotFoundException from the lookup is shown to the user; a found animal
                        // still has to pass the duplicate check in checkIfExists.
                        checkIfExists(GanadoDAO.getGanadoEid(eid));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (NotFoundException e) {
                        ShowAlert.showAlert("Error", e.getMessage(), BastoneoDiio.this);
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(BastoneoDiio.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(BastoneoDiio.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is built only when Login.isInMemory passes; otherwise no view or state is set
        // up.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_bastoneo_diio);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
            // These run while isMangaCerrada still has its default false, so the lock button
            // starts in the open state.
            updateStatus();
            updateManga();
            clear();

            try {
                isMangaCerrada = false;
                // Example: if rows with mangada 1 to 3 exist, manga resumes at 3; with no rows
                // getMaxMangada gives 0 and manga becomes 1. This runs before onStart, so
                // getCandidatos sees the real value.
                manga = BastoneoGanadoDAO.getMaxMangada(Bastoneos.jsonBastoneos.getInt("bastoneo_sqlite_id"));
                if (manga == 0) {
                    manga = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
        actvObservaciones = (AutoCompleteTextView) findViewById(R.id.etObservaciones);
        // With a threshold of 1, suggestions filter after one typed character, and the touch
        // listener opens the full list even before any typing.
        actvObservaciones.setThreshold(1);
        actvObservaciones.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                actvObservaciones.showDropDown();
                // Returning false lets the normal touch handling (focus, cursor) still run.
                return false;
            }
        });
        tvInfoTratamiento = (TextView) findViewById(R.id.tvInfoTratamiento);

        setSuggestionList();
    }

    /**
     * Suggestions come from the observations already saved in this session; ingresarProcedimiento
     * calls this again after each save so a new observation appears.
     */
    private void setSuggestionList() {
        actvObservaciones.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, BastoneoGanadoDAO.getSuggestionList(Bastoneos.jsonBastoneos.optInt("bastoneo_sqlite_id"))));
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

    /**
     * Resets the selection and form after a save; updateStatus then restores the "DIIO:" prompt,
     * left-aligned.
     */
    private void clear() {
        tvDiio.setText("DIIO:");
        jsonGanado = null;
        actvObservaciones.setText("");
        tvInfoTratamiento.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        updateStatus();
    }

    /**
     * Loads this session's saved rows through the DAO and counts those whose mangada equals the
     * current manga. Example: 5 rows, two with mangada 2 while manga is 2, gives totals of 5 and a
     * manga count of 2.
     */
    private void getCandidatos() {
        try {
            JSONArray animales = BastoneoGanadoDAO.getBastoneoGanado(Bastoneos.jsonBastoneos.getInt("bastoneo_sqlite_id"), "Ingreso").getJSONArray("results");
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
     * Builds an active ("isactive" "Y") row linking the selected animal to the session under the
     * current manga, with the observation text as "descripcion".
     */
    private void ingresarProcedimiento() {
        if (jsonGanado == null) {
            ShowAlert.showAlert("Error", "Debe completar todos los campos", BastoneoDiio.this);
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("isactive", "Y");
                json.put("mangada", manga);
                json.put("ganado_sqlite_id", jsonGanado.getInt("ganado_sqlite_id"));
                json.put("bastoneo_sqlite_id", Bastoneos.jsonBastoneos.getInt("bastoneo_sqlite_id"));
                json.put("descripcion", actvObservaciones.getText().toString());

                BastoneoGanadoDAO.postBastoneoGanado(json, true);
                Toast.makeText(this, "Animal registrado", Toast.LENGTH_LONG).show();
                // Refresh order: counts first, then suggestions, then the form is cleared, so the
                // count already includes the new row.
                getCandidatos();
                setSuggestionList();
                clear();
                // Saving after closing a manga keeps the incremented number but unlocks the
                // button, so the next press closes this manga again instead of offering to go
                // back.
                if (isMangaCerrada) {
                    isMangaCerrada = false;
                    updateManga();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both entry paths end here; an animal already saved in this session is rejected with an
     * alert, and the current selection stays unchanged.
     */
    private void checkIfExists(JSONObject jsonGanado) {
        try {
            boolean exists = BastoneoGanadoDAO.existsGanado(jsonGanado.getInt("ganado_sqlite_id"), Bastoneos.jsonBastoneos.getInt("bastoneo_sqlite_id"));
            if (!exists) {
                // The field is set before the helpers run, because setupResumenGeneral and
                // updateStatus read this.jsonGanado.
                this.jsonGanado = jsonGanado;
                checkTratamientos(this.jsonGanado);
                setupResumenGeneral();
                updateStatus();
            } else {
                ShowAlert.showAlert("Error", "Animal ya existe", BastoneoDiio.this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupResumenGeneral() {
        String info = ReproduccionHelper.getResumenGeneral(jsonGanado, this);
        tvInfo.setText(info);
        tvInfo.setVisibility(View.VISIBLE);
    }

    private void checkTratamientos(JSONObject jsonGanado) {
        try {
            // An empty "tratamiento_info" hides the treatment panel; a missing key throws and
            // leaves the panel unchanged.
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
     * Runs on every return to the screen, including after the history screen, so counts reflect
     * deletions made there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getCandidatos();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDiio:
                // Request code 124 must match the check in onActivityResult.
                DiioManual.isAreteo = false;
                startActivityForResult(new Intent(this, DiioManual.class), 124);
                break;
            case R.id.llEncontrados:
                startActivity(new Intent(this, BastoneoDiioHistorial.class));
                break;
            case R.id.fabAdd:
                ingresarProcedimiento();
                break;
            case R.id.fabCerrar:
                // When closed, the button offers a single step back: manga is decremented and
                // unlocked. Example: manga 2 closed becomes 3 and locked; reopening returns it to
                // 2.
                if (isMangaCerrada) {
                    ShowAlert.askYesNo("Abrir Manga", "¿Está seguro que desea retroceder a la manga anterior?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The change is applied only when the dialog reports BUTTON_NEGATIVE,
                            // which is the button ShowAlert.askYesNo sends for this choice.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                isMangaCerrada = false;
                                manga--;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(BastoneoDiio.this, "Manga abierta", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    ShowAlert.askYesNo("Cerrar Manga", "¿Está seguro que desea cerrar la manga actual?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing moves manga forward by one before any animal is saved under
                            // it, so the manga count shows 0 until the next save.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                isMangaCerrada = true;
                                manga++;
                                updateManga();
                                getCandidatos();
                                Toast.makeText(BastoneoDiio.this, "Manga cerrada", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                break;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 124) {
            try {
                // DiioManual returns the animal as a JSON string in the "jsonGanado" extra, which
                // is parsed and sent through the same duplicate check as a baston read.
                checkIfExists(new JSONObject((String) data.getExtras().getSerializable("jsonGanado")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both managers are singletons holding one handler each; setting them here and clearing
        // them in onPause sends baston and sync events only to the visible activity.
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
