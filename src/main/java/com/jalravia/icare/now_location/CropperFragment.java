/*
 * Shows a bitmap in a fixed-aspect-ratio cropping view and, when the OK button is pressed, saves
 * the cropped area as a PNG named after the currently selected IMEI. The bitmap arrives through
 * the constructor. onCreateDialog inflates the layout, then onActivityCreated loads the bitmap
 * into the CropImageView and attaches the OK listener. That listener runs an AsyncTask which shows
 * a progress dialog, crops, scales with a 250 by 250 target and writes the file in the background,
 * then toasts the outcome and closes both dialogs.
 */
package com.jalravia.icare.now_location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.edmodo.cropper.CropImageView;
import com.jalravia.common.PhotoCommon;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.R;

import java.io.File;
import java.io.IOException;

public class CropperFragment extends DialogFragment{
	private View view;
	private CropImageView cropImageView;
	private Button okCrop;
	private Bitmap displayBitmap;


	//---------------------------------------------------------------------------------------OnClickListener
	private View.OnClickListener okCropperOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// A new task is built on every press, since an AsyncTask instance can be executed only
			// once.
			new AsyncTask<String, String, String>(){
				private ProgressDialog myDialog = null;
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					myDialog = ProgressDialog.show(getActivity(), null,getResources().getString(R.string.croppering),true);
				}
				@Override
				protected String doInBackground(String... params) {
					// The path is appDir followed by the selected IMEI and ".png"; the same string
					// is built again for the write below, so both must stay in step.
					File file = new File(StaticValues.appDir + BaseApplication.getNowSelectIMEI()+".png");
					String result = null;
					try {
						// An IOException from creating or writing the file leaves result null,
						// which onPostExecute reports as a failure.
						file.createNewFile();
						//---------------------------------------------------
						Bitmap bitmap = cropImageView.getCroppedImage();
						bitmap = PhotoCommon.fromBigBitmapToSmallBitmap(bitmap, 250, 250);
						PhotoCommon.bitmapToFile(bitmap, StaticValues.appDir + BaseApplication.getNowSelectIMEI()+".png");
						result = "DONE";
					} catch (IOException e) {
						e.printStackTrace();
					}
					return result;
				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// A file that could not be written shows the failure toast instead.
					Toast.makeText(getActivity(), getResources().getString(result != null ? R.string.cmwr_warning_toast_success : R.string.cmwr_warning_toast_setfailure), Toast.LENGTH_SHORT).show();
					// Both the progress dialog and the crop dialog close whatever the result was.
					myDialog.dismiss();
					getDialog().dismiss();

				}}.execute(); 
		}
	};
	Thread ReSizePictureThread = new Thread(new Runnable(){
		@Override
		public void run() {
			
		}
	});
	/**
	 * The only constructor that supplies an image; without it the dialog has nothing to show.
	 */
	public CropperFragment(Bitmap displayBitmap){
		this.displayBitmap = displayBitmap;
	}

	/**
	 * Used when the system recreates the dialog. The bitmap is not kept across that, so the
	 * recreated dialog closes.
	 */
	public CropperFragment(){
	}

	//======================================================================================================OnActivityCreated
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no bitmap there is nothing to crop, so the dialog closes before any views are
		// looked up or listeners attached.
		if(displayBitmap == null){
			dismiss();
			return;
		}
		findviews();
		getDialog().setCanceledOnTouchOutside(false);//點擊dialog外面不會被消失
		// Touching outside is ignored, but the back key can still cancel the dialog.
		getDialog().setCancelable(true);
		cropImageView.setImageBitmap(displayBitmap);
		cropImageView.setFixedAspectRatio(true);
		okCrop.setOnClickListener(okCropperOnClickListener);
	}
	//======================================================================================================findviews
	private void findviews(){
		// Both lookups read from the root inflated in onCreateDialog, which runs before
		// onActivityCreated.
		cropImageView = (CropImageView) view.findViewById(R.id.CropImageView);
		okCrop = (Button) view.findViewById(R.id.ok_crop);
	}
	//======================================================================================================CREATE DIALOG
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		view = inflater.inflate(R.layout.cropper_fragment, null);
		builder.setView(view);
		return builder.create();
	}
}
