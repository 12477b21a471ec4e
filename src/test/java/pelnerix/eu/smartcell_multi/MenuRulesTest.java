/*
 * Seeds saved measurements through the app's database class, then checks the XML dump, the history
 * screen's value format and navigation, and the off-time limit in settings. row creates one main
 * row plus one device row in the named table and returns the new id.
 */
package pelnerix.eu.smartcell_multi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import pelnerix.eu.smartcell_multi.stubs.Phone;

/** The rules the menu screens rest on: the XML dump, the history's value format, the off-time cap. */
public class MenuRulesTest extends PhoneTest {

    /** A saved measurement with one slot, stored through the app's own database class. */
    long row(String table, String unit, String natR, String max) {
        myDBClass db = MainActivity.Instance.Db;
        // The second argument is the comment, which is why history shows cNm for the Nm row.
        long id = db.createRow("2026.1.15. 10:00:00", "c" + unit, "25.0", unit, "0.0", "0.0", "0", "");
        db.saveDeviceData(table, id, "SLC [GN] 2001", "2026-01-15", "2", max, natR, "1.0", "[1.5,-2.0]", "2", "-1");
        return id;
    }

    @Test
    public void dumpHoldsEveryRowOfTheNonEmptyTablesAndReplacesAnOldFile() throws Exception {
        row("DEVICE1", "N", "1000", "1.5");
        row("DEVICE3", "Nm", "100", "-2.0");
        File f = new File(phone.top().getCacheDir(), "dump.xml");
        DatabaseDump dump = new DatabaseDump(MainActivity.Instance.Db);
        dump.exportData(f.getPath());
        // Exporting twice must replace the file, so the counts below are for one export.
        dump.exportData(f.getPath());
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        assertEquals("MEASURES_multi.db", xml.getDocumentElement().getAttribute("name"));
        // Three tables: the main one plus DEVICE1 and DEVICE3; empty device tables are left out.
        assertEquals(3, xml.getElementsByTagName("table").getLength());
        Element device3 = (Element) xml.getElementsByTagName("table").item(2);
        assertEquals("DEVICE3", device3.getAttribute("name"));
        assertEquals("2[1.5,-2.0]", device3.getElementsByTagName("col").item(0).getTextContent()
                + device3.getElementsByTagName("col").item(7).getTextContent());
        // Four rows: two main rows and one device row in each of the two device tables.
        assertEquals(4, xml.getElementsByTagName("row").getLength());
    }

    @Test
    public void historyShowsEachPeakToItsRangesStepAndLeftWrapsToTheNewest() {
        row("DEVICE1", "Nm", "100", "12.3456");
        row("DEVICE1", "mV/V", "100", "1.23456");
        row("DEVICE1", "N", "10000", "1234.6");
        phone.menu("action3_history");
        // History opens on the newest row, the 10000 N one, whose 1234.6 shows as 1235.
        assertEquals("1235", phone.text("textViewMHCH1"));
        assertEquals(" 2001", phone.text("textViewMTCH1"));
        // Left steps to older rows: 1.23456 mV/V shows as 1.2346, then 12.3456 Nm as 12.35.
        phone.tap("btnL");
        assertEquals("1.2346", phone.text("textViewMHCH1"));
        phone.tap("btnL");
        assertEquals("12.35", phone.text("textViewMHCH1"));
        assertEquals("cNm", phone.text("tvC"));
        // Left from the oldest row, id 1, wraps to the newest, id 3.
        phone.tap("btnL");
        assertEquals("3", phone.text("tvID"));
    }

    @Test
    public void offTimeOverTwoHoursIsCappedWithAWarning() {
        pick(1, RD);
        phone.menu("action2_settings");
        phone.tap("textViewSV15");
        phone.type("editTextII1", "120");
        phone.tap("buttonIIok");
        assertEquals("120", phone.text("textViewSV15"));
        assertNotEquals(phone.top().getString(R.string.msg_value_too_big), Phone.toast());
        phone.tap("textViewSV15");
        phone.type("editTextII1", "121");
        phone.tap("buttonIIok");
        // 121 is refused: the field keeps 120 and a warning toast appears.
        assertEquals("120", phone.text("textViewSV15"));
        assertEquals(phone.top().getString(R.string.msg_value_too_big), Phone.toast());
        phone.tap("buttonSOK");
        phone.pass(500);
        // The 120 minutes reach the sensor in milliseconds: 120 * 60 * 1000 = 7200000.
        assertTrue(sensor(RD).received.contains("@|S:7200000"));
    }
}
