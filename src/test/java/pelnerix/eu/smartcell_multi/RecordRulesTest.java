/*
 * Checks, directly on MainActivity's objects and myDBClass rather than through the screens, the
 * sample limit of ModeData1, the two date formats, and how a record and its device rows are
 * written, read back and deleted.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules recording and saving rest on: the sample limit, date formats and the stored rows. */
public class RecordRulesTest extends PhoneTest {

    @Test
    public void recordingKeepsTheNewestFiveThousandSamples() {
        ModeData1 data = MainActivity._modeManager1.modeData;
        // DataCnt is set by hand: at 5000, two adds keep both samples; at 5001, an add drops the
        // oldest, so after 3 is added the list holds 2 and 3, and lastX reaches 3.
        MainActivity._modeManager1.DataCnt = 5000;
        data.Add(1f);
        data.Add(2f);
        assertEquals(2, data.MeasuredData.size());
        MainActivity._modeManager1.DataCnt = 5001;
        data.Add(3f);
        assertEquals(2, data.MeasuredData.size());
        assertEquals(2f, data.MeasuredData.getFirst(), 0f);
        assertEquals(3, data.lastX);
    }

    @Test
    public void datesArePaddedInBothFormats() {
        assertTrue(MainActivity.Instance.date().matches("\\d{4}\\.\\d\\d\\.\\d\\d\\. \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(MainActivity.Instance.date_export().matches("\\d{8}_\\d{6}"));
    }

    @Test
    public void rowsAreReadBackAndDeletedWithTheirDeviceRows() {
        myDBClass db = MainActivity.Instance.Db;
        long id = db.createRow("2026.12.18. 10:00:00", "c", "25.0", "N", "0.0", "12.5", "2", "[1.0,2.0]");
        db.saveDeviceData("DEVICE3", id, "SLC", "2026", "2", "2.0", "1000.0", "1.0", "[1.0,2.0]", "1", "-65536");
        assertEquals("12.5", db.getRow(id).get("sum"));
        assertEquals("[1.0,2.0]", db.getDeviceData("DEVICE3", id).get("data"));
        assertEquals(id, db.getLastId());
        // Deleting the record also removes its DEVICE3 row with the same id, leaving
        // MEASURES_multi empty.
        db.deleteRow(id);
        assertFalse(db.rowisExists(id));
        assertEquals(0, db.getDeviceData("DEVICE3", id).size());
        assertTrue(db.isTableEmpty("MEASURES_multi"));
    }
}
