/*
 * Connects one device on its own thread and passes the connected socket on. The constructor clears
 * MainActivity.ctTh1 and makes the socket. run() then stops discovery, blocks in connect() and, on
 * success, starts ConnectedThread1 with the socket, the two handlers and mStp, which are only
 * passed through. Any failure, whether no socket or connect throwing, ends with
 * updateConnectionState1. cancel() may be called from another thread to close the socket and end a
 * blocked connect.
 */
package pelnerix.eu.smartcell_multi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

/**
 * Opens an RFCOMM socket to one device; on success hands it to ConnectedThread1 with both handlers
 * and the start mode, on failure closes it and asks MainActivity to refresh connection state 1.
 */
class ConnectThread1 extends Thread {
    private BluetoothSocket mSocket;
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler0;
    private final Handler mHandler1;
    private final int mStp;

    ConnectThread1(BluetoothDevice device, BluetoothAdapter adapter, UUID myUUID, Handler mhandler0, Handler mhandler1, int stp) {
        BluetoothSocket tmp = null;
        mAdapter = adapter;
        mHandler0 = mhandler0;
        mHandler1 = mhandler1;
        mStp = stp;

        try {
            // Clears MainActivity's ctTh1 reference as soon as the thread is constructed.
            MainActivity.Instance.ctTh1 = null;

            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // A bonded device gets an authenticated socket; any other device gets one that does
            // not require authentication.
            if(pairedDevices.contains(device)){
                tmp = device.createRfcommSocketToServiceRecord(myUUID);
            } else{
                tmp = device.createInsecureRfcommSocketToServiceRecord(myUUID);
            }
        } catch (IOException e) {
            // On failure tmp stays null, which run treats as a failed attempt.
            Log.d("ConnectThread1", "ctor: " + e.getMessage());
        }
        mSocket = tmp;
    }

    public void run() {
        // Discovery is stopped first because an ongoing scan slows down connect().
        mAdapter.cancelDiscovery();
        // No socket could be made, so the attempt has failed.
        if (mSocket == null) {
            MainActivity.Instance.updateConnectionState1();
            return;
        }
        try {
            // Blocks until the connection is made or fails. A close from cancel() also ends it
            // with an IOException.
            mSocket.connect();
        } catch (IOException e) {
            try {
                mSocket.close();
            } catch (IOException e2) {
                Log.d("ConnectThread1", "run: " + e2.getMessage());
            }
            MainActivity.Instance.updateConnectionState1();
            return;
        }

        // The socket now belongs to ConnectedThread1, and this thread ends.
        new ConnectedThread1(mSocket,mHandler0,mHandler1,mStp).start();
    }

    void cancel() {
        try {
            // The socket is null when its creation failed in the constructor.
            if (mSocket != null) mSocket.close();
        } catch (IOException e) {
            Log.d("ConnectThread1", "cancel: " + e.getMessage());
        }
    }
}
