/*
 * Lists the adapter's bonded Bluetooth devices and, on a tap, finishes with that device's address
 * and name as the result. The rows and _devices are filled in the same loop, so a list position
 * indexes both.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Device picker for the tiles. It lists the paired Bluetooth devices, name and address; a tap
 * returns the address as "result" and the name as "name". Back leaves RESULT_CANCELED.
 */
public class ConnectActivity extends Activity {

    private final ArrayList<BluetoothDevice> _devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        // Set first, so finishing by any path other than a row tap reports a cancel.
        setResult(RESULT_CANCELED);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Only paired devices appear; nothing here scans, so an unpaired sensor never shows. Each
        // row is the name and the address on two lines.
        for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            _devices.add(device);
            adapter.add(device.getName() + "\n" + device.getAddress());
        }

        ListView list = findViewById(R.id.list_devices);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = _devices.get(position);
                Intent retIntent = new Intent();
                retIntent.putExtra("result", device.getAddress());
                retIntent.putExtra("name", device.getName());
                // This result replaces the RESULT_CANCELED set in onCreate.
                setResult(RESULT_OK, retIntent);
                finish();
            }
        });
    }
}
