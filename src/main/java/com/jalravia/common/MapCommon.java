/*
 * Moves a map camera and remembers the target, or fits the camera to a set of markers.
 * changeCamera keeps the current bearing and tilt, moves or animates to the new point, and saves
 * that point in SharedPreferences on a background thread; readLastLatLng returns it later. The two
 * zoomToFixMarkers overloads differ only in whether the padding is passed in or taken as a tenth
 * of the view width.
 */
package com.jalravia.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.jalravia.icare.BaseApplication;

import java.util.List;

public class MapCommon {

	/**
	 * 地圖的移動與縮放
	 * @param map
	 * @param latitude
	 * @param longitude
	 * @param zoom
	 * @param animateChange
	 */
	public static void changeCamera(GoogleMap map , double latitude , double longitude , float zoom , boolean animateChange){

		CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(latitude, longitude))
                .zoom(zoom)
                .bearing(map.getCameraPosition().bearing)
                .tilt(map.getCameraPosition().tilt)
                .build();
		
		if (animateChange){
			
			// With a null callback, nothing is notified when the animation ends or is cancelled.
			map.animateCamera(CameraUpdateFactory.newCameraPosition(position) , null);
		} else {
			
			map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
		}

		// The point is saved straight away even if the animation is later interrupted, so the
		// stored point is the requested target.
		saveLastLatLng(latitude , longitude);
	}
	
	public static void saveLastLatLng(final double latitude , final double longitude){
		
		// commit blocks on disk, so it runs on a thread of its own. Each call starts a new thread,
		// and whichever write finishes last stays stored.
		new Thread() {
			
			@Override
			public void run() {
				super.run();
				
				// Values are stored as floats, so coordinates keep only about seven significant
				// digits.
				BaseApplication.getContext().getSharedPreferences("LastMapLatLng", Context.MODE_PRIVATE)
				.edit()
				.putFloat("lat", (float)latitude)
				.putFloat("lng", (float)longitude)
				.commit();
			}
		}.start();
		
	}
	
	public static double[] readLastLatLng(){
		
		double[] latlng = new double[2];
		SharedPreferences sharedPreferences = BaseApplication.getContext().getSharedPreferences("LastMapLatLng", Context.MODE_PRIVATE);
		// If nothing has been saved yet, both values are 0.
		latlng[0] = sharedPreferences.getFloat("lat", 0);
		latlng[1] = sharedPreferences.getFloat("lng", 0);
		
		return latlng;
	}

	/**
	 * 設定可以Fix到所有Marker的地圖範圍.適用於很多Makrer如何呈現在一個Padding中
	 *
	 * @param map
	 * @param markerList
	 * @param viewWidth
	 * @param viewHeight
	 */
	public static void zoomToFixMarkers(GoogleMap map, List<Marker> markerList, int viewWidth, int viewHeight) {


		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// A null or empty list leaves the camera unchanged, and no bounds are built from zero
		// points.
		if (markerList != null && !markerList.isEmpty()) {

			for (Marker marker : markerList) {
				builder.include(marker.getPosition());
			}
			LatLngBounds latLngBounds = builder.build();

			// For a view 1080 px wide, the padding is 108 px on each side.
			double padding = viewWidth * 0.1;
			// Because the width and height are given explicitly, this update does not depend on
			// the map view's own measured size.
			CameraUpdate cameraUpdate = CameraUpdateFactory.
					newLatLngBounds(latLngBounds,
							viewWidth, viewHeight, (int) padding);
			map.moveCamera(cameraUpdate);
		}

	}

	public static void zoomToFixMarkers(GoogleMap map, List<Marker> markerList, int viewWidth, int viewHeight, int padding) {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (markerList != null && !markerList.isEmpty()) {

			for (Marker marker : markerList) {
				builder.include(marker.getPosition());
			}
			LatLngBounds latLngBounds = builder.build();
			CameraUpdate cameraUpdate = CameraUpdateFactory.
					newLatLngBounds(latLngBounds,
							viewWidth, viewHeight, padding);
			map.moveCamera(cameraUpdate);
		}

	}


}
