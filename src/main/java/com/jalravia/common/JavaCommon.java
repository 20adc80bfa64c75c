package com.jalravia.common;

public class JavaCommon {

	/**
	 * null or empty
	 */
	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Signed integer or decimal, e.g. "12", "-3.75".
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("[-+]?\\d+(\\.\\d+)?");
	}
}
