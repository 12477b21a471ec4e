/*
 * Drives the Check, calibration, manual calibration and factory screens end to end and checks both
 * what they show and what reached the sensor. In these tests the raw count follows 1000 + 20 *
 * load: load 100 gives 3000, load 500 gives 11000. The pin helper is the way in, and which screen
 * opens depends on the PIN given.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import pelnerix.eu.smartcell_multi.stubs.Phone;

/** The Check screen, the PIN, calibration, manual calibration and factory. */
public class CalibrationTest extends PhoneTest {

    /** Opens the Check screen (unless open) and gives the PIN to its Calibration button. */
    static void pin(Phone phone, String pin) {
        // Opens the Check screen only when it is not already on top, so the helper can be called
        // again from it.
        if (!(phone.top() instanceof CheckActivity)) phone.menu("action5_calibration");
        phone.tap("buttonHCalib");
        phone.type("editTextIS1", pin);
        phone.tap("buttonISok");
    }

    @Test
    public void checkShowsTheLiveRawCountAndMvvAndTareZeroesSlotOne() {
        sensor(RD).setLoad(100);
        pick(1, RD);
        phone.menu("action5_calibration");
        phone.pass(800);
        assertEquals("1,000 N", phone.text("textViewHV01"));
        assertEquals("3000", phone.text("textViewHV03"));
        assertEquals("0.3000", phone.text("textViewHV05"));
        phone.tap("buttonHTare");
        phone.pass(2500);
        // The zero taken is the raw 3000 at load 100 less the 1000 zero count.
        assertEquals(2000f, sensor(RD).tareZero(), 0f);
        sensor(RD).setLoad(200);
        phone.pass(800);
        assertEquals("5000", phone.text("textViewHV03"));
        phone.back();
        phone.back();
        phone.pass(800);
        // Load 200 against a tare taken at 100 reads 100.0 on tile 1.
        assertEquals("100.0", phone.text("1:tv_frag"));
    }

    @Test
    public void wrongPinWarnsAndManualCalibrationNeedsMvvData() {
        pick(1, RD);
        pin(phone, "12345678");
        assertTrue(phone.top() instanceof CheckActivity);
        assertEquals(phone.top().getString(R.string.msg_wrong_pin), Phone.toast());
        // Without mV/V data the manual-calibration PIN is refused with its own message.
        MainActivity.Instance._mainSettings1.maxmv1 = 0f;
        pin(phone, "84326501");
        assertTrue(phone.top() instanceof CheckActivity);
        assertEquals(phone.top().getString(R.string.msg_no_mv_cal), Phone.toast());
    }

    @Test
    public void calibrationUnitAndNominalReachTheSensorAndRangeTitlesSwap() {
        pick(1, RD);
        phone.menu("action2_settings");
        phone.pick("spinnerSV04", "kgf");
        phone.tap("buttonSOK");
        pin(phone, "10562348");
        phone.tap("textViewCT01");
        // The 1000 N nominal shown in kgf: 1000 * 0.10197 = 101.97.
        assertEquals("101.97 kgf", phone.text("textViewCV01"));
        phone.tap("textViewCV05");
        assertEquals("1000", phone.text("editTextIC1"));
        phone.tap("buttonICok");
        phone.pass(300);
        assertTrue(sensor(RD).received.contains("@<N:1000"));
        phone.tap("textViewCV05");
        // 1234.5625 is exactly representable as a float, so it must come back digit for digit.
        phone.type("editTextIC1", "1234.5625");
        phone.tap("buttonICok");
        phone.tap("textViewCV05");
        assertEquals("1234.5625", phone.text("editTextIC1"));
        phone.tap("buttonICok");
        phone.pick("spinnerCV03", "lbf");
        phone.pass(300);
        assertEquals("lbf", sensor(RD).calUnit());
        phone.back();
        phone.tap("textViewHT01");
        // After the calibration unit becomes lbf, the Check title shows 1000 N as 224.8 lbf.
        assertEquals("224.8 lbf", phone.text("textViewHV01"));
    }

    @Test
    public void oneDirectionCalibrationSendsThePointsAndTheTileReadsThroughThem() {
        pick(1, RD);
        sensor(RD).setLoad(500);
        pin(phone, "10562348");
        // The first point is taken at load 500 (raw 11000) and becomes the full point, the second
        // at load 0 (raw 1000) the zero; each wait lets the 24-sample block fill.
        phone.tap("buttonCStartCh1");
        phone.tap("buttonOk");
        phone.pass(2500);
        phone.tap("buttonOk");
        sensor(RD).setLoad(0);
        phone.tap("buttonOk");
        phone.pass(2500);
        phone.tap("buttonOk");
        phone.pass(300);
        assertEquals(1000, sensor(RD).rawZero());
        assertEquals(11000, sensor(RD).rawFull());
        // The negative full point mirrors the span: 2 * 1000 - 11000 = -9000.
        assertEquals(-9000, sensor(RD).rawNFull());
        phone.back();
        phone.back();
        sensor(RD).setLoad(500);
        phone.pass(800);
        // At load 500 the raw 11000 is the full point, read as the nominal 1000.
        assertEquals("1000.0", phone.text("1:tv_frag"));
    }

    @Test
    public void manualCalibrationSendsPointsTypedInMvvAndTheTileReadsThroughThem() {
        pick(1, RD);
        pin(phone, "84326501");
        // The full point of the 1000..21000 span shows as 2.1 mV/V; typing 2.5 makes it raw 25000.
        assertEquals("2.1 mV/V", phone.text("tvMFull"));
        phone.tap("tvMFull");
        phone.type("editTextIF1", "2.5");
        phone.tap("buttonIFok");
        phone.tap("buttonMOk");
        phone.pass(300);
        assertEquals(25000, sensor(RD).rawFull());
        phone.back();
        sensor(RD).setLoad(600);
        phone.pass(800);
        // Load 600 is raw 13000: (13000 - 1000) / (25000 - 1000) * 1000 = 500.
        assertEquals("500.0", phone.text("1:tv_frag"));
    }

    @Test
    public void factoryOkSendsItsBlockAndTheSensorReportsIt() {
        pick(1, RD);
        pin(phone, "10293856");
        phone.tap("textViewSV01");
        phone.type("editTextIE1", "SLC");
        phone.tap("buttonIEok");
        phone.tap("textViewSV36");
        phone.type("editTextIF1", "2000.0625");
        phone.tap("buttonIFok");
        phone.tap("textViewSV36");
        assertEquals("2000.0625", phone.text("editTextIF1"));
        phone.tap("buttonIFok");
        phone.pick("spinnerSV34", "kgf");
        phone.pick("spinnerSV40", "128");
        phone.tap("buttonSOK");
        phone.pass(300);
        // The typed name SLC reaches the sensor padded with dashes.
        assertTrue(sensor(RD).received.contains("@|X0N:SLC--"));
        List<String> block = sensor(RD).block();
        assertTrue(block.toString(), block.containsAll(Arrays.asList("@<M:2000.0625", "@<U:kgf", "@<V:128")));
    }
}
