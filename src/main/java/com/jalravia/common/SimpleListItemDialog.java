/*
 * Shows a titled list dialog from the constructor; tapping an item stores its index and then calls
 * selectInstance, which a subclass overrides and in which getSelectItem returns that index (0
 * before any tap).
 */
package com.jalravia.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleListItemDialog extends Dialog {
	int selectItem = 0;
	public SimpleListItemDialog(Context context, String title, String[] items) {
		super(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectItem = which;
				selectInstance();	
			}
		});
		builder.create().show();
	}

	public void selectInstance() {};
	
	public int getSelectItem() {
		return selectItem;
	}
}
