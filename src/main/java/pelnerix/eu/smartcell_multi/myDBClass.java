package pelnerix.eu.smartcell_multi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLite helper for one measurement table and seven device tables that share one column layout.
 * Every value is stored as TEXT, and each method opens its own connection instead of reusing one.
 */
class myDBClass extends SQLiteOpenHelper {

	/**
	 * getRow and getDeviceData read columns by position, so the column order in the create
	 * statements must match the indices used there.
	 */
	static final String DATABASE_TABLE = "MEASURES_multi";
	static final String DATABASE_TABLE1 = "DEVICE1";
	static final String DATABASE_TABLE2 = "DEVICE2";
	static final String DATABASE_TABLE3 = "DEVICE3";
	static final String DATABASE_TABLE4 = "DEVICE4";
	static final String DATABASE_TABLE5 = "DEVICE5";
	static final String DATABASE_TABLE6 = "DEVICE6";
	static final String DATABASE_TABLE7 = "DEVICE7";
	
	
	/**
	 * Raising this number runs onUpgrade, which drops and recreates every table, so all stored
	 * measurements and device rows are lost.
	 */
	private static final int DATABASE_VERSION = 5;
	static final String DATABASE_NAME = "MEASURES_multi.db";

	// measurements table
	private static final String TABLE_CREATE = "create table "
			+ DATABASE_TABLE
			+ " (_id INTEGER PRIMARY KEY, date TEXT NOT NULL, comment TEXT NOT NULL, freq TEXT NOT NULL, unit TEXT NOT NULL, trigger TEXT NOT NULL, sum TEXT NOT NULL, data_numberSum TEXT NOT NULL, data TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE;
	
	// device settings table
	private static final String TABLE_CREATE1 = "create table "
			+ DATABASE_TABLE1
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS1 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE1;
	
	private static final String TABLE_CREATE2 = "create table "
			+ DATABASE_TABLE2
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS2 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE2;
	
	private static final String TABLE_CREATE3 = "create table "
			+ DATABASE_TABLE3
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS3 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE3;
	
	private static final String TABLE_CREATE4 = "create table "
			+ DATABASE_TABLE4
			+ "(_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS4 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE4;
	
	private static final String TABLE_CREATE5 = "create table "
			+ DATABASE_TABLE5
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS5 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE5;

	private static final String TABLE_CREATE6 = "create table "
			+ DATABASE_TABLE6
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS6 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE6;
	
	private static final String TABLE_CREATE7 = "create table "
			+ DATABASE_TABLE7
			+ " (_id INTEGER PRIMARY KEY, device TEXT NOT NULL, cal_date TEXT NOT NULL, data_number TEXT NOT NULL, max TEXT NOT NULL, natR TEXT NOT NULL, dispConv TEXT NOT NULL, data TEXT NOT NULL, lastX TEXT NOT NULL, color TEXT NOT NULL );";

	private static final String TABLE_DROP_IF_EXISTS7 = "DROP TABLE IF EXISTS "
			+ DATABASE_TABLE7;
	
	
	/**
	 * Holds the connection from the most recent call; each method replaces it.
	 */
	private SQLiteDatabase db;

	myDBClass(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		// context to access application assets and resources
		// factory to use for creating cursor objects, or null for the default
		// database version
	}

	/**
	 * Handles the creation of a new database instance
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		try {
			db.execSQL(TABLE_CREATE);
			db.execSQL(TABLE_CREATE1);
			db.execSQL(TABLE_CREATE2);
			db.execSQL(TABLE_CREATE3);
			db.execSQL(TABLE_CREATE4);
			db.execSQL(TABLE_CREATE5);
			db.execSQL(TABLE_CREATE6);
			db.execSQL(TABLE_CREATE7);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handle database upgrades
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops come before onCreate so the create statements do not fail on existing tables; no
		// data is carried to the new version.
		db.execSQL(TABLE_DROP_IF_EXISTS);
		db.execSQL(TABLE_DROP_IF_EXISTS1);
		db.execSQL(TABLE_DROP_IF_EXISTS2);
		db.execSQL(TABLE_DROP_IF_EXISTS3);
		db.execSQL(TABLE_DROP_IF_EXISTS4);
		db.execSQL(TABLE_DROP_IF_EXISTS5);
		db.execSQL(TABLE_DROP_IF_EXISTS6);
		db.execSQL(TABLE_DROP_IF_EXISTS7);
		onCreate(db);
	}

	/**
	 * Closes only the connection opened by the latest call.
	 */
	public void close() {
		db.close();
	}

	/**
	 * Insert a new row
	 */
	long createRow(String date, String comment, String freq, String unit,String trigger, String sum,
			String data_numberSum, String sumData) {

		db = this.getWritableDatabase();
		// return if the db is null
		if (db == null)
			return 0;

		// hold all the values assigned to fields
		ContentValues vals = new ContentValues();
		// assign values to fields
		vals.put("date", date);
		vals.put("comment", comment);
		vals.put("freq", freq);
		vals.put("unit", unit);
		vals.put("trigger", trigger);
		vals.put("sum", sum);
		vals.put("data_numberSum", data_numberSum);
		vals.put("data", sumData);

		// insert the row in to the database
		long id = db.insert(DATABASE_TABLE, null, vals);
		db.close();
		// -1 if the insert failed, 0 if no database was available.
		return id; // unique id of the inserted row
	}
	/**
	 * Insert new row(s) for each measurement device
	 */
	
	long saveDeviceData(String table, Long _id, String device, String cal_date, String data_number, String max,
			String natR, String dispConv, String data,	String lastX, String color) {

		// The caller supplies _id, so a device row shares the id of its measurement row, which
		// deleteRow relies on. An id already present makes the insert return -1.
		db = this.getWritableDatabase();
		// return if the db is null
		if (db == null)
			return 0;

		// hold all the values assigned to fields
		ContentValues vals = new ContentValues();
		// assign values to fields
		vals.put("_id", _id);
		vals.put("device", device);
		vals.put("cal_date", cal_date);
		vals.put("data_number", data_number);
		vals.put("max", max);
		vals.put("natR", natR);
		vals.put("dispConv", dispConv);
		vals.put("data", data);
		vals.put("lastX", lastX);
		vals.put("color", color);
				
		// insert the row in to the database
		long id = db.insert(table, null, vals);
		db.close();
		return id; // unique id of the inserted row
	}
	
	/**
	 * Get row by id
	 * 
	 * @param id
	 * @return
	 */
	ContentValues  getRow(long id) {
		
		db = this.getReadableDatabase();
		// return if the db is null
		if (db == null)
			return null;
		// When no row matches, an empty ContentValues is returned; null only when there is no
		// database.
		ContentValues vals = new ContentValues();// new hashmap-> <key,value> pair
		Cursor cr = db.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE "+  "_id" + " = ?",new String[] { String.valueOf(id) });

		if (cr.moveToNext()) {
			// Indices follow the column order of TABLE_CREATE.
			vals.put("_id", cr.getString(0));
			vals.put("date", cr.getString(1));
			vals.put("comment", cr.getString(2));
			vals.put("freq", cr.getString(3));
			vals.put("unit", cr.getString(4));
			vals.put("trigger", cr.getString(5));
			vals.put("sum", cr.getString(6));
			vals.put("data_numberSum", cr.getString(7));
			vals.put("data", cr.getString(8));
			

		}
		cr.close();
		db.close();
		return vals;
	}
	
	ContentValues  getDeviceData(String table, long id) {
		
		db = this.getReadableDatabase();
		// return if the db is null
		if (db == null)
			return null;
		ContentValues vals = new ContentValues();// new hashmap-> <key,value> pair
		// The table name is concatenated because it cannot be bound as a parameter; pass only one
		// of the DATABASE_TABLE constants.
		Cursor cr = db.rawQuery("SELECT * FROM " + table + " WHERE _id = ?",new String[] { String.valueOf(id) });

		if (cr.moveToNext()) {
			vals.put("_id", cr.getString(0));
			vals.put("device", cr.getString(1));
			vals.put("cal_date", cr.getString(2));
			vals.put("data_number", cr.getString(3));
			vals.put("max", cr.getString(4));
			vals.put("natR", cr.getString(5));
			vals.put("dispConv", cr.getString(6));
			vals.put("data", cr.getString(7));
			vals.put("lastX", cr.getString(8));
			vals.put("color", cr.getString(9));
		}
		cr.close();
		db.close();
		return vals;
	}
	
	/**
	 * Delete row by id
	 * 
	 * @param id
	 * @return
	 */
	long deleteRow(long id) {

		db = this.getWritableDatabase();

		if (db == null)
			return 0;

		// Delete row based on id
		String selection = "_id=?";
		String[] selectionArgs = { String.valueOf(id) };
		// Removes the same id from the measurement table and all device tables. The return value
		// is the requested id, not a count of deleted rows.
		db.delete(DATABASE_TABLE, selection, selectionArgs);
		db.delete(DATABASE_TABLE1, selection, selectionArgs);
		db.delete(DATABASE_TABLE2, selection, selectionArgs);
		db.delete(DATABASE_TABLE3, selection, selectionArgs);
		db.delete(DATABASE_TABLE4, selection, selectionArgs);
		db.delete(DATABASE_TABLE5, selection, selectionArgs);
		db.delete(DATABASE_TABLE6, selection, selectionArgs);
		db.delete(DATABASE_TABLE7, selection, selectionArgs);
		
		return id;
	}

	/**
	 * Delete all table(s). NOTE: This only deletes the rows in all tables
	 * (without the table structure and data types). Not the tables.
	 */
	
	void deleteAll() {

		db = this.getWritableDatabase();
		if (db == null)
			return;
		db.execSQL("delete from "+ DATABASE_TABLE);
		db.execSQL("delete from "+ DATABASE_TABLE1);
		db.execSQL("delete from "+ DATABASE_TABLE2);
		db.execSQL("delete from "+ DATABASE_TABLE3);
		db.execSQL("delete from "+ DATABASE_TABLE4);
		db.execSQL("delete from "+ DATABASE_TABLE5);
		db.execSQL("delete from "+ DATABASE_TABLE6);
		db.execSQL("delete from "+ DATABASE_TABLE7);
		// All records from all tables have been deleted after this script,
		// including freed space
		db.execSQL("vacuum");

		db.close();
	}
	/**
	 * check if _id exists in the measurement table
	 * 
	 * @param id
	 * @return true if the row(id) exists in the database, else false
	 */

	boolean rowisExists(long id) {

		db = this.getReadableDatabase();
		boolean recordExists = false;
		Cursor cr = db.rawQuery(  "SELECT * FROM " + DATABASE_TABLE + " WHERE "+  "_id" + " = ?",new String[] { String.valueOf(id) });
		// True as soon as at least one row has the id.
		if (cr.getCount() <= 0) {
			db.close();
			cr.close();
			return recordExists;
		} else {
			recordExists = true;
			db.close();
			cr.close();
			return recordExists;

		}

	}
	/**
	 * search whether the table is empty 
	 * 
	 * @return true if the table is empty, else false
	 */
	
	boolean isTableEmpty(String table) {
		db = this.getReadableDatabase();
		boolean empty = false;
		String count = "SELECT count(*) FROM " + table;
		Cursor cur = db.rawQuery(count, null);
		// count(*) always yields exactly one row, so moveToFirst succeeds even on an empty table.
		cur.moveToFirst();
		int icount = cur.getInt(0);
		if (icount > 0) {
			// table contains at least one (or more) rows
			db.close();
			cur.close();
			return empty;
		} else {
			db.close();
			cur.close();
			empty = true;
			return empty;
		}

	}

	/**
	 * Get the last/max id from the table
	 */
	int getLastId() {

		int id = 0;

		db = this.getReadableDatabase();
		if (db == null)
			return id;

		// MAX always yields one row, even on an empty table, so the getCount check passes and the
		// value read comes from a NULL.
		Cursor cr = db.rawQuery("SELECT MAX(_id) AS _id FROM " + DATABASE_TABLE,null);

		try {
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				id = cr.getInt(0);
			}
		} catch (Exception ex) {

			System.out.println(ex.getMessage());
		}
		cr.close();
		db.close();
		return id;
	}
	
	int getFirstId() {

		int id = 0;

		db = this.getReadableDatabase();
		if (db == null)
			return 0;

		// As with MAX, MIN returns one row even when the table is empty.
		Cursor cr = db.rawQuery("SELECT MIN(_id) AS _id FROM " + DATABASE_TABLE, null);
		try {

			if (cr.getCount() > 0) {
				cr.moveToFirst();
				id = cr.getInt(0);
			}

		} catch (Exception ex) {

			System.out.println(ex.getMessage());
		}
		
		cr.close();
		db.close();
		
		return id;
	}

	/**
	 * Returns all data/records from the given table
	 * 
	 * @return the android.database.Cursor which contains all
	 *         the data/records, and the columns names from the table,
	 *         or null if the query fails
	 */
	Cursor getAllRows(String table) {
		
		Cursor c = null;
		// The connection stays open so the returned cursor can be read; the caller owns the cursor
		// and must close it. The result is null if the query throws.
		db = this.getReadableDatabase();
		try {
			c = db.rawQuery("SELECT * FROM " + table,
					new String[] {});
		} catch (SQLException sqlEx) {
			Log.e("Exception on query", sqlEx.toString());
		}
		return c;
	}
	
}
