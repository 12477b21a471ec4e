/*
 * Turns each raw integer sample of one measuring channel into a scaled value, keeps the signed
 * peak, throttles screen refreshes and records samples into a ModeData1 buffer. processData runs
 * per sample. It tares when MainActivity asks, converts through calculateValue, updates the peak,
 * pushes fVal4 and fMax4 to the sum manager and the screen, then lets the state decide on storage.
 * Nothing is stored until start moves the state off state_null. rounding and the two multiple-of
 * helpers produce display text snapped to a step of 2 or 5 in the last shown digit. Tare offsets
 * live in the shared CellSettings and are saved there.
 */
package pelnerix.eu.smartcell_multi;

import java.text.DecimalFormat;

/**
 * State Machine Klasse
 *
 */
 class ModeManager4
{
    // *************************************************
    // constants + typedefs
    // *************************************************
    public static ModeManager4 Instance; // (this instance)

    /**
     * Of these states, only state_null, state_ready1 and state_peak1 are ever assigned or tested
     * in this class.
     */
    enum states  // Zustandsliste erstellen
    {
        state_null,
        state_ready1,
        state_peak1,
        state_finished1,
        state_ready2,
        state_peak2,
        state_finished2
    };

    /**
     * Most recent converted sample; calculateValue writes it, and the peak, display and storage
     * steps read it.
     */
    private float fValN;
    private float previousValue = 0;
    /**
     * Signed peak since start; maxAbsValue keeps its magnitude so a larger negative value can
     * replace a smaller positive one.
     */
    float fMax1 = 0;
    private float maxAbsValue = 0;
    states mState; // Zustand erstellen
    ModeData1 modeData;
    /**
     * Sample cap, secLimit times dataRate truncated, e.g. 3 s at 100 gives 300; 0, including any
     * product below 1, means saveItem never stops storing.
     */
    private long DataLimit;
    long DataCnt;
    private CellSettings settings;
    private DecimalFormat decimalFormat;
    private ManagerdisplayFormat displayFormat;
    /**
     * DispCntN counts samples since the last refresh; displayDataN refreshes once it reaches
     * DispDivN.
     */
    private int DispCntN;
    private Float DispDivN;

    ModeManager4(float secLimit, float dataRate, CellSettings cs)
    {
        // The static Instance always refers to the most recently constructed manager.
        Instance = this;
        mState = states.state_null;
        modeData = new ModeData1();
        DataLimit = (long)(secLimit * dataRate);
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        settings = cs;
        decimalFormat = new DecimalFormat("###0.000");
        // Needs MainActivity.Instance to exist already, since its sym is read here.
        decimalFormat.setDecimalFormatSymbols(MainActivity.Instance.sym);
        displayFormat = new ManagerdisplayFormat(10f,10f,"");
        DispCntN = 0;
        DispDivN = cs.dispRate /5;
    }

    /**
     * Clears the stored count and the peak and arms the state machine; modeData is not replaced
     * here.
     */
    public void start()
    {
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        mState = states.state_ready1;
    }

    /**
     * Shifts the calibration points by tareZero, returns 0 inside the band between the shifted
     * fValA and fValNA, and scales readings above or below the band linearly against the positive
     * or negative calibration, then by dispConv.
     */
    private void calculateValue(int iVal)
    {

        // These locals capture the calibration before convertRange runs, so anything it changes in
        // these fields applies from the next sample on.
        float _fValA = settings.fValA+settings.tareZero;
        float _fValB = settings.fValB+settings.tareZero;
        float _fValNA = settings.fValNA+settings.tareZero;
        float _fValNB = settings.fValNB+settings.tareZero;
        float _fValC = settings.fValC;

        settings.convertRange();

        // Raw mV/V ignores the thresholds; otherwise an uncalibrated cell (stored fValB of 0)
        // reads 0.
        if((settings.dispUnit.equals("mV/V"))&&(settings.maxmv1==0)) {
            fValN = (iVal -settings.tareZero) / settings.volt1;
        }
        else if (0 != settings.fValB)
        {
            // The pair of checks covers the band in either ordering of _fValA and _fValNA, bounds
            // included.
            if (iVal <= _fValA && iVal >= _fValNA)
            {

                fValN = 0;
            }
            else if (iVal >= _fValA && iVal <= _fValNA)
            {

                fValN = 0;
            }
            else if (iVal > _fValA)
            {
                if(settings.dispUnit.equals("mV/V")) {
                    fValN = (iVal - settings.raw0mv1)*settings.grad1;
                }
                else {
                    // With tareZero 0, fValA 200, fValB 2200, fValC 100 and dispConv 1, raw 1200
                    // gives 1000 / (2000 / 100) = 50.
                    fValN = ((iVal - _fValA) / ((_fValB - _fValA)/_fValC)) * settings.dispConv;
                }
            }
            else
            {
                if(settings.dispUnit.equals("mV/V")) {
                    fValN = (iVal - settings.raw0mv1)*settings.grad1;
                }
                else {
                    // The negative fValC gives this side its negative sign: with fValNA 90, fValNB
                    // -910, fValC 50 and dispConv 1, raw -410 gives -25.
                    fValN = ((_fValNA - iVal) / ((_fValNA - _fValNB)/-_fValC)) * settings.dispConv;
                }
            }
        }
        else fValN = 0;
    }

    /**
     * Replaces the peak only when the magnitude is strictly larger, keeping the sign, so -30
     * replaces 20 but 20 does not replace -20.
     */
    private void calculateMax1()
    {
        float absValue = Math.abs(fValN);
        if (maxAbsValue < absValue)
        {
            fMax1 = fValN;
            maxAbsValue = absValue;
            modeData.max1 = fValN;
        }
    }

    private void displayDataN()
    {
        // Sum manager fields update on every sample; the screen is refreshed only every
        // DispDivN-th call.
        if (MainActivity._modeManagerSum != null)
        {
            MainActivity._modeManagerSum.fVal4 = fValN;
            MainActivity._modeManagerSum.fMax4 = fMax1;
        }
        DispCntN++;
        // A DispDivN of 5 refreshes on every fifth call; 1 or less refreshes on each call.
        if (DispDivN <= DispCntN )
       {
            DispCntN = 0;

            // Both paths show the same values; the reset path also clears MainActivity.reset_f
            // after showing them.
            if (!MainActivity.reset_f)
            {
                MainActivity.Instance.showMeasuredValue4(fValN,fMax1);
            }
            else
            {
                MainActivity.Instance.showMeasuredValue4(fValN,fMax1);
                MainActivity.reset_f = false;
            }
        }
    }

    /**
     * Creates new format objects from the arguments on each call. mV/V text only drops its last
     * character; other units with returnVal below 0.9 are snapped to a step of 2 or 5 in the
     * returnDigit-th decimal, then also lose the last character.
     */
    String rounding(float _fval, Float natRange, Float dispconv, String unit) {

        displayFormat = new ManagerdisplayFormat(natRange, dispconv,unit);
        decimalFormat = new DecimalFormat(displayFormat.returnFormat());
        decimalFormat.setDecimalFormatSymbols(MainActivity.Instance.sym);
        String sValNfinal;

        if(unit.equals("mV/V")){
            sValNfinal = decimalFormat.format(_fval);
            // remove last digit for mV/V
            sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
        }

        else{
            // Round the value depend on the last digit of the value itself
            // should consider that there might another parameter to be included for rounding. ex: (10N in 10.00N)
            //but that case is considered to be not existing
            if (displayFormat.returnVal() < 0.9f) {
                String sValN = decimalFormat.format(_fval);

                //Calculate last char (e.g '2' in 0.7892')
                String last = sValN.substring(sValN.length() - 1);
                //Calculate second-to-last char (e.g '9' in 0.7892')

                String last2 = sValN.substring(sValN.length() - 2, sValN.length() - 1);
                //Merge both chars into a number (e.g "9.2" for 0.7892')
                double lastCharToRound = Double.parseDouble(last2 + "." + last);

                // seperate the value according to natural range to find out clue.
                String valString = decimalFormat.format(displayFormat.returnVal());

                int pointIndex = valString.indexOf(".");
                _fval = Float.parseFloat(sValN);

                // start reading just after the decimal point
                pointIndex=pointIndex+1;

                // Takes the first returnDigit decimals of the formatted returnVal as the step
                // digit, e.g. 0.020 with returnDigit 2 reads 02, which is 2; 2 or 3 selects step
                // 2, 4 to 8 step 5, and any other digit skips snapping.
                int stepDigit = Integer.parseInt(valString.substring(pointIndex, displayFormat.returnDigit() + pointIndex));

                if (stepDigit >= 2 && stepDigit < 4) {
                    // After the loop, divider is 10 to the power returnDigit, so returnDigit 2
                    // gives a step of 0.02.
                    double divider = 1.0;

                    for (int i = 0; i < displayFormat.returnDigit(); i++) {
                        divider *= 10;
                    }

                    // Away from zero when |lastCharToRound % 2| is at least 1, else toward zero;
                    // e.g. 0.7892 gives 9.2 % 2 = 1.2, so with step 0.02 it becomes 0.80.
                    if ((Math.abs(lastCharToRound % 2)) / 2 >= 0.5) {
                        if (_fval < 0) {
                            _fval = (float) (rounddownToMultipleOf(_fval, (float) (2.0 / divider)));
                        } else {
                            _fval = (float) (roundupToMultipleOf(_fval, (float) (2.0 / divider)));
                        }
                    } else {

                        if (_fval < 0) {
                            _fval = (float) (roundupToMultipleOf(_fval, (float) (2.0 / divider)));
                        } else {
                            _fval = (float) (rounddownToMultipleOf(_fval, (float) (2.0 / divider)));
                        }
                    }
                } else if (stepDigit >= 4 && stepDigit < 9) {
                    double divider = 1.0;
                    for (int i = 0; i < displayFormat.returnDigit(); i++) {
                        divider *= 10;
                    }
                    // Same rule with a step of 5 / 10^digits; here the threshold is
                    // |lastCharToRound % 5| of at least 2.5.
                    if ((Math.abs(lastCharToRound % 5)) / 5 >= 0.5) {
                        // With step 0.05, the value 0.7834 yields 3.4 % 5 = 3.4, which is at least
                        // 2.5, so ceil(15.668) = 16 gives 0.80; the negative value -0.7834 floors
                        // to -0.80.
                        if (_fval < 0) {
                            _fval = (float) (rounddownToMultipleOf(_fval, (float) (5.0 / divider)));
                        } else {
                            _fval = (float) (roundupToMultipleOf(_fval, (float) (5.0 / divider)));
                        }
                    } else {
                        if (_fval < 0) {
                            _fval = (float) (roundupToMultipleOf(_fval, (float) (5.0 / divider)));
                        } else {
                            _fval = (float) (rounddownToMultipleOf(_fval, (float) (5.0 / divider)));
                        }
                    }
                }
            }
            sValNfinal = decimalFormat.format(_fval);
            // Below 0.9 drops the extra decimal, as the mV/V branch does, so both paths return
            // one character fewer than the pattern.
            if (displayFormat.returnVal() < 0.9f) sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
        }
        return sValNfinal;
    }

    /**
     * Smallest multiple at or above current, e.g. 0.71 with 0.05 gives ceil(14.2) = 15, which is
     * 0.75; an exact multiple comes back as current / multipleOf times multipleOf.
     */
    private double roundupToMultipleOf(float current, float multipleOf) {

        return (current % multipleOf == 0) ? (double) (current / multipleOf) * multipleOf : Math.ceil(current / multipleOf) * multipleOf;
    }

    /**
     * Largest multiple at or below current, e.g. 0.71 with 0.05 gives 0.70; for negatives this
     * moves away from zero, so -0.71 gives -0.75.
     */
    private double rounddownToMultipleOf(float current, float multipleOf) {
        return (current % multipleOf == 0) ? ((double) (current / multipleOf)) * multipleOf : Math.floor(current / multipleOf) * multipleOf;
    }

    /**
     * Averages each value with the previous argument; previousValue starts at 0, so avg(4) then
     * avg(6) return 2 and 5.
     */
    Float avg(Float val)
    {
        Float fAvg1 = (val + previousValue)/2;
        previousValue = val;
        return(fAvg1);
    }

    /**
     * Adds fValN and counts it; with DataLimit 0 this never stops, otherwise storage ends once
     * DataCnt equals DataLimit.
     */
    private void saveItem()
    {
        if (DataLimit == 0)
        {
            DataCnt++;
            modeData.Add(fValN);
        }
        else if (DataCnt < DataLimit)
        {
            DataCnt++;
            modeData.Add(fValN);
        }
    }

    /**
     * Verarbeitet einen neuen Messwert
     *
     * @param iVal		aktueller Messwert welcher verarbeitet werden soll
     */
    public void processData(int iVal)
    {
        // Taring first lets this sample convert against the new offset; tare does not clear
        // MainActivity.tare_f, so taring repeats on each sample while it stays true.
        if (MainActivity.tare_f) tare(iVal);
        calculateValue(iVal);
        calculateMax1();
        displayDataN();
        // The first sample after start moves state_ready1 to state_peak1, and both states store
        // the sample; the second calculateMax1 cannot find a new peak because fValN is unchanged.
        switch (mState) 	// Abfrage für die einzelnen Zustände
        {
            case state_ready1:
            {
                mState = states.state_peak1;
                calculateMax1();
                saveItem();
                break;
            }

            case state_peak1:
            {
                calculateMax1();
                saveItem();
                break;
            }

        }
    }

    /**
     * Makes the current reading zero. Raw mV/V stores the reading itself; otherwise it stores the
     * reading minus the midpoint of fValA and fValNA, centring the shifted band on it. For
     * example, fValA 100, fValNA 80 and raw 1090 give 1000, so the band becomes 1080..1100. The
     * offset is saved to settings.address, flagged in tare_ok4_f and reported through
     * sensorMessage4.
     */
    void tare(int iVal)
    {
        float tareZero;
        if((settings.dispUnit.equals("mV/V"))&&(settings.maxmv1==0))
            tareZero = iVal;
        else
            tareZero = (iVal - ((settings.fValA + settings.fValNA)/2.0f));
        settings.tareZero = tareZero;
        settings.SaveSettings(settings.address);
        MainActivity.tare_ok4_f = true;
        MainActivity.Instance.sensorMessage4("@<E:"+settings.tareZero);
    }
}
