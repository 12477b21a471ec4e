/*
 * Lets a factory user stage a sensor cell's identity and channel 1 settings, then send them to the
 * sensor as a batch of text commands. onCreate copies the main settings into _tmpSettings and
 * starts a fresh FactoryDatas. Spinners write into it through onItemSelected, while tapped text
 * fields open separate editor activities whose results come back through onActivityResult. After
 * each change showTmpSettings redraws the screen from FactoryDatas, and the OK button sends the
 * staged values through MainActivity.Instance.sensorMessage1 and closes. Controls are enabled only
 * when the copied settings carry a non-empty address.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * The activity is the listener for all its own spinners; onItemSelected tells them apart by
 * comparing the parent with the stored spinner fields.
 */
public class FactoryActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Each screen's own copy; onDestroy clears it and every handler checks it for null before
     * editing.
     */
    private CellSettings _tmpSettings;
    /**
     * These hold the last text each spinner reported and start empty. onItemSelected returns early
     * when a spinner reports the same text again, so a redraw that resets a spinner does not
     * restage values or redraw in a loop.
     */
    private String _lastRate        = "";
    private String _lastUnit_ch1        = "";
    private String _lastCal_dir_ch1        = "";
    private String _lastType_ch1        = "";
    private String _lastGain_ch1        = "";
    private Spinner _spinner34,_spinner40;
    private Spinner _spinner38,_spinner39;
    private Spinner _rateSpinner;
    /**
     * Because it is static, it is shared by all instances of this screen, and each onCreate
     * replaces it with empty defaults, discarding anything staged before.
     */
    private static FactoryDatas factoryDatas;

    /**
     * The US locale fixes the separators, so 1234.5 is shown as "1,234.5" on any device language;
     * by default at most three decimals are shown.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory);
        _tmpSettings = new CellSettings();
        // In onResume, the copy's address decides whether the controls are enabled, and unit
        // changes call convertRange on this copy.
        _tmpSettings.copyFrom(MainActivity.Instance._mainSettings1);

        // Each creation gets a fresh staging area with empty strings and zero numbers, so the
        // first redraw shows empty fields and a zero range.
        factoryDatas = new FactoryDatas();

        // Unit spinner
        _spinner34 = findViewById(R.id.spinnerSV34);
        ArrayAdapter<CharSequence> adapter34 = ArrayAdapter.createFromResource(this,R.array.force_array, android.R.layout.simple_spinner_item);
        adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner34.setAdapter(adapter34);
        _spinner34.setOnItemSelectedListener(this);

        // Type spinner
        _spinner38 = findViewById(R.id.spinnerSV38);
        ArrayAdapter<CharSequence> adapter38 = ArrayAdapter.createFromResource(this,R.array.type_array, android.R.layout.simple_spinner_item);
        adapter38.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner38.setAdapter(adapter38);
        _spinner38.setOnItemSelectedListener(this);
        // Calibration direction spinner
        _spinner39 = findViewById(R.id.spinnerSV39);
        ArrayAdapter<CharSequence> adapter39 = ArrayAdapter.createFromResource(this,R.array.cal_dir_array, android.R.layout.simple_spinner_item);
        adapter39.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner39.setAdapter(adapter39);
        _spinner39.setOnItemSelectedListener(this);
        // Gain spinner
        _spinner40 = findViewById(R.id.spinnerSV40);
        ArrayAdapter<CharSequence> adapter40 = ArrayAdapter.createFromResource(this,R.array.gain_array, android.R.layout.simple_spinner_item);
        adapter40.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _spinner40.setAdapter(adapter40);
        _spinner40.setOnItemSelectedListener(this);

        // Sample rate spinner
        _rateSpinner = findViewById(R.id.spinnerSV12);
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this,R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _rateSpinner.setAdapter(adapterC);
        _rateSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listeners are attached on every resume and replace the previous ones, so returning from
        // an editor still leaves one listener per view.
        TextView tv01v = findViewById(R.id.textViewSV01);
        TextView tv02v = findViewById(R.id.textViewSV32);
        TextView tv05v = findViewById(R.id.textViewSV05);
        TextView tv06v = findViewById(R.id.textViewSV36);
        TextView tv08v = findViewById(R.id.textViewSV37);

        Button btOk   = findViewById(R.id.buttonSOK);

        // Opens the editor for the cell name
        tv01v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    // Name and design use itemtActivity, serial uses itemiActivity, and range and
                    // hold zero use itemfActivity. Each editor gets the label as itemName and the
                    // current value as itemValue, and must return both.
                    Intent intSetup = new Intent(FactoryActivity.this, itemtActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_name));
                    intSetup.putExtra("itemValue", factoryDatas.cellName);
                    // Every editor shares request code FACTORY_SETUP; onActivityResult tells them
                    // apart by itemName.
                    FactoryActivity.this.startActivityForResult(intSetup, MainActivity.FACTORY_SETUP);
                }
            }
        });

        // Opens the editor for the design
        tv02v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(FactoryActivity.this, itemtActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_design));
                    intSetup.putExtra("itemValue", factoryDatas.design);
                    FactoryActivity.this.startActivityForResult(intSetup, MainActivity.FACTORY_SETUP);
                }
            }
        });

        // Opens the editor for the serial
        tv05v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(FactoryActivity.this, itemiActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_serial));
                    intSetup.putExtra("itemValue", factoryDatas.serial);
                    FactoryActivity.this.startActivityForResult(intSetup, MainActivity.FACTORY_SETUP);
                }
            }
        });

        // Opens the editor for the channel 1 range
        tv06v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_range1));
                    intSetup.putExtra("itemValue", factoryDatas.ch1Range);
                    FactoryActivity.this.startActivityForResult(intSetup, MainActivity.FACTORY_SETUP);
                }
            }
        });

        // Opens the editor for the channel 1 hold zero
        tv08v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(FactoryActivity.this, itemfActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.factory_holdZ1));
                    intSetup.putExtra("itemValue", factoryDatas.ch1HoldZ);
                    FactoryActivity.this.startActivityForResult(intSetup, MainActivity.FACTORY_SETUP);
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send new settings
                MainActivity.Instance.sensorMessage1("@|X0N:"+factoryDatas.cellName+"-"+factoryDatas.design+"-"+factoryDatas.serial);
                MainActivity.Instance.sensorMessage1("@|X0M:"+factoryDatas.maxRate);         // Max Rate
                MainActivity.Instance.sensorMessage1("@|X0C:"+factoryDatas.chanelN);         // Chanel

                MainActivity.Instance.sensorMessage1("@|X1T:"+factoryDatas.ch1Type);         // F, M or P
                // Floats are concatenated through Float.toString, so a range of 50 is sent as
                // "50.0", not in the formatter's display style.
                MainActivity.Instance.sensorMessage1("@|X1R:"+factoryDatas.ch1Range);
                MainActivity.Instance.sensorMessage1("@|X1U:"+factoryDatas.ch1Unit);
                // This sends 0 if the calibration direction spinner never reported "+" or "+/-".
                MainActivity.Instance.sensorMessage1("@|X1C:"+factoryDatas.ch1CalMode);      // 1 / 2
                MainActivity.Instance.sensorMessage1("@|X1G:"+factoryDatas.ch1Gain);
                MainActivity.Instance.sensorMessage1("@|X1L:"+factoryDatas.ch1HoldZ);

                // chanelN is compared as text, so any value other than exactly "1", including its
                // empty default, sends the six channel 2 commands.
                if(!factoryDatas.chanelN.equals("1")){ // Yes two channels
                    MainActivity.Instance.sensorMessage1("@|X2T:"+factoryDatas.ch2Type);
                    MainActivity.Instance.sensorMessage1("@|X2R:"+factoryDatas.ch2Range);
                    MainActivity.Instance.sensorMessage1("@|X2U:"+factoryDatas.ch2Unit);
                    MainActivity.Instance.sensorMessage1("@|X2C:"+factoryDatas.ch2CalMode);
                    MainActivity.Instance.sensorMessage1("@|X2G:"+factoryDatas.ch2Gain);
                    MainActivity.Instance.sensorMessage1("@|X2L:"+factoryDatas.ch2HoldZ);
                }

                // Nothing here writes back to _mainSettings1; the staged values leave only through
                // the messages above.
                FactoryActivity.this.finish();
            }
        });

        // _tmpSettings is null only after onDestroy, so on a normal resume the screen is redrawn.
        // The controls are enabled only when the copied address is non-empty, and a null address
        // counts as empty.
        if (_tmpSettings != null) {
            showTmpSettings();

            if (_tmpSettings.address != null && _tmpSettings.address.length() > 0)
                enableSettings(true);
            else
                enableSettings(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the copy makes any late callback skip its edits.
        _tmpSettings = null;
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {

        // The OK button takes focus after each handled selection, which moves focus off the
        // spinner.
        Button btOk = findViewById(R.id.buttonSOK);
        if (parent.equals(_spinner34)) {
            String sVal = parent.getItemAtPosition(position).toString();
            // showTmpSettings rebuilds this spinner's adapter and reselects ch1Unit, which makes
            // the spinner report a selection again; this check stops that from re-entering here
            // endlessly.
            if (sVal.equals(_lastUnit_ch1)) return; // Prevent cycle
            _lastUnit_ch1 = sVal;
            if (_tmpSettings != null) {
                // The new unit is stored before the redraw so that showTmpSettings reselects it in
                // the rebuilt list.
                factoryDatas.ch1Unit = sVal;
                _tmpSettings.convertRange();
                showTmpSettings();
            }
            btOk.requestFocus();
        }
        else if (parent.equals(_spinner38)) {
            String sVal = parent.getItemAtPosition(position).toString();
            if (sVal.equals(_lastType_ch1)) return; // Prevent cycle
            _lastType_ch1 = sVal;
            if (_tmpSettings != null) {
                // A new type makes showTmpSettings swap the unit spinner to force_array,
                // torque_array or pressure_array for "F", "M" or "P".
                factoryDatas.ch1Type = sVal;
                showTmpSettings();
            }
            btOk.requestFocus();
        }
        else if (parent.equals(_spinner39)) {
            String sVal = parent.getItemAtPosition(position).toString();
            if (sVal.equals(_lastCal_dir_ch1)) return; // Prevent cycle
            _lastCal_dir_ch1 = sVal;
            if (_tmpSettings != null) {
                // Any label other than "+/-" or "+" leaves ch1CalMode at its previous value, which
                // is 0 if none was chosen before.
                if(sVal.equals("+/-"))
                    factoryDatas.ch1CalMode = 2;
                 else if(sVal.equals("+"))
                    factoryDatas.ch1CalMode = 1;

                showTmpSettings();
            }
            btOk.requestFocus();
        }
        else if (parent.equals(_spinner40)) {
            String sVal = parent.getItemAtPosition(position).toString();
            if (sVal.equals(_lastGain_ch1)) return; // Prevent cycle
            _lastGain_ch1 = sVal;
            if (_tmpSettings != null) {
                factoryDatas.ch1Gain = sVal;
                showTmpSettings();
            }
            btOk.requestFocus();
        }
        else if (parent.equals(_rateSpinner)) {
            String sVal = parent.getItemAtPosition(position).toString();
            if (sVal.equals(_lastRate)) return; // Prevent cycle
            _lastRate = sVal;
            if (_tmpSettings != null) {
                // Any exception from the redraw is swallowed, and maxRate stays updated.
                try {
                    factoryDatas.maxRate = sVal;
                    showTmpSettings();
                } catch (Exception e) {
                    dummyCatch();
                }
            }
            btOk.requestFocus();
        }
    }

    /**
     * Clearing a selection changes nothing that is staged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.FACTORY_SETUP:
                // A cancelled editor returns another result code and leaves everything unchanged.
                if (Activity.RESULT_OK == resultCode) {
                    try {
                        // A null data intent or itemName, or a value Float.parseFloat rejects
                        // (e.g. "abc"), throws into the catch below, so the field keeps its old
                        // value and no redraw happens; "12.5" becomes 12.5f.
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");
                        if (_tmpSettings != null) {
                            // Editors are told apart by comparing itemName with the same label
                            // strings sent when they were opened; a label that matches none of
                            // these still triggers a redraw.
                            if (itemName.equals(getResources().getString(R.string.factory_name)))
                                factoryDatas.cellName = itemValue;
                            else if (itemName.equals(getResources().getString(R.string.factory_serial)))
                                factoryDatas.serial = itemValue;
                            else if (itemName.equals(getResources().getString(R.string.factory_design)))
                                factoryDatas.design = itemValue;
                            else if (itemName.equals(getResources().getString(R.string.factory_range1)))
                                factoryDatas.ch1Range = Float.parseFloat(itemValue);
                            else if (itemName.equals(getResources().getString(R.string.factory_holdZ1)))
                                factoryDatas.ch1HoldZ = Float.parseFloat(itemValue);

                            showTmpSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
        }
    }
    //--------------------------------------- Private ------------

    private void enableSettings(boolean en) {
        // This uses the same view ids as the fields and spinners above, plus OK, so a disabled
        // screen can neither edit nor send.
        TextView tv = findViewById(R.id.textViewSV01);
        tv.setEnabled(en);

        Spinner sp = findViewById(R.id.spinnerSV34);
        sp.setEnabled(en);

        Spinner sp1 = findViewById(R.id.spinnerSV38);
        sp1.setEnabled(en);

        Spinner sp2 = findViewById(R.id.spinnerSV39);
        sp2.setEnabled(en);

        Spinner sp3 = findViewById(R.id.spinnerSV40);
        sp3.setEnabled(en);

        TextView tv1 = findViewById(R.id.textViewSV05);
        tv1.setEnabled(en);

        Spinner sp4 = findViewById(R.id.spinnerSV12);
        sp4.setEnabled(en);

        TextView tv2 = findViewById(R.id.textViewSV37);
        tv2.setEnabled(en);

        TextView tv3 = findViewById(R.id.textViewSV32);
        tv3.setEnabled(en);

        TextView tv4 = findViewById(R.id.textViewSV36);
        tv4.setEnabled(en);

        Button bu = findViewById(R.id.buttonSOK);
        bu.setEnabled(en);
    }

    /**
     * Redisplays the staged values; val_none appears only while _tmpSettings is null, since
     * displayed stays true once set.
     */
    private void showTmpSettings() {
        boolean displayed = false;

        TextView tv = findViewById(R.id.textViewSV01);
        if (_tmpSettings != null) {
            tv.setText(factoryDatas.cellName);
            displayed = true;
        }
        if (!displayed)
            tv.setText(getResources().getString(R.string.val_none));

        TextView tv1 = findViewById(R.id.textViewSV05);
        if (_tmpSettings != null) {
            tv1.setText(factoryDatas.serial);
            displayed = true;
        }
        if (!displayed)
            tv1.setText(getResources().getString(R.string.val_none));

        TextView tv2 = findViewById(R.id.textViewSV32);
        if (_tmpSettings != null) {
            tv2.setText(factoryDatas.design);
            displayed = true;
        }
        if (!displayed)
            tv2.setText(getResources().getString(R.string.val_none));

        TextView tv3 = findViewById(R.id.textViewSV36);
        if (_tmpSettings != null) {
            tv3.setText(formatter.format(factoryDatas.ch1Range));
            displayed = true;
        }
        if (!displayed)
            tv3.setText(getResources().getString(R.string.val_none));

        TextView tv4 = findViewById(R.id.textViewSV37);
        if (_tmpSettings != null) {
            tv4.setText(formatter.format(factoryDatas.ch1HoldZ));
            displayed = true;
        }
        if (!displayed)
            tv4.setText(getResources().getString(R.string.val_none));

        ArrayAdapter<CharSequence> adapter34 = null;
        Spinner sp = findViewById(R.id.spinnerSV34);

        // Types other than "F", "M" and "P", such as the empty default, leave adapter34 null and
        // the unit spinner as it was.
        switch (factoryDatas.ch1Type){
            case "F":
                adapter34 = ArrayAdapter.createFromResource(this,R.array.force_array, android.R.layout.simple_spinner_item);
                break;
            case "M":
                adapter34 = ArrayAdapter.createFromResource(this,R.array.torque_array, android.R.layout.simple_spinner_item);
                break;
            case "P":
                adapter34 = ArrayAdapter.createFromResource(this,R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
        }

        if (adapter34 != null) {
            adapter34.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter34);
            // getPosition looks up the ch1Unit text in the new list. The selection this causes is
            // reported back to onItemSelected, and the _lastUnit_ch1 check absorbs it.
            sp.setSelection(adapter34.getPosition(factoryDatas.ch1Unit));
        }

        Spinner sp1 = findViewById(R.id.spinnerSV12);
        // The rate spinner is rebuilt on every redraw and first reset to index 0.
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this,R.array.sampleRate_array, android.R.layout.simple_spinner_item);
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(adapterC);
        sp1.setSelection(0);

        // A maxRate not found in sampleRate_array, such as the empty default, gives -1 and falls
        // back to the first entry; the Integer is auto-unboxed for the comparison.
        Integer ix = adapterC.getPosition(factoryDatas.maxRate);
        if (ix >= 0)
            sp1.setSelection(ix);
        else
            sp1.setSelection(0);

    }

    /**
     * This does nothing; catch blocks call it, so their errors are dropped silently.
     */
    private void dummyCatch() {}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true only lets the menu be shown, and it stays empty.
        return true;
    }
}
