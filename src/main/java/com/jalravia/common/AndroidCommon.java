/*
 * Three unrelated Android helpers that share no state: one checks whether a service class is among
 * the running services, one shrinks a bitmap by re-decoding it with a sample size, and one returns
 * the app's version code as text.
 */
package com.jalravia.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class AndroidCommon {

	
	/**
	 * Check if service is running
	 * @param context
	 * @param serviceClass
	 * @return
	 */
	public boolean isMyServiceRunning(Context context , Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Every running service is requested, using Integer.MAX_VALUE as the limit, and matched by
	    // class name only; the component's package name is not compared.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * 將大照片縮成小照片
	 * @param bitmap
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap fromBigBitmapToSmallBitmap(Bitmap bitmap , int width , int height){
		
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The bitmap is encoded to PNG bytes in memory so BitmapFactory can decode it again with
		// size options; PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		byte[] input = output.toByteArray();
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This bounds-only pass fills outWidth and outHeight without allocating pixels, and
		// calculateInSampleSize reads those together with the target size.
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeByteArray(input, 0, input.length , options);
		final int inSampleSize = new PhotoCommon().calculateInSampleSize(options , width, height);
		
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and drops alpha, so it needs half the memory of
		// ARGB_8888.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inSampleSize = inSampleSize;
		Bitmap scaledBitmap = BitmapFactory.decodeByteArray(input , 0, input.length, decodeOptions);
		
		return scaledBitmap;
	}
	
	
	/**
	 * Get App Version Code
	 * @param context
	 * @return
	 */
	public static String getVersionCode(Context context){
		
		// If the package lookup fails, this stays empty and the caller gets "" instead of a
		// version.
		String versionCode = "";
		
		try {
			
			versionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return versionCode;
		
	}
}
