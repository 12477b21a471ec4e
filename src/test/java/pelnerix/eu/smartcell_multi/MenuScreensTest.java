/*
 * Drives the main-menu screens through Phone as a person would. It then checks what the screens
 * show, what the sensors received, and what was stored in MainSettings, CellSettings and the
 * myDBClass tables. Most tests first put sensors on tiles with pick from PhoneTest and record
 * history with measure, so the history, delete and export checks depend on the records those calls
 * leave. Record ids start at 1 in each test, which the tvID checks rely on. The export-failure
 * test removes the downloads folder and makes it again in a finally block, so later tests still
 * find it.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import pelnerix.eu.smartcell_multi.stubs.Phone;
import pelnerix.eu.smartcell_multi.stubs.StandInSensor;

/** Settings, History, Delete, Export, About and Help from the main menu. */
public class MenuScreensTest extends PhoneTest {

    /** Records a measurement with RD carrying the load, as a person does: Start, wait, Stop, Save. */
    void measure(float load) {
        // The load is set before Start so the samples carry it from the first one; btn_start is
        // tapped twice, the first tap starting and the second stopping, and btnSv then adds one
        // history record.
        sensor(RD).setLoad(load);
        phone.tap("btn_start");
        phone.pass(1000);
        phone.tap("btn_start");
        phone.pass(300);
        phone.tap("btnSv");
    }

    @Test
    public void settingsOkStoresThemAndPushesRateOffTimeAndUnitClearResets() {
        pick(1, RD);
        pick(2, BE);
        phone.menu("action2_settings");
        phone.pick("spinnerSV04", "kgf");
        phone.pick("spinnerSV12", "50");
        // RD must hold the rate command right after the spinner pick, before OK is tapped; BE and
        // the off time are checked only after OK and the 800 ms pass.
        assertTrue(sensor(RD).received.contains("@|F:4"));
        // textViewSV15 opens an input for the off time in minutes: 30 typed becomes 30 × 60000 =
        // 1800000 ms, the value expected both as @|S:1800000 on BE and as the stored offTime.
        phone.tap("textViewSV15");
        phone.type("editTextII1", "30");
        phone.tap("buttonIIok");
        phone.check("checkBoxSV16");
        phone.check("checkBoxSV23");
        phone.tap("buttonSOK");
        phone.pass(800);
        assertTrue(sensor(BE).received.contains("@|F:4"));
        assertTrue(sensor(BE).received.contains("@|S:1800000"));
        // The new unit reaches tile 2 and the sum tile 11 too, not only the tile that was first on
        // screen.
        assertEquals("kgf", phone.text("2:tv_frag_unit"));
        assertEquals("kgf", phone.text("11:tv_frag_unit"));
        // A fresh MainSettings reads what OK saved under the key Main, so this checks the stored
        // copy rather than the activity's live settings.
        MainSettings stored = new MainSettings();
        assertTrue(stored.ReadStored("Main"));
        assertTrue(stored.autoSave && stored.Sum && stored.offTime == 1800000 && stored.dispUnit.equals("kgf"));
        phone.menu("action2_settings");
        phone.pick("spinnerSV12", "100");
        // Clear resets the fields on the screen and also removes the stored Main settings, which
        // ReadStored reports by returning false.
        phone.tap("buttonSClr");
        assertEquals("0", phone.text("textViewSV15"));
        assertFalse(((CheckBox) phone.view("checkBoxSV23")).isChecked());
        assertFalse(new MainSettings().ReadStored("Main"));
        // 100 is picked once more after Clear, and the reused stored object must come back from
        // ReadStored with dispRate 100, so the read overwrites what the first save left in it.
        phone.pick("spinnerSV12", "100");
        phone.tap("buttonSOK");
        assertTrue(stored.ReadStored("Main"));
        assertEquals(100f, stored.dispRate, 0f);
    }

    @Test
    public void untilAUnitIsPickedEveryTileTheSumAndHistoryShowTheFirstSensorsUnit() {
        pick(1, RD);
        pick(2, BE);
        phone.menu("action2_settings");
        // With no unit chosen, the spinner shows N, the unit RD was paired with in
        // Phone.pairDefaults.
        assertEquals("N", ((Spinner) phone.view("spinnerSV04")).getSelectedItem());
        phone.check("checkBoxSV23");
        phone.tap("buttonSOK");
        pick(1, RD);
        // checkBoxSV23 is the only box set in this test and tile 11 is read here; each of the
        // three tiles must still show the first sensor's N.
        for (String tile : new String[]{"1", "2", "11"}) assertEquals("N", phone.text(tile + ":tv_frag_unit"));
        measure(100);
        phone.menu("action3_history");
        // A record made while no unit was picked is labelled N in history as well.
        assertEquals("N", phone.text("textViewMHU1"));
    }

    @Test
    public void historyOpensOnTheNewestAndMovesAndTogglesCurves() {
        pick(1, RD);
        phone.menu("action2_settings");
        phone.pick("spinnerSV04", "kgf");
        phone.check("checkBoxSV23");
        phone.tap("buttonSOK");
        // The comment is typed before both measurements with checkBoxComCheck set, and the second
        // record still shows it, so the comment outlasts the first save.
        phone.tap("btnCom");
        phone.type("editTextCom1", "kept");
        phone.check("checkBoxComCheck");
        phone.tap("buttonComOk");
        measure(300);
        measure(500);
        phone.menu("action3_history");
        // History opens on the newest record, id 2, made with 500 N: 500 / 9.80665 = 50.99 kgf,
        // and with one sensor the sum equals channel 1.
        assertEquals("2", phone.text("tvID"));
        assertEquals(" 1001", phone.text("textViewMTCH1"));
        assertEquals("50.99", phone.text("textViewMHCH1"));
        assertEquals("50.99", phone.text("textViewMHSum"));
        assertEquals("kgf", phone.text("textViewMHU1"));
        assertEquals("kept", phone.text("tvC"));
        assertFalse(phone.text("tvDate").isEmpty());
        // The series is fetched once; the toggles below must change the colour of this same object
        // rather than replace it.
        Series<?> curve1 = ((GraphView) phone.view("imageView")).getSeries().get(0);
        // The first tap on llCH1 shows curve 1 in red with its points; the second makes it
        // transparent again.
        phone.tap("llCH1");
        assertEquals(Color.RED, curve1.getColor());
        assertFalse(curve1.isEmpty());
        phone.tap("llCH1");
        assertEquals(Color.TRANSPARENT, curve1.getColor());
        phone.tap("btnL");
        assertEquals("1", phone.text("tvID"));
        // Record 1 was made with 300 N: 300 / 9.80665 = 30.59 kgf.
        assertEquals("30.59", phone.text("textViewMHCH1"));
        // A finger moving left (-300) steps to the newer record; moving right steps back to the
        // older one.
        phone.swipe("RL01", -300);
        assertEquals("2", phone.text("tvID"));
        phone.swipe("RL01", 300);
        assertEquals("1", phone.text("tvID"));
    }

    @Test
    public void aRecordWithoutTheFirstSensorShowsItsSumAndNoEarlierCurve() {
        pick(1, RD);
        measure(300);
        myDBClass db = MainActivity.Instance.Db;
        // Record 2 is written straight into the database with only a DEVICE2 row, so history opens
        // on a record that has no channel 1 data.
        long id = db.createRow("2026.12.18. 10:00:00", "", "10.0", "N", "0.0", "250.04", "2", "[250.0,250.0]");
        db.saveDeviceData("DEVICE2", id, BE, "", "2", "250.04", "1000.0", "1.0", "[250.0,250.0]", "1", "-1");
        phone.menu("action3_history");
        // The sum is shown as 250.0 although the row's sum column holds 250.04.
        assertEquals("250.0", phone.text("textViewMHSum"));
        // Curve 1 is switched on while record 1 is shown; after btnR returns to record 2, that
        // record's curve 1 must be empty rather than keep record 1's points.
        phone.tap("btnL");
        phone.tap("llCH1");
        phone.tap("btnR");
        assertTrue(((GraphView) phone.view("imageView")).getSeries().get(0).isEmpty());
    }

    @Test
    public void aSensorWithARangeOfZeroShowsWholeNumbersOnItsTileAndInHistory() {
        // Paired with range 0 instead of the defaults' 1000; the live tile and the saved channel
        // must then show 0 with no decimals.
        StandInSensor.pair("SLC [YE] 1009", "00:11:22:33:10:09", "F", "N", 0f);
        pick(1, "SLC [YE] 1009");
        assertEquals("0", phone.text("1:tv_frag"));
        phone.tap("btn_start");
        phone.pass(1000);
        phone.tap("btn_start");
        phone.tap("btnSv");
        phone.menu("action3_history");
        assertEquals("0", phone.text("textViewMHCH1"));
    }

    @Test
    public void deleteRemovesTheShownOneAndLongPressAllAfterYes() {
        pick(1, RD);
        measure(300);
        measure(500);
        phone.menu("action3_history");
        // A plain tap removes only the shown record, the newest (id 2), and the screen moves to id
        // 1.
        phone.tap("btnDel");
        assertEquals("1", phone.text("tvID"));
        assertFalse(MainActivity.Instance.Db.rowisExists(2));
        // A long press asks first; after Yes every record is gone, the toast says so, and history
        // closes back to MainActivity, with the DEVICE1 table emptied as well.
        phone.longtap("btnDel");
        phone.dialog("Yes");
        assertEquals("History is empty", Phone.toast());
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(MainActivity.Instance.Db.isTableEmpty("DEVICE1"));
    }

    @Test
    public void exportWritesEveryTableAsXmlToDownloads() throws Exception {
        // With nothing recorded, export only toasts; the count of exactly one file below also
        // depends on no file being made here.
        phone.menu("action4_export");
        assertEquals("History is empty", Phone.toast());
        pick(1, RD);
        measure(300);
        measure(500);
        phone.menu("action4_export");
        assertEquals("History exported", Phone.toast());
        // The file lies in the parent folder of MainActivity.path and is named with the export
        // date in the date_export format.
        File[] files = new File(MainActivity.path).getParentFile().listFiles((d, n) -> n.matches("export_\\d{8}_\\d{6}\\.xml"));
        assertEquals(1, files.length);
        org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
        // Two records give two rows in each of the two tables: 2 × 2 = 4 row elements.
        assertEquals(2, xml.getElementsByTagName("table").getLength());
        assertEquals(4, xml.getElementsByTagName("row").getLength());
    }

    @Test
    public void exportSaysSoWhenItsFileCannotBeMade() {
        pick(1, RD);
        measure(300);
        // The folder outlives a test: it is emptied, removed, and made again afterwards.
        File downloads = new File(MainActivity.path).getParentFile();
        for (File f : downloads.listFiles()) f.delete();
        // File.delete removes a folder only when it is empty, hence the loop before it; the
        // assertion ensures that export really meets a missing folder.
        assertTrue(downloads.delete());
        try {
            phone.menu("action4_export");
        } finally {
            downloads.mkdir();
        }
        assertEquals("History not exported", Phone.toast());
    }

    @Test
    public void aboutListsEachConnectedSensor() {
        pick(1, RD);
        pick(2, BE);
        phone.menu("action7_about");
        // The firmware on screen must match what was stored for RD's address when it was picked.
        CellSettings rd = new CellSettings();
        rd.ReadStored("00:11:22:33:10:01");
        assertEquals(" 1001", phone.text("textViewName1"));
        assertEquals(rd.firmware, phone.text("textViewFirm1"));
        assertEquals("RM-1.2", phone.text("textViewSoft1"));
        assertEquals("RM-1.2", phone.text("textViewSoft2"));
        assertTrue(phone.view("textViewName2").isShown());
        // Only two sensors are linked, so the third row is laid out but INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, phone.view("tableRowA3").getVisibility());
        phone.tap("buttonABback");
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void helpCopiesTheManualAndHandsItToAPdfViewer() throws Exception {
        phone.menu("action7_about");
        phone.tap("buttonABhelp");
        File manual = new File(Environment.getExternalStorageDirectory(), "manual_SLC_M_v1.0.pdf");
        // Phone.screen lists an intent with no target class as an outside screen with its action,
        // data and type, which this line matches.
        assertTrue(phone.screen().contains("outside screen: android.intent.action.VIEW file://" + manual + " application/pdf"));
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("manual_SLC_M_v1.0.pdf")) {
            // The copy in external storage must equal the bundled asset byte for byte.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(manual.toPath()));
        }
    }
}
