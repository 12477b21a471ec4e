/*
 * Turns each text line handed to the handler into either a settings update or a measurement
 * sample. Lines that start with "@" write single fields of a pending CellSettings, which
 * ReadSettings seeds from storage or from the device name. A line that starts with "@!" commits
 * that object, either saving it or handing it to MainActivity, and then acts on the cell-type flag
 * that an earlier "@<Y:" line set. Any other line is a hex sample that goes to the mode manager,
 * either one at a time or as a group average while the tare flag is set. The "@" lines fill
 * whatever object the constructor or the last ReadSettings call left in the shared field, so
 * ReadSettings must run before a device's settings lines for them to land on that device's record.
 */
package pelnerix.eu.smartcell_multi;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Parses the text lines for the sensor wired to the *5 members of MainActivity (q5, getStreamLock5(),
 * _mainSettings5, _modeManager5). All state below is static, so every Handler5 instance shares one
 * pending settings object, one averaging buffer and one mismatch flag. Handler6 keeps its own
 * copies.
 */
class Handler5 extends Handler {

    /**
     * handleMessage does nothing once the activity has been collected, but the parsing itself goes
     * through the static MainActivity.Instance rather than this reference.
     */
    private final WeakReference<MainActivity> mActivity;
    /**
     * The settings being built up from "@" lines. Because the field is static, a new Handler5 or a
     * ReadSettings call replaces it for every instance, and "@!" commits whatever it holds at that
     * moment.
     */
    private static CellSettings _tmpSettings;

    /**
     * Counts the samples summed into iAvg during tare mode, and is reset to 0 each time an average
     * is produced.
     */
    private static int avgCnt;
    /**
     * Holds the running sum of signed 16-bit samples, and briefly the average. Each sample lies in
     * -32768..32767, so an int can hold at least 65536 of them without overflow.
     */
    private static int iAvg;

    /**
     * Set by "@<Y:" and read by "@!". Only "@<Y:" changes it, so its value carries over into later
     * commits until another "@<Y:" line arrives.
     */
    private static boolean cell_type_mismatch;

    Handler5(MainActivity activity) {
        mActivity = new WeakReference<>(activity);
        // Gives the parser an object to write into even if ReadSettings is never called. It also
        // throws away any pending settings another instance was building.
        _tmpSettings = new CellSettings();
    }

    /**
     * Starts fresh pending settings for the device at addr. When ReadStored returns true, the
     * stored values stand and newName is ignored. When it returns false, the address and name are
     * filled in and the frame color is taken from a bracketed tag in the name.
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (!_tmpSettings.ReadStored(addr)) {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;

            // The contains check is needed: for "ab]", indexOf("[") is -1 and indexOf("]") is 2,
            // so the second test alone would pass. Only the first "[" and the first "]" count, so
            // "a]b[RD]" fails because 1 < 3 and gets black.
            if (newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")) {
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
                // Example: "Load [RD]" gives open 5, close 8 and color "RD", which maps to red.
                // "[]" gives an empty tag, which falls to the default.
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
     * Only what == 3 is handled. The method is synchronized on this handler, and the body also
     * holds the monitor from MainActivity.getStreamLock5() while it polls q5 and parses.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        MainActivity activity = mActivity.get();
        if (activity != null) {
            switch (msg.what) {
//WE GET MESSAGE FROM BT
                case 3:
                    try {
                        // Polling and parsing both run inside the monitor of getStreamLock5(), so
                        // they exclude any other code that synchronizes on that same object.
                        synchronized (MainActivity.getStreamLock5()) {
                            String tmpMessage = (String) msg.obj;
                            String readMessage = null;
                            try {
                                // Each handled message removes one entry from q5. The entry only
                                // decides whether the line is parsed, since the text actually
                                // parsed is msg.obj.
                                readMessage = MainActivity.q5.poll();
                            } catch (Exception e) {
                                // A failed poll is logged and leaves readMessage null, so this
                                // message is dropped without parsing.
                                Log.d("mHandler", e.toString());
                            }
                            if (null != readMessage) {
                                String sPar;
                                Long lPar;
                                Float fPar;
                                int iPar;

                                // A settings line is a four-character prefix such as "@|R:" or
                                // "@<M:" followed by the value. Lines of four characters or fewer
                                // set no field but can still trigger the "@!" commit below.
                                if (tmpMessage.startsWith("@")) {
                                    if (4 < tmpMessage.length()) {
                                        // Example: "@|R:400" gives sPar "400", so maxRate becomes
                                        // 400. A value that fails Integer, Long or Float parsing
                                        // throws to the outer catch, which logs it and skips the
                                        // rest of the line, including the commit check.
                                        sPar = tmpMessage.substring(4);

                                        if (tmpMessage.startsWith("@|H:")) {
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) {
                                            MainActivity.Instance.showBatStatus5(Integer.parseInt(sPar));
                                        } else if (tmpMessage.startsWith("@|O:")) {
                                            // Only the value 1 sets the flag; any other number
                                            // leaves it as it was.
                                            if (Integer.parseInt(sPar) == 1)
                                                MainActivity.Instance.turnOffOk_f5 = true;
                                        } else if (tmpMessage.startsWith("@|R:")) {
                                            _tmpSettings.maxRate = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@|X:")) {
                                            // The first character of the value picks the target:
                                            // "1" is a packed firmware number, "2" is text stored
                                            // as is, and anything else leaves both fields
                                            // unchanged.
                                            if (sPar.startsWith("1")) {
                                                //split the packed number into 3 parts and combine them into a string with "."
                                                int d = Integer.parseInt(sPar.substring(1));
                                                int version = d >> 24;
                                                int major = (d >> 8) & 0xff;
                                                int minor = d & 0xff;
                                                _tmpSettings.firmware = "9." + version + "." + major + "." + minor;
                                            } else if (sPar.startsWith("2")) {
                                                _tmpSettings.laird_version = sPar.substring(1);
                                            }
                                        } else if (tmpMessage.startsWith("@|F:")) {
                                            // Codes 1 to 7 double the rate at each step, from 6.25
                                            // up to 400. Any other code leaves dispRate unchanged,
                                            // but the line is still forwarded below with its raw
                                            // code.
                                            switch (Integer.parseInt(sPar)) {
                                                case 1:
                                                    _tmpSettings.dispRate = 6.25f;
                                                    break;
                                                case 2:
                                                    _tmpSettings.dispRate = 12.5f;
                                                    break;
                                                case 3:
                                                    _tmpSettings.dispRate = 25.0f;
                                                    break;
                                                case 4:
                                                    _tmpSettings.dispRate = 50.0f;
                                                    break;
                                                case 5:
                                                    _tmpSettings.dispRate = 100.0f;
                                                    break;
                                                case 6:
                                                    _tmpSettings.dispRate = 200.0f;
                                                    break;
                                                case 7:
                                                    _tmpSettings.dispRate = 400.0f;
                                                    break;
                                            }
                                            MainActivity.Instance.sensorMessage5("@|F:" + sPar);
                                        } else if (tmpMessage.startsWith("@<Y:")) {
                                            // Compared with the cell type in
                                            // MainActivity.Instance._mainSettings. On a match the
                                            // type is copied and the flag is cleared. On a
                                            // mismatch, the pending cellType keeps its earlier
                                            // value.
                                            if (sPar.equals(MainActivity.Instance._mainSettings.cellType)) {
                                                _tmpSettings.cellType = sPar;
                                                cell_type_mismatch = false;
                                            } else {
                                                cell_type_mismatch = true;
                                            }
                                        } else if (tmpMessage.startsWith("@<U:")) {
                                            _tmpSettings.natUnit = sPar;
                                            _tmpSettings.dispUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                        } else if (tmpMessage.startsWith("@<M:")) {
                                            // All three ranges take the sent value before
                                            // convertRange runs. dispScale is set afterwards, so
                                            // it always holds the value as sent, whatever
                                            // convertRange does to the other fields.
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;
                                            _tmpSettings.convertRange();
                                            _tmpSettings.dispScale = fPar;
                                        } else if (tmpMessage.startsWith("@<I:")) {
                                            _tmpSettings.direction = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@<0:")) {
                                            // These raw fields are parsed as decimal, unlike the
                                            // hex samples further down; for example, "@<0:-1200"
                                            // stores -1200.
                                            lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawZero = lPar;
                                        } else if (tmpMessage.startsWith("@<1:")) {
                                            lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawFull = lPar;
                                        } else if (tmpMessage.startsWith("@<2:")) {
                                            lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNZero = lPar;
                                        } else if (tmpMessage.startsWith("@<3:")) {
                                            lPar = Long.parseLong(sPar);
                                            _tmpSettings.rawNFull = lPar;
                                        } else if (tmpMessage.startsWith("@<4:")) {
                                            lPar = Long.parseLong(sPar);
                                            _tmpSettings.raw0mv1 = lPar;
                                        } else if (tmpMessage.startsWith("@<5:")) {
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.maxmv1 = fPar;
                                        } else if (tmpMessage.startsWith("@<6:")) {
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.grad1 = fPar;
                                        } else if (tmpMessage.startsWith("@<E:")) {
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.tareZero = fPar;
                                        } else if (tmpMessage.startsWith("@<C:")) {
                                            // chkUnit is overwritten here as it is by "@<U:", so
                                            // whichever of those two lines comes last decides its
                                            // value. The two conversions run after both units are
                                            // set.
                                            _tmpSettings.calUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                            _tmpSettings.convertCalib();
                                            _tmpSettings.convertCheck();
                                        } else if (tmpMessage.startsWith("@<N:")) {
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.calNominal = fPar;
                                        } else if (tmpMessage.startsWith("@<L:")) {
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.holdZ1 = fPar;
                                        } else if (tmpMessage.startsWith("@<V:")) {
                                            // Only "64" and "128" change volt1, to one or two
                                            // times MainActivity.volt; any other value leaves it
                                            // unchanged.
                                            if (sPar.equals("64")) {
                                                _tmpSettings.volt1 = MainActivity.volt;
                                            } else if (sPar.equals("128")) {
                                                _tmpSettings.volt1 = 2 * MainActivity.volt;
                                            }
                                        } else if (tmpMessage.startsWith("@|D:")) {
                                            _tmpSettings.calDate = sPar;
                                        } else if (tmpMessage.startsWith("@|S:")) {
                                            iPar = Integer.parseInt(sPar);
                                            _tmpSettings.offTime = iPar;
                                        }
                                    }
                                    //now if tmpMessage starts with @! - we need to save it
                                    if (tmpMessage.startsWith("@!")) {
                                        MainActivity.Instance._mainSettings5.convertCalib();
                                        MainActivity.Instance._mainSettings5.convertCheck();
                                        // If _mainSettings5 has an address, the pending object is
                                        // saved under its own address and _mainSettings5 under its
                                        // own. With an empty address, the pending object goes to
                                        // saveNewSettings5 instead.
                                        if (MainActivity.Instance._mainSettings5.address.length() > 0) {
                                            _tmpSettings.SaveSettings(_tmpSettings.address);
                                            MainActivity.Instance._mainSettings5.SaveSettings(MainActivity.Instance._mainSettings5.address);

                                        } else {
                                            MainActivity.Instance.saveNewSettings5(_tmpSettings);
                                        }
                                        MainActivity.Instance._mainSettings5.setFloats();
                                        // The save has already run by this point, so settings with
                                        // a mismatched cell type are still stored. The connection
                                        // is then cancelled and a toast names the pending device.
                                        // "@T:" is sent whether or not there was a mismatch.
                                        if (cell_type_mismatch) {
                                            MainActivity.Instance.cancelConnection5();
                                            Toast.makeText(MainActivity.Instance,
                                                    String.format(MainActivity.Instance.getResources().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        MainActivity.Instance.sensorMessage5("@T:");
                                    }
                                }

                                //Parse raw readings from BT: hex value after the first character
                                if (!tmpMessage.startsWith("@")) {
                                    try {
                                        // The first character is skipped and the rest is read as
                                        // hex. The short cast keeps the low 16 bits as a signed
                                        // value: "xFFFE" and "x1FFFE" both give -2, and "x7FFF"
                                        // gives 32767. Empty, one-character or non-hex text throws
                                        // and is logged.
                                        lPar = Long.parseLong(tmpMessage.substring(1), 16);
                                        iPar = (int)(long) lPar;
                                        short shPar = (short)iPar;

                                        // While tare_f is set, samples are averaged in groups.
                                        // With avgCNT 4, the samples 10, 20, 30 and 40 bring the
                                        // sum to 100; the fifth sample is not added but triggers
                                        // 100 / 4 = 25. So one sample out of every avgCNT + 1 is
                                        // dropped.
                                        if (MainActivity.tare_f) {
                                            if (avgCnt < MainActivity.avgCNT) {
                                                iAvg += shPar;
                                                avgCnt++;
                                            } else {
                                                // Integer division truncates toward zero, so a sum
                                                // of -7 over 2 gives -3. When avgCNT is 0 or less,
                                                // avgCnt is 0 here and the division throws
                                                // ArithmeticException, which the catch below logs.
                                                iAvg /= avgCnt;
                                                avgCnt = 0;
                                                // The average is computed and the sum reset even
                                                // when no settings are loaded or rawFull is 0; in
                                                // that case the group is simply lost.
                                                if ((MainActivity.Instance._mainSettings5 != null) && (MainActivity.Instance._mainSettings5.rawFull != 0)) {
                                                    MainActivity._modeManager5.processData(iAvg);
                                                }
                                                iAvg = 0;
                                            }
                                        } else {
                                            // Outside tare mode each sample is passed on directly
                                            // under the same check. A partial sum left from an
                                            // earlier tare period stays in iAvg and avgCnt and
                                            // carries on when tare_f is set again.
                                            if ((MainActivity.Instance._mainSettings5 != null) && (MainActivity.Instance._mainSettings5.rawFull != 0)) {
                                                MainActivity._modeManager5.processData(shPar);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d("mHandler", e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catches anything thrown while the lock is held, such as a
                        // ClassCastException when msg.obj is not a String, or a failed settings
                        // parse. The line is logged and the next message is handled normally.
                        Log.d("mHandler", e.toString());
                    }
            }
        }
    }

}
