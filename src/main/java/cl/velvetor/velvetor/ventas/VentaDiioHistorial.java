/*
 * Lists the lines already added to the current sale (Ventas.jsonVenta) and lets the user re-sort
 * or deactivate them. Each load calls VentaGanadoDAO.getVentaGanado with the sale id and a value
 * from items, then wraps the "results" array in a new VentaDiioCustomCell. Deleting marks the
 * chosen line inactive through the DAOs and then reloads in "Ingreso" order. The sync and reader
 * handlers are attached only while the screen is resumed.
 */
package cl.velvetor.velvetor.ventas;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.sqlite.PesajeDAO;
import cl.velvetor.velvetor.sqlite.VentaGanadoDAO;
import cl.velvetor.velvetor.utils.ShowAlert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VentaDiioHistorial extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    private final String tag = VentaDiioHistorial.class.getSimpleName();

    /**
     * Sort choices shown in the menu dialog. The chosen string is passed as-is to getVentaGanado,
     * and index 1, "Ingreso", is the default order.
     */
    private static final String items[] = {
            "DIIO",
            "Ingreso"
    };

    private ListView lvHistorial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_historial);
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            lvHistorial = (ListView) findViewById(R.id.lvHistorial);
            lvHistorial.setOnItemLongClickListener(this);

            try {
                JSONArray array = VentaGanadoDAO.getVentaGanado(Ventas.jsonVenta.getInt("venta_sqlite_id"), items[1]).getJSONArray("results");
                lvHistorial.setAdapter(new VentaDiioCustomCell(this, array));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Reloads the list in the order picked by the user. The dialog's "which" index selects the
     * entry in items that is sent to the DAO.
     */
    private void ordenarPor(){

        ShowAlert.selectItem("Ordenar por", items, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONArray array = VentaGanadoDAO.getVentaGanado(Ventas.jsonVenta.getInt("venta_sqlite_id"), items[which]).getJSONArray("results");
                    lvHistorial.setAdapter(new VentaDiioCustomCell(VentaDiioHistorial.this, array));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {
        int vId = parent.getId();
        switch (vId) {

            case R.id.lvHistorial:

                // Lines cannot be removed while the sale is in edit mode, matching VentaDiio
                // hiding its add buttons.
                if (Ventas.isEditing){
                    ShowAlert.showAlert("Eliminar", "Permiso denegado", this);
                }
                else {
                    ShowAlert.askYesNo("Eliminar", "¿Está seguro de eliminar el DIIO seleccionado?", this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion runs only when the dialog reports BUTTON_NEGATIVE.
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                try {
                                    // The row's own JSONObject from the adapter is changed in
                                    // place and saved with isactive "N", so the line is
                                    // deactivated rather than removed.
                                    JSONObject json = (JSONObject) parent.getItemAtPosition(position);
                                    json.put("isactive", "N");

                                    // Only lines with a linked weighing (id greater than 0) also
                                    // deactivate it. That call passes the same sale-line object to
                                    // PesajeDAO.putPesaje. Lines added without a weight carry 0
                                    // and skip this step.
                                    if (json.optInt("pesaje_sqlite_id") > 0) {
                                        Log.d(tag, "ELIMINANDO PESAJE");
                                        PesajeDAO.putPesaje(json, true);
                                    }

                                    VentaGanadoDAO.putVentaGanado(json, true);
                                    // After a delete the list is rebuilt in "Ingreso" order, so
                                    // any sort chosen earlier is lost.
                                    JSONArray array = VentaGanadoDAO.getVentaGanado(Ventas.jsonVenta.getInt("venta_sqlite_id"), items[1]).getJSONArray("results");
                                    lvHistorial.setAdapter(new VentaDiioCustomCell(VentaDiioHistorial.this, array));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                        }
                    });
                }

                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();


        switch (id) {
            case android.R.id.home:
                finish();
                break;

            // The settings item from menu_areteos opens the sort dialog rather than a settings
            // screen.
            case R.id.action_settings:
                ordenarPor();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_areteos, menu);
        return true;
    }

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(VentaDiioHistorial.this, (String) msg.obj);
                    break;
            }
        }
    };


    /**
     * Keeps the reader connection feedback working here. A scanned EID (what 1) is only printed
     * and does not select or add an animal on this screen.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // message read from the reader
                case 1:
                    BastonManager.getInstance().activityMessageRead(VentaDiioHistorial.this);
                    String eid = (String) msg.obj;
                    System.out.println(eid);
                    break;
                // connection successful
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(VentaDiioHistorial.this);
                    break;
                // connection failed
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(VentaDiioHistorial.this);
                    break;
                // connection interrupted
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(VentaDiioHistorial.this);
                    break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Takes over both singleton handlers while in front. onPause clears them so a paused
        // screen gets no messages.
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
