/*
 * Application-wide constants grouped in nested static classes: broadcast action names and extra
 * keys, request codes for activity results, three numeric find-mode values, preference file names
 * with their keys, server URLs and payment paths, user-facing menu labels and exception tag
 * strings. It also holds one mutable flag, isAppIsBeta, which SetAppIsdebug turns on when the app
 * is debuggable or its label contains the alpha app name. Callers must invoke SetAppIsdebug with
 * an activity before reading the flag, or it stays false.
 */
package com.jalravia.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.R;

public class StaticValues {

	/**
	 * Broadcast senders and receivers must use these exact strings; a mismatch silently delivers
	 * nothing.
	 */
	public static class BroacastGcmReceived {
		public static final String action = "RefreshNotificationList";
	}

	public static class BroacastChangeIcon {
		public static final String action = "refrashIcon";

		public static final String responeText = "refrashUpdateTextViewSecend";
	}

	public static class BroacastLoadDataFinish {
		public static final String action = "BroacastLoadDataFinish";
		public static final String isSuccess = "isSuccess";
	}

	/**
	 * Request codes are kept distinct so onActivityResult can tell which request a result belongs
	 * to.
	 */
	public static class OnActivityResult {
		public static final int changeIconUseGallery = 100;
		public static final int changeIconCamera = 101;
		public static final int MainActivityRefrashPage = 102;
	}

	public static class BroacastLogChoiceDateFinish {
		public static final String action = "BroacastLogChoiceDateFinish";
		public static final String startDateTime = "startDateTime";
		public static final String endDateTime = "endDateTime";
	}

	public static class Find_Mode {
		public static final int emergency = 30;
		public static final int general = 300;
		/**
		 * 3600 * 2 evaluates to 7200.
		 */
		public static final int savePower = 3600 * 2;
	}

	/**
	 * Each nested group pairs a tableName with the key strings stored under it; renaming any
	 * string orphans values already saved under the old one.
	 */
	public static class SharedPreferencesValues {
		public static class RegisterRegIdValuse {
			public static final String tableName = "RegisterRegId";
			public static final String PROPERTY_REG_ID = "registration_id";
			public static final String isSuccessUpdateTrackerSql = "isSuccessUpdateTrackerSql";
			public static final String NEED_RESEND_ALL_DEVICE_REG_ID = "resendAllDeviceRegId";
		}

		public static class AppSetting {
			public static final String tableName = "AppSetting";
			public static final String isUnitMetric = "isMetric";
			public static final String isRing = "isRing";
			public static final String isVibrate = "isVibrate";
			public static final String isContinusAlarm = "isContinusAlarm";
			public static final String isWarn = "isWarn";
			public static final String isShowLBS = "isShowLBS";
			public static final String isShowNumberMarker = "isShowNumberMarker";
			public static final String mapLayersType = "mapLayersType";
			public static final String isShowPolyline = "isShowPolyline";
			public static final String isShowLastRecord = "isShowLastRecord";
			public static final String screenLockPassword = "screenLockPassword";
		}
		
		public static class LastMapLatLng {
			public static final String tableName = "LastMapLatLng";
			public static final String lat = "lat";
			public static final String lng = "lng";
		}
		public static class DesktopWidget {

			public static final String tableName = "DesktopWidget";

		}

	}

	public static class ManageRegIdOnTracker {
		
		/**
		 * UrlRootDomain is a compile-time constant, so this concatenation is folded at compile
		 * time despite being declared later in the outer class.
		 */
		public final static String rootURL = UrlRootDomain + "/gcm_getway.aspx";
		public final static String updateRegId = rootURL + "?MODE=update";
	}

	/**
	 * Computed when StaticValues is first initialized, so that first use requires BaseApplication
	 * to be able to return its directory; compile-time string constants are inlined and do not
	 * trigger it.
	 */
	public static final String appDir = BaseApplication.getDir();
	public static final String UrlRootDomain = "https://api.service.example:443";
	// payment system
	public static final String UrlPaymentRootDomain = "https://payments.service.example";
	/**
	 * Relative paths with no host; callers join them to a domain.
	 */
	public static final String UrlPaymentSecondGetway = "/api/paypal/GetRenewInfo";
	public static final String UrlPaymentSecondGetway2 = "/api/paypal/GetURLToPayPal";
	public static final String UrlPaymentSecondGetway3 = "/api/paypal/paymentcancelled";
	public static final String UrlClientDomain = "https://api.service.example:443";
	/**
	 * Only ever set to true in the shown code; nothing resets it within a run.
	 */
	public static boolean isAppIsBeta = false;

	/**
	 * 
	 * 
	 * APP menu name when using on user clicking 
	 *
	 */ 
	public static class ContentViewName {
		//MainButton
		public static final String ADD_NEW_TRACKER = "Add New Tracker";
		public static final String CURRENT_LOCATION = "Current Location";
		public static final String TRACKER_SETTINGS = "Tracker Settings";
		public static final String LOCATION_HISTORY = "Location History";
		public static final String GEOFENCE = "Geofence";
		public static final String SUPPORT = "Support";
		public static final String PRIVACYPOLICY = "Privacy Policy";
		//CurrentLocation
		public static final String MAP_DISPLAY_MODE = "Map Display Mode";
		public static final String LBS_ASSIST = "LBS ASSIST";
		//LocationHistory
		public static final String HISTORY_DISPLAY_MODE = "History Display Mode";
		public static final String APP_START = "App Start";
		
		public static final String NOTIFICATION_SETTING = "Notification Setting";
		public static final String GEOFENCE_SETTING = "Geofence Setting";
		public static final String APP_SETTINGS = "App Settings";
		public static final String UNIT_SELECTION = "Unit Selection";
		public static final String MESSAGE_RECORD = "Message Record";
		public static final String DELETE_MESSAGES = "Delete Messages";
		public static final String SCAN_BY_BARCODE = "Scan By Barcode";
		public static final String REQUEST_GEO_ADDRESS = "Reverse Geocoding To Address";
		public static final String PRIVACY_PROTECTION = "Privacy Protection";
		
		
		
	}

	/**
	 * Beta is assumed when the build is debuggable or the installed app label contains the string
	 * resource app_name_alpha.
	 */
	static public void SetAppIsdebug(Activity appBaseActivity) {

		if (StaticValues.isApkInDebug(appBaseActivity) || StaticValues.getApplicationName(appBaseActivity).contains(appBaseActivity.getString(R.string.app_name_alpha))) {
			isAppIsBeta = true;
		}

	}

	private static boolean isApkInDebug(Context context) {
		boolean debug = false;
		try {
			// FLAG_DEBUGGABLE is set for builds marked debuggable in the manifest; any exception
			// leaves the result false.
			if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
				debug = true;
			}
		} catch (Exception e) {
		}
		return debug;
	}

	private static String getApplicationName(Context context) {
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			applicationInfo = null;
		}

		// The label is a CharSequence, cast here to String before the substring test in
		// SetAppIsdebug.
		return (String) packageManager.getApplicationLabel(applicationInfo);
	}

	/**
	 * Fixed tag strings to label logged exceptions by the stage that failed.
	 */
	public static class ExceptionTag {
		public static final String SOAP_FAULT_EXCEPTION = "Soap Fault Exception";

		public static final String ILLEGAL_ARGUMENT_EXCEPTION = "Illegal Argument Exception";

		public static final String INPUT_STRING_EXCEPTION = "InputStream Exception";

		public static final String INPUT_STRING_IO_EXCEPTION = "InputString IO Exception";

		public static final String SOCKET_EXCEPTION = "Socket Exception";

		public static final String HTTP_RESPONSE_EXCEPTION = "Http Response Exception";
		
		public static final String PARSE_XML_EXCEPTION = "ParseXML Exception";
		
		public static final String PARSE_XML_IO_EXCEPTION = "ParseXML IO Exception";
		
		public static final String XML_PULL_PARSER_EXCEPTION = "XML Pull Parser Exception";

		public static final String GET_ANNOUNCEMENT_EXCEPTION = "Get Announcement Exception";

		public static final String GET_ANNOUNCEMENT_IO_EXCEPTION = "Get Announcement IO Exception";

		public static final String GET_ANNOUNCEMENT_XML_PULL_PARSER_EXCEPTION = "Get Announcement XML Pull Parser Exception";
	}
}
