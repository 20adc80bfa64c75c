/*
 * Keeps one shared instance that checks runtime permissions and, when some are missing, explains
 * them in a one-button dialog before asking the system for them. The constructor fills a default
 * list of three permissions and two message maps keyed by permission: one explaining the request,
 * one pointing the user to app settings. checkPermision either opens the settings explanation and
 * stops, or gathers every denied permission into one explanation whose closing triggers the system
 * request. Only one dialog is tracked at a time in mDialog.
 */
package com.jalravia.persission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.SimpleDialog_1Button;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * [ 안드로이드 6.0 버전 미아처리 및 퍼미션 메니저]
 */
public class PermissionManager  {
	private static PermissionManager singleton = null;
	/**
	 * Request code passed to requestPermissions; the Activity gets the user's answer in
	 * onRequestPermissionsResult with this value.
	 */
	public final static int PERMISSION_RESULT = 200;
	
	public static PermissionManager getInst(Context context) {
        // Once the instance exists, the Context given on later calls is ignored.
        if(singleton == null) {
    		synchronized(PermissionManager.class) {
    			if(singleton == null) {
    				singleton = new PermissionManager(context);
    			}
    		}
        }
        return singleton;
	}
	
	/**
	 * 기본 어플리케이션에서 체크하고 액션하고자 하는 권한을 체크한다.
	 */
	public ArrayList<String> initPermission = new ArrayList<String>();
	/**
	 * 퍼미션에 대한 설명 알러트
	 */
	public HashMap<String, String> permissionExplain = new HashMap<String, String>();
	/**
	 * 퍼미션에 대한 설명 알러트_이러한 다시 묻지 않기를 체크한 경우.
	 */
	public HashMap<String, String> permissionSettingExplain = new HashMap<String, String>();
	

	
	/**
	 * 기본권한 에 대한 메세지 정리
	 */
	private PermissionManager(Context context) {
		if (initPermission.size() == 0) {
			initPermission.add(Manifest.permission.CAMERA);
			initPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			initPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissionExplain.size() == 0) {
			permissionExplain.put(Manifest.permission.CAMERA, BaseApplication.getContext().getString(R.string.plz_allow_camera));
			permissionExplain.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, BaseApplication.getContext().getString(R.string.plz_allow_storage));
			permissionExplain.put(Manifest.permission.ACCESS_FINE_LOCATION, BaseApplication.getContext().getString(R.string.plz_allow_location));
		}
		
		if (permissionSettingExplain.size() == 0) {
			permissionSettingExplain.put(Manifest.permission.CAMERA, BaseApplication.getContext().getString(R.string.plz_allow_camera_2));
			permissionSettingExplain.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, BaseApplication.getContext().getString(R.string.plz_allow_storage_2));
			permissionSettingExplain.put(Manifest.permission.ACCESS_FINE_LOCATION, BaseApplication.getContext().getString(R.string.plz_allow_location_2));
		}
	}
	
	/**
	 * 기본 권한 목록을 체크한다.
	 */
	public boolean checkPermision(Activity context) {
		return checkPermision(context,initPermission);
	}

	/**
	 * 사용자가 퍼미션을 실행하기 전에 설명을 퍼미션과 리큐스트시 퍼미션에서 설명 추적
	 */
	public boolean checkPermision(final Activity context,ArrayList<String> checkPermission) {
		// Before Android 6.0 permissions are granted at install time, so nothing is checked or
		// shown.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			// 그냥 넘어간다.
			return true;
		}
		
		SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(BaseApplication.getContext());
		// 퍼미션을 진행한적이 있는경우라면 true.하나라도 true가 있는경우, firstPermission에서 true가됨.
		boolean firstPermission = false;
		// One listed permission with the stored flag set turns firstPermission on for the whole
		// list, which disables the settings branch below for every item.
		for (String checkItem : checkPermission) {

			if (settingAppPreferencesCommon.getIsFirstPermission(checkItem) == true) {
				firstPermission = true;
			}
		}
		
		boolean permissionResult= true;
		
		ArrayList<String> permissionArrList= new ArrayList<String>();
		
		// permission 종류별로 찾아가면서..
		for (String checkItem : checkPermission) {
			// permission 체크
			if (ActivityCompat.checkSelfPermission(context, checkItem) != PackageManager.PERMISSION_GRANTED) {
				permissionResult= false;
				permissionArrList.add(checkItem);
				// With firstPermission off and no rationale offered, the settings dialog appears
				// and the method returns false at once, so later permissions in the list are
				// neither collected nor requested.
				if (firstPermission == false && ActivityCompat.shouldShowRequestPermissionRationale(context, checkItem) == false) {
					// 다시 묻지 않기를 체크한 경우.
					String message = permissionSettingExplain.get(checkItem);
					dismissDialog();
					mDialog = new SimpleDialog_1Button(context, "", message) {
						@Override
						public void okInstance() {
							super.okInstance();
							Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							settings.setData(Uri.fromParts("package", context.getApplicationContext().getPackageName(), null));
							context.startActivity(settings);
							
						};
						@Override
						public void cancelInstance() {
							super.cancelInstance();
							mDialog = null;
						}
					};
					
					return false;
				}
				
			}
		}

		String[] permissionArr = permissionArrList.toArray(new String[0]);

		if(permissionResult == false){
			//사용자에게 퍼미션을 요청하기전에.
			String message = "";
			// Each denied permission adds its explanation plus a blank line, so camera and
			// location denied give two paragraphs in one dialog.
			for (String permission : permissionArr) {
				message += permissionExplain.get(permission);
				message += "\n\n";
			}

			dismissDialog();
			mDialog = new SimpleDialog_1Button(context, "", message) {
				@Override
				public void okInstance() {
					super.okInstance();
				};
				@Override
				public void cancelInstance() {
					super.cancelInstance();
					// The system request is made only from cancelInstance, so it happens when the
					// dialog closes that way.
					ActivityCompat.requestPermissions(context, permissionArr, PERMISSION_RESULT);
					mDialog = null;
				}
			};

		}
			
		
		
		// False whenever any permission is still denied, even when a request is pending; a grant
		// arrives later through the result callback.
		return permissionResult;
	}
	
	/**
	 * 권한 설명(rationale)을 보여줘야 하는 상태인지 반환한다.
	 */
	public boolean shouldShowRationale(Activity context, String permission){
		// Android returns false both before the first request and after the user chose not to be
		// asked again, so this alone does not tell those cases apart.
		if(ActivityCompat.shouldShowRequestPermissionRationale(context,permission)){
			return true;
		}
		return false;
	}	
	/**
	 * 설명용 다이얼로그 트래킹_중복팝업을 방지함.
	 */
	private Dialog mDialog;
	/**
	 * A dialog that is not showing is left in mDialog untouched.
	 */
	public void dismissDialog(){
		// A closed dialog has already dropped its reference (cancelInstance runs when it closes).
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
