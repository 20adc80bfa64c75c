/*
 * Shows an announcement that cannot be cancelled, with an HTML title and body taken from a string
 * map stored in the arguments bundle. onCreateDialog builds the window and onCreateView binds the
 * views. onActivityCreated then fills the views and wires OK, which can record a no-show timestamp
 * under the map's tbkey before it dismisses the dialog and calls the listener.
 * showAllowingStateLoss adds the fragment in a transaction that may commit after the host has
 * saved its state.
 */
package com.jalravia.common;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalravia.icare.R;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.joda.time.DateTime;

public class AnnouncementDialog extends DialogFragment {
	
	private static final String DATA_MAP = "DATA_MAP";
	
	private CheckBox remind_chk;
	private TextView title_tv;
	private TextView content_tv;
	private HashMap<String, String> datamap;
	private Button ok_btn;
	private OkClickListener okClickListener;
	
	
	/**
	 * The framework recreates the dialog through this constructor; the map then comes back from
	 * the arguments, and OK has no listener.
	 */
	public AnnouncementDialog() {
		super();
	}
	
	public AnnouncementDialog(HashMap<String, String> datamap, OkClickListener okClickListener) {
		super();
		
		this.datamap = datamap;
		this.okClickListener = okClickListener;
		Bundle arguments = new Bundle();
		// onActivityCreated reads the map back from this serialized copy in the arguments.
		arguments.putSerializable(DATA_MAP, datamap);
		setArguments(arguments);
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Neither the back button nor a tap outside closes the dialog, so OK is the only way to
		// leave it.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setCancelable(false);
		
		if(getArguments() != null)
			datamap = (HashMap<String, String>) getArguments().getSerializable(DATA_MAP);
		
		if(datamap != null){
			
			// When the body equals the not-responded warning string, it turns red and the remind
			// checkbox is hidden, so no no-show time can be saved for that message. msg_content
			// must be present, because equals is called on it.
			if(datamap.get("msg_content").equals(getString(R.string.cmwr_warning_toast_bulletinnotresponce))){
				
				content_tv.setTextColor(Color.RED);
				remind_chk.setVisibility(View.INVISIBLE);
			}

			title_tv.setText(Html.fromHtml(datamap.get("msg_title")));
			content_tv.setText(Html.fromHtml(datamap.get("msg_content")));
		}
		
		
		ok_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(remind_chk.isChecked()){
					
					// Stores the current epoch milliseconds as text against tbkey; if tbkey is
					// absent or empty, nothing is written.
					DateTime nowTime = new DateTime();
					String nowTimeStamp = String.valueOf(nowTime.getMillis());
					if(datamap != null && !TextUtils.isEmpty(datamap.get("tbkey")))
						new SettingAppPreferencesCommon(getActivity()).setNoShowId(datamap.get("tbkey"), nowTimeStamp);
				}
				
				// The dialog is dismissed first, so the listener runs after the dialog has started
				// closing.
				getDialog().dismiss();
				if(okClickListener != null)
					okClickListener.okClick(v);
			}
		});
	}
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		View contentView = inflater.inflate(R.layout.announcement_dialog , container);
		
		title_tv = contentView.findViewById(R.id.title_tv);
		content_tv = contentView.findViewById(R.id.content_tv);
		remind_chk = contentView.findViewById(R.id.remind_chk);
		ok_btn = contentView.findViewById(R.id.ok_btn);
		
		return contentView;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature must run before any content is set on the window, which is why it is
		// called here and not in onCreateView.
		dialog.getWindow().requestFeature(STYLE_NO_TITLE);
		
		return dialog;
	}
	
	public void  showAllowingStateLoss(FragmentManager manager, String tag) {
		try {
			// Sets, by reflection, the same private DialogFragment flags that show() sets, so the
			// fragment counts as shown. If a field is absent, the stack trace is printed and the
			// add still goes ahead.
			Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
			dismissed.setAccessible(true);
			dismissed.set(this, false);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		try {
			Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
			shown.setAccessible(true);
			shown.set(this, true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		// commitAllowingStateLoss does not throw when called after the host saved its state, but
		// the add can then be lost when that state is restored.
		transaction.commitAllowingStateLoss();
	}
	
	public interface OkClickListener {
		
		void okClick(View v);
	}
}
