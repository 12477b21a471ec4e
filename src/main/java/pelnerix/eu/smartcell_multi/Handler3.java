/*
 * Turns text messages posted for the third cell connection into settings and measurement samples.
 * ReadSettings first loads or creates a CellSettings record in the static _tmpSettings for a
 * device. Each later message with what == 3 is processed under the lock from
 * MainActivity.getStreamLock3(), and only if an entry can be taken from MainActivity.q3. Messages
 * starting with "@" fill _tmpSettings field by field until one starting with "@!" saves the
 * settings, checks the cell type and sends "@T:" back through sensorMessage3. Other messages carry
 * a hexadecimal sample that is averaged while MainActivity.tare_f is set, then handed to
 * MainActivity._modeManager3.
 */
package pelnerix.eu.smartcell_multi;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * handleMessage is synchronized, so it cannot run concurrently on one instance, but the parsing
 * state lives in static fields shared by every instance.
 */
class Handler3 extends Handler {
    // This class implements the Queue reader
    private final WeakReference<MainActivity> mActivity;
    /**
     * Settings record being built from "@" messages; because it is static, each new Handler3 or
     * ReadSettings call replaces the record seen by all instances.
     */
    private static CellSettings _tmpSettings;
    /**
     * Running sum of samples while tare averaging is on; reset to 0 after each average is passed
     * on.
     */
    private static int iAvg;
    /**
     * Number of samples added to iAvg since the last average, compared against
     * MainActivity.avgCNT.
     */
    private static int avgCnt;
    /**
     * Starts false, is set by each "@<Y:" message and is read when "@!" arrives; it keeps its last
     * value across records until the next "@<Y:" message.
     */
    private static boolean cell_type_mismatch;

    /**
     * Only a weak reference to the activity is kept, so a pending message does not hold it in
     * memory; _tmpSettings stays an empty record until ReadSettings runs.
     */
    Handler3(MainActivity activity) {
        mActivity = new WeakReference<>(activity);
        _tmpSettings = new CellSettings();
    }
    /**
     * Prepares _tmpSettings for the device at addr before its "@" messages arrive. A fresh record
     * is created and filled by ReadStored; when that returns false, address and name are set here
     * and the frame color comes from a code in square brackets in newName.
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        // The fields below are filled only when ReadStored returns false; on true the loaded
        // values are kept unchanged.
        if(!_tmpSettings.ReadStored(addr))
        {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            // Uses the first "[" and the first "]", and the close must follow the open. "Cell
            // [GN]" gives "GN" and green, while "A]B[" fails the test and falls to black.
            if(newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")){
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
                // The text between the brackets must match a code exactly, so "[gn]" or "[ GN ]"
                // reach the default case.
                String color = newName.substring(open+1, close);
                switch (color) {
                    case "RD": _tmpSettings.frame_color = Color.RED; break;
                    case "GN": _tmpSettings.frame_color = Color.GREEN; break;
                    case "BE": _tmpSettings.frame_color = Color.BLUE; break;
                    case "GY": _tmpSettings.frame_color = Color.GRAY; break;
                    case "YW": _tmpSettings.frame_color = Color.YELLOW; break;
                    case "BK": _tmpSettings.frame_color = Color.BLACK; break;
                    case "LY": _tmpSettings.frame_color = Color.LTGRAY; break;
                    // Unknown codes, including an empty "[]", give black, the same as "BK".
                    default: _tmpSettings.frame_color = Color.BLACK; break;
                }
            } else {
                // Names without a correctly ordered bracket pair also get black.
                _tmpSettings.frame_color = Color.BLACK;
            }
        }
    }

    /**
     * Handles only what == 3; other codes, and messages that arrive after the activity is gone,
     * are dropped. The activity is used only as a liveness check, and all further work goes
     * through MainActivity.Instance and static fields of MainActivity.
     */
    @Override
    public synchronized void handleMessage(Message msg) {

        // Null once the activity has been garbage-collected.
        MainActivity activity = mActivity.get();

        if (activity != null) {
            switch (msg.what) {

                case 3:

                    try {
                        // Holds the lock from getStreamLock3() so that taking an entry from q3 and updating
                        // the shared state happen as one step.
                        synchronized (MainActivity.getStreamLock3()) {
                            String tmpMessage;
                            // The text to parse comes from msg.obj, not from the queue; the queue
                            // entry only decides whether the message is handled.
                            tmpMessage = (String) msg.obj;

                            String readMessage = null;
                            try {
                                // poll removes one entry from q3 and returns null when the queue
                                // is empty, in which case this message is skipped entirely.
                                readMessage = MainActivity.q3.poll();
                            } catch (Exception e) {
                                Log.d("mHandler", e.toString());
                            }

                            if (readMessage != null) {
                                int i;
                                // Settings messages have a four-character prefix such as "@|B:" or
                                // "@<M:", followed by the value.
                                if (tmpMessage.startsWith("@")) {
                                    // A message of four characters or fewer has no value and skips
                                    // the field table, but "@!" can still match below.
                                    if (4 < tmpMessage.length()) {
                                        // For example, "@|R:250" gives sPar "250". A parse error
                                        // in any numeric branch throws out to the outer catch,
                                        // which logs it, so the field keeps its earlier value.
                                        String sPar = tmpMessage.substring(4);
                                        if (tmpMessage.startsWith("@|H:")) {      //chanel
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) { //battery status
                                            // The battery value goes straight to the screen and is
                                            // not stored in _tmpSettings.
                                            i = Integer.parseInt(sPar);
                                            MainActivity.Instance.showBatStatus3(i);

                                        } else if (tmpMessage.startsWith("@|O:")) { //turneoff Ok
                                            // Only the value 1 sets the flag; any other value
                                            // leaves turnOffOk_f3 as it was.
                                            i = Integer.parseInt(sPar);
                                            if (i == 1)
                                                MainActivity.Instance.turnOffOk_f3 = true;

                                        } else if (tmpMessage.startsWith("@|R:")) { //rate
                                            i = Integer.parseInt(sPar);
                                            _tmpSettings.maxRate = i;
                                        } else if (tmpMessage.startsWith("@|X:")) { //versions
                                            // The first character of sPar selects the version kind
                                            // and is stripped from the value.
                                            if (sPar.startsWith("1")) { //Firmware
                                                i = Integer.parseInt(sPar.substring(1));

                                                int version = i >> 24;
                                                int major = (i >> 8) & 0x00FF;
                                                int minor = i & 0x00FF;
                                                _tmpSettings.firmware = "9." + version + "." + major + "." + minor;

                                            } else if (sPar.startsWith("2")) { //Laird Version
                                                _tmpSettings.laird_version = sPar.substring(1);
                                            }
                                        } else if (tmpMessage.startsWith("@|F:")) { //display rate
                                            // Codes 1 to 7 map to rates that double from 6.25 to
                                            // 400; any other code leaves dispRate unchanged but is
                                            // still forwarded below.
                                            i = Integer.parseInt(sPar);
                                            switch (i) {
                                                case 1: _tmpSettings.dispRate = 6.25f; break;
                                                case 2: _tmpSettings.dispRate = 12.5f; break;
                                                case 3: _tmpSettings.dispRate = 25f; break;
                                                case 4: _tmpSettings.dispRate = 50f; break;
                                                case 5: _tmpSettings.dispRate = 100f; break;
                                                case 6: _tmpSettings.dispRate = 200f; break;
                                                case 7: _tmpSettings.dispRate = 400f; break;
                                            }
                                            // The raw code is sent on through sensorMessage3
                                            // whatever its value.
                                            MainActivity.Instance.sensorMessage3("@|F:" + sPar);

                                        } else if (tmpMessage.startsWith("@<Y:")) {  //celltype
                                            // Compares against the cell type in _mainSettings, not
                                            // _mainSettings3. On a mismatch, cellType in
                                            // _tmpSettings is left as it was, and the connection
                                            // is cancelled when "@!" arrives.
                                            if(sPar.equals(MainActivity.Instance._mainSettings.cellType)){
                                                _tmpSettings.cellType = sPar;
                                                cell_type_mismatch = false;
                                            }
                                            else
                                                cell_type_mismatch = true;
                                        } else if (tmpMessage.startsWith("@<U:")) {  //natUnit
                                            _tmpSettings.natUnit = sPar;
                                            _tmpSettings.dispUnit = sPar;
                                            _tmpSettings.chkUnit = sPar; //same
                                        } else if (tmpMessage.startsWith("@<M:")) {  //Range
                                            // One value sets the native, display and check ranges.
                                            // convertRange runs after all three are set, and
                                            // dispScale is assigned afterwards with the
                                            // unconverted value.
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;
                                            _tmpSettings.convertRange();

                                            _tmpSettings.dispScale = fPar;
                                        } else if (tmpMessage.startsWith("@<I:")) { //Direction
                                            i = Integer.parseInt(sPar);
                                            _tmpSettings.direction = i;
                                        } else if (tmpMessage.startsWith("@<0:")) {  //rawZero
                                            // Raw calibration counts are parsed as long, so values
                                            // beyond the int range are accepted.
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) { //rawFull
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawFull = lPar;
                                        }else if (tmpMessage.startsWith("@<2:")) { //rawNZero
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNZero = lPar;
                                        } else if (tmpMessage.startsWith("@<3:")) { //rawNFull
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNFull = lPar;
                                        } else if (tmpMessage.startsWith("@<4:")) { //0mw
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.raw0mv1 = lPar;
                                        } else if (tmpMessage.startsWith("@<5:")) { //MaxMw
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.maxmv1 = fPar;
                                        } else if (tmpMessage.startsWith("@<6:")) { //grad
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.grad1 = fPar;
                                        } else if (tmpMessage.startsWith("@<E:")) {  //tareZero
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.tareZero = fPar;
                                        } else if (tmpMessage.startsWith("@<C:")) { //CalUnit
                                            _tmpSettings.calUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;//same

                                            // convertCalib and convertCheck run on whatever fields
                                            // have arrived before this message.
                                            _tmpSettings.convertCalib();
                                            _tmpSettings.convertCheck();

                                        } else if (tmpMessage.startsWith("@<N:")) {  //CalNom
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.calNominal = fPar;
                                        } else if (tmpMessage.startsWith("@<L:")) { //holdz1
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.holdZ1 = fPar;

                                        } else if (tmpMessage.startsWith("@<V:")) { //volt
                                            // Only the exact strings "64" and "128" set volt1, to
                                            // MainActivity.volt and to twice that; any other value
                                            // leaves volt1 unchanged.
                                            if (sPar.equals("64"))
                                                _tmpSettings.volt1 = (MainActivity.volt);
                                            else if (sPar.equals("128"))
                                                _tmpSettings.volt1 = (MainActivity.volt) * 2;

                                        } else if (tmpMessage.startsWith("@|D:")) { //Cal Date
                                            _tmpSettings.calDate = sPar;
                                        }
                                        else if (tmpMessage.startsWith("@|S:")) { //sleep off time
                                            i = Integer.parseInt(sPar);
                                            _tmpSettings.offTime = i;
                                        }
                                    }

                                    // Checked outside the length test, so a bare "@!" works. It
                                    // matches none of the field prefixes above, so it only
                                    // finalizes the record.
                                    if (tmpMessage.startsWith("@!")) {
                                        // Conversion runs on _mainSettings3, the settings in use
                                        // for this connection, not on the record just received.
                                        MainActivity.Instance._mainSettings3.convertCalib();
                                        MainActivity.Instance._mainSettings3.convertCheck();
                                        // A non-empty address in _mainSettings3 marks an existing
                                        // stored record, and both records are then saved under
                                        // their own addresses; otherwise saveNewSettings3 receives
                                        // _tmpSettings.
                                        if (MainActivity.Instance._mainSettings3.address.length() > 0) { //not new
                                            _tmpSettings.SaveSettings(_tmpSettings.address);
                                            MainActivity.Instance._mainSettings3.SaveSettings(MainActivity.Instance._mainSettings3.address);
                                        } else {
                                            MainActivity.Instance.saveNewSettings3(_tmpSettings);
                                        }
                                        MainActivity.Instance._mainSettings3.setFloats();
                                        // If the last "@<Y:" message did not match, the connection
                                        // is cancelled and a long toast shows the cell name from
                                        // _tmpSettings.
                                        if(cell_type_mismatch) {
                                            MainActivity.Instance.cancelConnection3();
                                            Toast.makeText(MainActivity.Instance,
                                                    String.format(MainActivity.Instance.getResources().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name), Toast.LENGTH_LONG).show();
                                        }
                                        // Sent after every "@!" record, including one whose
                                        // connection was just cancelled.
                                        MainActivity.Instance.sensorMessage3("@T:");
                                    }
                                }
                                // Any message not starting with "@" is a sample: the first
                                // character is skipped and the rest is read as hexadecimal.
                                if (!tmpMessage.startsWith("@")) {
                                    try {
                                        // For example, the text "xFFF6" parses to 65526, and the
                                        // cast to short gives -10. Only the low 16 bits are kept,
                                        // so longer values wrap.
                                        Long tmp = Long.parseLong(tmpMessage.substring(1), 16);
                                        i = tmp.intValue();
                                        short val = (short) i;
                                        // While tare_f is set, samples are averaged in blocks of
                                        // MainActivity.avgCNT before being processed.
                                        if (MainActivity.tare_f) {
                                            // For example, with avgCNT 4, samples 10, 20, 30 and
                                            // 40 sum to 100. The fifth sample finds avgCnt at 4,
                                            // passes 100 / 4 = 25 on, and is itself not added to
                                            // any sum.
                                            if (avgCnt < MainActivity.avgCNT) {
                                                iAvg += val;
                                                ++avgCnt;
                                            } else {
                                                // Integer division truncates toward zero, so a sum
                                                // of -7 over 2 samples gives -3.
                                                iAvg /= avgCnt;
                                                avgCnt = 0;
                                                // Samples reach _modeManager3 only after a settings
                                                // record with a nonzero rawFull exists. iAvg is
                                                // cleared either way.
                                                if (MainActivity.Instance._mainSettings3 != null) {
                                                    if (MainActivity.Instance._mainSettings3.rawFull != 0) {
                                                        MainActivity._modeManager3.processData(iAvg);
                                                    }
                                                }
                                                iAvg = 0;
                                            }
                                        } else {
                                            // Without tare, each sample is processed at once,
                                            // under the same rawFull condition as the averaged
                                            // path.
                                            if (MainActivity.Instance._mainSettings3 != null) {
                                                if (MainActivity.Instance._mainSettings3.rawFull != 0) {
                                                    MainActivity._modeManager3.processData(val);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Malformed hexadecimal is logged and the sample is
                                        // dropped; the averaging state is untouched because
                                        // parsing fails before it changes.
                                        Log.d("mHandler", e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches parse errors from settings messages and failures in the
                        // MainActivity calls, so one bad message does not stop later ones.
                        Log.d("mHandler", e.toString());
                    }

                    break;
            }
        }
    }
}
