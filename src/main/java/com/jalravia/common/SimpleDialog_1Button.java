/*
 * Builds and immediately shows a platform AlertDialog with a title, a message and a single confirm
 * button, all from the constructor; the Dialog instance itself is never shown and serves as a
 * holder for the overridable okInstance and cancelInstance callbacks.
 */
package com.jalravia.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.jalravia.icare.R;

public class SimpleDialog_1Button extends Dialog {
	public SimpleDialog_1Button(Context context, String title, String message) {
		super(context);
		final Dialog noticeDialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(context.getString(R.string.cmdl_content_sure),
		        new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        okInstance();
			        }
		        });
		
		// The builder's dismiss listener exists only from API 17 on, so below that cancelInstance
		// is never called. Dismissal also follows the confirm button, so both hooks run on
		// confirm.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancelInstance();
					
				}
			});
		}
		
		noticeDialog = builder.create();
		// The context must be an Activity or this cast throws; showing is skipped when the
		// activity is finishing, so no callback fires then.
		Activity activity = (Activity)context;
		if (activity.isFinishing() != true) {
			activity.runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					noticeDialog.show();
				}
			});
		}

	}
	
	public void okInstance() {};
	public void cancelInstance() {};
}
