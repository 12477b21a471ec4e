/*
 * Sorts text lines from cell 7 into settings replies, which start with "@", and raw samples, which
 * do not. Settings replies fill the shared _tmpSettings record field by field. The "@!" line
 * closes an exchange: it saves or hands over the collected settings, cancels the connection when
 * the reported cell type differed from the main settings, and sends "@T:" back. Raw samples are
 * read as 16-bit signed hex, averaged while taring, and passed to MainActivity._modeManager7 once
 * the cell 7 settings hold a non-zero rawFull. ReadSettings replaces _tmpSettings, so replies that
 * follow it land on a fresh record.
 */
package pelnerix.eu.smartcell_multi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import java.lang.ref.WeakReference;

class Handler7 extends android.os.Handler {
    /**
     * Static, so every Handler7 instance shares one record. The constructor and ReadSettings each
     * replace it with a new CellSettings, and the "@" replies in handleMessage write into
     * whichever record is current.
     */
    private static CellSettings _tmpSettings;
    /**
     * Tare averaging state: avgCnt counts the samples summed into iAvg since the last average.
     * Both are static, so they carry over across messages and handler instances.
     */
    private static int avgCnt, iAvg;
    /**
     * Set by each "@<Y:" reply and read when "@!" arrives. It keeps its last value until the next
     * "@<Y:", so an exchange without one reuses the previous result.
     */
    private static boolean cell_type_mismatch;

    /**
     * Weak, so a queued message does not keep the activity alive; handleMessage drops messages
     * once the activity has been collected.
     */
    private final WeakReference<MainActivity> mActivity;

    Handler7(MainActivity activity) {
        mActivity = new WeakReference<>(activity);
        _tmpSettings = new CellSettings();
    }

    /**
     * Starts a fresh record for addr. When ReadStored finds nothing for that address, the record
     * gets addr, newName and a frame colour taken from the first bracketed code in the name. For
     * example, "Cell [RD]" gives "RD" and Color.RED. An unknown code, no brackets, or a "]" before
     * the first "[" (as in "a]b[RD]") gives black. A stored record keeps its stored values.
     */
    void ReadSettings(String addr, String newName) {
        _tmpSettings = new CellSettings();
        if (!_tmpSettings.ReadStored(addr)) {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            if (newName.contains("[") && newName.indexOf("]") > newName.indexOf("[")) {
                int open = newName.indexOf("[");
                int close = newName.indexOf("]");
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

    @SuppressLint("StringFormatInvalid")
    @Override
    public synchronized void handleMessage(android.os.Message msg) {
        MainActivity activity = mActivity.get();
        if (activity != null) {
            switch (msg.what) {
                case 3:
                    try{
                        synchronized (MainActivity.getStreamLock7()) {
                            Long lPar;
                            int iPar;
                            short shPar;
                            String readMessage = null;
                            Float fPar;
                            String tmpMessage = (String) msg.obj;
                            try {
                                // Each message removes one entry from q7. The line is processed
                                // only when that entry is non-null, but the text actually parsed
                                // is msg.obj.
                                readMessage = MainActivity.q7.poll();
                            } catch (Exception e) {
                                Log.d("mHandler", e.toString());
                            }
                            if (readMessage != null) {
                                if (tmpMessage.startsWith("@")) {
                                    // Every parameter code here is four characters long, so a
                                    // reply needs at least one character after it. "@!" is too
                                    // short for this block and is handled below.
                                    if (4 < tmpMessage.length()) {
                                        String sPar = tmpMessage.substring(4);

                                        if (tmpMessage.startsWith("@|H:")) {
                                            _tmpSettings.chanel = sPar;
                                        } else if (tmpMessage.startsWith("@|B:")) {
                                            MainActivity.Instance.showBatStatus7(Integer.parseInt(sPar));
                                        } else if (tmpMessage.startsWith("@|O:")) {
                                            // Only a value of 1 sets turnOffOk_f7; any other value
                                            // leaves it as it was.
                                            if (Integer.parseInt(sPar) == 1) {
                                                MainActivity.Instance.turnOffOk_f7 = true;
                                            }
                                        } else if (tmpMessage.startsWith("@|R:")) {
                                            _tmpSettings.maxRate = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@|X:")) {
                                            // The first character selects the kind: "1" carries a
                                            // packed decimal integer and "2" a string stored as
                                            // is. Any other leading character is ignored.
                                            if (sPar.startsWith("1")) {
                                                int d = Integer.parseInt(sPar.substring(1));
                                                int version = d >> 24;
                                                int major = (d >> 8) & 0x0000ff;
                                                int minor = d & 0x0000ff;
                                                _tmpSettings.firmware = "9." + version + "." + major + "." + minor;

                                            } else if (sPar.startsWith("2")) {
                                                _tmpSettings.laird_version = sPar.substring(1);
                                            }
                                        } else if (tmpMessage.startsWith("@|F:")) {

                                            // Codes 1 to 7 pick rates from 6.25, doubling each
                                            // step up to 400. Any other code leaves dispRate
                                            // unchanged, yet the reply is forwarded to
                                            // sensorMessage7 in every case.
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
                                            }
                                            MainActivity.Instance.sensorMessage7("@|F:" + sPar);
                                        } else if (tmpMessage.startsWith("@<Y:")) {
                                            // Compared with _mainSettings.cellType, not with the
                                            // cell 7 record. Only a matching type is copied into
                                            // _tmpSettings; a mismatch is acted on when "@!"
                                            // arrives.
                                            if (sPar.equals(MainActivity.Instance._mainSettings.cellType)) {  // check type if settings match
                                                _tmpSettings.cellType = sPar;
                                                cell_type_mismatch = false;
                                            }
                                            else
                                                cell_type_mismatch = true;
                                        } else if (tmpMessage.startsWith("@<U:")) {
                                            // One unit reply sets the native, display and check
                                            // units together.
                                            _tmpSettings.natUnit = sPar;
                                            _tmpSettings.dispUnit = sPar;
                                            _tmpSettings.chkUnit = sPar;
                                        } else if (tmpMessage.startsWith("@<M:")) {
                                            // The range goes into all three range fields before
                                            // convertRange runs, and dispScale is then set to the
                                            // raw parsed value rather than a converted one.
                                            fPar = Float.parseFloat(sPar);
                                            _tmpSettings.natRange = fPar;
                                            _tmpSettings.dispRange = fPar;
                                            _tmpSettings.checkRange = fPar;
                                            _tmpSettings.convertRange();
                                            _tmpSettings.dispScale = fPar;
                                        } else if (tmpMessage.startsWith("@<I:")) {
                                            _tmpSettings.direction = Integer.parseInt(sPar);
                                        } else if (tmpMessage.startsWith("@<0:")) {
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
                                            // "64" uses MainActivity.volt and "128" uses twice
                                            // that; any other value leaves volt1 unchanged.
                                            if (sPar.equals("64")) {
                                                _tmpSettings.volt1 = MainActivity.volt;
                                            } else if (sPar.equals("128")) {
                                                _tmpSettings.volt1 = MainActivity.volt * 2;
                                            }
                                        } else if (tmpMessage.startsWith("@|D:")) {
                                            _tmpSettings.calDate = sPar;
                                        } else if (tmpMessage.startsWith("@|S:")) {
                                            iPar = Integer.parseInt(sPar);
                                            _tmpSettings.offTime = iPar;
                                        }
                                    }
                                    // "@!" closes the exchange. The conversions run on
                                    // _mainSettings7; when it already has an address, both records
                                    // are saved under their own addresses, otherwise _tmpSettings
                                    // is passed to saveNewSettings7. Saving happens before the
                                    // type check, so a mismatched cell's settings are still stored
                                    // before the connection is cancelled.
                                    if (tmpMessage.startsWith("@!")) {
                                        MainActivity.Instance._mainSettings7.convertCalib();
                                        MainActivity.Instance._mainSettings7.convertCheck();
                                        if (MainActivity.Instance._mainSettings7.address.length() > 0) {
                                            _tmpSettings.SaveSettings(_tmpSettings.address);
                                            MainActivity.Instance._mainSettings7.SaveSettings(MainActivity.Instance._mainSettings7.address);
                                        } else {
                                            MainActivity.Instance.saveNewSettings7(_tmpSettings);
                                        }
                                        MainActivity.Instance._mainSettings7.setFloats();
                                        // all settings received check type if valid
                                        if(cell_type_mismatch){
                                            MainActivity.Instance.cancelConnection7();
                                            Toast.makeText(MainActivity.Instance, String.format(MainActivity.Instance.getResources().getString(R.string.msg_cell_type_missmatch), _tmpSettings.name), Toast.LENGTH_LONG).show();
                                        }
                                        // Sent after every "@!", including when the connection was
                                        // just cancelled.
                                        MainActivity.Instance.sensorMessage7("@T:");
                                    }
                                }
                                if (!tmpMessage.startsWith("@")) {  // raw sample, hex after the first character
                                    try {
                                        // The first character is skipped whatever it is, and the
                                        // rest is read as hex. Casting to short keeps the low 16
                                        // bits as a signed value, so "xFFFE" gives 65534 and then
                                        // -2.
                                        lPar = Long.parseLong(tmpMessage.substring(1), 16);
                                        iPar = lPar.intValue();
                                        shPar = (short) iPar;
                                        // While tare_f is set, avgCNT samples are summed, and the
                                        // next sample triggers the average and is itself
                                        // discarded. With avgCNT 4, samples one to four are summed
                                        // and the fifth divides by 4. Integer division truncates
                                        // toward zero, so a sum of -7 gives -1. An avgCNT of 0
                                        // makes the division throw, which the catch below logs.
                                        if (MainActivity.tare_f) {
                                            if (avgCnt < MainActivity.avgCNT) {
                                                avgCnt++;
                                                iAvg += shPar;
                                            }
                                            else {
                                                iAvg /= avgCnt;
                                                avgCnt = 0;
                                                // Samples are passed on only once cell 7 settings
                                                // with a non-zero rawFull exist; iAvg is reset
                                                // either way.
                                                if (MainActivity.Instance._mainSettings7 != null && MainActivity.Instance._mainSettings7.rawFull != 0) {
                                                    MainActivity._modeManager7.processData(iAvg);
                                                }
                                                iAvg = 0;
                                            }
                                        }
                                        else
                                        if (MainActivity.Instance._mainSettings7 != null && MainActivity.Instance._mainSettings7.rawFull != 0)
                                            MainActivity._modeManager7.processData(shPar);
                                    } catch (Exception e) {
                                        Log.d("mHandler", e.toString());
                                    }
                                }
                            }
                        }
                    }catch (Exception e) {
                        Log.d("mHandler", e.toString());
                    }
                    break;
            }
        }
    }
}
