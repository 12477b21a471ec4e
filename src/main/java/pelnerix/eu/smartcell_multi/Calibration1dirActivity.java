/*
 * Runs a two-step, single-direction calibration of cell 1. Raw sensor values arrive as local
 * broadcasts on MESSAGE_1 and are averaged in blocks; the first OK accepts the loaded average as
 * pMax, and the second accepts the unloaded one as pZero. The receiver and the OK handler share
 * the static mode, iAvg, avgCnt, pMax and pZero, so mode decides which point each finished block
 * overwrites. On the second OK the points are sent to the sensor, written into the cell settings
 * and returned as the activity result, and onStop then saves the settings.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

public class Calibration1dirActivity extends Activity {
    /**
     * Refers to MainActivity.Instance._mainSettings1, so the raw points written on the second OK
     * change that shared settings object.
     */
    private static CellSettings _mainSettings = null;
    /**
     * pMax and pZero are static and are not cleared in onCreate or onResume, so tVPMax and tVPZero
     * can show a value from an earlier run until a block finishes in the matching step.
     */
    private static int pMax = 0;
    private boolean bNeedSave = false;
    private BroadcastReceiver connectionUpdates;
    // Set when the current step has a full average.
    private boolean bAvgTaken = false;

    private static int pZero = 0;
    private static int iAvg = 0;
    private static int avgCnt = 0;
    static int mode = 0;//0 - MAX, 1 - ZERO

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration1dir);
        setTitle(R.string.title_activity_calib1);
        _mainSettings = MainActivity.Instance._mainSettings1;
        // mode is static, so it is reset here so that each new calibration starts at the loaded
        // step.
        mode = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarting the block on every resume keeps samples taken before a pause out of the next
        // average.
        iAvg = 0;
        avgCnt = 0;
        if(_mainSettings != null){
            _mainSettings.convertCheck();
            _mainSettings.convertCalib();
            switch(_mainSettings.dispUnit) {
                case "N":
                    final DecimalFormat df = new DecimalFormat("###0.00");
                    df.setDecimalFormatSymbols(MainActivity.Instance.sym);
                    break;
                default:
                    final DecimalFormat df2 = new DecimalFormat("###0.000");
                    df2.setDecimalFormatSymbols(MainActivity.Instance.sym);
                    break;
            }
        }
        final TextView tvInst = findViewById(R.id.textViewInst);
        final  TextView  tvCU09 = findViewById(R.id.tVCU09);
        final  Button  btOk = findViewById(R.id.buttonOk);
        tvInst.setText(R.string.pmaxLoad);
        tvCU09.setText(_mainSettings.calUnit);
        btOk.setOnClickListener(new View.OnClickListener() {
         @Override

            public void onClick(View v) {
                // The first OK only moves on to the zero step. pMax keeps the last average taken
                // while in mode 0. The second OK commits both points. Each OK waits for its
                // step's first full average, and the zero step starts a new block.
                switch (mode){
                    case 0:
                        if (!bAvgTaken) break;
                        tvInst.setText(R.string.removeLoad);
                        mode++;
                        iAvg = 0;
                        avgCnt = 0;
                        bAvgTaken = false;
                        break;
                    case 1:
                        if (!bAvgTaken) break;
                        bNeedSave = true;
                        MainActivity.Instance.sensorMessage1("@<0:"+pZero);
                        MainActivity.Instance.sensorMessage1("@<1:"+pMax);
                        MainActivity.Instance.sensorMessage1("@<2:"+pZero);
                        // The negative full point is mirrored about zero. For example, with pMax
                        // 12000 and pZero 2000 it is 2000 - (12000 - 2000) = -8000, and the
                        // negative zero equals pZero.
                        MainActivity.Instance.sensorMessage1("@<3:"+(pZero-(pMax-pZero)));
                        MainActivity.Instance.sensorMessage1("@<C:"+_mainSettings.calUnit);
                        MainActivity.Instance.sensorMessage1("@<N:"+_mainSettings.calNominal);
                        // The same four values go to the settings, widened to long, so that onStop
                        // can persist them.
                        _mainSettings.rawFull = (long) pMax;
                        _mainSettings.rawZero = (long) pZero;
                        _mainSettings.rawNFull = (long) (pZero - (pMax - pZero));
                        _mainSettings.rawNZero = (long) pZero;

                        // The caller receives the four points under the keys pMax, pZero, nMax and
                        // nZero.
                        Intent retIntent = new Intent();
                        Bundle b = new Bundle();
                        b.putInt("pMax", pMax);
                        b.putInt("pZero", pZero);
                        b.putInt("nMax", pZero-(pMax-pZero));
                        b.putInt("nZero", pZero);
                        retIntent.putExtras(b);
                        setResult(RESULT_OK, retIntent);
                        Toast.makeText(getApplicationContext(), "Calibration finished!", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        });

        connectionUpdates = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The raw value travels as a short extra, and a broadcast without it counts as 0.
                int intval = intent.getShortExtra("raw",(short) 0);
                // A block sums avgCnt samples until it reaches MainActivity.avgCNT. The next
                // broadcast only closes the block. For example, with avgCNT 10, broadcasts 1 to 10
                // are summed, and the 11th divides by 10; its own value is left out of the mean
                // but is the one shown in tVCV08.
                if(avgCnt < MainActivity.avgCNT){
                    iAvg = iAvg + intval;
                    avgCnt++;
                }
                else {
                    iAvg = iAvg/avgCnt;
                    avgCnt = 0;
                    if(_mainSettings != null){
                        switch (mode){
                            case 0:
                                pMax = iAvg;
                                break;
                            case 1:
                                pZero = iAvg;
                                break;
                        }
                        // Set only once a whole block has been averaged, which is what unlocks the
                        // OK button for the current step.
                        bAvgTaken = true;
                        showMeasuredValue(intval);
                        showCalibPoints(pMax, pZero);
                    }
                    // Clearing the block again here means the next sample starts a fresh sum in
                    // both branches.
                    iAvg = 0;
                    avgCnt = 0;
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionUpdates, new IntentFilter(ApplicationConstants.MESSAGE_1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registered again by the next onResume, which also restarts the average.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionUpdates);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving happens only after the second OK, at the saved settings address, and the flag is
        // cleared so a later stop does not save again.
        if (bNeedSave){
            _mainSettings.SaveSettings(_mainSettings.address);
            bNeedSave = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    private void showMeasuredValue(final int iVal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvR = findViewById(R.id.tVCV08);
                tvR.setText(getString(R.string.intFormat, iVal));
            }
        });
    }

    private void showCalibPoints(final int max,final int zero) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tVPMax = findViewById(R.id.tVPMax);
                TextView tVPZero = findViewById(R.id.tVPZero);

                tVPMax.setText(getString(R.string.intFormat, max));
                tVPZero.setText(getString(R.string.intFormat, zero));
            }
        });
    }

}
