/*
 * Lets the user edit the main settings on a separate working copy, which reaches MainActivity only
 * when OK is pressed. onCreate copies MainActivity.Instance._mainSettings into _tmpSettings and
 * builds both spinners. onResume wires the buttons and checkboxes, then showTmpSettings pushes the
 * copy into every widget. Spinner picks, checkbox toggles and the off-time value returned from
 * itemiActivity through onActivityResult all write into the copy; a rate pick also sends a rate
 * code to the first sensor at once. OK saves the copy, hands it to MainActivity and sends the off
 * time to all seven sensor channels, while Clear wipes the stored settings and reloads them.
 */
package pelnerix.eu.smartcell_multi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SetupActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * This screen's own copy. It is set to null in onDestroy, so every handler that touches it
     * checks for null first.
     */
    private MainSettings _tmpSettings;
    private Spinner _unitSpinner, _rateSpinner;
    /**
     * Last accepted text of each spinner, so picking the entry that is already accepted again is
     * ignored.
     */
    private String _lastUnit = "", _lastRate = "";
    /**
     * While a flag is false, onItemSelected only sets it true and changes nothing, so the first
     * selection event after a reset is not taken as a user pick.
     */
    private boolean bUnitSpinEnabled = false;
    private boolean bRateSpinEnabled = false;

    /**
     * The US locale fixes how the off-time minutes are written on the label, whatever the device
     * locale is.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        bUnitSpinEnabled = false;
        bRateSpinEnabled = false;

        _tmpSettings = new MainSettings();

        // Edits go to this separate MainSettings object, and MainActivity only receives it when OK
        // calls saveMainSettings; MainActivity.Instance must already exist when this screen opens.
        _tmpSettings.copyFrom(MainActivity.Instance._mainSettings);

        // Unit spinner
        _unitSpinner = findViewById(R.id.spinnerSV04);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        _unitSpinner.setAdapter(adapter4);
        // The activity itself listens to both spinners, and onItemSelected tells them apart by
        // comparing the parent view.
        _unitSpinner.setOnItemSelectedListener(this);

        // Sample rate spinner
        _rateSpinner = findViewById(R.id.spinnerSV12);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapterC = ArrayAdapter.createFromResource(this,
                R.array.sampleRate_array, android.R.layout.simple_spinner_item);

        // Specify the layout to use when the list of choices appears
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        _rateSpinner.setAdapter(adapterC);
        _rateSpinner.setOnItemSelectedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so the selection events caused when showTmpSettings below reloads
        // the spinners are swallowed.
        bUnitSpinEnabled = false;
        bRateSpinEnabled = false;

        TextView tv15v = findViewById(R.id.textViewSV15);

        Button btOk = findViewById(R.id.buttonSOK);
        Button btClr = findViewById(R.id.buttonSClr);
        CheckBox cbautoSave = findViewById(R.id.checkBoxSV16);
        CheckBox cbSum = findViewById(R.id.checkBoxSV23);


        // Opens itemiActivity with the off time in whole minutes, since offTime is held in
        // milliseconds; the answer comes back to onActivityResult under CHANGE_SETUP.
        tv15v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_tmpSettings != null) {
                    Intent intSetup = new Intent(SetupActivity.this,
                            itemiActivity.class);
                    intSetup.putExtra("itemName", getResources().getString(R.string.setup_offTime));
                    intSetup.putExtra("itemValue", (_tmpSettings.offTime/60000));
                    startActivityForResult(intSetup, MainActivity.CHANGE_SETUP);
                }
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_tmpSettings != null) {
                    // The copy is saved under the fixed address "Main" before MainActivity gets
                    // it.
                    _tmpSettings.address="Main";
                    _tmpSettings.SaveSettings("Main");
                    MainActivity.Instance.saveMainSettings(_tmpSettings);
                    // Every sensor channel gets the same message, built from the off time in
                    // milliseconds, not minutes.
                    MainActivity.Instance.sensorMessage1("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage2("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage3("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage4("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage5("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage6("@|S:"+_tmpSettings.offTime);
                    MainActivity.Instance.sensorMessage7("@|S:"+_tmpSettings.offTime);
                }
                // finish runs even when the copy is already null, and the screen then closes
                // without saving.
                finish();
            }
        });

        btClr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_tmpSettings != null) {
                    // The connection is cancelled only when the copy carries a non-empty address,
                    // and this happens before the stored settings are wiped.
                    if ((_tmpSettings.address != null) && (_tmpSettings.address.length() > 0)) {
                        MainActivity.Instance.cancelConnection1();
                    }
                    _tmpSettings.ClearSettings("Main", getResources().getString(R.string.file_setup_main));

                    // After clear read default settings; a unit or rate picked before counts as new
                    ReadSettings("Main", "Main");
                    _lastUnit = "";
                    _lastRate = "";
                    // ReadSettings has put a new object in _tmpSettings, so this redraw shows the
                    // reloaded values; when the read succeeded, ReadSettings has already drawn
                    // them once.
                    showTmpSettings();
                }
            }
        });

        cbautoSave.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Toggles write straight into the copy. When showTmpSettings calls setChecked,
                // this fires only if the box state changes, and it then writes back the value just
                // loaded.
                _tmpSettings.autoSave = isChecked;
            }
        });

        cbSum.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                _tmpSettings.Sum = isChecked;
            }
        });

        showTmpSettings();

        // Enables both spinners, the off-time label, OK and the auto-save box; the Clear button
        // and the sum box are left as they are.
        enableSettings(true);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Clearing the copy makes any late callback see null and do nothing.
        _tmpSettings = null;
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        Button btOk = findViewById(R.id.buttonSOK);
        // Both spinners call this method, and equals on the view tells which one fired.
        if (parent.equals(_unitSpinner)) {
            if (bUnitSpinEnabled) {
                String sVal = parent.getItemAtPosition(position).toString();
                if (!sVal.equals(_lastUnit)) {
                    // mVLast_f is cleared on every new unit and set again below only for "mV/V",
                    // so afterwards it tells whether mV/V was the last unit picked.
                    if (MainActivity.mVLast_f) {
                        MainActivity.mVLast_f = false;
                    }

                    _lastUnit = sVal;
                    if (_tmpSettings != null) {
                        _tmpSettings.dispUnit = sVal;
                        if (_tmpSettings.dispUnit.equals("mV/V")) {
                            _tmpSettings.trigger = 0.0f; // reset trigger for mV/V
                            MainActivity.mVLast_f = true;
                        }

                        showTmpSettings();
                    }

                    // After an accepted pick, focus moves to OK.
                    btOk.requestFocus();
                }
            } else {
                bUnitSpinEnabled = true;
            }
        } else if (parent.equals(_rateSpinner)) {
            if (bRateSpinEnabled) {
                    String sVal = parent.getItemAtPosition(position).toString();
                    if (!sVal.equals(_lastRate)) {
                        _lastRate = sVal;
                        if (_tmpSettings != null) {
                            try {
                                // If the text does not parse, this throws, so no code is sent and
                                // there is no redraw; _lastRate has already taken the new text.
                                _tmpSettings.dispRate = Float.parseFloat(sVal);
                                // Each listed rate maps to a code that goes to the first sensor at
                                // once, not on OK. 1 and 6.25 both send 1, 12.5 through 400 send 2
                                // to 7 in order, and any other text sends 5.
                                switch (sVal) {
                                    case "1":
                                        MainActivity.Instance.sensorMessage1("@|F:1");
                                        break;
                                    case "6.25":
                                        MainActivity.Instance.sensorMessage1("@|F:1");
                                        break;
                                    case "12.5":
                                        MainActivity.Instance.sensorMessage1("@|F:2");
                                        break;
                                    case "25":
                                        MainActivity.Instance.sensorMessage1("@|F:3");
                                        break;
                                    case "50":
                                        MainActivity.Instance.sensorMessage1("@|F:4");
                                        break;
                                    case "100":
                                        MainActivity.Instance.sensorMessage1("@|F:5");
                                        break;
                                    case "200":
                                        MainActivity.Instance.sensorMessage1("@|F:6");
                                        break;
                                    case "400":
                                        MainActivity.Instance.sensorMessage1("@|F:7");
                                        break;
                                    default:
                                        MainActivity.Instance.sensorMessage1("@|F:5");
                                }
                                // showTmpSettings clears both flags again before it reloads the
                                // spinners.
                                showTmpSettings();
                            } catch (Exception e) {
                                dummyCatch();
                            }
                        }
                        btOk.requestFocus();
                    }
            } else {
                bRateSpinEnabled = true;
            }
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 1:
            // Request code 1 and CHANGE_SETUP are handled the same way; any other code, or a
            // result other than RESULT_OK, changes nothing.
            case MainActivity.CHANGE_SETUP:
                if (RESULT_OK == resultCode)
                {
                    try {
                        // A null data intent, a missing extra or a value that does not parse
                        // throws inside this try and is dropped by dummyCatch, so the copy stays
                        // unchanged.
                        String itemName = data.getStringExtra("itemName");

                        String itemValue = data.getStringExtra("itemValue");
                        if (_tmpSettings != null) {
                            // The returned name is compared with the same localized strings that
                            // were sent out as itemName, which is how trigger and off-time answers
                            // are told apart.
                            if (itemName.equals(getResources().getString(R.string.setup_trigger))) {
                                // Floating point
                                _tmpSettings.trigger = Float.parseFloat(itemValue);
                            } else if (itemName.equals(getResources().getString(R.string.setup_offTime))) {
                                // Integer
                                int iVal = Integer.parseInt(itemValue);
                                // Minutes above 120 are capped at 120 minutes, 7,200,000 ms, and a
                                // warning is shown; otherwise, for example, 15 minutes becomes
                                // 900,000 ms.
                                if (iVal > 120)
                                {
                                    MainActivity.Instance.showCustomToast(R.string.msg_value_too_big);
                                    _tmpSettings.offTime = 120*60*1000;

                                } else {
                                    _tmpSettings.offTime = 60 * 1000 * iVal;
                                }
                            }

                            showTmpSettings();
                        }
                    } catch (Exception e) {
                        dummyCatch();
                    }
                }
                break;
        }
    }

    /**
     * Replaces _tmpSettings with a new object and tries to load the stored settings for addr. On
     * success it redraws; otherwise it keeps the new object's defaults, sets the given address and
     * name on it and shows a not-found message.
     */
    private void ReadSettings(String addr, String newName) {
        _tmpSettings = new MainSettings();
        if (_tmpSettings.ReadStored(addr)) {
            showTmpSettings();
        } else {
            _tmpSettings.address = addr;
            _tmpSettings.name = newName;
            MainActivity.Instance.showCustomToast(R.string.msg_not_found);
        }
    }

    /**
     * The same five widgets that onResume enables; passing false would lock them.
     */
    private void enableSettings(boolean en) {
        Spinner sp = findViewById(R.id.spinnerSV04);
        sp.setEnabled(en);
        Spinner sp1 = findViewById(R.id.spinnerSV12);
        sp1.setEnabled(en);
        TextView tv = findViewById(R.id.textViewSV15);
        tv.setEnabled(en);
        Button bu = findViewById(R.id.buttonSOK);
        bu.setEnabled(en);
        CheckBox cb = findViewById(R.id.checkBoxSV16);
        cb.setEnabled(en);
    }

    /**
     * Pushes the copy into every widget, so _tmpSettings must not be null here. Both spinner flags
     * are cleared first, so selection events caused by setAdapter and setSelection are not taken
     * as user picks.
     */
    private void showTmpSettings() {
        bUnitSpinEnabled = false; // Disable spinners
        bRateSpinEnabled = false; // Disable spinners
        ArrayAdapter<CharSequence> adapter4 = null;
        Spinner sp = findViewById(R.id.spinnerSV04);
        // Cell types "F", "M" and "P" choose the force, torque and pressure unit lists; any other
        // type keeps the adapter set earlier and leaves the unit selection as it is.
        switch (_tmpSettings.cellType) {
            case "F":
                adapter4 =  ArrayAdapter.createFromResource(this,
                        R.array.force_array, android.R.layout.simple_spinner_item);
                break;

            case "M":
                adapter4 =  ArrayAdapter.createFromResource(this,
                        R.array.torque_array, android.R.layout.simple_spinner_item);
                break;

            case "P":
                adapter4 = ArrayAdapter.createFromResource(this,
                        R.array.pressure_array, android.R.layout.simple_spinner_item);
                break;
            default:
                break;
        }
        if (adapter4 != null) {
            adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter4);
            sp.setSelection(adapter4.getPosition(_tmpSettings.dispUnit));
        }

        Spinner sp1 = findViewById(R.id.spinnerSV12);

        String[] rates = getResources().getStringArray(R.array.sampleRate_array);
        // List copy used by the adapter overrides below to read each entry's rate.
        final List<String> arrayList = new ArrayList<String>(Arrays.asList(rates));

        ArrayAdapter<CharSequence> adapterC = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, rates) {
            @Override
            public boolean isEnabled(int position) {
                // Every entry of sampleRate_array must parse as a number. Rates above 400 are
                // disabled, so they appear in the list but cannot be picked.
                return Float.parseFloat(arrayList.get(position)) <= 400.0f;
            }
            @Override
            public View getDropDownView(int position, View convertView,
                                        @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                Float cval = Float.parseFloat(arrayList.get(position));
                if (cval > 400.0){ // Grey out rates above 400, they cannot be selected
                    textView.setTextColor(Color.GRAY);
                } else {
                    textView.setTextColor(Color.BLACK);
                }
                return view;
            }
        };
        adapterC.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp1.setAdapter(adapterC);
        sp1.setSelection(0); // default rate

        Integer ix;
        // dispRate is a Float, and for whole rates its text ends in ".0", e.g. "100.0".
        String st = _tmpSettings.dispRate.toString();

        // Only the fractional rates keep their decimals, the others drop the trailing ".0"
        if  (st.equals("6.25") || st.equals("12.5")) {
            ix = adapterC.getPosition(st);
        } else {
            // Dropping the last two characters turns "100.0" into "100", which matches the list
            // text.
            st = st.substring(0, st.length() - 2);
            ix = adapterC.getPosition(st);
        }

        if (ix >= 0) {
            sp1.setSelection(ix);

        } else { // Rate not in list, fall back to a default position
            sp1.setSelection(2);
        }

        TextView tv = findViewById(R.id.textViewSV15);
        // offTime is in milliseconds and the label shows minutes, so 900000 is shown as 15.
        tv.setText(formatter.format(_tmpSettings.offTime/60000));

        CheckBox cb = findViewById(R.id.checkBoxSV16);
        cb.setChecked(_tmpSettings.autoSave);

        CheckBox cb1 = findViewById(R.id.checkBoxSV23);
        cb1.setChecked(_tmpSettings.Sum);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are added.
        return true;
    }

    // Dummy method for catches
    private void dummyCatch() {
    }
}
