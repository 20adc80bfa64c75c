/*
 * Lets the user pick one of six default orange icons for a device named by the "IMEI" argument,
 * and saves that pick for the device. onCreateDialog inflates the layout and keeps it in the view
 * field. onActivityCreated runs later, looks up the six radio buttons in that view, sizes their
 * icons, preselects the stored choice and attaches the click listener. A click records its letter
 * in select_icon; OK writes it to DevicePreferencesCommon, sends a local "refrashIcon" broadcast
 * and asks the DeviceDetailMain2 host to refresh. A missing IMEI, or one not exactly 15 characters
 * long, shows a warning toast and closes the dialog.
 */
package com.jalravia.icare.now_location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.PhotoCommon;
import com.jalravia.icare.R;

/**
 * Dialog fragment whose selection lives in select_icon until OK saves it.
 */
public class ChangeIconDefault extends DialogFragment {

    //view
    private View view;

    //field
    private final int defaultIconWH = 70; //default icon width and height

    //======= Icon Radio Button
    private RadioButton icon_radioButton1;
    /**
     * Six buttons in layout order; button n maps to the nth drawable and the nth letter.
     */
    private RadioButton icon_radioButton2;
    private RadioButton icon_radioButton3;
    private RadioButton icon_radioButton4;
    private RadioButton icon_radioButton5;
    private RadioButton icon_radioButton6;

    //======= Icon Sharepreference
    private String select_icon = "A";

    /**
     * Read from arguments and used as the key both for loading and for saving the icon.
     */
    private String IMEI = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findviews();
        // The caller must supply arguments; a missing "IMEI" key gives null and takes the error
        // branch.
        IMEI = getArguments().getString("IMEI");
        // Only a non-null value of exactly 15 characters is accepted, so a 14-character string
        // goes to the else branch.
        if (IMEI != null && IMEI.length() == 15) {
            // Each button draws its icon above the label, resized to a defaultIconWH dp square
            // converted to pixels; the other three sides get no drawable.
            icon_radioButton1.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_a),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            icon_radioButton2.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_b),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            icon_radioButton3.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_c),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            icon_radioButton4.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_d),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            icon_radioButton5.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_e),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            icon_radioButton6.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    PhotoCommon.setDrawableReSize(
                            getActivity(),
                            getActivity().getResources().getDrawable(R.drawable.default_icon_orange_f),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH),
                            (int) PhotoCommon.dpToPx(getActivity(), defaultIconWH)
                    ),
                    null);
            // Stored values "a" to "f" preselect a button. Any other value leaves all six
            // unchecked. OK without a tap saves the stored value back unchanged.
            String icon = new DevicePreferencesCommon(getActivity()).getIcon(IMEI);
            // select_icon takes the stored value so that pressing OK without a click keeps it.
            select_icon = icon;
            clearAllSelect();
            if (icon.equals("a")) {
                icon_radioButton1.setChecked(true);
            } else if (icon.equals("b")) {
                icon_radioButton2.setChecked(true);
            } else if (icon.equals("c")) {
                icon_radioButton3.setChecked(true);
            } else if (icon.equals("d")) {
                icon_radioButton4.setChecked(true);
            } else if (icon.equals("e")) {
                icon_radioButton5.setChecked(true);
            } else if (icon.equals("f")) {
                icon_radioButton6.setChecked(true);
            }
            // All six share one listener that tells them apart by view id.
            icon_radioButton1.setOnClickListener(RadioButtonOnClickListener);
            icon_radioButton2.setOnClickListener(RadioButtonOnClickListener);
            icon_radioButton3.setOnClickListener(RadioButtonOnClickListener);
            icon_radioButton4.setOnClickListener(RadioButtonOnClickListener);
            icon_radioButton5.setOnClickListener(RadioButtonOnClickListener);
            icon_radioButton6.setOnClickListener(RadioButtonOnClickListener);
        } else {
            //提示用戶有錯誤
            Toast.makeText(getActivity(), getString(R.string.cmwr_warning_content), Toast.LENGTH_SHORT).show();
            // Closes the dialog right after the warning, so no buttons are wired up.
            getDialog().dismiss();
        }
    }

    /**
     * Unchecks all six; callers then check one, which leaves at most one selected.
     */
    private void clearAllSelect() {
        icon_radioButton1.setChecked(false);
        icon_radioButton2.setChecked(false);
        icon_radioButton3.setChecked(false);
        icon_radioButton4.setChecked(false);
        icon_radioButton5.setChecked(false);
        icon_radioButton6.setChecked(false);
    }

    /**
     * Clearing first and then checking the clicked button makes the six behave as one
     * single-choice group, and the letter for that button is recorded.
     */
    private View.OnClickListener RadioButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clearAllSelect();
            // An id outside the six leaves all unchecked and select_icon unchanged.
            switch (v.getId()) {
                case R.id.default_a:
                    icon_radioButton1.setChecked(true);
                    select_icon = "A";
                    break;
                case R.id.default_b:
                    icon_radioButton2.setChecked(true);
                    select_icon = "B";
                    break;
                case R.id.default_c:
                    icon_radioButton3.setChecked(true);
                    select_icon = "C";
                    break;
                case R.id.default_d:
                    icon_radioButton4.setChecked(true);
                    select_icon = "D";
                    break;
                case R.id.default_e:
                    icon_radioButton5.setChecked(true);
                    select_icon = "E";
                    break;
                case R.id.default_f:
                    icon_radioButton6.setChecked(true);
                    select_icon = "F";
                    break;
            }
        }
    };

    /**
     * Relies on the view field set in onCreateDialog, so it can only run after that method, as
     * onActivityCreated does.
     */
    private void findviews() {
        icon_radioButton1 = (RadioButton) view.findViewById(R.id.default_a);
        icon_radioButton2 = (RadioButton) view.findViewById(R.id.default_b);
        icon_radioButton3 = (RadioButton) view.findViewById(R.id.default_c);
        icon_radioButton4 = (RadioButton) view.findViewById(R.id.default_d);
        icon_radioButton5 = (RadioButton) view.findViewById(R.id.default_e);
        icon_radioButton6 = (RadioButton) view.findViewById(R.id.default_f);
    }

    /**
     * 送出Broadcast讓其他頁面刷新圖示
     */
    private void sendRefrashIconBroadcast() {
        // Receivers must register for this exact action name to refresh their icons.
        Intent i = new Intent("refrashIcon");
        // A local broadcast is delivered only inside this app's process.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
        lbm.sendBroadcast(i);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Kept in a field for findviews; inflated with a null root because the dialog supplies its
        // own container.
        view = inflater.inflate(R.layout.change_icon_default, null);

        builder.setView(view)
                .setPositiveButton(R.string.cmdl_content_sure,//OK
                        new DialogInterface.OnClickListener() {
                            // Order matters: saving first means broadcast receivers read the new
                            // icon; the host cast then requires the activity to be a
                            // DeviceDetailMain2.
                            public void onClick(DialogInterface dialog, int id) {
                                //存選取的icon
                                new DevicePreferencesCommon(getActivity()).setIcon(IMEI, select_icon);
                                //發送broadcast
                                sendRefrashIconBroadcast();
                                //傳遞refresh的訊息回去
                                ((DeviceDetailMain2) getActivity()).setActivityResultToRefrash();
                                // Closes the dialog after the save and both notifications.
                                getDialog().dismiss();
                            }
                        })
                .setNegativeButton(R.string.cmdl_content_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel throws away select_icon without saving anything.
                        getDialog().cancel();
                    }
                });
        return builder.create();
    }

}
