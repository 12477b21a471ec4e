package pelnerix.eu.smartcell_multi;

class ManagerdisplayFormat {
    private float step=0f;
    private int digit=0;

    String format = "###0";
    /**
     * mV/V always uses five decimals. Otherwise the step is range * conversion / 5000. For
     * example, 1000 * 1 / 5000 = 0.2 gives one digit and the format "###0.00"; 5000 * 1 / 5000 = 1
     * gives "###0", as does a range or conversion of zero or below.
     */
    ManagerdisplayFormat(Float natRange, Float dispconv, String unit) {

        StringBuilder pointBuilder = new StringBuilder(format);

        if (unit.equals("mV/V")){
            format = "###0.00000";
            returnFormat();
        }
        else {
            float val = natRange * dispconv / 5000;
            if (val <= 0) val = 1;
            step = val;

            if (val < .9f) {
                while (val < .9f) {
                    val = val * 10;
                    digit++;
                }
                pointBuilder.insert(format.length(),'.');
                format = pointBuilder.toString();
            }
            else{
                returnFormat();
            }

            // One decimal more than the step needs, which rounding() drops; none from 0.9 up.
            for (int i = 0; i <= digit && step < .9f; i++) {
                StringBuilder zeroBuilder = new StringBuilder(format);
                zeroBuilder.insert(format.length(), '0');
                format = zeroBuilder.toString();
            }

            returnFormat();
        }
    }
    String returnFormat(){
        return format;
    }
    float returnVal(){
        return step;
    }
    int returnDigit(){
        return digit;
    }
}
