/*
 * Main menu activity shown after login. It builds a navigation drawer, a list of applications and
 * a spinner of farms (fundos), with the content depending on the user's role. When an application
 * is tapped and a farm is selected, it launches that application's module and keeps the chosen
 * farm in the public static jsonFundo. While resumed, it registers its own handlers with the
 * SyncManager and BastonManager singletons and polls every 3 seconds for the last server sync date
 * and the pending sync count. onPause undoes both the registration and the polling.
 */
package cl.velvetor.velvetor.aplicaciones;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.administrador.Collares;
import cl.velvetor.velvetor.administrador.Fundos;
import cl.velvetor.velvetor.administrador.Parametros;
import cl.velvetor.velvetor.administrador.Usuarios;
import cl.velvetor.velvetor.areteos.Areteo;
import cl.velvetor.velvetor.bajas.Baja;
import cl.velvetor.velvetor.bastoneo.Bastoneos;
import cl.velvetor.velvetor.bastones.Baston;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.busquedas.Busquedas;
import cl.velvetor.velvetor.consultas.ConsultaDiio;
import cl.velvetor.velvetor.ecografias.EcografiaDiio;
import cl.velvetor.velvetor.estimulaciones.EstimulacionDiio;
import cl.velvetor.velvetor.inseminaciones.InseminacionDiio;
import cl.velvetor.velvetor.inventarios.Inventarios;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.partos.Parto;
import cl.velvetor.velvetor.pesajes.Pesaje;
import cl.velvetor.velvetor.preparto.PrePartoDiio;
import cl.velvetor.velvetor.reproduccion.ReproduccionHelper;
import cl.velvetor.velvetor.revisionespp.RevisionDiio;
import cl.velvetor.velvetor.secados.SecadoDiio;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.AplicacionDAO;
import cl.velvetor.velvetor.sqlite.ClientSyncDAO;
import cl.velvetor.velvetor.sqlite.FechaSincronizacionDAO;
import cl.velvetor.velvetor.sqlite.FundoDAO;
import cl.velvetor.velvetor.traslados.Traslados;
import cl.velvetor.velvetor.tratamientos.Tratamientos;
import cl.velvetor.velvetor.utils.ShowAlert;
import cl.velvetor.velvetor.utils.Utility;
import cl.velvetor.velvetor.ventas.Ventas;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Aplicaciones extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {
    private TextView tvUsuario;
    private TextView tvOrganizacion;
    private TextView tvNombre;
    private TextView tvCorreo;
    private TextView tvRol;
    private TextView tvSyncCounter;

    /**
     * Farm chosen when an application was last launched. It is static, so it is not tied to this
     * instance, and it keeps its previous value if the lookup in onItemClick throws.
     */
    public static JSONObject jsonFundo;

    private ListView lvAplicaciones;

    private Spinner spFundo;

    /**
     * Farms shown in spFundo, with a name-only "Seleccione" placeholder at index 0, so spinner
     * position p always matches index p here.
     */
    private JSONArray fundos;

    private TextView tvFechaServerSync;
    private Handler handlerPendingSync = new Handler();
    /**
     * Refreshes the sync date label and the pending sync counter, then posts itself again 3000 ms
     * later on the same handler. This forms a loop that only stops when onPause removes the
     * callback.
     */
    private Runnable runnablePendingSync = new Runnable() {
        @Override
        public void run() {
            try {
                // A null date shows "No Disponible". A ParseException shows an error text, but the
                // counter below is still updated and the loop still reschedules.
                Date fecha = FechaSincronizacionDAO.getFechaServerSync();
                if(fecha != null) {
                    tvFechaServerSync.setText(Utility.dfDisplayTime.format(fecha));
                }else{
                    tvFechaServerSync.setText("No Disponible");
                }
            } catch (ParseException e) {
                tvFechaServerSync.setText("Error: ParseException");
                e.printStackTrace();
            }
            tvSyncCounter.setText(Integer.toString(ClientSyncDAO.getPendingSyncsCount()));
            handlerPendingSync.postDelayed(this, 3000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set and the interface built only when Login.isInMemory returns true.
        // Otherwise the view fields stay unassigned.
        if(Login.isInMemory(this)){
            setContentView(R.layout.activity_aplicaciones);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            cargarInterfaz();
        }
    }

    /**
     * Wires the toolbar, drawer and header from Login.jsonUsuario and shared preferences, then
     * loads applications and farms by role. It must run after setContentView, because every
     * findViewById here depends on that layout.
     */
    private void cargarInterfaz(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Mode 0 is Context.MODE_PRIVATE. The organization label falls back to an empty string
        // when organizacion_name was never stored.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("cl.velvetor.velvetor",0);

        ReproduccionHelper.setearParametros();

        //cargo los datos del usuario en el header del navigation view
        View header = navigationView.getHeaderView(0);
        tvUsuario = header.findViewById(R.id.tvUsuario);
        tvUsuario.setText(Login.jsonUsuario.optString("usuario"));
        tvOrganizacion = header.findViewById(R.id.tvOrganizacion);
        tvOrganizacion.setText(pref.getString("organizacion_name", ""));
        tvNombre = header.findViewById(R.id.tvNombre);
        tvNombre.setText(Login.jsonUsuario.optString("nombre"));
        tvCorreo = header.findViewById(R.id.tvCorreo);
        tvCorreo.setText(Login.jsonUsuario.optString("correo"));
        tvRol = header.findViewById(R.id.tvRol);
        tvRol.setText(Login.jsonUsuario.optString("rol"));

        tvSyncCounter = findViewById(R.id.tvSyncCounter);

        lvAplicaciones = findViewById(R.id.lvAplicaciones);
        lvAplicaciones.setOnItemClickListener(this);

        spFundo = findViewById(R.id.spFundo);

        tvFechaServerSync = findViewById(R.id.tvFechaServerSync);

        //cargo vista dependiendo si es administrador o no
        //si es administrador puede utilizar todos los fundos y apps, si es usuario sólo apps y fundos asignados
        try {
            JSONArray aplicaciones;
            JSONArray fundos;
            // The role is compared as an exact string. Any other value, including the empty string
            // that optString returns for a missing key, gets the user menu and only the
            // applications and farms returned for usuario_pg_id (optInt gives 0 if that key is
            // absent).
            if (Login.jsonUsuario.optString("rol").equals("Administrador")) {
                navigationView.inflateMenu(R.menu.menu_administrador);
                aplicaciones = AplicacionDAO.getAplicaciones().getJSONArray("results");
                fundos = FundoDAO.getFundos().getJSONArray("results");
            } else {
                navigationView.inflateMenu(R.menu.menu_usuario);
                aplicaciones = AplicacionDAO.getAplicacionUsuario(Login.jsonUsuario.optInt("usuario_pg_id")).getJSONArray("results");
                fundos = FundoDAO.getFundoUsuario(Login.jsonUsuario.optInt("usuario_pg_id")).getJSONArray("results");
            }
            //creo un jsonarray para fundos con el fin de agregar "seleccione"
            this.fundos = new JSONArray();
            // Example: with farms A and B this builds [Seleccione, A, B]. Choosing B puts the
            // spinner at position 2, which reads index 2 in onItemClick.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", "Seleccione");
            this.fundos.put(jsonObject);
            for(int i = 0; i < fundos.length(); ++i){
                this.fundos.put(fundos.getJSONObject(i));
            }

            // The adapter keeps the applications array. onItemClick reads aplicacion_pg_id from
            // the JSONObject that this adapter returns for the tapped row.
            AplicacionesCustomCell adapter0 = new AplicacionesCustomCell(this, aplicaciones);
            lvAplicaciones.setAdapter(adapter0);

            List<String> list = new ArrayList<>();
            for(int i = 0; i < this.fundos.length(); ++i){
                list.add(this.fundos.getJSONObject(i).optString("name"));
            }
            // The labels are added in the same order as this.fundos, which keeps spinner positions
            // aligned with the JSON indices.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, R.layout.adapter_sp_fundo, list);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spFundo.setAdapter(spinnerAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The switch on the parent's id restricts handling to the applications list, the only view
        // registered with this listener.
        int vId = parent.getId();
        switch (vId){
            case R.id.lvAplicaciones:
                // Position 0 is the "Seleccione" placeholder, so no farm is stored and an error
                // alert is shown instead.
                if(spFundo.getSelectedItemPosition() != 0){
                    try {
                        jsonFundo = fundos.getJSONObject(spFundo.getSelectedItemPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Ids 1 to 17 each open one module activity, using the same ids that
                    // AplicacionesCustomCell uses for icons. Any other id, including the 0 that
                    // optInt returns when the key is missing, shows the alert asking for an update
                    // from Play Store.
                    switch (((JSONObject) parent.getItemAtPosition(position)).optInt("aplicacion_pg_id")){
                        case 1:
                            startActivity(new Intent(this, Areteo.class));
                            break;//modulo areteos
                        case 2:
                            startActivity(new Intent(this, Baja.class));
                            break;//modulo bajas
                        case 3:
                            startActivity(new Intent(this, Parto.class));
                            break;//modulo partos
                        case 4:
                            startActivity(new Intent(this, Traslados.class));
                            break;//modulo traslados
                        case 5:
                            startActivity(new Intent(this, Ventas.class));
                            break;//modulo ventas
                        case 6:
                            startActivity(new Intent(this, Inventarios.class));
                            break;//modulo inventarios
                        case 7:
                            startActivity(new Intent(this, Bastoneos.class));
                            break;//modulo bastoneos
                        case 8:
                            startActivity(new Intent(this, Tratamientos.class));
                            break;//modulo tratamientos
                        case 9:
                            startActivity(new Intent(this, Busquedas.class));
                            break;//modulo busqueda
                        case 10:
                            startActivity(new Intent(this, Pesaje.class));
                            break;//modulo pesajes
                        case 11:
                            startActivity(new Intent(this, ConsultaDiio.class));
                            break;//modulo consultas DIIO
                        case 12:
                            startActivity(new Intent(this, EcografiaDiio.class));
                            break;//modulo ecografias DIIO
                        case 13:
                            startActivity(new Intent(this, InseminacionDiio.class));
                            break;//modulo inseminaciones DIIO
                        case 14:
                            startActivity(new Intent(this, SecadoDiio.class));
                            break;//Modulo Secado DIIO
                        case 15:
                            startActivity(new Intent(this, RevisionDiio.class));
                            break;//Modulo Revision PP DIIO
                        case 16:
                            startActivity(new Intent(this, PrePartoDiio.class));
                            break;//Modulo Pre parto DIIO
                        case 17:
                            startActivity(new Intent(this, EstimulacionDiio.class));
                            break;//Modulo Estimulacion DIIO
                        default:
                            ShowAlert.showAlert("Información", "Para hacer uso de la aplicación seleccionada, actualizar VelveTor desde Play Store", this);
                            break;
                    }
                }else{
                    ShowAlert.showAlert("Error", "Debe seleccionar un predio antes de iniciar una aplicación", this);
                }
                break;
        }
    }

    /**
     * Opens the store page only when ClientSyncDAO.getChangeQueue yields change_queue_sqlite_id 0
     * (also the optInt default when absent). A nonzero id is treated as pending sync data and
     * blocks the update with an alert.
     */
    private void checkForUpdates(){
        try {
            if(ClientSyncDAO.getChangeQueue().optInt("change_queue_sqlite_id") == 0) {
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    // The market scheme is tried first. If no activity handles it,
                    // ActivityNotFoundException triggers the https fallback for the same package
                    // name.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }else{
                ShowAlert.showAlert("Error", "Usted tiene datos pendientes de sincronización. Favor intentar actualizar en unos minutos", this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer, and only leaves the activity when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each drawer item starts its screen, except update, which goes through checkForUpdates,
        // and logout, which only finishes this activity. The drawer is closed after any item and
        // the event is always reported as handled.
        if (id == R.id.nav_usuarios) {
            startActivity(new Intent(this, Usuarios.class));
        } else if (id == R.id.nav_collares) {
            startActivity(new Intent(this, Collares.class));
        } else if (id == R.id.nav_params) {
            startActivity(new Intent(this, Parametros.class));
        } else if (id == R.id.nav_fundos) {
            startActivity(new Intent(this, Fundos.class));
        } else if (id == R.id.nav_baston) {
            startActivity(new Intent(this, Baston.class));
        } else if (id == R.id.nav_update) {
            checkForUpdates();
        } else if (id == R.id.nav_logout) {
            finish();
        } else if (id == R.id.nav_aplicaciones) {
            // Fully qualified because this administration screen shares the simple name
            // Aplicaciones with this class.
            startActivity(new Intent(this, cl.velvetor.velvetor.administrador.Aplicaciones.class));
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Receives messages from SyncManager while this activity is resumed. Only code 102, a sync
     * error, is handled: msg.obj is cast to String and passed with this activity to
     * activitySyncError. Other codes are ignored.
     */
    private Handler syncHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 102: // error de sincronización
                    SyncManager.getInstance().activitySyncError(Aplicaciones.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives stick reader events from BastonManager while this activity is resumed. Codes 0 to 3
     * mean connected, reading, interrupted and failed, and each calls the matching manager method
     * with this activity. For a reading, msg.obj is cast to String and printed to standard output.
     */
    private Handler bastonHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 0: // conexión exitosa
                    BastonManager.getInstance().activityConnectionSuccessful(Aplicaciones.this);
                    break;
                case 1: // lectura del bastón
                    BastonManager.getInstance().activityMessageRead(Aplicaciones.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                case 2: // conexión interrumpida
                    BastonManager.getInstance().activityConnectionInterrupted(Aplicaciones.this);
                    break;
                case 3: // conexión fallida
                    BastonManager.getInstance().activityConnectionFailed(Aplicaciones.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity's handlers with both singletons. A delay of 0 refreshes the sync
        // labels immediately and starts the 3-second loop.
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
        handlerPendingSync.postDelayed(runnablePendingSync, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the handlers set in onResume and stops the poll. These two methods must stay
        // paired, or the runnable keeps rescheduling itself after the activity leaves the
        // foreground.
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
        handlerPendingSync.removeCallbacks(runnablePendingSync);
    }
}
