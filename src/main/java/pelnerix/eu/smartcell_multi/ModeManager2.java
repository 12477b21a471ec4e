/*
 * Runs the same per-sample pipeline for the second measuring channel: tare, conversion through the
 * shared CellSettings scale points, signed peak tracking, decimated display and sample storage
 * after start(). Unlike the first channel's manager, start() leaves run_f alone, the summing
 * manager only receives fVal2 and fMax2 without being triggered, processData has no finished-state
 * handling or autosave, and tare reports through tare_ok2_f and sensorMessage2. The constructor
 * stores itself in the static Instance and needs MainActivity.Instance for number symbols.
 */
package pelnerix.eu.smartcell_multi;

import java.text.DecimalFormat;

class ModeManager2 {
    /**
     * Previous avg input; starts at 0, so the first average is halved.
     */
    private float previousValue = 0;
    float fMax1 = 0;
    /**
     * Magnitude of fMax1, kept apart so peaks compare by size while fMax1 keeps the sign.
     */
    private float maxAbsValue = 0;
    private float fValN;

    private int DispCntN;
    /**
     * Per instance here; dispRate 25 gives 5, so every fifth sample reaches the screen.
     */
    private Float DispDivN;

    states mState;
    ModeData1 modeData;
    private long DataLimit;
    long DataCnt;
    public static ModeManager2 Instance;

    private DecimalFormat df;
    private ManagerdisplayFormat displayFormat;
    private CellSettings _cs;

    ModeManager2(float secLimit, float dataRate, CellSettings cs){
        Instance = this;
        mState = states.state_null;
        modeData = new ModeData1();
        // Sample cap, truncated; 0 means saveItem stores without limit.
        DataLimit = (long)(secLimit * dataRate);
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        _cs = cs;

        df = new DecimalFormat("###0.000");
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);
        displayFormat = new ManagerdisplayFormat(10f,10f,"");

        DispCntN = 0;
        DispDivN = cs.dispRate / 5f;
    }

    public void start() {
        DataCnt = 0;
        fMax1 = 0;
        maxAbsValue = 0;
        mState = states.state_ready1;
    }

    private void calculateValue(int iVal) { //convert to engeneering value
        // All scale points move by tareZero, so taring shifts the scale and dead band together.
        float _fValA = _cs.fValA + _cs.tareZero;
        float _fValB = _cs.fValB + _cs.tareZero;
        float _fValNA = _cs.fValNA + _cs.tareZero;
        float _fValNB = _cs.fValNB + _cs.tareZero;
        float _fValC = _cs.fValC;

        _cs.convertRange(); //convert range to readable range if mV/V

        if(_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0 ){
            // Raw mV/V mode ignores the scale points and divides the tared count by volt1.
            fValN = (iVal-_cs.tareZero) / _cs.volt1;
        } else if (0f != _cs.fValB) {
            // Dead band between fValA and fValNA, either order, reads 0.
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
                // The negated fValC flips the sign, so readings past fValNA come out negative.
                if (_cs.dispUnit.equals("mV/V")) {

                    fValN = (iVal - _cs.raw0mv1) * _cs.grad1;
                } else
                    fValN = ((_fValNA-iVal) / ((_fValNA - _fValNB) / -_fValC)) * _cs.dispConv;
            }
        } else {
            // Zero fValB means no scale, so the value is 0.
            fValN=0;
        }
    }
    private void calculateMax1(){
        float absValue = Math.abs(fValN);
        // Strict comparison keeps the earlier peak on a tie in magnitude.
        if (maxAbsValue < absValue) {
            fMax1 = fValN;
            maxAbsValue = absValue;
            modeData.max1 = fValN;
        }
    }
    private void displayDataN() {
        // Only the values are stored; the summing manager recomputes when channel 1 triggers it,
        // using this channel's latest sample.
        if (MainActivity._modeManagerSum != null) {
            MainActivity._modeManagerSum.fVal2 = fValN;
            MainActivity._modeManagerSum.fMax2 = fMax1;
        }
        DispCntN++;
        // The counter resets on reaching DispDivN; a divider of 1 or less shows every sample.
        if (DispDivN <= DispCntN) {
            DispCntN = 0;
            if (!MainActivity.reset_f) {
                MainActivity.Instance.showMeasuredValue2(fValN, fMax1);
            } else {
                MainActivity.Instance.showMeasuredValue2(fValN, fMax1);
                // The reset branch shows the same values and also clears reset_f.
                MainActivity.reset_f = false;
            }
        }
    }
    //rounding for new display
    String rounding(float _fval, Float natRange, Float dispconv, String unit){
        displayFormat = new ManagerdisplayFormat(natRange, dispconv, unit);
        df = new DecimalFormat(displayFormat.returnFormat());
        df.setDecimalFormatSymbols(MainActivity.Instance.sym);

        String sValNfinal;
        if (unit.equals("mV/V")){
            sValNfinal = df.format(_fval);
            // The mV/V pattern has one extra decimal, cut rather than rounded.
            sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);

        }else {
            if(displayFormat.returnVal() >= 0.9f){
                //don't do anything
            } else {
                String sValN = df.format(_fval);
                String last = sValN.substring(sValN.length() - 1);
                String last2 = sValN.substring(sValN.length() - 2, sValN.length() - 1);
                // "2.587" gives 8.7, the remainder that chooses the rounding direction.
                double lastCharToRound = Double.parseDouble(last2 + "." + last);

                String valString = df.format(displayFormat.returnVal());
                _fval = Float.parseFloat(sValN);

                int pointIndex = valString.indexOf(".");
                valString = valString.substring(pointIndex + 1, pointIndex + 1 + displayFormat.returnDigit());
                // The step's digit at returnDigit places; divider is 10 to that power.
                int stepDigit = Integer.parseInt(valString);

                double divider = 1;
                for (int i = 0; i < displayFormat.returnDigit(); i++){ divider = divider * 10; }
                if (stepDigit >= 2 && stepDigit < 4){
                    if ((Math.abs(lastCharToRound % 2) / 2) >= 0.5){
                        if (_fval < 0){_fval = (float) rounddownToMultipleOf(_fval, (float)(2 / divider));}else{_fval = (float) roundupToMultipleOf(_fval, (float)(2 / divider));}
                    }else{
                        if (_fval < 0){_fval = (float) roundupToMultipleOf(_fval, (float)(2 / divider));}else{_fval = (float) rounddownToMultipleOf(_fval, (float)(2 / divider));}
                    }
                }else if (stepDigit >= 4 && stepDigit < 9){
                    // Step 5: 8.7 % 5 = 3.7 is 2.5 or more, so with divider 100, 2.587 becomes
                    // ceil(51.74) * 0.05 = 2.6.
                    if ((Math.abs(lastCharToRound % 5) / 5) >= 0.5){
                        if (_fval < 0){_fval = (float) rounddownToMultipleOf(_fval, (float)(5 / divider));}else{_fval = (float) roundupToMultipleOf(_fval, (float)(5 / divider));}
                    }else{
                        // Below 2.5 positive values round down and negative ones up, always toward
                        // zero.
                        if (_fval < 0){_fval = (float) roundupToMultipleOf(_fval, (float)(5 / divider));}else{_fval = (float) rounddownToMultipleOf(_fval, (float)(5 / divider));}
                    }
                }
            }
            sValNfinal = df.format(_fval);
            // Below 0.9 the extra trailing decimal is dropped from the result.
            if (displayFormat.returnVal() < 0.9f) sValNfinal = sValNfinal.substring(0, sValNfinal.length() - 1);
        }
        return sValNfinal;
    }
    private double roundupToMultipleOf(float current, float multipleOf){
        // Exact multiples return unchanged; otherwise ceil, 1.23 with step 0.05 giving 1.25.
        return current % multipleOf == 0 ? (current/multipleOf)*multipleOf : Math.ceil(current/multipleOf)*multipleOf;
    }
    private double rounddownToMultipleOf(float current, float multipleOf){
        return current % multipleOf == 0? (current/multipleOf)*multipleOf : Math.floor(current/multipleOf)*multipleOf;
    }

    Float avg(Float val){
        Float fAvg1;
        fAvg1 = (val+previousValue)/2;
        previousValue = val;
        return fAvg1;
    }

    private void saveItem() {
        // DataLimit 0 stores every sample; otherwise storing stops at DataLimit.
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
        // Tare before conversion, so this sample uses the new zero.
        if (MainActivity.tare_f) {
            tare(iVal);
        }

        calculateValue(iVal); //convert to engeneering value
        calculateMax1();
        displayDataN();


        switch(mState){
            case state_ready1:    //first run after start()
                // The first sample after start() enters state_peak1 and is stored; other states
                // store nothing.
                mState = states.state_peak1;
                calculateMax1();
                saveItem();
                break;
            case state_peak1:
                calculateMax1();
                saveItem();
                break;
        }
    }


    void tare(int iVal){
        // Set tare zero value based on mode data (mV/V) or calcualted value (eng.units)
        float tareZero;
        if (_cs.dispUnit.equals("mV/V") && _cs.maxmv1 == 0) {
            // Whole reading becomes zero, so the raw mV/V value reads 0.
            tareZero = iVal;
        }
        else {
            // Puts the current reading at the dead band's centre: fValA 50, fValNA -50 and a
            // reading of 300 give 300.
            tareZero = iVal - (_cs.fValA + _cs.fValNA) / 2f;
        }


        _cs.tareZero = tareZero;
        _cs.SaveSettings(_cs.address);


        MainActivity.tare_ok2_f = true;
        MainActivity.Instance.sensorMessage2("@<E:" + _cs.tareZero);
    }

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
