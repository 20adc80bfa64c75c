package com.jalravia.sqlite;

import android.database.Cursor;

/***
 * [ Class ] SQLdatabase's Universal public method
 * [ Method ]
 * findOneImeiWhatLimitData_IsCursorIncludeLBS() : read the latest history data of one imei, LBS records only when asked
 */

public class SqlMethodCommon {

	public static Cursor findOneImeiWhatLimitData_IsCursorIncludeLBS(String imei, String limit,boolean isCursorIncludeLBS) {

		// With false, only GPS rows (GPSStatus 'A') come back; LBS records are left out.
		return SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(imei, limit,
				isCursorIncludeLBS);
	}
}
