/*
 * Reads newline-terminated text from one Bluetooth socket on its own thread and hands each line to
 * a queue and an Android Handler. The constructor takes the socket streams and registers the
 * instance in MainActivity.Instance.ctTh3. run() then starts a one-second "$" keep-alive Timer,
 * sends the start command picked by stp, and collects bytes until CR or LF. Lines are dropped
 * until the device sends a lone "*", which calls onStreamReady3; after that, lines go to
 * MainActivity.q3 and mmHandler1 under getStreamLock3(). cancel() stops the Timer and closes the
 * streams and socket, which ends the read loop, while passForward and passBack swap the receiving
 * handler.
 */
package pelnerix.eu.smartcell_multi;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

class ConnectedThread3 extends Thread {
    private BluetoothSocket mmSocket = null;
    private InputStream     mmInStream = null;
    private OutputStream    mmOutStream = null;
    /**
     * Receives the parsed lines; after construction it is changed only by passForward and
     * passBack, under getStreamLock3().
     */
    private Handler         mmHandler1 = null;
    /**
     * Kept so that passBack can restore it.
     */
    private Handler         mmHandler0 = null;

    /**
     * Static, so every ConnectedThread3 instance shares this line buffer and its index mIndex.
     */
    private static byte[]   mCollectBuff = new byte[1024];
    private static int      mIndex = 0;
    /**
     * Gates write(). It is set true as run() starts and false when run() ends or cancel() runs.
     */
    private boolean         bEnabled = false;

    private int             mmStp = 0;
    /**
     * Becomes true once the device sends a line that is exactly "*"; before that, every other line
     * is discarded.
     */
    private boolean         mEnabled=false;
    private Timer           mTimer = null;

    ConnectedThread3(BluetoothSocket socket, Handler defaultHandler, Handler handler, int stp) {
        mmStp = stp;
        bEnabled = false;
        mEnabled = false;
        mmSocket = socket;
        mmHandler0 = defaultHandler;
        // With no forwarding handler given, lines go to the main handler defaultHandler.
        if( null != handler )
            mmHandler1 = handler;
        else mmHandler1 = defaultHandler;
        // While the streams are being taken, ctTh3 is null; it points to this instance only after
        // they are stored.
        if (MainActivity.Instance != null)
            MainActivity.Instance.ctTh3 = null;
        // COM
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex = 0;
        try {
            // If a getter throws, the error is only logged, and each stream not yet obtained stays
            // null.
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q3.clear();
        } catch (IOException e) {
            Log.d("ConnectedThread3", "ctor: " + e.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if (MainActivity.Instance != null)
            MainActivity.Instance.ctTh3 = this;
    }

    public void run() {
        byte[] buffer = new byte[1024];
        // cancel() clears mmInStream; the copy read here is closed by it and ends the loop.
        InputStream inStream = mmInStream;
        int bytes;
        // A line keeps at most 1023 bytes; further bytes before the line end are dropped.
        int BUFFMAX = 1024 - 1;
        // Control bytes below 32 are not stored. Java bytes are signed, so bytes 128 to 255 read
        // as negative and are dropped too; only 32 to 127 are kept.
        int BUFFNONASC = 32;
        // go
        String readMessage;
        // Must be set before the Timer starts, or write() would drop the keep-alives.
        bEnabled = true;
        // purge queue after re-connect
        try {
            mIndex = 0;
            MainActivity.q3.clear();
        }
        catch (Exception ex)
        { Log.d("ConnectedThread3", "run#1: " + ex.getMessage() );}
        // keep-alive every second
        try {
            // The task runs on the Timer's own thread. It sends "$\r\n" at once and then every
            // 1000 ms, always through write(), so it stops sending when bEnabled turns false.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        write("$\r\n".getBytes());
                    } catch (Exception ex) {
                        Log.d("ConnectedThread3", "Timer: " + ex.getMessage());
                    }
                }
            }, 0, 1000);
        }
        catch (Exception ex)
        { Log.d("ConnectedThread3", "run#2: " + ex.getMessage() );}
        // P or T
        sensorStartStop(mmStp);

        // The loop ends only when read throws IOException, as when cancel() closes the stream or
        // the link drops.
        boolean connected = true;
        while (connected) {
            try {
                bytes = inStream.read(buffer);
                if (bytes > 0) {    // got something
                    for (int i = 0; i < bytes; i++) {
                        byte cx = buffer[i];
                        switch (cx) {
                            case 10:
                            case 13:
                                // CR and LF both end a line, and an empty line is skipped. So
                                // "*\r\n" yields one line: at CR the count is 1 and "*" is built,
                                // and at LF the count is 0.
                                int count = mIndex;
                                mIndex = 0;
                                if (count > 0) {
                                    readMessage = new String(mCollectBuff, 0, count);
                                    if( mEnabled ) {
                                        try {
                                            // Once streaming is on, one-character lines, including
                                            // a repeated "*", are not forwarded.
                                            if( 1 < readMessage.length() ) {
                                                // The lock keeps passForward or passBack from
                                                // swapping mmHandler1 between queuing the line and
                                                // posting it.
                                                synchronized (MainActivity.getStreamLock3()) {
                                                    MainActivity.q3.add(readMessage);
                                                    // Posted with what 3, arg1 1, arg2 -1, and the line
                                                    // as obj.
                                                    mmHandler1.obtainMessage(3, 1, -1, readMessage).sendToTarget();
                                                }
                                            }
                                        }
                                        catch (Exception ex)
                                        { Log.d("ConnectedThread3", "run#3: " + ex.getMessage() );}
                                    }
                                    else if( readMessage.equals("*") ) {
                                        mEnabled=true;
                                        // Called on this reading thread, not on the UI thread.
                                        MainActivity.Instance.onStreamReady3();
                                    }
                                }
                                break;
                            case 0:
                                break;
                            default:    // save incoming string
                                if ((mIndex < BUFFMAX) && (BUFFNONASC <= cx)) {
                                    mCollectBuff[mIndex] = cx;
                                    mIndex++;
                                }
                                break;
                        }
                    }
                }
            } catch (IOException ex) {       // no connection
                bEnabled = false;
                connected = false;
                Log.d("ConnectedThread3", "run#4: " + ex.getMessage() );
            }
        }
        bEnabled = false;
        // Timer off
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        Log.d("ConnectedThread3", "run() finished");
    }

    /**
     * The keep-alive path. It writes nothing unless bEnabled is set, and write errors are only
     * logged.
     */
    private void write(byte[] bytes) {
        if (bEnabled) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                Log.d("ConnectedThread3", "write: " + e.getMessage() );
            }
        }
    }

    /**
     * Clearing bEnabled first stops keep-alive writes before the streams close. Closing the input
     * makes the blocking read in run() throw, which ends its loop. A close that throws is logged
     * and leaves that field non-null.
     */
    void cancel() {
        bEnabled = false;
        // Timer off
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // close IO, close Socket
        try {
            mmInStream.close();
            mmInStream = null;
        } catch (IOException e) {
            Log.d("ConnectedThread3", "cancel#1: " + e.getMessage() );
        }
        try {
            mmOutStream.close();
            mmOutStream = null;
        } catch (IOException e) {
            Log.d("ConnectedThread3", "cancel#2: " + e.getMessage() );
        }
        try {
            mmSocket.close();
            mmSocket = null;
        } catch (IOException e) {
            Log.d("ConnectedThread3", "cancel#3: " + e.getMessage() );
        }
    }

    /**
     * Sends without checking bEnabled; it is called once from run() before reading starts.
     */
    private void sensorStartStop(int start) {
        switch (start) {
            case 0:
                try {
                    mmOutStream.write("@P:!\r\n".getBytes());
                } catch (IOException e) {
                    Log.d("ConnectedThread3", "St/Sp: " + e.getMessage() );
                }
                break;
            case 1:
                try {
                    mmOutStream.write("@T:!\r\n".getBytes());
                } catch (IOException e) {
                    Log.d("ConnectedThread3", "St/Sp: " + e.getMessage() );
                }
                break;
        }
    }

    /**
     * Appends CR LF to msg and sends it with no bEnabled check; errors are only logged.
     */
    void sensorMessage(String msg) {
        try {
            mmOutStream.write((msg+"\r\n").getBytes());
        } catch (IOException ex) {
            Log.d("ConnectedThread3", "sensorMessage: " + ex.getMessage() );
        }
    }

    void passForward(Handler h) {
        synchronized (MainActivity.getStreamLock3()) {
            // re-asign destination
            mmHandler1 = h;
        }
    }

    /**
     * Restores the defaultHandler given to the constructor.
     */
    void passBack() {
        synchronized (MainActivity.getStreamLock3()) {
            // back to main app main handler
            mmHandler1 = mmHandler0;
        }
    }
}
