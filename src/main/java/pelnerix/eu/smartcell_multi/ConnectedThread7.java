/*
 * Reads a Bluetooth socket on its own thread, splits the incoming bytes into lines on CR or LF,
 * and, once a line reading "*" has arrived, queues each line of two or more characters in
 * MainActivity.q7 and sends it to the current handler. While run() is active, a Timer writes
 * "$\r\n" every second, and a start command chosen by the step value is sent once at the start.
 * cancel(), called from another thread, stops the timer and closes the streams and socket, so the
 * blocked read throws and the loop ends. passForward() and passBack() swap the target handler
 * under the same lock that guards queuing and sending.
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

/* ***** ***** Thread for the connected devices  ***** ***** */
class ConnectedThread7 extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Handler mmHandler0;         // Relates to the class  Handler in MainActivity
    private Handler mmHandler1;
    /**
     * Gates write(), so the timer only sends while this is true; run() sets it on start, and a
     * read failure or cancel() clears it.
     */
    private boolean bEnabled = false;
    private Timer mTimer = null;
    private int mmStp;                  // 0 sends "@P:!", 1 sends "@T:!"

    /**
     * Static, so one buffer and one index are shared by every instance; it holds the printable
     * bytes of the line being collected, and mIndex is its next free slot.
     */
    private static byte[] mCollectBuff = new byte[1024];
    private static int mIndex = 0;
    /**
     * Stays false until a line reading exactly "*" is received, then stays true.
     */
    private boolean mEnabled;

    ConnectedThread7(BluetoothSocket socket, Handler defaultHandler, Handler handler, int stp) {
        mmStp= stp;
        bEnabled = false;
        mEnabled = false;
        mmSocket = socket;
        mmHandler0 = defaultHandler;        // Default in MainActivity
        if(handler != null)
            mmHandler1 = handler;           // Handler for Table and Graphic
        else
            mmHandler1 = defaultHandler;
        // The activity's reference is cleared here and set to this object only at the end, after
        // the streams are taken.
        if(MainActivity.Instance!=null)
            MainActivity.Instance.ctTh7 = null;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex = 0;
        // Get the input and output streams, using temp objects
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();

            MainActivity.q7.clear();
        } catch (IOException e) {
            Log.d("ConnectedThread7","ctor: "+e.getMessage());
        }
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if(MainActivity.Instance!=null)
            MainActivity.Instance.ctTh7 = this;
    }

    public void run() {
        byte[] buffer = new byte[1024];  // buffer store for the stream
        // cancel() clears mmInStream; the copy read here is closed by it and ends the loop.
        InputStream inStream = mmInStream;
        bEnabled = true;
        try {
            mIndex = 0;
            MainActivity.q7.clear();
        } catch (Exception e) {
            Log.d("ConnectedThread7","run#1: " + e.getMessage());
        }
        try {
            mTimer = new Timer();
            // Delay 0 with period 1000 ms, so the first "$" poll goes out at once; bEnabled was
            // set just above, so write() does not drop it.
            mTimer.schedule(new TimerTask() {      // Ask every 1000 milliseconds
                @Override
                public void run() {
                    try {
                        write("$\r\n".getBytes());
                    } catch (Exception e) {
                        Log.d("ConnectedThread7","Timer: "+e.getMessage());
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            Log.d("ConnectedThread7","run#2: " + e.getMessage());
        }
        // Writes directly rather than through write(); any step other than 0 or 1 sends nothing.
        sensorStartStop(mmStp);

        // Keep listening to the InputStream while connected
        while (true) {
            try {
                // Blocks until data arrives; a return of 0 or -1 is skipped by the check below.
                int bytes = inStream.read(buffer);        // Read from the InputStream, bytes returned as number of bytes read
                if(0<bytes) {
                    for(int i = 0; i < bytes; ++i) {
                        byte b = buffer[i];
                        switch(b) {
                            case '\r':
                            case '\n':
                                // For the bytes "12.5\r\n", four bytes are collected, '\r' turns
                                // them into the line "12.5" and resets mIndex, and '\n' then finds
                                // a count of 0 and yields nothing, so CRLF gives one line.
                                int count= mIndex;
                                mIndex= 0;
                                if(0<count) {
                                    String readMessage = new String(mCollectBuff, 0, count);
                                    // Lines are discarded until one reads exactly "*"; that line
                                    // is not queued, it switches forwarding on and calls
                                    // onStreamReady7().
                                    if (mEnabled) {
                                        try {
                                            if (1 < readMessage.length())
                                                synchronized (MainActivity.getStreamLock7()) {
                                                    MainActivity.q7.add(readMessage);
                                                    // Send the obtained bytes to the UI activity
                                                    mmHandler1.obtainMessage(3, 1, -1, readMessage).sendToTarget();
                                                }
                                        } catch (Exception e) {
                                            Log.d("ConnectedThread7","run#3: "+e.getMessage());
                                        }
                                    } else {
                                        if (readMessage.equals("*")) {
                                            mEnabled = true;
                                            MainActivity.Instance.onStreamReady7();
                                        }
                                    }
                                }
                                break;
                            default:
                                // Lines are capped at 1023 bytes and extra bytes are dropped until
                                // the line ends; bytes below 32 are skipped, and so are bytes 128
                                // to 255, which are negative as Java bytes.
                                if(mIndex<1023)
                                    if(32<=b){
                                        mCollectBuff[mIndex]= b;
                                        ++mIndex;
                                    }
                                break;
                        }
                    }
                }
            } catch (IOException e) {
                // Also the normal way out after cancel() closes the stream under the blocked read.
                bEnabled = false;
                Log.d("ConnectedThread7","run#4: "+e.getMessage());
                break;
            }
        }
        bEnabled = false;
        // Cancels the timer here as well, for the case where the loop ended on a read error
        // without cancel().
        if(mTimer !=null) {
            mTimer.cancel();
            mTimer = null;
        }
        Log.d("ConnectedThread7","run() finished");
    }

    /* Send data to the remote device */
    private void write(byte[] bytes) {
        if(bEnabled){
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) {
                Log.d("ConnectedThread7","write: "+e.getMessage());
            }
        }
    }

    /* Call this from the main activity to shutdown the connection */
    void cancel() {
        // Each close has its own try, so a failure in one still lets the later ones run; a field
        // is nulled only when its close succeeds.
        bEnabled = false;
        if(mTimer !=null) {
            mTimer.cancel();
            mTimer = null;
        }
        try {
            mmInStream.close();
            mmInStream= null;
        } catch (IOException e) {
            Log.d("ConnectedThread7", "cancel#1: " + e.getMessage());
        }
        try {
            mmOutStream.close();
            mmOutStream= null;
        } catch (IOException e) {
            Log.d("ConnectedThread7", "cancel#2: " + e.getMessage());
        }
        try {
            mmSocket.close();
            mmSocket= null;
        } catch (IOException e) {
            Log.d("ConnectedThread7", "cancel#3: " + e.getMessage());
        }
    }

    private void sensorStartStop(int stp) {
        switch(stp) {
            case 0:
                try {
                    mmOutStream.write("@P:!\r\n".getBytes());
                } catch (IOException e) {
                    Log.d("ConnectedThread7", "St/Sp: " + e.getMessage());
                }
                break;
            case 1:
                try {
                    mmOutStream.write("@T:!\r\n".getBytes());
                } catch (IOException e) {
                    Log.d("ConnectedThread7", "St/Sp: " + e.getMessage());
                }
                break;
        }
    }

    /**
     * Sends without checking bEnabled and appends CRLF to the text.
     */
    void sensorMessage(String msg) {
        try {
            mmOutStream.write((msg+"\r\n").getBytes());
        } catch (IOException e) {
            Log.d("ConnectedThread7", "sensorMessage: " + e.getMessage());
        }
    }

    /* Forward the message for the plotting of graphics and table */
    void passForward(Handler handler){
        synchronized (MainActivity.getStreamLock7()) {
            mmHandler1 = handler;
        }
    }

    /* Go back to the default Handler for the standard  screen */
    void passBack(){
        synchronized (MainActivity.getStreamLock7()) {
            mmHandler1 = mmHandler0;
        }
    }
}
