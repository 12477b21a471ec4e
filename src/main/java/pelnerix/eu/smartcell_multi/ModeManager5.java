/*
 * Converts raw integer samples from one load-cell channel into calibrated readings, tracks the
 * reading with the largest magnitude, and passes both to the UI and to the summing manager's
 * channel-5 fields. processData handles each sample in this order: an optional tare, then
 * calculateValue with the shared CellSettings, then calculateMax1, then a throttled display, then
 * a small state machine. Samples are converted and shown at once, but they are stored in modeData
 * only after start() has moved the machine out of state_null.
 */
package pelnerix.eu.smartcell_multi;

import java.text.DecimalFormat;

class ModeManager5
{
    public static ModeManager5 Instance;
    private float        fValN;
    private float        previousValue = 0;
    /**
     * Signed reading with the largest magnitude since start(); it stays negative for a negative
     * peak, while maxAbsValue holds its size for comparison.
     */
    float fMax1  = 0;
    private float        maxAbsValue = 0;
    states       mState;
    ModeData1 	modeData;
    private long DataLimit;
    long DataCnt;

    private CellSettings _cs;



    private DecimalFormat df;
    private ManagerdisplayFormat displayFormat;


    private int DispCntN;

    /**
     * Samples between screen updates, dispRate / 5; a dispRate of 50 gives 10, so every tenth
     * sample is shown.
     */
    private Float DispDivN;



    ModeManager5 (float secLimit, float dataRate, CellSettings cs)
    {
        Instance = this;

        // DEFINE CORE STATE
        mState = states.state_null;

        // INITIALIZE DATA
        modeData = new ModeData1();

	// Calculate maximum data in a cycle
        DataLimit = (long) (secLimit * dataRate);
        DataCnt = 0;
        fMax1   = 0;
        maxAbsValue = 0;


        // POINT TO CELL SETTINGS
        _cs = cs;


	df = new DecimalFormat("###0.000");
	df.setDecimalFormatSymbols(MainActivity.Instance.sym);

    displayFormat = new ManagerdisplayFormat(10.0f,10.0f,"");

    //DISPLAY RATE NORMAL
    DispCntN = 0;
    DispDivN = cs.dispRate/ 5.0f;

      }

    /**
     * Clears the count and peak and arms the state machine, so storing begins on the next
     * processData call.
     */
    public void start()
    {
        DataCnt = 0;
        fMax1   = 0;
        maxAbsValue = 0;

        mState  = states.state_ready1;
    }


    /**
     * Calibration points are first shifted by tareZero. In uncalibrated mV/V mode (maxmv1 0) the
     * tared raw value is divided by volt1. A zero fValB gives 0. Raw values between A and NA, in
     * either order, form a dead band that gives 0. Outside the band, the side of A selects the
     * positive or the negative slope.
     */
    private void calculateValue(int iVal)
    {
        float _fValA  = _cs.fValA  + _cs.tareZero;
        float _fValB  = _cs.fValB  + _cs.tareZero;
        float _fValNA = _cs.fValNA + _cs.tareZero;
        float _fValNB = _cs.fValNB + _cs.tareZero;
        float _fValC  = _cs.fValC;


	_cs.convertRange();

        if ((_cs.dispUnit.equals("mV/V") ) && (_cs.maxmv1 == 0) ) {
            fValN = (iVal - _cs.tareZero) / _cs.volt1;
        }
            //If conversion box completed
        else  {
            if (0 == _cs.fValB)
        {
            // No calibration present
            fValN = 0;
        }
        else
        {
            if((iVal <= _fValA ) && ( iVal >= _fValNA) )
            {
                fValN = 0;
            }
            else if ( (iVal >= _fValA) && ( iVal <= _fValNA) )
            {
                fValN = 0;
            }
            else
            {
                if (iVal > _fValA)
                    if(_cs.dispUnit.equals("mV/V") ) {
                        fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                    }
                    else {
                        // With tareZero 0, A 1000, B 11000, C 50 and raw 6000, this gives 5000 /
                        // (10000 / 50) = 25 before dispConv.
                        fValN = (iVal - _fValA) / ((_fValB - _fValA) / _fValC);
                        fValN *= _cs.dispConv;
                    }
                else
                if(_cs.dispUnit.equals("mV/V") ) {
                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                }
                else
                {
                    // The negated C makes this side negative: NA -1000, NB -11000, C 50 and raw
                    // -6000 give 5000 / -200 = -25.
                    fValN = (_fValNA - iVal) / ((_fValNA - _fValNB) / -_fValC);
                    fValN *= _cs.dispConv;
                }

        }

        }
        }
    }

    /**
     * Only a strictly larger magnitude replaces the peak, and its sign is kept; readings 3, -5, 5
     * leave -5.
     */
    private void calculateMax1()
    {
        float absValue = Math.abs(fValN);

        if (maxAbsValue < absValue)
        {
            fMax1  = fValN;
            maxAbsValue = absValue;
            modeData.max1 = fValN;
        }
    }

    /**
     * Every sample goes to the summing manager when it exists, but the screen is called only once
     * per DispDivN samples; a DispDivN of 1 or less shows every sample.
     */
    private void displayDataN()
    {
	    if (MainActivity._modeManagerSum != null)
        {
        MainActivity._modeManagerSum.fVal5 = fValN;
        MainActivity._modeManagerSum.fMax5 = fMax1;
        }


        DispCntN++;
        if (DispDivN <= DispCntN)
        {
            DispCntN = 0;



          if (MainActivity.reset_f == false)
            {
                MainActivity.Instance.showMeasuredValue5(fValN, fMax1);

            } else {
                MainActivity.Instance.showMeasuredValue5(fValN, fMax1);
                MainActivity.reset_f = false;
            }
        }
    }

    /**
     * Formats a reading with the pattern ManagerdisplayFormat gives for range, conversion and
     * unit, and replaces df and displayFormat. Below a step value of 0.9 the reading is first snapped to
     * steps of 2 or 5.
     */
    String rounding(float _fval, Float natRange, Float dispconv, String unit)
    {
        displayFormat = new ManagerdisplayFormat(natRange, dispconv, unit);
        df = new DecimalFormat(displayFormat.returnFormat());
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        String sValNfinal;

        if(unit.equals("mV/V"))
        {
            sValNfinal = df.format(_fval);
            sValNfinal = sValNfinal.substring(0, sValNfinal.length()-1);
        }
        else
        {

            // Snapping applies only when the display step is below 0.9; otherwise the value is
            // only formatted.
            if(displayFormat.returnVal() < 0.9f)
            {
                String sValN = df.format(_fval);
                String last = sValN.substring(sValN.length() -1);
                String last2 = sValN.substring(sValN.length() -2, sValN.length() -1);
                // Treats the last two formatted digits as one number, so "1.237" gives 3.7; this
                // decides the direction of the snap.
                double lastCharToRound = Double.parseDouble(last2 + "." + last);

                String valString = df.format(displayFormat.returnVal());

                _fval = Float.parseFloat(sValN);

                int pointIndex = valString.indexOf(".");
                pointIndex++;
                // Reads the step's digits after the point, returnDigit long; step 0.02 formatted
                // as "0.020" with returnDigit 2 gives 2.
                int stepDigit = Integer.parseInt(valString.substring(pointIndex, displayFormat.returnDigit() + pointIndex));

                double divider = 1.0;
                for(int i=0;i<displayFormat.returnDigit();++i)
                    divider*=10;



                // Traced: 1.237 with step 0.02 gives 3.7 % 2 = 1.7, so it rounds up to ceil(61.85)
                // * 0.02 = 1.24. A stepDigit of 1 or 9 skips snapping.
                if (stepDigit >= 2 && stepDigit < 4) {
                    // True when lastCharToRound % 2 is at least 1. The magnitude then goes up,
                    // so negative values move toward minus infinity.
                    if ((Math.abs(lastCharToRound % 2) / 2) >= 0.5) {
                        if (_fval < 0) {
                            _fval = (float) rounddownToMultipleOf(_fval, (float) (2 / divider));
                        } else {
                            _fval = (float) roundupToMultipleOf(_fval, (float) (2 / divider));

                        }
                    } else {
                        // round down
                        if (_fval < 0) {
                            // For negatives ceil moves toward zero, so the magnitude goes down.
                            _fval = (float) roundupToMultipleOf(_fval, (float) (2 / divider));
                        } else {
                            _fval = (float) rounddownToMultipleOf(_fval, (float) (2 / divider));
                        }
                    }
                }else if(stepDigit >=4 && stepDigit<9){
                    // True when lastCharToRound % 5 is at least 2.5.
                    if ((Math.abs(lastCharToRound % 5) / 5) >= 0.5) {
                        if (_fval < 0) {
                            _fval = (float) rounddownToMultipleOf(_fval, (float) (5 / divider));
                        } else {
                            _fval = (float) roundupToMultipleOf(_fval, (float) (5 / divider));

                        }
                    } else {
                        // round down
                        if (_fval < 0) {
                            _fval = (float) roundupToMultipleOf(_fval, (float) (5 / divider));
                        } else {
                            _fval = (float) rounddownToMultipleOf(_fval, (float) (5 / divider));
                        }
                    }
                }

            }
            sValNfinal = df.format(_fval);
            if (displayFormat.returnVal() < 0.9f) sValNfinal = sValNfinal.substring(0, sValNfinal.length() -1);
        }

        return sValNfinal;
    }

    /**
     * Returns the nearest multiple at or above current, so 1.237 with 0.02 gives 1.24; floor in
     * the next method gives 1.22.
     */
    private double roundupToMultipleOf(float current, float multipleOf) {
        if(current % multipleOf == 0)
        {
            return current/multipleOf*multipleOf;
        } else {
            return Math.ceil(current / multipleOf) * multipleOf;
        }
    }


    private double rounddownToMultipleOf(float current, float multipleOf) {
        if(current % multipleOf == 0)
        {
            return current/multipleOf*multipleOf;
        } else {
            return Math.floor(current / multipleOf) * multipleOf;
        }
    }


    /**
     * Mean of this input and the previous one. previousValue starts at 0, so the first call returns half,
     * and 4 gives 2.
     */
    Float avg(Float val){
        Float fAvg1;

        fAvg1 = (val+previousValue)/2;

        // Stores the raw input, not the mean, so each result averages only the last two inputs.
        previousValue = val;
        return fAvg1;
    }

    /**
     * With DataLimit 0 storing has no bound; otherwise it stops once DataCnt reaches DataLimit,
     * for example 200 items for 2.5 s at 80 samples/s.
     */
    private void saveItem()
    {
        if (DataLimit == 0)
        {
            DataCnt += 1;
            modeData.Add(fValN);

        } else if (DataCnt < DataLimit)
        {
            DataCnt   += 1;
            modeData.Add(fValN);
        }

    }

    public void processData(int iVal)
    {


        // Tare runs first, so the new tareZero already applies to this sample's calculateValue.
        if(MainActivity.tare_f == true)
            tare(iVal);

        calculateValue(iVal);
        calculateMax1();
        displayDataN();

        //--- Finite State Machine

        switch (mState)
        {

            // In state_null, or in any state not listed, the sample is shown but not stored.
            // state_ready1 moves to state_peak1 on its first sample.
            case state_ready1:
                mState = states.state_peak1;
                calculateMax1();

                saveItem();
                break;

                case state_peak1:
                calculateMax1();
                saveItem();
                break;

            default:
        }
    }

    /**
     * Chooses tareZero so that the current raw reading shows zero. In uncalibrated mV/V mode it is
     * the raw value itself; otherwise the shifted dead-band centre lands on iVal. With A 120, NA
     * -80 and raw 5020, tareZero is 5000 and the band runs from 4920 to 5120.
     */
    void tare(int iVal)
    {
        if((_cs.dispUnit.equals("mV/V") ) && (_cs.maxmv1 == 0) ) {
            _cs.tareZero = (float) iVal;
        }
        else {
            _cs.tareZero = iVal - (_cs.fValA + _cs.fValNA) / 2;
        }

        // Saves the new tare, then sets this channel's confirmation flag and sends the value to
        // the UI with the "@<E:" prefix.
        _cs.SaveSettings(_cs.address);
        MainActivity.tare_ok5_f = true;
        MainActivity.Instance.sensorMessage5("@<E:" + _cs.tareZero);
    }


    enum states
    {
        state_null,
        state_ready1,
        state_peak1,
        state_finished1,
        state_ready2,
        state_peak2,
        state_finished2;
    }

}
