/*
 * Refreshes every stored tracker device from the gateway as a background job. onHandleIntent reads
 * all IMEIs from the local database, checks connectivity for each one, and starts one worker
 * thread for each device that can reach the network. Each worker downloads that device's XML
 * status with getStringFromUrl, turns it into an ObjDeviceDetail in parseXML, adds or updates a
 * history row, and then sends its own local broadcast. The job thread waits on a latch until every
 * device has finished or been skipped, then broadcasts the combined result kept in isSuccess. CID
 * is fetched once per run, before any worker starts, and all workers use it to build their query
 * URLs.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import androidx.core.app.JobIntentService;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs under JobIntentService, so onHandleWork executes on a background thread and the work counts
 * as done when it returns. That is why onHandleIntent waits for every per-device thread before
 * returning.
 */
public class LoadDataServiceXMLK extends JobIntentService {
    /**
     * Unique job ID for this service.
     */
    static final int SERVICE_JOB_ID = 51;

    private String TAG = "LoadDataServiceXMLK";

    /**
     * Set by onHandleIntent before any worker thread starts, and read by updateDeviceInfo on those
     * threads to build each query URL.
     */
    String CID;

    /**
     * Enqueues the work with this service under this job ID.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, LoadDataServiceXMLK.class, SERVICE_JOB_ID, work);
    }

    // 必須要實現的抽象方法
    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent);
    }

    /**
     * The run's result for the final broadcast. It is set to true before the loop, and a
     * per-device thread sets it to false when its download failed.
     */
    boolean isSuccess;

    private void onHandleIntent(Intent intent) {

        // The cursor covers every stored device, and only its IMEI column is read.
        Cursor cursor = SQLdataHelper.getInstance().imei_findAllDevice();

        List<String> AllID = new ArrayList<>();

        // The IMEIs are collected up front so the cursor can be closed before any network work
        // starts, and so the latch can be sized to the device count.
        while (cursor.moveToNext()) {
            AllID.add(cursor.getString(cursor
                    .getColumnIndex("IMEI")));
            Log.i("Tag", "IN SQL IMEI:" + cursor.getString(cursor
                    .getColumnIndex("IMEI")));
        }

        cursor.close();

        GetLocalDeviceId getLocalDeviceId = new GetLocalDeviceId(getApplicationContext());

        // Fetched once per run and shared with all worker threads through the field rather than
        // passed to them.
        CID = getLocalDeviceId.start();

        // Attaches the CID to any later Crashlytics report from this process.
        BaseApplication.getCrashlytics().setCustomKey("CID", CID);

        final ConnectivityCheck connectivityCheck = new ConnectivityCheck(getApplicationContext());

        // Counted down once per device when its update ends or is given up; the final broadcast
        // waits for it.
        final CountDownLatch finished = new CountDownLatch(AllID.size());

        // Reset on each run. Workers only ever set it to false, so one failed download makes the
        // final broadcast false. A device skipped for lack of connectivity leaves it unchanged.
        isSuccess = true;

        // Each device gets its own connectivity check. Every branch below ends in exactly one
        // countDown, either inside updateAndReport or where the device is skipped, and the await
        // below relies on that. For example, with three devices and one of them skipped, the skip
        // branch and two workers each count down once, and the count reaches zero.
        for (int i = 0; i < AllID.size(); i++) {

            // Declared final so the anonymous callbacks and the worker thread can capture this
            // iteration's IMEI.
            final String IMEI = AllID.get(i);

            // Quick local check first. With no network, the device is counted down straight away
            // without any socket probe.
            if (connectivityCheck.isNetworkAvailable()) {

                // Probes reachability by opening a socket to the Google DNS host on port 53. The
                // answer arrives in the callback, and a second host is tried only when this probe
                // fails.
                connectivityCheck.haveInternet_Socket(ConnectivityCheck.Hostname.GoogleDNS.toString(), 53, new ConnectivityCheck.OnDetermineTaskCompleted() {
                    @Override
                    public void onTaskCompleted(Boolean isConnected) {

                        if (isConnected) {//connectivity check success.

                            Log.i("tag", "LoadDataServiceXML, connectivity check success. (Socket) (Google DNS)");

                            BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check success. (Socket) (Google DNS)");

                            // The download runs on its own thread, and that thread then owns this
                            // device's countDown.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateAndReport(IMEI, finished);
                                }
                            }).start();

                        } else {//connectivity check failed. Try again.

                            Log.i("tag", "LoadDataServiceXML, connectivity check failed. (Socket) (Google DNS)");

                            BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check failed. (Socket) (Google DNS)");

                            // Fallback probe to a second host on port 80 before the device is
                            // given up.
                            connectivityCheck.haveInternet_Socket(ConnectivityCheck.Hostname.Microsoft.toString(), 80, new ConnectivityCheck.OnDetermineTaskCompleted() {
                                @Override
                                public void onTaskCompleted(Boolean isConnected_retry) {

                                    if (isConnected_retry) {//connectivity check success.
                                        Log.i("tag", "LoadDataServiceXML, connectivity check success. (Socket) (Microsoft)");

                                        BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check success. (Socket) (Microsoft)");

                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateAndReport(IMEI, finished);
                                            }
                                        }).start();


                                    } else {//connectivity check failed.
                                        Log.i("tag", "LoadDataServiceXML, connectivity check failed. (Socket) (Microsoft)");

                                        BaseApplication.getCrashlytics().log("LoadDataServiceXML, connectivity check failed. (Socket) (Microsoft)");

                                        // Both probes failed. The device is counted as finished
                                        // without a broadcast of its own, and isSuccess is left as
                                        // it is.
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

                // Skipped in the same way as when both probes fail: it is counted down, sends no
                // per-device broadcast and does not touch isSuccess.
                finished.countDown();
            }
        }

        // Sent once per run, after every device's update has ended and so after the per-device
        // broadcasts. With no stored devices nothing is broadcast.
        if (AllID.size() > 0) {
            try {
                // Blocks the job thread until the count reaches zero, which keeps the job running
                // while the workers download.
                finished.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted, it ends early and the combined broadcast below is
                // still sent, possibly before some workers have finished.
                e.printStackTrace();
            }
            sendBroadcast(isSuccess);
        }
    }

    /**
     * Runs on a worker thread: updates one device, broadcasts its result and counts it finished.
     */
    private void updateAndReport(String IMEI, CountDownLatch finished) {

        boolean success = updateDeviceInfo(IMEI);

        if (!success) {
            // Only ever cleared here, never set back to true, so no worker can undo another
            // worker's failure.
            isSuccess = false;
        }

        // Uses the same action and extra as the final broadcast. Receivers therefore get one
        // broadcast per updated device plus one at the end of the run.
        sendBroadcast(success);

        // Counted down only after the broadcast, so the final combined broadcast always comes
        // after this device's own broadcast.
        finished.countDown();
    }

    /**
     * Queries the gateway for one IMEI and stores the parsed result. Only a failed download returns
     * false; parse errors are reported to Crashlytics but still return true.
     */
    private boolean updateDeviceInfo(String pIMEI){

        BaseApplication.getCrashlytics().log("LoadDataServiceXML, update device information: " + pIMEI);

        String GetGPSLast;

        SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(getApplicationContext());

        // GetGPSLast is the inverse of the LBS preference: when LBS is shown it is N, otherwise Y.
        if (settingAppPreferencesCommon.getIsShowLBS()) {
            GetGPSLast = "N";
        } else {
            GetGPSLast = "Y";
        }

        // Example: with CID abc, IMEI 123 and LBS not shown, the query string ends in
        // &CID=abc&IMEI=123&GetGPSLast=Y.
        String urlString = "https://api.service.example:443/Gateway.aspx?MODE=QUERY" +
                "&CID=" + CID +
                "&IMEI=" + pIMEI +
                "&GetGPSLast=" + GetGPSLast;

        Log.i("Tag", urlString);

        // Declared outside the try so every catch block can log the response text received so far,
        // which is null if the download itself failed.
        String inputString = null;

        // Starts as true. Only the outer catch blocks, which cover the download, change it.
        boolean success = true;

        try {

            // Throws IOException.

            inputString = getStringFromUrl(urlString);

            // Nested so that parse failures are caught here under their own Crashlytics labels and
            // never reach the outer catch blocks that mark the download as failed.
            try {

                // Throws UnsupportedEncodingException.

                InputStream inputStream = new ByteArrayInputStream(inputString.getBytes("UTF-8"));

                // Throws XmlPullParserException, IOException, IllegalArgumentException, IllegalStateException.

                parseXML(inputStream);

            } catch (XmlPullParserException e) {

                // Runs before recordException so the recorded exception carries this device's
                // IMEI, URL and response text.
                setExceptionLog(pIMEI, urlString, "XML Pull Parser Exception", inputString);

                BaseApplication.getCrashlytics().recordException(e);//recordException

                e.printStackTrace();
            } catch (IOException e) {

                setExceptionLog(pIMEI, urlString, "ParseXML IO Exception", inputString);

                BaseApplication.getCrashlytics().recordException(e);//recordException

                e.printStackTrace();
            } catch (IllegalArgumentException e) {

                setExceptionLog(pIMEI, urlString, "Illegal Argument Exception", inputString);

                BaseApplication.getCrashlytics().recordException(e);//recordException

                e.printStackTrace();
            } catch (Exception e) {

                setExceptionLog(pIMEI, urlString, "ParseXML Exception", inputString);

                BaseApplication.getCrashlytics().recordException(e);//recordException

                e.printStackTrace();
            }
        } catch (IOException e) {

            // Reached when getStringFromUrl throws, for example on a connection or read error, so
            // this device reports false.
            success = false;

            setExceptionLog(pIMEI, urlString, "InputString IO Exception", inputString);

            BaseApplication.getCrashlytics().recordException(e);//recordException

            e.printStackTrace();
        } catch (Exception e) {

            success = false;

            setExceptionLog(pIMEI, urlString, "InputStream Exception", inputString);

            BaseApplication.getCrashlytics().recordException(e);//recordException

            e.printStackTrace();
        }

        return success;
    }

    /**
     * Downloads the whole response body as one string. It reads line by line and joins the lines
     * without separators, so line breaks are dropped. It returns null for a malformed URL and
     * throws IOException on connection or read errors.
     */
    public String getStringFromUrl(String url) throws IOException {

        String result = null;
        InputStream in = null;

        // This is a JVM-wide system property, so it disables HTTP keep-alive for every later
        // connection in the process, not only this one.
        System.setProperty("http.keepAlive", "false");

        try {

            //Throws MalformedURLException, IOException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            // Both connect and getInputStream throw IOException on network failure, and that
            // exception propagates to updateDeviceInfo's outer catch block.
            connection.connect();

            in = connection.getInputStream();

            StringBuilder sb = new StringBuilder();
            // With no charset given, InputStreamReader uses the platform default, which is UTF-8
            // on Android.
            BufferedReader bin = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bin.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
            bin.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } finally {

            // Closing the stream in finally also covers a read failure, while that failure's
            // IOException still reaches the caller.
            if (in != null) {
                in.close();
            }
        }

        return result;
    }

    /**
     * Walks the XML events once. A Tracker start tag begins a fresh ObjDeviceDetail, each data.*
     * start tag fills one field from its text, and the Tracker end tag normalizes the times and
     * writes the record to history. A response with several Tracker elements produces one write
     * per element.
     */
    private void parseXML(InputStream inputStream) throws XmlPullParserException, IOException {

        // Stays null until the first Tracker start tag, so the data fields are read into the
        // Tracker that encloses them.
        ObjDeviceDetail deviceDetail = null;
        XmlPullParser parser = Xml.newPullParser();//建立parser

        //設定parser參數
        parser.setInput(inputStream, "utf-8");

        //取得parser Event(型態)
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:

                    if ("MiniSentry".equals(parser.getName())) {
                    }

                    if ("Tracker".equals(parser.getName())) {
                        deviceDetail = new ObjDeviceDetail();
                    }

                    // nextText returns the element's text and leaves the parser on that element's
                    // end tag. The parser.next call at the bottom of the loop then moves past it,
                    // so the END_TAG case never sees data.* elements.
                    if ("data.IMEI".equals(parser.getName())) {
                        deviceDetail.setIMEI(parser.nextText());
                    } else if ("data.Model".equals(parser.getName())) {
                        deviceDetail.setModel(parser.nextText());
                    } else if ("data.NickName".equals(parser.getName())) {
                        deviceDetail.setNickName(parser.nextText());
                    } else if ("data.OnLine".equals(parser.getName())) {
                        deviceDetail.setOnLine(parser.nextText());
                    } else if ("data.GPSTime".equals(parser.getName())) {
                        deviceDetail.setGPSTime(parser.nextText());
                    } else if ("data.GPSTimeFix".equals(parser.getName())) {
                        deviceDetail.setGPSTimeFix(parser.nextText());
                    } else if ("data.TimeZone".equals(parser.getName())) {
                        deviceDetail.setTimeZone(parser.nextText());
                    } else if ("data.Lat".equals(parser.getName())) {
                        //自行處理 N 或 S 前置字
                        String tLatValue = parser.nextText();
                        // Example: N25.03 becomes 25.03 and S33.86 becomes -33.86. A value with no
                        // N or S, such as 25.03, is stored as it is.
                        if(tLatValue.contains("N") || tLatValue.contains("S")){
                            tLatValue = convertLat(tLatValue);
                        }
                        deviceDetail.setLat(tLatValue);
                    } else if ("data.Lng".equals(parser.getName())) {
                        //自行處理 W 或 E 前置字
                        String tLngValue = parser.nextText();
                        // Example: W122.4 becomes -122.4 and E121.5 becomes 121.5. A value with no
                        // W or E is stored as it is.
                        if(tLngValue.contains("W") || tLngValue.contains("E")){
                            tLngValue = convertLng(tLngValue);
                        }
                        deviceDetail.setLng(tLngValue);
                    } else if ("data.ChinaOffset_Lat".equals(parser.getName())) {
                        //自行處理 N 或 S 前置字
                        String tLatValue = parser.nextText();
                        // Uses the same N and S prefix handling as data.Lat, applied here to the
                        // offset latitude.
                        if(tLatValue.contains("N") || tLatValue.contains("S")){
                            tLatValue = convertLat(tLatValue);
                        }
                        deviceDetail.setChinaOffset_Lat(tLatValue);
                    } else if ("data.ChinaOffset_Lng".equals(parser.getName())) {
                        //自行處理 W 或 E 前置字
                        String tLngValue = parser.nextText();
                        // Uses the same W and E prefix handling as data.Lng, applied here to the
                        // offset longitude.
                        if(tLngValue.contains("W") || tLngValue.contains("E")){
                            tLngValue = convertLng(tLngValue);
                        }
                        deviceDetail.setChinaOffset_Lng(tLngValue);
                    } else if ("data.Speed".equals(parser.getName())) {
                        deviceDetail.setSpeed(parser.nextText());
                    } else if ("data.Direction".equals(parser.getName())) {
                        deviceDetail.setDirection(parser.nextText());
                    } else if ("data.Distance".equals(parser.getName())) {
                        deviceDetail.setDistance(parser.nextText());
                    } else if ("data.Voltage".equals(parser.getName())) {
                        deviceDetail.setVoltage(parser.nextText());
                    } else if ("data.CSQ".equals(parser.getName())) {
                        deviceDetail.setCSQ(parser.nextText());
                    } else if ("data.GPSStatus".equals(parser.getName())) {
                        deviceDetail.setGPSStatus(parser.nextText());
                    } else if ("data.BTN_SOS".equals(parser.getName())) {
                        deviceDetail.setBTN_SOS(parser.nextText());
                    } else if ("data.BTN_Park".equals(parser.getName())) {
                        deviceDetail.setBTN_Park(parser.nextText());
                    } else if ("data.BTN_Power".equals(parser.getName())) {
                        deviceDetail.setBTN_Power(parser.nextText());
                    } else if ("data.BTN_Geo".equals(parser.getName())) {
                        deviceDetail.setBTN_Geo(parser.nextText());
                    } else if ("data.Mode_Power".equals(parser.getName())) {
                        deviceDetail.setMode_Power(parser.nextText());
                    } else if ("data.Mode_Charge".equals(parser.getName())) {
                        deviceDetail.setMode_Charge(parser.nextText());
                    } else if ("data.Mode_Still".equals(parser.getName())) {
                        deviceDetail.setMode_Still(parser.nextText());
                    } else if ("data.Mode_History".equals(parser.getName())) {
                        deviceDetail.setMode_History(parser.nextText());
                    } else if ("data.Mode_ACC".equals(parser.getName())) {
                        deviceDetail.setMode_ACC(parser.nextText());
                    } else if ("data.Mode_OilPower".equals(parser.getName())) {
                        deviceDetail.setMode_OilPower(parser.nextText());
                    } else if ("data.Mode_LowBattery".equals(parser.getName())) {
                        deviceDetail.setMode_LowBattery(parser.nextText());
                    } else if ("data.Mode_DeviceOnOff".equals(parser.getName())) {
                        deviceDetail.setMode_DeviceOnOff(parser.nextText());
                    } else if ("data.Mode_PowerSaving".equals(parser.getName())) {
                        deviceDetail.setMode_PowerSaving(parser.nextText());
                    } else if ("data.GPS_Num".equals(parser.getName())) {
                        deviceDetail.setGPS_Numm(parser.nextText());
                    } else if ("data.GPS_Signal".equals(parser.getName())) {
                        deviceDetail.setGPS_Signal(parser.nextText());
                    } else if ("data.Glonass_Num".equals(parser.getName())) {
                        deviceDetail.setGlonass_Num(parser.nextText());
                    } else if ("data.Glonass_Signal".equals(parser.getName())) {
                        deviceDetail.setGlonass_Signal(parser.nextText());
                    } else if ("data.GPS_Mode".equals(parser.getName())) {
                        deviceDetail.setGPS_Mode(parser.nextText());
                    } else if ("data.GPS_HDOP".equals(parser.getName())) {
                        deviceDetail.setGPS_HDOP(parser.nextText());
                    } else if ("data.FW_Version".equals(parser.getName())) {
                        deviceDetail.setFW_Version(parser.nextText());
                    } else if ("data.LAC".equals(parser.getName())) {
                        deviceDetail.setLAC(parser.nextText());
                    } else if ("data.CID".equals(parser.getName())) {
                        deviceDetail.setCID(parser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:

                    if ("Tracker".equals(parser.getName())) {

                        // Slashes become dashes and the space becomes T, which turns a date and
                        // time written as Y/M/D h:m:s into the Y-M-DTh:m:s layout.
                        deviceDetail.setGPSTime(deviceDetail.getGPSTime().replace("/", "-").replace(" ", "T"));
                        deviceDetail.setGPSTimeFix(deviceDetail.getGPSTimeFix().replace("/", "-").replace(" ", "T"));

                        // Copies the GPSTime value that was already normalized, so these replace
                        // calls make no further change. Together with the IMEI, this value is the
                        // key for the existence check below.
                        deviceDetail.setRequestTime(deviceDetail.getGPSTime().replace("/", "-").replace(" ", "T"));

                        // A new row is added only when no row exists for this IMEI and request
                        // time and the GPS time does not contain a zero date. In every other case,
                        // including zero-date records, history_update is called instead.
                        SQLdataHelper sqLdataHelper = SQLdataHelper.getInstance();

                        //接著判斷這筆資料是否存在
                        if (!sqLdataHelper.history_isDataExist(deviceDetail.getIMEI(),
                                deviceDetail.getRequestTime()) &&
                                !deviceDetail.getGPSTime().contains("0000/00/00") &&
                                !deviceDetail.getGPSTime().contains("0000-00-00")) {

                            sqLdataHelper.history_add(deviceDetail);

                        } else {
                            //把這筆歷史資料更新
                            sqLdataHelper.history_update(deviceDetail);
                        }

                    }

                    if ("MiniSentry".equals(parser.getName())) {
                    }
                    break;
            }

            //取得Event
            eventType = parser.next();
        }
    }

    //將座標轉成地圖可用的經緯度：S開頭代表南緯，把S替換成-；其他則去掉第一個字
    private String convertLat(String getLat){
        // Callers pass only values that contain N or S, so the string is never empty and
        // substring(0, 1) always has a character. replace changes every S in the string, not only
        // the first one.
        return getLat.substring(0, 1).equals("S") ? getLat.replace("S", "-") : getLat.substring(1);
    }

    //將座標轉成地圖可用的經緯度：W開頭代表西經，把W替換成-；其他則去掉第一個字
    private String convertLng(String getLng){
        // Callers pass only values that contain W or E, so substring(0, 1) always has a character
        // to compare.
        return getLng.substring(0, 1).equals("W") ? getLng.replace("W", "-") : getLng.substring(1);
    }

    private void sendBroadcast(boolean success) {

        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        Intent intent = new Intent(StaticValues.BroacastLoadDataFinish.action);

        intent.putExtra(StaticValues.BroacastLoadDataFinish.isSuccess, success);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setExceptionLog(String pIMEI, String pURL, String pError, String pInputSteam){
        // Identifies the device in the Crashlytics report by its IMEI and records the request URL,
        // so the recordException call that follows is tagged with the failing request.
        BaseApplication.getCrashlytics().setUserId(pIMEI);
        BaseApplication.getCrashlytics().setCustomKey("API URL", pURL);
        BaseApplication.getCrashlytics().log("6 , " + pError + " , " + (pInputSteam == null ? "Input stream null." : pInputSteam));
    }
}
