/*
 * Checks unit conversion, display rounding, the reading of an uncalibrated cell and the battery
 * icon thresholds. It calls CellSettings, the mode managers and showBatStatus1 directly rather
 * than going through the screens.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the tiles rest on: unit conversion, display step and battery. */
public class LinkRulesTest extends PhoneTest {

    @Test
    public void unitsConvertThroughTheTablesInTheArraysOrder() {
        CellSettings cs = new CellSettings();
        cs.cellType = "F";
        cs.natUnit = "N";
        cs.natRange = 1000f;
        cs.dispUnit = "kgf";
        cs.convertRange();
        // 1000 N at 0.10197 kgf per N gives a display range of 101.97.
        assertEquals(0.10197f, cs.dispConv, 1e-6);
        assertEquals(101.97f, cs.dispRange, 1e-3);
        cs.cellType = "M";
        cs.natUnit = "Nm";
        cs.dispUnit = "lbfft";
        cs.convertRange();
        assertEquals(0.7375624f, cs.dispConv, 1e-6);
        cs.dispUnit = "kgf";
        cs.convertRange();
        // kgf is not a unit of the Nm table, so on a cell of type M the factor stays 1.
        assertEquals(1f, cs.dispConv, 0f);
    }

    @Test
    public void displayRoundsToTheRangesStep() {
        ModeManager1 mm = MainActivity._modeManager1;
        // 1000 N gives a step of 0.2, 100 Nm one of 0.02.
        assertEquals("250.4", mm.rounding(250.3f, 1000f, 1f, "N"));
        assertEquals("250.2", mm.rounding(250.2f, 1000f, 1f, "N"));
        // -12.33 is -616.5 steps of 0.02 and lands on -12.34.
        assertEquals("-12.34", mm.rounding(-12.33f, 100f, 1f, "Nm"));
        // mV/V ignores the range and keeps four decimals.
        assertEquals("1.2345", mm.rounding(1.234567f, 1000f, 1f, "mV/V"));
    }

    @Test
    public void displayRoundsToTheNearestStepOfTwoOrFive() {
        // 250 N gives a step of 0.05, 1000 N one of 0.2.
        assertEquals("0.05", MainActivity._modeManager1.rounding(0.052f, 250f, 1f, "N"));
        assertEquals("0.05", MainActivity._modeManager5.rounding(0.052f, 250f, 1f, "N"));
        // 12.27 is 61.35 steps of 0.2, so the nearest step is 12.2; both managers must agree.
        assertEquals("12.2", MainActivity._modeManager5.rounding(12.27f, 1000f, 1f, "N"));
    }

    @Test
    public void anUncalibratedCellReadsZeroAfterATare() {
        // Seven adds create slots 1 to 7, so the settings and managers for 6 and 7 exist.
        for (int i = 1; i <= 7; i++) phone.menu("action9_add");
        // A 1000 N cell with no calibration points, a nominal of 100 and a tare at raw 500.
        MainActivity.Instance._mainSettings6.natRange = 1000f;
        MainActivity.Instance._mainSettings6.fValC = 100f;
        MainActivity.Instance._mainSettings6.tareZero = 500f;
        // Raw 600 against a tare at 500 must still read 0 when no calibration points are set.
        MainActivity._modeManager6.processData(600);
        assertEquals(0f, MainActivity._modeManager6.fMax1, 0f);
        MainActivity.Instance._mainSettings7.natRange = 1000f;
        MainActivity.Instance._mainSettings7.fValC = 100f;
        MainActivity.Instance._mainSettings7.tareZero = 500f;
        MainActivity._modeManager7.processData(600);
        assertEquals(0f, MainActivity._modeManager7.fMax1, 0f);
    }

    @Test
    public void batteryCountsPickTheIcon() {
        phone.menu("action9_add");
        int[] counts = {2624, 2500, 2375, 2250, 2249};
        String[] icons = {"full_bat", "charged_bat", "half_bat", "low_bat", "empty_bat"};
        for (int i = 0; i < counts.length; i++) {
            MainActivity.Instance.showBatStatus1(counts[i]);
            phone.settle();
            // The trailing newline makes the icon name match exactly, not as a prefix; the counts
            // straddle the thresholds, so 2250 is still low and 2249 is empty.
            assertTrue(icons[i], phone.screen().contains("1:imageViewBat: image " + icons[i] + "\n"));
        }
    }
}
