/*
 * Turns a packed history string into ObjDeviceDetailForCar records, one per @-separated chunk,
 * with fields separated by #. Each record gets the given IMEI. Latitude and longitude start with a
 * hemisphere letter, which becomes a sign.
 */
package com.jalravia.network_common;

import com.jalravia.common.JavaCommon;
import com.jalravia.common.ObjDeviceDetailForCar;

import java.util.ArrayList;
import java.util.List;

public class GetHistoryData {

    public static List<ObjDeviceDetailForCar> parseDataToList(String IMEI , String dataString){
        List<ObjDeviceDetailForCar> objDeviceDetailForCarList = new ArrayList<>();
        // When JavaCommon.isNull accepts the input, an empty list is returned.
        if(JavaCommon.isNull(dataString)){
            return objDeviceDetailForCarList;
        }

        String[] time_string = dataString.split("@");
        for(int i=0; i<time_string.length; i++){
            // Each record needs at least 12 fields, or indexing throws
            // ArrayIndexOutOfBoundsException. Field 0 fills both times and field 1 is never read.
            String[] data = time_string[i].split("#");
            ObjDeviceDetailForCar ot = new ObjDeviceDetailForCar();
            ot.setIMEI(IMEI);
            ot.setGPSTime(data[0]);
            ot.setRequestTime(data[0]);
            ot.setLat(convertLat(data[2]));
            ot.setLng(convertLng(data[3]));
            ot.setSpeed(data[4]);
            ot.setDir(data[5]);
            ot.setDist(data[6]);
            ot.setVolt(data[7]);
            ot.setCSQ(data[8]);
            ot.setGPSStatus(data[9]);
            ot.setMode_GPS(data[10]);
            ot.setGPS_HDOP(data[11]);
            objDeviceDetailForCarList.add(ot);
        }

        return objDeviceDetailForCarList;

    }

    private static String convertLat(String latString){
        // Example: S25.03 gives -25.03 and N25.03 gives 25.03. Any first letter other than S is
        // simply dropped.
        if(latString.substring(0, 1).equals("S")){
            return latString.replace("S", "-");
        }else {
            return latString.substring(1);
        }
    }

    private static String convertLng(String lngString){
        // Example: W121.5 gives -121.5 and E121.5 gives 121.5. Any first letter other than W is
        // simply dropped.
        if(lngString.substring(0, 1).equals("W")){
            return lngString.replace("W", "-");
        }else {
            return lngString.substring(1);
        }
    }
}
