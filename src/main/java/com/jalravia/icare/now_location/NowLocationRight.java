/*
 * Shows the latest positions of every tracker on a Google map inside a fragment, with a bottom bar
 * for the selected tracker. The map is reused or created as a child fragment and loaded
 * asynchronously. onMapReady stores it, and setUpMap configures it before the first
 * showDeviceToMap draw. showDeviceToMap reads each IMEI's records from SQLite into allDeviceMap,
 * draws markers when SystemCommon.map_need_refresh allows, then refreshes the bottom bar on the UI
 * thread and starts a geofence read for the selected IMEI. allDeviceMap and nowSelectDetail are
 * shared by drawing, marker clicks and the bottom bar, and the selected IMEI always comes from
 * BaseApplication.
 */
package com.jalravia.icare.now_location;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.MapCommon;
import com.jalravia.common.MapMarkerWithDeviePhoto;
import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.common.ObjGeoFence;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.SystemCommon;
import com.jalravia.common.ipet_common;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.NotificationMessage;
import com.jalravia.icare.R;
import com.jalravia.icare.SettingActivity;
import com.jalravia.network_common.GeoFence_Read;
import com.jalravia.network_common.GeoLatLngToAddressAsyncTask;
import com.jalravia.persission.PermissionManager;
import com.jalravia.sqlite.CursorToObjDeviceDetailList;
import com.jalravia.sqlite.SQLdataHelper;
import com.jalravia.sqlite.SqlMethodCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Draws the map and bottom bar and handles clicks on the markers it adds. It is its own
 * OnMapReadyCallback, so setUpMap runs only after getMapAsync delivers the map.
 */
public class NowLocationRight extends BaseFragment implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private ImageView bottom_icon;
    private TextView bottom_nickName, bottom_address, bottom_howLongAGo;
    private View have_device_include, no_device_include;
    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    /**
     * Holds whichever SQLite cursor showDeviceToMap opened last; it is reassigned for each query
     * in that method.
     */
    private Cursor cursor;
    /**
     * Maps each IMEI to its records, rebuilt by every showDeviceToMap call; the newest-record
     * entries also carry the Marker drawn for them, which onMarkerClick matches against.
     */
    private Map<String, List<ObjDeviceDetail>> allDeviceMap;
    private LinearLayout map_bottom_touch_layout;
    /**
     * Record shown in the bottom bar and used by moveCameraToNowDevice; an empty ObjDeviceDetail,
     * whose IMEI is null, means no record is selected.
     */
    private ObjDeviceDetail nowSelectDetail = new ObjDeviceDetail();
    private ProgressBar geo_progressBar;
    private ImageView show_record_point_img, device_status_img;
    //heatmap
    private HeatmapTileProvider mProvider;
    private TileOverlay mOverlay;
    /**
     * Keeps the last geofence circle added; the next showDeviceToMap clears the map, which removes
     * it from view.
     */
    private Circle geoFenceCircle;
    private MenuItem menuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.mp_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open another screen and send the same name as a content-view and a custom
        // event; request code 3 is shared with the device detail screen.
        switch (item.getItemId()) {
            case R.id.app_settings:
                Intent settingsIntent = new Intent(getActivity(), SettingActivity.class);
                startActivityForResult(settingsIntent, 3);
                FabricManager.sendContentViewEvent("App Settings");
                FabricManager.sendCustomEvent("App Settings");
                break;
            case R.id.push_message:
                Intent messagesIntent = new Intent(getActivity(), NotificationMessage.class);
                startActivity(messagesIntent);
                FabricManager.sendContentViewEvent("Message Record");
                FabricManager.sendCustomEvent("Message Record");
                break;
        }
        // The super result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // findviews needs getView(), which exists here because onCreateView has already returned
        // the inflated layout.
        findviews();

        // Looking the map up by tag reuses a map fragment the child manager restored, so a
        // recreated fragment does not stack a second map in map_frameLayout.
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("SupportMapFragment");
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.map_frameLayout, mMapFragment, "SupportMapFragment");
            fragmentTransaction.commit();
        }
        // The map arrives later in onMapReady; until then mMap is null and the null checks
        // elsewhere skip map work.
        mMapFragment.getMapAsync(this);

        map_bottom_touch_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen for the record in the bottom bar, passing its IMEI and
                // request time.
                Intent intent = new Intent(getActivity(), DeviceDetailMain2.class);
                intent.putExtra("imei", nowSelectDetail.getIMEI());
                intent.putExtra("requestTime", nowSelectDetail.getRequestTime());
                startActivityForResult(intent, 3);
                FabricManager.sendContentViewEvent("Tracker Settings");
                FabricManager.sendCustomEvent("Tracker Settings");
                // Clearing this flag makes later showDeviceToMap calls skip drawing markers.
                SystemCommon.map_need_refresh = false;
            }
        });

        boolean isShowRecord = new SettingAppPreferencesCommon(BaseApplication.getContext()).getShowLastRecordPoint();
        changeShowRecordPointImg(isShowRecord);

        show_record_point_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored preference and the icon together, then redraws so older record
                // dots appear or disappear at once.
                boolean isShowRecord = new SettingAppPreferencesCommon(BaseApplication.getContext()).getShowLastRecordPoint();
                changeShowRecordPointImg(!isShowRecord);
                new SettingAppPreferencesCommon(BaseApplication.getContext()).setShowLastRecordPoint(!isShowRecord);
                showDeviceToMap();
            }
        });
    }

    /**
     * Applies the stored map layer type; does nothing before the map is ready.
     */
    public void setMapType() {
        if (mMap != null) {
            mMap.setMapType(new SettingAppPreferencesCommon(getActivity()).getMapLayersType());
        }
    }

    /**
     * true shows icon_show_record and false shows icon_show_records, matching the preference value
     * passed in.
     */
    private void changeShowRecordPointImg(boolean isShowRecord) {
        if (isShowRecord) {
            show_record_point_img.setImageResource(R.drawable.icon_show_record);
        } else {
            show_record_point_img.setImageResource(R.drawable.icon_show_records);
        }
    }

    /**
     * Replaces the menu item's action view with a progress layout while loading and removes it
     * afterward; with no menu item set it returns at once.
     */
    private void updateRefrashButtonIcon(boolean isReLoading) {
        if (menuItem == null) {
            return;
        }
        if (isReLoading) {
            menuItem.setActionView(R.layout.single_progress);
            menuItem.expandActionView();
        } else {
            menuItem.collapseActionView();
            menuItem.setActionView(null);
        }
    }

    /**
     * Each lookup calls getView(), so this must run after onCreateView and while the view exists.
     */
    private void findviews() {
        bottom_icon = (ImageView) getView().findViewById(R.id.bottom_icon);
        bottom_nickName = (TextView) getView().findViewById(R.id.bottom_nickName);
        bottom_address = (TextView) getView().findViewById(R.id.bottom_address);
        bottom_howLongAGo = (TextView) getView().findViewById(R.id.bottom_how_long_tv);
        map_bottom_touch_layout = (LinearLayout) getView().findViewById(R.id.map_bottom_touch_layout);
        have_device_include = getView().findViewById(R.id.have_device_include);
        no_device_include = getView().findViewById(R.id.no_device_include);
        geo_progressBar = (ProgressBar) getView().findViewById(R.id.geo_progressBar);
        show_record_point_img = (ImageView) getView().findViewById(R.id.show_record_point_img);
        device_status_img = (ImageView) getView().findViewById(R.id.device_status_img);
    }

    /**
     * Called from onMapReady, so mMap is non-null on entry.
     */
    private void setUpMap() {
        mMap.getUiSettings().setRotateGesturesEnabled(false);    // 關閉 GoogleMap 的旋轉功能
        // Either fine or coarse location permission is enough to turn on the my-location layer.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);  // 顯示定位符號及精確範圍
        } else {
            mMap.setMyLocationEnabled(false);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true consumes the tap, so the map skips its own centering and shows a
                // dialog that can open the system location settings. Returning false lets the map
                // center on the user as usual.
                LocationManager mLocationManagerGps = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                if (!mLocationManagerGps.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.cmwr_warning_title))
                            .setMessage(getString(R.string.mp_dialog_selflocation_failure))
                            .setPositiveButton(getString(R.string.cmdl_content_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    getActivity().startActivity(intent);
                                }
                            }).setNegativeButton(getString(R.string.cmdl_content_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                    return true;
                } else {
                    return false;
                }
            }
        });
        mMap.getUiSettings().setZoomControlsEnabled(false);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        // Bottom padding of 70 dp moves the map's controls and its camera center up by that
        // amount.
        mMap.setPadding(0, 0, 0, (int) PhotoCommon.dpToPx(getActivity(), 70));
        mMap.setOnMarkerClickListener(this);
        // The camera starts at the stored last position at zoom 9; since 9 is below 10, the first
        // draw of the selected tracker zooms in to 18.
        double[] lastLatLng = MapCommon.readLastLatLng();
        MapCommon.changeCamera(mMap, lastLatLng[0], lastLatLng[1], 9.0f, false);
        // Only a NullPointerException from the first draw is caught and recorded; other exceptions
        // still propagate.
        try {
            showDeviceToMap();
        } catch (NullPointerException e) {
            BaseApplication.getCrashlytics().log("Now location right, set up map, showDeviceToMap null pointer exception.");
            BaseApplication.getCrashlytics().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds allDeviceMap from SQLite and redraws. The bottom bar and geofence are refreshed
     * even when the map is null or markers are skipped.
     */
    public void showDeviceToMap() {
        Log.i("Tag", "showDeviceToMap()");
        if (mMap != null) {
            BaseApplication.getCrashlytics().log("Google map not null.");
            // Clearing removes every marker, circle and the previous geofence, so each call
            // redraws from nothing.
            mMap.clear();
            BaseApplication.getCrashlytics().log("Google map not null. Map clear completed.");
            mMap.setMapType(new SettingAppPreferencesCommon(getActivity()).getMapLayersType());
            BaseApplication.getCrashlytics().log("Google map not null. Map layer type setup completed.");
        }
        BitmapDescriptorFactory.fromResource(R.drawable.dot_marker);
        BitmapDescriptorFactory.fromResource(R.drawable.dot_marker_green);
        BaseApplication.getCrashlytics().log("BitmapDescriptor loaded.");
        SQLdataHelper sqLdataHelper = SQLdataHelper.getInstance();
        BaseApplication.getCrashlytics().log("Sql data helper initialized.");
        List<String> allImeiList = new ArrayList<>();
        // Collects the IMEI column of every row first, so the per-device queries below run after
        // this cursor is closed.
        cursor = sqLdataHelper.imei_findAllDevice();
        while (cursor.moveToNext()) {
            allImeiList.add(cursor.getString(cursor.getColumnIndex("IMEI")));
        }
        BaseApplication.getCrashlytics().log("IMEI list created.");
        cursor.close();
        BaseApplication.getCrashlytics().log("SQL imei_findAllDevice cursor closed.");
        allDeviceMap = new HashMap<>();

        // Each IMEI is queried with "5" and the current show-LBS preference, and its list of
        // records is stored under that IMEI; a repeated IMEI overwrites its earlier list.
        for (int i = 0; i < allImeiList.size(); i++) {
            boolean isShowLBS = new SettingAppPreferencesCommon(getActivity()).getIsShowLBS();
            cursor = SqlMethodCommon.findOneImeiWhatLimitData_IsCursorIncludeLBS(allImeiList.get(i), "5", isShowLBS);
            List<ObjDeviceDetail> deviceList = new CursorToObjDeviceDetailList(getActivity()).readSqlToList(cursor);
            allDeviceMap.put(allImeiList.get(i), deviceList);
        }
        BaseApplication.getCrashlytics().log("All device map list created.");
        // Closes the cursor left from the last query in the loop.
        cursor.close();
        BaseApplication.getCrashlytics().log("SQL findOneImeiWhatLimitData_IsCursorIncludeLBS cursor closed.");
        // A selected tracker with no records yet has no selection to show, not the last one.
        List<ObjDeviceDetail> selectedList = allDeviceMap.get(BaseApplication.getNowSelectIMEI());
        if (selectedList == null || selectedList.isEmpty()) {
            nowSelectDetail = new ObjDeviceDetail();
        }

        Iterator<Map.Entry<String, List<ObjDeviceDetail>>> entries = allDeviceMap.entrySet().iterator();
        // Markers are drawn only while SystemCommon.map_need_refresh is true and the map is ready.
        // Opening device details sets it false. When it is false, the map stays cleared, but the
        // bottom info and the geofence are still refreshed below.
        if (SystemCommon.map_need_refresh && mMap != null) {
            boolean isShowRecord = new SettingAppPreferencesCommon(getActivity()).getShowLastRecordPoint();
            while (entries.hasNext()) {
                Map.Entry<String, List<ObjDeviceDetail>> entry = entries.next();
                List<ObjDeviceDetail> valueList = entry.getValue();
                PolylineOptions polylineOptions = new PolylineOptions();
                for (int i = 0; i < valueList.size(); i++) {
                    // Sorts newest first by request time, so index 0 is each tracker's newest
                    // record. Example: records at 09:00 and 10:00 end up as 10:00 then 09:00. The
                    // sort is in place on the list stored in allDeviceMap, so
                    // allDeviceMap.get(key).get(i) below is the same record as valueList.get(i).
                    Collections.sort(valueList, new Comparator<ObjDeviceDetail>() {
                        @Override
                        public int compare(ObjDeviceDetail one, ObjDeviceDetail two) {      //由新到舊
                            DateTime oneRequestTime = new DateTime(one.getRequestTime());
                            DateTime twoRequestTime = new DateTime(two.getRequestTime());
                            return Long.compare(twoRequestTime.getMillis(), oneRequestTime.getMillis());
                        }
                    });
                    Log.w("Tag", valueList.get(i).getIMEI() + "," + valueList.get(i).getRequestTime());

                    // Lat and Lng must be numeric strings; Double.parseDouble throws
                    // NumberFormatException otherwise, and nothing in this method catches that.
                    double lat = Double.parseDouble(valueList.get(i).getLat());
                    double lng = Double.parseDouble(valueList.get(i).getLng());

                    // equals is called on the selected IMEI, so it must not be null here.
                    if (BaseApplication.getNowSelectIMEI().equals(entry.getKey())) {     //現在選取的pet 更新current location marker
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(lat, lng));
                        // zIndex 0.1 keeps the selected tracker's markers above the other
                        // trackers' markers, which use 0.
                        markerOptions.zIndex(0.1f);
                        // The newest record, index 0, gets the device marker. Older records get a
                        // dot only while the show-record-points toggle is on.
                        if (i == 0) {
                            if (i == 0) {
                                // nowSelectDetail is set only here. If the selected IMEI has no
                                // records it was emptied above; if markers are skipped it keeps
                                // its previous value.
                                nowSelectDetail = valueList.get(0);
                                // Builds a view for the marker from the IMEI, GPS status and
                                // online flag, then turns the view into a bitmap for the icon.
                                MapMarkerWithDeviePhoto mapMarkerWithDeviePhoto = new MapMarkerWithDeviePhoto(getActivity(), valueList.get(i).getIMEI(), valueList.get(i).getGPSStatus(), valueList.get(i).getOnLine());
                                View view = mapMarkerWithDeviePhoto.start();
                                BaseApplication.getCrashlytics().log("Now selected device, custom marker root view created.");
                                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(PhotoCommon.fromViewToBitmap(getActivity(), view));
                                markerOptions.icon(bitmapDescriptor);
                                BaseApplication.getCrashlytics().log("Now selected device, marker options icon setup completed.");

                                if (nowSelectDetail.getGPSStatus().equals("A")) {
                                    markerOptions.anchor(0.5f, 0.5f);
                                } else {
                                    markerOptions.anchor(0.5f, 0.5f);
                                }
                                try {
                                    Marker marker = mMap.addMarker(markerOptions);
                                    // Storing the marker on the record is what lets onMarkerClick
                                    // find the record again from a tapped marker.
                                    allDeviceMap.get(entry.getKey()).get(i).setMarker(marker);
                                } catch (NullPointerException e) {
                                    BaseApplication.getCrashlytics().log("Now selected device, add current marker to allDeviceMap null pointer exception.");
                                    BaseApplication.getCrashlytics().recordException(e);
                                    e.printStackTrace();
                                }

                                // The status icon reflects only the selected tracker's newest
                                // record.
                                showDeviceStatus(valueList.get(i).getOnLine(), valueList.get(i).getGPSStatus());
                                BaseApplication.getCrashlytics().log("Device status icon updated.");

                                // For status "V", a 500 metre circle filled with the LBS color is
                                // drawn around the position with no outline.
                                if (valueList.get(i).getGPSStatus().equals("V")) {
                                    CircleOptions circleOptions = new CircleOptions();
                                    circleOptions.center(new LatLng(lat, lng))
                                            .radius(500)
                                            .fillColor(ipet_common.lbsColor())
                                            .strokeWidth(0);
                                    mMap.addCircle(circleOptions);
                                }
                            }
                        } else if (isShowRecord) {
                            // Dot markers are green for status "A" and plain otherwise. They are
                            // not stored on their records, so tapping one matches nothing in
                            // onMarkerClick.
                            markerOptions.icon(BitmapDescriptorFactory.fromResource(valueList.get(i).getGPSStatus().equals("A") ? R.drawable.dot_marker_green : R.drawable.dot_marker)).anchor(0.5f, 0.5f);
                            mMap.addMarker(markerOptions);
                        }
                        if (i == 0) {
                            // Keeps the current zoom unless it is below 10, in which case it zooms
                            // to 18. Example: zoom 9 becomes 18, while zoom 15 stays 15.
                            MapCommon.changeCamera(mMap, lat, lng, mMap.getCameraPosition().zoom < 10.0F ? 18.0F : mMap.getCameraPosition().zoom, true);
                            BaseApplication.getCrashlytics().log("Change camera to now selected device.");
                        }

                    } else {         //其他pet更新標記
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(lat, lng)).zIndex(0);
                        // Other trackers show only their newest record, as a photo marker drawn
                        // without the selected style.
                        if (i == 0) {
                            MapMarkerWithDeviePhoto mapMarkerWithDeviePhoto = new MapMarkerWithDeviePhoto(getActivity(), valueList.get(i).getIMEI(), valueList.get(i).getGPSStatus(), valueList.get(i).getOnLine());
                            mapMarkerWithDeviePhoto.setSelectDevice(false);
                            BaseApplication.getCrashlytics().log("Unselected device, mapMarkerWithDeviePhoto set up.");
                            View view = mapMarkerWithDeviePhoto.start();
                            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(PhotoCommon.fromViewToBitmap(getActivity(), view));
                            markerOptions.icon(bitmapDescriptor);
                            BaseApplication.getCrashlytics().log("Unselected device, marker options icon setup completed.");
                            markerOptions.anchor(0.5f, 0.5f);
                            try {
                                if (mMap != null) {
                                    Marker marker = mMap.addMarker(markerOptions);
                                    allDeviceMap.get(entry.getKey()).get(i).setMarker(marker);
                                }
                            } catch (NullPointerException e) {
                                BaseApplication.getCrashlytics().log("Unselected device, add current marker to allDeviceMap null pointer exception.");
                                BaseApplication.getCrashlytics().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The bottom bar changes views, so it runs on the UI thread; runOnUiThread runs it at once
        // if already on that thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBottomInfo();
            }
        });
        // Starts after the markers are drawn, and the fence circle is added when the read
        // finishes.
        showGeoFence2();
    }

    /**
     * "Y" shows the GPS icon for status "A" and the LBS icon otherwise; "N", "S" and "F" each have
     * their own icon, and any other value hides the image. onLine must not be null, since equals
     * is called on it.
     */
    private void showDeviceStatus(String onLine, String gpsStatus) {
        if (device_status_img != null) {
            if (onLine.equals("Y")) {
                if (gpsStatus.equals("A")) {
                    device_status_img.setVisibility(View.VISIBLE);
                    device_status_img.setImageResource(R.drawable.ms_lt_icon_gps);
                } else {
                    device_status_img.setVisibility(View.VISIBLE);
                    device_status_img.setImageResource(R.drawable.ms_lt_icon_lbs);
                }
            } else if (onLine.equals("N")) {
                device_status_img.setVisibility(View.VISIBLE);
                device_status_img.setImageResource(R.drawable.ms_lt_icon_disconnect);
            } else if (onLine.equals("S")) {
                device_status_img.setVisibility(View.VISIBLE);
                device_status_img.setImageResource(R.drawable.ms_lt_icon_sleeping);
            } else if (onLine.equals("F")) {
                device_status_img.setVisibility(View.VISIBLE);
                device_status_img.setImageResource(R.drawable.ms_lt_icon_shutdown);
            } else {
                device_status_img.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Needs mMap to be set and nowSelectDetail to hold a record. Before the first draw, or for a
     * tracker with no record yet, there is none and the camera stays.
     */
    public void moveCameraToNowDevice() {
        if (mMap == null || nowSelectDetail.getIMEI() == null) {
            return;
        }
        // Uses the same zoom rule as the draw: a zoom below 10 becomes 18, and any other zoom is
        // kept.
        MapCommon.changeCamera(mMap, Double.parseDouble(nowSelectDetail.getLat()), Double.parseDouble(nowSelectDetail.getLng()), mMap.getCameraPosition().zoom < 10.0F ? 18.0F : mMap.getCameraPosition().zoom, true);
    }

    /**
     * Reads the geofence for the selected IMEI in the background and draws it when the read
     * finishes. It does nothing before the first draw or when no tracker is stored.
     */
    private void showGeoFence2() {
        if (allDeviceMap != null) {
            if (allDeviceMap.size() == 0) {
                return;
            }
            BaseApplication.getCrashlytics().log("Geo fence reading process start.");
            try {
                new GeoFence_Read(getActivity(), BaseApplication.getNowSelectIMEI()) {
                    @Override
                    public void onPostExecuteInstance(ObjGeoFence objGeoFence) {
                        BaseApplication.getCrashlytics().log("GeoFence_Read onPostExecutedInstance.");
                        // With no fence data, only the progress bar is hidden.
                        if (objGeoFence == null) {
                            geo_progressBar.setVisibility(View.INVISIBLE);
                            return;
                        }
                        double latitude = objGeoFence.getLat();
                        double longitude = objGeoFence.getLng();
                        // Range is used as the circle radius, which the maps API takes in metres.
                        int radius = objGeoFence.getRange();
                        // A fence is drawn only when both coordinates are non-zero and the map is
                        // ready. A fence whose latitude or longitude is exactly 0 is treated as no
                        // fence.
                        if (latitude != 0 && longitude != 0 && mMap != null) {
                            // 圓CircleOptions物件
                            CircleOptions options = new CircleOptions();
                            // 設定中心點位置
                            options.center(new LatLng(latitude, longitude));
                            // 設定半徑長度(公尺)
                            options.radius(radius);
                            // 設定外圍邊線顏色
                            options.strokeColor(Color.BLACK).fillColor(ipet_common.geofenceColor());
                            // 設定邊線寬度
                            options.strokeWidth(1);
                            geoFenceCircle = mMap.addCircle(options);
                            BaseApplication.getCrashlytics().log("GeoFence_Read, add fence to map.");
                        } else {
                            BaseApplication.getCrashlytics().log("GeoFence_Read, no geofence.");
                        }

                        // The progress bar is hidden on both drawn and skipped fences.
                        geo_progressBar.setVisibility(View.INVISIBLE);
                        BaseApplication.getCrashlytics().log("Geofence reading process completed.");
                    }
                }.execute();
            } catch (Exception e) {
                BaseApplication.getCrashlytics().log("NowLocationRight, showGeoFence2 failed.");
                BaseApplication.getCrashlytics().recordException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the no-device layout when no tracker is stored, or hides the bar when the selected
     * tracker has no record. Otherwise it fills in icon, nickname, address and age.
     */
    private void showBottomInfo() {
        BaseApplication.getCrashlytics().log("Update bottom info process start.");
        if (allDeviceMap == null || allDeviceMap.size() == 0) {
            have_device_include.setVisibility(View.INVISIBLE);
            no_device_include.setVisibility(View.VISIBLE);
            return;
        }
        have_device_include.setVisibility(View.VISIBLE);
        no_device_include.setVisibility(View.INVISIBLE);
        // A selected tracker with no record yet has nothing to show in the bar.
        if (nowSelectDetail.getIMEI() == null) {
            have_device_include.setVisibility(View.INVISIBLE);
            return;
        }
        //底邊資訊
        Bitmap bitmap = PhotoCommon.toRoundBitmap(new DevicePreferencesCommon(getActivity()).getIconOrange(nowSelectDetail.getIMEI()));
        bottom_icon.setImageBitmap(bitmap);
        bottom_nickName.setText(new DevicePreferencesCommon(getActivity()).getNickName(nowSelectDetail.getIMEI()));
        // The address is filled in later, when the reverse-geocoding task calls back with
        // returnAddress; until then the old text remains.
        new GeoLatLngToAddressAsyncTask(getActivity(), Double.parseDouble(nowSelectDetail.getLat()), Double.parseDouble(nowSelectDetail.getLng())) {
            @Override
            public void getReturnAddress() {
                bottom_address.setText(returnAddress);
            }
        }.execute();
        String howLongAgo = "";
        DateTime nowTime = new DateTime();
        DateTime requestTime = new DateTime(nowSelectDetail.getRequestTime());
        // Age is in whole seconds, truncated toward zero. Example: a difference of -500 ms becomes
        // 0 and shows "just".
        Long elapsed = (nowTime.getMillis() - requestTime.getMillis()) / 1000;
        // Under 10 seconds shows "just", and 10 to 59 shows the seconds. Example: 42 gives "42"
        // plus the second and ago strings.
        if (elapsed < 60) {  //秒(以下)
            if (elapsed >= 0 && elapsed < 10) {
                howLongAgo = getString(R.string.just);
            } else if (elapsed < 0) {
                howLongAgo = getString(R.string.just);

                // Record information about the negative time difference
                try {
                    ThrowException();
                } catch (Exception e) {
                    String cid = new GetLocalDeviceId(getActivity()).start();
                    BaseApplication.getCrashlytics().setCustomKey("CID", cid);
                    BaseApplication.getCrashlytics().setUserId(nowSelectDetail.getIMEI());
                    BaseApplication.getCrashlytics().setCustomKey("IMEI", nowSelectDetail.getIMEI());
                    BaseApplication.getCrashlytics().setCustomKey("GPS Time", nowSelectDetail.getRequestTime());
                    BaseApplication.getCrashlytics().setCustomKey("Device Time", nowTime.toString());
                    BaseApplication.getCrashlytics().recordException(e);
                    e.printStackTrace();
                }
            } else {
                howLongAgo = String.valueOf(elapsed) + getString(R.string.mp_down_content_second) + getString(R.string.mp_down_content_ago);
            }
        } else if (elapsed >= 60 && elapsed < 3600) {  //分(以下)
            // Integer division truncates. Example: 150 seconds gives 2 minutes.
            elapsed = elapsed / 60;
            howLongAgo = String.valueOf(elapsed) + getString(R.string.mp_down_content_minute) + getString(R.string.mp_down_content_ago);
        } else if (elapsed >= 3600 && elapsed < 86400) {    //時(以下)
            // Example: 4000 seconds gives 4000/60/60 = 1 hour.
            elapsed = elapsed / 60 / 60;
            howLongAgo = String.valueOf(elapsed) + getString(R.string.mp_down_content_hour) + getString(R.string.mp_down_content_ago);
        } else if (elapsed >= 86400) { //天
            // Example: 200000 seconds gives 2 days.
            elapsed = elapsed / 60 / 60 / 24;
            howLongAgo = String.valueOf(elapsed) + getString(R.string.mp_down_content_day) + getString(R.string.mp_down_content_ago);
        }
        bottom_howLongAGo.setText(howLongAgo);
        Log.e("123451234500340", "時間：" + howLongAgo);

        BaseApplication.getCrashlytics().log("Bottom info updated.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_fragment_right, container, false);
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Scans every stored record for the one whose Marker equals the tapped marker. Only
        // markers stored by showDeviceToMap can match.
        Iterator<Map.Entry<String, List<ObjDeviceDetail>>> entries = allDeviceMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, List<ObjDeviceDetail>> entry = entries.next();
            List<ObjDeviceDetail> valueList = entry.getValue();
            for (int i = 0; i < valueList.size(); i++) {
                if (marker.equals(valueList.get(i).getMarker())) {
                    nowSelectDetail = valueList.get(i);
                    // Picking another tracker changes the global selection and asks MainActivity
                    // to rebuild its IMEI buttons. Picking the same tracker just refreshes the
                    // bottom bar.
                    if (!BaseApplication.getNowSelectIMEI().equals(nowSelectDetail.getIMEI())) {
                        BaseApplication.setNowSelectIMEI(nowSelectDetail.getIMEI());
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            mainActivity.createImeiRadioButton();
                        }
                    } else {
                        BaseApplication.setNowSelectIMEI(nowSelectDetail.getIMEI());
                        showBottomInfo();
                    }
                    // Returning false leaves the map's default marker behaviour in place, which
                    // moves the camera to the marker and shows its info window.
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while the fragment is resumed, so finish broadcasts sent
        // while paused are not seen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loadDataFinishReceiver, new IntentFilter("BroacastLoadDataFinish"));

        FabricManager.sendContentViewEvent("Current Location");
        FabricManager.sendCustomEvent("Current Location");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loadDataFinishReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Stores the map, sets it up and draws, then runs the permission check.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
        PermissionManager.getInst(getActivity()).checkPermision(getActivity());
    }

    private BroadcastReceiver loadDataFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Tag", "loadDataFinishReceiver");
            // A missing extra counts as failure and shows the server error toast.
            boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
            if (!isSuccess) {
                Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_LONG).show();
            }
            // The IMEI buttons are rebuilt only once the map is ready.
            if (mMap != null) {
                MainActivity parentActivity = (MainActivity) getActivity();
                if (parentActivity != null) {
                    parentActivity.createImeiRadioButton();
                }
            }
        }
    };

    /**
     * Gives showBottomInfo a thrown exception with a stack trace to record.
     */
    private void ThrowException() throws Exception {
        throw new Exception("Minus time exception");
    }

    /**
     * Turns on the my-location layer once either location permission is granted. Unlike setUpMap,
     * it never turns the layer off.
     */
    public void toDoLocationPermissionOn() {
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);  // 顯示定位符號及精確範圍
            }
        }
    }
}
