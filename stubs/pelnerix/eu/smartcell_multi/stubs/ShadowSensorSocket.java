// Stand-in: the Bluetooth RFCOMM link to a stand-in sensor, in place of Robolectric's one shared
// socket. connect() reaches the device's StandInSensor (a device with none refuses), the streams
// carry bytes between the app and that sensor, and close() drops the link.
package pelnerix.eu.smartcell_multi.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

@Implements(BluetoothSocket.class)
public class ShadowSensorSocket {

    String address;
    private StandInSensor sensor;
    private final ArrayDeque<Byte> toApp = new ArrayDeque<>();
    private boolean up, down;

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (ShadowSensorSocket.this) {
                while (toApp.isEmpty()) {
                    if (down) throw new IOException("bt socket closed, read return: -1");
                    try {
                        ShadowSensorSocket.this.wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                int n = 0;
                while (n < len && !toApp.isEmpty()) b[off + n++] = toApp.poll();
                return n;
            }
        }

        @Override
        public void close() {
            linkDown();
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            StandInSensor s;
            synchronized (ShadowSensorSocket.this) {
                if (down || !up) throw new IOException("Broken pipe");
                s = sensor;
            }
            s.fromApp(b, off, len);
        }
    };

    @Implementation
    protected void connect() throws IOException {
        // Unlike Android, which tries an actual RFCOMM link over the radio, connect() here
        // succeeds only when a sensor was paired with a type at this address. Otherwise it throws
        // an IOException at once, and the link's bytes only ever pass through memory.
        StandInSensor s = StandInSensor.at(address);
        if (s == null) throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        synchronized (this) {
            if (down) throw new IOException("socket closed");
            sensor = s;
            up = true;
        }
        s.linkUp(this);
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return up && !down;
    }

    @Implementation
    protected void close() {
        linkDown();
    }

    synchronized void toApp(byte[] bytes) {
        if (down) return;
        for (byte b : bytes) toApp.add(b);
        notifyAll();
    }

    /** After this, the app reads what was already sent and then fails, as on a lost link. */
    void linkDown() {
        StandInSensor s;
        synchronized (this) {
            if (down) return;
            down = true;
            notifyAll();
            s = up ? sensor : null;
        }
        if (s != null) s.drop();
    }
}
