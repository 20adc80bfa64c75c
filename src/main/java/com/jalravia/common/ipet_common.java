/*
 * Turns raw tracker readings held as strings into display values: battery voltage into percentage
 * text or a battery drawable, GSM signal value into status text or a signal drawable,
 * per-satellite GPS/GLONASS values into a reception status, heading degrees into one of sixteen
 * compass drawables, and day/month/year timestamps into year-Mon-day form. The methods share no
 * state. Most check their input with JavaCommon.isNumber and, when it fails, return "ERROR", a
 * transparent resource or a default drawable. Text comes from Android resources through the passed
 * Context, and two static helpers build partly transparent fill colors.
 */
package com.jalravia.common;

import android.content.Context;
import android.graphics.Color;

import com.jalravia.icare.R;

public class ipet_common {
	
	/**
	 * 電壓換算為電量百分比
	 */
	public String power_level(Context context, String ex){
		// Thresholds are tested from the top down, so the first bound the voltage passes wins;
		// e.g. 4.075 passes x > 4.07 and gives "99%", while exactly 4.0 fails x > 4.0 and lands on
		// "90%". Anything at or below 3.61 gives the localized low-power string.
		if(JavaCommon.isNumber(ex)){
			float x = Float.valueOf(ex);
			if		(x >= 4.08)	ex = "100%";
			else if (x > 4.07)		ex = "99%";
			else if (x > 4.06)		ex = "98%";
			else if (x > 4.05)		ex = "97%";
			else if (x > 4.04)		ex = "96%";
			else if (x > 4.03)		ex = "95%";
			else if (x > 4.02)		ex = "94%";
			else if (x > 4.01)		ex = "93%";
			else if (x > 4.0)		ex = "92%";
			else if (x > 3.99)		ex = "90%";
			else if (x > 3.98)		ex = "89%";
			else if (x > 3.97)		ex = "88%";
			else if (x > 3.96)		ex = "86%";
			else if (x > 3.95)		ex = "85%";
			else if (x > 3.94)		ex = "83%";
			else if (x > 3.93)		ex = "81%";
			else if (x > 3.92)		ex = "80%";
			else if (x > 3.91)		ex = "78%";
			else if (x > 3.9)		ex = "76%";
			else if (x > 3.89)		ex = "73%";
			else if (x > 3.88)		ex = "72%";
			else if (x > 3.87)		ex = "70%";
			else if (x > 3.86)		ex = "69%";
			else if (x > 3.85)		ex = "67%";
			else if (x > 3.84)		ex = "65%";
			else if (x > 3.83)		ex = "63%";
			else if (x > 3.82)		ex = "62%";
			else if (x > 3.81)		ex = "61%";
			else if (x > 3.8)		ex = "59%";
			else if (x > 3.79)		ex = "58%";
			else if (x > 3.78)		ex = "57%";
			else if (x > 3.77)		ex = "55%";
			else if (x > 3.76)		ex = "52%";
			else if (x > 3.75)		ex = "49%";
			else if (x > 3.74)		ex = "47%";
			else if (x > 3.73)		ex = "44%";
			else if (x > 3.72)		ex = "42%";
			else if (x > 3.71)		ex = "37%";
			else if (x > 3.7)		ex = "32%";
			else if (x > 3.69)		ex = "30%";
			else if (x > 3.68)		ex = "24%";
			else if (x > 3.67)		ex = "19%";
			else if (x > 3.66)		ex = "16%";
			else if (x > 3.65)		ex = "12%";
			else if (x > 3.64)		ex = "8%";
			else if (x > 3.63)		ex = "6%";
			else if (x > 3.62)		ex = "3%";
			else if (x > 3.61)		ex = "2%";
			else	ex = context.getString(R.string.pnrp_content_lowpower);
		}else{
			// Non-numeric input becomes the literal "ERROR", not a resource string.
			ex = "ERROR";
		}
		return ex;
	}

	/**
	 * 依電壓與充電狀態回傳選單電池圖示
	 */
	public int menu_power_level_img(String ex, String status){
		// The charging flag is tested before the voltage, so status "1" shows the charge icon even
		// when ex is not numeric; status must not be null because equals is called on it.
		boolean isNumber = JavaCommon.isNumber(ex);
		int img_id = 0;
		//判斷是否為充電中,給予另外一種提示圖示
		if(status.equals("1"))
			img_id = R.drawable.menu_icon_charge;
		else if(isNumber){
			float voltage = Float.valueOf(ex);
			// Bands: 3.98 and up is level 5, from 3.86 is 4, from 3.76 is 3, from 3.6 is 2, from
			// 3.5 is 1, lower is 0; e.g. 3.80 gives menu_icon_power3. These bounds match
			// power_level_img.
			if(voltage >= 3.98)
				img_id = R.drawable.menu_icon_power5;
			else if(voltage >= 3.86)
				img_id = R.drawable.menu_icon_power4;
			else if(voltage >= 3.76)
				img_id = R.drawable.menu_icon_power3;
			else if(voltage >= 3.6)
				img_id = R.drawable.menu_icon_power2;
			else if(voltage >= 3.5)
				img_id = R.drawable.menu_icon_power1;
			else
				img_id = R.drawable.menu_icon_power0;
		}else{
			// Not charging and not numeric shows nothing rather than an empty battery.
			img_id = android.R.color.transparent;
		}
		return img_id;
	}
	
	/**
	 * 是否顯示低電量警告
	 */
	public boolean isNeedShowToShowLowPower(Context context, String ex){
		// Defaults to warning, so non-numeric input also warns; only a numeric voltage above 3.75
		// suppresses it, and 3.75 itself still warns.
		boolean status = true;
		if(JavaCommon.isNumber(ex)){
			float x = Float.valueOf(ex);
			if(x>3.75f)
				status = false;
		}
		return status;
	}
	
	public String gsm_power_level(Context context, String ex){
		if(JavaCommon.isNumber(ex)){
			int x = Integer.parseInt(ex);
			// Bands by integer value: 20 and up excellent, 15 to 19 good, 10 to 14 normal, 1 to 9
			// weak, zero or negative no GSM; e.g. 12 gives normal.
			if(x > 19)		ex = context.getResources().getString(R.string.gpshp_gsmstatus_excellent);
			else if(x > 14)	ex = context.getResources().getString(R.string.gpshp_gsmstatus_good);
			else if(x > 9)	ex = context.getResources().getString(R.string.gpshp_gsmstatus_normal);
			else if(x > 0)	ex = context.getResources().getString(R.string.gpshp_gsmstatus_weak);
			else			ex = context.getResources().getString(R.string.gpshp_gsmstatus_nogsm);
		}else{
			ex = "ERROR";
		}
		return ex;
	}
	
	/**
	 * 用於設定GPS/GLONASS衛星圖示
	 */
	public String gps_power_level(Context context, String status_2, String status_3){
		String converted;
		// Both inputs are '|'-separated per-satellite values; split takes a regex, so the pipe is
		// escaped.
		String[] tempSplitSatellites_G = status_2.split("\\|");
		String[] tempSplitSatellites_R = status_3.split("\\|");
		int[] mGpsSatellite = new int[tempSplitSatellites_G.length];
		int[] mGlonassSatellite = new int[tempSplitSatellites_R.length];
		int mGpsSatellite_Amount = 0;
		// Parsing stops at the first non-numeric token and later slots stay 0, so they add nothing
		// to the total or the strong count. The GLONASS loop below adds into the same total.
		for(int i = 0; i < tempSplitSatellites_G.length; i++){
			if(JavaCommon.isNumber(tempSplitSatellites_G[i])){
				mGpsSatellite[i] = Integer.parseInt(tempSplitSatellites_G[i]);
				mGpsSatellite_Amount += mGpsSatellite[i];
			}else{
				break;
			}
		}
		for(int i = 0; i < tempSplitSatellites_R.length; i++){
			if(JavaCommon.isNumber(tempSplitSatellites_R[i])){
				mGlonassSatellite[i] = Integer.parseInt(tempSplitSatellites_R[i]);
				mGpsSatellite_Amount += mGlonassSatellite[i];
			}else{
				break;
			}
		}
		/*
		 * 信号强度大于等于30的卫星数：5颗以上为极好，4颗为强壮，3颗为普通
		 * 其余情况：总和大于0为弱，等于0为搜索中
		 */
		int mGSV_Best = 30, mGSV_Strong = 30;
		
		// Strong satellites are counted over both systems at the same threshold of 30: five or
		// more is excellent, exactly four good, exactly three normal; with fewer, a total of zero
		// means searching and anything else weak. E.g. "35|40|12" with "31|32" gives 2 + 2 = 4, so
		// good; "10|5" with "0" gives weak.
		if((checkMaxNumberInclude(mGpsSatellite, mGSV_Best) + checkMaxNumberInclude(mGlonassSatellite, mGSV_Best)) >= 5)		converted = context.getString(R.string.gpshp_gpsstatus_excellent);
		else if((checkMaxNumberInclude(mGpsSatellite, mGSV_Strong) + checkMaxNumberInclude(mGlonassSatellite, mGSV_Strong)) == 4)		converted = context.getString(R.string.gpshp_gpsstatus_good);
		else if((checkMaxNumberInclude(mGpsSatellite, mGSV_Strong) + checkMaxNumberInclude(mGlonassSatellite, mGSV_Strong)) == 3)		converted = context.getString(R.string.gpshp_gpsstatus_normal);
		else if((mGpsSatellite_Amount == 0))	converted = context.getString(R.string.gpshp_gpsstatus_searching);
		else														converted = context.getString(R.string.gpshp_gpsstatus_weak);
		
		return converted;
	}
	
	/**
	 * 計算陣列中大於等於某一個數字的個數
	 */
	private int checkMaxNumberInclude(int[] values, int threshold){
		// Counts entries >= threshold. An empty array gives 0.
		int k = 0;
		for(int i = 0; i < values.length; i++){
			if(values[i] >= threshold)
				k++;
		}
		return k;
	}
	
	/**
	 * dd/mm/yyyy hh:mm:ss 先前格式
	 * yyyy-mon-dd hh:mm:ss 修改後
	 */
	public static String convertDisplayTime(String value){
		// The input comes back unchanged unless it splits on a space into exactly a date part and
		// a time part and the date has three '/'-separated fields.
		if(JavaCommon.isNull(value) || value.split(" ").length != 2)	return value;

		String[] sdd = value.split(" ")[0].split("/");
		String sth = value.split(" ")[1];
		if(sdd.length != 3)	return value;

		// Fields are reordered from day/month/year to year-Mon-day and the time is appended as is;
		// e.g. "dd/03/yyyy hh:mm:ss" becomes "yyyy-Mar-dd hh:mm:ss".
		String newdate = sdd[2] + "-" + monthIntToEnglish(sdd[1]) + "-" + sdd[0] + " " + sth;

		return newdate;
	}
	
	public static String monthIntToEnglish(String ex){
		// Accepts one- or two-digit months 1 to 12; any other string, such as "00" or "13", is
		// returned unchanged and so appears as is in convertDisplayTime's result.
		if(ex.equals("01") || ex.equals("1"))		ex = "Jan";
		else if(ex.equals("02") || ex.equals("2"))	ex = "Feb";
		else if(ex.equals("03") || ex.equals("3"))	ex = "Mar";
		else if(ex.equals("04") || ex.equals("4"))	ex = "Apr";
		else if(ex.equals("05") || ex.equals("5"))	ex = "May";
		else if(ex.equals("06") || ex.equals("6"))	ex = "Jun";
		else if(ex.equals("07") || ex.equals("7"))	ex = "Jul";
		else if(ex.equals("08") || ex.equals("8"))	ex = "Aug";
		else if(ex.equals("09") || ex.equals("9"))	ex = "Sep";
		else if(ex.equals("10"))					ex = "Oct";
		else if(ex.equals("11"))					ex = "Nov";
		else if(ex.equals("12"))					ex = "Dec";
		return ex;
	}

	public static int geofenceColor(){
		float[] hsv = new float[3];
		// RGBToHSV fills hsv with hue, saturation and value for the given RGB, and HSVToColor
		// rebuilds the color with alpha 125 out of 255, so it is partly transparent.
		Color.RGBToHSV(195,208,225,hsv);
		return Color.HSVToColor(125,hsv);
	}
	public static int lbsColor(){
		float[] hsv = new float[3];
		// Same conversion as geofenceColor; equal channels give zero saturation, so the result is
		// a gray.
		Color.RGBToHSV(207,207,207,hsv);
		return Color.HSVToColor(125,hsv);
	}
	
	public int gsm_power_level_imgResource(String ex){
		int img_id = 0;
		if(JavaCommon.isNumber(ex)){
			// Same bands as gsm_power_level written as >= bounds: 20 and up, 15 to 19, 10 to 14, 1
			// to 9, then 0 or below; e.g. 15 gives ts_icon_signal3.
			int x = Integer.parseInt(ex);
			if(x >= 20)img_id = R.drawable.ts_icon_signal4;
			else if(x >= 15)img_id = R.drawable.ts_icon_signal3;
			else if(x >= 10)img_id = R.drawable.ts_icon_signal2;
			else if(x > 0)img_id = R.drawable.ts_icon_signal1;
			else img_id = R.drawable.ts_icon_signal0;
		}else{
			img_id = android.R.color.transparent;
		}
		return img_id;
	}
	
	//用於更改電池圖片
	public int power_level_img(String ex){
		if(JavaCommon.isNumber(ex)){
			float x = Float.valueOf(ex);
			// Voltage is first mapped to a label and the label then to a drawable; the bands match
			// menu_power_level_img, e.g. 3.6 gives "40%" and so ts_icon_power2.
			if(x >= 3.98)	ex = "100%";
			else if(x >= 3.86)	ex = "80%";
			else if(x >= 3.76)	ex = "60%";
			else if(x >= 3.6)	ex = "40%";
			else if(x >= 3.5)	ex = "20%"; 
			else 	ex = "0%";
		}else{
			ex = "ERROR";
		}

		// Only "ERROR" from non-numeric input gives a transparent resource; "0%" reaches the final
		// else and shows the empty battery.
		if(ex.equals("ERROR")){
			return android.R.color.transparent;
		}else if(ex.equals("100%")){
			return R.drawable.ts_icon_power5;
		}else if(ex.equals("80%")){
			return R.drawable.ts_icon_power4;
		}else if(ex.equals("60%")){
			return R.drawable.ts_icon_power3;
		}else if(ex.equals("40%")){
			return R.drawable.ts_icon_power2;
		}else if(ex.equals("20%")){
			return R.drawable.ts_icon_power1;
		}else{
			return R.drawable.ts_icon_power0;
		}
	}
	
	public int compass_direction_img(String ex){
		if(JavaCommon.isNumber(ex)){
			// The sign is dropped and the angle reduced modulo 360, so -370 becomes 10 and shows
			// his_compass_direct_1, while 45 falls in 34 < x < 57 and shows his_compass_direct_3.
			double x = Math.abs(Double.parseDouble(ex));
			x = x%360;
			// Sixteen bands of about 22.5 degrees each, with direct_1 covering both sides of
			// north; angles above 359 and below 360 match no band and reach the final return,
			// which also serves non-numeric input, so both give direct_1.
			if(359 >= x && x > 349){
				return R.drawable.his_compass_direct_1;
			}else if(12 > x && x >= 0){
				return R.drawable.his_compass_direct_1;
			}else if(35 > x && x > 11){
				return R.drawable.his_compass_direct_2;
			}else if(57 > x && x > 34){
				return R.drawable.his_compass_direct_3;
			}else if(80 > x && x > 56){
				return R.drawable.his_compass_direct_4;
			}else if(102 > x && x > 79){
				return R.drawable.his_compass_direct_5;
			}else if(125 > x && x > 101){
				return R.drawable.his_compass_direct_6;
			}else if(147 > x && x > 124){
				return R.drawable.his_compass_direct_7;
			}else if(170 > x && x > 146){
				return R.drawable.his_compass_direct_8;
			}else if(192 > x && x > 169){
				return R.drawable.his_compass_direct_9;
			}else if(215 > x && x > 191){
				return R.drawable.his_compass_direct_10;
			}else if(237 > x && x > 214){
				return R.drawable.his_compass_direct_11;
			}else if(260 > x && x > 236){
				return R.drawable.his_compass_direct_12;
			}else if(282 > x && x > 259){
				return R.drawable.his_compass_direct_13;
			}else if(305 > x && x > 281){
				return R.drawable.his_compass_direct_14;
			}else if(327 > x && x > 304){
				return R.drawable.his_compass_direct_15;
			}else if(350 > x && x > 326){
				return R.drawable.his_compass_direct_16;
			}
		}
		return R.drawable.his_compass_direct_1;
	}
	
}
