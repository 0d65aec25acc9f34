/*
 * Lets a logged-in user list, add and deactivate collars for each fundo, talking to a web service
 * through FundoService and CollarService. onCreate loads the fundos into the first spinner. Each
 * fundo selection loads that fundo's collars into the second spinner, and the add and delete
 * buttons act on whichever fundo and collar are selected. Every network call runs in an
 * AsyncTask's doInBackground and touches the UI only in onPostExecute. The fundos and collares
 * arrays line up index for index with their spinners. Two Handlers are given to the SyncManager
 * and BastonManager singletons only between onResume and onPause.
 */
package cl.velvetor.velvetor.administrador;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.CollarService;
import cl.velvetor.velvetor.service.FundoService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collares extends AppCompatActivity implements View.OnClickListener{

    private Spinner spFundos;
    private Spinner spCollares;
    private TextView tvAddCollar;
    private TextView tvDeleteCollar;

    /**
     * Holds the "results" array from FundoService. It stays null until the first successful load,
     * which the add button checks.
     */
    private JSONArray fundos;
    /**
     * The collars of the currently loaded fundo, replaced whole on each successful getCollares. It
     * is null until the first load.
     */
    private JSONArray collares;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no login is in memory, the layout is never set and nothing is fetched, yet onResume
        // still registers the handlers.
        if(Login.isInMemory(this)) {

            setContentView(R.layout.activity_collares);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The up arrow this enables is handled in onOptionsItemSelected, which finishes the
            // activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            cargarInterfaz();
            getFundos(Login.jsonUsuario.optString("usuario"), Login.jsonUsuario.optString("clave"));
        }
    }

    private void cargarInterfaz(){
        spFundos = (Spinner) findViewById(R.id.spFundos);
        // Spinner fires onItemSelected for its initial position once an adapter is set. So the
        // first fundo's collars load without a tap, and every later selection reloads the collar
        // list.
        spFundos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Reads the selected position from the spinner instead of the position
                    // argument; both give the same index into fundos.
                    getCollares(Login.jsonUsuario.optString("usuario"),
                            Login.jsonUsuario.optString("clave"),
                            fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spCollares = (Spinner) findViewById(R.id.spCollares);

        tvAddCollar = (TextView) findViewById(R.id.tvAddCollar);
        tvAddCollar.setOnClickListener(this);
        tvDeleteCollar = (TextView) findViewById(R.id.tvDeleteCollar);
        tvDeleteCollar.setOnClickListener(this);
    }

    private void getFundos(final String usuario, final String clave){
        new AsyncTask<Void, Void, Void>(){
            String errMsg;
            boolean success = false;
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // Assigned on the background thread. A failed load leaves the earlier value,
                    // or null, in place.
                    fundos = FundoService.getFundos(usuario, clave).getJSONArray("results");
                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(success){
                    try {
                        List<String> list = new ArrayList<String>();
                        // Names are added in array order, so spinner position i maps to fundos[i].
                        // For example, results [{fundo_id:7,name:"A"},{fundo_id:9,name:"B"}] list
                        // as "A","B", and selecting position 1 uses fundo_id 9.
                        for(int i = 0; i < fundos.length(); i++){
                            list.add(fundos.getJSONObject(i).optString("name"));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Collares.this, android.R.layout.simple_list_item_1, list);
                        // Setting the adapter triggers the selection listener above, which starts
                        // getCollares for the first fundo.
                        spFundos.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    ShowAlert.showAlert("Error", errMsg, Collares.this);
                }
            }
        }.execute();
    }

    private void getCollares(final String usuario, final String clave, final int fundo_id){
        new AsyncTask<Void, Void, Void>(){
            String errMsg;
            // The result is parked in a task field so that collares is only reassigned on the UI
            // thread in onPostExecute.
            JSONArray loaded;
            boolean success = false;
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    // The whole list is replaced in onPostExecute; the delete button reads collares by spinner
                    // position, which matches only once this task's adapter is set.
                    loaded = CollarService.getCollares(usuario, clave, fundo_id).getJSONArray("results");
                    success = true;
                } catch (JSONException | IOException | WebServiceException e) {
                    errMsg = e.getMessage();
                    e.printStackTrace();
                }

                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if(success){
                    try {
                        collares = loaded;
                        List<String> list = new ArrayList<String>();
                        for(int i = 0; i < collares.length(); i++){
                            list.add(collares.getJSONObject(i).optString("name"));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Collares.this, android.R.layout.simple_list_item_1, list);
                        spCollares.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    // On failure collares and the collar spinner keep their previous contents,
                    // which may belong to another fundo.
                    ShowAlert.showAlert("Error", errMsg, Collares.this);
                }
            }
        }.execute();
    }

    /**
     * fundo_id is fixed when the add button is pressed, so the new collar goes to that fundo even
     * if the selection changes while the dialog is open.
     */
    private void postCollar(final String usuario, final String clave, final int fundo_id){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // A new input field is built for each dialog; its text is read only when Ok is pressed.
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(lp);
        alertDialog.setView(input);
        alertDialog.setTitle("Nombre collar");
        // Only the Ok listener starts a request; closing the dialog any other way sends nothing.
        alertDialog.setButton2("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                final String name = input.getText().toString();
                new AsyncTask<Void, Void, Void>(){
                    String errMsg;
                    boolean success = false;
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        try {
                            // Request body example: name "C1" and fundo 9 give
                            // {"name":"C1","fundo_id":9}.
                            JSONObject json = new JSONObject();
                            json.put("name", name);
                            json.put("fundo_id", fundo_id);
                            // The service response is not read; success means only that no
                            // exception was thrown.
                            CollarService.postCollar(usuario, clave, json);
                            success = true;
                        } catch (JSONException | IOException | WebServiceException e) {
                            errMsg = e.getMessage();
                            e.printStackTrace();
                        }

                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if(success){
                            ShowAlert.showAlert("Información", "El collar fue ingresado correctamente", Collares.this);
                            // The reload uses the fundo selected when the creation finishes.
                            try {
                                getCollares(usuario, clave, fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            ShowAlert.showAlert("Error", errMsg, Collares.this);
                        }
                    }
                }.execute();
            }
        });
        // Empty listener: pressing Cancelar just closes the dialog.
        alertDialog.setButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }

    /**
     * Removal is a soft delete: it sends a put that marks the collar inactive rather than a delete
     * request.
     */
    private void deleteCollar(final String usuario, final String clave, final int collar_id){
        ShowAlert.askYesNo("Eliminar", "Está seguro que desea eliminar el collar seleccionado?", Collares.this, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -2 is the value of DialogInterface.BUTTON_NEGATIVE. Which button
                // ShowAlert.askYesNo puts in that slot decides what confirms; any other button
                // closes without a request.
                if(which == -2){
                    new AsyncTask<Void, Void, Void>(){
                        String errMsg;
                        boolean success = false;
                        @Override
                        protected Void doInBackground(Void... arg0) {
                            try {
                                JSONObject json = new JSONObject();
                                // Example body for collar 12: {"isactive":"N","collar_id":12}.
                                json.put("isactive", "N");
                                json.put("collar_id", collar_id);
                                CollarService.putCollar(usuario, clave, json);
                                success = true;
                            } catch (JSONException | IOException | WebServiceException e) {
                                errMsg = e.getMessage();
                                e.printStackTrace();
                            }

                            return null;
                        }
                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            if(success){
                                try {
                                    ShowAlert.showAlert("Información", "El collar fue eliminado correctamente", Collares.this);
                                    // Like the add path, this reload uses the fundo selected
                                    // when the delete finishes.
                                    getCollares(usuario, clave, fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }else {
                                ShowAlert.showAlert("Error", errMsg, Collares.this);
                            }
                        }
                    }.execute();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id){
            case R.id.tvAddCollar:
                try {
                    // Taps before the first fundo load succeeds are ignored.
                    if(fundos != null){
                        postCollar(Login.jsonUsuario.optString("usuario"),
                                Login.jsonUsuario.optString("clave"),
                                fundos.getJSONObject(spFundos.getSelectedItemPosition()).optInt("fundo_id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tvDeleteCollar:
                try{
                    // A null collares is skipped. An empty list gives position -1, whose
                    // JSONException is caught below like the add path's.
                    if(collares != null){
                        deleteCollar(Login.jsonUsuario.optString("usuario"),
                                Login.jsonUsuario.optString("clave"),
                                collares.getJSONObject(spCollares.getSelectedItemPosition()).optInt("collar_id"));
                    }
                }catch(JSONException | NullPointerException e){
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Receives SyncManager messages while this activity is resumed; only code 102 is acted on. It
     * is built without a Looper in a field initializer, so it binds to the main thread's looper.
     */
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 102:
                    // msg.obj must be a String here; any other type throws ClassCastException on
                    // the main thread.
                    SyncManager.getInstance().activitySyncError(Collares.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Maps BastonManager codes 0 to 3 to its activity callbacks; other codes are ignored.
     */
    private Handler bastonHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Collares.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Collares.this);
                    // The read value in msg.obj is cast to String and only printed to standard
                    // output here.
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Collares.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Collares.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on resume makes the singletons deliver their messages to this activity's
        // handlers while it is in the foreground.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Replaced with null on pause, so these handlers are not given messages while the activity
        // is in the background.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }

}
