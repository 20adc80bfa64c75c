/*
 * Pairs a device imei with an int intervalTime; nothing checks the interval, so zero or negative
 * values are stored as given.
 */
package com.jalravia.common;

public class ObjParameter {



    private String  imei;
    private int     intervalTime;


    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

}
