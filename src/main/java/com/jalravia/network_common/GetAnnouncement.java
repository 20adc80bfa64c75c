/*
 * Calls a SOAP web method over HTTPS with the company ID, the system ID and the device locale's
 * country, and returns the raw string result while a progress dialog covers the call. The device
 * ID read in the constructor becomes the Crashlytics user ID. parseJsonToMap turns the first
 * element of a JSON array into a map with fixed keys; doInBackground returns the raw string, so
 * callers parse it themselves. Every failure is logged through reportException and gives null.
 */
package com.jalravia.network_common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.R;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpsTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetAnnouncement extends AsyncTask<String, String, String> {
    final String Method = "GetBulletinNewDetail";
    final String FileName = "/bulletinSVC.asmx";
    final String NAMESPACE = "https://bulletin.service.example/";
    final String URL = "bulletin.service.example";
    private String CID;
    private ProgressDialog progressDialog;
    private Context mContext;
    /**
     * Holds the last successful reply; reportException adds it to its log line when set.
     */
    private String Result = null;

    public final static String companyid = "002";
    public final static String systemid = "00001";

    public GetAnnouncement(Context context){
        this.mContext = context;
        this.CID = new GetLocalDeviceId(mContext).start();
        BaseApplication.getCrashlytics().setUserId(this.CID);
        // Turns off HTTP keep-alive for the whole process, not only for this task.
        System.setProperty("http.keepAlive", "false");
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog appears on the UI thread before the background call starts.
        this.showDialog();
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the dialog is closed here too.
        this.dismissDialog();
        super.onCancelled();
    }

    @Override
    protected String doInBackground(String... strings) {
        return this.start();
    }

    @Override
    protected void onPostExecute(String s) {
        this.dismissDialog();
        super.onPostExecute(s);
    }

    public void showDialog(){
        // The cast requires an Activity context, so any other Context throws ClassCastException.
        // No dialog is shown while the activity is finishing.
        if(mContext != null && !((Activity)mContext).isFinishing()) {
            // Closes any dialog this task already shows before a new one is made.
            dismissDialog();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(mContext.getString(R.string.cmdl_content_processing));
            progressDialog.show();
        }
    }
    public void dismissDialog(){
        // Also closed while the activity is finishing, so its window does not leak.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every key starts as an empty string, so an empty array yields a map with all values empty.
     * Invalid JSON, or a key missing from the first object, makes getString throw and returns null
     * instead.
     */
    public HashMap<String, String> parseJsonToMap(String jsonData) {

        HashMap<String, String> result = new HashMap<>();

        result.put("tbkey", "");
        result.put("CompanyID", "");
        result.put("SystemID", "");
        result.put("input_date", "");
        result.put("msg_title", "");
        result.put("begin_date", "");
        result.put("end_date", "");
        result.put("msg_content", "");
        result.put("isenable", "");

        try {
            JSONArray jsonArray = new JSONArray(jsonData);
            if(jsonArray.length() > 0) {
                // Only the first element is read; later entries are ignored.
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                result.put("tbkey", jsonObject.getString("tbkey"));
                result.put("CompanyID", jsonObject.getString("CompanyID"));
                result.put("SystemID", jsonObject.getString("SystemID"));
                result.put("input_date", jsonObject.getString("input_date"));
                result.put("msg_title", jsonObject.getString("msg_title"));
                result.put("begin_date", jsonObject.getString("begin_date"));
                result.put("end_date", jsonObject.getString("end_date"));
                result.put("msg_content", jsonObject.getString("msg_content"));
                result.put("isenable", jsonObject.getString("isenable"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    private String start(){
        try{
            SoapObject mSoapObject = new SoapObject(NAMESPACE, Method);

            mSoapObject.addProperty("companyid", companyid);
            mSoapObject.addProperty("systemid", systemid);
            mSoapObject.addProperty("regionname", this.getCountry());
            SoapSerializationEnvelope mSoapSerializationEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 shape the request the way ASP.NET web services expect.
            mSoapSerializationEnvelope.dotNet = true;
            mSoapSerializationEnvelope.setOutputSoapObject(mSoapObject);
            // Host, port 443 and the service path form the endpoint; 5000 is the timeout in
            // milliseconds.
            HttpsTransportSE httpsTransportSE = new HttpsTransportSE(URL, 443, FileName, 5000);
            httpsTransportSE.debug = true;
            httpsTransportSE.call(NAMESPACE + Method, mSoapSerializationEnvelope);
            // The cast expects a primitive result. Any other response type, or none, throws, is
            // reported as a general exception and gives null.
            SoapPrimitive ret = (SoapPrimitive)mSoapSerializationEnvelope.getResponse();
            Result = ret.toString();
            return Result;

        }
        catch (SocketException e){
            // Catches run from specific to general. SocketException, HttpResponseException and
            // SoapFault are all IOExceptions, so they must stay above the IOException catch.
            reportException(e, "Socket Exception");
        }catch (HttpResponseException e){
            reportException(e, "Http Response Exception");
        }catch (SoapFault e) {
            reportException(e, "Soap Fault Exception");
        }catch(XmlPullParserException e){
            reportException(e, "Get Announcement XML Pull Parser Exception");
        }catch(IOException e){
            reportException(e, "Get Announcement IO Exception");
        }catch (Exception e) {
            reportException(e, "Get Announcement Exception");
        }
        return null;
    }

    private void reportException(Throwable e, String hint){
        e.printStackTrace();
        // The log line holds the hint and then the last reply, or a fixed failure text when no
        // reply was stored.
        BaseApplication.getCrashlytics().log("6 , " + hint + " , " + ((Result != null) ? Result : "Get announcement failed."));
        BaseApplication.getCrashlytics().recordException(e);
    }

    private String getCountry(){
        try{
            // Android N added a locale list, whose first entry is the primary locale; older
            // versions have the single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                return mContext.getResources().getConfiguration().getLocales().get(0).getCountry();
            else
                return mContext.getResources().getConfiguration().locale.getCountry();
        }catch(Exception e){
            // On failure the region is sent as an empty string.
            reportException(e, "Get Announcement Exception");
            return "";
        }
    }
}
