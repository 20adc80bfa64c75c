/*
 * Shows an AlertDialog with a title, message, an editable text box prefilled with originalText,
 * and confirm and cancel buttons, all from the constructor. Subclasses override okInstance or
 * cancelInstance and can call getEditTextString inside them to read what the user typed.
 */
package com.jalravia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.jalravia.icare.R;

public class SingleBigEditText_2Button extends Dialog {

	EditText editText;
	View view;

	public SingleBigEditText_2Button(Context context, String title, String message, String originalText) {
		super(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The layout is inflated through this Dialog's inflater and embedded in the AlertDialog;
		// editText is kept as a field so getEditTextString reads the live text.
		view = getLayoutInflater().inflate(R.layout.single_big_edittext, null);
		editText = (EditText) view.findViewById(R.id.single_big_edittext);
		editText.setText(originalText);

		builder.setTitle(title).setMessage(message).setView(view)
		        .setPositiveButton(context.getString(R.string.cmdl_content_sure), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				     okInstance();
			        }
		        }).setNegativeButton(context.getString(R.string.cmdl_content_cancel), new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        cancelInstance();
			        }
		        });
		
		builder.create().show();
	}

	/**
	 * Reads the current box content each call, so calling it before confirm returns originalText
	 * or partial edits.
	 */
	public String getEditTextString() {
		return editText.getText().toString();
	}

	public void okInstance() {
	};

	public void cancelInstance() {
	};
}
