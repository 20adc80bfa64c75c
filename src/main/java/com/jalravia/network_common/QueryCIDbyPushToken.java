/*
 * Asks the SOAP service, as a one-shot background task, for the CID that matches this install's
 * push token. The constructor runs RegisterRegId2, reads the stored registration id and builds the
 * request once. doInBackground then sends it to the live or beta host and returns the primitive
 * reply string, or null on any exception or empty reply. onPostExecute adds nothing to the base
 * behaviour.
 */
package com.jalravia.network_common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.RegisterRegId2;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

public class QueryCIDbyPushToken extends AsyncTask<String, String, String> {

    private String TAG = QueryCIDbyPushToken.class.getSimpleName();
    String result = null;
    private Context mContext;

    private SoapObject mRequest;
    private SoapSerializationEnvelope mEnvelope;
    private String pushtoken;

    private static final String NAMESPACE = "https://soap-ns.service.example/";

    private static final String METHOD_GET = "QueryCIDbyPushToken";

    private static final String SERVICE_Domain_URL = "api.service.example";
    private static final String SERVICE_Domain_BETA_URL = "beta-api.service.example";


    private static String APP_NAME = BaseApplication.APP_NAME_ON_SERVER;
    /**
     * Static, so each new instance overwrites it for all instances; it holds an empty string when
     * no registration id is stored.
     */
    private static String APP_PUSH_TOKEN="";	//register push token
    private static final String SERVER_API_VISION = "100";

    /**
     * The token is read from preferences right after start returns; if none is stored by then, an
     * empty token is sent.
     */
    public QueryCIDbyPushToken(Activity context) {
        mContext = context;

        RegisterRegId2 userRegID = new RegisterRegId2();
        userRegID.start(context);
        SharedPreferences prefs = userRegID.getGCMPreferences();
        APP_PUSH_TOKEN = prefs.getString("registration_id", "");

        // Built once, so the task sends the token as it was read at construction time.
        mRequest = new SoapObject(NAMESPACE, METHOD_GET);
        mRequest.addProperty("SERVER_API_VISION ", SERVER_API_VISION);
        mRequest.addProperty("APP_PUSH_TOKEN", APP_PUSH_TOKEN);
        mRequest.addProperty("APP_NAME", APP_NAME);

    }

    @Override
    protected String doInBackground(String... params) {

        try {

            mEnvelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // SOAP 1.1 in .NET form, matching the other requests to this service.
            mEnvelope.dotNet = true;
            mEnvelope.setOutputSoapObject(mRequest);

            String TargetDomain = SERVICE_Domain_URL;
            // Beta builds reach the beta host; both use port 443 and a 5000 ms timeout.
            if (StaticValues.isAppIsBeta)
                TargetDomain = SERVICE_Domain_BETA_URL;

            HttpsTransportSE httpTransport = new HttpsTransportSE(TargetDomain, 443, "/AppWebsvc.asmx",5000);
            httpTransport.debug = true;
            httpTransport.call(NAMESPACE + METHOD_GET, mEnvelope);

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


            // A fault or a structured body throws and ends in the catch, so the task yields null.
            SoapPrimitive resultsRequestSOAP = (SoapPrimitive) mEnvelope.getResponse();
            if (resultsRequestSOAP != null) {
                return resultsRequestSOAP.toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Nothing uses the result here, so it can only be read through the task's own result methods,
     * such as get().
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in the application flags; any exception gives
     * false.
     */
    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false in every case.
     */
    private boolean isApkInAphla() {

        return false;
    }

}
