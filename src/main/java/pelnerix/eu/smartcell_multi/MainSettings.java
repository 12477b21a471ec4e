/*
 * Holds one device's settings and persists them in a SharedPreferences file. The file name is the
 * device address with everything but ASCII letters and digits removed, and the keys come from
 * string resources. ReadStored and SaveSettings are the load and store pair, and ClearSettings
 * wipes the file and reloads it. Each persistence method reaches the context through
 * MainActivity.Instance, which must be set before they run.
 */
package pelnerix.eu.smartcell_multi;

import android.content.Context;
import android.content.SharedPreferences;

class MainSettings {
    public String address = "";
    public String name = "";
    String firmware = "";
    String laird_version = "";
    Integer maxRate = 0;
    String cellType = "";
    String natUnit = "";
    String dispUnit = "";
    Float dispRate = 0f;
    Float trigger = 0f;
    Integer offTime = 0;
    Float holdZ1 = 0f;
    Float volt1 = 0f;
    /**
     * Private, and loaded or saved only through the preferences; copyFrom does not copy it.
     */
    private String eMail = "";
    boolean autoSave = false;
    boolean Sum = false;

    /**
     * Copies every field except eMail. The Integer and Float fields end up sharing the same boxed
     * objects, which are immutable.
     */
    void copyFrom(MainSettings other) {
        address = other.address;
        name = other.name;
        firmware = other.firmware;
        laird_version = other.laird_version;
        maxRate = other.maxRate;
        cellType = other.cellType;
        natUnit = other.natUnit;
        dispUnit = other.dispUnit;
        dispRate = other.dispRate;
        trigger = other.trigger;
        offTime = other.offTime;
        holdZ1 = other.holdZ1;
        volt1 = other.volt1;
        autoSave = other.autoSave;
        Sum = other.Sum;
    }

    /**
     * Address and name are always overwritten, with "" when absent. Only a non-empty stored
     * address counts as a stored record: then the other fields load, with defaults for missing
     * keys, and true is returned. Otherwise the remaining fields keep their current values and the
     * result is false.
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
            maxRate = sp.getInt(ctx.getResources().getString(R.string.stored_maxRate),0);
            cellType = sp.getString(ctx.getResources().getString(R.string.stored_type), "");
            natUnit = sp.getString(ctx.getResources().getString(R.string.stored_nativeUnit), "");
            dispUnit = sp.getString(ctx.getResources().getString(R.string.stored_displayUnit), "");
            dispRate = sp.getFloat(ctx.getResources().getString(R.string.stored_displayRate), 0f);
            trigger = sp.getFloat(ctx.getResources().getString(R.string.stored_trigger), 0f);
            offTime = sp.getInt(ctx.getResources().getString(R.string.stored_offTime), 0);
            holdZ1 = sp.getFloat(ctx.getResources().getString(R.string.stored_hold_Z1), 0f);
            volt1 = sp.getFloat(ctx.getResources().getString(R.string.stored_volt1), 0f);
            eMail = sp.getString(ctx.getResources().getString(R.string.stored_mail), "");
            autoSave = sp.getBoolean(ctx.getResources().getString(R.string.stored_autosave), false);
            Sum = sp.getBoolean(ctx.getResources().getString(R.string.stored_sum), false);

            result = true;
        }
        return result;
    }

    /**
     * Writes every field, eMail included. apply commits in memory at once and writes to disk in
     * the background, so no failure is reported here.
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
        ed.putInt(ctx.getResources().getString(R.string.stored_maxRate),maxRate);
        ed.putString(ctx.getResources().getString(R.string.stored_type), cellType);
        ed.putString(ctx.getResources().getString(R.string.stored_nativeUnit), natUnit);
        ed.putString(ctx.getResources().getString(R.string.stored_displayUnit), dispUnit);
        ed.putFloat(ctx.getResources().getString(R.string.stored_displayRate), dispRate);
        ed.putFloat(ctx.getResources().getString(R.string.stored_trigger), trigger);
        ed.putInt(ctx.getResources().getString(R.string.stored_offTime), offTime);
        ed.putFloat(ctx.getResources().getString(R.string.stored_hold_Z1), holdZ1);
        ed.putFloat(ctx.getResources().getString(R.string.stored_volt1), volt1);
        ed.putString(ctx.getResources().getString(R.string.stored_mail), eMail);
        ed.putBoolean(ctx.getResources().getString(R.string.stored_autosave), autoSave);
        ed.putBoolean(ctx.getResources().getString(R.string.stored_sum), Sum);
        ed.apply();
    }

    /**
     * After clearing, ReadStored sets address and name to "" and returns false, so the other
     * fields in memory keep their values. file_setup is used unchanged as a file name, unlike
     * addr.
     */
    void ClearSettings(String addr, String file_setup) {
        String fname = ConvertAddress(addr);
        Context ctx = MainActivity.Instance.getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(fname, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.clear();
        ed.apply();
        ReadStored(addr);   /// reload the cleared values
        sp = ctx.getSharedPreferences(file_setup, Context.MODE_PRIVATE);
        ed = sp.edit();
        ed.clear();
        ed.apply();
    }

    /**
     * Keeps only ASCII letters and digits; for example, "12:AB:cd" gives "12ABcd".
     */
    private String ConvertAddress(String addr) {
        String result = "";
        for (char c : addr.toCharArray()) {
            if (('0' <= c && c <= '9') || ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z')) {
                result = result + c;
            }
        }
        return result;
    }
}
