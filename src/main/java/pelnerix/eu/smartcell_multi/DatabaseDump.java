/*
 * Writes the database to a file as nested XML-style tags. exportData() replaces any file at the
 * given path, wraps a new one in an Exporter held in a field, and then writes one root element
 * containing a table element for each of eight fixed tables that is not empty. exportTable() walks
 * a cursor row by row and column by column and passes each column name and string value to the
 * Exporter, which turns each call into one opening or closing tag. The start and end calls must be
 * nested as database, table, row, column. The output has no XML declaration and no line breaks.
 */
package pelnerix.eu.smartcell_multi;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/* Class to dump the entire DB to an XML file */
/* ***** ***** the Database Dump class ***** *****  */

class DatabaseDump extends Activity {
    /**
     * Used for the emptiness checks and as the source of the rows.
     */
    private myDBClass mDb;
    /**
     * Set anew on each export and shared with exportTable().
     */
    private Exporter mExporter;

    public DatabaseDump( myDBClass db ){
        mDb= db;
    }

    /* Method to export Database; false when the file cannot be made or written */
    public boolean exportData(String destXml) {
        boolean bDeletion= false;
        boolean createSuccess= false;
        File myFile = new File(destXml);

        // An existing file is deleted and then recreated in the block below; a missing path is
        // created directly.
        if (myFile.exists()) {
            bDeletion= myFile.delete();
        } else {
            try {
                createSuccess= myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                mExporter = new Exporter(bos);
            } catch (IOException ie) {
                ie.printStackTrace();
                return false;
            }
        }
        if(bDeletion) {
            try {
                createSuccess= myFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(myFile);
                BufferedOutputStream bos = new BufferedOutputStream(fOut);
                mExporter = new Exporter(bos);
            } catch (IOException ie) {
                ie.printStackTrace();
                return false;
            }
        }
        // A failed delete or create is logged and ends the export.
        if( !createSuccess){
            Log.d("FileCreate", "Fail ");
            return false;
        }
        // If a write throws partway, the file is left holding only the tags written so far and is
        // then closed.
        try {// Export Database Starts here
            mExporter.startDbExport("MEASURES_multi.db");

            if(!mDb.isTableEmpty("MEASURES_multi"))
                exportTable("MEASURES_multi");

            if(!mDb.isTableEmpty("DEVICE1"))
                exportTable("DEVICE1");

            if(!mDb.isTableEmpty("DEVICE2"))
                exportTable("DEVICE2");

            if(!mDb.isTableEmpty("DEVICE3"))
                exportTable("DEVICE3");

            if(!mDb.isTableEmpty("DEVICE4"))
                exportTable("DEVICE4");

            if(!mDb.isTableEmpty("DEVICE5"))
                exportTable("DEVICE5");

            if(!mDb.isTableEmpty("DEVICE6"))
                exportTable("DEVICE6");

            if(!mDb.isTableEmpty("DEVICE7"))
                exportTable("DEVICE7");

            mExporter.endDbExport();
            // Closing the buffered stream flushes the bytes still held in its buffer to the file.
            mExporter.close();
            return true;
            } catch (IOException ioe) {
            ioe.printStackTrace();
            try { mExporter.close(); } catch (IOException ce) { ce.printStackTrace(); }
            return false;
        }
    }

    /**
     * Writes one table element, or an empty one when the cursor has no rows; the table name goes
     * into the attribute unescaped.
     */
    private void exportTable(String tableName) throws IOException {

        mExporter.startTable(tableName);
        // The cursor is closed after its last row, or when a write fails.
        Cursor cur = mDb.getAllRows(tableName);
        String name, val;

        try {
            int numcols = cur.getColumnCount();
            cur.moveToFirst();

            // outer loop
            while (cur.getPosition() < cur.getCount()) {

                mExporter.startRow();
                // inner loop
                for (int idx = 0; idx < numcols; idx++) {

                    // export column
                    name = cur.getColumnName(idx);
                    // Each column value is fetched as a string; a SQL NULL comes back as null,
                    // which addColumn() writes as an empty column.
                    val = cur.getString(idx);
                    mExporter.addColumn(name, val);
                }

                mExporter.endRow();
                cur.moveToNext();
            }
        } finally {
            cur.close();
        }
        mExporter.endTable();
    }

    /* ***** *****  Class to write the export file ***** ***** */
    class Exporter {

        // tag name
        private static final String START_DB = "<export-database name='" ;
        private static final String END_DB = "</export-database>";

        private static final String START_TABLE = "<table name='" ;
        private static final String END_TABLE = "</table>";

        private static final String START_ROW = "<row>";
        private static final String END_ROW = "</row>";

        private static final String START_COL = "<col name='";
        private static final String CLOSING_WITH_TICK = "'>";
        private static final String END_COL = "</col>";

        /**
         * Only writes to this stream are buffered; nothing reaches the file for certain until
         * close().
         */
        private BufferedOutputStream mbufferos;

        Exporter(BufferedOutputStream bos){
            mbufferos = bos;
        }

        void close() throws IOException {
            // Guards the case where no stream was ever passed in.
            if( mbufferos != null){
                mbufferos.close();
            }
        }

        void startDbExport( String dbName) throws IOException {
            // For example, startDbExport("MEASURES_multi.db") writes <export-database
            // name='MEASURES_multi.db'>.
            String stg = START_DB + dbName + CLOSING_WITH_TICK ;
            mbufferos.write( stg.getBytes() );
        }

        void endDbExport() throws IOException {
            mbufferos.write( END_DB.getBytes() );
        }

        void startTable( String tableName) throws IOException {
            // For example, startTable("DEVICE1") writes <table name='DEVICE1'>; endTable() closes
            // it with </table>.
            String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
            mbufferos.write( stg.getBytes() );
        }

        void endTable() throws IOException {
            mbufferos.write( END_TABLE.getBytes() );
        }

        void startRow() throws IOException {
            mbufferos.write( START_ROW.getBytes());
        }

        void endRow() throws IOException {
            mbufferos.write( END_ROW.getBytes());
        }

        void addColumn(String name ,String val)throws IOException{
            // For example, addColumn("ID", "5") writes <col name='ID'>5</col>; & and < are
            // escaped, and null is written as an empty column.
            String stg = START_COL + name + CLOSING_WITH_TICK + (val == null ? "" : val.replace("&", "&amp;").replace("<", "&lt;")) + END_COL;
            mbufferos.write( stg.getBytes());
        }
    }
}
