/*
 * Holds the latest status of one tracked device as plain strings, together with the Google Maps
 * Marker that shows it on a map, and is Serializable so it can be handed between Android
 * components. Callers fill it through setters and read it back through getters. Almost every
 * accessor stores or returns its field unchanged, with no parsing or range checks. The four
 * coordinate getters are the exception: they return a field only when JavaCommon.isNumber accepts
 * it, and otherwise return "0". toString prints the raw fields, so it can show values that those
 * getters would replace.
 */
package com.jalravia.common;

import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

public  class ObjDeviceDetail  implements Serializable {
    /**
     * Map marker for this device, kept apart from the reported status; it stays null until
     * setMarker is called, so getMarker can return null.
     */
    private  Marker  marker;

    /**
     * The IMEI is kept as a string; nothing here checks its length or digits.
     */
    private  String IMEI;//代表這一台設備
    private  String Model;//設備型號

    /**
     * Stored and returned as given, and null if it was never set.
     */
    private  String  NickName;

    private  String   OnLine;//是否在線
    /**
     * RequestTime, GPSTime, GPSTimeFix and TimeZone are kept as unparsed strings, so any format or
     * zone handling happens in the code that reads them.
     */
    private  String   RequestTime;
    private  String   GPSTime;
    private  String   GPSTimeFix;
    private  String   TimeZone;
    /**
     * Lat and Lng keep whatever text was set, even if it is not numeric; getLat and getLng apply
     * the "0" fallback when they are read, not when they are written.
     */
    private  String   Lat;
    private  String   Lng;
    /**
     * The ChinaOffset pair is stored apart from Lat and Lng, and is read back through the same
     * numeric check and "0" fallback.
     */
    private  String   ChinaOffset_Lat;
    private  String   ChinaOffset_Lng;
    /**
     * Speed and GPS_HDOP are private here, so ObjDeviceDetailForCar keeps its own copies of them,
     * and its setters write both copies.
     */
    private  String   Speed;
    private  String   Direction;
    private  String   Distance;

    /**
     * The remaining status fields, flags included, are strings too; a getter returns null for any
     * field that was never set, and callers must compare the values against the ones they expect.
     */
    private  String   Voltage;
    private  String   CSQ;
    private  String   GPSStatus;
    private  String   BTN_SOS;
    private  String   BTN_Park;
    private  String   BTN_Power;
    private  String   BTN_Geo;
    private  String   Mode_Power;
    private  String   Mode_Charge;
    private  String   Mode_Still;
    private  String   Mode_History;
    private  String   Mode_ACC;
    private  String   Mode_OilPower;
    private  String   Mode_LowBattery;
    private  String   Mode_DeviceOnOff;
    private  String   Mode_PowerSaving;
    /**
     * GPS_Numm uses this spelling in its getter, its setter and its toString label, so a rename
     * must change all three together.
     */
    private  String   GPS_Numm;
    private  String   GPS_Signal;
    private  String   Glonass_Num;
    private  String   Glonass_Signal;
    private  String   GPS_Mode;
    private  String   GPS_HDOP;
    private  String   FW_Version;
    private  String   LAC;
    private  String   CID;


    /**
     * Joins every field in declaration order into one line and wraps string values in single
     * quotes; the marker is printed through its own toString, without quotes. It reads the fields
     * directly, so an unset Lat prints as Lat='null' while getLat returns "0", and a Lat of "abc"
     * prints as Lat='abc'.
     */
    @Override
    public String toString() {
        return "ObjDeviceDetail{" +
                "marker=" + marker +
                ", IMEI='" + IMEI + '\'' +
                ", Model='" + Model + '\'' +
                ", NickName='" + NickName + '\'' +
                ", OnLine='" + OnLine + '\'' +
                ", RequestTime='" + RequestTime + '\'' +
                ", GPSTime='" + GPSTime + '\'' +
                ", GPSTimeFix='" + GPSTimeFix + '\'' +
                ", TimeZone='" + TimeZone + '\'' +
                ", Lat='" + Lat + '\'' +
                ", Lng='" + Lng + '\'' +
                ", ChinaOffset_Lat='" + ChinaOffset_Lat + '\'' +
                ", ChinaOffset_Lng='" + ChinaOffset_Lng + '\'' +
                ", Speed='" + Speed + '\'' +
                ", Direction='" + Direction + '\'' +
                ", Distance='" + Distance + '\'' +
                ", Voltage='" + Voltage + '\'' +
                ", CSQ='" + CSQ + '\'' +
                ", GPSStatus='" + GPSStatus + '\'' +
                ", BTN_SOS='" + BTN_SOS + '\'' +
                ", BTN_Park='" + BTN_Park + '\'' +
                ", BTN_Power='" + BTN_Power + '\'' +
                ", BTN_Geo='" + BTN_Geo + '\'' +
                ", Mode_Power='" + Mode_Power + '\'' +
                ", Mode_Charge='" + Mode_Charge + '\'' +
                ", Mode_Still='" + Mode_Still + '\'' +
                ", Mode_History='" + Mode_History + '\'' +
                ", Mode_ACC='" + Mode_ACC + '\'' +
                ", Mode_OilPower='" + Mode_OilPower + '\'' +
                ", Mode_LowBattery='" + Mode_LowBattery + '\'' +
                ", Mode_DeviceOnOff='" + Mode_DeviceOnOff + '\'' +
                ", Mode_PowerSaving='" + Mode_PowerSaving + '\'' +
                ", GPS_Numm='" + GPS_Numm + '\'' +
                ", GPS_Signal='" + GPS_Signal + '\'' +
                ", Glonass_Num='" + Glonass_Num + '\'' +
                ", Glonass_Signal='" + Glonass_Signal + '\'' +
                ", GPS_Mode='" + GPS_Mode + '\'' +
                ", GPS_HDOP='" + GPS_HDOP + '\'' +
                ", FW_Version='" + FW_Version + '\'' +
                ", LAC='" + LAC + '\'' +
                ", CID='" + CID + '\'' +
                '}';
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getOnLine() {
        return OnLine;
    }

    public void setOnLine(String onLine) {
        OnLine = onLine;
    }

    public String getRequestTime() {
        return RequestTime;
    }

    public void setRequestTime(String requestTime) {
        RequestTime = requestTime;
    }

    public String getGPSTime() {
        return GPSTime;
    }

    public void setGPSTime(String GPSTime) {
        this.GPSTime = GPSTime;
    }

    public String getGPSTimeFix() {
        return GPSTimeFix;
    }

    public void setGPSTimeFix(String GPSTimeFix) {
        this.GPSTimeFix = GPSTimeFix;
    }

    public String getTimeZone() {
        return TimeZone;
    }

    public void setTimeZone(String timeZone) {
        TimeZone = timeZone;
    }

    /**
     * Returns Lat only when JavaCommon.isNumber returns true for it, and returns the string "0" in
     * every other case. For example, if Lat is "N/A" and isNumber returns false for it, the caller
     * receives "0" rather than the stored text.
     */
    public String getLat() {
        if(JavaCommon.isNumber(Lat)) {
            return Lat;
        }
        else
        {
            return "0";
        }
    }

    /**
     * Stores the value without any check; validation happens only in getLat, so toString still
     * prints the raw text.
     */
    public void setLat(String lat) {
        Lat = lat;

    }

    /**
     * Same rule as getLat, applied to Lng.
     */
    public String getLng() {
        if(JavaCommon.isNumber(Lng)) {
            return Lng;
        }
        else
        {
            return "0";
        }
    }

    public void setLng(String lng) {
        Lng = lng;
    }

    /**
     * Same numeric check and "0" fallback as getLat, applied to ChinaOffset_Lat.
     */
    public String getChinaOffset_Lat() {
        if(JavaCommon.isNumber(ChinaOffset_Lat)) {
            return ChinaOffset_Lat;
        }
        else
        {
            return "0";
        }
    }

    public void setChinaOffset_Lat(String chinaOffset_Lat) {
        ChinaOffset_Lat=chinaOffset_Lat;
    }

    public String getChinaOffset_Lng() {
        if(JavaCommon.isNumber(ChinaOffset_Lng)) {
            return ChinaOffset_Lng;
        }
        else
        {
            return "0";
        }
    }

    public void setChinaOffset_Lng(String chinaOffset_Lng) {
        ChinaOffset_Lng = chinaOffset_Lng;
    }

    /**
     * Returns the raw Speed; ObjDeviceDetailForCar overrides this method to read its own field
     * instead.
     */
    public String getSpeed() {
        return Speed;
    }

    public void setSpeed(String speed) {
        Speed = speed;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public String getVoltage() {
        return Voltage;
    }

    public void setVoltage(String voltage) {
        Voltage = voltage;
    }

    public String getCSQ() {
        return CSQ;
    }

    public void setCSQ(String CSQ) {
        this.CSQ = CSQ;
    }

    public String getGPSStatus() {
        return GPSStatus;
    }

    public void setGPSStatus(String GPSStatus) {
        this.GPSStatus = GPSStatus;
    }

    public String getBTN_SOS() {
        return BTN_SOS;
    }

    public void setBTN_SOS(String BTN_SOS) {
        this.BTN_SOS = BTN_SOS;
    }

    public String getBTN_Park() {
        return BTN_Park;
    }

    public void setBTN_Park(String BTN_Park) {
        this.BTN_Park = BTN_Park;
    }

    public String getBTN_Power() {
        return BTN_Power;
    }

    public void setBTN_Power(String BTN_Power) {
        this.BTN_Power = BTN_Power;
    }

    public String getBTN_Geo() {
        return BTN_Geo;
    }

    public void setBTN_Geo(String BTN_Geo) {
        this.BTN_Geo = BTN_Geo;
    }

    public String getMode_Power() {
        return Mode_Power;
    }

    public void setMode_Power(String mode_Power) {
        Mode_Power = mode_Power;
    }

    public String getMode_Charge() {
        return Mode_Charge;
    }

    public void setMode_Charge(String mode_Charge) {
        Mode_Charge = mode_Charge;
    }

    public String getMode_Still() {
        return Mode_Still;
    }

    public void setMode_Still(String mode_Still) {
        Mode_Still = mode_Still;
    }

    public String getMode_History() {
        return Mode_History;
    }

    public void setMode_History(String mode_History) {
        Mode_History = mode_History;
    }

    public String getMode_ACC() {
        return Mode_ACC;
    }

    public void setMode_ACC(String mode_ACC) {
        Mode_ACC = mode_ACC;
    }

    public String getMode_OilPower() {
        return Mode_OilPower;
    }

    public void setMode_OilPower(String mode_OilPower) {
        Mode_OilPower = mode_OilPower;
    }

    public String getMode_LowBattery() {
        return Mode_LowBattery;
    }

    public void setMode_LowBattery(String mode_LowBattery) {
        Mode_LowBattery = mode_LowBattery;
    }

    public String getMode_DeviceOnOff() {
        return Mode_DeviceOnOff;
    }

    public void setMode_DeviceOnOff(String mode_DeviceOnOff) {
        Mode_DeviceOnOff = mode_DeviceOnOff;
    }

    public String getMode_PowerSaving() {
        return Mode_PowerSaving;
    }

    public void setMode_PowerSaving(String mode_PowerSaving) {
        Mode_PowerSaving = mode_PowerSaving;
    }

    public String getGPS_Numm() {
        return GPS_Numm;
    }

    public void setGPS_Numm(String GPS_Numm) {
        this.GPS_Numm = GPS_Numm;
    }

    public String getGPS_Signal() {
        return GPS_Signal;
    }

    public void setGPS_Signal(String GPS_Signal) {
        this.GPS_Signal = GPS_Signal;
    }

    public String getGlonass_Num() {
        return Glonass_Num;
    }

    public void setGlonass_Num(String glonass_Num) {
        Glonass_Num = glonass_Num;
    }

    public String getGlonass_Signal() {
        return Glonass_Signal;
    }

    public void setGlonass_Signal(String glonass_Signal) {
        Glonass_Signal = glonass_Signal;
    }

    public String getGPS_Mode() {
        return GPS_Mode;
    }

    public void setGPS_Mode(String GPS_Mode) {
        this.GPS_Mode = GPS_Mode;
    }

    /**
     * Overridden in ObjDeviceDetailForCar, whose setter also calls this class's setGPS_HDOP, so
     * both stored copies match.
     */
    public String getGPS_HDOP() {
        return GPS_HDOP;
    }

    public void setGPS_HDOP(String GPS_HDOP) {
        this.GPS_HDOP = GPS_HDOP;
    }

    public String getFW_Version() {
        return FW_Version;
    }

    public void setFW_Version(String FW_Version) {
        this.FW_Version = FW_Version;
    }

    public String getLAC() {
        return LAC;
    }

    public void setLAC(String LAC) {
        this.LAC = LAC;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }
}
