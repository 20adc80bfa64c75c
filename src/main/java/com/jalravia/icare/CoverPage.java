/*
 * Runs the splash screen's startup chain, where each step starts the next from an AsyncTask
 * callback. After permissions are granted and a socket check reaches a public host, it fetches an
 * announcement and may show it. It then checks the device's client id with the server, updating or
 * registering it as needed, and finally opens MainActivity. Retry counters held in fields cap each
 * network step, and every failure of the client-id steps still ends in MainActivity. A failed
 * connectivity check shows a no-network toast and closes the screen instead, and onDestroy cancels
 * the tracked tasks so a late reply cannot resume the chain.
 */
package com.jalravia.icare;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravia.common.AnnouncementDialog;
import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.network_common.ConnectivityCheck;
import com.jalravia.network_common.GetAnnouncement;
import com.jalravia.network_common.QueryCIDbyPushToken;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.UpdateClientID;
import com.jalravia.persission.PermissionManager;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverPage extends BaseFragmentActivity {

    private ImageView coverItem;
    private RelativeLayout cover_page_root_layout;
    private TextView versionTextView;

    private UpdateClientID updateClientID;
    private QueryCIDbyPushToken queryCIDbyPushToken;
    /**
     * Extra key for an IMEI. When the extra is present and JavaCommon.isNull does not flag it,
     * that IMEI becomes the selected device before any network step.
     */
    public static final String bundleKeyForDefaultImei = "bundleKeyForDefaultImei";
    private String server_cid;

    private int RegisterCidCount = 0;

    private GetAnnouncement getAnnouncement;
    /**
     * Counts announcement retries for the life of the activity. It is never reset, so the limit
     * covers every fetch this screen makes.
     */
    private int getAnnouncementRetryTimes = 0;
    private static final int GET_ANNOUNCEMENT_RETRY_LIMIT = 3;

    /**
     * Like RegisterCidCount, this caps GetUpdateClientID at three retries after the first request,
     * and neither counter is reset.
     */
    private int UploadCidCount = 0;

    /**
     * Kept so that a dialog still showing is dismissed before a new one replaces it.
     */
    private AnnouncementDialog announcementDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_page);

        getBundle();
        findviews();

        int[] initCoverItemLocation = new int[2];
        coverItem.getLocationInWindow(initCoverItemLocation);

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTextView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the package info, the version label keeps its layout text.
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // When this check fails, the chain can still start from onRequestPermissionsResult once
        // every permission is granted.
        if(PermissionManager.getInst(this).checkPermision(this)){

            ConnectivityCheck cc = new ConnectivityCheck(getApplicationContext());
            // The same availability check runs again inside doToNext. Failing it here closes the
            // screen before any socket test.
            if(cc.isNetworkAvailable()){

                doToNext();

            }else{
                //next,network error.
                Toast.makeText(getApplicationContext(),getString(R.string.cmwr_warning_toast_nonetwork),Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }


    private void doToNext(){

        ConnectivityCheck cc = new ConnectivityCheck(this);
        if(cc.isNetworkAvailable()) {

            // Opens a socket to the Google DNS host on port 53. Only if that fails is the
            // Microsoft host tried on port 80, and only when both fail does the screen close with
            // a no-network toast.
            cc.haveInternet_Socket(ConnectivityCheck.Hostname.GoogleDNS.toString(), 53, new ConnectivityCheck.OnDetermineTaskCompleted() {
                @Override
                public void onTaskCompleted(Boolean result) {
                    if (result) {
                        Log.i("tag", "CoverPage, connectivity check success. (Socket) (Google DNS)");
                        BaseApplication.getCrashlytics().log("CoverPage, connectivity check success. (Socket) (Google DNS)");
                        GetAnnouncementNextStep();
                    } else {
                        Log.i("tag", "CoverPage, connectivity check failed. (Socket) (Google DNS)");
                        BaseApplication.getCrashlytics().log("CoverPage, connectivity check failed. (Socket) (Google DNS)");
                        new ConnectivityCheck(CoverPage.this).haveInternet_Socket(ConnectivityCheck.Hostname.Microsoft.toString(), 80, new ConnectivityCheck.OnDetermineTaskCompleted() {
                            @Override
                            public void onTaskCompleted(Boolean result) {
                                if (result) {
                                    Log.i("tag", "CoverPage, connectivity check success. (Socket) (Microsoft)");
                                    BaseApplication.getCrashlytics().log("CoverPage, connectivity check success. (Socket) (Microsoft)");
                                    GetAnnouncementNextStep();
                                } else {
                                    Log.i("tag", "CoverPage, connectivity check failed. (Socket) (Microsoft)");
                                    BaseApplication.getCrashlytics().log("CoverPage, connectivity check failed. (Socket) (Microsoft)");
                                    Toast.makeText(CoverPage.this.getApplicationContext(),getString(R.string.cmwr_warning_toast_nonetwork),Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        });
                    }
                }
            });
        } else{
            Log.i("tag", "CoverPage, connectivity check failed. Network unavailable.");
            BaseApplication.getCrashlytics().log("CoverPage, connectivity check failed. Network unavailable.");
            Toast.makeText(getApplicationContext(),getString(R.string.cmwr_warning_toast_nonetwork),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each call builds a new task, since an AsyncTask runs only once. The field keeps the latest
     * task so onDestroy can cancel it.
     */
    private void GetAnnouncementNextStep(){

        getAnnouncement = new GetAnnouncement(CoverPage.this) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null reply is treated as a failed fetch and goes to the retry path. Any reply
                // text goes to parseAnnouncement.
                if(s != null){
                    parseAnnouncement(s);
                }else{
                    GetAnnouncementRetry();
                }
            }
        };
        getAnnouncement.execute();
    }

    private void GetAnnouncementRetry(){

        Log.i("tag", "Get announcement retry: " + getAnnouncementRetryTimes + " times");

        // Allows four requests in total. Failures with the counter at 0, 1 and 2 each bump it and
        // fetch again. The fourth failure, with the counter at 3, skips the announcement and moves
        // on to the client-id query.
        if(getAnnouncementRetryTimes < GET_ANNOUNCEMENT_RETRY_LIMIT){
            getAnnouncementRetryTimes++;
            GetAnnouncementNextStep();
        }else{
            GetQueryCIDbyPushToken();
        }
    }

    private void parseAnnouncement(String s) {

        long nowtime = new DateTime().getMillis();

        // A null reply gets a generic warning dialog built from local strings. Its OK button
        // continues the chain the same way a real announcement's does.
        if (s == null) {
            HashMap<String, String> hashMap = new HashMap<String, String>();

            hashMap.put("msg_title", getString(R.string.cmwr_warning_title));
            hashMap.put("msg_content", getString(R.string.cmwr_warning_toast_bulletinnotresponce));

            if (announcementDialog != null && announcementDialog.getDialog() != null && announcementDialog.getDialog().isShowing() == true) {
                announcementDialog.getDialog().dismiss();
            }
            announcementDialog = new AnnouncementDialog(hashMap, okClickListener);
            announcementDialog.showAllowingStateLoss(getSupportFragmentManager(), AnnouncementDialog.class.getSimpleName());

        } else {
            HashMap<String, String> announcementMap = getAnnouncement.parseJsonToMap(s);
            // A reply that does not parse into a map, or has no tbkey, shows nothing and goes
            // straight to the client-id query.
            if (announcementMap != null && !TextUtils.isEmpty(announcementMap.get("tbkey"))) {
                SettingAppPreferencesCommon preferencesCommon = new SettingAppPreferencesCommon(this);
                // The comparisons below read index 0 as a stored announcement key and index 1 as a
                // time in milliseconds.
                String[] settingResult = preferencesCommon.getNoShowId();

                if (settingResult[0].equals(announcementMap.get("tbkey"))) {
                    // An announcement whose key matches the stored one is shown again only once
                    // more than 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the stored
                    // time. For example, a stored time of 1,000,000 and a current time of
                    // 50,000,000 differ by 49,000,000, so the announcement is skipped.
                    if ((nowtime - Long.valueOf(settingResult[1])) > 24 * 60 * 60 * 1000) {
                        if (announcementDialog != null && announcementDialog.getDialog() != null && announcementDialog.getDialog().isShowing() == true) {
                            announcementDialog.getDialog().dismiss();
                        }
                        announcementDialog = new AnnouncementDialog(announcementMap, okClickListener);
                        announcementDialog.showAllowingStateLoss(getSupportFragmentManager(), AnnouncementDialog.class.getSimpleName());
                    } else {
                        GetQueryCIDbyPushToken();
                    }
                } else {
                    // An announcement whose key differs from the stored one is always shown,
                    // whatever the stored time.
                    if (announcementDialog != null && announcementDialog.getDialog() != null && announcementDialog.getDialog().isShowing() == true) {
                        announcementDialog.getDialog().dismiss();
                    }
                    announcementDialog = new AnnouncementDialog(announcementMap, okClickListener);
                    announcementDialog.showAllowingStateLoss(getSupportFragmentManager(), AnnouncementDialog.class.getSimpleName());
                }

            } else {
                GetQueryCIDbyPushToken();
            }
        }
    }

    /**
     * Runs in onCreate before any network step, so a passed IMEI is already the selected device
     * when MainActivity opens.
     */
    private void getBundle() {
        Bundle bundle = getIntent().getExtras();


        if (bundle != null) {

            String imei = bundle.getString(bundleKeyForDefaultImei);

            if (JavaCommon.isNull(imei) == false) {
                BaseApplication.setNowSelectIMEI(imei);
            }

        }
    }

    /**
     * Pressing OK on any announcement dialog continues with the client-id query, so the chain
     * waits for the user while a dialog is up.
     */
    private AnnouncementDialog.OkClickListener okClickListener = new AnnouncementDialog.OkClickListener() {


        @Override
        public void okClick(View view) {
            GetQueryCIDbyPushToken();
        }
    };

    /**
     * STATUS "00" compares the local device id with RESULT and updates only on a mismatch. "32"
     * registers the id. Any other status, no reply or an unreadable one, updates with isQueryCid
     * true and the server_cid field, which is still null if no "00" reply has set it.
     */
    private void GetQueryCIDbyPushToken(){
        queryCIDbyPushToken = new QueryCIDbyPushToken(this) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if(s != null){

                    try {

                        JSONObject jsonObject = new JSONObject(s);
                        String status = jsonObject.getString("STATUS");
                        if(status.equals("00")){
                            String client_id = new GetLocalDeviceId(CoverPage.this).start();
                            server_cid = jsonObject.getString("RESULT");
                            Log.i("server_cid", "server_cid:"+server_cid+",device_cid:"+client_id);

                            if(!client_id.equals(server_cid)){
                                GetUpdateClientID(false, server_cid);
                            }else{
                                //Next StartToMainActivity. (equal)
                                startToMainActivity();
                            }

                        }else if(status.equals("32")){
                            //do RegCid
                            new RegisterCidAsyncTask().execute();
                        }else {
                            GetUpdateClientID(true, server_cid);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        GetUpdateClientID(true, server_cid);
                    }
                }else{
                    GetUpdateClientID(true, server_cid);
                }

            }
        };
        queryCIDbyPushToken.execute();
    }

    /**
     * Sends the client-id update and retries it with the same arguments while STATUS is not "00",
     * up to three retries after the first request. An unreadable or null reply opens MainActivity,
     * and so does the last failed retry, after a server-error toast.
     */
    private void GetUpdateClientID(Boolean isQueryCid, final String server_cid){
        updateClientID = new UpdateClientID(this, isQueryCid, server_cid) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                if(s != null){

                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if(jsonObject.getString("STATUS").equals("00")){
                            Log.i("GetUpdateClientID","True");
                            startToMainActivity();

                        }else{
                            if(UploadCidCount < 3){
                                UploadCidCount ++;
                                GetUpdateClientID(isQueryCid, server_cid);
                            }else {
                                Toast.makeText(CoverPage.this, getString(R.string.server_error), Toast.LENGTH_LONG).show();
                                startToMainActivity();
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        startToMainActivity();
                    }
                }else{
                    startToMainActivity();
                }

            }
        };
        updateClientID.execute();
    }

    private void findviews() {
        cover_page_root_layout = (RelativeLayout) findViewById(R.id.cover_page_root_layout);

        versionTextView = (TextView) findViewById(R.id.version_tv);

        coverItem = (ImageView) findViewById(R.id.cover_item);
    }


    private void startToMainActivity() {

        // A single 500 ms countdown whose tick does nothing, used as a short delay before
        // MainActivity opens.
        CountDownTimer timer = new CountDownTimer(500, 500) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {
                // The user left the splash meanwhile: the main screen is not opened behind them.
                if (isDestroyed()) return;
                Intent intent = new Intent(CoverPage.this, MainActivity.class);
                // If MainActivity is already in this task, CLEAR_TOP closes the activities above
                // it rather than stacking a second copy. finish then takes the splash screen off
                // the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        };

        timer.start();

    }

    @Override
    protected void onDestroy() {

        // Cancelling with true means onPostExecute is not called, so a late announcement or
        // client-id reply cannot drive the flow after the activity is destroyed.
        if (getAnnouncement != null && getAnnouncement.getStatus() == AsyncTask.Status.RUNNING) {
            getAnnouncement.cancel(true);
            // onCancelled comes only once the request returns; the dialog goes with this screen.
            getAnnouncement.dismissDialog();
        }
        // These two tasks are cancelled in any state. Cancelling a task that has already finished
        // has no effect.
        if (queryCIDbyPushToken != null) queryCIDbyPushToken.cancel(true);
        if (updateClientID != null) updateClientID.cancel(true);

        super.onDestroy();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionManager.PERMISSION_RESULT:
                //判別權限是否同意
                boolean isAllGranted = grantResults.length == 0 ? false : true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                    }
                }
                //同意
                if (isAllGranted) {
                    doToNext();

                    //不同意, 再詢問一次
                }else{
                    // Asks again after any refusal. The chain does not start until every result is
                    // PERMISSION_GRANTED.
                    PermissionManager.getInst(this).checkPermision(this);
                }
        }
    }


    /**
     * Registers this device's local id with the gateway and opens MainActivity when the reply
     * contains "DONE". Any other reply starts a fresh task, up to three retries after the first.
     * After that, a server-error toast is shown and MainActivity opens anyway.
     */
    class RegisterCidAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // Each attempt, retries included, waits 300 ms on the background thread before sending
            // its request.
            SystemClock.sleep(300);

            String RegCid = new GetLocalDeviceId(CoverPage.this).start();
            // The id is appended to the query string as it is, with no URL encoding.
            String url = "https://gateway.example:443/Gateway.aspx?MODE=REGCLIENT&CID="+RegCid;
            return new ReadHtmlString().getHtmlString(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result.contains("DONE")){
                startToMainActivity();
            }else if(!result.contains("DONE") && RegisterCidCount < 3){
                RegisterCidCount ++;
                new RegisterCidAsyncTask().execute();
            }else {
                Toast.makeText(CoverPage.this,getString(R.string.server_error),Toast.LENGTH_LONG).show();
                startToMainActivity();
            }
        }
    }

}
