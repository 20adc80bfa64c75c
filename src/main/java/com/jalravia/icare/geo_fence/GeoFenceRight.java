/*
 * Lets the user view, place, resize, enable, disable and delete a circular geofence for the
 * currently selected device on a Google map, and syncs each change with a server.
 * onActivityCreated attaches the map fragment and builds a location client; onMapReady then
 * configures the map, and initMarkerAndGeoFence draws the device marker and loads the saved fence.
 * The fields center_lat, center_lng, radius and mode hold the fence being shown or edited. Every
 * handler, the drawing in settingGeoFence and the upload in settingGeoFenceToServer all share
 * them. geoStatus tracks one of four UI states, each set by a geo_*_mode method that toggles
 * panels, menu items and long-press placement, and each settingGeoFenceToServer upload is followed
 * by a fresh read so the screen shows what the server stored.
 */
package com.jalravia.icare.geo_fence;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.MapCalculation;
import com.jalravia.common.MapCommon;
import com.jalravia.common.MapMarkerWithDeviePhoto;
import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.common.ObjGeoFence;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.SimpleDialog_1Button;
import com.jalravia.common.SimpleDialog_2Button;
import com.jalravia.common.ipet_common;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;
import com.jalravia.network_common.GeoFence_Edit;
import com.jalravia.network_common.GeoFence_Read;
import com.jalravia.network_common.GeoLatLngToAddressAsyncTask;
import com.jalravia.persission.PermissionManager;
import com.jalravia.sqlite.CursorToObjDeviceDetailList;
import com.jalravia.sqlite.SqlMethodCommon;

import java.util.List;

/**
 * The fragment itself receives the map, marker, location-client and location callbacks, so those
 * callbacks read and write the same fields as the button handlers.
 */
public class GeoFenceRight extends BaseFragment implements  OnMapLongClickListener,
        OnMarkerDragListener,
        OnMarkerClickListener,
        OnInfoWindowClickListener,
        ConnectionCallbacks,
        OnConnectionFailedListener,
        LocationListener, OnMapReadyCallback {
	
	private SupportMapFragment mMapFragment;
	private GoogleMap mMap;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * myLat and myLng hold the latest fused-location fix and stay 0.0 until the first update
	 * arrives; radius is the fence radius in meters, as passed to the map circle.
	 */
	public double myLat, myLng, radius; 
	/**
	 * A center with 0.0 in either coordinate is read throughout as no fence being set;
	 * deleteGeoFence uploads exactly that.
	 */
	public double center_lat, center_lng; 
	/**
	 * Values for geoStatus: init shows the enable checkbox, before_setting waits for a center to
	 * be picked, setting shows the range slider, after_setting shows the stored fence details.
	 */
	public static final int init = 1, before_setting = 2, setting = 3, after_setting = 4;
	/**
	 * Radius bounds in meters: the slider runs from 0 to maxRange, and every radius it produces is
	 * raised to at least minRange.
	 */
	public static final int minRange = 100, maxRange = 10000;
	private SeekBar rangeSeekBar;
	private TextView range_tv, radius_tv, mode_tv;
	private CheckBox enble_geo_chk;
	/**
	 * In/out string of the fence last drawn or read from the server, such as "IN" or "OUT";
	 * uploads in settingGeoFenceToServer take the radio group instead.
	 */
	private String mode = "";
	private Marker centerMarker, radiusMarker, deviceMarker;
	private Circle circle;
	private RadioGroup in_out_radio_group;
	private LinearLayout goe_info_layout, enble_geo_layout ;
	private ImageView add_geo_from_my_location_btn, add_geo_from_device_btn;
	private Button ok_btn;
	private TextView address_tv;
	private GeoLatLngToAddressAsyncTask geoLatLngToAddressAsyncTask;
	private ProgressBar geo_progressBar;
	/**
	 * Holds only the most recently started read, which is the one onDestroy can cancel.
	 */
	private GeoFence_Read geoFence_read; 
	private MenuItem editMenuItem, deleteMenuItem;
	/**
	 * Item IDs for the edit and delete menu entries, matched in onOptionsItemSelected.
	 */
	private static final int CHOICE_ADD_MOTHED = Menu.FIRST;
	private static final int DELETE_ITEM = Menu.FIRST + 1;
	/**
	 * Starts at init; only the geo_*_mode methods change it, and backPress and the edit menu
	 * branch on it.
	 */
	private int geoStatus = init;
	private View range_layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu runs and editMenuItem and deleteMenuItem exist before any
		// geo_*_mode method touches them.
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getView is usable here because onCreateView has already returned the inflated layout.
		findviews();
		
		// Looking the map fragment up by tag first means a recreated fragment reuses the restored
		// child instead of stacking a second map in the same frame.
		mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("SupportMapFragment");
		if (mMapFragment == null) {
			mMapFragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction =
					getChildFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.map_frameLayout, mMapFragment, "SupportMapFragment");
			fragmentTransaction.commit();
		}
		// onMapReady runs later, so mMap stays null until then and the handlers below depend on
		// the map having loaded.
		mMapFragment.getMapAsync(this);
		// Only built here; onStart connects it, onStop disconnects it, and onConnected starts
		// location updates.
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

		rangeSeekBar.setMax(maxRange);
		rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress below the floor still yields the floor: progress 40 gives radius 100.0,
				// and progress 2500 gives 2500.0.
				radius = Math.max(minRange, progress);
				// radius is a double, so the label reads like "2500.0" followed by the unit
				// string.
				range_tv.setText(radius + " " + getString(R.string.gsp_slider_rangmeter)); 

				// The circle is resized live, while the center and radius markers stay where
				// settingGeoFence put them.
				if(circle != null)
					circle.setRadius(radius);
			}
		});
		
		enble_geo_chk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click fires after the checkbox has toggled, so isChecked is the new state.
				if(enble_geo_chk.isChecked()){
					// With no center chosen there is nothing to enable, so the user is sent to
					// pick one instead.
					if(center_lat != 0.0 && center_lng != 0.0){
						settingGeoFence(mode);
						// Uploads with enable true and the current center, radius and radio-group
						// mode.
						checkSendSettingGeoFence(enble_geo_chk.isChecked());
					}else{
						Toast.makeText(getActivity(), getString(R.string.gsp_toast_longtouch), Toast.LENGTH_SHORT).show();
						geo_before_setting_mode();
					}
				}else{
					 // Disabling first reloads the stored fence, so the upload keeps its center,
					 // radius and mode and only flips the enable flag.
					 try {
						geoFence_read = new GeoFence_Read(getActivity(), BaseApplication.getNowSelectIMEI()){

							 @Override
							 protected void onPreExecute() {
								 super.onPreExecute();
								 geo_progressBar.setVisibility(View.VISIBLE);
							 }
							 
							@Override
							public void onPostExecuteInstance(
									ObjGeoFence objGeoFence) {
								// Unreadable: nothing is sent back, the fence stays on.
								if(objGeoFence == null){
									geo_progressBar.setVisibility(View.INVISIBLE);
									// The click had already unchecked the box; rechecking it shows
									// the fence as still enabled.
									enble_geo_chk.setChecked(true);
									Toast.makeText(getActivity(), getString(R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
									return;
								}
								center_lat = objGeoFence.getLat();
								center_lng = objGeoFence.getLng();
								radius = objGeoFence.getRange();
								mode = objGeoFence.getInout();
								
								geo_progressBar.setVisibility(View.INVISIBLE);
								
								settingGeoFence(mode);
								// isChecked is false at this point unless the user tapped again,
								// so the fence is sent disabled.
								checkSendSettingGeoFence(enble_geo_chk.isChecked());
								// geo_init_mode also unchecks the box and turns off long-press
								// placement.
								geo_init_mode();
							}
						};
						geoFence_read.execute();
					} catch (Exception e) {
						BaseApplication.getCrashlytics().log("GeoFenceRight, unable geofence check failed.");
						BaseApplication.getCrashlytics().recordException(e);
						e.printStackTrace();
					}
				}
			}
		});
		
		in_out_radio_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedID) {
				// Only shows a hint; the chosen mode is read from the group when the fence is
				// drawn or uploaded.
				if(checkedID == R.id.in_radio){
					Toast.makeText(getActivity(), getString(R.string.gofp_top_info_mode_enter), Toast.LENGTH_SHORT).show();
				}else if(checkedID == R.id.out_radio){
					Toast.makeText(getActivity(), getString(R.string.gofp_top_info_mode_leave), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		
		add_geo_from_device_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Starting a fence from the device needs deviceMarker, which exists only after
				// showDevice found a device row; without one the tap does nothing.
				if(deviceMarker == null)
					return;
				// Starts a draft fence of minRange meters on the device's last known position;
				// nothing is uploaded until OK is pressed.
				radius = minRange;
				center_lat = deviceMarker.getPosition().latitude;
				center_lng = deviceMarker.getPosition().longitude;
				settingGeoFence(getNowSeleInOutMode());
				geo_setting_mode();
			}
		});
		
		add_geo_from_my_location_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uses the latest location fix; before any fix arrives, myLat and myLng are 0.0.
				radius = minRange;
				center_lat = myLat;
				center_lng = myLng;
				settingGeoFence(getNowSeleInOutMode());
				geo_setting_mode();
			}
		});
		
		ok_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Uploads the draft with whatever enable state the checkbox currently has.
				checkSendSettingGeoFence(enble_geo_chk.isChecked());
			}
		});

	}
	
	/**
	 * Maps the checked radio button to "IN" or "OUT"; with neither checked it returns an empty
	 * string.
	 */
	private String getNowSeleInOutMode(){
		String mode = "";
		if(in_out_radio_group.getCheckedRadioButtonId() == R.id.in_radio){
			mode = "IN";
		}else if(in_out_radio_group.getCheckedRadioButtonId() == R.id.out_radio){
			mode = "OUT";
		}
		return mode;
	}

	private void findviews() {
		geo_progressBar = (ProgressBar) getView().findViewById(R.id.geo_progressBar);
		range_layout = getView().findViewById(R.id.range_layout);

		rangeSeekBar = (SeekBar) getView().findViewById(R.id.rangeSeekBar);
		range_tv = (TextView) getView().findViewById(R.id.range_tv);
		enble_geo_chk = (CheckBox) getView().findViewById(R.id.enble_geo_chk);
		enble_geo_layout = (LinearLayout) getView().findViewById(R.id.enble_geo_layout);
		in_out_radio_group = (RadioGroup) getView().findViewById(R.id.in_out_radio_group);
		
		
		goe_info_layout = (LinearLayout) getView().findViewById(R.id.goe_info_layout);
		address_tv = (TextView) getView().findViewById(R.id.address_tv);
		mode_tv = (TextView) getView().findViewById(R.id.mode_tv);
		radius_tv = (TextView) getView().findViewById(R.id.radius_tv);
		
		add_geo_from_device_btn = (ImageView) getView().findViewById(R.id.add_geo_from_device_btn);
		add_geo_from_my_location_btn = (ImageView) getView().findViewById(R.id.add_geo_from_my_location_btn);
		ok_btn = (Button) getView().findViewById(R.id.ok_btn);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle bundle) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.geo_fence_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called from onMapReady, so mMap is non-null here.
	 */
	private void setUpMap() {

		mMap.getUiSettings().setRotateGesturesEnabled(false);
		
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        		|| ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}else {
			mMap.setMyLocationEnabled(false);
		}
		mMap.getUiSettings().setZoomControlsEnabled(false);
		mMap.getUiSettings().setMapToolbarEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		
		double[] lastLatLng = MapCommon.readLastLatLng();
		// Opens on the last stored position at zoom 9; showDevice may then move the camera to the
		// device at zoom 18.
		MapCommon.changeCamera(mMap, lastLatLng[0], lastLatLng[1], 9, false);
		
		mMap.setOnMapLongClickListener(this);
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		initMarkerAndGeoFence();

	}

	/**
	 * Returns true only when Google Play services reports SUCCESS.
	 */
	private boolean servicesConnected() {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		// If Google Play services is available
		if (ConnectionResult.SUCCESS == resultCode) {
			Log.d("Location Updates",
					"Google Play services is available.");
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds the whole map: clearing it removes every marker and circle, so the device marker
	 * and the fence are drawn again.
	 */
	public void initMarkerAndGeoFence(){
		if (mMap != null) {
			mMap.clear();

			try {
				SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());
				int mapType = settingAppPreferencesCommon.getMapLayersType();
				mMap.setMapType(mapType);
			} catch (NullPointerException e) {
				BaseApplication.getCrashlytics().log("GeoFenceRight set map type failed.");
				BaseApplication.getCrashlytics().recordException(e);
				e.printStackTrace();
			}
		}
		// Each step is guarded on its own, so a NullPointerException while drawing the device
		// still lets the fence load.
		try {
			showDevice();
		} catch (NullPointerException e) {
			BaseApplication.getCrashlytics().log("GeoFenceRight showDevice failed.");
			BaseApplication.getCrashlytics().recordException(e);
			e.printStackTrace();
		}
		try {
			showExistGeoFence();
		} catch (NullPointerException e) {
			BaseApplication.getCrashlytics().log("GeoFenceRight showExistGeoFence failed.");
			BaseApplication.getCrashlytics().recordException(e);
			e.printStackTrace();
		}

	}
	
	/**
	 * Reads the fence for the selected IMEI asynchronously and shows it in after_setting, or falls
	 * back to init when the server returns nothing or no center.
	 */
	private void showExistGeoFence() {
		try {
			geoFence_read = new GeoFence_Read(getActivity(), BaseApplication.getNowSelectIMEI()){
				
				 @Override
				 protected void onPreExecute() {
					 super.onPreExecute();
					 geo_progressBar.setVisibility(View.VISIBLE);
				 }
				 
				@Override
				public void onPostExecuteInstance(final ObjGeoFence objGeoFence) {
					// A null result is shown as a server error and leaves the screen in init.
					if(objGeoFence == null){
						Toast.makeText(getActivity(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
						geo_init_mode();
						geo_progressBar.setVisibility(View.INVISIBLE);
						return;
					}
					center_lat = objGeoFence.getLat();
					center_lng = objGeoFence.getLng();
					radius = objGeoFence.getRange();
					mode = objGeoFence.getInout();
					
					
					// Both coordinates must be non-zero; a deleted fence comes back as 0.0, 0.0
					// and lands in init.
					if(center_lat != 0.0 && center_lng != 0.0){
							geo_after_setting_mode(center_lat, center_lng, mode, radius, objGeoFence.isEnable());
							settingGeoFence(mode);
							// Setting progress can fire onProgressChanged, which clamps radius to
							// minRange and resizes the circle; a stored range of 250 becomes
							// progress 250 and radius 250.0.
							rangeSeekBar.setProgress((int) radius);
							// Rewrites the label as a whole number, such as "250" rather than the
							// "250.0" that onProgressChanged writes.
							range_tv.setText((int) radius + " " + getString(R.string.gsp_slider_rangmeter)); 
						
					}else{
						geo_init_mode();
					}
					geo_progressBar.setVisibility(View.INVISIBLE);
				}
			};
			geoFence_read.execute();
		} catch (Exception e) {
			BaseApplication.getCrashlytics().log("GeoFenceRight, showExistGeoFence failed.");
			BaseApplication.getCrashlytics().recordException(e);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Draws the selected device at the position in the first row read from the local database, and
	 * skips silently when the fragment is detached or no rows exist.
	 */
	public void showDevice(){
		if(getActivity() != null && isAdded()){
			CursorToObjDeviceDetailList cursorToObjDeviceDetailList = new CursorToObjDeviceDetailList(
					getActivity());
			// Up to five rows are read, but only the first is used.
			String limit = "5";
			Cursor mCursor = SqlMethodCommon.findOneImeiWhatLimitData_IsCursorIncludeLBS(
					BaseApplication.getNowSelectIMEI(), limit, true);
			List<ObjDeviceDetail> deviceDetails = cursorToObjDeviceDetailList.readSqlToList(mCursor);
			
			double la = 0, ln = 0;
			// Reset before the lookup so the add-from-device button does nothing when no row is
			// found.
			deviceMarker = null;
			if(deviceDetails.size() > 0 ){
				// Coordinates are stored as strings and parsed here.
				la = Double.parseDouble(deviceDetails.get(0).getLat());
				ln = Double.parseDouble(deviceDetails.get(0).getLng());
				LatLng latLng = new LatLng(la, ln);
				MarkerOptions markerOptions = new MarkerOptions();
				markerOptions.position(latLng);
				
				DevicePreferencesCommon devicePreferencesCommon = new DevicePreferencesCommon(getActivity());
				String nickName = devicePreferencesCommon.getNickName(deviceDetails.get(0).getIMEI());
				markerOptions.title(nickName);

				MapMarkerWithDeviePhoto mapMarkerWithDeviePhoto = new MapMarkerWithDeviePhoto(
						getActivity(), deviceDetails.get(0).getIMEI(),
						deviceDetails.get(0).getGPSStatus(), deviceDetails.get(0).getOnLine());
				Bitmap bitmap = PhotoCommon.fromViewToBitmap(getActivity(),
						mapMarkerWithDeviePhoto.start());
				markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
				// zIndex 1 keeps the device marker below the fence center marker, which is drawn
				// at zIndex 2.
				markerOptions.zIndex(1);
				// Centers the rendered photo on the position instead of hanging it from its bottom
				// edge.
				markerOptions.anchor(0.5f, 0.5f);

				
				deviceMarker = mMap.addMarker(markerOptions);
				
				// Zooms to 18 on the device, replacing the zoom-9 view set in setUpMap.
				MapCommon.changeCamera(mMap, la, ln, 18, true);
			}			
		}
	}

	/**
	 * Redraws the fence from center_lat, center_lng and radius, first removing the previous center
	 * marker, circle and radius marker so only one set is drawn.
	 */
	public void settingGeoFence(String mode){
		this.mode = mode;
		clearGeomarker();
		centerMarker = mMap.addMarker(new MarkerOptions()
				.title(getString(R.string.geo_fence_center))
				.position(new LatLng(center_lat, center_lng))
				.draggable(false)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.ipet_default_marker2))
				.zIndex(2));
		
		
		circle = mMap.addCircle(new CircleOptions()
				.center(new LatLng(center_lat, center_lng))
				.radius(radius).strokeWidth(1).strokeColor(Color.BLACK)
				.fillColor(ipet_common.lbsColor()));
		
		// The radius marker sits on a point that MapCalculation computes from the center and
		// radius, and it is added hidden.
		LatLng rLatLng = MapCalculation.toRadiusLatLng(new LatLng(center_lat, center_lng), radius);
		radiusMarker = mMap.addMarker(new MarkerOptions()
				.title(getString(R.string.u_can_move_marker_via_long_press))
				.position(rLatLng)
				.draggable(true)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.geo_fence_radius_marker)));
		radiusMarker.setVisible(false);
		
	}
	
	/**
	 * Each object is removed only if one was drawn; the fields keep their references afterwards.
	 */
	private void clearGeomarker() {
		if(centerMarker != null)
			centerMarker.remove();
		if(circle != null)
			circle.remove();
		if(radiusMarker != null)
			radiusMarker.remove();
	}
	
	/**
	 * Long-press places a new draft center with radius minRange; geo_init_mode and
	 * geo_after_setting_mode remove this listener, so in those states a long-press does nothing.
	 */
	@Override
	public void onMapLongClick(LatLng latLng) {
		
		center_lat = latLng.latitude;
		center_lng = latLng.longitude;
		radius = minRange;
		// Resetting progress to 0 can fire onProgressChanged, which clamps radius back to
		// minRange, so a long press starts at 100 meters.
		rangeSeekBar.setProgress(0);
		settingGeoFence(getNowSeleInOutMode());
		geo_setting_mode();
		
	}
	
	/**
	 * Runs the upload about 300 ms later on the main thread, where onPostExecute runs; the fields
	 * are read at that moment, not when this method is called.
	 */
	public void checkSendSettingGeoFence(final boolean enable){
		new AsyncTask<String, String, String>(){

			@Override
			protected String doInBackground(String... params) {
				SystemClock.sleep(300);
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				settingGeoFenceToServer(enable);
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Builds the fence from the current fields and uploads it; any reply is followed by a fresh
	 * read so the screen matches the server.
	 */
	private void settingGeoFenceToServer(final boolean enable) {
		final ObjGeoFence objGeoFence = new ObjGeoFence();
		objGeoFence.setImei(BaseApplication.getNowSelectIMEI());
		objGeoFence.setLat(center_lat);
		objGeoFence.setLng(center_lng);
		// The radius is truncated to whole meters: 150.9 is sent as 150.
		objGeoFence.setRange((int) radius);
		// The direction comes from the radio group, not from the mode field.
		objGeoFence.setInout(getNowSeleInOutMode());
		objGeoFence.setEnable(enable);
		try {
			new GeoFence_Edit(BaseApplication.getContext(), objGeoFence){
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					geo_progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPostExecuteInstance(String result) {
					// Once the screen has been left the fence is still sent, but the reply
					// changes nothing.
					if(!isAdded())
						return;
					if(result != null && result.length() > 0){
						// Success is judged only by the reply containing "DONE"; null, empty or
						// any other text is shown as a failure.
						if(result.contains("DONE")){
							geo_after_setting_mode(objGeoFence.getLat(), objGeoFence.getLng(), getNowSeleInOutMode(), objGeoFence.getRange(), enable);
							Toast.makeText(getActivity(), getResources().getString(R.string.cmwr_warning_toast_success), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getActivity(), getResources().getString(R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(getActivity(), getResources().getString(R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
					}
					geo_progressBar.setVisibility(View.INVISIBLE);
					// Reloads in both cases, which also replaces the after_setting view shown
					// above with what the server stored.
					showExistGeoFence();
				}
				
			}.execute();
		} catch (Exception e) {
			BaseApplication.getCrashlytics().log("GeoFenceRight, settingGeoFenceToServer failed.");
			BaseApplication.getCrashlytics().recordException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the fence on the server by sending a zero center and range with the current mode; a
	 * later read then yields the 0.0 center that showExistGeoFence treats as no fence.
	 */
	private void deleteGeoFence(){
		final ObjGeoFence objGeoFence = new ObjGeoFence();
		objGeoFence.setImei(BaseApplication.getNowSelectIMEI());
		objGeoFence.setLat(0.0);
		objGeoFence.setLng(0.0);
		objGeoFence.setRange(0);
		objGeoFence.setInout(mode);
		try {
			new GeoFence_Edit(getActivity(), objGeoFence){
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					geo_progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPostExecuteInstance(String result) {
					if(!isAdded())
						return;
					// On success the map is rebuilt with only the device, and the screen goes to
					// before_setting, ready for a new center; on failure the drawn fence stays.
					if(result != null && result.contains("DONE")){
						Toast.makeText(getActivity(), getResources().getString(R.string.cmwr_warning_toast_success), Toast.LENGTH_SHORT).show();
						mMap.clear();
						showDevice();
						clearLastGeoParams();
						geo_before_setting_mode();
					}else{
						Toast.makeText(getActivity(), getResources().getString(R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
					}
					
					geo_progressBar.setVisibility(View.INVISIBLE);
				}
				
			}.execute();
		} catch (Exception e) {
			BaseApplication.getCrashlytics().log("GeoFenceRight, deleteGeoFence failed.");
			BaseApplication.getCrashlytics().recordException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the draft to no center and minRange; setting progress to 100 keeps the slider in step
	 * with radius.
	 */
	private void clearLastGeoParams() {
		center_lat = 0.0;
		center_lng = 0.0;
		radius = minRange;
		rangeSeekBar.setMax(maxRange);
		rangeSeekBar.setProgress((int) radius);
	}

	/**
	 * Only the two editing states consume the press: they drop the draft drawing, reload the
	 * stored fence and return false; init, after_setting and any other status return true.
	 */
	public boolean backPress(){
		if(geoStatus == init){
			return true;
		}else if(geoStatus == before_setting){
			clearGeomarker();
			showExistGeoFence();
			return false;
		}else if(geoStatus == setting){
			clearGeomarker();
			showExistGeoFence();
			return false;
		}else if(geoStatus == after_setting){
			return true;
		}
		return true;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false lets the map apply its default handling, centering on the marker and
		// opening its info window.
		return false;
	}

	@Override
	public void onMarkerDragStart(Marker marker) {

	}

	@Override
	public void onMarkerDrag(Marker marker) {
		
	}

	/**
	 * Dropping the center marker plays a bounce; dropping the radius marker enforces the minRange
	 * floor.
	 */
	@Override
	public void onMarkerDragEnd(final Marker marker) {

		if (marker.equals(centerMarker)) {
			// This causes the marker to bounce into position when it is
			// dropped.
			final Handler handler = new Handler();
			// Example: at elapsed 0 the interpolation is 0, v is 1 and the anchor's y is 3, which
			// draws the icon two heights above its point; as t nears 1 the interpolation nears 1
			// and the anchor settles at 1, the bottom edge.
			final long start = SystemClock.uptimeMillis();
			final long duration = 800;
			final Interpolator interpolator = new BounceInterpolator();
			handler.post(new Runnable() {
				@Override
				public void run() {
					long elapsed = SystemClock.uptimeMillis() - start;
					float t = elapsed / (float) duration;
					float v = Math.max(
							1 - interpolator.getInterpolation(t), 0);
					centerMarker.setAnchor(0.5f, 1 + 2 * v);

					// Repeat till progress is complete.
					if (v > 0.0) {
						// Re-posts about every 16 ms, roughly one frame, until v reaches 0.
						handler.postDelayed(this, 16);
					}
				}
			});
		}else if (marker.equals(radiusMarker)) {
			// A radius below minRange brings up a dialog about the 100-meter minimum, is raised to
			// 100, and the fence is redrawn at that size.
			if(radius < minRange){
				new SimpleDialog_1Button(getActivity(), null, getString(R.string.Set_the_distance_over_100_meters));
				radius = minRange;
				settingGeoFence(mode);
			}
		}
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Only the fence center's info window offers deletion, and it asks for confirmation first.
		if(marker.equals(centerMarker)){
			new SimpleDialog_2Button(getActivity(), getString(R.string.delete_geo_fence) + "?", 
					getString(R.string.delete_geo_fence_detail)){
				@Override
				public void okInstance() {
					super.okInstance();
					deleteGeoFence();
				}
			};
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Stored for the add-from-my-location button; nothing else reads these.
		myLat = location.getLatitude(); 
		myLng = location.getLongitude();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(5000); 
		// Without either location permission no updates are requested, and myLat and myLng stay
		// unchanged.
		if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

		
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onActivityCreated has built the client before onStart runs, so it is non-null here.
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Paired with connect in onStart; onConnected requests updates again after each reconnect.
		mGoogleApiClient.disconnect();
	}
	
	/**
	 * Cancelling with true keeps AsyncTask from calling onPostExecute, so these callbacks do not
	 * touch views after destroy. Tasks still waiting to run are cancelled too.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(geoFence_read != null){
			if(geoFence_read.getStatus() != AsyncTask.Status.FINISHED){
				geoFence_read.cancel(true);
			}
		}
		if(geoLatLngToAddressAsyncTask != null){
			if(geoLatLngToAddressAsyncTask.getStatus() != AsyncTask.Status.FINISHED){
				geoLatLngToAddressAsyncTask.cancel(true);
			}
		}
	}
	
	/**
	 * init: the enable checkbox is shown unchecked, the edit item is visible, and long-press
	 * placement is off. Requires the host to be MainActivity and the options menu and map to
	 * exist.
	 */
	private void geo_init_mode(){
		((MainActivity) getActivity()).actBar.setTitle(getString(R.string.gofp_top_title));
		geoStatus = init;
		enble_geo_layout.setVisibility(View.VISIBLE);
		goe_info_layout.setVisibility(View.GONE);
		range_layout.setVisibility(View.GONE);
		in_out_radio_group.setVisibility(View.GONE);
		add_geo_from_device_btn.setVisibility(View.GONE);
		add_geo_from_my_location_btn.setVisibility(View.GONE);
		enble_geo_chk.setChecked(false);
		editMenuItem.setVisible(true);
		deleteMenuItem.setVisible(false);
		mMap.setOnMapLongClickListener(null);
	}
	
	/**
	 * before_setting: waits for a center from a long press or one of the two add buttons, with the
	 * delete item visible.
	 */
	private void geo_before_setting_mode(){
		((MainActivity) getActivity()).actBar.setTitle(getString(R.string.gsp_top_title));
		geoStatus = before_setting;
		mMap.setOnMapLongClickListener(this);
		add_geo_from_device_btn.setVisibility(View.VISIBLE);
		add_geo_from_my_location_btn.setVisibility(View.VISIBLE);
		enble_geo_layout.setVisibility(View.GONE);
		range_layout.setVisibility(View.GONE);
		in_out_radio_group.setVisibility(View.GONE);
		goe_info_layout.setVisibility(View.GONE);
		editMenuItem.setVisible(false);
		deleteMenuItem.setVisible(true);
		setAddGeoFromDeviceBtnBg();
	}
	
	/**
	 * setting: the same as before_setting plus the range slider, labelled with the current radius.
	 */
	private void geo_setting_mode(){
		((MainActivity) getActivity()).actBar.setTitle(getString(R.string.gsp_top_title));
		geoStatus = setting;
		in_out_radio_group.setVisibility(View.GONE);
		add_geo_from_device_btn.setVisibility(View.VISIBLE);
		range_layout.setVisibility(View.VISIBLE);
		add_geo_from_my_location_btn.setVisibility(View.VISIBLE);
		enble_geo_layout.setVisibility(View.GONE);
		goe_info_layout.setVisibility(View.GONE);
		mMap.setOnMapLongClickListener(this);
		range_tv.setText(radius + " " + getString(R.string.gsp_slider_rangmeter)); 
		editMenuItem.setVisible(false);
		deleteMenuItem.setVisible(true);
		setAddGeoFromDeviceBtnBg();
	}
	
	/**
	 * Renders the device photo marker with fixed status arguments "A" and "Y" as the button image,
	 * independent of the device's database row.
	 */
	private void setAddGeoFromDeviceBtnBg() {
		MapMarkerWithDeviePhoto mapMarkerWithDeviePhoto = new MapMarkerWithDeviePhoto(getActivity(), BaseApplication.getNowSelectIMEI(), "A", "Y");
		Bitmap bitmap = PhotoCommon.fromViewToBitmap(getActivity(), mapMarkerWithDeviePhoto.start());
		add_geo_from_device_btn.setImageBitmap(bitmap);
	}

	/**
	 * after_setting: shows the given center's address, direction and radius, sets the checkbox to
	 * enable, and turns off long-press placement. The parameters shadow the fields, so the display
	 * follows the arguments.
	 */
	private void geo_after_setting_mode(double lat, double lng, String mode, double radius, boolean enable){
		((MainActivity) getActivity()).actBar.setTitle(getString(R.string.gofp_top_title));
		
		geoStatus = after_setting;
		goe_info_layout.setVisibility(View.VISIBLE);
		enble_geo_layout.setVisibility(View.VISIBLE);
		range_layout.setVisibility(View.GONE);
		in_out_radio_group.setVisibility(View.GONE);
		add_geo_from_device_btn.setVisibility(View.GONE);
		add_geo_from_my_location_btn.setVisibility(View.GONE);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		enble_geo_chk.setChecked(enable);
		editMenuItem.setVisible(true);
		deleteMenuItem.setVisible(false);
		// The address arrives asynchronously and is written into address_tv; the task is kept so
		// onDestroy can cancel it.
		geoLatLngToAddressAsyncTask = new GeoLatLngToAddressAsyncTask(
				getActivity(), lat, lng) {

			@Override
			public void getReturnAddress() {
				address_tv.setText(returnAddress);
			}
		};
		geoLatLngToAddressAsyncTask.execute();
		
		// A mode other than "OUT" or "IN", such as the empty string, leaves mode_tv as it was.
		if(mode.equals("OUT")){
			mode_tv.setText(getString(R.string.gofp_top_info_mode_leave)); 
		}else if(mode.equals("IN")){
			mode_tv.setText(getString(R.string.gofp_top_info_mode_enter)); 
		}
		// Shows radius as a double, such as "250.0" plus the unit.
		radius_tv.setText(radius + " " + getString(R.string.gsp_slider_rangmeter)); 
		mMap.setOnMapLongClickListener(null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Both items are added when the menu is created; the geo_*_mode methods then show one and
		// hide the other.
		editMenuItem = menu.add(Menu.NONE, CHOICE_ADD_MOTHED, Menu.NONE, getString(R.string.gsp_top_title));
		editMenuItem.setIcon(R.drawable.navibar_r1_btn_edit);
		editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		deleteMenuItem = menu.add(Menu.NONE, DELETE_ITEM, Menu.NONE, getString(R.string.pnrep_button_delete));
		deleteMenuItem.setIcon(R.drawable.navibar_r1_btn_delete);
		deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CHOICE_ADD_MOTHED:
				// after_setting goes straight to editing the stored fence; init checks the box and
				// waits for a center; in the editing states only the hint toast appears.
				if(geoStatus == after_setting){
					geo_setting_mode();
				}else if(geoStatus == init){
					enble_geo_chk.setChecked(true);
					geo_before_setting_mode();
				}
				Toast.makeText(getActivity(), getString(R.string.gsp_toast_longtouch), Toast.LENGTH_SHORT).show();
				FabricManager.sendContentViewEvent("Geofence Setting");
				FabricManager.sendCustomEvent("Geofence Setting");
				
				break;
			case DELETE_ITEM:
				new SimpleDialog_2Button(getActivity(),
						getString(R.string.delete_geo_fence) + "?", 
						getString(R.string.delete_geo_fence_detail)) {

					@Override
					public void okInstance() {
						super.okInstance();
						deleteGeoFence();
					}
				};
				break;
			// Sends a back key-down to the activity, then falls through to the default branch.
			case android.R.id.home:
				((MainActivity) getActivity()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			default:
				break;
			}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Supplies a custom frame for the center marker's info window only; returning null for other
	 * markers and from getInfoContents leaves the map's default window.
	 */
	private class CustomInfoWindowAdapter implements InfoWindowAdapter {

		private View rootView;

		CustomInfoWindowAdapter() {
			// Inflated once at construction and reused for every call.
			rootView = getActivity().getLayoutInflater().inflate(
					R.layout.geo_fence_info_window, null);

		}

		@Override
		public View getInfoWindow(Marker marker) {
			if (marker.equals(centerMarker)) {
				return rootView;
			}
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			return null;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Every map call in this class depends on this assignment.
		mMap = googleMap;
		setUpMap();
		PermissionManager.getInst(getActivity()).checkPermision(getActivity());
	}
	
	/**
	 * Does nothing until the map is ready or while neither location permission is granted; it
	 * requests updates only after onConnected has created mLocationRequest.
	 */
	public void toDoLocationPermissionOn() {
		if(mMap != null){
			if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            return;
	        } 

			mMap.setMyLocationEnabled(true);
			if(mGoogleApiClient != null && mLocationRequest != null){
				LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

			}
		}
	}
	
	}
