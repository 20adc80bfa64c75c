package com.jalravia.common;

import java.util.TimeZone;

public class SystemCommon {

	public static boolean map_need_refresh = true;

	/**
	 * The device's current UTC offset in whole hours.
	 */
	public static int getSystemTimeZoom() {
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}
}
