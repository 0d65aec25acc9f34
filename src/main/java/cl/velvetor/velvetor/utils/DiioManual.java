package cl.velvetor.velvetor.utils;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cl.velvetor.velvetor.AlreadyExistsException;
import cl.velvetor.velvetor.NotFoundException;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AreteoDAO;
import cl.velvetor.velvetor.sqlite.GanadoDAO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed DIIO entry. With isAreteo false (request 124) it returns the existing animal as the
 * extra "jsonGanado" (GanadoDAO.getGanadoDiio(diio).toString()); with isAreteo true (request 123)
 * it returns a new tag as the extra "diio", digits only and without leading zeros. Cancel or Up
 * returns RESULT_CANCELED.
 */
public class DiioManual extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set by the caller before starting this screen: true when a new tag is typed.
     */
    public static boolean isAreteo;

    private EditText etDiio;
    private FloatingActionButton fabAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_diio_manual);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(isAreteo ? "Nuevo DIIO" : "Ingresar DIIO");
            cargarInterfaz();
        }
    }

    private void cargarInterfaz() {
        etDiio = (EditText) findViewById(R.id.etDiio);
        fabAdd = (FloatingActionButton) findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(this);
    }

    /**
     * Up to 12 digits once leading zeros are dropped ("000123" gives "123"), because the EID is
     * "152" plus the DIIO padded to 12 digits. Returns null for empty, non-numeric or zero text.
     */
    private String normalizarDiio(String text) {
        String diio = text.trim().replaceFirst("^0+", "");
        if (!diio.matches("\\d{1,12}")) return null;
        return diio;
    }

    private void ingresarDiio() {
        String diio = normalizarDiio(etDiio.getText().toString());
        if (diio == null) {
            ShowAlert.showAlert("Error", "DIIO no válido", this);
            return;
        }
        try {
            if (isAreteo) {
                // The callers check only the inferred EID; the typed DIIO is checked here.
                AreteoDAO.getDiioDiio(diio);
                setResult(RESULT_OK, new Intent().putExtra("diio", diio));
                finish();
            } else {
                // Not filtered by fundo: the callers move animals of another fundo themselves.
                devolverGanado(GanadoDAO.getGanadoDiio(diio));
            }
        } catch (AlreadyExistsException | NotFoundException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
        } catch (JSONException e) {
            ShowAlert.showAlert("Error", e.getMessage(), this);
            e.printStackTrace();
        }
    }

    private void devolverGanado(JSONObject jsonGanado) {
        setResult(RESULT_OK, new Intent().putExtra("jsonGanado", jsonGanado.toString()));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                ingresarDiio();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(DiioManual.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * A wand read while looking for an existing animal (request 124) resolves the animal by its
     * EID and returns it as if it had been typed. For a new tag the read is only beeped.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(DiioManual.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(DiioManual.this);
                    if (!isAreteo) {
                        try {
                            devolverGanado(GanadoDAO.getGanadoEid((String) msg.obj));
                        } catch (NotFoundException | JSONException e) {
                            ShowAlert.showAlert("Error", e.getMessage(), DiioManual.this);
                        }
                    }
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(DiioManual.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(DiioManual.this);
                    break;
            }
        }
    };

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
