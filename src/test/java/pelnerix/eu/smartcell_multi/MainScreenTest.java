/*
 * Drives the main screen through its buttons, menu and tile long-tap menu with sensors linked to
 * slots, then checks the tiles, the commands each sensor received and the rows saved in the
 * database. Loads are set on the sensors before they are picked, and each phone.pass gives the
 * sensors time to answer before the asserts.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;

import pelnerix.eu.smartcell_multi.stubs.Phone;
import pelnerix.eu.smartcell_multi.stubs.StandInSensor;

/** The main screen's own controls. */
public class MainScreenTest extends PhoneTest {

    MainActivity main() {
        return MainActivity.Instance;
    }

    void twoCells(float load1, float load2) {
        sensor(RD).setLoad(load1);
        sensor(BE).setLoad(load2);
        pick(1, RD);
        pick(2, BE);
    }

    /**
     * Start and Stop share the button, so the second tap ends the recording.
     */
    void record(long ms) {
        phone.tap("btn_start");
        phone.pass(ms);
        phone.tap("btn_start");
    }

    @Test
    public void everySlotShowsRecordsTaresAndSavesItsOwnSensor() {
        // Five more sensors for slots 3 to 7, each of type F, unit N and range 1000.
        for (int i = 3; i <= 7; i++) StandInSensor.pair("SLC [GY] 100" + i, "00:11:22:33:10:0" + i, "F", "N", 1000f);
        String[] names = {RD, BE, "SLC [GY] 1003", "SLC [GY] 1004", "SLC [GY] 1005", "SLC [GY] 1006", "SLC [GY] 1007"};
        for (int i = 1; i <= 7; i++) {
            sensor(names[i - 1]).setLoad(10 * i);
            pick(i, names[i - 1]);
        }
        record(1000);
        phone.tap("btnSv");
        for (int i = 1; i <= 7; i++) {
            // Slot i shows load 10 * i, and its peak is saved in table DEVICEi under the current
            // rowid.
            assertEquals(10 * i + ".0", phone.text(i + ":tv_frag"));
            ContentValues dev = main().Db.getDeviceData("DEVICE" + i, main().rowid);
            assertEquals(names[i - 1], dev.get("device"));
            assertEquals(10f * i, Float.parseFloat((String) dev.get("max")), 0.01f);
        }
        phone.tap("btnTare");
        phone.pass(4000);
        for (int i = 1; i <= 7; i++) {
            assertEquals("0.0", phone.text(i + ":tv_frag"));
            // After the wait every tile reads 0.0 and each sensor has been sent an @<E: zero.
            assertNotNull(last(sensor(names[i - 1]).received, "@<E:"));
        }
    }

    @Test
    public void disconnectAfterYesDropsEveryLink() {
        twoCells(0, 0);
        phone.menu("action1_disconnect");
        phone.dialog("Yes");
        phone.pass(300);
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(sensor(RD).isLinked() || sensor(BE).isLinked());
        // Tile 2's LED image switches to the disconnected one.
        assertTrue(phone.screen().contains("2:connect_led: image disconnected"));
    }

    @Test
    public void turnOffWaitsForEachSensorsYesThenDrops() {
        twoCells(0, 0);
        phone.menu("action6_off");
        phone.dialog("Yes");
        phone.pass(1500);
        // Each sensor must have been sent @|O before both links and both connection flags dropped.
        assertTrue(sensor(RD).received.contains("@|O"));
        assertTrue(sensor(BE).received.contains("@|O"));
        assertFalse(sensor(RD).isLinked() || sensor(BE).isLinked());
        assertFalse(main()._isConnected1 || main()._isConnected2);
    }

    @Test
    public void tileMenuActsOnItsOwnSensorAndDeletesTheLastTile() {
        twoCells(0, 0);
        phone.longtap("1:layout_fragment");
        phone.dialog("Disconnect");
        phone.pass(300);
        // A tile's Disconnect affects only its own sensor.
        assertFalse(sensor(RD).isLinked());
        assertTrue(sensor(BE).isLinked());
        phone.longtap("2:layout_fragment");
        phone.dialog("Turn off");
        phone.pass(1500);
        assertFalse(sensor(BE).isLinked());
        phone.longtap("2:layout_fragment");
        phone.dialog("Delete cell");
        assertNull(main().getSupportFragmentManager().findFragmentByTag("2"));
        // Deleting the last tile removes fragment 2 and blanks its address.
        assertEquals("", main()._mainSettings2.address);
    }

    @Test
    public void nothingToDoLeavesADisconnectedTileThatIsNotTheLast() {
        twoCells(0, 0);
        phone.longtap("1:layout_fragment");
        phone.dialog("Disconnect");
        phone.pass(300);
        phone.longtap("1:layout_fragment");
        phone.dialog("Nothing to do");
        assertNotNull(main().getSupportFragmentManager().findFragmentByTag("1"));
        // Nothing to do keeps tile 1 and its address even though it is disconnected.
        assertEquals("00:11:22:33:10:01", main()._mainSettings1.address);
    }

    @Test
    public void aTurnOffWhoseLinkIsLostStopsAndSparesTheReconnectedSensor() {
        pick(1, RD);
        phone.longtap("1:layout_fragment");
        // The links drop while the tile menu is open, so Turn off is chosen for a lost link.
        StandInSensor.dropLinks();
        phone.pass(300);
        phone.dialog("Turn off");
        phone.pass(1500);
        phone.tap("1:layout_fragment");
        phone.pass(1500);
        // Reconnecting by a tap after that must not pass the turn-off on to the sensor, which
        // stays linked.
        assertTrue(sensor(RD).isLinked());
    }

    @Test
    public void startRecordsEverySlotAndStopEnds() {
        twoCells(100, 250);
        record(1000);
        int n1 = MainActivity._modeManager1.modeData.MeasuredData.size();
        // More than five samples come in a second; after Stop the count no longer grows, and the
        // first sample is the 100 N load.
        assertTrue(n1 > 5);
        assertTrue(MainActivity._modeManager2.modeData.MeasuredData.size() > 5);
        phone.pass(500);
        assertEquals(n1, MainActivity._modeManager1.modeData.MeasuredData.size());
        assertEquals(100f, MainActivity._modeManager1.modeData.MeasuredData.get(0), 0.01f);
    }

    @Test
    public void tareZeroesEveryTileSendsAndKeepsTheZero() {
        twoCells(100, 250);
        phone.tap("btnTare");
        phone.pass(4000);
        assertEquals("0.0", phone.text("1:tv_frag"));
        assertEquals("0.0", phone.text("2:tv_frag"));
        // 250 N is raw 6000 on a 1000..21000 span: the zero moves to 6000 - 1000.
        assertEquals("@<E:5000.0", last(sensor(BE).received, "@<E:"));
        // The tare survives a restart and reconnect, so tile 2 still reads 0.0.
        phone.restart();
        phone.menu("action1_connect");
        phone.pass(1000);
        assertEquals("0.0", phone.text("2:tv_frag"));
    }

    /**
     * Returns the last line with the prefix, or null if none has it.
     */
    static String last(java.util.List<String> lines, String prefix) {
        String found = null;
        for (String l : lines) if (l.startsWith(prefix)) found = l;
        return found;
    }

    @Test
    public void clearDropsDataAndPeaks() {
        twoCells(300, 0);
        record(600);
        // The sensor keeps streaming after Stop: samples still on their way read 0, not a peak.
        sensor(RD).setLoad(0);
        phone.pass(100);
        phone.tap("btnClear");
        assertTrue(MainActivity._modeManager1.modeData.MeasuredData.isEmpty());
        assertEquals(0f, MainActivity._modeManager1.modeData.max1, 0f);
        // Clear also disables Save.
        assertFalse(phone.view("btnSv").isEnabled());
    }

    @Test
    public void clearAfterTheOnlyTileIsDeleted() {
        pick(1, RD);
        phone.longtap("1:layout_fragment");
        phone.dialog("Delete cell");
        phone.tap("btnClear");
        // Clear with no tile left must not leave the main screen.
        assertTrue(phone.top() instanceof MainActivity);
        assertFalse(phone.view("btnSv").isEnabled());
    }

    @Test
    public void aCommentAfterTheRecordingIsSavedWithItAndShownInHistory() {
        twoCells(100, 250);
        record(1000);
        phone.tap("btnCom");
        phone.type("editTextCom1", "bolt 7");
        phone.tap("buttonComOk");
        phone.tap("btnSv");
        long id = main().rowid;
        assertEquals(String.format(main().getString(R.string.msg_measure_saved), id), Phone.toast());
        ContentValues row = main().Db.getRow(id);
        assertEquals("bolt 7", row.get("comment"));
        assertEquals(100f, Float.parseFloat((String) main().Db.getDeviceData("DEVICE1", id).get("max")), 0.01f);
        assertEquals(250f, Float.parseFloat((String) main().Db.getDeviceData("DEVICE2", id).get("max")), 0.01f);
        // Slot 3 was never used, so its table holds nothing for the row.
        assertTrue(main().Db.getDeviceData("DEVICE3", id).size() == 0);
        phone.menu("action3_history");
        assertEquals("bolt 7", phone.text("tvC"));
    }

    /**
     * Ticks one settings checkbox, confirms and waits for the settings to be sent.
     */
    void settings(String checkBox) {
        phone.menu("action2_settings");
        phone.check(checkBox);
        phone.tap("buttonSOK");
        phone.pass(300);
    }

    @Test
    public void autosaveSavesOnceOnStop() {
        settings("checkBoxSV16");
        twoCells(100, 0);
        record(800);
        phone.pass(800);
        assertEquals(1, main().Db.getLastId());
        // Autosave writes row 1 at Stop and nothing more during the extra wait.
        assertFalse(main().Db.rowisExists(2));
    }

    @Test
    public void sumTileShowsAndSavesTheSum() {
        settings("checkBoxSV23");
        twoCells(100, 250);
        record(1000);
        // The sum tile uses fragment tag 11 and shows 100 + 250.
        assertEquals("350.0", phone.text("11:tv_frag"));
        phone.tap("btnSv");
        assertEquals(350f, Float.parseFloat((String) main().Db.getRow(main().rowid).get("sum")), 0.01f);
    }

    @Test
    public void sumTileShowsTheUnitOfTheValuesItAdds() {
        pick(1, RD);
        phone.menu("action2_settings");
        phone.pick("spinnerSV04", "kgf");
        phone.check("checkBoxSV23");
        phone.tap("buttonSOK");
        phone.pass(300);
        pick(1, BE);
        // Picking another sensor for slot 1 brings the unit back to N, on the tile and on the sum
        // tile.
        assertEquals("N", phone.text("1:tv_frag_unit"));
        assertEquals("N", phone.text("11:tv_frag_unit"));
    }

    @Test
    public void bigViewSwapsTheLayoutAndBack() {
        twoCells(100, 0);
        phone.menu("action10_big");
        phone.pass(500);
        // The big layout is the one that shows the secondary value.
        assertTrue(phone.view("1:tv_frag_secondary").isShown());
        phone.menu("action10_big");
        phone.pass(500);
        assertFalse(phone.view("1:tv_frag_secondary").isShown());
    }

    @Test
    public void nightModeSwapsColoursAndBack() {
        twoCells(100, 0);
        phone.menu("action11_d_n");
        phone.pass(300);
        assertTrue(phone.screen().contains("btn_start: image play_w"));
        assertEquals(main().getString(R.string.action11_d), phone.menu().findItem(R.id.action11_d_n).getTitle());
        phone.menu("action11_d_n");
        phone.pass(300);
        // The newline keeps play_w from matching the day icon play.
        assertTrue(phone.screen().contains("btn_start: image play\n"));
    }
}
