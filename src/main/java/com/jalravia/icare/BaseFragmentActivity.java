/*
 * Base activity for the app's screens. It keeps the screen on, records its simple class name in
 * BaseApplication's activity log while resumed, and on restart opens the lock screen when
 * BaseApplication.checkSecure() returns true. A subclass that calls setInitActionBar and
 * setInitDrawerLayout gets a toolbar and a left drawer. The drawer holds three map-mode radio
 * buttons and one radio button per device row in the SQLite device table. Checking a mode button
 * asks MainActivity to show the matching fragment after a short delay. Checking a device button
 * stores its IMEI as BaseApplication's selected IMEI and refreshes the visible fragment, so the
 * drawer code assumes the concrete activity is MainActivity.
 */
package com.jalravia.icare;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.jalravia.add_or_delete.AddDeviceMain;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.ipet_common;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.geo_fence.GeoFenceRight;
import com.jalravia.icare.now_location.NowLocationRight;
import com.jalravia.persission.PermissionManager;
import com.jalravia.sqlite.SQLdataHelper;
import com.jalravia.sqlite.SqlMethodCommon;

import java.util.ArrayList;
import java.util.List;

public class BaseFragmentActivity extends AppCompatActivity {

	/**
	 * Replaced by each showProgressDialog call, so this field holds the most recent dialog.
	 */
	public ProgressDialog mProgressDialog ;
	public ActionBar actBar;

    protected Toolbar toolbar;
	protected DrawerLayout mDrawerLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
	protected FrameLayout leftFrameLayout;
	protected LinearLayout bottom_linearLayout;
	private Handler mHandler;
	/**
	 * Delay in milliseconds. The drawer starts closing at once, while the fragment switch for a
	 * mode button waits this long.
	 */
	private static final int NAVDRAWER_LAUNCH_DELAY = 250;
	protected Button addDeviceBtn;
	protected RadioButton now_location_RadioButton;
	protected RadioButton log_location_RadioButton;
	protected RadioButton geo_fance_RadioButton;

	/**
	 * Set false by imeiRadioButtonChangeListener and back to true by the click listener and at the
	 * end of createImeiRadioButton. A tap that changes the checked device fires the check listener
	 * before the click listener, so that tap skips the camera move. A tap on the device that is
	 * already checked changes nothing, so the flag stays true and the camera moves.
	 */
	private boolean includeOnClick = true;
	protected RadioGroup device_radio_group;
	protected View leftView;
	/**
	 * Stays true until the first device check change, which createImeiRadioButton's automatic
	 * check normally causes. That first change stores the IMEI but does not ask the fragments to
	 * redraw.
	 */
	private boolean isFirst = true ;


	/**
	 * Pairs a device's radio button with its IMEI and the Voltage and Charge strings read when the
	 * list was built.
	 */
	public class RadioButtonAndInfo{
		RadioButton radioButton;
		String imei;
		String nickName;
		String voltage;
		String charge;
	}
	/**
	 * Both lists are rebuilt together by createImeiRadioButton and share indices. Entry i belongs
	 * to the radio button whose view id is i, which is how the listeners map a button back to its
	 * device.
	 */
	private List<RadioButtonAndInfo> radioButtonAndInfos_list;
	private List<String> imeiList;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Created on the main thread here and used only for the delayed mode switches, so
		// setInitDrawerLayout must run after this onCreate.
		mHandler = new Handler();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// mDrawerLayout and mDrawerToggle are assigned together in setInitDrawerLayout. A null
		// layout therefore means there is no toggle to sync.
		if(mDrawerLayout != null){
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mDrawerLayout != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Lets the drawer toggle consume the home/up item to open or close the drawer before
		// normal menu handling runs.
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
    @Override
    protected void onStart() {
        super.onStart();
    }
	@Override
	protected void onResume() {

		// Paired with the removal in onPause, so the log lists the activities that are currently
		// resumed.
		BaseApplication.addActivityLog(getActivity().getClass().getSimpleName());
		super.onResume();

	}
    @Override
    protected void onPause() {
		BaseApplication.removeActivityLog(getActivity().getClass().getSimpleName());
        super.onPause();
    }

    @Override
    protected void onRestart() {
		super.onRestart();
        Log.i("Tag", "BaseFragmentActivity onRestart:"+getClass().getSimpleName());
        // onRestart runs when a stopped activity comes back to the foreground, so returning to any
        // subclass can require the lock screen.
        if (BaseApplication.checkSecure()) {
            showEnterLockScreenPasswordActivity();
        }

    }


    public void showEnterLockScreenPasswordActivity() {
        Intent intent = new Intent(BaseFragmentActivity.this, EnterLockScreenPasswordActivity.class);
        // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, this one
        // included, before the lock screen starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
	/**
	 * Precondition: the content view is set and contains layoutId and frameLayoutId. ui_hasDrawer
	 * only decides whether the drawer indicator is shown at first.
	 */
	protected void setInitDrawerLayout(int layoutId , int frameLayoutId, boolean ui_hasDrawer) {

		mDrawerLayout = (DrawerLayout) findViewById(layoutId);
		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		String title = "";
		mDrawerLayout.setDrawerTitle(GravityCompat.START, title);
		// The two zeros are the open and close content-description resource ids, so no description
		// string is given.
		mDrawerToggle = new ActionBarDrawerToggle(
				BaseFragmentActivity.this,
				mDrawerLayout,
				0,
				0
		);
		mDrawerToggle.setDrawerIndicatorEnabled(ui_hasDrawer);
		leftFrameLayout= (FrameLayout)findViewById(frameLayoutId);
		// Inflating with a non-null root attaches main_left_slide_layout to the frame and returns
		// the root. leftView is therefore leftFrameLayout itself, and the findViewById calls
		// search inside it.
		leftView= LayoutInflater.from(this).inflate(R.layout.main_left_slide_layout, leftFrameLayout);
		bottom_linearLayout=(LinearLayout)leftView.findViewById(R.id.bottom_linearLayout);
		device_radio_group=(RadioGroup)leftView.findViewById(R.id.device_radio_group);

		addDeviceBtn=(Button)leftView.findViewById(R.id.add_device_btn);
		now_location_RadioButton=(RadioButton)leftView.findViewById(R.id.now_location_RadioButton);

		log_location_RadioButton=(RadioButton)leftView.findViewById(R.id.log_location_RadioButton);
		geo_fance_RadioButton=(RadioButton)leftView.findViewById(R.id.geo_fance_RadioButton);

		addDeviceBtn.setOnClickListener(AddDeviceClickListener);

		OnCheckedChangeListener whatMapCheckedChangeListener=new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							toDoWhatMapCheck(buttonView, isChecked);
						}
					}, NAVDRAWER_LAUNCH_DELAY);
				closeDrawerLayout();
			}
		};
		now_location_RadioButton.setOnCheckedChangeListener(whatMapCheckedChangeListener);
		log_location_RadioButton.setOnCheckedChangeListener(whatMapCheckedChangeListener);
		geo_fance_RadioButton.setOnCheckedChangeListener(whatMapCheckedChangeListener);


		// Must run last because it uses device_radio_group and the mode buttons found above.
		leftDynamicViewProgram();
	}
	public ActionBarDrawerToggle getmDrawerToggle() {
		return mDrawerToggle;
	}
	/**
	 * Forwards every drawer event to the toggle so the indicator follows the drawer's slide and
	 * state.
	 */
	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		@Override public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
		}

		@Override public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
		}

		@Override public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
		}
	}

	/**
	 * For a checked mode button, asks MainActivity to show its fragment, then sets the active icon
	 * and text color. For an unchecked one, it restores the inactive icon and color. Ids other
	 * than the three mode buttons do nothing.
	 */
	private void toDoWhatMapCheck(CompoundButton buttonView, boolean isChecked){
		if(isChecked){

			switch (buttonView.getId()){
				case R.id.now_location_RadioButton:

					((MainActivity)getActivity()).showNowLocationFragment();
					now_location_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.locations) , null , null ,null);
					now_location_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColors));
					mDrawerToggle.setDrawerIndicatorEnabled(true);
					break;
				case R.id.log_location_RadioButton:
					((MainActivity)getActivity()).showLogLocationFragment();
					log_location_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.main_left_records) , null , null ,null);
					log_location_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColors));
					mDrawerToggle.setDrawerIndicatorEnabled(true);
					break;
				case R.id.geo_fance_RadioButton:

					((MainActivity) getActivity()).showGeoFenceLocationFragment();
					geo_fance_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.main_left_geo_fences), null, null, null);
					geo_fance_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColors));
					// Geo fence mode hides the drawer indicator; the other two modes turn it back
					// on when checked.
					mDrawerToggle.setDrawerIndicatorEnabled(false);
					break;

			}

		}else {
			switch (buttonView.getId()){
				case R.id.now_location_RadioButton:
					now_location_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.location) , null , null ,null);
					now_location_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColor));

					break;
				case R.id.log_location_RadioButton:
					log_location_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.main_left_record) , null , null ,null);
					log_location_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColor));

					break;
				case R.id.geo_fance_RadioButton:
					geo_fance_RadioButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.main_left_geo_fence), null, null, null);
					geo_fance_RadioButton.setTextColor(getResources().getColor(R.color.main_left_item_textColor));
					break;

			}
		}
	}

	/**
	 * Counts the rows returned by imei_findAllDevice and closes the cursor before returning.
	 */
	private int deviceCount() {
		Cursor deviceCountCursor = SQLdataHelper.getInstance().imei_findAllDevice();
		int fence_count = deviceCountCursor.getCount();
		deviceCountCursor.close();

		return fence_count;
	}


    public void leftDynamicViewProgram(){

		createImeiRadioButton();
		// With no devices, the log and geo fence modes are disabled, while now location stays
		// enabled.
		if (deviceCount() == 0){
			log_location_RadioButton.setEnabled(false);
			geo_fance_RadioButton.setEnabled(false);

		}else {
			log_location_RadioButton.setEnabled(true);
			geo_fance_RadioButton.setEnabled(true);
		}

	}
	private OnClickListener AddDeviceClickListener =new OnClickListener()
	{

		@Override
		public void onClick(View v) {
			closeDrawerLayout();
			Intent intent = new Intent(getActivity(), AddDeviceMain.class);
			// Goes through this class's startActivityForResult override, so a failed launch is
			// printed and ignored. Request code 3 reaches the subclass's onActivityResult.
			startActivityForResult(intent , 3);
			FabricManager.sendContentViewEvent("Add New Tracker");
			FabricManager.sendCustomEvent("Add New Tracker");
		}

	};

	/**
	 * Dismisses any showing dialog first, so repeated calls never stack dialogs.
	 */
	public	void showProgressDialog( String dialog_title ){
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(BaseFragmentActivity.this);
		mProgressDialog.setMessage(dialog_title);
		mProgressDialog.show();
	}
	public	void dismissProgressDialog(){

		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
	public void closeDrawerLayout(){

		if (mDrawerLayout!=null)mDrawerLayout.closeDrawers();
	}
	/**
	 * Precondition: the layout contains toolbar_ID. getSupportActionBar is non-null right after
	 * setSupportActionBar, and the up indicator shows the back drawable.
	 */
	protected void setInitActionBar(int toolbar_ID){
		toolbar = (Toolbar) findViewById(toolbar_ID);
		setSupportActionBar(toolbar);
		actBar = getSupportActionBar();

		actBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setHomeAsUpIndicator(R.drawable.navibar_r1_btn_back);

	}
	/**
	 * Rebuilds the device list from the database. It clears the old buttons, reads every IMEI, and
	 * builds one button and one spacer per device. Then it checks either the stored selection or
	 * the first device.
	 */
	public void createImeiRadioButton(){
		Log.i("Tag", "createImeiRadioButton");
		// While the old buttons are still attached, clearing the check unchecks the previous
		// device button. That runs imeiRadioButtonChangeListener against the old lists before they
		// are replaced.
		device_radio_group.clearCheck();
		device_radio_group.removeAllViews();
		imeiList=new ArrayList<String>();
		Cursor cursor = SQLdataHelper.getInstance().imei_findAllDevice();
		radioButtonAndInfos_list=new ArrayList<RadioButtonAndInfo>();
		while (cursor.moveToNext()) {
			imeiList.add(cursor.getString(cursor.getColumnIndex("IMEI")));
		}
		if(cursor != null)cursor.close();

		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < imeiList.size(); i++){
			LinearLayout.LayoutParams deviceSelect_Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			// setMargins takes pixels, so this is a 20 px bottom margin rather than dp.
			deviceSelect_Params.setMargins(0,0,0,20);

			RadioButtonAndInfo radioButtonAndInfo=new RadioButtonAndInfo();
			radioButtonAndInfo.radioButton = (RadioButton)mInflater.inflate(R.layout.home_left_device_item, null);
			// A view id of i ties the button to index i in imeiList and radioButtonAndInfos_list.
			radioButtonAndInfo.radioButton.setId(i);
			radioButtonAndInfo.radioButton.setLayoutParams(deviceSelect_Params);
			radioButtonAndInfo.radioButton.setText(new DevicePreferencesCommon(BaseApplication.getContext()).getNickName(imeiList.get(i) ));
			radioButtonAndInfo.imei=imeiList.get(i);

			cursor = SqlMethodCommon.findOneImeiWhatLimitData_IsCursorIncludeLBS(radioButtonAndInfo.imei, "1", true);
			// When several rows come back, the last row's values win. Voltage and charge stay null
			// when the cursor is empty.
			while (cursor.moveToNext()) {
				radioButtonAndInfo.voltage = cursor.getString(cursor.getColumnIndex("Voltage"));
				radioButtonAndInfo.charge = cursor.getString(cursor.getColumnIndex("Charge"));
			}
			cursor.close();

			Drawable ImgDrawable_battery = null ;
			// The battery icon is built only for a numeric voltage; otherwise the right drawable
			// is left empty.
			if(radioButtonAndInfo.voltage != null && JavaCommon.isNumber(radioButtonAndInfo.voltage) ) {
				int ResId = new ipet_common().menu_power_level_img(radioButtonAndInfo.voltage, radioButtonAndInfo.charge);
				ImgDrawable_battery = PhotoCommon.setDrawableReSize(getActivity(), getResources().getDrawable(ResId), (int) PhotoCommon.dpToPx(getActivity(), 36), (int) PhotoCommon.dpToPx(getActivity(), 36));
			}

			Drawable ImgDrawable_user = PhotoCommon.bitmapToDrawable(this, PhotoCommon.toRoundBitmap(new DevicePreferencesCommon(this).getIconWhite(imeiList.get(i))));


			// Device icon on the left at 36 dp and battery icon on the right at 28 dp. The battery
			// drawable, already scaled to 36 dp, is scaled again to 28 dp here.
			radioButtonAndInfo.radioButton.setCompoundDrawablesWithIntrinsicBounds(
					PhotoCommon.setDrawableReSize(this , ImgDrawable_user , (int)PhotoCommon.dpToPx(this , 36) , (int)PhotoCommon.dpToPx(this , 36))
					, null
					, ImgDrawable_battery == null ? null :PhotoCommon.setDrawableReSize(this , ImgDrawable_battery , (int)PhotoCommon.dpToPx(this , 28) , (int)PhotoCommon.dpToPx(this , 28))
					, null
			);
			radioButtonAndInfo.radioButton.setOnCheckedChangeListener(imeiRadioButtonChangeListener

			);
			radioButtonAndInfo.radioButton.setOnClickListener(imeiRadioButtonOnClickListener);

			LinearLayout.LayoutParams line_Params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int)PhotoCommon.dpToPx(getActivity(), 3)
			);
			// A 3 dp spacer follows each button, so group children alternate button and spacer,
			// and device i sits at child index 2i.
			View line = new View(this);
			line.setLayoutParams(line_Params);
			device_radio_group.addView(radioButtonAndInfo.radioButton);
			device_radio_group.addView(line);
			radioButtonAndInfos_list.add(radioButtonAndInfo);
		}
		Log.i("Tag", "getNowSelectIMEI:"+BaseApplication.getNowSelectIMEI()+",radioButtonAndInfos_list size:"+String.valueOf(radioButtonAndInfos_list.size()));
		if(imeiList.size() > 0 ){

			// A stored selection that matches no device (of another length, or a deleted one) is
			// replaced by the first device and that device is checked.
			if(BaseApplication.getNowSelectIMEI().length() == 15 && imeiList.contains(BaseApplication.getNowSelectIMEI())){

				// setChecked fires imeiRadioButtonChangeListener synchronously, which stores the
				// same IMEI again and clears includeOnClick.
				for (int i = 0 ; i < imeiList.size() ; i++){

					if(radioButtonAndInfos_list.get(i).imei.equals(BaseApplication.getNowSelectIMEI())){
						radioButtonAndInfos_list.get(i).radioButton.setChecked(true);
						Log.i("Tag" ,"if==15::" +BaseApplication.getNowSelectIMEI()+","+String.valueOf(i) +","+radioButtonAndInfos_list.get(i).imei );
						break;
					}
				}

			}else {
				Log.i("Tag" ,"else" );
				// Example: a stored value of length 14, or an IMEI deleted from the table, makes
				// imeiList.get(0) the new selection.
				BaseApplication.setNowSelectIMEI(imeiList.get(0));
				radioButtonAndInfos_list.get(0).radioButton.setChecked(true);
				Log.i("Tag" ,"else:" +BaseApplication.getNowSelectIMEI() );
			}
			// The check above is not the user's: a tap on the checked device moves the camera.
			includeOnClick = true;
		}
	}
	/**
	 * Closes the drawer on every tap. It moves the map camera only in now-location mode, and only
	 * when the tap did not also change the checked device.
	 */
	private OnClickListener imeiRadioButtonOnClickListener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			closeDrawerLayout();

			if (includeOnClick ){
				if (now_location_RadioButton.isChecked() ){
					NowLocationRight nowLocationRight=((MainActivity)getActivity()).getNowLocationFragment();
					if(nowLocationRight!=null)
						nowLocationRight.moveCameraToNowDevice();
				}
			}
			includeOnClick= true;

		}
	};

    /**
     * Example: a 100×100 bitmap with borderWidth 10 gives a 120×120 bitmap filled with
     * R.color.main_orange, with the original drawn at (10, 10).
     */
    private Bitmap addWhiteBorder(Bitmap bmp, int borderWidth) {
        int width = bmp.getWidth() + borderWidth*2;     // 此处必须这样才能让图片居中对齐,
        int height = bmp.getHeight() + borderWidth*2 ;

        Bitmap newImg = Bitmap.createBitmap(width,height, bmp.getConfig());

        Canvas canvas= new Canvas(newImg);
        canvas.drawColor(getResources().getColor(R.color.main_orange));
        canvas.drawBitmap(bmp, borderWidth, borderWidth, null);
        return  newImg;
    }

	//點選裝置的Listener
	private OnCheckedChangeListener imeiRadioButtonChangeListener=new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked) {
			Log.i("Tag", "imeiRadioButtonChangeListener:" + String.valueOf(buttonView.getId()) + "," + isChecked);
			// Index 2 is the right-hand battery drawable, which is carried over unchanged into
			// both the checked and unchecked looks.
			Drawable drawable_user_original_ary[] =  buttonView.getCompoundDrawables();//left,top,right,bottom

			// The button's view id is its index, so this looks up the device's IMEI and loads its
			// icon.
			Bitmap imgBitmap=PhotoCommon.toRoundBitmap(new DevicePreferencesCommon(getActivity()).getIconWhite(radioButtonAndInfos_list.get(buttonView.getId()).imei));

            if(isChecked){

                // The checked look wraps the icon in a 10 px border, then rounds it again so the
                // border forms a ring.
                Bitmap imgBitmap_withBorder = PhotoCommon.toRoundBitmap(addWhiteBorder(imgBitmap, 10));
				Drawable drawable_user = PhotoCommon.bitmapToDrawable(getActivity(), imgBitmap_withBorder);
				buttonView.setCompoundDrawablesWithIntrinsicBounds(
						PhotoCommon.setDrawableReSize(getActivity(), drawable_user, (int) PhotoCommon.dpToPx(getActivity(), 36), (int) PhotoCommon.dpToPx(getActivity(), 36)),
						null,
						drawable_user_original_ary[2] == null ? null : PhotoCommon.setDrawableReSize(getActivity(), drawable_user_original_ary[2], (int) PhotoCommon.dpToPx(getActivity(),28), (int) PhotoCommon.dpToPx(getActivity(),28)),
						null
				);
				buttonView.setTextColor(getResources().getColor(R.color.main_left_item_textColors));
			}else {
				Drawable drawable_user = PhotoCommon.bitmapToDrawable(getActivity(), imgBitmap);
				buttonView.setCompoundDrawablesWithIntrinsicBounds(
						PhotoCommon.setDrawableReSize(getActivity(), drawable_user, (int) PhotoCommon.dpToPx(getActivity(), 36), (int) PhotoCommon.dpToPx(getActivity(), 36)),
						null,
						drawable_user_original_ary[2] == null ? null :PhotoCommon.setDrawableReSize(getActivity(), drawable_user_original_ary[2], (int) PhotoCommon.dpToPx(getActivity(),28), (int) PhotoCommon.dpToPx(getActivity(),28)),
						null
				);
				buttonView.setTextColor(getResources().getColor(R.color.main_left_item_textColor));
			}






			// Tells the click listener, which runs after this one during the same tap, that the
			// check changed.
			includeOnClick=false;



			if(now_location_RadioButton.isChecked()&&isChecked) { // now_location 照常運作

					// Stores the new selection. The map redraw is skipped during the first
					// automatic check, while isFirst is still true.
					BaseApplication.setNowSelectIMEI(imeiList.get(buttonView.getId()));
					Log.i("Tag","imeiRadioButtonChangeListener:"+imeiList.get(buttonView.getId()));
					NowLocationRight nowLocationRight = ((MainActivity) getActivity()).getNowLocationFragment();
					if (nowLocationRight != null) {
						if(!isFirst) nowLocationRight.showDeviceToMap();
					}


			}else if(log_location_RadioButton.isChecked()&&isChecked) {//log_location 狀態不變 直接刷新資料

					// Log mode only stores the selected IMEI here; no fragment method is called.
					BaseApplication.setNowSelectIMEI(imeiList.get(buttonView.getId()));


			}else if(geo_fance_RadioButton.isChecked()&&isChecked) {//geo_fance 狀態不變 直接刷新資料

					BaseApplication.setNowSelectIMEI(imeiList.get(buttonView.getId()));
					// Geo fence mode redraws its markers and fences for the new device, except on
					// the first change.
					GeoFenceRight geoFenceRight = ((MainActivity) getActivity()).getGeoFenceRightFragment();
					if(geoFenceRight!=null) {
						if(!isFirst) geoFenceRight.initMarkerAndGeoFence();
					}

			}

			// Runs for unchecked buttons too, so clearCheck during a rebuild also closes the
			// drawer.
			closeDrawerLayout();

			isFirst = false;

		}
	};

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Any exception from the launch, for example no matching activity, is printed and
		// swallowed, and the caller gets no signal.
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			// Every permission in the result is marked as no longer first-time, whatever its grant
			// result.
			case PermissionManager.PERMISSION_RESULT:
				for(int i= 0 ; i < permissions.length ; i++){

					//不會再提醒權限
					new SettingAppPreferencesCommon(BaseApplication.getContext()).setIsFirstPermission(permissions[i] , false);
				}

				break;
		}
	}

	/**
	 * Gives the anonymous listeners a short way to reach the outer activity.
	 */
	private BaseFragmentActivity getActivity(){
		return BaseFragmentActivity.this;
	}
}
