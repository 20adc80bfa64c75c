/*
 * Converts a speed given as text from km/h to mph, returning 0 when the text cannot be parsed as a
 * number.
 */
package com.jalravia.common;

public class UnitCommon {

	public static double convertKphToMph(String kph) {
		double mph = 0;
		try{
			mph = Double.parseDouble(kph) * 0.621371192d;
		}catch(NumberFormatException e){
			e.printStackTrace();
			return 0;
		}
		return mph;
	}
	
}
