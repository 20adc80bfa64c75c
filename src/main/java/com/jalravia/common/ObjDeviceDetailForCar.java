/*
 * Adds Dir, Dist, Volt and Mode_GPS to the device status; these are separate from the parent's
 * Direction, Distance, Voltage and GPS_Mode. It also shadows Speed and GPS_HDOP with private
 * copies of its own.
 */
package com.jalravia.common;

import java.io.Serializable;

public class ObjDeviceDetailForCar extends ObjDeviceDetail implements Serializable {

    /**
     * Reads this class's own Speed field; the setter also writes the parent's private one, which
     * the inherited toString prints.
     */
    @Override
    public String getSpeed() {
        return Speed;
    }

    @Override
    public void setSpeed(String speed) {
        super.setSpeed(speed);
        Speed = speed;
    }


    /**
     * Reads Dir only; the parent's setDirection never changes it, so the two must be set
     * separately.
     */
    public String getDir() {
        return Dir;
    }

    public void setDir(String dir) {
        Dir = dir;
    }

    public String getDist() {
        return Dist;
    }

    public void setDist(String dist) {
        Dist = dist;
    }

    public String getVolt() {
        return Volt;
    }

    public void setVolt(String volt) {
        Volt = volt;
    }

    public String getMode_GPS() {
        return Mode_GPS;
    }

    public void setMode_GPS(String mode_GPS) {
        Mode_GPS = mode_GPS;
    }

    @Override
    public String getGPS_HDOP() {
        return GPS_HDOP;
    }

    /**
     * Writes the parent's copy first, so the inherited toString prints the value, and then writes
     * this class's copy, which getGPS_HDOP returns.
     */
    @Override
    public void setGPS_HDOP(String GPS_HDOP) {
        super.setGPS_HDOP(GPS_HDOP);
        this.GPS_HDOP = GPS_HDOP;
    }

    private  String  GPS_HDOP;
    private  String   Speed;
    private  String   Dir;
    private  String   Dist;
    private  String   Volt;
    private  String   Mode_GPS;


}
