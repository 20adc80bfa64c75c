/*
 * Main screen that hosts one of three location fragments (current location, location log,
 * geofence) inside a navigation drawer layout. onCreate registers for push, sets up the toolbar
 * and drawer, shows the current-location fragment, creates a notification channel when none
 * exists, and binds LoadDataWhileService through the application context. Each resume queues a
 * data load. Results returned from child screens refresh the drawer and the map according to the
 * result code. The fragment getters look fragments up by the tags used when they were shown, so
 * the tags must stay in step. onDestroy stops the bound service's work, unbinds, and stops the
 * service.
 */
package com.jalravia.icare;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalravia.aidl.AIDL_LoadDataWhileService;
import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.StaticValues;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.geo_fence.GeoFenceRight;
import com.jalravia.icare.log_location.LogLocationRight2;
import com.jalravia.icare.now_location.NowLocationRight;
import com.jalravia.network_common.LoadDataServiceXML;
import com.jalravia.network_common.LoadDataServiceXMLK;
import com.jalravia.network_common.LoadDataWhileService;
import com.jalravia.persission.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {
	/**
	 * These constants are compared with the result code, not the request code, in
	 * onActivityResult.
	 */
	public static final int deleteDeviceResult = 1;
	public static final int generalResult = 3;
	public static final int addDevieResult = 4;

	/**
	 * Contract with a single method for being told that the back key was pressed.
	 */
	public interface BackKeyListener {
		public void onBackKeyListenerInteraction();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		registerRegId();
		findviews();
		setInitActionBar(R.id.app_toolbar);
		setInitDrawerLayout(R.id.drawer_layout, R.id.left_frame, true);
		initFragment();
		// Copies the app database to external storage only in debug mode.
		if (BaseApplication.DEBUG_MODE)
			exportDatabse("T_iCare.db");

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. The channel is created only when the
		// app has none, so later launches leave the existing channel settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> list = mNotificationManager.getNotificationChannels();
			if (list.size() == 0) {
				NotificationChannel notificationChannel = new NotificationChannel("iCare_channel", "iCare", NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.setShowBadge(false);
				notificationChannel.enableVibration(true);
				mNotificationManager.createNotificationChannel(notificationChannel);
			}
		}


		loadServiceWhileService = new Intent(getApplicationContext(), LoadDataWhileService.class);
		// Binding through the application context ties the connection to the app rather than to
		// this activity, so onDestroy must unbind through the same context.
		getApplicationContext().bindService(loadServiceWhileService, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("Tag", "onServiceDisconnected!!!");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The AIDL proxy is available only after this callback; until then the field stays
			// null.
			aidl_LoadDataWhileService = AIDL_LoadDataWhileService.Stub.asInterface(service);
			Log.i("Tag", "onServiceConnected!!!");
		}
	};


	public void loadService() {
		// On O and later the load runs as queued work through LoadDataServiceXMLK. Older versions
		// start LoadDataServiceXML directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(getApplicationContext(), LoadDataServiceXMLK.class);
			LoadDataServiceXMLK.enqueueWork(getApplicationContext(), intent);
		}
		else {
			LoadDataServiceXML.start(getApplicationContext());
		}
	}

	public void registerRegId(){
		RegisterRegId2 registerRegId = new RegisterRegId2();
		registerRegId.start(this);
		// Crash reporting is given the local device id as its user id each time registration runs.
		addFabricUserIdentifiers();
	}

	private void initFragment() {
		showNowLocationFragment();
	}

	public void showNowLocationFragment() {
		actBar.setTitle(getString(R.string.mp_top_title));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// replace removes whatever fragment is in content_frame, so only one of the three
		// fragments is shown at a time. The tag is what the matching getter searches for.
		ft.replace(R.id.content_frame, new NowLocationRight(), "NowLocationRight");
		ft.commit();
	}

	public void showLogLocationFragment() {
		actBar.setTitle(getString(R.string.gpshp_top_title));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// This fragment is stored under the tag "LogLocationRight", which
		// getLogLocationRightFragment must match.
		ft.replace(R.id.content_frame, new LogLocationRight2(), "LogLocationRight");
		ft.commit();
	}

	public void showGeoFenceLocationFragment() {
		actBar.setTitle(getString(R.string.gofp_top_title));
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_frame, new GeoFenceRight(), "GeoFenceRight");
		ft.commit();
		FabricManager.sendContentViewEvent("Geofence");
		FabricManager.sendCustomEvent("Geofence");
	}

	/**
	 * Returns null when no fragment with this tag is attached, for example after another fragment
	 * has replaced it. Because commit is applied asynchronously, a lookup made right after showing
	 * the fragment can also return null.
	 */
	public NowLocationRight getNowLocationFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("NowLocationRight");
		return (NowLocationRight) fragment;
	}

	public LogLocationRight2 getLogLocationRightFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("LogLocationRight");
		return (LogLocationRight2) fragment;
	}

	public GeoFenceRight getGeoFenceRightFragment() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("GeoFenceRight");
		return (GeoFenceRight) fragment;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the drawer toggle consume taps on the home button before normal menu handling runs.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Device removed: rebuild the drawer, and redraw the devices on the map if the
		// current-location fragment is attached.
		if (resultCode == deleteDeviceResult) {
			leftDynamicViewProgram();
			NowLocationRight frag = getNowLocationFragment();
			if (null != frag) {
				frag.showDeviceToMap();
			}
		} else if (resultCode == addDevieResult) {
			loadService();
			leftDynamicViewProgram();
		} else if (resultCode == StaticValues.OnActivityResult.MainActivityRefrashPage) {
			// Refresh request: reload data, rebuild the drawer, and reapply the map type on the
			// current-location fragment if it is attached.
			loadService();
			leftDynamicViewProgram();
			NowLocationRight frag = getNowLocationFragment();
			if (null != frag) {
				frag.setMapType();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queues a data load every time the screen comes to the front, including the first start.
		loadService();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is always consumed here. When the geofence fragment is attached, it decides: a
			// true result switches to current location through the radio button and resets the
			// title, while false leaves the screen as it is. When any other fragment is shown, the
			// activity finishes.
			GeoFenceRight frag = getGeoFenceRightFragment();
			if (null != frag) {
				if(frag.backPress()){
					now_location_RadioButton.performClick();
					actBar.setTitle(getString(R.string.mp_top_title));
				}
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private Intent loadServiceWhileService;

	@Override
    protected void onDestroy() {
        super.onDestroy();
		try {
			// The interface may still be null if the service never connected. The exception is
			// caught and printed so that unbinding and stopping still run.
			aidl_LoadDataWhileService.stop();
		}catch (Exception e){
			e.printStackTrace();
		}
		try {
			getApplicationContext().unbindService(serviceConnection);
		}catch (Exception e){}
		// Unbinding ends only the binding; stopService also stops the service if it was started.
		if(null != loadServiceWhileService) getApplicationContext().stopService(loadServiceWhileService);
    }

	/**
	 * Copies the named database file from the app's databases directory to iCare.db at the root of
	 * external storage. Nothing happens when storage is not writable or the database does not
	 * exist, and any error is only printed.
	 */
	public void exportDatabse(String databaseName)
	{
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				String  currentDBPath= "//data//" + getPackageName() + "//databases//" + databaseName ;
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, "iCare.db");

				if (currentDB.exists()) {
					// try-with-resources closes both channels even if the copy fails.
					try (FileChannel src = new FileInputStream(currentDB).getChannel();
						 FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
						dst.transferFrom(src, 0, src.size());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findviews() {

	}

	private void addFabricUserIdentifiers() {
		String localDeviceId = new GetLocalDeviceId(this).start();
		BaseApplication.getCrashlytics().setUserId(localDeviceId);
		BaseApplication.getCrashlytics().setCustomKey("CID", localDeviceId);

		FabricManager.sendContentViewEvent("App Start");
		FabricManager.sendCustomEvent("App Start");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for the PermissionManager request code are handled; grantResults[i] belongs
		// to permissions[i].
		if(requestCode == PermissionManager.PERMISSION_RESULT) {
			for (int i = 0; i < permissions.length; i++) {
				boolean result = grantResults[i] == PackageManager.PERMISSION_GRANTED;

				String permission = permissions[i];
				// A granted fine-location permission goes to the current-location fragment if it
				// is attached, and otherwise to the geofence fragment.
				if(permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION) && result) {
					if(getNowLocationFragment() != null) {
						getNowLocationFragment().toDoLocationPermissionOn();
					}else if(getGeoFenceRightFragment() != null) {
						getGeoFenceRightFragment().toDoLocationPermissionOn();
					}
				}
			}
		}
	}

	/**
	 * Proxy to LoadDataWhileService, set when the service connects and used in onDestroy.
	 */
	private AIDL_LoadDataWhileService aidl_LoadDataWhileService;
}
