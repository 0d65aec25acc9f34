/*
 * Lists the saved searches read from BusquedaDAO and lets the user open, cancel or generate them.
 * Tapping a row stores its JSON in the static jsonBusqueda and sets isEditing before opening
 * Busqueda, so later screens read the selection from these statics. A long press marks a search
 * that is not completed as "Anulado" after confirmation. The menu action shows six search types
 * with candidate counts, asks for a name, and sends the request to BusquedaService on a background
 * thread. The list reloads in onStart and after each cancellation, and the handlers are registered
 * in onResume and cleared in onPause.
 */
package cl.velvetor.velvetor.busquedas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.BusquedaService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.BusquedaDAO;
import cl.velvetor.velvetor.sqlite.EcografiaDAO;
import cl.velvetor.velvetor.sqlite.EstimulacionDAO;
import cl.velvetor.velvetor.sqlite.InseminacionDAO;
import cl.velvetor.velvetor.sqlite.PrePartoDAO;
import cl.velvetor.velvetor.sqlite.RevisionDAO;
import cl.velvetor.velvetor.sqlite.SecadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Busquedas extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private ListView lvBusquedas;
    /**
     * Shared with the other search screens. It is set on each tap and read later by those screens,
     * for example for its busqueda_pg_id.
     */
    public static JSONObject jsonBusqueda;
    /**
     * True when the tapped search's estado is "Completo", false for any other estado.
     */
    public static boolean isEditing;

    /**
     * Hands sync errors (what 102, text in msg.obj) to SyncManager for display on this screen;
     * other codes are ignored.
     */
    private Handler syncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(Busquedas.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Forwards BastonManager connection events to the manager with this activity as context. On a
     * read (what 1), the String in msg.obj is only printed.
     */
    private Handler bastonHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Busquedas.this);
                    break;

                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Busquedas.this);
                    break;

                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Busquedas.this);
                    break;

                // data read
                case 1:
                    BastonManager.getInstance().activityMessageRead(Busquedas.this);

                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is created only when Login.isInMemory accepts this context.
        if(Login.isInMemory(this)) {
            setContentView(R.layout.activity_busquedas);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            cargarInterfaz();
        }
    }

    private void cargarInterfaz(){
        this.lvBusquedas = (ListView)findViewById(R.id.lvBusquedas);
        this.lvBusquedas.setOnItemClickListener(this);
        this.lvBusquedas.setOnItemLongClickListener(this);
    }

    /**
     * Builds a new adapter from a fresh BusquedaDAO query instead of updating the existing one, so
     * changes saved since the last load appear. A JSONException leaves the previous adapter in
     * place.
     */
    private void getBusquedas(){
        try{
            JSONArray array = BusquedaDAO.getBusquedas().getJSONArray("results");
            this.lvBusquedas.setAdapter(new BusquedasCustomCell(Busquedas.this,array));
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.lvBusquedas:
                try {
                    // The adapter returns the row's JSONObject from its own array, so this static
                    // points at the same object the list displays.
                    jsonBusqueda = (JSONObject)parent.getItemAtPosition(position);

                    if(jsonBusqueda.getString("estado").equals("Completo"))
                        isEditing = true;
                    else
                        isEditing = false;

                    startActivity(new Intent(this,Busqueda.class));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Returning true consumes the long press, so it does not also count as a tap.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        switch (parent.getId()){
            case R.id.lvBusquedas:
                try {

                    // Completed searches cannot be cancelled. The alert is shown and the break
                    // leaves the switch before the confirmation dialog opens.
                    if(((JSONObject)parent.getItemAtPosition(position)).getString("estado").equals("Completo")){
                        ShowAlert.showAlert("Eliminar","Permiso denegado", Busquedas.this);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ShowAlert.askYesNo("Eliminar","¿Está seguro de eliminar la búsqueda seleccionada?",
                        Busquedas.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only BUTTON_NEGATIVE runs the cancellation; any other button
                                // closes the dialog with no change.
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    try {
                                        JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                        // Cancelling changes the status instead of deleting the
                                        // row. estado becomes "Anulado" on the row's own object,
                                        // and the whole object is saved through putBusqueda with
                                        // the flag true.
                                        json.put("estado","Anulado");

                                        BusquedaDAO.putBusqueda(json,true);

                                        ShowAlert.showAlert("Información", "Búsqueda eliminada", Busquedas.this);

                                        // Reloading replaces the adapter, so the list shows the
                                        // stored state after the save.
                                        getBusquedas();
                                    }catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                break;
        }

        return true;
    }

    /**
     * The service call runs in doInBackground because it can throw IOException or
     * WebServiceException. The user name, password and fundo id are read from the static
     * Login.jsonUsuario and Aplicaciones.jsonFundo at call time. Any failure, including a missing
     * JSON key, leaves success false and puts the exception message in errMsg for the error alert.
     */
    private void generarBusquedaPrenadasEcografia(final String name, final JSONArray tipoBusquedas){

        new AsyncTask<Void, Void, Void>() {
            boolean success = false;
            String errMsg;

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    BusquedaService.generarBusquedas(
                            Login.jsonUsuario.getString("usuario"),
                            Login.jsonUsuario.getString("clave"),
                            Aplicaciones.jsonFundo.getInt("fundo_pg_id"),
                            tipoBusquedas,
                            name);

                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Only the request is confirmed here. The list is not reloaded, and the message
                // asks the user to wait for the sync.
                if(success)
                    ShowAlert.showAlert("Información", "Búsqueda creada. Favor dar un máximo de 60 segundos para que la aplicación sincronice los cambios", Busquedas.this);
                else
                    ShowAlert.showAlert("Error",errMsg,Busquedas.this);

            }
        }.execute();
    }

    /**
     * Uses the older setButton and setButton2 calls, so "Cancelar" is the positive button and "Ok"
     * the negative one. This affects where the buttons appear and which value reaches each
     * listener.
     */
    private void ingresarNombreBusqueda(final JSONArray tipoBusquedas){
        final AlertDialog alertDialog = new AlertDialog.Builder(
                this).create();
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);


        // Setting Dialog Title
        alertDialog.setTitle("Ingrese nombre");

        // Setting Dialog Message
        alertDialog.setMessage("Se generará una búsqueda a partir de los animales seleccionados. Favor ingrese nombre de la búsqueda a crear");

        alertDialog.setButton2("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        String name = input.getText().toString();

                        // Only an empty string is rejected; any other text, even just spaces, is
                        // sent as the name.
                        if(name.equals(""))
                            ShowAlert.showAlert("Error", "Nombre inválido",Busquedas.this);
                        else
                            generarBusquedaPrenadasEcografia(name, tipoBusquedas);

                    }
                });

        alertDialog.setButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Queries the counts synchronously on the main thread before the dialog opens, one query per
     * DAO, each filtered by the current fundo_pg_id. Only the size of each results array is used,
     * in the labels.
     */
    private void displayBusquedas(){
        try {
            final String title = "Generar búsqueda " + Aplicaciones.jsonFundo.getString("name");

            //Cantidades
            final int ecografias = EcografiaDAO.getCandidatosFaltantesPrenados(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
            final int secados = SecadoDAO.getCandidatosFaltantesListas(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
            final int inseminaciones = InseminacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();
            final int revisiones = RevisionDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"),true).getJSONArray("results").length();
            final int prepartos = PrePartoDAO.getCandidatosFaltantes(Aplicaciones.jsonFundo.getInt("fundo_pg_id"),"").getJSONArray("results").length();
            final int estimulaciones = EstimulacionDAO.getCandidatosFaltantesListos(Aplicaciones.jsonFundo.getInt("fundo_pg_id")).getJSONArray("results").length();

            // The order of these labels must match the indices of checked and the type strings
            // added below: index 0 is Ecografía, up to index 5, Estimulación.
            final String[] items = new String[]{
                    "Ecografía (" + ecografias + " animales)",
                    "Secado (" + secados + " animales)",
                    "Inseminación (" + inseminaciones + " animales)",
                    "Revisión post-parto (" + revisiones + " animales)",
                    "Pre-parto (" + prepartos + " animales)",
                    "Estimulación (" + estimulaciones + " animales)"};

            // Holds the selection between clicks: the multi-choice listener writes it and the
            // confirm listener reads it.
            final boolean[] checked = new boolean[]{false,false,false,false,false,false};

            ShowAlert.multipleChoice(title, items, checked, Busquedas.this, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    checked[which] = isChecked;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Builds the types in fixed index order. Example: ticking Secado and Pre-parto
                    // gives ["Secado","Preparto"]. Ticking nothing shows an error and skips the
                    // name dialog.
                    JSONArray tipoBusquedas = new JSONArray();

                    if(checked[0])
                        tipoBusquedas.put("Ecografia");

                    if(checked[1])
                        tipoBusquedas.put("Secado");

                    if(checked[2])
                        tipoBusquedas.put("Inseminacion");

                    if(checked[3])
                        tipoBusquedas.put("Revision");

                    if(checked[4])
                        tipoBusquedas.put("Preparto");

                    if(checked[5])
                        tipoBusquedas.put("Estimulacion");

                    if(tipoBusquedas.length() == 0)
                        ShowAlert.showAlert("Error","Debe seleccionar al menos una búsqueda",Busquedas.this);
                    else
                        ingresarNombreBusqueda(tipoBusquedas);
                }
            });
        } catch (JSONException e) {
            // A JSON error while reading the fundo or any count stops here, so no dialog is shown.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;

        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            // Opens the generation dialog from the menu item inflated in onCreateOptionsMenu.
            case R.id.generarBusqueda:
                displayBusquedas();
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_generar_busqueda, menu);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loading in onStart rather than onCreate refreshes the list each time the screen becomes
        // visible again, for example after returning from Busqueda.
        getBusquedas();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Takes over both managers' callbacks while this screen is in the foreground; onPause sets
        // them back to null.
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
