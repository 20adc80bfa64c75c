/*
 * Converts between metres and map coordinates for circles, treating the Earth as a sphere.
 */
package com.jalravia.common;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MapCalculation {

    private static final double RADIUS_OF_EARTH_METERS = 6371009;

    /**
     * 取的地圖上的圓形範圍上一個LatLng(求經度)
     *
     * @param center
     * @param radius
     * @return
     */
    public static LatLng toRadiusLatLng(LatLng center, double radius) {

        // Converts metres to degrees of longitude: radius/R gives the central angle, and dividing
        // by cos(latitude) widens it because meridians converge. For example, 1000 m at latitude
        // 60 gives about 0.00899 / 0.5 ≈ 0.018 degrees.
        double radiusAngle = Math.toDegrees(radius / RADIUS_OF_EARTH_METERS) /
                Math.cos(Math.toRadians(center.latitude));

        return new LatLng(center.latitude, center.longitude + radiusAngle);
    }


    /**
     * 透過兩點座標取的公尺數
     *
     * @param center
     * @param radius
     * @return
     */
    public static double toRadiusMeters(LatLng center, LatLng radius) {

        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(center.latitude, center.longitude,
                radius.latitude, radius.longitude, result);
        return result[0];
    }

}
