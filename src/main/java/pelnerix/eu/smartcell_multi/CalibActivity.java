/*
 * Runs the calibration screen for the sensor held in MainActivity.Instance._mainSettings1. It
 * shows the range, the calibration unit and the nominal calibration load, plus raw readings that
 * arrive by local broadcast while the screen is resumed. Changing the unit or the load sends an
 * "@<C:" or "@<N:" message through sensorMessage1, updates the shared settings and sets bNeedSave.
 * onStop or onDestroy then turns that flag into one SaveSettings call. Values are entered in
 * itemcActivity and itemsActivity, whose results come back through onActivityResult under request
 * codes 4 and 5.
 */
package pelnerix.eu.smartcell_multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

public class CalibActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Static, and set to the same object MainActivity holds as _mainSettings1, so every edit made
     * here changes that object directly.
     */
    private static CellSettings _mainSettings = null;
    private String _lastUnit="";
    private boolean bRangeNative=true;
    /**
     * Set by any edit, including opening the load entry even if it is then cancelled. It is
     * cleared once the settings are saved.
     */
    private boolean bNeedSave=false;
    /**
     * A Spinner fires onItemSelected when an adapter or a selection is set in code. This flag is
     * cleared before such changes, so the next callback only re-arms it instead of being taken as
     * a user choice.
     */
    private boolean bSpinEnabled=false;
    private Spinner _unitSpinner;
    private BroadcastReceiver connectionUpdates;

    /**
     * Locale.US keeps '.' as the decimal separator on every device; for example 1234.5 shows as
     * "1,234.5".
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib);

        bSpinEnabled=false;

        // The force list is only a first adapter; showMainSettings swaps in the list that matches
        // cellType.
        _unitSpinner = findViewById(R.id.spinnerCV03);
        ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this,
                R.array.force_array, android.R.layout.simple_spinner_item);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _unitSpinner.setAdapter(unitAdapter);
        _unitSpinner.setOnItemSelectedListener(this);


        _mainSettings = MainActivity.Instance._mainSettings1;

    }

    protected void onResume() {

        super.onResume();

        bSpinEnabled=false;

        if(_mainSettings != null) {
            // Both convert calls run before showMainSettings reads natRange, dispRange, calNominal
            // and calConv.
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
        }

        TextView tv01t = findViewById(R.id.textViewCT01);
        TextView tv05v = findViewById(R.id.textViewCV05);

        final Button btStart = (Button) findViewById(R.id.buttonCStartCh1);


        // Tapping the range title flips between natRange/natUnit and dispRange/dispUnit. The
        // choice is kept in bRangeNative for later showMainSettings calls.
        tv01t.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         TextView tv01v = findViewById(R.id.textViewCV01);
                                         bRangeNative = !bRangeNative;

                                         if(_mainSettings != null) {
                                             if(bRangeNative)
                                                 tv01v.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
                                             else
                                                 tv01v.setText(formatter.format(_mainSettings.dispRange) + " " + _mainSettings.dispUnit);
                                         }
                                     }
                                 });

        // Opens itemcActivity with the load in display units, calNominal * calConv (for example 50
        // * 2 = 100). The edited text comes back under request code 4.
        tv05v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_mainSettings != null) {
                    bNeedSave = true;
                Intent intSetup = new Intent(CalibActivity.this, itemcActivity.class);

                intSetup.putExtra("itemName", getResources().getString(R.string.calib_load));
                intSetup.putExtra("itemValue", _mainSettings.calNominal * _mainSettings.calConv);
                intSetup.putExtra("itemUnit", _mainSettings.calUnit);
                startActivityForResult(intSetup, 4);
            }
            }
        });

        btStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only direction 1 starts a calibration run; for any other direction value the
                // click has no effect.
                if(_mainSettings.direction == 1 ) {
                    Intent intCalibration = new Intent(CalibActivity.this, Calibration1dirActivity.class);
                    startActivityForResult(intCalibration, MainActivity.START_CALIB_1DIR);
                }
            }
        });

        // A long press asks for a PIN in itemsActivity under request code 5. Returning true
        // consumes the press, so the normal click does not also fire.
        btStart.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                Intent intPassw = new Intent(CalibActivity.this, itemsActivity.class);

                intPassw.putExtra("itemName", getResources().getString(R.string.title_activity_vcalib1));
                intPassw.putExtra("itemValue", "");
                startActivityForResult(intPassw, 5);
                return true;
            }
        });


        connectionUpdates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without a "raw" short extra shows 0.
                int intval = intent.getShortExtra("raw", (short) 0);
                showMeasuredValue(intval);
            }
        };
        // Only broadcasts with the action ApplicationConstants.MESSAGE_1 reach this receiver, and
        // only between this onResume and the next onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionUpdates,
                new IntentFilter(ApplicationConstants.MESSAGE_1));
        if(_mainSettings != null)
            showMainSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again by the next onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionUpdates);
    }

    /**
     * When anything changed, saves through SaveSettings with the sensor's own address. Clearing
     * bNeedSave keeps onDestroy from saving the same edits again.
     */
    public void onStop() {

        super.onStop();
        if (bNeedSave) {
            _mainSettings.SaveSettings( _mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bNeedSave) {
            _mainSettings.SaveSettings( _mainSettings.address);
            bNeedSave = false;
        }
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, final View v, int position, long id) {

        // The first callback after bSpinEnabled is cleared only sets it back to true. This way the
        // selection made by the initial adapter or by showMainSettings is not sent to the sensor.
        if(bSpinEnabled) {

            if (parent.equals(_unitSpinner)) {

                String unit = parent.getItemAtPosition(position).toString();
                // _lastUnit starts empty, so the first real choice always goes through; picking
                // the same unit as last time sends nothing.
                if (!unit.equals(_lastUnit)) {
                    _lastUnit = unit;

                    if (_mainSettings != null) {
                        bNeedSave = true;
                        // Order matters here. The unit message goes out first, then calUnit and
                        // chkUnit change and convertCalib runs. Only then is calNominal sent, so
                        // the sensor gets the nominal after its new unit.
                        MainActivity.Instance.sensorMessage1("@<C:" + unit);
                        _mainSettings.calUnit = unit;
                        _mainSettings.chkUnit = unit;
                        _mainSettings.convertCalib();

                        MainActivity.Instance.sensorMessage1("@<N:" + _mainSettings.calNominal);
                        // showMainSettings clears bSpinEnabled and calls setSelection again, so
                        // the callback that follows is swallowed rather than sent again.
                        showMainSettings();
                    }

                    final Button btStart = findViewById(R.id.buttonCStartCh1);

                    // Moves focus off the spinner to the start button.
                    btStart.requestFocus();

                }
            }
        }
        else
            bSpinEnabled=true;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        //Do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 4: {
                if (RESULT_OK == resultCode) {
                    try {
                        String itemName = data.getStringExtra("itemName");
                        String itemValue = data.getStringExtra("itemValue");

                        // itemValue is in display units and is stored divided by calConv, e.g. 100
                        // with calConv 2 stores 50. The text goes to the sensor only once it
                        // parses; a value that fails to parse changes nothing.
                        if (itemName.equals(getResources().getString(R.string.calib_load))) {
                            Float fVal = Float.parseFloat(itemValue);
                            bNeedSave = true;
                            MainActivity.Instance.sensorMessage1("@<N:" + itemValue);

                            _mainSettings.calNominal = fVal / _mainSettings.calConv;
                        }
                        showMainSettings();
                    } catch (Exception e) {
                        // Any exception, such as a null data intent, is dropped here, and the
                        // settings stay as they were.
                        dummyCatch();
                    }
                }
                break;
            }
            case 5: {
                if (RESULT_OK == resultCode) {
                    String itemName = data.getStringExtra("itemName");
                    String sVal = data.getStringExtra("itemValue");

                    // The entered text is compared with a fixed string. A mismatch shows a toast;
                    // a match does nothing more in this method.
                    if (itemName.equals(getResources().getString(R.string.title_activity_vcalib1)))
                        if (!sVal.equals("10293856")) {
                            Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                        }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Refreshes the range text, the unit spinner and the nominal load from _mainSettings.
     * bSpinEnabled is cleared first because setAdapter and setSelection below trigger an
     * onItemSelected that must not count as a user choice.
     */
    private void showMainSettings() {

        bSpinEnabled=false;

        if(_mainSettings != null) {
            if(bRangeNative){
                TextView tv01v = findViewById(R.id.textViewCV01);
                tv01v.setText(formatter.format(_mainSettings.natRange) + " " + _mainSettings.natUnit);
            }
            else
            {
                TextView tv01v = findViewById(R.id.textViewCV01);
                tv01v.setText(formatter.format(_mainSettings.dispRange) + " " +_mainSettings.dispUnit);
            }

            ArrayAdapter<CharSequence> unitAdapter = null;

            Spinner sp = findViewById(R.id.spinnerCV03);

            // cellType picks the unit list: F the force array, M the torque array, P the pressure
            // array. Any other value keeps the spinner's current adapter and selection.
            switch (_mainSettings.cellType) {
                case "F":
                    unitAdapter = ArrayAdapter.createFromResource(this,
                            R.array.force_array, android.R.layout.simple_spinner_item);
                    break;
                case "M":
                    unitAdapter = ArrayAdapter.createFromResource(this,
                            R.array.torque_array, android.R.layout.simple_spinner_item);
                    break;
                case "P":
                    unitAdapter = ArrayAdapter.createFromResource(this,
                            R.array.pressure_array, android.R.layout.simple_spinner_item);
                    break;
            }
            if(unitAdapter != null) {
                unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                sp.setAdapter(unitAdapter);

                sp.setSelection(unitAdapter.getPosition(_mainSettings.calUnit));
            }

            TextView tv = findViewById(R.id.textViewCV05);

            // calNominal is kept in stored units, and the shown number is multiplied by calConv;
            // for example 50 * 2 shows "100".
            Float fv =  _mainSettings.calNominal * _mainSettings.calConv;
            tv.setText(formatter.format(fv));
        }
    }


    /**
     * Posts the text update to the UI thread, so this method may be called from any thread.
     */
    private void showMeasuredValue(final int iVal) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                TextView tvR = findViewById(R.id.textViewCV08);
                tvR.setText(getString(R.string.intFormat, iVal));
            }
        });
    }

    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Empty handler that onActivityResult uses to ignore exceptions.
     */
    void dummyCatch()
    {
        return;
    }

}
