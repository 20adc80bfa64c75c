/*
 * Keeps one process-wide SQLite connection for the app's device, history and notification data and
 * wraps each read and write in a synchronized method on that single instance. The instance is
 * built when the class loads; its constructor asks the nested DatabaseHelper for a writable
 * database, which makes SQLiteOpenHelper create the schema or run the version steps in
 * updateDatabase before any query runs. history_isDataExist, history_update and
 * history_findOneImeiOneRequestTime all match on IMEI plus RequestTime, so that pair acts as the
 * lookup key while id is assigned by SQLite. Methods returning a Cursor hand it to the caller, who
 * must close it, as readSqlToList does.
 */
package com.jalravia.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.icare.BaseApplication;

public class SQLdataHelper {

	private final String TAG = getClass().getSimpleName();

	public static final String DATABASE_NAME = "T_iCare.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; each new value
	 * needs a matching oldVersion < N step in updateDatabase, or existing databases get nothing
	 * new.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String IMEI_LIST = "Imei";
	public static final String HISTORY = "History";
	public static final String DISPLAY = "Display";
	public static final String NOTIFICATION = "Notification";

	private SQLiteDatabase mDB;
	/**
	 * Built eagerly on first use of the class, so BaseApplication.getContext() must already return
	 * a context then; an exception in the constructor surfaces as a class initialisation error.
	 */
	private static final SQLdataHelper instance = new SQLdataHelper();

	private SQLdataHelper() {
		DatabaseHelper dbHelper = new DatabaseHelper(
				BaseApplication.getContext());
		// getWritableDatabase opens or creates the file and runs onCreate or onUpgrade before
		// returning, so the schema is current before the first query; the handle is not closed
		// anywhere in this class.
		mDB = dbHelper.getWritableDatabase();
		Log.i("Tag", "SQLdataHelper");
	}

	public static SQLdataHelper getInstance() {
		return instance;
	}

	// IMEI_LIST
	public  synchronized Cursor imei_findAllDevice() {
		// No ORDER BY, so rows come back in no defined order.
		String sql = "select * from " + IMEI_LIST + " ";
		return mDB.rawQuery(sql, null);
	}

	public  synchronized Cursor imei_findOneDevice(String imei) {
		String sql = "select * from " + IMEI_LIST + " where IMEI=?";
		// String.valueOf turns a null imei into the text "null", so a null argument matches rows
		// holding that text instead of passing a null bind argument.
		return mDB.rawQuery(sql, new String[] { String.valueOf(imei) });
	}

	public  synchronized void imei_addDevice(String imei) {
		ContentValues cv = new ContentValues();
		cv.put("IMEI", imei);
		// IMEI is this table's primary key, so adding a device already listed makes the insert
		// fail; SQLiteDatabase.insert reports that by returning -1, which is not checked, so a
		// duplicate call changes nothing.
		mDB.insert(IMEI_LIST, "IMEI", cv);
	}

	// HISTORY
	/* check whether a record for this imei and request time already exists */
	public  synchronized boolean history_isDataExist(String imei,
			String RequestTime) {

		String sql = "select * from " + HISTORY
				+ " where IMEI=? and RequestTime=?";
		Cursor c = mDB.rawQuery(sql, new String[] { String.valueOf(imei),
				String.valueOf(RequestTime) });
		// Only the row count matters, and the cursor is closed before returning. Example: two rows
		// sharing the same IMEI and RequestTime give a count of 2 and still return true.
		int s = c.getCount();
		c.close();
		if (s == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Writes every field of data, including the version-3 columns, as a new row; id is left out so
	 * SQLite assigns the next rowid. Nothing here blocks a second row with the same IMEI and
	 * RequestTime; that is only avoided when history_isDataExist is checked first.
	 */
	public  synchronized void history_add(ObjDeviceDetail data) {
		ContentValues cv = new ContentValues();
		cv.put("IMEI", data.getIMEI());
		cv.put("Model", data.getModel());
		cv.put("NickName", data.getNickName());
		cv.put("OnLine", data.getOnLine());
		cv.put("RequestTime", data.getRequestTime());
		cv.put("GPSTime", data.getGPSTime());
		cv.put("TimeZone", data.getTimeZone());
		cv.put("Lat", data.getLat());
		cv.put("Lng", data.getLng());
		cv.put("Voltage", data.getVoltage());
		cv.put("CSQ", data.getCSQ());
		cv.put("GPSStatus", data.getGPSStatus());
		// Charge is filled from getMode_Charge and GPS_Num from getGPS_Numm; the reader maps them
		// back the same way.
		cv.put("Charge", data.getMode_Charge());
		cv.put("Mode_LowBattery", data.getMode_LowBattery());
		cv.put("GPS_Num", data.getGPS_Numm());
		cv.put("GPS_Signal", data.getGPS_Signal());
		cv.put("Glonass_Num", data.getGlonass_Num());
		cv.put("Glonass_Signal", data.getGlonass_Signal());
		cv.put("GPS_Mode", data.getGPS_Mode());
		cv.put("FW_Version", data.getFW_Version());
		cv.put("LAC", data.getLAC());
		cv.put("CID", data.getCID());

		// These columns exist only after the version-3 step in updateDatabase; against an older
		// schema the insert would fail.
		cv.put("GPSTimeFix",		data.getGPSTimeFix());
		cv.put("ChinaOffset_Lat",	data.getChinaOffset_Lat());
		cv.put("ChinaOffset_Lng",	data.getChinaOffset_Lng());
		cv.put("Speed",				data.getSpeed());
		cv.put("Direction",			data.getDirection());
		cv.put("Distance",			data.getDistance());
		cv.put("BTN_SOS",			data.getBTN_SOS());
		cv.put("BTN_Park",			data.getBTN_Park());
		cv.put("BTN_Power",			data.getBTN_Power());
		cv.put("BTN_Geo",			data.getBTN_Geo());
		cv.put("Mode_Power",		data.getMode_Power());
		cv.put("Mode_Still",		data.getMode_Still());
		cv.put("Mode_History",		data.getMode_History());
		cv.put("Mode_ACC",			data.getMode_ACC());
		cv.put("Mode_OilPower",		data.getMode_OilPower());
		cv.put("Mode_DeviceOnOff",	data.getMode_DeviceOnOff());
		cv.put("Mode_PowerSaving",	data.getMode_PowerSaving());
		cv.put("GPS_HDOP",			data.getGPS_HDOP());
		
		mDB.insert(HISTORY, "id", cv);

		Log.i("Tag", "history_add");
	}

	/**
	 * Overwrites every matching row with all fields of data, using IMEI and RequestTime both as
	 * the match and as new values, so those two never change. If no row matches, nothing is
	 * written and no row is created.
	 */
	public  synchronized void history_update(ObjDeviceDetail data) {
		ContentValues cv = new ContentValues();
		cv.put("IMEI", data.getIMEI());
		cv.put("Model", data.getModel());
		cv.put("NickName", data.getNickName());
		cv.put("OnLine", data.getOnLine());
		cv.put("RequestTime", data.getRequestTime());
		cv.put("GPSTime", data.getGPSTime());
		cv.put("TimeZone", data.getTimeZone());
		cv.put("Lat", data.getLat());
		cv.put("Lng", data.getLng());
		cv.put("Voltage", data.getVoltage());
		cv.put("CSQ", data.getCSQ());
		cv.put("GPSStatus", data.getGPSStatus());
		cv.put("Charge", data.getMode_Charge());
		cv.put("Mode_LowBattery", data.getMode_LowBattery());
		cv.put("GPS_Num", data.getGPS_Numm());
		cv.put("GPS_Signal", data.getGPS_Signal());
		cv.put("Glonass_Num", data.getGlonass_Num());
		cv.put("Glonass_Signal", data.getGlonass_Signal());
		cv.put("GPS_Mode", data.getGPS_Mode());
		cv.put("FW_Version", data.getFW_Version());
		cv.put("LAC", data.getLAC());
		cv.put("CID", data.getCID());
		
		cv.put("GPSTimeFix",		data.getGPSTimeFix());
		cv.put("ChinaOffset_Lat",	data.getChinaOffset_Lat());
		cv.put("ChinaOffset_Lng",	data.getChinaOffset_Lng());
		cv.put("Speed",				data.getSpeed());
		cv.put("Direction",			data.getDirection());
		cv.put("Distance",			data.getDistance());
		cv.put("BTN_SOS",			data.getBTN_SOS());
		cv.put("BTN_Park",			data.getBTN_Park());
		cv.put("BTN_Power",			data.getBTN_Power());
		cv.put("BTN_Geo",			data.getBTN_Geo());
		cv.put("Mode_Power",		data.getMode_Power());
		cv.put("Mode_Still",		data.getMode_Still());
		cv.put("Mode_History",		data.getMode_History());
		cv.put("Mode_ACC",			data.getMode_ACC());
		cv.put("Mode_OilPower",		data.getMode_OilPower());
		cv.put("Mode_DeviceOnOff",	data.getMode_DeviceOnOff());
		cv.put("Mode_PowerSaving",	data.getMode_PowerSaving());
		cv.put("GPS_HDOP",			data.getGPS_HDOP());

		String where = "IMEI=? and RequestTime=?";
		mDB.update(HISTORY, cv, where,
				new String[] { String.valueOf(data.getIMEI()), String.valueOf(data.getRequestTime()) });

		Log.i("Tag", "history_update");
	}

	/*
	 * read the latest GPS data of one imei, at most limitStr rows
	 */
	public  synchronized Cursor history_findOneImeiWhatLimitData(String imei,
			String limitStr, boolean isCursorIncludeLBS) {

		// Builds the query in pieces. Example: limitStr "10" and isCursorIncludeLBS false give
		// select * from History where imei=? and GPSStatus='A' order by RequestTime desc limit 10,
		// the ten newest rows with status A for that imei; with true the status filter is dropped.
		// The lowercase imei still matches the IMEI column because SQLite column names ignore
		// case.
		StringBuilder builder = new StringBuilder();

		// select imei
		builder.append("select * from " + HISTORY + " where imei=? ");

		// gps status
		if (!isCursorIncludeLBS) {
			// Only rows whose GPSStatus is exactly 'A' pass; null or any other value is left out.
			builder.append(" and GPSStatus='A' ");
		}

		// limit, newest first
		builder.append(" order by RequestTime desc limit " + limitStr);

		// limitStr is pasted into the SQL text rather than bound, so it must be a valid LIMIT
		// expression such as a plain number.
		return mDB.rawQuery(builder.toString(),
				new String[] { String.valueOf(imei) });
	}

	public  synchronized Cursor history_findOneImeiOneRequestTime(String imei,
			String RequestTime) {
		String sql = "select * from " + HISTORY + " where imei=? and RequestTime=?";
		// With both IMEI and RequestTime fixed, this ordering only matters when the pair has
		// duplicate rows.
		sql += " order by RequestTime desc";

		return mDB.rawQuery(sql, new String[] { String.valueOf(imei), String.valueOf(RequestTime) });
	}

	public  synchronized void imei_deleteOneImei(String imei) {
		String sql = "delete from " + IMEI_LIST + " where IMEI=?";
		// Removes the device from the list only; its History rows stay until
		// history_deleteOneImeiAllData is called too.
		mDB.execSQL(sql, new Object[] { String.valueOf(imei) });
	}

	public  synchronized void history_deleteOneImeiAllData(String imei) {
		String sql = "delete from " + HISTORY + " where IMEI=?";
		mDB.execSQL(sql, new Object[] { String.valueOf(imei) });
	}

	public  synchronized Cursor history_findOneImeiWhereDate(String imei,
			String startDate, String endDate, boolean isCursorIncludeLBS) {

		StringBuilder builder = new StringBuilder();
		// Both bounds are inclusive and are compared against the stored RequestTime values, so
		// startDate and endDate must use the same format as those values; with no ORDER BY the
		// rows come back in no defined order.
		builder.append("select * from " + HISTORY
				+ " where IMEI=? and RequestTime>=? and RequestTime<=?");
		if (!isCursorIncludeLBS) {
			builder.append(" and GPSStatus='A' ");
		}

		return mDB.rawQuery(builder.toString(), new String[] {
				String.valueOf(imei), String.valueOf(startDate),
				String.valueOf(endDate) });
	}

	// ============= Notification Table ================
	public  synchronized Cursor notification_getList() {
		String sql = "select * from " + NOTIFICATION + " ";
		return mDB.rawQuery(sql, null);
	}

	public  synchronized void notification_record_add(long msgID,
			String imei, String gcmType, String dateTime,
			String recivedTime, String appName, String hasCID) {
		ContentValues cv = new ContentValues();
		// _id comes from the caller as msgID rather than from SQLite; a msgID already stored makes
		// the insert fail and return -1, so the earlier record is kept.
		cv.put("_id", msgID );
		cv.put("IMEI", imei);
		cv.put("GcmType", gcmType);
		cv.put("DateTime", dateTime);
		cv.put("ReceivedTime", recivedTime);
		cv.put("AppName", appName);
		cv.put("HasCID", hasCID);
		mDB.insert(NOTIFICATION, "_id", cv);
		Log.d("Tag", "Notification record added: " + cv.toString() );
	}

	public  synchronized void notification_record_delete(long id) {
		// The id is embedded in quotes; since _id has integer affinity, SQLite converts the quoted
		// text to a number before comparing, so it still matches the integer key.
		String sql = "delete from " + NOTIFICATION + " where _id='" + id + "'";
		mDB.execSQL(sql);
	}
	
	
	/**
	 * SQlite3 Database 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Base History schema of version 1. Later columns must not be added here, because a fresh
		 * install also runs the ALTER TABLE steps and adding a column that already exists fails.
		 */
		private static final String CREATE_TABLE_HISTORY = "CREATE TABLE IF NOT EXISTS " + HISTORY
			+ " (" +
			"id INTEGER PRIMARY KEY," +
			"IMEI CHAR(15)," +
			"Model char," +
			"NickName char," +
			"OnLine char," +
			"RequestTime datetime," +
			"GPSTime datetime," +
			"TimeZone char," +
			"Lat char," +
			"Lng char," +
			"Voltage char," +
			"CSQ char," +
			"GPSStatus char," +
			"Charge char," +
			"Mode_LowBattery char," +
			"GPS_Num char," +
			"GPS_Signal char," +
			"Glonass_Num char," +
			"Glonass_Signal char," +
			"GPS_Mode char," +
			"FW_Version char," +
			"LAC char," +
			"CID char);";
		
		// version 3
		private static final String ADD_TABLE_HISTORY_COLUMN_GPSTIMEFIX		= "ALTER TABLE " + HISTORY + " ADD GPSTimeFix datetime" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_CHINAOFFSET_LAT= "ALTER TABLE " + HISTORY + " ADD ChinaOffset_Lat char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_CHINAOFFSET_LNG= "ALTER TABLE " + HISTORY + " ADD ChinaOffset_Lng char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_SPEED			= "ALTER TABLE " + HISTORY + " ADD Speed char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_DIRECTION		= "ALTER TABLE " + HISTORY + " ADD Direction char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_DISTANCE		= "ALTER TABLE " + HISTORY + " ADD Distance char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_BTN_SOS		= "ALTER TABLE " + HISTORY + " ADD BTN_SOS char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_BTN_PARK		= "ALTER TABLE " + HISTORY + " ADD BTN_Park char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_BTN_POWER		= "ALTER TABLE " + HISTORY + " ADD BTN_Power char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_BTN_GEO		= "ALTER TABLE " + HISTORY + " ADD BTN_Geo char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_POWER		= "ALTER TABLE " + HISTORY + " ADD Mode_Power char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_STILL		= "ALTER TABLE " + HISTORY + " ADD Mode_Still char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_HISTORY	= "ALTER TABLE " + HISTORY + " ADD Mode_History char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_ACC		= "ALTER TABLE " + HISTORY + " ADD Mode_ACC char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_OILPOWER	= "ALTER TABLE " + HISTORY + " ADD Mode_OilPower char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_DEVICEONOFF 	= "ALTER TABLE " + HISTORY + " ADD Mode_DeviceOnOff char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_MODE_POWERSAVING 	= "ALTER TABLE " + HISTORY + " ADD Mode_PowerSaving char" ;
		private static final String ADD_TABLE_HISTORY_COLUMN_GPS_HDOP		= "ALTER TABLE " + HISTORY + " ADD GPS_HDOP char" ;

		/**
		 * Same layout as the version-1 History table; none of the version-3 columns are added to
		 * it.
		 */
		private static final String CREATE_DISPLAY_TABLE = "CREATE TABLE IF NOT EXISTS " + DISPLAY
			+ "( " +
			"id INTEGER PRIMARY KEY," +
			"IMEI CHAR(15)," +
			"Model char," +
			"NickName char," +
			"OnLine char," +
			"RequestTime datetime," +
			"GPSTime datetime," +
			"TimeZone char," +
			"Lat char," +
			"Lng char," +
			"Voltage char," +
			"CSQ char," +
			"GPSStatus char," +
			"Charge char," +
			"Mode_LowBattery char," +
			"GPS_Num char," +
			"GPS_Signal char," +
			"Glonass_Num char," +
			"Glonass_Signal char," +
			"GPS_Mode char," +
			"FW_Version char," +
			"LAC char," +
			"CID char);";
			
		
		/**
		 * IMEI is the primary key, so each non-null IMEI appears at most once.
		 */
		private final static String CREATE_IMEI_LIST = "CREATE TABLE IF NOT EXISTS " + IMEI_LIST + " ("
				+ "IMEI CHAR(15) PRIMARY KEY);";

		/**
		 * _id INTEGER PRIMARY KEY is the rowid alias, so it can be set explicitly, as
		 * notification_record_add does.
		 */
		private static final String CREATE_NOTIFICATION_TABLE = 
				"CREATE TABLE IF NOT EXISTS " + NOTIFICATION + "( _id INTEGER PRIMARY KEY,"
				+ "IMEI CHAR(15),"
				+ "GcmType char,"
				+ "DateTime char,"
				+ "ReceivedTime char,"
				+ "AppName char,"
				+ "HasCID char);";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * A new database runs every step from version 0, so fresh installs and upgrades share one
		 * path and end with the same schema.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// create / update table from 0 to current version
			updateDatabase(db, 0, DATABASE_VERSION);
		}

		/**
		 * Example: a database at version 1 skips the first step, creates Notification and adds the
		 * History columns; one at version 2 only gets the columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// create / update table from old version to current version
			updateDatabase(db, oldVersion, newVersion);
		}

		/**
		 * Steps are cumulative: each block runs when the stored version is below that step's
		 * number, so they must stay in ascending order and a database at any older version passes
		 * through every later step.
		 */
		private void updateDatabase(SQLiteDatabase db, int oldVersion,
				int newVersion) {

			// upgrade form version 0
			// add table: DISPLAY, HISTORY, IMEI_LIST
			if (oldVersion < 1) {
				db.execSQL(CREATE_DISPLAY_TABLE);
				db.execSQL(CREATE_TABLE_HISTORY);
				db.execSQL(CREATE_IMEI_LIST);
			}

			// upgrade table Version 2: add notification table
			if( oldVersion < 2 ){
				db.execSQL(CREATE_NOTIFICATION_TABLE);
			}
			
			// upgrade table Version 3:
			// add table columns
			if( oldVersion < 3 ){
				// SQLiteOpenHelper runs onCreate and onUpgrade inside a transaction, so if any
				// ALTER fails the whole upgrade is rolled back and the stored version stays as it
				// was.
				addTableHistoryColumns(db);
			}
		}

		/**
		 * upgrade from v2 to v3,
		 * add column 
		 * @param db
		 */
		private void addTableHistoryColumns(SQLiteDatabase db){
            // ALTER TABLE ADD appends each column with NULL in existing rows, so History rows
            // written before version 3 read null for all of these.
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_GPSTIMEFIX	);
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_CHINAOFFSET_LAT);              
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_CHINAOFFSET_LNG); 	
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_SPEED	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_DIRECTION	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_DISTANCE	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_BTN_SOS	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_BTN_PARK	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_BTN_POWER	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_BTN_GEO	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_POWER	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_STILL	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_HISTORY  ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_ACC	 );
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_OILPOWER	 ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_DEVICEONOFF ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_MODE_POWERSAVING ); 
            db.execSQL(ADD_TABLE_HISTORY_COLUMN_GPS_HDOP ); 
		}
	}

}
