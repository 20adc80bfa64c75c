/*
 * Serializable record of one notification. It holds the device IMEI, an int GcmType, date_time and
 * received_time strings, AppName and a HasCID string, plus an id and a selected flag. Each
 * accessor simply stores or returns its field.
 */
package com.jalravia.common;

import java.io.Serializable;

/**
 * One notification entry. The fields are package-private, so classes in com.jalravia.common can
 * read them without the getters. selected starts false and id starts at 0.
 */
public class ObjNotificationMsg implements Serializable {
    /**
     * Nothing here assigns id; it stays 0 until setId is called, so new entries share the same id
     * until each one is set.
     */
    long id;
    String IMEI;
    int GcmType;
    String date_time;
    String received_time;
    boolean selected;
    String AppName;
    /**
     * HasCID is a String rather than a boolean, so its accepted values are decided by whatever
     * code sets it.
     */
    String HasCID;

    /**
     * selected is independent of the other fields; changing it affects nothing else in the entry.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getId() {  return id; }

    public void setId(long id) {   this.id=id;  }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public int getGcmType() {
        return GcmType;
    }

    public void setGcmType(int gcmType) {
        GcmType = gcmType;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public String getReceived_time() {
        return received_time;
    }

    public void setReceived_time(String received_time) {
        this.received_time = received_time;
    }

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public String getHasCID() {
        return HasCID;
    }

    public void setHasCID(String hasCID) {
        HasCID = hasCID;
    }
}
