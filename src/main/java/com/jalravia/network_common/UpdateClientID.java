/*
 * Registers the device with a SOAP web service by sending its push token together with client IDs.
 * The constructor does the blocking setup on the calling thread: it reads the stored push token,
 * takes a new CID from the local device and builds the whole request. doInBackground then only
 * serializes and posts that prepared request. The token, old CID and new CID sit in static fields,
 * so each new instance overwrites the values left by the previous one. The task's result is the
 * service's primitive reply as text, or null.
 */
package com.jalravia.network_common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.RegisterRegId2;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

/**
 * 푸시 토큰과 CID 를 서버에 등록하는 태스크
 */
public class UpdateClientID extends AsyncTask<String, String, String> {
	private static final String MODE = "oldcid";
	private String pushtoken;

	private static String newCID = "";
	private static String oldCID =  "";
	private static String pushToken =  "";
	private static final String SERVICE_Domain_URL = "api.service.example";
	private static final String SERVICE_Domain_BETA_URL = "beta-api.service.example";
	private static final String NAMESPACE = "https://ns.service.example/";
	private static final String METHOD_GET = "UpdateClientID";

	private static final String SERVER_API_VISION = "100";

	private static String AppName =  "";

	private SoapSerializationEnvelope mEnvelope;
	private SoapObject mRequest;
	private Context mContext;
	private String TAG = "UpdateClientID";


	/**
	 * 서버에 GCM 아이디 생성 및 CID 를 동시에 발급하는 소스
	 * @param isTokenMode -- token값이 중복되지 않는만큼 token 모드로 조절 또는 cid모드로조절할시에 true 또는 false 조절
	 * @param cid -- 기존에 생성된 cid가 있다면 올려야 하고, 새롭게 만든다면 빈값으로 넘어가야 한다.
	 */
	public UpdateClientID(Activity context, Boolean isTokenMode , String cid) {
		mContext = context;

		RegisterRegId2 regId2 = new RegisterRegId2();
		regId2.start(context);
		// The token is read from the preferences RegisterRegId2 keeps under registration_id, and
		// an empty string is sent when none is stored.
		pushToken = regId2.getGCMPreferences().getString(
				"registration_id", "");
		oldCID = cid;

		mRequest = new SoapObject(NAMESPACE, METHOD_GET);
		mRequest.addProperty("APP_PUSH_TOKEN", pushToken);

		// Token mode sends an empty OLD_CID with MODE token, so the passed cid is ignored;
		// otherwise the given cid goes out with MODE oldcid.
		if (isTokenMode == true){
			mRequest.addProperty("OLD_CID", "");
			mRequest.addProperty("MODE", "token");
		}
		else
		{
			mRequest.addProperty("OLD_CID", oldCID);
			mRequest.addProperty("MODE", MODE);
		}

		newCID = new GetLocalDeviceId(context).start();

		mRequest.addProperty("SERVER_API_VISION ", SERVER_API_VISION);
		mRequest.addProperty("NEW_CID", newCID);

		mRequest.addProperty("APP_NAME", BaseApplication.APP_NAME_ON_SERVER);
	}

	String result=null;
	/**
	 * 실질적으로 작동하는 쓰레드
	 */
	@Override
	protected String doInBackground(String... params) {
			try {

			// SOAP 1.1 with dotNet set, which ksoap2 uses to format the body the way ASP.NET web
			// services expect.
			mEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			mEnvelope.dotNet = true;
			mEnvelope.setOutputSoapObject(mRequest);

			String serverUrl="";
			if (StaticValues.isAppIsBeta)
				serverUrl=SERVICE_Domain_BETA_URL;
			else
				serverUrl=SERVICE_Domain_URL;


				// HTTPS on port 443 to the asmx endpoint with a 5000 ms timeout; the host is the
				// beta domain when StaticValues.isAppIsBeta is set.
				HttpsTransportSE transport = new HttpsTransportSE(serverUrl,443, "/AppWebsvc.asmx",5000);
			transport.debug = true;

			// The SOAP action is the namespace followed by the method name.
			transport.call((NAMESPACE + METHOD_GET), mEnvelope);

				if(BaseApplication.DEBUG_MODE){
					if (mEnvelope.bodyIn instanceof SoapFault) {
						SoapFault fault = (SoapFault) mEnvelope.bodyIn;
						Log.i("tag", "Soap fault: " + fault);
					} else {
						SoapObject resultObj = (SoapObject) mEnvelope.bodyIn;
						Log.i("tag", "Soap object: " + resultObj);
					}
					Log.i("tag", "Soap request String: " + transport.requestDump);
				}


			/************************************* BODY *************************************/

				SoapPrimitive po =  (SoapPrimitive) mEnvelope.getResponse();

				// A reply that is a primitive is returned as text; a null reply, or any exception
				// thrown above such as a SOAP fault or a failed cast, leads to returning null.
				if (po != null) {
					return po.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		return result;
	}

	@Override
	protected void onPostExecute(String s) {
		// The result is not used here, so callers see it only through get() or a subclass that
		// overrides this method.
		super.onPostExecute(s);

	}

	/**
	 * @return apk가 debug로 설정되었는지 확인하는 메소드
	 */
	private boolean isApkInDebug(Context c) {
		try {
			ApplicationInfo appInfo = c.getApplicationInfo();
			// True when the application info marks the app debuggable; any failure reading it
			// counts as not debuggable.
			return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * @return 알파 버젼인지 확인하는 메소드
	 */
	private boolean isApkInAphla() {
		boolean isApkInAphla = false;


		return isApkInAphla;
	}
}
