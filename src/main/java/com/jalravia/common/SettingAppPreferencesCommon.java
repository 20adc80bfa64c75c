/*
 * Wraps the private SharedPreferences file "AppSetting" with one getter and one setter per key.
 * Each getter supplies a default when its key is missing. Each setter writes through commit, which
 * saves synchronously on the calling thread; its boolean result is ignored here.
 */
package com.jalravia.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingAppPreferencesCommon {

    private Context context;
    private SharedPreferences sharedPreferences;

    public SettingAppPreferencesCommon(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("AppSetting", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true, as do isWarn, isRing, isVibrate, isMetric and the permission keys;
     * isShowLastRecord, isContinusAlarm, isShowNumberMarker and isShowPolyline default to false.
     */
    public boolean getIsShowLBS() {
        return sharedPreferences.getBoolean("isShowLBS", true);
    }

    public void setIsShowLBS(boolean isShow) {
        sharedPreferences.edit().putBoolean("isShowLBS", isShow).commit();
    }

    public boolean getIsWarn() {
        return sharedPreferences.getBoolean("isWarn", true);
    }

    public void setIsWarn(boolean isShow) {
        sharedPreferences.edit().putBoolean("isWarn", isShow).commit();
    }

    public boolean getIsRing() {
        return sharedPreferences.getBoolean("isRing", true);
    }

    public void setIsRing(boolean isShow) {
        sharedPreferences.edit().putBoolean("isRing", isShow).commit();
    }

    public boolean getIsVibrate() {
        return sharedPreferences.getBoolean("isVibrate", true);
    }

    public void setIsVibrate(boolean isShow) {
        sharedPreferences.edit().putBoolean("isVibrate", isShow).commit();
    }

    /**
     * Returns 1 when no map layer type has been saved.
     */
    public int getMapLayersType() {
        return sharedPreferences.getInt("mapLayersType", 1);
    }

    public void setMapLayersType(int mapType) {
        sharedPreferences.edit().putInt("mapLayersType", mapType).commit();
    }

    public boolean getShowLastRecordPoint(){
        return sharedPreferences.getBoolean("isShowLastRecord",false);
    }

    public void setShowLastRecordPoint(boolean mShowLastRecordPoint) {
        sharedPreferences.edit().putBoolean("isShowLastRecord", mShowLastRecordPoint).commit();
    }

    /**
     * Returns a two-element array: index 0 holds the value stored under "no_show_id_time" (default
     * "-1"), and index 1 holds the value under "no_show_time" (default "0").
     */
    public String[] getNoShowId(){

        return new String[]{ sharedPreferences.getString("no_show_id_time","-1"),
                sharedPreferences.getString("no_show_time","0")};
    }

    /**
     * The noShowId argument goes to the "no_show_id_time" key and noShowIdTime goes to
     * "no_show_time". The two commits are separate, so if the first succeeds and the second fails,
     * the pair is left out of step.
     */
    public void setNoShowId(String noShowId, String noShowIdTime) {
        sharedPreferences.edit().putString("no_show_id_time",noShowId ).commit();
        sharedPreferences.edit().putString("no_show_time",noShowIdTime ).commit();
    }

    public String getScreenLockPassword()
    {
        return sharedPreferences.getString("screenLockPassword","" );
    }


    public void setScreenLockPassword(String lockPassword)
    {
        sharedPreferences.edit().putString("screenLockPassword",lockPassword ).commit();
    }

    public boolean getIsUnitMetric() {
        return sharedPreferences.getBoolean("isMetric", true);
    }

    public void setIsUnitMetric(boolean isShow) {
        sharedPreferences.edit().putBoolean("isMetric", isShow).commit();
    }

    public boolean getIsContinusAlarm() {
        return sharedPreferences.getBoolean("isContinusAlarm", false);
    }

    public void setIsContinusAlarm(boolean isShow) {
        sharedPreferences.edit().putBoolean("isContinusAlarm", isShow).commit();
    }

    public boolean getIsShowNumberMarker() {

        return sharedPreferences.getBoolean("isShowNumberMarker", false);

    }

    public void setIsShowNumberMarker(boolean isShow) {
        sharedPreferences.edit().putBoolean("isShowNumberMarker", isShow).commit();
    }

    public boolean getIsShowPolyline() {
        return sharedPreferences.getBoolean("isShowPolyline", false);
    }

    /**
     * Writes the "isShowPolyline" key that getIsShowPolyline reads.
     */
    public void setisShowPolyline(boolean isShow) {
        sharedPreferences.edit().putBoolean("isShowPolyline", isShow).commit();
    }

    /**
     * perName is used directly as a key in the same file as the fixed settings, so a name equal to
     * one of them, such as "isWarn", would read that setting; names that were never saved return
     * true.
     */
    public boolean getIsFirstPermission(String perName) {
        return sharedPreferences.getBoolean(perName, true);
    }

    public void setIsFirstPermission(String perName,boolean isShow) {
        sharedPreferences.edit().putBoolean(perName, isShow).commit();
    }
}
