package com.jalravia.sqlite;

import android.database.Cursor;

/***
 * [ Class ] SQLdatabase's Universal public method
 * [ Method ]
 * findOneImeiWhatLimitData_IsCursorIncludeLBS() : read the latest history data of one imei, LBS records always included
 */

public class SqlMethodCommon {

	public static Cursor findOneImeiWhatLimitData_IsCursorIncludeLBS(String imei, String limit,boolean isCursorIncludeLBS) {

		// Passes true, so rows come back whatever their GPSStatus, LBS records included.
		Cursor tempCursor = SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(imei, limit,
				true);

		return tempCursor;
	}
}
