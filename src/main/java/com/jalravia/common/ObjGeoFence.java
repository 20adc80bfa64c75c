/*
 * Holds one geo-fence setting for a device: center coordinates, an int range, an inout string, an
 * enable flag, and a geoNum that starts as "1". The coordinate setters round values to five
 * decimals before storing them.
 */
package com.jalravia.common;

public class ObjGeoFence {


    private String  geoNum="1";

    private String  imei;
    private double  lat;
    private double  lng;
    private int    range;
    private String  inout;
    private boolean enable;

    /**
     * Leaves lat, lng and range at 0, imei and inout null, and enable false.
     */
    public ObjGeoFence() {
    }



    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public double getLat() {
        return lat;
    }

    /**
     * For example, 25.0123456 times 1e5 is 2501234.56; Math.round gives 2501235, and dividing back
     * stores about 25.01235.
     */
    public void setLat(double lat) {
        lat=Math.round(lat* 1e5);//四舍五入去掉小數點第六位數以後的值
        this.lat=lat/1e5;//保留小數點第五位


    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {

        lng=Math.round(lng* 1e5);//四舍五入去掉小數點第六位數以後的值
        this.lng=lng/1e5;//保留小數點第五位

    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getInout() {
        return inout;
    }

    public void setInout(String inout) {
        this.inout = inout;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }


    public String getGeoNum() {
        return geoNum;
    }

    public void setGeoNum(String geoNum) {
        this.geoNum = geoNum;
    }


}
