// Stand-in: a Bluetooth load-cell sensor, a device that is not here. It speaks the app's own
// line protocol (shared/PROTOCOL.md, read from the app's code) over the link that
// ShadowSensorSocket gives it, and computes its samples from the load put on it through its
// bridge's fixed characteristic.
package pelnerix.eu.smartcell_multi.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class StandInSensor {

    private static final Map<String, StandInSensor> SENSORS = new ConcurrentHashMap<>();
    private static final Set<BluetoothDevice> BONDED = new LinkedHashSet<>();

    final BluetoothDevice device;
    final String name;
    String type, unit, calUnit, calDate = "2026-01-15", factoryName = "";
    float range, nominal, tareZero = 0f, maxmv = 2.0f, grad = 1.0E-4f, holdZero = 0.5f;
    long rawZero = 1000, rawFull, rawNZero = 1000, rawNFull, raw0mv = 0;
    /** The bridge: its count at zero load and its counts per unit of load, fixed when paired. */
    private final long bridgeZero = 1000;
    private final float bridgeSlope;
    int direction = 1, gain = 128, channels = 1, maxRate = 7, rateCode = 3, offTime = 600000;
    volatile int battery = 2700;
    volatile float load = 0f;
    /** Every line the app wrote to this sensor, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private ShadowSensorSocket link;
    private boolean streaming;
    private final StringBuilder line = new StringBuilder();

    /**
     * A sensor of the given cell type (F, M or P) with its native unit and range; its bridge gives
     * 20000 counts for the range above a zero of 1000, and its calibration says so.
     */
    private StandInSensor(BluetoothDevice device, String name, String type, String unit, float range) {
        this.device = device;
        this.name = name;
        this.type = type;
        this.unit = unit;
        this.calUnit = unit;
        this.range = range;
        this.nominal = range;
        this.rawFull = rawZero + 20000;
        this.rawNFull = rawNZero - 20000;
        this.bridgeSlope = 20000 / range;
    }

    /** Pairs a device; with a type it carries a stand-in sensor, without one it is no sensor. */
    public static BluetoothDevice pair(String name, String address, String type, String unit, float range) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (type != null) SENSORS.put(address, new StandInSensor(device, name, type, unit, range));
        BONDED.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(BONDED));
        return device;
    }

    /** Forgets every paired device and drops every link. */
    public static void reset() {
        dropLinks();
        SENSORS.clear();
        BONDED.clear();
    }

    /** Drops every link, as when the app's process ends. */
    public static void dropLinks() {
        for (StandInSensor s : SENSORS.values()) s.drop();
    }

    public static StandInSensor get(String nameOrAddress) {
        for (StandInSensor s : SENSORS.values())
            if (s.name.equals(nameOrAddress) || s.device.getAddress().equals(nameOrAddress)) return s;
        return null;
    }

    static StandInSensor at(String address) {
        return SENSORS.get(address);
    }

    public void setLoad(float load) {
        this.load = load;
    }

    public void setBattery(int count) {
        battery = count;
    }

    public synchronized boolean isLinked() {
        return link != null;
    }

    public synchronized long rawZero() { return rawZero; }
    public synchronized long rawFull() { return rawFull; }
    public synchronized long rawNFull() { return rawNFull; }
    public synchronized float tareZero() { return tareZero; }
    public synchronized String calUnit() { return calUnit; }

    /**
     * The raw count for the present load, through the bridge alone: the points, nominal and tare
     * that the app writes only tell the app how to read it.
     */
    synchronized int rawCount() {
        long raw = bridgeZero + Math.round(load * bridgeSlope);
        return (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, raw));
    }

    /** The link comes up: the sensor says it is ready, samples and battery follow on a thread. */
    synchronized void linkUp(final ShadowSensorSocket socket) {
        drop();
        link = socket;
        streaming = false;
        send("*");
        acl(BluetoothDevice.ACTION_ACL_CONNECTED);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long next = System.currentTimeMillis(), nextBattery = next;
                while (isLinkedTo(socket)) {
                    long now = System.currentTimeMillis();
                    synchronized (StandInSensor.this) {
                        if (streaming && now >= next) {
                            send(String.format(Locale.US, "#%04X", rawCount() & 0xFFFF));
                            next = now + Math.round(1000 / rate());
                        }
                        if (now >= nextBattery) {
                            send("@|B:" + battery);
                            nextBattery = now + 2000;
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "sensor " + name);
        t.setDaemon(true);
        t.start();
    }

    private synchronized boolean isLinkedTo(ShadowSensorSocket socket) {
        return link == socket;
    }

    /** The link goes down, from either side. */
    synchronized void drop() {
        if (link == null) return;
        ShadowSensorSocket s = link;
        link = null;
        s.linkDown();
        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void acl(String action) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private float rate() {
        return 6.25f * (1 << (rateCode - 1));
    }

    private void send(String msg) {
        if (link != null) link.toApp((msg + "\r\n").getBytes());
    }

    /** Bytes the app wrote, cut into lines at CR or LF. */
    synchronized void fromApp(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            char c = (char) b[i];
            if (c == '\r' || c == '\n') {
                if (line.length() > 0) command(line.toString());
                line.setLength(0);
            } else line.append(c);
        }
    }

    private void command(String msg) {
        received.add(msg);
        String v = msg.length() > 4 ? msg.substring(4) : "";
        try {
            if (msg.equals("@P:!")) {
                streaming = false;
                for (String s : block()) send(s);
            } else if (msg.startsWith("@T:")) {
                streaming = true;
            } else if (msg.equals("@|O")) {
                send("@|O:1");
                drop();
            } else if (msg.startsWith("@|F:")) {
                rateCode = Integer.parseInt(v);
            } else if (msg.startsWith("@|S:")) {
                offTime = Integer.parseInt(v);
            } else if (msg.startsWith("@<E:")) {
                tareZero = Float.parseFloat(v);
            } else if (msg.startsWith("@<C:")) {
                calUnit = v;
            } else if (msg.startsWith("@<N:")) {
                nominal = Float.parseFloat(v);
            } else if (msg.startsWith("@<0:")) {
                rawZero = Long.parseLong(v);
            } else if (msg.startsWith("@<1:")) {
                rawFull = Long.parseLong(v);
            } else if (msg.startsWith("@<2:")) {
                rawNZero = Long.parseLong(v);
            } else if (msg.startsWith("@<3:")) {
                rawNFull = Long.parseLong(v);
            } else if (msg.startsWith("@|X")) {
                factory(msg.substring(3, 5), msg.substring(6));
            }
        } catch (NumberFormatException e) {
            // A value the sensor can't read leaves its setting as it was.
        }
    }

    /** The factory block, "@|X" + channel digit + letter + ":" + value; channel 2 is not kept. */
    private void factory(String key, String v) {
        switch (key) {
            case "0N": factoryName = v; break;
            case "0M": maxRate = Integer.parseInt(v); break;
            case "0C": channels = Integer.parseInt(v); break;
            case "1T": type = v; break;
            case "1R": range = Float.parseFloat(v); break;
            case "1U": unit = v; break;
            case "1C": direction = Integer.parseInt(v); break;
            case "1G": gain = Integer.parseInt(v); break;
            case "1L": holdZero = Float.parseFloat(v); break;
            default: break;
        }
    }

    /** The settings block, answered to "@P:!" and ended by "@!". */
    public synchronized List<String> block() {
        List<String> b = new ArrayList<>();
        b.add("@<Y:" + type);
        b.add("@<U:" + unit);
        b.add("@<M:" + range);
        b.add("@<I:" + direction);
        b.add("@<0:" + rawZero);
        b.add("@<1:" + rawFull);
        b.add("@<2:" + rawNZero);
        b.add("@<3:" + rawNFull);
        b.add("@<4:" + raw0mv);
        b.add("@<5:" + maxmv);
        b.add("@<6:" + grad);
        b.add("@<E:" + tareZero);
        b.add("@<C:" + calUnit);
        b.add("@<N:" + nominal);
        b.add("@<L:" + holdZero);
        b.add("@<V:" + gain);
        b.add("@|D:" + calDate);
        b.add("@|S:" + offTime);
        b.add("@|H:" + channels);
        b.add("@|R:" + maxRate);
        b.add("@|X:1" + ((1 << 24) | (4 << 8) | 2));
        b.add("@|X:2" + "RM-1.2");
        b.add("@|F:" + rateCode);
        b.add("@|B:" + battery);
        b.add("@!");
        return b;
    }
}
