/*
 * Turns the rows of a cursor over device history data into ObjDeviceDetail objects, copying twenty
 * named columns as strings into the matching setters. readSqlToList walks the cursor once, builds
 * a new list and closes the cursor, so the cursor passed in is used up and must not be read again.
 */
package com.jalravia.sqlite;

import android.content.Context;
import android.database.Cursor;

import com.jalravia.common.ObjDeviceDetail;

import java.util.ArrayList;
import java.util.List;

public class CursorToObjDeviceDetailList {

	protected Context context;

	public CursorToObjDeviceDetailList(Context context){
		this.context = context;
	}
	
	/**
	 * Returns an empty list when the cursor has no rows left. Columns such as NickName, TimeZone
	 * and all version-3 columns are not copied, so those fields keep whatever a new
	 * ObjDeviceDetail starts with.
	 */
	public List<ObjDeviceDetail> readSqlToList(Cursor sqlCursor) {
		
		List<ObjDeviceDetail> deviceDetailList = new ArrayList<ObjDeviceDetail>();

		// moveToNext starts from the cursor's current position, so a cursor that was already moved
		// forward yields only the rows after it.
		while (sqlCursor.moveToNext()) {
			ObjDeviceDetail tempData = new ObjDeviceDetail();

			// getColumnIndex gives -1 when the query did not select that column, so the cursor
			// must include every one of the twenty names read here.
			tempData.setIMEI(sqlCursor.getString(sqlCursor.getColumnIndex("IMEI")));
			tempData.setModel(sqlCursor.getString(sqlCursor.getColumnIndex("Model")));
			tempData.setOnLine(sqlCursor.getString(sqlCursor.getColumnIndex("OnLine")));
			tempData.setRequestTime(sqlCursor.getString(sqlCursor.getColumnIndex("RequestTime")));
			tempData.setGPSTime(sqlCursor.getString(sqlCursor.getColumnIndex("GPSTime")));
			tempData.setLat(sqlCursor.getString(sqlCursor.getColumnIndex("Lat")));
			tempData.setLng(sqlCursor.getString(sqlCursor.getColumnIndex("Lng")));
			tempData.setVoltage(sqlCursor.getString(sqlCursor.getColumnIndex("Voltage")));
			tempData.setCSQ(sqlCursor.getString(sqlCursor.getColumnIndex("CSQ")));
			tempData.setGPSStatus(sqlCursor.getString(sqlCursor.getColumnIndex("GPSStatus")));
			// Column Charge feeds setMode_Charge and GPS_Num feeds setGPS_Numm, mirroring how
			// SQLdataHelper writes them; renaming either side means changing both files.
			tempData.setMode_Charge(sqlCursor.getString(sqlCursor.getColumnIndex("Charge")));
			tempData.setMode_LowBattery(sqlCursor.getString(sqlCursor.getColumnIndex("Mode_LowBattery")));
			tempData.setGPS_Numm(sqlCursor.getString(sqlCursor.getColumnIndex("GPS_Num")));
			tempData.setGPS_Signal(sqlCursor.getString(sqlCursor.getColumnIndex("GPS_Signal")));
			tempData.setGlonass_Num(sqlCursor.getString(sqlCursor.getColumnIndex("Glonass_Num")));
			tempData.setGlonass_Signal(sqlCursor.getString(sqlCursor.getColumnIndex("Glonass_Signal")));
			tempData.setGPS_Mode(sqlCursor.getString(sqlCursor.getColumnIndex("GPS_Mode")));
			tempData.setFW_Version(sqlCursor.getString(sqlCursor.getColumnIndex("FW_Version")));
			tempData.setLAC(sqlCursor.getString(sqlCursor.getColumnIndex("LAC")));
			tempData.setCID(sqlCursor.getString(sqlCursor.getColumnIndex("CID")));
			
			deviceDetailList.add(tempData);
		}

		// The cursor is closed here even though the caller opened it, so the caller must not read
		// from it afterwards.
		sqlCursor.close();
		return deviceDetailList;
	}
}
