/*
 * Sends push-log queries and deletions to a SOAP web service, then turns the replies into parsed
 * records or user feedback. The nested Get task fills a GetPushGCMLog request in one of three
 * modes in its constructor, sends it in the background, and hands the raw reply string to an
 * AsyncResponse callback; parseJson can turn that string into PushLog items. The Del methods each
 * start their own task that sends a DelPushGCMLog request with the device id read at construction,
 * then pass the reply to checkErrorMsg, which shows a toast for known server error texts. An
 * exception in any request ends as a null reply.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.ObjPushLog;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.HttpsTransportSE;

public class PushGCMLog {
    /**
     * Sent as the APP property of every request built here.
     */
    private static final String APP_NAME = BaseApplication.APP_NAME_ON_SERVER;
	private static final String NAMESPACE = "https://soap-ns.service.example/";
	private static final String SERVICE_URL = "https://api.service.example:443/AppWebsvc.asmx";
    private static final String SOAP_ACTION_GET = "https://api.service.example:443/GetPushGCMLog";
    private static final String SOAP_ACTION_DEL = "https://api.service.example:443/DelPushGCMLog";
	private static final String METHOD_GET = "GetPushGCMLog";
	private static final String METHOD_DEL = "DelPushGCMLog";

    /**
     * Hosts for the HTTPS transport used by Get and Del_Other; the beta host is chosen when
     * StaticValues.isAppIsBeta is set. Del_All and both Del overloads post to SERVICE_URL instead
     * and do not consult that flag.
     */
    private static final String SERVICE_Domain_URL = "api.service.example";
    private static final String SERVICE_Domain_BETA_URL = "beta-api.service.example";

	// MODE values
	private static final String MODE_ALL = "ALL";
	/**
	 * The mode tells the server which extra properties come with it: IMEI adds IMEICode, Datetime
	 * adds SDateTime and EDateTime, Other adds tb_key, and ALL adds none.
	 */
	private static final String MODE_IMEI = "IMEI";
	private static final String MODE_TIME = "Datetime";
	private static final String MODE_OTHER = "Other";

	/**
	 * Fetched once in the constructor and reused by every Del request from this instance.
	 */
	private String CID;
	private Context mContext;
	/**
	 * Reassigned by each Del task before its call; all tasks started from one instance share this
	 * field.
	 */
	private SoapSerializationEnvelope envelope;
	private ObjPushLog mList;

	/**
	 * The Context is kept for checkErrorMsg, which shows its toasts on it after a Del request
	 * finishes.
	 */
	public PushGCMLog(Context context) {
		mContext = context;
		CID = new GetLocalDeviceId(mContext).start();
		mList = new ObjPushLog();
	}

	/**
	 * Called on the main thread from Get.onPostExecute; output is null when the call threw or the
	 * server returned nothing.
	 */
	public interface AsyncResponse {
		void onProcessFinished(String output);
	}

	public static class Get extends AsyncTask<String, String, String> {

		/**
		 * Must be assigned before the task finishes, because onPostExecute calls it without a null
		 * check.
		 */
		public AsyncResponse response = null;
		String result = null;
		private SoapObject mRequest;
		private SoapSerializationEnvelope mEnvelope;
		private String mCID;

		/**
		 * MODE ALL: the request carries only CID, APP and MODE, with no filter properties.
		 */
		public Get(Context context) {
			mCID = new GetLocalDeviceId(context).start();
			mRequest = new SoapObject(NAMESPACE, METHOD_GET);
			mRequest.addProperty("CID", mCID);
			mRequest.addProperty("APP", APP_NAME);
			mRequest.addProperty("MODE", MODE_ALL);
		}

		/**
		 * MODE IMEI: IMEICode is added exactly as passed in.
		 */
		public Get(Context context, String IMEI) {
			mCID = new GetLocalDeviceId(context).start();
			mRequest = new SoapObject(NAMESPACE, METHOD_GET);
			mRequest.addProperty("CID", mCID);
			mRequest.addProperty("APP", APP_NAME);
			mRequest.addProperty("MODE", MODE_IMEI);
			mRequest.addProperty("IMEICode", IMEI);
		}

		/**
		 * MODE Datetime: both bounds are added as given strings; the client does no format check
		 * of its own.
		 */
		public Get(Context context, String SDateTime, String EDateTime) {
			mCID = new GetLocalDeviceId(context).start();
			mRequest = new SoapObject(NAMESPACE, METHOD_GET);
			mRequest.addProperty("CID", mCID);
			mRequest.addProperty("APP", APP_NAME);
			mRequest.addProperty("MODE", MODE_TIME);
			mRequest.addProperty("SDateTime", SDateTime);
			mRequest.addProperty("EDateTime", EDateTime);
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// SOAP 1.1 with dotNet set, so the envelope is serialized in the form that ASMX
				// services expect.
				mEnvelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				mEnvelope.dotNet = true;
				mEnvelope.setOutputSoapObject(mRequest);

                // Both hosts use port 443, the path /AppWebsvc.asmx and a 5000 ms timeout.
                String TargetDomain = SERVICE_Domain_URL;
                if (StaticValues.isAppIsBeta)
                    TargetDomain = SERVICE_Domain_BETA_URL;

                HttpsTransportSE httpTransport = new HttpsTransportSE(TargetDomain, 443, "/AppWebsvc.asmx",5000);
				httpTransport.debug = true;
				// The SOAP action is the namespace followed directly by the method name.
				httpTransport.call(NAMESPACE + METHOD_GET, mEnvelope);

				// Debug-only logging; the transport's debug flag set above is what fills
				// requestDump.
				if(BaseApplication.DEBUG_MODE){
					if (mEnvelope.bodyIn instanceof SoapFault) {
						SoapFault fault = (SoapFault) mEnvelope.bodyIn;
						Log.i("tag", "Soap fault: " + fault);
					} else {
						SoapObject resultObj = (SoapObject) mEnvelope.bodyIn;
						Log.i("tag", "Soap object: " + resultObj);
					}
					Log.i("tag", "Soap request String: "
							+ httpTransport.requestDump);
				}

				// The reply must be a primitive: a fault makes getResponse throw and a structured
				// body fails the cast, and both land in the catch, so the task yields null.
				SoapPrimitive resultsRequestSOAP = (SoapPrimitive) mEnvelope
						.getResponse();
				if (resultsRequestSOAP != null) {
					return resultsRequestSOAP.toString();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Forwards null as well, so the callback has to handle a failed call.
			response.onProcessFinished(result);
		}
	}

	/**
	 * MODE ALL deletion, sent over SERVICE_URL with the fixed SOAP_ACTION_DEL action.
	 */
	public void Del_All() {
		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				String result = null;

				try {

					SoapObject request = new SoapObject(NAMESPACE, METHOD_DEL);
					request.addProperty("CID", CID);
					request.addProperty("APP", APP_NAME);
					request.addProperty("MODE", MODE_ALL);

					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

					HttpTransportSE httpTransport = new HttpTransportSE(
							SERVICE_URL, 5000);
					httpTransport.debug = true;
					httpTransport.call(SOAP_ACTION_DEL, envelope);

					// A fault or a non-primitive body throws here, which leaves result null.
					SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
							.getResponse();
					if (envelope.getResponse() != null) {
						result = resultsRequestSOAP.toString();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Runs on the main thread, which is where checkErrorMsg can show its toast.
				checkErrorMsg(result);
			}
		}.execute();

	}

	/**
	 * Same flow as Del_All with MODE IMEI; the IMEI argument is captured by the anonymous task.
	 */
	public void Del(String IMEI) {

		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				String result = null;

				try {

					SoapObject request = new SoapObject(NAMESPACE, METHOD_DEL);
					request.addProperty("CID", CID);
					request.addProperty("APP", APP_NAME);
					request.addProperty("MODE", MODE_IMEI);
					request.addProperty("IMEICode", IMEI);

					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

					HttpTransportSE httpTransport = new HttpTransportSE(
							SERVICE_URL, 5000);
					httpTransport.debug = true;
					httpTransport.call(SOAP_ACTION_DEL, envelope);

					SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
							.getResponse();
					if (envelope.getResponse() != null) {
						result = resultsRequestSOAP.toString();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				checkErrorMsg(result);
			}
		}.execute();

	}

	/**
	 * Same flow as Del_All with MODE Datetime and both bounds passed through unchanged.
	 */
	public void Del(String SDateTime, String EDateTime) {

		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				String result = null;

				try {

					SoapObject request = new SoapObject(NAMESPACE, METHOD_DEL);
					request.addProperty("CID", CID);
					request.addProperty("APP", APP_NAME);
					request.addProperty("MODE", MODE_TIME);
					request.addProperty("SDateTime", SDateTime);
					request.addProperty("EDateTime", EDateTime);

					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

					HttpTransportSE httpTransport = new HttpTransportSE(
							SERVICE_URL, 5000);
					httpTransport.debug = true;
					httpTransport.call(SOAP_ACTION_DEL, envelope);

					SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
							.getResponse();
					if (envelope.getResponse() != null) {
						result = resultsRequestSOAP.toString();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				checkErrorMsg(result);
			}
		}.execute();

	}

	/**
	 * Deletes a single log entry by its tb_key (MODE Other). It uses the same HTTPS host switch,
	 * debug logging and null-on-failure handling as Get.
	 */
	public void Del_Other(int tb_key) {

		new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {

				try {

					SoapObject request = new SoapObject(NAMESPACE, METHOD_DEL);
					request.addProperty("CID", CID);
					request.addProperty("APP", APP_NAME);
					request.addProperty("MODE", MODE_OTHER);
					request.addProperty("tb_key", tb_key);

					envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.setOutputSoapObject(request);

                    String TargetDomain = SERVICE_Domain_URL;
                    if (StaticValues.isAppIsBeta)
                        TargetDomain = SERVICE_Domain_BETA_URL;

					HttpsTransportSE httpTransport = new HttpsTransportSE(TargetDomain, 443, "/AppWebsvc.asmx",5000);
					httpTransport.debug = true;
					// Here the action is built from NAMESPACE, not taken from SOAP_ACTION_DEL as
					// in the other Del methods.
					httpTransport.call(NAMESPACE + METHOD_DEL, envelope);

					if(BaseApplication.DEBUG_MODE){
						if (envelope.bodyIn instanceof SoapFault) {
							SoapFault fault = (SoapFault) envelope.bodyIn;
							Log.i("tag", "Soap fault: " + fault);
						} else {
							SoapObject resultObj = (SoapObject) envelope.bodyIn;
							Log.i("tag", "Soap object: " + resultObj);
						}
						Log.i("tag", "Soap request String: "
								+ httpTransport.requestDump);
					}


					SoapPrimitive resultsRequestSOAP = (SoapPrimitive) envelope
							.getResponse();
					if (resultsRequestSOAP != null) {

						return resultsRequestSOAP.toString();
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				checkErrorMsg(result);
			}
		}.execute();

	}

	/**
	 * Maps each element of PushLogList to a PushLog using four keys. A missing key throws
	 * JSONException and stops the loop, and the items read so far are still returned. For example,
	 * with three elements where the second lacks PushType, the list holds only the first item.
	 */
	public List<ObjPushLog.PushLog> parseJson(String json) {

		List<ObjPushLog.PushLog> tmp = new ArrayList<ObjPushLog.PushLog>();

		try {

			// Input that is not JSON, or that has no PushLogList key, throws before the loop and
			// yields an empty list.
			JSONArray mArry = new JSONObject(json).getJSONArray("PushLogList");

			for (int i = 0; i < mArry.length(); i++) {

				JSONObject item_json = mArry.getJSONObject(i);

				ObjPushLog.PushLog item = new ObjPushLog.PushLog();
				item.setTb_key(item_json.getInt("tb_key"));
				item.setIMEICode(item_json.getString("IMEICode"));
				item.setPushType(item_json.getInt("PushType"));
				item.setPushUTCTime(item_json.getString("PushUTCTime"));

				tmp.add(item);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return tmp;

	}

	/**
	 * Tests case-sensitive substrings in a fixed order and shows at most one toast, since the
	 * first match wins; a reply matching none of them shows nothing. The order matters: "MODE
	 * Null" must be tested before "MODE", and the Null time text before the plain time text. For
	 * example, "SDateTime/EDateTime Null" passes the first four tests and shows "Time error".
	 */
	public void checkErrorMsg(String result) {

		// no response (e.g. network failure)
		if (result == null) {
			return;
		}

		// CID is tested first, so any reply that mentions it shows this toast whatever else the
		// reply says.
		if(result.contains("CID")) {
			Toast.makeText(mContext, "CID error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("APP")) {
			Toast.makeText(mContext, "App name error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("MODE Null")) {
			Toast.makeText(mContext, "Mode params error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("IMEI")) {
			Toast.makeText(mContext, "IMEI error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("SDateTime/EDateTime Null")) {
			Toast.makeText(mContext, "Time error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("SDateTime/EDateTime")) {
			Toast.makeText(mContext, "Time format error", Toast.LENGTH_SHORT).show();
		} else if (result.contains("MODE")) {
			Toast.makeText(mContext, "Unknown mode type", Toast.LENGTH_SHORT).show();
		} else if (result.contains("tb_key")) {
			Toast.makeText(mContext, "Unknown log number", Toast.LENGTH_SHORT).show();
		} else if (result.contains("DB")) {
			Toast.makeText(mContext, "Server database error", Toast.LENGTH_SHORT).show();
		}
	}
}
