/*
 * Reads the lines sent for this sensor and sorts them into settings updates, commits and
 * measurement samples. Each "@" line with a four-character prefix sets one field of a shared
 * pending CellSettings, and that object is replaced by the constructor and by ReadSettings. A line
 * beginning with "@!" saves the pending object, or passes it to MainActivity when _mainSettings6
 * has no address, and cancels the connection if "@<Y:" reported a different cell type. The
 * remaining lines are hex samples forwarded to _modeManager6, either singly or as averages while
 * MainActivity.tare_f is set.
 */
package pelnerix.eu.smartcell_multi;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * Parses the text lines for the sensor wired to the *6 members of MainActivity (q6, getStreamLock6(),
 * _mainSettings6, _modeManager6). The static state is shared by every Handler6 instance and is
 * separate from Handler5's.
 */
class Handler6 extends Handler {

    /**
     * Only decides whether a message is processed at all; the parsing reaches the activity through
     * MainActivity.Instance.
     */
    private final WeakReference<MainActivity> mActivity;
    /**
     * Static target of every "@" field line. The constructor or ReadSettings replaces it for all
     * Handler6 instances, and "@!" commits whatever it holds at that moment.
     */
    private static CellSettings _tmpSettings;

    /**
     * Number of samples added to iAvg in the current tare group; it goes back to 0 after each
     * average.
     */
    private static int avgCnt;
    /**
     * Sum of the current group and then, briefly, its average. Samples are limited to the signed
     * 16-bit range, so an int holds 65536 of them without overflow.
     */
    private static int iAvg;

    /**
     * Only "@<Y:" changes this flag, so a value set for one commit stays in force for later
     * commits until a new "@<Y:" line arrives.
     */
    private static boolean cell_type_mismatch;

    Handler6(MainActivity activity) {
        mActivity = new WeakReference<>(activity);
        // Ensures the field lines always have an object to write into; this also drops any
        // settings another instance had pending.
        _tmpSettings = new CellSettings();
    }

    /**
     * Replaces the pending settings for addr. If ReadStored returns true, its values are kept and
     * newName is ignored. Otherwise the address and name are set, and the frame color is read from
     * a two-letter tag between the first "[" and the first "]".
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (!_tmpSettings.ReadStored(addr)) {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;

            // Without the contains check, "x]" would pass, because indexOf("[") is -1 and
            // indexOf("]") is 1. A name like "b]c[GN]" fails the test (1 < 3) and stays black.
            if (newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")) {
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
                // Example: "Cell [BE]" gives open 5 and close 8, so color is "BE", which maps to
                // blue.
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
                    // An unknown or empty tag gives black, just as a name without brackets does.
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
     * Handles only what == 3. It is synchronized on the handler, and the body also holds the
     * monitor from MainActivity.getStreamLock6() around polling q6 and parsing.
     */
    @Override
    public synchronized void handleMessage(Message msg) {
        MainActivity activity = mActivity.get();
        if (activity != null) {
            switch (msg.what) {
//WE GET MESSAGE FROM BT
                case 3:
                    try {
                        // The lock on getStreamLock6() is held from the poll to the end of
                        // parsing, so anything else that synchronizes on it waits until the line
                        // is finished.
                        synchronized (MainActivity.getStreamLock6()) {
                            String tmpMessage = (String) msg.obj;
                            String readMessage = null;
                            try {
                                // One q6 entry is consumed for each handled message. An empty
                                // queue means the line in msg.obj is skipped, and the polled text
                                // itself is never parsed.
                                readMessage = MainActivity.q6.poll();
                            } catch (Exception e) {
                                // A failed poll is logged, and readMessage stays null, so the line
                                // is skipped.
                                Log.d("mHandler", e.toString());
                            }
                            if (null != readMessage) {
                                String sPar;
                                Long lPar;
                                Float fPar;
                                int iPar;

                                // Settings lines carry a four-character prefix before the value. A
                                // line such as "@!" that is too short for any prefix can still
                                // reach the commit check below.
                                if (tmpMessage.startsWith("@")) {
                                    if (4 < tmpMessage.length()) {
                                        // Example: "@|S:300" gives sPar "300", so offTime is set
                                        // to 300. A value that cannot be parsed throws to the
                                        // outer catch, which logs it and skips the rest of the
                                        // line, including any commit.
                                        sPar = tmpMessage.substring(4);

                                        if (tmpMessage.startsWith("@|H:")) {
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) {
                                            MainActivity.Instance.showBatStatus6(Integer.parseInt(sPar));
                                        } else if (tmpMessage.startsWith("@|O:")) {
                                            // Only a value of exactly 1 sets the flag; other
                                            // numbers leave it untouched.
                                            if (Integer.parseInt(sPar) == 1)
                                                MainActivity.Instance.turnOffOk_f6 = true;
                                        } else if (tmpMessage.startsWith("@|R:")) {
                                            _tmpSettings.maxRate = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@|X:")) {
                                            // A leading "1" marks a packed firmware number and a
                                            // leading "2" marks text kept as is; any other first
                                            // character changes neither field.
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
                                            // Codes 1 to 7 map to rates that double from 6.25 to
                                            // 400. Any other code keeps the current dispRate but
                                            // is still passed on below.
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
                                            MainActivity.Instance.sensorMessage6("@|F:" + sPar);
                                        } else if (tmpMessage.startsWith("@<Y:")) {
                                            // Checked against
                                            // MainActivity.Instance._mainSettings.cellType. Only a
                                            // match copies the type and clears the flag; a
                                            // mismatch leaves the pending cellType as it was.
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
                                            // natRange, dispRange and checkRange are set before
                                            // convertRange runs. dispScale is assigned after the
                                            // call and keeps the value exactly as sent.
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;
                                            _tmpSettings.convertRange();
                                            _tmpSettings.dispScale = fPar;
                                        } else if (tmpMessage.startsWith("@<I:")) {
                                            _tmpSettings.direction = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@<0:")) {
                                            // Decimal parsing, unlike the hex samples: "@<1:52000"
                                            // stores 52000 in rawFull.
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
                                            // Both "@<U:" and "@<C:" write chkUnit, so the later
                                            // of the two lines wins. convertCalib and convertCheck
                                            // run once both units are in place.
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
                                            // volt1 changes only for "64" (one times
                                            // MainActivity.volt) or "128" (two times); any other
                                            // value leaves it as it was.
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
                                        MainActivity.Instance._mainSettings6.convertCalib();
                                        MainActivity.Instance._mainSettings6.convertCheck();
                                        // If _mainSettings6 has an address, both objects are
                                        // saved, each under its own address. With an empty
                                        // address, the pending object goes to saveNewSettings6.
                                        if (MainActivity.Instance._mainSettings6.address.length() > 0) {
                                            _tmpSettings.SaveSettings(_tmpSettings.address);
                                            MainActivity.Instance._mainSettings6.SaveSettings(MainActivity.Instance._mainSettings6.address);
                                        } else {
                                            MainActivity.Instance.saveNewSettings6(_tmpSettings);
                                        }
                                        MainActivity.Instance._mainSettings6.setFloats();
                                        // The settings are saved before this check, so a mismatch
                                        // still leaves them stored. The connection is then
                                        // cancelled and the toast shows the pending device name,
                                        // and "@T:" follows in either case.
                                        if (cell_type_mismatch) {
                                            MainActivity.Instance.cancelConnection6();
                                            Toast.makeText(MainActivity.Instance,
                                                    String.format(MainActivity.Instance.getResources().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        MainActivity.Instance.sensorMessage6("@T:");
                                    }
                                }

                                //Parse raw readings from BT: hex value after the first character
                                if (!tmpMessage.startsWith("@")) {
                                    try {
                                        // Hex after the first character. Only the low 16 bits
                                        // survive, read as signed: "xFFFE" and "x1FFFE" give -2,
                                        // and "x8000" gives -32768. Failures are logged.
                                        lPar = Long.parseLong(tmpMessage.substring(1), 16);
                                        iPar = (int)(long) lPar;
                                        short shPar = (short)iPar;

                                        // With tare_f set, avgCNT samples are summed and the next
                                        // one triggers the average without being added. For avgCNT
                                        // 3, the samples -3, 6 and 9 sum to 12, and the fourth
                                        // sample makes 12 / 3 = 4 go to processData.
                                        if (MainActivity.tare_f) {
                                            if (avgCnt < MainActivity.avgCNT) {
                                                iAvg += shPar;
                                                avgCnt++;
                                            } else {
                                                // The division truncates toward zero, so a sum of 5
                                                // over 2 gives 2. If avgCNT is 0 or less, avgCnt is
                                                // 0 here and an ArithmeticException is thrown and
                                                // logged.
                                                iAvg /= avgCnt;
                                                avgCnt = 0;
                                                // The sum and counter are reset even when no
                                                // settings are loaded or rawFull is 0, so that group
                                                // is discarded.
                                                if ((MainActivity.Instance._mainSettings6 != null) && (MainActivity.Instance._mainSettings6.rawFull != 0)) {
                                                    MainActivity._modeManager6.processData(iAvg);
                                                }
                                                iAvg = 0;
                                            }
                                        } else {
                                            // Each sample goes straight to processData when tare_f
                                            // is clear. Any partial group stays in the static
                                            // fields until tare mode resumes.
                                            if ((MainActivity.Instance._mainSettings6 != null) && (MainActivity.Instance._mainSettings6.rawFull != 0)) {
                                                MainActivity._modeManager6.processData(shPar);
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.d("mHandler", e.toString());
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the locked block, such as msg.obj not being a String or
                        // a bad number in a settings line, is logged here, and the handler carries
                        // on with the next message.
                        Log.d("mHandler", e.toString());
                    }
            }
        }
    }

}
