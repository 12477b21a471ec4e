/*
 * Works the main screen's tiles through Phone: adding them from the menu, putting paired sensors
 * on them, reading the live and peak values they show, and linking again after a drop or a
 * restart. Each test starts from PhoneTest's freshly started app with the default devices, so RD
 * and BE are force cells in N with range 1000, GN is a torque cell in Nm, and Headset 7 has no
 * type.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Color;

import java.util.HashSet;

import org.junit.Test;

import pelnerix.eu.smartcell_multi.stubs.Phone;

/** Add a tile, pick a sensor, its live value, reconnect. */
public class TilesTest extends PhoneTest {

    @Test
    public void addPutsTheNextTileUntilSevenThenDisables() {
        for (int i = 1; i <= 7; i++) phone.menu("action9_add");
        for (int i = 1; i <= 7; i++) assertNotNull(phone.view(i + ":tv_frag_name"));
        // After seven tiles the add item is disabled; Phone.menu(String) would throw on it, so the
        // menu is read directly.
        assertFalse(phone.menu().findItem(R.id.action9_add).isEnabled());
    }

    @Test
    public void pickedSensorShowsItsLoadNameAndFrameAndIsStored() {
        sensor(RD).setLoad(250);
        pick(1, RD);
        // The load set before picking is shown after pick's 800 ms wait, with one decimal.
        assertEquals("250.0", phone.text("1:tv_frag"));
        assertEquals("N", phone.text("1:tv_frag_unit"));
        assertEquals(Color.RED, MainActivity.Instance._mainSettings1.frame_color);
        // Picking sends @P:! to the sensor, and the values read back are stored under the sensor's
        // address.
        assertTrue(sensor(RD).received.contains("@P:!"));
        CellSettings stored = new CellSettings();
        assertTrue(stored.ReadStored("00:11:22:33:10:01"));
        assertEquals(Long.valueOf(21000), stored.rawFull);
    }

    @Test
    public void eachTileColoursItsOwnFrame() {
        pick(1, RD);
        pick(2, BE);
        // Different constant states mean each tile has its own background drawable, so colouring
        // one frame cannot recolour the other.
        assertNotSame(phone.view("1:layout_fragment").getBackground().getConstantState(),
                phone.view("2:layout_fragment").getBackground().getConstantState());
    }

    @Test
    public void bluetoothOffAsksToEnableThenOpensThePicker() {
        phone.bluetooth(false);
        phone.menu("action9_add");
        phone.tap("1:tv_frag_name");
        // The request appears as an outside screen; Phone.dialog answers Allow by switching
        // Bluetooth on and returning RESULT_OK, after which the app is expected to open
        // ConnectActivity.
        assertTrue(phone.screen().contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        phone.dialog("Allow");
        assertTrue(phone.top() instanceof ConnectActivity);
    }

    @Test
    public void deviceWithoutSlcPrefixIsNotValid() {
        pick(1, "Headset 7");
        assertEquals(phone.top().getString(R.string.msg_not_valid_device), Phone.toast());
    }

    @Test
    public void otherCellTypeOnSlotTwoIsRefusedAndDropped() {
        pick(1, RD);
        pick(2, GN);
        // Tile 2 refuses a cell of a different type from tile 1's: the toast names the device, its
        // link is dropped, and RD stays linked.
        assertTrue(Phone.toast().contains(GN));
        assertFalse(sensor(GN).isLinked());
        assertTrue(sensor(RD).isLinked());
    }

    @Test
    public void liveValueFollowsTheLoadAndActPeakSwaps() {
        pick(1, RD);
        pick(2, BE);
        sensor(RD).setLoad(400);
        sensor(BE).setLoad(-300);
        phone.pass(800);
        sensor(RD).setLoad(100);
        phone.pass(800);
        // RD peaked at 400 and now reads 100; the tile shows the current value until btn_act_peak
        // is tapped, then shows the peak, and the button's label becomes the peak text.
        assertEquals("100.0", phone.text("1:tv_frag"));
        // -300 N is raw 1000 - 6000, sent as the signed 16-bit #EC78.
        assertEquals("-300.0", phone.text("2:tv_frag"));
        phone.tap("1:btn_act_peak");
        phone.pass(500);
        assertEquals("400.0", phone.text("1:tv_frag"));
        assertEquals(phone.top().getString(R.string.textview_peak), phone.text("1:btn_act_peak"));
    }

    @Test
    public void milliVoltPerVoltShowsTheCellsReadingAboveItsZeroBand() {
        sensor(RD).setLoad(500);
        pick(1, RD);
        phone.menu("action2_settings");
        phone.pick("spinnerSV04", "mV/V");
        phone.tap("buttonSOK");
        phone.pass(800);
        assertEquals("1.1000", phone.text("1:tv_frag"));
        assertEquals("mV/V", phone.text("1:tv_frag_unit"));
    }

    @Test
    public void aStepOfOneShowsTheSameWholeNumberLiveAndAsPeak() {
        Phone.pair("SLC [RD] 5001,00:11:22:33:50:01,F,N,5000");
        sensor("SLC [RD] 5001").setLoad(1234.6f);
        pick(1, "SLC [RD] 5001");
        // 1234.6 is shown as 1234, so the value is cut rather than rounded to 1235, both live and
        // as peak.
        assertEquals("1234", phone.text("1:tv_frag"));
        phone.tap("1:btn_act_peak");
        phone.pass(500);
        assertEquals("1234", phone.text("1:tv_frag"));
    }

    @Test
    public void aTileTappedWithBluetoothOffCanBeTappedAgain() {
        pick(1, RD);
        // The link is dropped, Bluetooth is switched off and the bonded list is emptied before two
        // taps; Phone.tap throws on a disabled view, so the second tap also proves the first left
        // the tile enabled.
        MainActivity.Instance.cancelConnection1();
        phone.pass(300);
        phone.bluetooth(false);
        // With Bluetooth off a phone lists no paired devices, so no socket can be made.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        phone.tap("1:layout_fragment");
        phone.pass(300);
        phone.tap("1:layout_fragment");
        phone.pass(300);
        assertFalse(sensor(RD).isLinked());
    }

    @Test
    public void connectReconnectsStoredSensorsAfterARestartAndATapReconnectsOne() {
        pick(1, RD);
        pick(2, BE);
        // restart drops every link; BE's load is set afterwards, so 120 can only arrive over the
        // new link made by action1_connect.
        phone.restart();
        sensor(BE).setLoad(120);
        phone.menu("action1_connect");
        phone.pass(1000);
        assertEquals("120.0", phone.text("2:tv_frag"));
        assertTrue(sensor(RD).isLinked());
        // On reconnecting, BE must receive @T:! after its last @P:!.
        assertTrue(sensor(BE).received.lastIndexOf("@T:!") > sensor(BE).received.lastIndexOf("@P:!"));
        MainActivity.Instance.cancelConnection1();
        phone.pass(300);
        assertFalse(sensor(RD).isLinked());
        // A tap on tile 1 links just that sensor again.
        phone.tap("1:layout_fragment");
        phone.pass(500);
        assertTrue(sensor(RD).isLinked());
    }
}
