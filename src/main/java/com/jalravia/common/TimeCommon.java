/*
 * Time helpers for the compact fourteen-digit timestamp format and for display strings. One
 * formats a Joda DateTime after shifting it by a whole number of hours; the other two reparse a
 * compact timestamp with SimpleDateFormat, moving it between the device's default zone and UTC.
 * All conversions return their input unchanged if it does not parse.
 */
package com.jalravia.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class TimeCommon {
	/**
	 * Fourteen digits with no separators: year, month, day, hour, minute, second.
	 */
	private static final String DATE_FORMAT = "yyyyMMddHHmmss"; 
	private static final String DATE_FORMAT_2 = "yyyy/MM/dd HH:mm:ss"; 
	/**
	 * Returns whatever SystemCommon reports; JodaTimeFormatDisplayTime takes a value of this kind
	 * as hours.
	 */
	public static int getSystemTimeZoom() {
		return SystemCommon.getSystemTimeZoom();
	}

	/**
	 * Adds TimeZoom hours to the DateTime, then zero-pads each field in the DateTime's own zone,
	 * so month 3 becomes "03"; null yields an empty string.
	 */
	public static String JodaTimeFormatDisplayTime(DateTime dataTime, int TimeZoom) {
		if (dataTime == null) {
			return "";
		} else {
			dataTime = dataTime.plusHours(TimeZoom);
			String year = String.valueOf(dataTime.getYear());
			String motch = "";
			if (dataTime.getMonthOfYear() < 10) {
				motch = "0" + String.valueOf(dataTime.getMonthOfYear());
			} else {
				motch = String.valueOf(dataTime.getMonthOfYear());
			}
			String day = "";
			if (dataTime.getDayOfMonth() < 10) {
				day = "0" + String.valueOf(dataTime.getDayOfMonth());
			} else {
				day = String.valueOf(dataTime.getDayOfMonth());
			}
			String Hour = "";
			if (dataTime.getHourOfDay() < 10) {
				Hour = "0" + String.valueOf(dataTime.getHourOfDay());
			} else {
				Hour = String.valueOf(dataTime.getHourOfDay());
			}
			String minute = "";
			if (dataTime.getMinuteOfHour() < 10) {
				minute = "0" + String.valueOf(dataTime.getMinuteOfHour());
			} else {
				minute = String.valueOf(dataTime.getMinuteOfHour());
			}
			String second = "";
			if (dataTime.getSecondOfMinute() < 10) {
				second = "0" + String.valueOf(dataTime.getSecondOfMinute());
			} else {
				second = String.valueOf(dataTime.getSecondOfMinute());
			}
			return year + "/" + motch + "/" + day + " " + Hour + ":" + minute + ":" + second;
		}
	}
	
	/**
	 * 
	 * @param date_UtcZero
	 * @return this function will get utc zero timezone; text that does not parse is returned as it is
	 */
	public static String convertToUtcZeroTimezone(String date_UtcZero) {
		// Parsed in the device's default zone, then formatted in UTC, so the same instant is
		// rewritten as UTC wall-clock digits.
		SimpleDateFormat sdf=new SimpleDateFormat(DATE_FORMAT);  
		Date date = null;
		try {
			// DateFormat.parse(String) may stop before the end of the text, so trailing characters
			// do not cause a failure.
			date = sdf.parse(date_UtcZero);
		} catch (ParseException e) {
			e.printStackTrace();
			return date_UtcZero;
		}  
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		return simpleDateFormat.format(date);
	}
	
	/**
	 * 
	 * @param date_UtcZero
	 * @return this function will transform utc zero timezone to local timezone; text that does not
	 *         parse is returned as it is
	 */
	public static String convertUtcZeroToLocalTimezone(String date_UtcZero) {
		// The reverse direction: the input is read as UTC, then formatted in the device's current
		// default zone with the slash-separated pattern.
		SimpleDateFormat formatterStart = new SimpleDateFormat(DATE_FORMAT);  
		formatterStart.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
		Date date = null;
		try {
			date = formatterStart.parse(date_UtcZero);
		} catch (ParseException e) {
			e.printStackTrace();
			return date_UtcZero;
		}  
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT_2);
		simpleDateFormat.setTimeZone(TimeZone.getDefault());
		return simpleDateFormat.format(date);
	}
	
}
