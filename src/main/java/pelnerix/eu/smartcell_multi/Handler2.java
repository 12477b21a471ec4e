/*
 * Turns the second sensor's text messages into settings and measurement samples. `ReadSettings`
 * prepares a static `CellSettings` for the sensor address; `handleMessage` fills it from "@"
 * parameter messages and saves it on "@!". If the reported cell type differed from the main
 * settings, it then drops the connection. Other messages are hex samples, averaged during tare or
 * passed straight to `_modeManager2`. Each handled message consumes one entry of `MainActivity.q2`
 * under `getStreamLock2()`.
 */
package pelnerix.eu.smartcell_multi;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Handles parameter and data messages received from the second sensor.
 */
class Handler2 extends Handler {
    /**
     * Weak, so the handler does not keep the activity alive; messages are ignored once it is gone.
     */
    private final WeakReference<MainActivity> mActivity;
    /**
     * Count of tare samples summed; it is static and shared by every Handler2.
     */
    private static int avgCnt = 0;
    /**
     * Running tare sum; it is set back to 0 after each average.
     */
    private static int iAvg = 0;
    /**
     * Collects the transfer in progress. It is static, so a new Handler2 or `ReadSettings`
     * replaces it for every instance.
     */
    private static CellSettings _tmpSettings;
    /**
     * Set by each "@<Y:" message and read at "@!". It keeps its value until the next "@<Y:", so a
     * transfer without one reuses the last result.
     */
    private static boolean cell_type_mismatch = false;

    Handler2(MainActivity activity) {
        mActivity = new WeakReference<>(activity);
        _tmpSettings = new CellSettings();
    }

    /**
     * If settings for addr are stored, they are kept as read. Otherwise the object is fresh, with
     * the address, the name, and a colour from the "[XX]" code: "Unit [BE]" gives blue, and an
     * unknown code or no brackets gives black.
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (!_tmpSettings.ReadStored(addr)) {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            // parse frame color from the "[XX]" part of the name
            if (newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")) {
                // Only the first '[' and the first ']' are used. If the ']' comes first, the frame
                // is black.
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
                // For "S[LY]x", open 1 and close 4 give "LY". Codes are matched case-sensitively.
                String color = newName.substring(open + 1, close);
                switch (color) {
                    case "BE":
                        _tmpSettings.frame_color = Color.BLUE;
                        break;
                    case "RD":
                        _tmpSettings.frame_color = Color.RED;
                        break;
                    case "GN":
                        _tmpSettings.frame_color = Color.GREEN;
                        break;
                    case "BK":
                        _tmpSettings.frame_color = Color.BLACK;
                        break;
                    case "YW":
                        _tmpSettings.frame_color = Color.YELLOW;
                        break;
                    case "GY":
                        _tmpSettings.frame_color = Color.GRAY;
                        break;
                    case "LY":
                        _tmpSettings.frame_color = Color.LTGRAY;
                        break;
                    default:
                        _tmpSettings.frame_color = Color.BLACK;
                        break;
                }
            } else {
                _tmpSettings.frame_color = Color.BLACK;
            }
        }
    }

    /**
     * Only what == 3 is processed.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        String readMessage = null;
        String tmpMessage;
        // Used only to check that the activity still exists; state is read through
        // `MainActivity.Instance`.
        MainActivity activity = mActivity.get();

        if (activity != null) {
            switch (msg.what) {
                case 3:

                    try {
                        // Polling q2 and applying the message both happen under the getStreamLock2() lock,
                        // so each handled message consumes one queue entry.
                        synchronized (MainActivity.getStreamLock2()) {
                            tmpMessage = (String) msg.obj;
                            try {
                                // The queue entry is consumed but not read; an empty queue means
                                // the message in `msg.obj` is skipped.
                                readMessage = MainActivity.q2.poll();
                            } catch (Exception e) {
                                Log.d("mHandler", e.toString());
                            }
                            if (readMessage != null) {
                                if (tmpMessage.startsWith("@")) {
                                    // A value must follow the 4-character prefix.
                                    if (4 < tmpMessage.length()) {
                                        // parameter value follows the 4 character prefix
                                        String sPar = tmpMessage.substring(4);
                                        if (tmpMessage.startsWith("@|H:")) {
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) {
                                            MainActivity.Instance.showBatStatus2(Integer.parseInt(sPar));
                                        } else if (tmpMessage.startsWith("@|O:")) {
                                            int iPar = Integer.parseInt(sPar);
                                            // Any value other than 1 leaves the flag as it was.
                                            if (iPar == 1) MainActivity.Instance.turnOffOk_f2 = true;
                                        } else if (tmpMessage.startsWith("@|R:")) {
                                            _tmpSettings.maxRate = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@|X:")) {
                                            if (sPar.startsWith("1")) {
                                                int d = Integer.parseInt(sPar.substring(1));
                                                int version = d >> 24;
                                                int major = (d >> 8) & 0x0FF;
                                                int minor = d & 0x0FF;
                                                _tmpSettings.firmware = "9." + version + "." + major + "." + minor;
                                            } else if (sPar.startsWith("2")) {
                                                _tmpSettings.laird_version = sPar.substring(1);
                                            }

                                        } else if (tmpMessage.startsWith("@|F:")) {
                                            // Unknown codes keep the previous rate but are still
                                            // forwarded.
                                            switch (Integer.parseInt(sPar)) {
                                                case 1:
                                                    _tmpSettings.dispRate = 6.25f;
                                                    break;
                                                case 2:
                                                    _tmpSettings.dispRate = 12.5f;
                                                    break;
                                                case 3:
                                                    _tmpSettings.dispRate = 25f;
                                                    break;
                                                case 4:
                                                    _tmpSettings.dispRate = 50f;
                                                    break;
                                                case 5:
                                                    _tmpSettings.dispRate = 100f;
                                                    break;
                                                case 6:
                                                    _tmpSettings.dispRate = 200f;
                                                    break;
                                                case 7:
                                                    _tmpSettings.dispRate = 400f;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            MainActivity.Instance.sensorMessage2("@|F:" + sPar);
                                        } else if (tmpMessage.startsWith("@<Y:")) {

                                            // the second sensor must have the same cell type as the main settings
                                            if (sPar.equals(MainActivity.Instance._mainSettings.cellType)) {

                                                _tmpSettings.cellType = sPar;
                                                cell_type_mismatch = false;
                                            } else
                                                cell_type_mismatch = true;

                                        } else if (tmpMessage.startsWith("@<U:")) {
                                            // Unlike the first sensor, this never fills an empty
                                            // display unit in the main settings.
                                            _tmpSettings.natUnit = sPar;
                                            _tmpSettings.dispUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                        } else if (tmpMessage.startsWith("@<M:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;

                                            // Runs after the range fields are set; `dispScale`
                                            // then gets the raw range.
                                            _tmpSettings.convertRange();
                                            _tmpSettings.dispScale = fPar;

                                        } else if (tmpMessage.startsWith("@<I:")) {
                                            _tmpSettings.direction = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@<0:")) {     //(long)
                                            // A parse failure is caught by the outer handler and
                                            // the field keeps its old value.
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {    //(long)
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawFull = lPar;
                                        } else if (tmpMessage.startsWith("@<2:")) {     //(long)
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNZero = lPar;
                                        } else if (tmpMessage.startsWith("@<3:")) {     //(long)
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNFull = lPar;
                                        } else if (tmpMessage.startsWith("@<4:")) {     //(long)
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.raw0mv1 = lPar;
                                        } else if (tmpMessage.startsWith("@<5:")) {    //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.maxmv1 = fPar;
                                        } else if (tmpMessage.startsWith("@<6:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.grad1 = fPar;
                                        } else if (tmpMessage.startsWith("@<E:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.tareZero = fPar;
                                        } else if (tmpMessage.startsWith("@<C:")) {
                                            _tmpSettings.calUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                            // Called after the units are set, so they work with
                                            // the new calibration unit.
                                            _tmpSettings.convertCalib();
                                            _tmpSettings.convertCheck();
                                        } else if (tmpMessage.startsWith("@<N:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.calNominal = fPar;
                                        } else if (tmpMessage.startsWith("@<L:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.holdZ1 = fPar;
                                        } else if (tmpMessage.startsWith("@<V:")) {
                                            // Only "64" and "128" change `volt1`.
                                            if (sPar.equals("64")) _tmpSettings.volt1 = MainActivity.volt;
                                            else if (sPar.equals("128")) _tmpSettings.volt1 = MainActivity.volt * 2.0F;
                                        } else if (tmpMessage.startsWith("@|D:")) {
                                            _tmpSettings.calDate = sPar;
                                        } else if (tmpMessage.startsWith("@|S:")) {
                                            int iPar = Integer.parseInt(sPar);
                                            _tmpSettings.offTime = iPar;
                                        }
                                    }
                                    // Outside the length test, so a bare "@!" ends the transfer.
                                    if (tmpMessage.startsWith("@!")) {
                                        // end of settings transfer: store received settings
                                        {
                                            MainActivity.Instance._mainSettings2.convertCalib();
                                            MainActivity.Instance._mainSettings2.convertCheck();

                                            // A non-empty address saves both objects under their
                                            // own addresses; otherwise `saveNewSettings2` receives
                                            // the transfer object.
                                            if (MainActivity.Instance._mainSettings2.address.length() > 0) {
                                                _tmpSettings.SaveSettings(_tmpSettings.address);
                                                MainActivity.Instance._mainSettings2.SaveSettings(MainActivity.Instance._mainSettings2.address);
                                            } else {
                                                MainActivity.Instance.saveNewSettings2(_tmpSettings);
                                            }
                                            MainActivity.Instance._mainSettings2.setFloats();
                                            // The settings are already saved when a mismatch
                                            // cancels the connection. The toast formats the sensor
                                            // name into the message, and "@T:" is still sent
                                            // below.
                                            if(cell_type_mismatch){
                                                MainActivity.Instance.cancelConnection2();
                                                // show info
                                                Toast.makeText(MainActivity.Instance, String.format(MainActivity.Instance.getResources().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        MainActivity.Instance.sensorMessage2("@T:");
                                    }
                                }
                                // The first character is skipped, the rest is read as hex, and the
                                // result is cut to 16 bits. Example: "xFFF6" gives -10. A parse
                                // error drops the sample and is logged.
                                if (!tmpMessage.startsWith("@")) {
                                    try {
                                        // data value: hex digits after the first character, taken as signed 16 bit
                                        String sPar = tmpMessage.substring(1);
                                        Long lPar = Long.parseLong(sPar, 16);
                                        int iPar = lPar.intValue();
                                        short shPar = (short) iPar;
                                        // The sample is read the same way as for the first sensor:
                                        // hex after the first character, truncated to a signed
                                        // 16-bit value.
                                        if (MainActivity.tare_f) {
                                            // while taring, average 24 samples
                                            if (avgCnt < MainActivity.avgCNT) {
                                                iAvg += shPar;
                                                avgCnt++;
                                            } else {
                                                // The triggering sample is left out. With `avgCNT` 3
                                                // and samples -5, -6 and -7, the fourth gives -18 /
                                                // 3 = -6.
                                                iAvg = iAvg / avgCnt;
                                                avgCnt = 0;
                                                // The average is passed on only with settings whose
                                                // rawFull is not 0; iAvg is reset either way.
                                                if (MainActivity.Instance._mainSettings2 != null && MainActivity.Instance._mainSettings2.rawFull != 0) {
                                                    MainActivity._modeManager2.processData(iAvg);
                                                }
                                                iAvg = 0;
                                            }
                                        } else {
                                            // Unlike the first sensor, live samples are not
                                            // broadcast; they reach the mode manager only when
                                            // settings exist and `rawFull` is not 0.
                                            if (MainActivity.Instance._mainSettings2 != null && MainActivity.Instance._mainSettings2.rawFull != 0)
                                                MainActivity._modeManager2.processData(shPar);
                                        }
                                    } catch (Exception e) {
                                        Log.d("mHandler", e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure is logged and only the current message is lost.
                        Log.d("mHandler", e.toString());
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
