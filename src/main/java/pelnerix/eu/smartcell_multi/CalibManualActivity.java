/*
 * Lets cell 1's four calibration points be read and retyped in mV/V while the live raw count is
 * shown, then sends them to the sensor. onCreate points the static _mainSettings at MainActivity's
 * cell-1 settings, so each edit changes that shared object directly. A tap sends a point to
 * itemfActivity through toMilliVolt, and onActivityResult turns the answer back into a raw count
 * and redraws with showPoints. Nothing is sent or saved until OK, so leaving by Back keeps edited
 * counts in memory but unsaved.
 */
package pelnerix.eu.smartcell_multi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Manual mV/V calibration of cell 1. The four calibration points are shown and edited in mV/V,
 * (raw - raw0mv1) * grad1, and stored back as raw counts. OK sends them with unit and nominal to
 * the sensor and saves the settings.
 */
public class CalibManualActivity extends AppCompatActivity {

    /**
     * A reference, not a copy, and static; it is assigned only in onCreate.
     */
    private static CellSettings _mainSettings = null;
    /**
     * Locale.US keeps a dot as the decimal mark; the default pattern drops trailing zeros and
     * keeps up to three decimals, so 2.1 shows as 2.1.
     */
    NumberFormat formatter = NumberFormat.getInstance(Locale.US);

    private final BroadcastReceiver connectionUpdates = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int intval = intent.getShortExtra("raw", (short) 0);
            TextView tvR = findViewById(R.id.tvMRaw);
            tvR.setText(getString(R.string.intFormat, intval));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calib_manual);
        setTitle(R.string.title_activity_vcalib1);
        // Must come before setEditor and showPoints, which both read _mainSettings.
        _mainSettings = MainActivity.Instance._mainSettings1;
        _mainSettings.convertCalib();

        // Each name must be one of the cases in onActivityResult, or the edited value is dropped
        // on return.
        setEditor(R.id.tvMZero, "RawZero");
        setEditor(R.id.tvMFull, "RawFull");
        setEditor(R.id.tvMNZero, "RawNZero");
        setEditor(R.id.tvMNFull, "RawNFull");

        Button btOk = findViewById(R.id.buttonMOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Points go as raw counts, indices 0 to 3 for zero, full, negative zero and
                // negative full, then unit and nominal; a full point typed as 2.5 mV/V in the
                // calibration test arrives as raw 25000.
                MainActivity.Instance.sensorMessage1("@<0:" + _mainSettings.rawZero);
                MainActivity.Instance.sensorMessage1("@<1:" + _mainSettings.rawFull);
                MainActivity.Instance.sensorMessage1("@<2:" + _mainSettings.rawNZero);
                MainActivity.Instance.sensorMessage1("@<3:" + _mainSettings.rawNFull);
                MainActivity.Instance.sensorMessage1("@<C:" + _mainSettings.calUnit);
                MainActivity.Instance.sensorMessage1("@<N:" + _mainSettings.calNominal);
                // The only save on this screen, stored under the cell's address.
                _mainSettings.setFloats();
                _mainSettings.SaveSettings(_mainSettings.address);
                Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionUpdates,
                new IntentFilter(ApplicationConstants.MESSAGE_1));
        showPoints();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionUpdates);
    }

    /**
     * Example with raw0mv1 500 and grad1 2e-4: raw 1000 gives (1000 - 500) * 2e-4 = 0.1 mV/V.
     */
    private float toMilliVolt(Long raw) {
        return (raw - _mainSettings.raw0mv1) * _mainSettings.grad1;
    }

    /**
     * A tap on a point opens the float editor with the point in mV/V; the result comes back as
     * request CALIB_MANUAL under the same item name.
     */
    private void setEditor(int id, final String itemName) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, so the editor opens on the latest value, earlier edits
                // included.
                Long raw;
                switch (itemName) {
                    case "RawZero": raw = _mainSettings.rawZero; break;
                    case "RawFull": raw = _mainSettings.rawFull; break;
                    case "RawNZero": raw = _mainSettings.rawNZero; break;
                    default: raw = _mainSettings.rawNFull; break;
                }
                Intent intItem = new Intent(CalibManualActivity.this, itemfActivity.class);
                intItem.putExtra("itemName", itemName);
                intItem.putExtra("itemValue", toMilliVolt(raw));
                intItem.putExtra("itemUnit", getString(R.string.calib_voltage_unit));
                startActivityForResult(intItem, MainActivity.CALIB_MANUAL);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the points and the display untouched.
        if (requestCode == MainActivity.CALIB_MANUAL && resultCode == RESULT_OK) {
            try {
                float mVV = Float.parseFloat(data.getStringExtra("itemValue"));
                // Inverse of toMilliVolt, rounded to a whole count: with the numbers above, 0.1
                // mV/V gives 500 + round(0.1 / 2e-4) = 1000.
                Long raw = _mainSettings.raw0mv1 + Math.round(mVV / _mainSettings.grad1);
                // A missing name makes the switch throw, which the catch absorbs; an unknown one
                // matches no case.
                switch (data.getStringExtra("itemName")) {
                    case "RawZero": _mainSettings.rawZero = raw; break;
                    case "RawFull": _mainSettings.rawFull = raw; break;
                    case "RawNZero": _mainSettings.rawNZero = raw; break;
                    case "RawNFull": _mainSettings.rawNFull = raw; break;
                }
            } catch (Exception e) {
                // A value that fails to parse leaves the point as it was.
            }
            showPoints();
        }
    }

    private void showPoints() {
        // The last row is the nominal times calConv in calUnit, not a point in mV/V.
        String unit = " " + getString(R.string.calib_voltage_unit);
        ((TextView) findViewById(R.id.tvMZero)).setText(formatter.format(toMilliVolt(_mainSettings.rawZero)) + unit);
        ((TextView) findViewById(R.id.tvMFull)).setText(formatter.format(toMilliVolt(_mainSettings.rawFull)) + unit);
        ((TextView) findViewById(R.id.tvMNZero)).setText(formatter.format(toMilliVolt(_mainSettings.rawNZero)) + unit);
        ((TextView) findViewById(R.id.tvMNFull)).setText(formatter.format(toMilliVolt(_mainSettings.rawNFull)) + unit);
        ((TextView) findViewById(R.id.tvMUnit)).setText(
                formatter.format(_mainSettings.calNominal * _mainSettings.calConv) + " " + _mainSettings.calUnit);
    }
}
