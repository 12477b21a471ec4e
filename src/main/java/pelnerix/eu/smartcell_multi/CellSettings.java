/*
 * Holds the saved settings of one connected cell, keyed by its address, and derives unit
 * conversions from them. ReadStored and SaveSettings map each field to a SharedPreferences file
 * whose name is the address reduced to letters and digits, with keys taken from string resources.
 * After loading, ReadStored calls convertRange, convertCalib and convertCheck, which find the
 * native and target units in the unit array for the cell type and take the factor from the
 * matching table; setFloats then copies the raw calibration points to floats. Derived fields are
 * never saved and are rebuilt on each load, and every method that reads storage or resources needs
 * MainActivity.Instance set.
 */
package pelnerix.eu.smartcell_multi;

import android.content.Context;
import android.content.SharedPreferences;

public class CellSettings {
    /**
     * Force factors: the entry at [i][j] multiplies a value in the unit at position i of
     * R.array.force_array to give it in the unit at position j, so each diagonal entry is 1 and
     * rows and columns follow that array's order.
     */
    private Float[][] convF = {{1f, 0.10197f, 0.2248f, 0.00010197f},{9.806806f, 1f, 2.2046f, 0.001f},{4.4483986f ,0.45359704f, 1f, 0.00045359702f},{9806.806f, 1000f, 2204.6f, 1f}};
    /**
     * Torque factors, indexed the same way as convF but by the order of R.array.torque_array.
     */
    private Float[][] convM = {{1f, 10f, 100f, 10.1972f, 8.850749f, 0.7375624f},{0.1f, 1f, 10f, 1.0197f, 0.8850749f, 0.07375624f},{0.01f, 0.1f, 1f, 0.102f, 0.08850749f, 0.007375624f},{0.098066136f, 0.98066133f, 9.806614f, 1f, 0.86795884f, 0.07232989f},{0.11298479f, 1.1298479f, 11.298479f, 1.1521f, 1f, 0.083333336f},{1.3558174f, 13.558174f, 135.58174f, 13.8255f, 12f, 1f}};
    /**
     * The pressure table has a single entry of 1, so every pressure conversion ends with a factor
     * of 1: the only pair that matches is position 0 to 0, and any other pair is outside the
     * table.
     */
    private Float[][] convP = {{1f}};
    /**
     * ReadStored treats an empty stored address as meaning no settings were saved.
     */
    public String address = "";
    public String name = "";
    String firmware = "";
    String laird_version = "";
    String cellType = "";
    private String design = "";
    private String serial = "";
    String chanel = "";
    Integer maxRate = 0;
    String natUnit = "";
    /**
     * Full-scale range in natUnit, the base from which dispRange and checkRange are derived.
     */
    Float natRange = 0f;
    /**
     * Derived by convertRange and never saved; ReadStored zeroes it before recomputing.
     */
    Float dispRange = 0f;
    Float dispScale = 0f;
    Integer direction = 0;
    Long rawNZero = 0l;
    Long rawNFull = 0l;
    Long rawZero = 0l;
    Long rawFull = 0l;
    Float tareZero = 0f;
    String calUnit = "";
    Float calNominal = 0f;
    String dispUnit = "";
    Long raw0mv1 = 0l;
    Float maxmv1 = 0f;
    Float grad1 = 0f;
    String calDate = "";
    Float dispRate = 0f;
    /**
     * Holds only for a fresh object: ReadStored falls back to an empty string when the file has no
     * mode.
     */
    private String mode = "Continuous";
    private Float tmo = 0f;
    Float trigger = 0f;
    Float lower = 0f;
    Float upper = 0f;
    private Float disp_lower = 0f;
    private Float disp_upper = 0f;
    private Integer bins = 0;
    public Float length = 0f;
    Integer offTime = 0;
    Float holdZ1 = 0f;
    Float volt1 = 0f;
    private String eMail = "";
    boolean autoSave = false;
    private boolean limitAlarm = false;
    int frame_color = 0;
    /**
     * ReadStored sets this from calUnit before convertCheck, so after a load the check range is in
     * the calibration unit.
     */
    String chkUnit = "";
    Float checkRange = 0f;
    /**
     * dispConv, calConv and chkConv are native-to-target factors set by the convert methods; 1
     * means no factor was found.
     */
    Float dispConv = 1f;
    Float calConv = 1f;
    private Float chkConv = 1f;
    /**
     * Float copies of the raw points and the nominal, refreshed only by setFloats.
     */
    Float fValA = 0f;
    Float fValB = 0f;
    Float fValNA = 0f;
    Float fValNB = 0f;
    Float fValC = 0f;

    /**
     * Copies every field, derived ones included, so the copy needs no recomputation. The fields
     * hold strings, primitives or immutable boxes, so plain assignment leaves the two objects
     * independent. The conversion tables are not copied, but every instance builds identical ones.
     */
    void copyFrom(CellSettings cpySet){
        address = cpySet.address;
        name = cpySet.name;
        firmware = cpySet.firmware;
        laird_version = cpySet.laird_version;
        cellType = cpySet.cellType;
        design = cpySet.design;
        serial = cpySet.serial;
        chanel = cpySet.chanel;
        maxRate = cpySet.maxRate;
        natUnit = cpySet.natUnit;
        natRange = cpySet.natRange;
        dispRange = cpySet.dispRange;
        dispScale = cpySet.dispScale;
        direction = cpySet.direction;
        rawNZero = cpySet.rawNZero;
        rawNFull = cpySet.rawNFull;
        rawZero = cpySet.rawZero;
        rawFull = cpySet.rawFull;
        tareZero = cpySet.tareZero;
        calUnit = cpySet.calUnit;
        calNominal = cpySet.calNominal;
        dispUnit = cpySet.dispUnit;
        raw0mv1 = cpySet.raw0mv1;
        maxmv1 = cpySet.maxmv1;
        grad1 = cpySet.grad1;
        calDate = cpySet.calDate;
        dispRate = cpySet.dispRate;
        mode = cpySet.mode;
        tmo = cpySet.tmo;
        trigger = cpySet.trigger;
        lower = cpySet.lower;
        upper = cpySet.upper;
        disp_lower = cpySet.disp_lower;
        disp_upper = cpySet.disp_upper;
        bins = cpySet.bins;
        length = cpySet.length;
        offTime = cpySet.offTime;
        holdZ1 = cpySet.holdZ1;
        volt1 = cpySet.volt1;
        eMail = cpySet.eMail;
        autoSave = cpySet.autoSave;
        limitAlarm = cpySet.limitAlarm;
        frame_color = cpySet.frame_color;
        chkUnit = cpySet.chkUnit;
        checkRange = cpySet.checkRange;
        dispConv = cpySet.dispConv;
        calConv = cpySet.calConv;
        chkConv = cpySet.chkConv;
        fValA = cpySet.fValA;
        fValB = cpySet.fValB;
        fValNA = cpySet.fValNA;
        fValNB = cpySet.fValNB;
        fValC = cpySet.fValC;
    }

    /**
     * Widens the raw longs to Float for arithmetic; magnitudes above 2^24 can lose precision, e.g.
     * 16777217 becomes 16777216. It must be called after any change to the raw points or
     * calNominal, because nothing else updates these copies.
     */
    void setFloats() {
        fValA = rawZero * 1f;
        fValB = rawFull * 1f;
        fValNA = rawNZero * 1f;
        fValNB = rawNFull * 1f;
        fValC = calNominal;
    }

    /**
     * Loads the settings saved for addr and returns true only if the file holds a non-empty
     * address. Missing keys fall back to the defaults given here. On false, only address and name
     * are overwritten and all other fields keep their current values.
     */
    boolean ReadStored(String addr) {
        boolean result = false;
        String fname = ConvertAddress(addr);
        Context ctx = MainActivity.Instance.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(fname, Context.MODE_PRIVATE);
        address = sp.getString(ctx.getResources().getString(R.string.stored_address), "");
        name = sp.getString(ctx.getResources().getString(R.string.stored_name), "");
        if (address.length() > 0) {
            firmware = sp.getString(ctx.getResources().getString(R.string.stored_firmware), "");
            laird_version = sp.getString(ctx.getResources().getString(R.string.stored_laird_version), "");
            cellType = sp.getString(ctx.getResources().getString(R.string.stored_type), "");
            design = sp.getString(ctx.getResources().getString(R.string.stored_design), "");
            serial = sp.getString(ctx.getResources().getString(R.string.stored_serial), "");
            chanel = sp.getString(ctx.getResources().getString(R.string.stored_chanel), "");
            maxRate = sp.getInt(ctx.getResources().getString(R.string.stored_maxRate), 0);
            natUnit = sp.getString(ctx.getResources().getString(R.string.stored_nativeUnit), "");
            natRange = sp.getFloat(ctx.getResources().getString(R.string.stored_range), 0f);
            // Cleared because it is not stored; convertRange sets it from natRange.
            dispRange = 0f;
            dispScale = sp.getFloat(ctx.getResources().getString(R.string.stored_yScale), 0f);
            direction = sp.getInt(ctx.getResources().getString(R.string.stored_direction), 0);
            rawNZero = sp.getLong(ctx.getResources().getString(R.string.stored_rawNZero), 0l);
            rawNFull = sp.getLong(ctx.getResources().getString(R.string.stored_rawNFull), 0l);
            rawZero = sp.getLong(ctx.getResources().getString(R.string.stored_rawZero), 0l);
            rawFull = sp.getLong(ctx.getResources().getString(R.string.stored_rawFull), 0l);
            tareZero = sp.getFloat(ctx.getResources().getString(R.string.stored_tareZero), 0f);
            calUnit = sp.getString(ctx.getResources().getString(R.string.stored_calibUnit), "");
            calNominal = sp.getFloat(ctx.getResources().getString(R.string.stored_calibNominal), 0f);
            dispUnit = sp.getString(ctx.getResources().getString(R.string.stored_displayUnit), "");
            raw0mv1 = sp.getLong(ctx.getResources().getString(R.string.stored_raw0mv1), 0l);
            maxmv1 = sp.getFloat(ctx.getResources().getString(R.string.stored_maxmv1), 0f);
            grad1 = sp.getFloat(ctx.getResources().getString(R.string.stored_grad1), 0f);
            calDate = sp.getString(ctx.getResources().getString(R.string.stored_calibDate), "");
            dispRate = sp.getFloat(ctx.getResources().getString(R.string.stored_displayRate), 0f);
            mode = sp.getString(ctx.getResources().getString(R.string.stored_mode), "");
            tmo = sp.getFloat(ctx.getResources().getString(R.string.stored_tmo), 0f);
            trigger = sp.getFloat(ctx.getResources().getString(R.string.stored_trigger), 0f);
            lower = sp.getFloat(ctx.getResources().getString(R.string.stored_lower), 0f);
            upper = sp.getFloat(ctx.getResources().getString(R.string.stored_upper), 0f);
            disp_lower = sp.getFloat(ctx.getResources().getString(R.string.stored_disp_lower), 0f);
            disp_upper = sp.getFloat(ctx.getResources().getString(R.string.stored_disp_upper), 0f);
            bins = sp.getInt(ctx.getResources().getString(R.string.stored_bins), 0);
            length = sp.getFloat(ctx.getResources().getString(R.string.stored_length), 0f);
            offTime = sp.getInt(ctx.getResources().getString(R.string.stored_offTime), 0);
            holdZ1 = sp.getFloat(ctx.getResources().getString(R.string.stored_hold_Z1), 0f);
            volt1 = sp.getFloat(ctx.getResources().getString(R.string.stored_volt1), 0f);
            eMail = sp.getString(ctx.getResources().getString(R.string.stored_mail), "");
            autoSave = sp.getBoolean(ctx.getResources().getString(R.string.stored_autosave), false);
            limitAlarm = sp.getBoolean(ctx.getResources().getString(R.string.stored_limit_alarm), false);
            frame_color = sp.getInt(ctx.getResources().getString(R.string.stored_frame_color), 0);
            // The conversion steps read cellType and the unit fields, so they must run after every
            // load above; chkUnit is reset from calUnit on each load, dropping any other check
            // unit.
            chkUnit = calUnit;
            convertRange();
            convertCalib();
            convertCheck();
            setFloats();
            result = true;
        }
        return result;
    }

    /**
     * Writes every persistent field for addr; the derived ranges, factors and float copies are
     * left out and rebuilt by ReadStored. The keys must match those ReadStored uses. apply updates
     * the in-memory preferences at once and writes to disk in the background, so a later
     * ReadStored in this process sees the new values.
     */
    public void SaveSettings(String addr) {
        String fname = ConvertAddress(addr);
        Context ctx = MainActivity.Instance.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(fname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(ctx.getResources().getString(R.string.stored_address), address);
        ed.putString(ctx.getResources().getString(R.string.stored_name), name);
        ed.putString(ctx.getResources().getString(R.string.stored_firmware), firmware);
        ed.putString(ctx.getResources().getString(R.string.stored_laird_version), laird_version);
        ed.putInt(ctx.getResources().getString(R.string.stored_maxRate), maxRate);
        ed.putString(ctx.getResources().getString(R.string.stored_type), cellType);
        ed.putString(ctx.getResources().getString(R.string.stored_design), design);
        ed.putString(ctx.getResources().getString(R.string.stored_serial), serial);
        ed.putString(ctx.getResources().getString(R.string.stored_chanel), chanel);
        ed.putString(ctx.getResources().getString(R.string.stored_nativeUnit), natUnit);
        ed.putFloat(ctx.getResources().getString(R.string.stored_range), natRange);
        ed.putFloat(ctx.getResources().getString(R.string.stored_yScale), dispScale);
        ed.putInt(ctx.getResources().getString(R.string.stored_direction), direction);
        ed.putLong(ctx.getResources().getString(R.string.stored_rawZero), rawZero);
        ed.putLong(ctx.getResources().getString(R.string.stored_rawFull), rawFull);
        ed.putLong(ctx.getResources().getString(R.string.stored_rawNZero), rawNZero);
        ed.putLong(ctx.getResources().getString(R.string.stored_rawNFull), rawNFull);
        ed.putFloat(ctx.getResources().getString(R.string.stored_tareZero), tareZero);
        ed.putString(ctx.getResources().getString(R.string.stored_calibUnit), calUnit);
        ed.putFloat(ctx.getResources().getString(R.string.stored_calibNominal), calNominal);
        ed.putString(ctx.getResources().getString(R.string.stored_displayUnit), dispUnit);
        ed.putLong(ctx.getResources().getString(R.string.stored_raw0mv1), raw0mv1);
        ed.putFloat(ctx.getResources().getString(R.string.stored_maxmv1), maxmv1);
        ed.putFloat(ctx.getResources().getString(R.string.stored_grad1), grad1);
        ed.putString(ctx.getResources().getString(R.string.stored_calibDate), calDate);
        ed.putFloat(ctx.getResources().getString(R.string.stored_displayRate), dispRate);
        ed.putString(ctx.getResources().getString(R.string.stored_mode), mode);
        ed.putFloat(ctx.getResources().getString(R.string.stored_tmo), tmo);
        ed.putFloat(ctx.getResources().getString(R.string.stored_trigger), trigger);
        ed.putFloat(ctx.getResources().getString(R.string.stored_lower), lower);
        ed.putFloat(ctx.getResources().getString(R.string.stored_upper), upper);
        ed.putFloat(ctx.getResources().getString(R.string.stored_disp_lower), disp_lower);
        ed.putFloat(ctx.getResources().getString(R.string.stored_disp_upper), disp_upper);
        ed.putInt(ctx.getResources().getString(R.string.stored_bins), bins);
        ed.putFloat(ctx.getResources().getString(R.string.stored_length), length);
        ed.putInt(ctx.getResources().getString(R.string.stored_offTime), offTime);
        ed.putFloat(ctx.getResources().getString(R.string.stored_hold_Z1), holdZ1);
        ed.putFloat(ctx.getResources().getString(R.string.stored_volt1), volt1);
        ed.putString(ctx.getResources().getString(R.string.stored_mail), eMail);
        ed.putBoolean(ctx.getResources().getString(R.string.stored_autosave), autoSave);
        ed.putBoolean(ctx.getResources().getString(R.string.stored_limit_alarm), limitAlarm);
        ed.putInt(ctx.getResources().getString(R.string.stored_frame_color), frame_color);
        ed.apply();
    }

    /**
     * Empties the settings file for addr, then calls ReadStored, so address and name revert to
     * empty while the other fields keep their in-memory values. It then empties the preferences
     * file named by file_setup, using that name as given and not converted. Because apply clears
     * the in-memory map at once, the ReadStored call sees the empty file and returns false.
     */
    void ClearSettings(String addr, String file_setup){
        String fname = ConvertAddress(addr);
        Context ctx = MainActivity.Instance.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(fname, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
        ReadStored(addr);
        SharedPreferences sp2 = ctx.getSharedPreferences(file_setup, Context.MODE_PRIVATE);
        sp2.edit().clear().apply();
    }

    /**
     * Sets dispRange to natRange expressed in dispUnit and dispConv to the factor used. Example:
     * cellType "F" with natUnit at position 0 and dispUnit at position 1 of the force array gives
     * convF[0][1] = 0.10197, so natRange 100 becomes dispRange 10.197.
     */
    void convertRange(){
        int idxi = -1;
        int idxo = -1;
        Float result = 1f;
        Float [][] fArr = null;
        String [] sArr = null;
        int l;
        Context ctx = MainActivity.Instance.getApplicationContext();
        dispRange = natRange;
        // Cell types are compared case-sensitively; any other value leaves sArr null and skips the
        // lookup.
        if (cellType.equals("F")){
            sArr = ctx.getResources().getStringArray(R.array.force_array);
            fArr = convF;
        }
        else if (cellType.equals("M")){
            sArr = ctx.getResources().getStringArray(R.array.torque_array);
            fArr = convM;
        }
        else if (cellType.equals("P")){
            sArr = ctx.getResources().getStringArray(R.array.pressure_array);
            fArr = convP;
        }
        if(sArr != null) {
            l = sArr.length;
            if (l > 0) {
                for (int i = 0; i < l; i++) {
                    // The first match wins, so a unit listed twice in the array maps to its
                    // earlier index.
                    if (natUnit.equals(sArr[i])) {
                        idxi = i;
                        break;
                    }
                }
                for (int i = 0; i < l; i++) {
                    if (dispUnit.equals(sArr[i])) {
                        idxo = i;
                        break;
                    }
                }
                // The bounds checks allow a string array longer than its table. An unknown cell
                // type, an unmatched unit or a pair outside the table leaves dispRange equal to
                // natRange and dispConv at 1; mV/V is set below.
                if ((idxi >= 0) && (idxi < l) && (idxo >= 0) && (idxo < l) && (fArr != null) && (idxi < fArr.length) && (idxo < fArr[idxi].length) ){
                    result = fArr[idxi][idxo];
                    dispRange *= result;
                }
            }
        }
        // mV/V has no table: the range is the cell's full-scale mV/V, 0 with no mV/V data.
        if (dispUnit.equals("mV/V")) {
            // The factor maps the native range onto maxmv1: maxmv1 2 and natRange 500 give
            // dispConv 0.004. Because this is Float division, natRange 0 gives Infinity, or NaN
            // when maxmv1 is also 0, and throws no exception.
            result = maxmv1 / natRange;
            dispRange = maxmv1;
        }
        dispConv = result;
    }

    /**
     * Sets calConv to the factor from natUnit to calUnit with the same lookup as convertRange, but
     * it scales no range and has no mV/V case, so a calUnit missing from the unit array leaves
     * calConv at 1.
     */
    void convertCalib(){
        int idxi = -1;
        int idxo = -1;
        Float result = 1f;
        Float [][] fArr = null;
        String [] sArr = null;
        int l;
        Context ctx = MainActivity.Instance.getApplicationContext();
        if (cellType.equals("F")){
            sArr = ctx.getResources().getStringArray(R.array.force_array);
            fArr = convF;
        }
        else if (cellType.equals("M")){
            sArr = ctx.getResources().getStringArray(R.array.torque_array);
            fArr = convM;
        }
        else if (cellType.equals("P")){
            sArr = ctx.getResources().getStringArray(R.array.pressure_array);
            fArr = convP;
        }
        if(sArr != null) {
            l = sArr.length;
            if (l > 0) {
                for (int i = 0; i < l; i++) {
                    if (natUnit.equals(sArr[i])) {
                        idxi = i;
                        break;
                    }
                }
                for (int i = 0; i < l; i++) {
                    if (calUnit.equals(sArr[i])) {
                        idxo = i;
                        break;
                    }
                }
                if ((idxi >= 0) && (idxi < l) && (idxo >= 0) && (idxo < l) && (fArr != null) && (idxi < fArr.length) && (idxo < fArr[idxi].length) ){
                    result = fArr[idxi][idxo];
                }
            }
        }
        calConv = result;
    }

    /**
     * Uses the same lookup with chkUnit as the target, setting checkRange and chkConv. It must run
     * after chkUnit is set, which ReadStored does from calUnit.
     */
    void convertCheck(){
        int idxi = -1;
        int idxo = -1;
        Float result = 1f;
        Float [][] fArr = null;
        String [] sArr = null;
        int l;
        Context ctx = MainActivity.Instance.getApplicationContext();
        checkRange = natRange;
        if (cellType.equals("F")){
            sArr = ctx.getResources().getStringArray(R.array.force_array);
            fArr = convF;
        }
        else if (cellType.equals("M")){
            sArr = ctx.getResources().getStringArray(R.array.torque_array);
            fArr = convM;
        }
        else if (cellType.equals("P")){
            sArr = ctx.getResources().getStringArray(R.array.pressure_array);
            fArr = convP;
        }
        if(sArr != null) {
            l = sArr.length;
            if (l > 0) {
                for (int i = 0; i < l; i++) {
                    if (natUnit.equals(sArr[i])) {
                        idxi = i;
                        break;
                    }
                }
                for (int i = 0; i < l; i++) {
                    if (chkUnit.equals(sArr[i])) {
                        idxo = i;
                        break;
                    }
                }
                if ((idxi >= 0) && (idxi < l) && (idxo >= 0) && (idxo < l) && (fArr != null) && (idxi < fArr.length) && (idxo < fArr[idxi].length) ){
                    result = fArr[idxi][idxo];
                    checkRange *= result;
                }
            }
        }
        chkConv = result;
    }

    /**
     * Builds the preferences file name by keeping only ASCII letters and digits in their order, so
     * "ab:12-C" becomes "ab12C". Addresses that differ only in other characters share one file,
     * and a null addr throws.
     */
    private String ConvertAddress(String addr){
        String result = "";
        for (char c: addr.toCharArray()) {
            if (('0' <= c) && (c <= '9') || ('A' <= c) && (c <= 'Z') || ('a' <= c) && (c <= 'z')) {
                result = result + c;
            }
        }
        return result;
    }

}
