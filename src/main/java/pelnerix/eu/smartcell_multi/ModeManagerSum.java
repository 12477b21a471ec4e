/*
 * Adds up the latest values of seven channels (fVal1–fVal7, which per-channel managers such as
 * ModeManager7 write into the MainActivity._modeManagerSum instance). It shows the sum in the sum
 * fragment, tracks the signed sum with the largest magnitude, and stores sums in a ModeDataSum up
 * to a sample limit. start() clears the channel slots and arms the state machine, and processData
 * runs once per update. A static Timer is shared by all instances, and its task only recomputes
 * the sum.
 */
package pelnerix.eu.smartcell_multi;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ModeManagerSum {
    float fValN;
    float fValAbs;
    int sample_time;
    public static ModeManagerSum Instance;
    protected states mState;
    MainSettings mainSettings;
    private DecimalFormat df;
    private ManagerdisplayFormat displayFormat;
    private int DispCntN;
    private Float DispDivN;
    private boolean bValid;
    private float absSum;
    private float lastValue = 0;
    private float lastValue2 = 0;
    private boolean twoTrigger;
    ModeDataSum modeData; //array of values

    float fMax_sum = 0;
    float maxAbsValue = 0;
    private float maxAbs2 = 0;
    private long DataLimit;
    long TmoLimit;
    long DataCnt;
     long TmoCnt;
    /**
     * Being static, the timer outlives each instance, so the constructor replaces it.
     */
    static Timer timer = new Timer();
    boolean timer0isRunning_f;
    float fTMax = 0;
    float fTMx = 0;
    float fTriu = 0;
    float fTril = 0;

    Float fVal1;
    Float fMax1;

    Float fVal2;
    Float fMax2;

    Float fVal3;
    Float fMax3;

    Float fVal4;
    Float fMax4;

    Float fVal5;
    Float fMax5;

    Float fVal6;
    Float fMax6;

    Float fVal7;
    Float fMax7;

    float fval;

    protected enum states {
        state_null,
        state_ready1,
        state_peak1,
        state_finished1,
        state_ready2,
        state_peak2,
        state_finished2
    }
    protected ModeManagerSum(float secLimit, float dataRate, MainSettings _currentSettings){
        //initializing variables
        fVal1 = 0F;
        fMax1 = 0F;
        fVal2 = 0F;
        fMax2 = 0F;
        fVal3 = 0F;
        fMax3 = 0F;
        fVal4 = 0F;
        fMax4 = 0F;
        fVal5 = 0F;
        fMax5 = 0F;
        fVal6 = 0F;
        fMax6 = 0F;
        fVal7 = 0F;
        fMax7 = 0F;
        fval = 0F;

        Instance = this;
        mState = states.state_null;
        modeData = new ModeDataSum();
        DataLimit = (long) (secLimit * dataRate);
        TmoLimit = 0;
        DataCnt = 0;
        TmoCnt = 0;
        fMax_sum = 0;
        maxAbsValue = 0;
        maxAbs2 = 0;
        mainSettings = _currentSettings;
        df = new DecimalFormat("###0.000");
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        displayFormat = new ManagerdisplayFormat(10f, 10f, "");
        // A cancelled Timer cannot schedule new tasks, so a fresh one is created after cancelling
        // any tasks left by an earlier instance.
        timer.cancel();
        timer = new Timer();
        timer0isRunning_f = false;
        // The upper and lower trigger levels both start at the single configured trigger value.
        fTriu = mainSettings.trigger;
        fTril = mainSettings.trigger;
    }

    public void start() {
        DataCnt = 0;
        TmoCnt = 0;
        fMax_sum = 0;
        maxAbsValue = 0;
        maxAbs2 = 0;
        // Channel slots are cleared so that the sum reads 0 until each channel writes again.
        fVal1 = 0F;
        fMax1 = 0F;
        fVal2 = 0F;
        fMax2 = 0F;
        fVal3 = 0F;
        fMax3 = 0F;
        fVal4 = 0F;
        fMax4 = 0F;
        fVal5 = 0F;
        fMax5 = 0F;
        fVal6 = 0F;
        fMax6 = 0F;
        fVal7 = 0F;
        fMax7 = 0F;
        fval = 0F;
        mState = states.state_ready1;
    }

    void calculateMax1( float fSum) {
//    	max of sum
        absSum = Math.abs(fSum);
        // Compares by magnitude but keeps the sign, so a sum of -12 replaces an earlier 8.
        if (maxAbsValue < absSum) {
            fMax_sum = fSum;
            maxAbsValue = absSum;
            modeData.max1 = fSum;
        }
    }

    private boolean followStates() {
        if (bValid == true) {
            return true;
        } else {
            return false;
        }
    }

    void saveItem(float fSum) {
        // A DataLimit of 0, from a zero time limit or rate, stores every sum without a limit.
        if (DataLimit == 0) {
            DataCnt++;
            modeData.Add(fSum);
        } else if (DataCnt < DataLimit) {
            DataCnt++;
            modeData.Add(fSum);
        }
    }

    private void displayDataN(float fSum) {
        // The sum is shown only when the fragment with tag "11" exists and the Sum setting is on.
        // A NullPointerException inside it is logged rather than thrown.
        CellFragmentSum frag = (CellFragmentSum) MainActivity.Instance.getSupportFragmentManager().findFragmentByTag("11");
        if (frag != null && MainActivity.Instance._mainSettings.Sum == true) {
            try {
                frag.ShowMeasuredValue_frag(fSum);
            } catch (NullPointerException e) {
                Log.d("ContentValues", "ShowMeasuredValue_frag: " + e);
            }
        }
    }

    public void processData() {
        // The sum is read from the manager held in MainActivity._modeManagerSum and written to
        // Instance.fval. The display, peak and storage steps below then use this object's fval.
        Instance.fval = MainActivity._modeManagerSum.fVal1+MainActivity._modeManagerSum.fVal2+MainActivity._modeManagerSum.fVal3+MainActivity._modeManagerSum.fVal4+MainActivity._modeManagerSum.fVal5+MainActivity._modeManagerSum.fVal6+MainActivity._modeManagerSum.fVal7;
        //follow mode state
        displayDataN(fval);
        calculateMax1(fval);
        switch (mState) {
            case state_ready1:
                // The first sum after start() moves the state to state_peak1 and is stored like
                // every later one.
                mState = states.state_peak1;
                calculateMax1(fval);
                saveItem(fval);
                break;
            case state_peak1:
                calculateMax1(fval);
                saveItem(fval);

            case state_finished1:
                if ((mainSettings.autoSave == true) && (MainActivity.Instance.run_f == true) && modeData.MeasuredData.size() != 0) {
                }
            break;
            default:
                break;
        }

    }

    /**
     * Runs on the timer's own thread and only refreshes Instance.fval, with no display, peak or
     * storage update.
     */
    static class mainTask extends TimerTask {

        @Override
        public void run() {
            Instance.fval = MainActivity._modeManagerSum.fVal1+MainActivity._modeManagerSum.fVal2+MainActivity._modeManagerSum.fVal3+MainActivity._modeManagerSum.fVal4+MainActivity._modeManagerSum.fVal5+MainActivity._modeManagerSum.fVal6+MainActivity._modeManagerSum.fVal7;

        }
    }
}
