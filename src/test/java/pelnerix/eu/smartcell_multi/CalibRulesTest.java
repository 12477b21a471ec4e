/*
 * Checks the calibration arithmetic by feeding slot 1's raw samples straight into the broadcast
 * the calibration screens listen to, and by setting cell-1 constants directly. samples sends one
 * broadcast per value and lets the phone settle once, after the last.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.util.Arrays;

import pelnerix.eu.smartcell_multi.stubs.Phone;

/** The rules the calibration screens rest on: the 24-sample average, the mirror, mV/V, channels. */
public class CalibRulesTest extends PhoneTest {

    /** Slot 1's raw samples, as Handler1 broadcasts them. */
    void samples(int... raw) {
        // Each value is cast to short, as the receivers read it, so a value outside the short
        // range wraps.
        for (int r : raw)
            LocalBroadcastManager.getInstance(phone.top()).sendBroadcast(new Intent("31").putExtra("raw", (short) r));
        phone.settle();
    }

    @Test
    public void pointsAreTheTruncatedAverageOf24SamplesAndTheNegativeFullMirrorsTheSpan() {
        pick(1, RD);
        CalibrationTest.pin(phone, "10562348");
        // The live link is dropped so only the broadcast samples reach the screen.
        MainActivity.Instance.cancelConnection1();
        phone.pass(300);
        phone.tap("buttonCStartCh1");
        int[] s = new int[25];
        Arrays.fill(s, 1000);
        s[0] = 1023;  // 24023 / 24 = 1000.96
        s[24] = 9999; // the 25th only closes the block
        samples(s);
        assertEquals("1000", phone.text("tVPMax"));
        phone.tap("buttonOk");
        Arrays.fill(s, 400);
        samples(s);
        phone.tap("buttonOk");
        CellSettings cs = MainActivity.Instance._mainSettings1;
        assertEquals(Long.valueOf(1000), cs.rawFull);
        assertEquals(Long.valueOf(400), cs.rawNZero);
        // The negative full point mirrors the span about the negative zero: 2 * 400 - 1000 = -200.
        assertEquals(Long.valueOf(-200), cs.rawNFull);
    }

    @Test
    public void milliVoltPerVoltFollowsTheZeroCountAndGradientOrElseTheGain() {
        pick(1, RD);
        CellSettings cs = MainActivity.Instance._mainSettings1;
        cs.raw0mv1 = 500L;
        cs.grad1 = 2e-4f;
        phone.menu("action5_calibration");
        phone.pass(800);
        // raw 1000 with no load: (1000 - 500) * 2e-4
        assertEquals("0.1000", phone.text("textViewHV05"));
        cs.maxmv1 = 0f; // no mV/V data: raw / volt1, gain 128
        phone.pass(800);
        assertEquals("0.2384", phone.text("textViewHV05"));
    }

    @Test
    public void aTwoChannelSensorGetsTheSecondRowOnTheCheckScreen() {
        pick(1, RD);
        phone.menu("action5_calibration");
        assertFalse(phone.view("textViewHV04").isShown());
        phone.back();
        // Pairs a sensor described with two channels, which brings up the second row.
        Phone.pair("SLC [YW] 3001,00:11:22:33:30:01,F,N,1000,2");
        pick(1, "SLC [YW] 3001");
        phone.menu("action5_calibration");
        assertTrue(phone.view("textViewHV04").isShown());
    }
}
