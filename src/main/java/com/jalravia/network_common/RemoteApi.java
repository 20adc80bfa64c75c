/*
 * Builds GET URLs for tracker history and PayPal renewal endpoints by plain string concatenation;
 * nothing is sent from here. Values are inserted as given, without URL encoding, so callers must
 * pass text that is already URL-safe.
 */
package com.jalravia.network_common;

import java.util.Locale;

public class RemoteApi {

	/**
	 * For example, IMEI "A1", Date "D", ST "S" and ET "E" produce the query
	 * ?IMEI=A1&DATE=D&ST=S&ET=E.
	 */
	public static String getHistoryData(String IMEI, String Date, String ST, String ET) {
		String query = "?IMEI=" + IMEI;
		query += "&DATE=" + Date;
		query += "&ST=" + ST;
		query += "&ET=" + ET;

		return "https://api.service.example:443/GetTrackerHistoryInfo.aspx" + query;
	}

	public static String getHistoryData(String IMEI, String STIME, String ETIME,
										int PAGE, String LBSINFO) {
		String query = "?IMEI=" + IMEI;

		query += "&STIME=" + STIME;
		query += "&ETIME=" + ETIME;
		// PAGE is written as a decimal number, so 2 becomes PAGE=2.
		query += "&PAGE=" + PAGE;
		query += "&LBSINFO=" + LBSINFO;

		return "https://api.service.example:443/GetTrackerUTCHistoryInfo.aspx" + query;
	}

	public static String getRenewInfo_Url(String IMEI) {

		// The device's current language code, lowercased, such as "en".
		String mLanguage = Locale.getDefault().getLanguage().toLowerCase();

		String query = "?IMEICODE=" + IMEI;
		query += "&LANGUAGE=" + mLanguage;

		return "https://payment.service.example/api/paypal/GetRenewInfo" + query;
	}

	public static String getPaypalPayment_Url(String IMEI, String RenewType, String Email) {

		String query = "?IMEICODE=" + IMEI;
		query += "&Email=" + Email;
		query += "&RenewType=" + RenewType;

		return "https://payment.service.example/api/paypal/GetURLToPayPal" + query;
	}

	public static String getPaypalPaymentCancel_Url(String IMEI, String PaymentID) {

		String query = "?IMEICODE=" + IMEI;
		query += "&PaymentID=" + PaymentID;

		return "https://payment.service.example/api/paypal/paymentcancelled" + query;
	}

}
