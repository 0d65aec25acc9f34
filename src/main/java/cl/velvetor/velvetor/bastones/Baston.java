/*
 * Lets the user pick a paired Bluetooth reader to connect and shows the readers currently
 * connected. onCreate builds the screen and runs getVinculados, which stops at the first missing
 * requirement and is run again from the permission or enable-Bluetooth result callback. Both lists
 * share one click listener that branches on the list's view id. Connection and read events reach
 * this screen only while it is resumed: onResume hands its handlers to BastonManager and
 * SyncManager, and onPause clears them.
 */
package cl.velvetor.velvetor.bastones;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;
import cl.velvetor.velvetor.utils.ShowAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the wand (bastón): a tap on a paired Bluetooth device connects to it through
 * BastonManager; a tap on a connected reader disconnects it. The last read EID is shown as a test.
 */
public class Baston extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult recognise the answers
     * to this screen's own requests.
     */
    private static final int REQUEST_ENABLE_BT = 140;
    private static final int REQUEST_PERMISSION_BT = 141;

    private BluetoothAdapter bluetoothAdapter;
    private ListView lvVinculados, lvConectados;
    private TextView tvLectura;
    /**
     * Kept in the same order as the strings shown in lvVinculados, so a tapped position maps
     * directly to its device.
     */
    private List<BluetoothDevice> vinculados = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below runs only when Login.isInMemory returns true; otherwise no layout is
        // set and the view fields stay null.
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_baston);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.title_baston);
            cargarInterfaz();
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            getVinculados();
        }
    }

    private void cargarInterfaz() {
        lvVinculados = (ListView) findViewById(R.id.lvVinculados);
        lvVinculados.setOnItemClickListener(this);
        lvConectados = (ListView) findViewById(R.id.lvConectados);
        lvConectados.setOnItemClickListener(this);
        tvLectura = (TextView) findViewById(R.id.tvLectura);
    }

    /**
     * Lists the paired devices once Bluetooth exists, is allowed (API 31+ asks for
     * BLUETOOTH_CONNECT) and is on. Each missing step is asked for, and its result calls this
     * again.
     */
    private void getVinculados() {
        if (bluetoothAdapter == null) {
            ShowAlert.showAlert("Error", "Este dispositivo no tiene Bluetooth", this);
            return;
        }
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_PERMISSION_BT);
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        // getBondedDevices returns a set; copying it to a list fixes one order that both this
        // field and the labels below share.
        vinculados = new ArrayList<>(bluetoothAdapter.getBondedDevices());
        List<String> list = new ArrayList<>();
        for (BluetoothDevice device : vinculados) {
            list.add(device.getName() + "\n" + device.getAddress());
        }
        lvVinculados.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));
        // The connected list is refreshed only after the paired list has loaded, so both appear
        // together.
        getConectados();
    }

    /**
     * A copy of the live readers; ConnectedThread.toString gives "name\naddress".
     */
    private void getConectados() {
        lvConectados.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<>(BastonManager.getInstance().getConnectedDevices())));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists use this activity as their listener, so the id of the clicked list decides
        // which branch runs.
        switch (parent.getId()) {
            case R.id.lvVinculados:
                BluetoothDevice device = vinculados.get(position);
                // startConnection cancels the reader connected before, if any.
                BastonManager.getInstance().setMacAddress(device.getAddress());
                BastonManager.getInstance().startConnection(false);
                Toast.makeText(this, "Conectando a " + device.getName(), Toast.LENGTH_SHORT).show();
                break;
            case R.id.lvConectados:
                // The cast holds because getConectados builds the adapter from BastonManager's
                // connected-device entries, which are ConnectedThread objects.
                final ConnectedThread connectedThread = (ConnectedThread) parent.getItemAtPosition(position);
                ShowAlert.askYesNo("Desconectar", "¿Desea desconectar el bastón seleccionado?", this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the negative button triggers the disconnect, so in askYesNo that
                        // button is the confirming answer.
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            BastonManager.getInstance().cancelConnectedDevice(connectedThread);
                            // The thread ends a moment after its socket closes; drop it now so the
                            // list does not show it until then.
                            BastonManager.getInstance().getConnectedDevices().remove(connectedThread);
                            getConectados();
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            // A successful enable runs getVinculados again, which now passes the enabled check and
            // loads the lists.
            if (resultCode == RESULT_OK) getVinculados();
            else ShowAlert.showAlert("Error", "Debe activar el Bluetooth para conectar el bastón", this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_BT) {
            // An empty result array, as when the request is interrupted, is handled as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) getVinculados();
            else ShowAlert.showAlert("Error", "Debe permitir el uso de Bluetooth para conectar el bastón", this);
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

    /**
     * Code 102 carries a sync error text in msg.obj, which SyncManager presents on this screen.
     */
    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 102:
                    SyncManager.getInstance().activitySyncError(Baston.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Codes from BastonManager: 0 connected, 1 reading, 2 connection interrupted, 3 connection
     * failed. The connect and interrupt cases rebuild the connected list so it matches the live
     * readers.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(Baston.this);
                    getConectados();
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(Baston.this);
                    // msg.obj is appended as text, so whatever object the reader sends is shown
                    // through its string form.
                    tvLectura.setText("Última lectura: " + msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(Baston.this);
                    getConectados();
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(Baston.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        // Registering here makes this screen the receiver of sync and reader events while it is in
        // front.
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        // Clearing on pause keeps the managers from posting to a screen that is no longer visible.
        BastonManager.getInstance().setHandler(null);
    }
}
