// Stand-in: gives each paired device its own RFCOMM socket (Robolectric hands one shared socket to
// every device), so that each stand-in sensor has a link of its own.
package pelnerix.eu.smartcell_multi.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSensorDevice extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice real;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowSensorSocket) Shadow.extract(socket)).address = real.getAddress();
        return socket;
    }
}
