/*
 * Runs the sign-in screen. Credentials are checked first against the local SQLite users and, when
 * there is no local match, against the web service in a background task. A successful login passes
 * an organization check and then launch, which on the first run performs a full server download
 * with a progress dialog and then retries the login. After that, launch saves or clears the
 * remembered credentials, starts a periodic SyncService timer once per process and opens
 * Aplicaciones. Static fields share the logged-in user and an in-memory flag with other screens.
 */
package cl.velvetor.velvetor.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cl.velvetor.velvetor.App;
import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.WebServiceException;
import cl.velvetor.velvetor.aplicaciones.Aplicaciones;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.service.ServerSyncService;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.service.SyncService;
import cl.velvetor.velvetor.service.UsuariosService;
import cl.velvetor.velvetor.sqlite.DatabaseManager;
import cl.velvetor.velvetor.sqlite.UsuariosDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.io.IOException;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity implements View.OnClickListener {

    /**
     * Name of the SharedPreferences file that holds the organization, the remember-me credentials
     * and the first-sync flag.
     */
    public static final String organizacion = "cl.velvetor.velvetor";
    /**
     * Set by launch to the user JSON of the latest successful login. The first-sync task reads
     * usuario and clave from here, so launch assigns it before checkIfFirstSync runs.
     */
    public static JSONObject jsonUsuario;

    /**
     * Becomes true once this activity has been created in the current process; isInMemory uses it
     * to decide whether other screens must fall back to the login.
     */
    private static boolean isInMemory = false;

    /**
     * Static, so the periodic sync is scheduled at most once per process, even across repeated
     * logins or new Login instances.
     */
    private static Timer timer;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private AlertDialog.Builder dialogBuilder;
    private AlertDialog alertDialog;
    private ProgressBar pbDownload, pbProcessSync;
    private TextView tvDownload, tvProcessSync, tvDisplayDescargando, tvDisplayProcesando;

    private EditText etUsuario, etClave;
    private Button btnIniciarSesion, btnRegistrarse;
    private CheckBox cbRecordarme;
    private TextView tvRecordarme;

    /**
     * Passed to ServerSyncService together with handlerDownload. what 1 carries an Integer
     * percentage for the processing bar, and the first-sync task itself posts 0 here before each
     * round to reset the bar.
     */
    private Handler handlerProcessSync = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 1:
                    final int percentage = (Integer) msg.obj;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbProcessSync.setProgress(percentage);
                            tvProcessSync.setText(Integer.toString(percentage) + "%");
                        }
                    });
                    break;
            }
        }
    };

    /**
     * what 101 carries an Integer download percentage; values outside 0 to 100 are dropped, so the
     * bar and label never show an out-of-range number.
     */
    private Handler handlerDownload = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 101:
                    final int progress = (Integer) msg.obj;
                    if(progress < 0 || progress > 100) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pbDownload.setProgress(progress);
                            tvDownload.setText(Integer.toString(progress) + "%");
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Registered with SyncManager while resumed; what 102 carries an error message String, which
     * is handed back to SyncManager along with this activity.
     */
    private Handler syncHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 102:
                    SyncManager.getInstance().activitySyncError(Login.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Registered with BastonManager while resumed. Codes 0 to 3 each go to the matching
     * BastonManager callback with this activity, and code 1 also carries a String that is printed.
     */
    private Handler bastonHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Login.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Login.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Login.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Login.this);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must be set before another screen in this process calls isInMemory.
        isInMemory = true;

        // Mode 0 is Context.MODE_PRIVATE. A single editor is kept for the activity's lifetime and
        // committed after each group of puts.
        this.pref = getApplicationContext().getSharedPreferences(organizacion, 0);
        this.editor = this.pref.edit();
        this.cargarInterfaz();
        // Runs after cargarInterfaz because it fills the views that cargarInterfaz looks up.
        this.checkRecordarme();
    }

    private void cargarInterfaz()
    {
        this.etUsuario = (EditText) findViewById(R.id.etUsuario);
        this.etClave = (EditText) findViewById(R.id.etClave);
        this.btnIniciarSesion = (Button) findViewById(R.id.btnIniciarSesion);
        this.btnIniciarSesion.setOnClickListener(this);
        this.btnRegistrarse = (Button) findViewById(R.id.btnRegistrarse);
        this.btnRegistrarse.setOnClickListener(this);
        this.cbRecordarme = (CheckBox) findViewById(R.id.cbRecordarme);
        this.tvRecordarme = (TextView) findViewById(R.id.tvRecordarme);
        this.tvRecordarme.setOnClickListener(this);
    }

    private void checkRecordarme()
    {
        // When remember-me was saved, the stored user name and password prefill the form and the
        // box starts checked; otherwise the fields keep their layout defaults.
        boolean recordarme = this.pref.getBoolean("recordarme", false);
        if(recordarme)
        {
            String usuario = this.pref.getString("usuario", "");
            String clave = this.pref.getString("clave", "");
            this.etUsuario.setText(usuario);
            this.etClave.setText(clave);
            this.cbRecordarme.setChecked(true);
        }
    }

    private void iniciarSesion(final String usuario, final String clave)
    {
        try
        {
            // A usuario_pg_id of 0, which includes a missing field, means no local match, so the
            // web service is asked instead.
            JSONObject json = UsuariosDAO.getUsuarioLogin(usuario, clave);
            if(json.optInt("usuario_pg_id") != 0)
            {
                System.out.println("LOGIN DESDE SQLITE");
                this.setUsuarioAndLaunchApp(json, "SQLite");
                // onClick disabled the button. The local lookup is synchronous, so the button is
                // re-enabled right after the launch attempt, even if a first-sync task has just
                // started.
                this.btnIniciarSesion.setEnabled(true);
            }
            else
            {
                System.out.println("LOGIN DESDE WS");
                // The network call runs off the UI thread. Success, the response and the error
                // text reach onPostExecute through the task's fields.
                new AsyncTask<Void, Void, Void>()
                {
                    private boolean success = false;
                    private String errMsg;
                    private JSONObject response;

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        try
                        {
                            this.response = UsuariosService.getUsuario(usuario, clave);
                            this.success = true;
                        }
                        catch(JSONException | IOException | WebServiceException ex)
                        {
                            this.errMsg = ex.getMessage();
                            ex.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid)
                    {
                        super.onPostExecute(aVoid);
                        // Re-enabled before branching, so the user can retry after a failed remote
                        // login.
                        btnIniciarSesion.setEnabled(true);
                        if(this.success)
                        {
                            setUsuarioAndLaunchApp(this.response, "WS");
                        }
                        else ShowAlert.showAlert("Error", this.errMsg, Login.this);
                    }
                }.execute();
            }
        }
        catch (JSONException e)
        {
            // A JSONException from the local lookup ends the attempt with an alert and an enabled
            // button; the remote path is not tried.
            e.printStackTrace();
            this.btnIniciarSesion.setEnabled(true);
            ShowAlert.showAlert("Error", e.getMessage(), this);
        }
    }

    private void setUsuarioAndLaunchApp(JSONObject json, String login)
    {
        // A null name or an organization id of 0 means no organization has been stored yet.
        String org_name = this.pref.getString("organizacion_name", null);
        int org_id = this.pref.getInt("organizacion_id", 0);
        try
        {
            // On the first login of an install, the user's organization is stored whichever source
            // answered, and later logins are compared against it.
            if(org_name == null || org_id == 0)
            {
                this.editor.putString("organizacion_name", json.getString("name"));
                this.editor.putInt("organizacion_id", json.getInt("organizacion_id"));
                this.editor.commit();
                this.launch(json);
            }
            else
            {
                // A login value other than SQLite or WS does nothing; this activity passes only
                // these two.
                switch(login)
                {
                    case "SQLite":
                        this.launch(json);
                        break;
                    case "WS":
                        // Only web-service logins are checked. For example, a stored id of 5
                        // against a response with organizacion_id 7 is refused, while local logins
                        // launch directly.
                        if(json.getInt("organizacion_id") != org_id)
                        {
                            ShowAlert.showAlert("Error", "Se encontraron conflictos de datos de múltiples empresas\nPara continuar, reinstale la aplicación", this);
                            return;
                        }
                        this.launch(json);
                        break;
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            ShowAlert.showAlert("Error", e.getMessage(), this);
        }
    }

    private void launch(JSONObject json)
    {
        jsonUsuario = json;
        // While the first sync is pending, launch stops here. On success the task calls
        // iniciarSesion again, which comes back through this method with the flag cleared.
        if(this.checkIfFirstSync()) return;
        // The remembered credentials are rewritten only when they differ from what was typed, so
        // an unchanged login commits nothing.
        if(this.cbRecordarme.isChecked())
        {
            String usuario = this.pref.getString("usuario", "");
            String clave = this.pref.getString("clave", "");
            if(!usuario.equals(this.etUsuario.getText().toString()) || !clave.equals(this.etClave.getText().toString()))
            {
                System.out.println("cuenta distinta en recordarme... guardando nueva cuenta...");
                this.editor.putString("usuario", this.etUsuario.getText().toString());
                this.editor.putString("clave", this.etClave.getText().toString());
                this.editor.putBoolean("recordarme", true);
                this.editor.commit();
            }
        }
        else
        {
            // Unchecking the box erases the stored credentials once; if nothing was remembered,
            // nothing is written.
            boolean recordarme = this.pref.getBoolean("recordarme", false);
            if(recordarme)
            {
                System.out.println("limpiando data en recordarme... no volver a recordarme...");
                this.editor.putString("usuario", "");
                this.editor.putString("clave", "");
                this.editor.putBoolean("recordarme", false);
                this.editor.commit();
            }
        }
        // Delay 0 and period 30000 ms run SyncService immediately and then every 30 seconds on the
        // Timer's own thread.
        if(timer == null)
        {
            timer = new Timer();
            timer.schedule(new SyncService(), 0, 30000);
        }
        // Login is not finished here, so it stays beneath Aplicaciones on the back stack.
        startActivity(new Intent(Login.this, Aplicaciones.class));
    }

    private boolean checkIfFirstSync()
    {
        // The flag defaults to true, so a fresh install or cleared data triggers the initial
        // download. The return value tells launch whether it must stop.
        boolean first_sync = this.pref.getBoolean("first_sync_16", true);
        if(first_sync)
        {
            // Initial download from the server; on success the login is retried
            new AsyncTask<Void, String, Void>()
            {
                private boolean success = false;
                private String errMsg;

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // Keeps the screen on and shows a dialog that touch and back cannot dismiss,
                    // so the user waits for the download. onPostExecute undoes both.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    dialogBuilder = new AlertDialog.Builder(Login.this);
                    View dialogView = getLayoutInflater().inflate(R.layout.dialog_first_sync, null);
                    dialogBuilder.setView(dialogView);

                    pbDownload = (ProgressBar) dialogView.findViewById(R.id.pbDownload);
                    pbProcessSync = (ProgressBar) dialogView.findViewById(R.id.pbProcessSync);
                    tvDownload = (TextView) dialogView.findViewById(R.id.tvDownload);
                    tvProcessSync = (TextView) dialogView.findViewById(R.id.tvProcessSync);
                    tvDisplayDescargando = (TextView) dialogView.findViewById(R.id.tvDisplayDescargando);
                    tvDisplayProcesando = (TextView) dialogView.findViewById(R.id.tvDisplayProcesando);

                    alertDialog = dialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // The server reports how many sync rounds are needed, and they run in
                        // order. With n = 3 the labels show 1/3, 2/3 and 3/3 before each round.
                        // With n = 0 no round runs and the sync still counts as successful.
                        int n = ServerSyncService.getEstimatedSyncs(jsonUsuario.getString("usuario"), jsonUsuario.getString("clave"));
                        for(int i = 0; i < n; i++)
                        {
                            this.publishProgress((i+1) + "/" + n);
                            ServerSyncService.processSyncFromServer(jsonUsuario.getString("usuario"), jsonUsuario.getString("clave"), handlerProcessSync, handlerDownload);
                        }
                        this.success = true;
                    }
                    catch (JSONException | IOException | WebServiceException ex)
                    {
                        // Any failure stops the remaining rounds and leaves first_sync_16 set, so
                        // the next login starts the download again from round one.
                        this.errMsg = ex.getMessage();
                        ex.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(String... values)
                {
                    super.onProgressUpdate(values);
                    // Runs on the UI thread before each round: both bars are reset to 0 through
                    // their handlers, and the labels show the round number.
                    handlerProcessSync.obtainMessage(1, 0).sendToTarget();
                    handlerDownload.obtainMessage(101, 0).sendToTarget();
                    tvDisplayDescargando.setText("Descargando " + values[0]);
                    tvDisplayProcesando.setText("Procesando " + values[0]);
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    super.onPostExecute(aVoid);
                    if(this.success)
                    {
                        // The flag is cleared only after every round succeeds. The login is then
                        // run again with the form contents so it reaches the rest of launch.
                        editor.putBoolean("first_sync_16", false);
                        editor.commit();
                        iniciarSesion(etUsuario.getText().toString(), etClave.getText().toString());
                    }
                    else
                    {
                        ShowAlert.showAlert("Error", this.errMsg, Login.this);
                    }
                    // The dialog is dismissed and the screen-on flag cleared in both outcomes.
                    alertDialog.dismiss();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }.execute();
        }
        return first_sync;
    }

    private void showInfo()
    {
        View v = getLayoutInflater().inflate(R.layout.dialog_info, null);
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);

        TextView tvAppVer = (TextView) dialog.findViewById(R.id.tvAppVer);
        TextView tvSqlVer = (TextView) dialog.findViewById(R.id.tvSqlVer);

        // The database is opened only to read its schema version and is closed again straight away
        // through DatabaseManager.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        int ver = db.getVersion();
        DatabaseManager.getInstance().closeDatabase();

        tvAppVer.setText("VelveTor versión " + App.VERSION_NAME);
        tvSqlVer.setText("SQLite versión " + Integer.toString(ver));
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the request code onClick uses to start ValidarRegistrarse; only a RESULT_OK
        // return announces the new account.
        if(resultCode == RESULT_OK && requestCode == 123)
        {
            ShowAlert.showAlert("Información", "La cuenta ha sido creada", this);
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        switch (id)
        {
            case R.id.btnIniciarSesion:
                // An empty user name or password is rejected before the button is disabled, so the
                // button stays usable.
                if(this.etUsuario.getText().toString().equals("") || this.etClave.getText().toString().equals(""))
                {
                    ShowAlert.showAlert("Error", "Ingrese nombre de usuario y contraseña", this);
                    return;
                }
                // Disabled to block a second attempt while one is running; iniciarSesion
                // re-enables it once the attempt ends.
                this.btnIniciarSesion.setEnabled(false);
                this.iniciarSesion(this.etUsuario.getText().toString(), this.etClave.getText().toString());
                break;

            case R.id.btnRegistrarse:
                startActivityForResult(new Intent(Login.this, ValidarRegistrarse.class), 123);
                break;

            case R.id.tvRecordarme:
                // Tapping the label toggles the box as if the box itself were tapped.
                this.cbRecordarme.performClick();
                break;
        }
    }

    /**
     * When the flag is false, Login is relaunched with CLEAR_TOP and the caller is finished; this
     * happens when Login was never created in this process. Callers must be AppCompatActivity
     * instances and should skip their own setup when false is returned.
     */
    public static boolean isInMemory(Context ctx)
    {
        if(!Login.isInMemory)
        {
            Intent intent = new Intent(ctx, Login.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            ctx.startActivity(intent);
            ((AppCompatActivity)ctx).finish();
        }
        return Login.isInMemory;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.info:
                this.showInfo();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both handlers are registered only while this activity is resumed; onPause sets them back
        // to null.
        SyncManager.getInstance().setHandler(this.syncHandler);
        BastonManager.getInstance().setHandler(this.bastonHandler);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
