package com.jalravia.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 用於跳轉
 * 需要注意的是在AndroidManifest設定activity的屬性是singleInstance、singleTask
 * 會使得以下此項失效
 */
public class ToGo {

	/**
	 * To Next
	 */
	public static void Next(Bundle bundle, Activity activity, Class<?> target) {
		// No flags are set, so the caller stays on the back stack and Back returns to it. A null
		// bundle just sends no extras.
		Intent intent = new Intent();
		if (bundle != null) {
			intent.putExtras(bundle);// 把資料傳給下一個Activity
		}
		intent.setClass(activity, target);
		activity.startActivity(intent);

		DebugTrackStack("Next", activity, target);
	}

	/**
	 * To Next and finish self
	 */
	public static void NeverBack(Bundle bundle, Activity activity, Class<?> target) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		if (bundle != null) {
			intent.putExtras(bundle);// 把資料傳給下一個Activity
		}
		intent.setClass(activity, target);
		activity.startActivity(intent);
		// The caller is finished right after starting target, so Back does not return to it.
		activity.finish();
		DebugTrackStack("NeverBack", activity, target);
	}

	/**
	 * To Other and Quit Self
	 */
	public static void Quit(Bundle bundle, Activity activity, Class<?> target) {
		// Close All Activities
		Intent intent = new Intent();
		// NEW_TASK with CLEAR_TASK clears the existing task before target starts, so target
		// becomes the only activity in it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		if (bundle != null) {
			intent.putExtras(bundle);// 把資料傳給下一個Activity
		}
		intent.setClass(activity, target);
		activity.startActivity(intent);
		activity.finish();

		DebugTrackStack("Quit", activity, target);
	}

	private static boolean DEBUG_MODE = true;

	public static boolean isDEBUG_MODE() {
		return DEBUG_MODE;
	}

	public static void setDEBUG_MODE(boolean dEBUG_MODE) {
		DEBUG_MODE = dEBUG_MODE;
	}

	/**
	 * Logs "caller -> target" under the tag given in type, only while DEBUG_MODE is set. A failed
	 * lookup is only printed and never thrown.
	 */
	private static void DebugTrackStack(String type, Activity activity, Class<?> target) {
		if (DEBUG_MODE) {
			PackageManager pm = activity.getPackageManager();
			try {
				ActivityInfo ai = pm.getActivityInfo(activity.getComponentName(), 0);
				Log.e(type, ai.name + " -> " + target.getName());
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
