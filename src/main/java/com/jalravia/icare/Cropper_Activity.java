/*
 * Lets the user crop the selected device's photo into its icon. The image is loaded from the app
 * directory, turned upright according to its EXIF orientation, and shown in a crop view with a
 * fixed aspect ratio. Confirming, or pressing back, crops in the background and passes the crop to
 * PhotoCommon with 250 and 250 as its size arguments. The result is written to the IMEI's png file
 * and, on success, a local refresh broadcast is sent before the screen closes.
 */
package com.jalravia.icare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.edmodo.cropper.CropImageView;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.StaticValues;

import java.io.File;
import java.io.IOException;

public class Cropper_Activity extends Activity {
	
    Bundle bundle = new Bundle();
	
	private String displayBitmap_path = "";
	private String IMEI = "";
	
	private Activity activity;
	
	private Button okCrop;
	
	private CropImageView cropImageView;
	
	private View.OnClickListener okCropperOnClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cropper_);
		
	    bundle = this.getIntent().getExtras();
		
		displayBitmap_path = bundle.getString("PATH","");
		// IMEI names the file written on confirm. Without the extra, it is the device selected at
		// this moment.
		IMEI = bundle.getString("IMEI", BaseApplication.getNowSelectIMEI());
		
		activity = this;
		
		// The listener must exist before initViews runs, because initViews attaches it to the OK
		// button.
		initClickListener();
		initViews();
		
		

	}

	private void initViews() {
		
		cropImageView = (CropImageView) findViewById(R.id.CropImageView2);
		okCrop= (Button) findViewById(R.id.ok_crop2);
		
		// The load path is always rebuilt from the selected device, so the PATH extra read in
		// onCreate does not choose the image.
		displayBitmap_path = StaticValues.appDir + BaseApplication.getNowSelectIMEI()+".png";

		if (displayBitmap_path.equals("")) {
			finish();
		} else {
			
			Bitmap result = null;
			
			try {
				BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
				bitmapFatoryOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

				// decodeFile gives null when the file is missing or cannot be decoded.
				Bitmap bitmap = BitmapFactory.decodeFile(displayBitmap_path,
						bitmapFatoryOptions);

				ExifInterface exif = new ExifInterface(displayBitmap_path);

				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);

				// Only the three rotation tags are handled. Mirrored tags and an undefined
				// orientation keep the bitmap as decoded.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					result = rotateImage(bitmap, 90);
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					result = rotateImage(bitmap, 180);
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					result = rotateImage(bitmap, 270);
					break;

				case ExifInterface.ORIENTATION_NORMAL:
				default:
					result = bitmap;
					break;
				}
			} catch (IOException e) {
				// If ExifInterface throws, result stays null.
				e.printStackTrace();
			}
			// A missing or unreadable image leaves nothing to crop: the screen closes.
			if (result == null) {
				finish();
				return;
			}
			
			cropImageView.setImageBitmap(result);
			cropImageView.setFixedAspectRatio(true);
			
			okCrop.setOnClickListener(okCropperOnClickListener);
		}
	}
	
	private void initClickListener() {
		
		okCropperOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doOK();
			}
		};

	}
	

	public void doOK() {
		
		new AsyncTask<String, String, String>() {
			  private ProgressDialog myDialog = null;
			  
			  @Override
			  protected void onPreExecute() {
			    super.onPreExecute();
			    myDialog = ProgressDialog.show(activity, null, 
			    		   getResources().getString(R.string.croppering) , true);
			  }

			  @Override
			  protected String doInBackground(String... params) {
			    
			    // The icon file is named after the IMEI extra, by default the selected device.
			    File iconFile = new File(StaticValues.appDir + IMEI + ".png");
					
					try {
						iconFile.createNewFile();
						
						// createNewFile leaves an existing file untouched and returns false, which
						// is not checked. The crop is then written to that same path.
						PhotoCommon.bitmapToFile( PhotoCommon.fromBigBitmapToSmallBitmap(cropImageView.getCroppedImage(),  250, 250) , iconFile.getPath());
						
				     } catch (IOException e) {
					    e.printStackTrace();
					    // Returning the message marks the save as failed for onPostExecute. A null
					    // return means no IOException occurred.
					    return e.toString();
				     }
					
					
				return null;
			  }

			  @Override
			  protected void onPostExecute(String result) {
			    // A failed write (result set) shows a failure toast and no icon refresh; finish
			    // runs either way.
			    super.onPostExecute(result);
			    
			    Toast.makeText(BaseApplication.getContext(), getResources().getString(result == null ? R.string.cmwr_warning_toast_success : R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
			    
			    if (result == null) sendRefrashIconBroadcast();

			    // Any error from dismissing, such as a dialog whose window is gone, is ignored so
			    // that finish still runs.
			    try {
					if (myDialog != null) {

						myDialog.dismiss();

					}
			    } catch (Exception e) {
			    	
			    }
				finish();

			  }
			}.execute();

	}
	
	private void sendRefrashIconBroadcast() {
			//BroadcastManager send
			
			Intent intent = new Intent("refrashIcon");
			// A local broadcast reaches only receivers registered with LocalBroadcastManager in
			// this app's process for the "refrashIcon" action.
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
			
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back also saves the current crop. The task still runs after super.onBackPressed has
		// started closing the screen.
		doOK();
	}
	
	/**
	 * Rotates the whole bitmap, with filtering, into a new one. For 90 or 270 degrees the sides
	 * swap, so 400 by 300 becomes 300 by 400.
	 */
	public static Bitmap rotateImage(Bitmap source, float angle) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
	      source.getHeight(), matrix, true);
	}
	

}
