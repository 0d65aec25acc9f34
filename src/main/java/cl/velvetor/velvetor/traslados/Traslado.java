/*
 * Shows a three-entry menu for the transfer held in Traslados.jsonTraslado. The entries open the
 * information screen, open the animals screen, or complete the transfer. Completing checks the
 * stored estado and asks for confirmation. It then points each animal registered as "Ingreso" to
 * the destination fundo, saves the transfer and the animals, and sets Traslados.isEditing. While
 * the screen is in front it receives SyncManager and BastonManager messages, because onResume
 * installs its handlers and onPause clears them.
 */
package cl.velvetor.velvetor.traslados;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.GanadoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoDAO;
import cl.velvetor.velvetor.sqlite.TrasladoGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Traslado extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Row labels in display order; onItemClick handles positions 0, 1 and 2 by index, so
     * reordering these means changing that switch too.
     */
    private static final String[] items = new String[] { "Información", "Animales", "Completar" };
    private ListView lvTipo;
    private TextView tvId;
    /**
     * Installed in SyncManager by onResume; only code 102 is acted on, passing the message text to
     * activitySyncError, and every other code is ignored.
     */
    private Handler syncHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {

                // Error de sincronización
                case 102:
                    SyncManager.getInstance().activitySyncError(Traslado.this, (String) msg.obj);
                    break;

                default:
                    break;

            }

        }

    };
    /**
     * Codes 0, 3 and 2 pass connection changes to BastonManager; code 1 carries the read EID as a
     * String in msg.obj, which this screen only prints after notifying the manager.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what) {

                // Conexión exitosa
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Traslado.this);
                    break;

                // Conexión fallida
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Traslado.this);
                    break;

                // Conexión interrumpida
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Traslado.this);
                    break;

                // Lectura de un EID
                case 1:
                    BastonManager.getInstance().activityMessageRead(Traslado.this);

                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

                default:
                    break;

            }

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and list are built only when Login.isInMemory returns true; otherwise no
        // views are set and the view fields stay null.
        if(Login.isInMemory(this)) {

            setContentView(R.layout.activity_traslado);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The up arrow enabled here is handled by onOptionsItemSelected as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();

        }

    }

    private void cargarInterfaz() {

        lvTipo = (ListView) findViewById(R.id.lvTipo);
        lvTipo.setOnItemClickListener(this);

        tvId = (TextView) findViewById(R.id.tvId);

        // optInt yields 0 when traslado_pg_id is absent or not numeric, so such a transfer is
        // titled with its estado text instead; an id of 57 gives "Traslado 57".
        if(Traslados.jsonTraslado.optInt("traslado_pg_id") != 0)
            tvId.setText("Traslado " + Integer.toString(Traslados.jsonTraslado.optInt("traslado_pg_id")));
        else
            tvId.setText("Traslado " + Traslados.jsonTraslado.optString("estado"));

        lvTipo.setAdapter(new TrasladoCustomCell(this, items));

    }

    private void completarTraslado() {

        try {

            // If estado is missing, getString throws; the catch only logs it and the flow still
            // reaches the confirmation prompt.
            if(Traslados.jsonTraslado.getString("estado").equals("Completo")) {
                ShowAlert.showAlert("Información", "El traslado ya se encuentra completo", this);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The completion runs only when the listener receives Dialog.BUTTON_NEGATIVE; any other
        // button closes the prompt without changes.
        ShowAlert.askYesNo("Completar", "¿Está seguro de completar el traslado?", Traslado.this, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which == Dialog.BUTTON_NEGATIVE) {

                    try {

                        // Every value needed is read first, then the state is saved, each
                        // "Ingreso" animal is moved to fundo_destino_pg_id, and finally the DAO
                        // completes the transfer.
                        int trasladoId = Traslados.jsonTraslado.getInt("traslado_sqlite_id");
                        int fundoDestino = Traslados.jsonTraslado.getInt("fundo_destino_pg_id");

                        // Cambiar el fundo del ganado
                        JSONArray animales = TrasladoGanadoDAO.getTrasladoGanado(trasladoId, "Ingreso").getJSONArray("results");
                        // Sized to the "Ingreso" list so index i pairs each registration with its
                        // animal record; with an empty list only the transfer itself is saved and
                        // completed.
                        JSONObject[] ganados = new JSONObject[animales.length()];

                        for(int i = 0; i < animales.length(); i++) {

                            ganados[i] = GanadoDAO.getGanado(animales.getJSONObject(i).getInt("ganado_sqlite_id"));
                            // An animal that cannot be read comes back empty; its missing id stops
                            // the completion here, before anything is written.
                            ganados[i].getInt("ganado_sqlite_id");

                            // Only the in-memory copy changes here; putGanado below stores it
                            // after the transfer has been written.
                            ganados[i].put("fundo_pg_id", fundoDestino);

                        }

                        // estado is set on the shared Traslados.jsonTraslado object, so a later
                        // completion attempt on this transfer is refused by the check above.
                        Traslados.jsonTraslado.put("estado", "Completo");
                        TrasladoDAO.putTraslado(Traslados.jsonTraslado, true);

                        for(JSONObject jsonGanado : ganados)
                            GanadoDAO.putGanado(jsonGanado, true);

                        // Runs last, after the transfer and every collected animal have been
                        // passed to their DAOs.
                        TrasladoDAO.completarTraslado(trasladoId);

                        ShowAlert.showAlert("Información", "Traslado completado", Traslado.this);

                        // With isEditing set, TrasladoDiio hides its add and close buttons the
                        // next time it is created.
                        Traslados.isEditing = true;

                    } catch (JSONException e) {
                        // A JSON failure at any step in the block lands here with a generic error,
                        // and isEditing is left unchanged.
                        e.printStackTrace();
                        ShowAlert.showAlert("Error", "No se pudo completar el traslado", Traslado.this);
                    }

                }

            }

        });


    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only lvTipo is handled; position 2 opens no screen and runs completarTraslado in place.
        switch(parent.getId()) {

            case R.id.lvTipo:

                switch(position) {

                    case 0:
                        startActivity(new Intent(this, TrasladoInformacion.class));
                        break;

                    case 1:
                        startActivity(new Intent(this, TrasladoDiio.class));
                        break;

                    case 2:
                        completarTraslado();
                        break;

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

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Handlers go into the singletons on resume, so messages reach whichever activity is in
        // front; TrasladoDiio swaps them the same way.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing both handlers on pause stops the managers from posting to this activity while
        // it is hidden.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);

    }

}
