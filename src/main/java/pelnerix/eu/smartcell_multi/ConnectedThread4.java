/*
 * Runs one Bluetooth sensor link on its own thread. The constructor takes the socket's streams and
 * registers itself as MainActivity's ctTh4. run() sends a keep-alive "$" every second, then a
 * start command chosen by stp, and splits incoming bytes into CR/LF-terminated lines. Lines are
 * ignored until the device sends a line "*", which calls onStreamReady4(); after that, each line
 * of two or more characters is added to MainActivity.q4 and sent to the current handler under
 * getStreamLock4(). passForward() and passBack() swap that handler under the same lock, and
 * cancel() stops the timer and closes the streams and socket, which ends run().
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

class ConnectedThread4 extends Thread {
    private BluetoothSocket mmSocket;
    private InputStream mmInStream;
    private OutputStream mmOutStream;
    private Handler mmHandler0;
    private Handler mmHandler1;
    private int mmStp;
    /**
     * Static, so every ConnectedThread4 instance shares this buffer and mIndex; a stored line
     * holds at most 1023 bytes.
     */
    private static byte [] mCollectBuff =new byte [1024];  // message buffer
    private static int mIndex=0; // current length
    /**
     * Gates write(): it is true only while run() is active, so the timer's keep-alive writes
     * nothing once the loop ends or cancel() runs.
     */
    private boolean bEnabled=false;
    private Timer mTimer=null;
    /**
     * Set once the device sends a line consisting of "*"; until then every incoming line is
     * discarded.
     */
    private boolean mEnabled;

    /**
     * If handler is null, lines go to defaultHandler; passBack() later restores defaultHandler in
     * either case.
     */
    ConnectedThread4(BluetoothSocket socket, Handler defaultHandler, Handler handler, int stp)  {
        mmStp = stp;
        bEnabled = false;
        mEnabled=false;
        mmSocket = socket;
        mmHandler0 = defaultHandler;
        if (handler != null) mmHandler1 = handler;
        else mmHandler1=mmHandler0;
        // The ctTh4 slot is cleared while the streams are fetched and is set to this instance only
        // at the end.
        if( MainActivity.Instance!= null)MainActivity.Instance.ctTh4 = null;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        mIndex=0;
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            MainActivity.q4.clear();
        } catch (IOException e) { Log.d("ConnectedThread4", "ctor: " + e.getMessage()); }

        // If getInputStream threw, both streams stay null; if only getOutputStream threw, the
        // output stays null. Either way q4 is not cleared here.
        mmInStream = tmpIn;
        mmOutStream = tmpOut;
        if( MainActivity.Instance!= null)MainActivity.Instance.ctTh4 = this;
    }


    public void run() {
        byte [] buffer = new byte[1024];
        // cancel() clears mmInStream; the copy read here is closed by it and ends the loop.
        InputStream inStream = mmInStream;
        int bytes;
        boolean connected=true;

        // Set before the timer starts, so its first tick, scheduled with zero delay, is allowed to
        // write.
        bEnabled = true;
        try {
            mIndex = 0;
            MainActivity.q4.clear();
        }catch (Exception e){  Log.d("ConnectedThread4", "run#1: " + e.getMessage()); }

            try {
                mTimer = new Timer();
                // Ticks run on the Timer's own thread and go through write(), so they stop writing
                // as soon as bEnabled turns false.
                mTimer.schedule(new TimerTask() { // send "$" once a second
                    @Override
                    public void run() {
                        try {
                            write("$\r\n".getBytes());
                        } catch (Exception e) { Log.d("ConnectedThread4", "Timer: " + e.getMessage()); }
                    }
                }, 0, 1000);
            } catch (Exception e) { Log.d("ConnectedThread4", "run#2: " +e.getMessage()); }

            // Called after the timer is scheduled, so "$" may reach the device first. stp 0 sends
            // "@P:!", 1 sends "@T:!", and any other value sends nothing.
            sensorStartStop(mmStp);

            while (connected) { // Keep listening to the InputStream while connected
                try {
                    // Blocks until data arrives. An IOException, for example when cancel() closes
                    // the stream, ends the loop; a return of -1 or 0 is skipped and the loop reads
                    // again.
                    bytes = inStream.read(buffer);
                    if (0 < bytes) {
                        int idx;
                        for (idx = 0; idx < bytes; idx++) {  // read all input
                            byte cc = buffer[idx];
                            switch (cc) {
                                case '\n':
                                case '\r':
                                    // Either CR or LF ends a line, so "AB\r\n" yields "AB" once:
                                    // the LF then finds mIndex 0 and is dropped.
                                    int count = mIndex;
                                    mIndex = 0;
                                    if (0 < count) {  // message
                                        String readMessage = new String(mCollectBuff, 0, count);
                                        if (mEnabled) {
                                            try {
                                                // Once the stream is enabled, a one-character line,
                                                // including a repeated "*", is dropped.
                                                if (1 < readMessage.length() ) { // put for processing
                                                    // Holding the lock across the queue add and the send
                                                    // keeps passForward()/passBack() from swapping the
                                                    // handler between them. The message has what 3, arg1
                                                    // 1, arg2 -1 and the line as obj.
                                                    synchronized (MainActivity.getStreamLock4()) {
                                                        MainActivity.q4.add(readMessage);
                                                        mmHandler1.obtainMessage(3, 1, -1, readMessage).sendToTarget();
                                                    }
                                                }
                                            } catch (Exception e) { Log.d("ConnectedThread4", "run#3: " + e.getMessage()); }
                                        } else {
                                            // messages are forwarded only after the sensor has sent "*"
                                            if (readMessage.equals("*")) {mEnabled=true; MainActivity.Instance.onStreamReady4();}
                                        }
                                    }
                                    break;
                                default:  // collect message
                                    if (mIndex < 1023) {
                                        // Bytes below 32 are skipped; Java bytes are signed, so
                                        // values 0x80 to 0xFF are negative and skipped too. After
                                        // 1023 stored bytes, the rest of the line is discarded.
                                        if(32<=cc){  mCollectBuff[mIndex] = cc; mIndex++;    }
                                    } else
                                        mIndex = 1023;
                            }

                        }
                    }
                } catch (IOException e) { bEnabled=false; connected=false; Log.d("ConnectedThread4", "run#4: " +e.getMessage()); }  // connection close
            }
            // Reached only after a read fails; it stops the keep-alive timer unless cancel() has
            // already done so.
            bEnabled=false;
            if(mTimer != null) { mTimer.cancel(); mTimer = null; }
            Log.d("ConnectedThread4", "run() finished");
        }

    /* Send data to the remote device */
    private void write(byte[] bytes) {
        // Used only by the timer task; write failures are logged and otherwise ignored.
        if(bEnabled) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { Log.d("ConnectedThread4", "write: " + e.getMessage()); }
        }
    }

    /* Shut down the connection */
    void cancel() {
        // Cleared first, so later timer ticks write nothing while the streams are being closed.
        bEnabled=false;
        if(mTimer !=null) { mTimer.cancel(); mTimer=null;}
        // Closing the input stream makes the blocked read in run() throw, which ends that thread.
        // A stream or socket whose close throws keeps its reference.
        try { mmInStream.close(); mmInStream=null; } catch (IOException e) { Log.d("ConnectedThread4", "cancel#1: " + e.getMessage()); }
        try { mmOutStream.close(); mmOutStream=null;  } catch (IOException e) { Log.d("ConnectedThread4", "cancel#2: " + e.getMessage());  }
        try { mmSocket.close(); mmSocket=null;  } catch (IOException e) { Log.d("ConnectedThread4", "cancel#3: " + e.getMessage()); }
    }

    /**
     * Unlike write(), this ignores bEnabled and writes as soon as it is called.
     */
    private void sensorStartStop(int mode) {  // Enter  and Exit
        switch(mode) {
            case 0:
                try { mmOutStream.write("@P:!\r\n".getBytes()); } catch (IOException e) { Log.d("ConnectedThread4", "St/Sp: " + e.getMessage()); }
                break;
            case 1:
                try { mmOutStream.write("@T:!\r\n".getBytes()); } catch (IOException e) { Log.d("ConnectedThread4", "St/Sp: " + e.getMessage()); }
        }
    }
    /**
     * Appends CR LF to msg and writes it on the caller's thread, whatever bEnabled is.
     */
    void sensorMessage(String msg) {
        try { mmOutStream.write((msg + "\r\n").getBytes()); } catch (IOException e) { Log.d("ConnectedThread4", "sensorMessage: " + e.getMessage()); }
    }

    /**
     * Sends later lines to another handler. passBack() restores defaultHandler.
     */
    void passForward(Handler handler){ synchronized (MainActivity.getStreamLock4()){ mmHandler1 = handler;} }
    /**
     * Both swaps use the read loop's lock, so each line is queued and sent to the same handler.
     */
    void passBack(){ synchronized (MainActivity.getStreamLock4()){ mmHandler1 = mmHandler0; } }

}
