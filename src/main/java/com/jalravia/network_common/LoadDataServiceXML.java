/*
 * Refreshes the stored status of every device listed in the local database, sending one request
 * per device, and reports the outcome through local broadcasts. onHandleIntent reads the device
 * IMEIs and the phone's own ID. For each device it runs a socket connectivity check against one
 * host, then a second host if the first fails, and hands the device to a new worker thread. Each
 * worker fetches an XML reply, parses it into history rows through SQLdataHelper and broadcasts
 * its own result. A CountDownLatch sized to the device count holds the service thread until every
 * device has ended or been skipped, then the combined isSuccess flag is broadcast.
 */
package com.jalravia.network_common;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseApplication;
import com.jalravia.sqlite.SQLdataHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * xml資料解析
 */
public class LoadDataServiceXML extends IntentService {

    /**
     * The phone's own ID from GetLocalDeviceId. It is assigned in onHandleIntent before any worker
     * thread starts, so every request URL built in updateDeviceInfo sees the value for the current
     * run.
     */
    String CID;
    /** The run's result: true unless some device's fetch failed. */
    boolean isSuccess;

    /**
     * The name is passed to IntentService, which uses it for the background thread that runs
     * onHandleIntent.
     */
    public LoadDataServiceXML() {
        super("LoadDataServiceXML");
    }

    /**
     * Each call queues one intent. IntentService handles queued intents one at a time, so a second
     * start during a run waits until the previous onHandleIntent returns.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoadDataServiceXML.class);
        context.startService(intent);
    }

    /**
     * Runs on the IntentService background thread and blocks there until every device is accounted
     * for. The per-device network work happens on extra threads it creates.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // All IMEIs are copied out first so the cursor can be closed before any network work
        // starts. An empty table gives an empty list, a latch of zero and no broadcast at all.
        Cursor mCursor = SQLdataHelper.getInstance().imei_findAllDevice();
        List<String> allIMEI_List = new ArrayList<>();
        while (mCursor.moveToNext()) {
            allIMEI_List.add(mCursor.getString(mCursor.getColumnIndex("IMEI")));
            Log.i("Tag", "IN SQL IMEI:" + mCursor.getString(mCursor.getColumnIndex("IMEI")));
        }
        mCursor.close();

        //取得手機IMEI
        GetLocalDeviceId mGetLocalDeviceId = new GetLocalDeviceId(getApplicationContext());
        // This must come before the loop, because the worker threads read CID when they build
        // their URLs.
        CID = mGetLocalDeviceId.start();
        BaseApplication.getCrashlytics().setCustomKey("CID", CID);

        ConnectivityCheck check = new ConnectivityCheck(getApplicationContext());
        // Counted down once per device when its update ends or is given up, so the final broadcast
        // waits for all of them. Only a failed or empty fetch in updateDeviceInfo sets isSuccess
        // false; parse errors leave it true.
        final CountDownLatch finished = new CountDownLatch(allIMEI_List.size());
        isSuccess = true;
        // The latch count equals the list size, so every path through this loop body must count
        // down exactly once. That happens either directly here on a failure or later in
        // updateAndReport.
        for (int i = 0; i < allIMEI_List.size(); i++) {
            String IMEI = allIMEI_List.get(i);
            // Availability is checked again for each device, so devices later in the list can be
            // skipped if the network drops part way through.
            if (check.isNetworkAvailable()) {
                // Each device runs its own check, first on port 53 of the first host. The device's
                // work starts only from the callback, and its latch count is released only there
                // or in the worker it starts.
                check.haveInternet_Socket(ConnectivityCheck.Hostname.GoogleDNS.toString(), 53, new ConnectivityCheck.OnDetermineTaskCompleted() {
                    @Override
                    public void onTaskCompleted(Boolean result) {
                        if (result) {
                            Log.i("tag", "LoadDataServiceXML, connectivity check success. (Socket) (Google DNS)");
                            BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check success. (Socket) (Google DNS)");

                            // Each worker thread broadcasts its own device's result.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAndReport(IMEI, finished);
                                }
                            }).start();
                        } else {
                            Log.i("tag", "LoadDataServiceXML, connectivity check failed. (Socket) (Google DNS)");
                            BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check failed. (Socket) (Google DNS)");

                            // The fallback check uses port 80 on a second host. Only when both
                            // checks fail is the device given up without a request.
                            check.haveInternet_Socket(ConnectivityCheck.Hostname.Microsoft.toString(), 80, new ConnectivityCheck.OnDetermineTaskCompleted() {
                                @Override
                                public void onTaskCompleted(Boolean result) {
                                    if (result) {
                                        Log.i("tag", "LoadDataServiceXML, connectivity check success. (Socket) (Microsoft)");
                                        BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check success. (Socket) (Microsoft)");

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateAndReport(IMEI, finished);
                                            }
                                        }).start();
                                    } else {
                                        Log.i("tag", "LoadDataServiceXML, connectivity check failed. (Socket) (Microsoft)");
                                        BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check failed. (Socket) (Microsoft)");
                                        // Counting down here for a device that was never fetched
                                        // keeps the await below from blocking forever. The device
                                        // is skipped without changing isSuccess, so an unreachable
                                        // network does not mark the run as failed.
                                        finished.countDown();
                                    }
                                }
                            });
                        }
                    }
                });
            } else {
                BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check failed. Network unavailable.");
                Log.i("tag", "LoadDataServiceXML, connectivity check failed. Network unavailable.");
                finished.countDown();
            }
        }
        //傳送廣播
        if (allIMEI_List.size() > 0) {
            // Sent once every device's update has ended, in addition to the per-device broadcasts
            // from the worker threads. Listeners can therefore receive several results for one run.
            try {
                // If the wait is interrupted, the stack trace is printed and the final broadcast
                // is sent straight away, possibly before some workers have finished.
                finished.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reads isSuccess after the await, so it reflects every device that went through
            // updateAndReport. Skipped devices never cleared the flag, so a run with no
            // connectivity still broadcasts true here.
            sendBroadcast(isSuccess);
        }
    }

    /** Runs on a worker thread: updates one device, broadcasts its result and counts it finished. */
    private void updateAndReport(String IMEI, CountDownLatch finished) {
        boolean success = updateDeviceInfo(IMEI);//更新裝置資訊
        if (!success) {
            // The flag is written before the countDown below. CountDownLatch guarantees that
            // writes made before countDown are visible to the thread returning from await, so the
            // final broadcast sees this false.
            isSuccess = false;
        }
        sendBroadcast(success);
        // This must stay last. Counting down before the broadcast could let the service thread
        // send its final broadcast ahead of this device's own.
        finished.countDown();
    }

    /** Returns false when the fetch failed or came back empty; parse errors still return true. */
    private boolean updateDeviceInfo(final String MyIMEI) {
        BaseApplication.getCrashlytics().log("LoadDataServiceXML, update device information: " + MyIMEI);
        // The flag sent to the server is the inverse of the LBS display preference: "N" when it is
        // on and "Y" when it is off. The initial "Y" is always overwritten by one of the branches
        // below.
        String getGPSLast = "Y";
        SettingAppPreferencesCommon mSettingAppPreferencesCommon = new SettingAppPreferencesCommon(getApplicationContext());
        if (mSettingAppPreferencesCommon.getIsShowLBS()) {
            getGPSLast = "N";
        } else {
            getGPSLast = "Y";
        }
        // The URL carries three query values. One is the run-wide CID, one is this device's IMEI
        // and the last is the GPS flag, all concatenated as they are.
        String urlPath = "https://api.gateway.example:443/Gateway.aspx?MODE=QUERY&CID=" + CID +
                "&IMEI=" + MyIMEI +
                "&GetGPSLast=" + getGPSLast;
        Log.i("Tag", urlPath);
        String xmlStr = null;
        boolean success = true;
        try {
            // getStringFromUrl never returns null, so the isEmpty check below cannot throw. An
            // IOException reaches the outer catch only when closing the stream fails.
            xmlStr = getStringFromUrl(urlPath);
            Log.i("Tag", xmlStr);
            // getStringFromUrl returns "" on any error while connecting or reading. An empty
            // string is therefore the fetch-failure signal here.
            if (!xmlStr.isEmpty()) {
                try {
                    // The string is re-encoded as UTF-8 to match the encoding declared to the
                    // parser in parseXML.
                    ByteArrayInputStream mByteArrayInputStream = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
                    parseXML(mByteArrayInputStream);
                } catch (XmlPullParserException e) {
                    // Parse failures are logged but do not make the result false. Records already
                    // stored before the error remain stored.
                    setExceptionLog(MyIMEI, urlPath, "XML Pull Parser Exception", xmlStr);
                    BaseApplication.getCrashlytics().recordException(e);
                    e.printStackTrace();
                } catch (IOException e) {
                    setExceptionLog(MyIMEI, urlPath, "ParseXML IO Exception", xmlStr);
                    BaseApplication.getCrashlytics().recordException(e);
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    setExceptionLog(MyIMEI, urlPath, "Illegal Argument Exception", xmlStr);
                    BaseApplication.getCrashlytics().recordException(e);
                    e.printStackTrace();
                } catch (Exception e) {
                    setExceptionLog(MyIMEI, urlPath, "ParseXML Exception", xmlStr);
                    BaseApplication.getCrashlytics().recordException(e);
                    e.printStackTrace();
                }
            } else {
                success = false;
                // xmlStr is the empty string here, so the log line records an empty body rather
                // than the null placeholder.
                setExceptionLog(MyIMEI, urlPath, "InputString IO Exception", xmlStr);
            }
        } catch (IOException e) {
            success = false;
            // If the IOException came from getStringFromUrl, xmlStr is still null. setExceptionLog
            // then writes its null placeholder instead of a body.
            setExceptionLog(MyIMEI, urlPath, "InputString IO Exception", xmlStr);
            BaseApplication.getCrashlytics().recordException(e);
            e.printStackTrace();
        } catch (Exception e) {
            success = false;
            setExceptionLog(MyIMEI, urlPath, "InputStream Exception", xmlStr);
            BaseApplication.getCrashlytics().recordException(e);
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Any failure while opening, connecting or reading is caught and printed, and the result
     * becomes "". For example, an error status makes getInputStream throw. Lines are appended
     * without their line breaks because readLine strips them, so the body is returned as one line.
     * It is decoded with the platform default charset.
     */
    public String getStringFromUrl(String url) throws IOException {
        String xmlStr = null;
        InputStream inputStream = null;
        // This sets a process-wide system property, so it also turns off HTTP keep-alive for every
        // later connection in the app, not just this one.
        System.setProperty("http.keepAlive", "false");
        try {
            URL mUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
            conn.connect();
            inputStream = conn.getInputStream();
            StringBuilder sb = new StringBuilder();

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            xmlStr = sb.toString();
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                // Only this close can throw out of the method. It declares IOException for that
                // reason.
                inputStream.close();
            }
        }
        // Null here means the read never completed, so callers get "" for every kind of failure.
        return xmlStr == null ? "" : xmlStr;
    }

    /**
     * Builds one ObjDeviceDetail per Tracker element from its data.* child tags and stores it when
     * the element closes. nextText reads an element's text and leaves the parser on that element's
     * end tag, so the next() at the bottom moves past it. Tags not matched below are ignored.
     */
    private void parseXML(InputStream inputStream) throws XmlPullParserException, IOException {
        ObjDeviceDetail mObjMapWork_Api_Model = null;

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, "utf-8");
        int eventCode = parser.getEventType();
        while (eventCode != XmlPullParser.END_DOCUMENT) {
            switch (eventCode) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("MiniSentry".equals(parser.getName())) {

                    }

                    if ("Tracker".equals(parser.getName())) {
                        // A new record starts at each Tracker tag. Any data.* tag before the first
                        // Tracker hits a null record and throws; that is caught in
                        // updateDeviceInfo and leaves its result true.
                        mObjMapWork_Api_Model = new ObjDeviceDetail();
                    }
                    // Only one field tag is matched per start tag. A repeated field tag inside one
                    // Tracker overwrites the earlier value.
                    if ("data.IMEI".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setIMEI(parser.nextText());
                    } else if ("data.Model".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setModel(parser.nextText());
                    } else if ("data.NickName".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setNickName(parser.nextText());
                    } else if ("data.OnLine".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setOnLine(parser.nextText());
                    } else if ("data.GPSTime".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPSTime(parser.nextText());
                    } else if ("data.GPSTimeFix".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPSTimeFix(parser.nextText());
                    } else if ("data.TimeZone".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setTimeZone(parser.nextText());
                    } else if ("data.Lat".equals(parser.getName())) {
                        // A hemisphere letter is turned into a sign, e.g. "S25.5" becomes "-25.5"
                        // and "N25.5" becomes "25.5". Plain numbers are stored unchanged.
                        String lat = parser.nextText();
                        if (lat.contains("N") || lat.contains("S")) {
                            lat = convertLat(lat);
                        }
                        mObjMapWork_Api_Model.setLat(lat);
                    } else if ("data.Lng".equals(parser.getName())) {
                        String lng = parser.nextText();
                        if (lng.contains("W") || lng.contains("E")) {
                            lng = convertLng(lng);
                        }
                        mObjMapWork_Api_Model.setLng(lng);
                    } else if ("data.ChinaOffset_Lat".equals(parser.getName())) {
                        String chinaLat = parser.nextText();
                        if (chinaLat.contains("N") || chinaLat.contains("S")) {
                            chinaLat = convertLat(chinaLat);
                        }
                        mObjMapWork_Api_Model.setChinaOffset_Lat(chinaLat);
                    } else if ("data.ChinaOffset_Lng".equals(parser.getName())) {
                        String chinaLng = parser.nextText();
                        if (chinaLng.contains("W") || chinaLng.contains("E")) {
                            chinaLng = convertLng(chinaLng);
                        }
                        mObjMapWork_Api_Model.setChinaOffset_Lng(chinaLng);
                    } else if ("data.Speed".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setSpeed(parser.nextText());
                    } else if ("data.Direction".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setDirection(parser.nextText());
                    } else if ("data.Distance".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setDistance(parser.nextText());
                    } else if ("data.Voltage".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setVoltage(parser.nextText());
                    } else if ("data.CSQ".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setCSQ(parser.nextText());
                    } else if ("data.GPSStatus".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPSStatus(parser.nextText());
                    } else if ("data.BTN_SOS".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setBTN_SOS(parser.nextText());
                    } else if ("data.BTN_Park".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setBTN_Park(parser.nextText());
                    } else if ("data.BTN_Power".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setBTN_Power(parser.nextText());
                    } else if ("data.BTN_Geo".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setBTN_Geo(parser.nextText());
                    } else if ("data.Mode_Power".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_Power(parser.nextText());
                    } else if ("data.Mode_Charge".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_Charge(parser.nextText());
                    } else if ("data.Mode_Still".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_Still(parser.nextText());
                    } else if ("data.Mode_History".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_History(parser.nextText());
                    } else if ("data.Mode_ACC".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_ACC(parser.nextText());
                    } else if ("data.Mode_OilPower".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_OilPower(parser.nextText());
                    } else if ("data.Mode_LowBattery".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_LowBattery(parser.nextText());
                    } else if ("data.Mode_DeviceOnOff".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_DeviceOnOff(parser.nextText());
                    } else if ("data.Mode_PowerSaving".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setMode_PowerSaving(parser.nextText());
                    } else if ("data.GPS_Num".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPS_Numm(parser.nextText());
                    } else if ("data.GPS_Signal".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPS_Signal(parser.nextText());
                    } else if ("data.Glonass_Num".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGlonass_Num(parser.nextText());
                    } else if ("data.Glonass_Signal".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGlonass_Signal(parser.nextText());
                    } else if ("data.GPS_Mode".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPS_Mode(parser.nextText());
                    } else if ("data.GPS_HDOP".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setGPS_HDOP(parser.nextText());
                    } else if ("data.FW_Version".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setFW_Version(parser.nextText());
                    } else if ("data.LAC".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setLAC(parser.nextText());
                    } else if ("data.CID".equals(parser.getName())) {
                        mObjMapWork_Api_Model.setCID(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:

                    // Dates are normalised from "YYYY/MM/DD hh:mm:ss" to "YYYY-MM-DDThh:mm:ss".
                    // The record is written to the database only here, at the end of each Tracker
                    // element.
                    if ("Tracker".equals(parser.getName())) {
                        //修正時間格式並存進Requesttime
                        mObjMapWork_Api_Model.setGPSTime(mObjMapWork_Api_Model.getGPSTime().replace("/", "-").replace(" ", "T"));
                        mObjMapWork_Api_Model.setGPSTimeFix(mObjMapWork_Api_Model.getGPSTimeFix().replace("/", "-").replace(" ", "T"));
                        // This is derived from the already converted GPSTime, so both replaces
                        // find nothing and RequestTime equals GPSTime. Together with the IMEI it
                        // is the key checked by history_isDataExist below.
                        mObjMapWork_Api_Model.setRequestTime(mObjMapWork_Api_Model.getGPSTime().replace("/", "-").replace(" ", "T"));
                        SQLdataHelper mSQLdataHelper = SQLdataHelper.getInstance();
                        //資料若存在database或時間為空則更新，否則新增資料
                        if (mSQLdataHelper.history_isDataExist(mObjMapWork_Api_Model.getIMEI(), mObjMapWork_Api_Model.getRequestTime()) ||
                                mObjMapWork_Api_Model.getGPSTime().contains("0000/00/00") ||
                                mObjMapWork_Api_Model.getGPSTime().contains("0000-00-00")) {
                            mSQLdataHelper.history_update(mObjMapWork_Api_Model);
                        } else {
                            mSQLdataHelper.history_add(mObjMapWork_Api_Model);
                        }
                    }
                    if ("MiniSentry".equals(parser.getName())) {

                    }
                    break;
            }
            eventCode = parser.next();
        }

    }

    /**
     * The hemisphere letter is expected as the first character. "S" is replaced by a minus sign.
     * Anything else, such as "N", is dropped by taking the rest of the string.
     */
    private String convertLat(String mLat) {
        if (mLat.substring(0, 1).equals("S")) {
            return mLat.replace("S", "-"); //南半球
        } else {
            return mLat.substring(1); //北半球
        }
    }

    /**
     * Works like convertLat, with "W" giving a minus sign and a leading "E" being dropped.
     */
    private String convertLng(String mLng) {
        if (mLng.substring(0, 1).equals("W")) {
            return mLng.replace("W", "-"); //西半球
        } else {
            return mLng.substring(1); //東半球
        }
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers in this app process see
     * it. The action and extra key come from StaticValues.BroacastLoadDataFinish.
     */
    private void sendBroadcast(boolean success) {
        Intent i = new Intent(StaticValues.BroacastLoadDataFinish.action);
        i.putExtra(StaticValues.BroacastLoadDataFinish.isSuccess, success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Sets the crash reporter's user id to the device's IMEI, which stays in effect for later
     * reports until it is changed again. It also stores the request URL as a custom key and logs
     * the error type with the response body. A null body is logged as the placeholder text.
     */
    private void setExceptionLog(String IMEI, String API_URL, String errType, String errStr) {
        BaseApplication.getCrashlytics().setUserId(IMEI);
        BaseApplication.getCrashlytics().setCustomKey("API URL", API_URL);
        BaseApplication.getCrashlytics().log("6 , " + errType + " , " + (errStr == null ? "Input stream null." : errStr));
    }

}
