/*
 * Turns the first sensor's text messages into settings and measurement samples. `ReadSettings`
 * prepares a static `CellSettings` for one sensor address, either from stored values or fresh with
 * a frame colour taken from the name. `handleMessage` then fills that object from "@" parameter
 * messages. On "@!" it saves the settings and answers with "@T:". Other messages are hex samples,
 * which are averaged while `MainActivity.tare_f` is set and otherwise broadcast and passed to
 * `_modeManager1`. Each handled message takes one entry from `MainActivity.q1` under
 * `getStreamLock1()`.
 */
package pelnerix.eu.smartcell_multi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Handles parameter and data messages received from the first sensor.
 */
class Handler1 extends Handler {
    /**
     * Held weakly so the handler does not keep the activity alive; once it is collected, every
     * message is ignored.
     */
    private final WeakReference<MainActivity> mActivity;
    /**
     * Used only as the context for the local broadcast of live samples.
     */
    private WeakReference<Context> mContext;
    /**
     * Running sum of tare samples. It is static, so all Handler1 instances share it, and it is set
     * back to 0 after each average.
     */
    private static int iAvg = 0;
    /**
     * Number of tare samples summed so far; it returns to 0 each time an average is taken.
     */
    private static int avgCnt = 0;
    /**
     * Receives the parameters of the settings transfer in progress. It is static, so a new
     * Handler1 or a `ReadSettings` call replaces it for all instances.
     */
    private static CellSettings _tmpSettings;

    /**
     * Creating a handler discards any partly filled static settings from an earlier transfer.
     */
    Handler1(MainActivity activity, Context context) {
        mActivity = new WeakReference<>(activity);
        mContext = new WeakReference<>(context);
        _tmpSettings = new CellSettings();
    }

    /**
     * Call before a settings transfer so parameters land in an object for this address. If
     * `ReadStored(addr)` returns true, the stored values are kept and name and colour are not
     * touched. Otherwise the object gets the address, the name, and a frame colour from the name:
     * "Cell [RD] 2" gives red, while "Cell" or "Cell [XX]" gives black.
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (!_tmpSettings.ReadStored(addr)) {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            // parse frame color from the "[XX]" part of the name
            if (newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")) {
                // Only the first '[' and the first ']' are used. If the ']' comes before the '[',
                // the frame is black.
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
                // The text between the brackets: for "A[GN]", open is 1 and close is 4, giving
                // "GN". The match is case-sensitive, so "[gn]" falls to the black default.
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
                // No bracket pair in the name.
                _tmpSettings.frame_color = Color.BLACK;
            }
        }
    }
    /**
     * Only what == 3 is handled; every other message is dropped.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        String tmpMessage, readMessage = null;

        // The activity is only checked for liveness; shared state is reached through the static
        // `MainActivity.Instance`.
        MainActivity activity = mActivity.get();
        Context context = mContext.get();
        if (activity != null) {

            switch (msg.what) {
                case 3:
                    try {
                        // Polling q1 and applying the message both happen under the getStreamLock1() lock,
                        // so each handled message consumes one queue entry.
                        synchronized (MainActivity.getStreamLock1()) {
                            // The text parsed is `msg.obj`. The polled queue entry only gates
                            // handling: its content is not used, and if the queue is empty the
                            // message is dropped.
                            tmpMessage = (String) msg.obj;
                            try {
                                readMessage = MainActivity.q1.poll();
                            } catch (Exception e) {
                                Log.d("mHandler", e.toString());
                            }

                            if (readMessage != null) {

                                if (tmpMessage.startsWith("@")) {
                                    // The prefix is 4 characters, so a value needs at least one
                                    // more; a bare "@|B:" sets nothing.
                                    if (4 < tmpMessage.length()) {

                                        // parameter value follows the 4 character prefix
                                        String sPar = tmpMessage.substring(4);
                                        if (tmpMessage.startsWith("@|H:")) {
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) {
                                            // Battery status goes straight to the display and is
                                            // not stored in the settings.
                                            MainActivity.Instance.showBatStatus1(Integer.parseInt(sPar));
                                        } else if (tmpMessage.startsWith("@|O:")) {
                                            int iPar = Integer.parseInt(sPar);
                                            // Only the value 1 sets the flag; any other value
                                            // leaves it as it was.
                                            if (iPar == 1) MainActivity.Instance.turnOffOk_f1 = true;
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
                                                // The rest after the "2" is kept as given.
                                                _tmpSettings.laird_version = sPar.substring(1);
                                            }

                                        } else if (tmpMessage.startsWith("@|F:")) {
                                            // Codes 1 to 7 double from 6.25 to 400. Any other code
                                            // leaves `dispRate` unchanged but is still forwarded
                                            // below.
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
                                           MainActivity.Instance.sensorMessage1("@|F:" + sPar);
                                        } else if(tmpMessage.startsWith("@<Y:")){
                                            // Besides this transfer, the cell type updates the
                                            // main settings, which are saved under "Main" twice:
                                            // once by `SaveSettings` and once by
                                            // `saveMainSettings`. It also sets
                                            // `MainActivity.Instance.cellType`, even when there
                                            // are no main settings.
                                            _tmpSettings.cellType = sPar;
                                            if(MainActivity.Instance._mainSettings != null) {
                                                MainActivity.Instance._mainSettings.cellType = sPar;
                                                MainActivity.Instance._mainSettings.address = "Main";
                                                MainActivity.Instance._mainSettings.SaveSettings("Main");
                                                MainActivity.Instance.saveMainSettings(MainActivity.Instance._mainSettings);
                                            }
                                            MainActivity.Instance.cellType = sPar;
                                        } else if (tmpMessage.startsWith("@<U:")) {
                                            _tmpSettings.natUnit = sPar;
                                            _tmpSettings.dispUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                            // Until a unit is picked in Settings, the first
                                            // sensor's native unit is the display unit.
                                            if (MainActivity.Instance._mainSettings != null && MainActivity.Instance._mainSettings.dispUnit.isEmpty()) {
                                                MainActivity.Instance._mainSettings.dispUnit = sPar;
                                                MainActivity.Instance._mainSettings.address = "Main";
                                                MainActivity.Instance._mainSettings.SaveSettings("Main");
                                            }
                                        } else if (tmpMessage.startsWith("@<M:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;
                                            // `convertRange` runs after the three range fields
                                            // hold the new value. `dispScale` is set afterwards to
                                            // the unconverted value.
                                            _tmpSettings.convertRange();
                                            _tmpSettings.dispScale = fPar;
                                        } else if (tmpMessage.startsWith("@<I:")) {
                                            _tmpSettings.direction = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@<0:")) {     //(long)
                                            // A value that fails to parse throws, is caught by the
                                            // outer handler and logged, and leaves the field
                                            // unchanged; the same holds for every parse below.
                                            Long lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {     //(long)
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
                                        } else if (tmpMessage.startsWith("@<5:")) {     //(float)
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
                                            // Both conversions run after the unit fields are set,
                                            // so they see the new unit.
                                            _tmpSettings.convertCalib();
                                            _tmpSettings.convertCheck();
                                        } else if (tmpMessage.startsWith("@<N:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.calNominal = fPar;
                                        } else if (tmpMessage.startsWith("@<L:")) {     //(float)
                                            Float fPar = Float.parseFloat(sPar);
                                            _tmpSettings.holdZ1 = fPar;
                                        } else if (tmpMessage.startsWith("@<V:")) {
                                            // "64" gives `MainActivity.volt` and "128" gives twice
                                            // that; any other value leaves `volt1` unchanged.
                                            if (sPar.equals("64")) _tmpSettings.volt1 = MainActivity.volt;
                                            else if (sPar.equals("128")) _tmpSettings.volt1 = MainActivity.volt * 2.0F;
                                        } else if (tmpMessage.startsWith("@|D:")) {
                                            _tmpSettings.calDate = sPar;
                                        } else if (tmpMessage.startsWith("@|S:")) {
                                            int iPar = Integer.parseInt(sPar);
                                            _tmpSettings.offTime = iPar;
                                        }
                                    }
                                    // This check sits outside the length test, so a bare "@!"
                                    // still ends the transfer.
                                    if (tmpMessage.startsWith("@!")) {
                                        // end of settings transfer: store received settings
                                        {
                                            // `_mainSettings1` is converted before it is saved or
                                            // `setFloats` is applied.
                                            MainActivity.Instance._mainSettings1.convertCalib();
                                            MainActivity.Instance._mainSettings1.convertCheck();

                                            // With a non-empty address, the transfer object and
                                            // `_mainSettings1` are each saved under their own
                                            // address. With an empty one, `saveNewSettings1`
                                            // receives the transfer object.
                                            if (MainActivity.Instance._mainSettings1.address.length() > 0) {
                                                _tmpSettings.SaveSettings(_tmpSettings.address);
                                                MainActivity.Instance._mainSettings1.SaveSettings(MainActivity.Instance._mainSettings1.address);
                                            } else {
                                                MainActivity.Instance.saveNewSettings1(_tmpSettings);
                                            }
                                            // Runs on both branches after saving.
                                            MainActivity.Instance._mainSettings1.setFloats();
                                        }
                                        // The reply is sent only after the settings are stored.
                                        MainActivity.Instance.sensorMessage1("@T:");
                                    }
                                }

                                // For a data message, the first character is skipped, the rest is
                                // read as hex, and the result is cut to 16 bits. Example: "xFFF6"
                                // gives 65526, then -10; "x12345" keeps only 0x2345. A parse error
                                // drops the sample and is logged.
                                if (!tmpMessage.startsWith("@"))
                                {
                                    try {
                                        // data value: hex digits after the first character, taken as signed 16 bit
                                        String sPar = tmpMessage.substring(1);
                                        // A sample with no characters after the first, or with
                                        // non-hex text, throws here and is dropped by the catch
                                        // below.
                                        Long lPar = Long.parseLong(sPar, 16);
                                        int iPar = lPar.intValue();
                                        short shPar = (short) iPar;
                                        if (MainActivity.tare_f) {
                                            // while taring, average 24 samples
                                            if (avgCnt < MainActivity.avgCNT) {
                                                // The short is widened, so negative samples lower
                                                // the sum.
                                                iAvg += shPar;
                                                avgCnt++;
                                            } else {
                                                // The sample that triggers the average is not added.
                                                // Example with `avgCNT` 4: samples 10, 11, 12 and 13
                                                // sum to 46; the fifth sample gives 46 / 4 = 11 by
                                                // integer division and is itself discarded.
                                                iAvg = iAvg / avgCnt;
                                                avgCnt = 0;
                                                // The average is passed on only with settings whose
                                                // rawFull is not 0; iAvg is reset either way.
                                                if (MainActivity.Instance._mainSettings1 != null && MainActivity.Instance._mainSettings1.rawFull != 0) {
                                                    MainActivity._modeManager1.processData(iAvg);
                                                }
                                                iAvg = 0;
                                            }
                                        } else {
                                            // Every live sample is broadcast with action "31" and
                                            // the 16-bit value under "raw", even when no mode
                                            // processing follows.
                                            Intent intent = new Intent("31");
                                            intent.putExtra("raw", shPar);
                                            LocalBroadcastManager.getInstance(context).
                                                    sendBroadcast(intent);
                                            // Live samples go to the mode manager only when
                                            // settings exist and `rawFull` is not 0.
                                            if (MainActivity.Instance._mainSettings1 != null && MainActivity.Instance._mainSettings1.rawFull != 0) {
                                                MainActivity._modeManager1.processData(shPar);
                                            }
                                        }

                                    } catch (Exception e) { Log.d("mHandler", e.toString()); }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is logged and only this message is lost; the handler keeps
                        // taking later ones.
                        Log.d("mHandler", e.toString());
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
