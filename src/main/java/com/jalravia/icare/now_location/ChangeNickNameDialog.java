/*
 * Edits the nickname stored for one device, keyed by the "imei" fragment argument, and reports a
 * saved name back to the hosting activity. onCreate binds the host as OkButtonListener,
 * onCreateDialog inflates the layout and defines the OK and Cancel actions, and onActivityCreated
 * fills the text field with the currently stored name. On OK the trimmed text is saved through
 * DevicePreferencesCommon and passed to nickNameChange, with the characters < > & " ' stripped
 * first when any of them is present.
 */
package com.jalravia.icare.now_location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.icare.R;

public class ChangeNickNameDialog extends DialogFragment{
	private OkButtonListener okButtonListener ;
	//-----------------------------------------------------------------
	private View view;
	private EditText nickNameEditText;

	private String imei;
	public interface OkButtonListener{  //暱稱變更後通知實作他的Activity
		public void nickNameChange(String nickname);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Casting at creation fails fast when the host does not implement the interface, instead
		// of failing on the first OK press.
		try {
			//-------------------------------------------------------
			okButtonListener = (OkButtonListener) getActivity();//----實作OkButtonListener介面的Activity
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement OkButtonListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//===================================================================================取得參數bundle
		Bundle bundleData = getArguments(); 
		imei = bundleData.getString("imei");
		//=====================================================================================
		if(imei == null){
			Toast.makeText(getActivity(), "BUNDLE ERROR", Toast.LENGTH_SHORT).show(); 
			getDialog().dismiss();
		}else{
			findviews();
			DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());

			String name = devicePreferences.getNickName(imei);
			// Prefilling means OK without edits saves the same name back and notifies the host
			// again.
			nickNameEditText.setText(name);
		}
	}
	//------------------------------------------------------------------------findviews()
	private void findviews(){
		nickNameEditText = (EditText) view.findViewById(R.id.nick_name_ed); 
	}
	//------------------------------------------------------------------------onCreateDialog()
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout

		view = inflater.inflate(R.layout.change_nick_name_dialog, null);
		builder.setView(view)
		// Add action buttons
		.setPositiveButton(R.string.cmdl_content_sure, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Trimming here makes input of only spaces count as empty, which sends it to the
				// restore branch at the end.
				String nickname = nickNameEditText.getText().toString().trim();
				if(nickname!=null&&nickname.length()>0&&!nickname.trim().isEmpty()){
				    
					// If any of the five characters appears, all five are removed before saving;
					// otherwise the text is saved as typed.
					if(nickname.contains("<")||nickname.contains(">")||
							nickname.contains("&")||nickname.contains("\"")||
							nickname.contains("'")){
						String outString = null ;
						try{
							outString= nickname.trim();

							outString = outString.replace("<", "");
							outString = outString.replace(">", "");
							outString = outString.replace("&", "");
							outString = outString.replace("\"", "");
							outString = outString.replace("'", "");
						}catch (Exception e) {
							e.printStackTrace();
						}
						// The stripped name must keep at least two characters: "<ab>" becomes "ab"
						// (length 2) and is saved, while "<a>" becomes "a" (length 1) and only
						// shows the tip toast; input with none of the five characters is accepted
						// from length 1.
						if(outString!=null && outString.length() > 1){
							DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());
							devicePreferences.setNickName(imei, outString);
							// Preferences are written before the listener runs, so the host sees
							// the new value if it reads it back.
							getDialog().dismiss();
							okButtonListener.nickNameChange(outString);//----------------------------即實作OkButtonListener的主程式
						}else{//去除<,>,&,',"後長度不足就顯示提示
							Toast.makeText(getActivity(),getString(R.string.tsp_funcset_nickname_tips), Toast.LENGTH_SHORT).show();
						}
					}else{   	
						DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());
						devicePreferences.setNickName(imei, nickname);
						getDialog().dismiss();
						okButtonListener.nickNameChange(nickname);//----------------------------即實作OkButtonListener的主程式
					}
				}else{
					// Empty input saves nothing; the field is reset to the stored nickname.
					DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());
					nickNameEditText.setText(devicePreferences.getNickName(imei));
				}
			}
		})
		.setNegativeButton(R.string.cmdl_content_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getDialog().cancel();
			}
		});

		return builder.create();
	}
}
