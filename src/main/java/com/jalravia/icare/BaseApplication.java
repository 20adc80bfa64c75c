/*
 * Sets up process-wide state when the app starts and tracks which activities are in the
 * foreground. The constructor stores the instance for the static getContext; onCreate then sets up
 * crash reporting, makes UTC the Joda default zone, creates two external-storage folders,
 * schedules the repeating alarm and picks the server app name. Resume and pause callbacks add and
 * remove activity simple names in a shared static list and record the pause time, and checkSecure
 * reads both together with the stored screen lock password.
 */
package com.jalravia.icare;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalravia.common.SettingAppPreferencesCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Set in the constructor, so getContext returns null until the platform has built the
     * application object.
     */
    private static BaseApplication instance;
    private static FirebaseCrashlytics crashlytics;
    /**
     * Simple class names of activities between resume and pause; static, so all callers share one
     * list.
     */
    private static List<String> activityList = new ArrayList<>();
    /**
     * Starts at class-load time and is reset on every pause; checkSecure measures elapsed time
     * from here.
     */
    private static long beforeLeaveTime = System.currentTimeMillis();
    private final String PROPERTY_ID;

    public BaseApplication() {
        PROPERTY_ID = "YOUR_PROPERTY_ID";
        instance = this;
    }

    public static FirebaseCrashlytics getCrashlytics() {
        return crashlytics;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean DEBUG_MODE = false;
    public static String APP_NAME_ON_SERVER = "";
    private static String NowSelectIMEI = ""; //현재 선택되어진 페트 IMEI

    public static String getNowSelectIMEI() {
        return NowSelectIMEI;
    }

    public static void setNowSelectIMEI(String now_select_IMEI) {
        NowSelectIMEI = now_select_IMEI;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        crashlytics = FirebaseCrashlytics.getInstance();
        // Joda DateTime values made without an explicit zone will use UTC from here on.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        createAppDir();
        createAppDir_sy();

        new AlarmIPet().start(getApplicationContext());

        // A debuggable build, or an app label containing the alpha name string, reports as
        // "icare-beta"; a release build with the normal label reports as "icare".
        if (isApkInDebug(this) || getApplicationName().contains(getString(R.string.app_name_alpha))) {
            APP_NAME_ON_SERVER = "icare-beta";
        } else {
            APP_NAME_ON_SERVER = "icare";
        }
        // Replaces any entries kept in the static list with a fresh empty one when the process
        // starts.
        if (activityList != null) {
            activityList.clear();
            activityList = null;
            activityList = new ArrayList<>();
        }
    }

    public static String getDir() {
        try {
            // Builds a path such as <external storage>/Android/data/<package>/; any exception
            // gives an empty string instead.
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getContext().getPackageName() + "/";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /*폴더 생성*/
    private void createAppDir() {
        File appDir = new File(getDir());
        if (!appDir.exists()) appDir.mkdirs();
    }

    public static String getTrDir() {
        try {
            // A folder at the external storage root whose leading dot hides it from normal
            // listings; an empty string is returned on failure.
            return Environment.getExternalStorageDirectory().getPath() + "/.traceez/";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    private static void createAppDir_sy() {
        File appDir_sy = new File(getTrDir());
        if (!appDir_sy.exists()) appDir_sy.mkdirs();
    }

    public static void CreateAppDir()
    {
        createAppDir_sy();

    }


    public static List<String> getActivityList() {
        return activityList;
    }

    /**
     * Returns true only when no activity is resumed, at least 5 seconds separate now from the last
     * pause in either direction, and a lock password is stored. Example: a pause at 10000 and a
     * check at 16000 gives 6000, so the result is true when a password exists; a check at 13000
     * gives false. A clock moved back 7 seconds gives -7000, which also passes.
     */
    public static boolean checkSecure() {
        if (activityList.size() == 0) {
            long now = System.currentTimeMillis();
            if (now - beforeLeaveTime >= 5000 || now - beforeLeaveTime <= -5000) {
                SettingAppPreferencesCommon saPref = new SettingAppPreferencesCommon(getContext());
                if (!saPref.getScreenLockPassword().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void addActivityLog(String name) {
        // Names added here stay unique, so two instances of the same activity class share one
        // entry.
        if (!activityList.contains(name)) {
            activityList.add(name);
        }
    }

    public static void removeActivityLog(String name) {
        // The leave time is updated even when the name is not in the list.
        beforeLeaveTime = System.currentTimeMillis();
        for (int i = 0; i < activityList.size(); i++) {
            if (activityList.get(i).equals(name)) {
                activityList.remove(i);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i("Tag", "BaseApplication onActivityResumed:" + activity.getClass().getSimpleName());
        addActivityLog(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i("Tag", "BaseApplication onActivityPaused:" + activity.getClass().getSimpleName());
        removeActivityLog(activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Reads the label the system shows for this package from PackageManager.
     */
    public String getApplicationName() {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        final String applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        return applicationName;
    }

    private boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit in the application flags; any exception counts as not
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }
}
