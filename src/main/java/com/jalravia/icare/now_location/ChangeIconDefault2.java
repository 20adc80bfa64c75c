/*
 * Lets the user pick one of eight default icons for a device identified by a 15-character IMEI
 * passed in the fragment arguments. onCreateDialog inflates the layout into an AlertDialog with
 * only a cancel button and keeps its root in view. onActivityCreated, which runs afterwards, looks
 * up the eight tappable rows and eight check images from that root, marks the stored choice, and
 * wires one shared click listener. A tap maps the tapped row to a letter code, stores it through
 * DevicePreferencesCommon, sends a local "refrashIcon" broadcast, tells the hosting
 * DeviceDetailMain2 to set its result, and closes the dialog.
 */
package com.jalravia.icare.now_location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.icare.R;

public class ChangeIconDefault2 extends DialogFragment{
	private View view;

	/**
	 * Tappable rows, one per icon letter; the click listener tells them apart by reference
	 * identity, so each must be the exact view found in findviews.
	 */
	private View default_layout_a; 
	private View default_layout_b;	
	private View default_layout_c;
	private View default_layout_d; 
	private View default_layout_e; 
	private View default_layout_f;
	private View default_layout_g; 
	private View default_layout_h;

	/**
	 * Check marks; showWhichSelect makes at most one of them visible, and the rest keep whatever
	 * visibility the layout gives them.
	 */
	private ImageView chk_img_a;
	private ImageView chk_img_b;
	private ImageView chk_img_c;
	private ImageView chk_img_d;
	private ImageView chk_img_e;
	private ImageView chk_img_f;
	private ImageView chk_img_g;
	private ImageView chk_img_h;

	private final int defaultIconWH = 70;
	private String select_icon = "A";

	/**
	 * Key under which the icon is read and written; it comes from the "IMEI" argument and is only
	 * used after it passes the 15-character check.
	 */
	private String IMEI = "";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {//====================================OnActivityCreated
		super.onActivityCreated(savedInstanceState);
		// findviews reads from view, which onCreateDialog has already set by this point, so this
		// call must stay here and not move earlier in the lifecycle.
		findviews();//-------------------------------------------------------------------------------findviews
		//===================================================================================取得參數bundle
		Bundle bundleData = getArguments(); 
		// A missing "IMEI" key yields null, which the check below treats the same as a wrong
		// length.
		IMEI = bundleData.getString("IMEI"); // IMEI必須是15碼
		// Listeners are attached only when the IMEI is valid, so onClick never writes under a bad
		// key.
		if(IMEI != null && IMEI.length() == 15){
			//---------------------------------------------------------------------------------------顯示目前選擇的icon
			showWhichSelect();
			//---------------------------------------------------------------------------------------OnClickListener

			default_layout_a.setOnClickListener(onClickListener);
			default_layout_b.setOnClickListener(onClickListener);
			default_layout_c.setOnClickListener(onClickListener);
			default_layout_d.setOnClickListener(onClickListener);
			default_layout_e.setOnClickListener(onClickListener);
			default_layout_f.setOnClickListener(onClickListener);
			default_layout_g.setOnClickListener(onClickListener);
			default_layout_h.setOnClickListener(onClickListener);
		}else{
			// Any other value, for example a 14-character string or null, shows a warning and
			// closes the dialog without touching preferences.
			Toast.makeText(getActivity(), getString(R.string.cmwr_warning_content), Toast.LENGTH_SHORT).show();
			getDialog().dismiss();
		}
	}
	//---------------------------------------------------------------------------------一開始就要去讀取DevicePreferences，看icon設定了哪個
	private void showWhichSelect(){
		DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());
		String now_icon = devicePreferences.getIcon(IMEI);

		// The stored code is compared with lowercase letters only; a value matching none of the
		// eight branches leaves every check mark as the layout set it.
		if(now_icon.equals("a")){
			chk_img_a.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("b")){
			chk_img_b.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("c")){
			chk_img_c.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("d")){
			chk_img_d.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("e")){
			chk_img_e.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("f")){
			chk_img_f.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("g")){
			chk_img_g.setVisibility(View.VISIBLE);
		}else if(now_icon.equals("h")){
			chk_img_h.setVisibility(View.VISIBLE);
		}
	}
	//---------------------------------------------------------------------------------findviews
	private void findviews(){
		// Every lookup goes through view, so this must run only after onCreateDialog has inflated
		// it.
		default_layout_a = view.findViewById(R.id.default_layout_a);
		default_layout_b = view.findViewById(R.id.default_layout_b);	
		default_layout_c = view.findViewById(R.id.default_layout_c);
		default_layout_d = view.findViewById(R.id.default_layout_d);
		default_layout_e = view.findViewById(R.id.default_layout_e);
		default_layout_f = view.findViewById(R.id.default_layout_f);
		default_layout_g = view.findViewById(R.id.default_layout_g);
		default_layout_h = view.findViewById(R.id.default_layout_h);

		chk_img_a = (ImageView) view.findViewById(R.id.chk_img_a);
		chk_img_b = (ImageView) view.findViewById(R.id.chk_img_b);
		chk_img_c = (ImageView) view.findViewById(R.id.chk_img_c);
		chk_img_d = (ImageView) view.findViewById(R.id.chk_img_d);
		chk_img_e = (ImageView) view.findViewById(R.id.chk_img_e);
		chk_img_f = (ImageView) view.findViewById(R.id.chk_img_f);
		chk_img_g = (ImageView) view.findViewById(R.id.chk_img_g);
		chk_img_h = (ImageView) view.findViewById(R.id.chk_img_h);
	}
	//---------------------------------------------------------------------------------------OnClickListener
	private View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Starts as "A", so a click from any view other than the eight rows falls back to the
			// first icon's code.
			String iconCode = "A";
			if(v == default_layout_a){ //如果是a
				iconCode = "A";
			}else if(v == default_layout_b){
				iconCode = "B";
			}else if(v == default_layout_c){
				iconCode = "C";
			}else if(v == default_layout_d){
				iconCode = "D";
			}else if(v == default_layout_e){
				iconCode = "E";
			}else if(v == default_layout_f){
				iconCode = "F";
			}else if(v == default_layout_g){
				iconCode = "G";
			}else if(v == default_layout_h){
				iconCode = "H";
			}
			//---------------------------------------------------------------------------------------存入DevicePreferences
			DevicePreferencesCommon devicePreferences = new DevicePreferencesCommon(getActivity());
			// Saved before the broadcast and the activity result, so any receiver that reads
			// preferences in response already sees the new code.
			devicePreferences.setIcon(IMEI, iconCode);
			//---------------------------------------------------------------------------------------發廣播去更新icon
			sendRefrashIconBroadcast();
			//---------------------------------------------------------------------------------------設定Activity結果以更新圖片
			((DeviceDetailMain2)getActivity()).setActivityResultToRefrash();
			//---------------------------------------------------------------------------------------最後關閉
			getDialog().dismiss();
		}
	};
	//======================================================================================================發廣播
	private void sendRefrashIconBroadcast(){
		// Delivered only inside this app's process by LocalBroadcastManager; receivers must
		// register for the exact action string "refrashIcon".
		Intent intent = new Intent("refrashIcon");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);	
	}
	//---------------------------------------------------------------------------------onCreateDialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		view = inflater.inflate(R.layout.change_icon_default2, null);
		// The only button is cancel; choosing an icon closes the dialog from the click listener
		// instead.
		builder.setView(view)
		// Add action buttons
		.setNegativeButton(R.string.cmdl_content_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				getDialog().cancel();
			}
		});

		return builder.create();
	}
}
