/*
 * Holds the staged factory values for two channels; FactoryActivity fills it from spinners and
 * editors, then reads it to build sensor commands.
 */
package pelnerix.eu.smartcell_multi;

class FactoryDatas {

    String cellName = "";
    String design = "";
    String serial = "";
    String maxRate = "";
    String chanelN = "";

    String ch1Unit = "";
    Float ch1Range = 0f;
    String ch1Type = "";
    int ch1CalMode = 0;

    String ch2Unit = "";
    Float ch2Range = 0f;
    String ch2Type = "";
    int ch2CalMode = 0;

    String ch1Gain = "";
    String ch2Gain = "";

    Float ch1HoldZ = 0f;
    Float ch2HoldZ =  0f;
}
