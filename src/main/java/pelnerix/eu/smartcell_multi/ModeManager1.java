/*
 * Converts raw integer samples from the first measuring channel into mV/V or engineering values,
 * keeps the signed value of largest magnitude, throttles screen updates and records samples for a
 * run. processData is the per-sample entry point: an optional tare, then conversion, peak
 * tracking, forwarding to the summing manager and display, and finally the state machine that
 * stores samples once start() has set state_ready1. Scale points and the tare zero live in the
 * CellSettings object, which tare rewrites and persists. The constructor publishes the object in
 * the static Instance and reads MainActivity.Instance.sym, so the activity must exist first.
 */
package pelnerix.eu.smartcell_multi;

import java.text.DecimalFormat;

class ModeManager1 {
    private float previousValue = 0;
    /**
     * Signed peak; maxAbsValue holds its magnitude, so -30 replaces a peak of 25.
     */
    float fMax1 = 0;
    private float maxAbsValue = 0;
    private float fValN;

    private int DispCntN;
    /**
     * Static, so each new ModeManager1 resets the divider for all of them; dispRate 50 gives 10,
     * so every tenth sample is shown.
     */
    static Float DispDivN;

    states mState;
    ModeData1 modeData;
    private long DataLimit;
    long DataCnt;
    public static ModeManager1 Instance;

    private DecimalFormat df;
    private ManagerdisplayFormat displayFormat;
    private CellSettings _cs;

    ModeManager1(float secLimit, float dataRate, CellSettings cs){
        Instance = this;
        mState = states.state_null;
        modeData = new ModeData1();
        // Sample cap, fraction truncated: 2.5 s at 100 samples/s gives 250; 0 means unlimited in
        // saveItem.
        DataLimit = (long)(secLimit * dataRate);
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        _cs = cs;

        df = new DecimalFormat("###0.000");
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        displayFormat = new ManagerdisplayFormat(10f,10f,"");

        DispCntN = 0;
        DispDivN = _cs.dispRate / 5f;
    }

    public void start() {
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        mState = states.state_ready1;
        MainActivity.Instance.run_f = true;
    }

    private void calculateValue(int iVal) { //convert to engeneering value
        // Scale points are shifted by the tare here, so a new tare moves the whole scale and dead
        // band without changing the stored points.
        float _fValA = _cs.fValA + _cs.tareZero;
        float _fValB = _cs.fValB + _cs.tareZero;
        float _fValNA = _cs.fValNA + _cs.tareZero;
        float _fValNB = _cs.fValNB + _cs.tareZero;
        float _fValC = _cs.fValC;

        _cs.convertRange(); //convert range to readable range if mV/V

        if(_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0 ){
            fValN = (iVal-_cs.tareZero) / _cs.volt1;
        } else if (0f != _cs.fValB) {
            // Readings between fValA and fValNA, in either order, form a dead band reported as 0.
            if ((iVal<=_fValA) && (iVal>=_fValNA)) {
                fValN=0;
            } else if ((iVal>=_fValA) && (iVal<=_fValNA)) {
                fValN=0;
            } else if (iVal>_fValA) {
                if (_cs.dispUnit.equals("mV/V")) {

                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                } else
                    fValN = ((iVal - _fValA) / ((_fValB - _fValA) / _fValC)) * _cs.dispConv;
            } else {
                // The negative side mirrors the positive one, and the negated fValC makes the
                // result negative: fValNA -100, fValNB -1100, fValC 50 and a reading of -600 give
                // 500 / (1000 / -50) = -25.
                if (_cs.dispUnit.equals("mV/V")) {

                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                } else
                    fValN = ((_fValNA-iVal) / ((_fValNA - _fValNB) / -_fValC)) * _cs.dispConv;
            }
        } else {
            // A zero fValB leaves no scale, so every reading shows 0.
            fValN=0;
        }
    }
    private void calculateMax1(){
        float absValue = Math.abs(fValN);
        if (maxAbsValue < absValue) {
            fMax1 = fValN;
            maxAbsValue = absValue;
            modeData.max1 = fValN;
        }
    }
    private void displayDataN() {
        // The summing manager runs its processData right after this channel's values are set, so
        // each run sees this channel's newest sample.
        if (MainActivity._modeManagerSum != null) {
            MainActivity._modeManagerSum.fVal1 = fValN;
            MainActivity._modeManagerSum.fMax1 = fMax1;
            MainActivity._modeManagerSum.processData();
        }
        DispCntN++;
        // A divider of 1 or less shows every sample.
        if (DispDivN <= DispCntN) {
            DispCntN = 0;
            if (!MainActivity.reset_f) {
                MainActivity.Instance.showMeasuredValue1(fValN, fMax1);
            } else {
                MainActivity.Instance.showMeasuredValue1(fValN, fMax1);
                MainActivity.reset_f = false;
            }
        }
    }
    //rounding for new display
    String rounding(float _fval, Float natRange, Float dispconv, String unit){
        // Pattern and step size both come from ManagerdisplayFormat, so df is rebuilt on each
        // call.
        displayFormat = new ManagerdisplayFormat(natRange, dispconv, unit);
        df = new DecimalFormat(displayFormat.returnFormat());
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);

        String sValNfinal;
        if (unit.equals("mV/V")){
            sValNfinal = df.format(_fval);
            sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);

        }else {
            if(displayFormat.returnVal() >= 0.9f){
                //don't do anything
            } else {
                String sValN = df.format(_fval);
                String last = sValN.substring(sValN.length() - 1);
                String last2 = sValN.substring(sValN.length() - 2, sValN.length() - 1);
                // The last two formatted digits become one number, "1.234" giving 3.4, whose
                // remainder picks the rounding direction.
                double lastCharToRound = Double.parseDouble(last2 + "." + last);

                String valString = df.format(displayFormat.returnVal());
                _fval = Float.parseFloat(sValN);

                int pointIndex = valString.indexOf(".");
                valString = valString.substring(pointIndex + 1, pointIndex + 1 + displayFormat.returnDigit());
                int stepDigit = Integer.parseInt(valString);

                double divider = 1;
                for (int i = 0; i < displayFormat.returnDigit(); i++){ divider = divider * 10; }
                // A remainder of 1 or more rounds away from zero, else toward it; with divider
                // 100, 1.234 has 3.4 % 2 = 1.4, so it becomes ceil(61.7) * 0.02 = 1.24.
                if (stepDigit >= 2 && stepDigit < 4){
                    if ((Math.abs(lastCharToRound % 2) / 2) >= 0.5){
                        if (_fval < 0){_fval = (float) rounddownToMultipleOf(_fval, (float)(2 / divider));}else{_fval = (float) roundupToMultipleOf(_fval, (float)(2 / divider));}
                    }else{
                        if (_fval < 0){_fval = (float) roundupToMultipleOf(_fval, (float)(2 / divider));}else{_fval = (float) rounddownToMultipleOf(_fval, (float)(2 / divider));}
                    }
                }else if (stepDigit >= 4 && stepDigit < 9){
                    if ((Math.abs(lastCharToRound % 5) / 5) >= 0.5){
                        if (_fval < 0){_fval = (float) rounddownToMultipleOf(_fval, (float)(5 / divider));}else{_fval = (float) roundupToMultipleOf(_fval, (float)(5 / divider));}
                    }else{
                        if (_fval < 0){_fval = (float) roundupToMultipleOf(_fval, (float)(5 / divider));}else{_fval = (float) rounddownToMultipleOf(_fval, (float)(5 / divider));}
                    }
                }
            }
            sValNfinal = df.format(_fval);
            // Below 0.9 df carries one extra decimal, which is dropped here.
            if (displayFormat.returnVal() < 0.9f) sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
        }
        return sValNfinal;
    }
    private double roundupToMultipleOf(float current, float multipleOf){
        return current % multipleOf == 0 ? (current/multipleOf)*multipleOf : Math.ceil(current/multipleOf)*multipleOf;
    }
    private double rounddownToMultipleOf(float current, float multipleOf){
        // Like roundupToMultipleOf but with floor: 1.23 with step 0.02 gives 1.22.
        return current % multipleOf == 0? (current/multipleOf)*multipleOf : Math.floor(current/multipleOf)*multipleOf;
    }

    Float avg(Float val){
        Float fAvg1;
        // avg(10) then avg(20) return 5 and 15; the first call averages against 0.
        fAvg1 = (val+previousValue)/2;
        previousValue = val;
        return fAvg1;
    }

    private void saveItem() {
        // With a limit, later samples are dropped and DataCnt stays at the limit.
        if(DataLimit==0) {
            ++DataCnt;
            modeData.Add(fValN);
        } else {
            if (DataCnt<DataLimit) {
                ++DataCnt;
                modeData.Add(fValN);
            }
        }
    }

    public void processData(int iVal) {
        // Tare comes first, so the triggering sample already uses the new zero; tare_f is not
        // cleared here.
        if (MainActivity.tare_f) {
            tare(iVal);
        }

        calculateValue(iVal); //convert to engeneering value
        calculateMax1();
        displayDataN();


        switch(mState){
            case state_ready1:    //first run after start()
                mState = states.state_peak1;
                calculateMax1();
                saveItem();
                break;
            case state_peak1:
                calculateMax1();
                saveItem();
                break;
            case state_finished1:
                // run_f is cleared before save(), so autosave runs once per run, and never for an
                // empty run.
                if(MainActivity.Instance._mainSettings.autoSave && MainActivity.Instance.run_f && modeData.MeasuredData.size()!=0){
                    MainActivity.Instance.run_f = false;
                    MainActivity.Instance.save();
                }


                MainActivity.Instance.run_f = false;
                break;
        }
    }


    void tare(int iVal){
        // Set tare zero value based on mode data (mV/V) or calcualted value (eng.units)
        float tareZero;
        if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
            tareZero = iVal;
        }
        else {
            // Centres the current reading in the dead band: fValA 100, fValNA -100 and a reading
            // of 530 give 530, moving the band to 430..630.
            tareZero = iVal - (_cs.fValA + _cs.fValNA) / 2f;
        }


        _cs.tareZero = tareZero;
        _cs.SaveSettings(_cs.address);


        MainActivity.tare_ok1_f = true;
        MainActivity.Instance.sensorMessage1("@<E:" + _cs.tareZero);
    }

    /**
     * processData acts only on state_ready1, state_peak1 and state_finished1.
     */
    enum states{
        state_null,
        state_ready1,
        state_peak1,
        state_finished1,
        state_ready2,
        state_peak2,
        state_finished2
    }
}
