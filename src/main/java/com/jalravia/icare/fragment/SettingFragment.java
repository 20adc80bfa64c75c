/*
 * Main settings list that shows a one-line summary of each stored setting and routes taps to
 * sub-screens or system pages. onCreateView looks up the views, then init fills them through
 * updateSettingState before setClickListener attaches the handlers; onResume repeats the fill.
 * Summary text comes from preferences, except the notification mode on Android O and later, which
 * is read from the system notification channel. Row taps go through one shared clickListener that
 * swaps in sub-fragments via the hosting SettingActivity or opens the web view. The LBS and
 * privacy switches have their own handlers that write straight to preferences.
 */
package com.jalravia.icare.fragment;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.fabric.FabricManager;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.R;
import com.jalravia.icare.SettingActivity;
import com.jalravia.icare.SettingLockScreenDialogFragment;
import com.jalravia.network_common.InappWebview;

public class SettingFragment extends BaseFragment {

    /**
     * Re-created on every updateSettingState call so each refresh reads current values; the click
     * handlers use whichever instance was created last.
     */
    SettingAppPreferencesCommon settingAppPreferencesCommon;

    LinearLayout layout_MapDisplayMode;
    TextView displayModeMapStyle;
    ImageView displayModeBtn;

    LinearLayout layout_LogDisplayMode;
    TextView logDisplayMode;
    ImageView logDisplayModeBtn;

    LinearLayout layout_LBSAssistance;
    Switch lbsAssistanceSwitch;
    TextView lbsAssistanceHint;

    LinearLayout layout_NotificationAlarm;
    TextView alarmSettingMode;
    ImageView alarmSettingBtn;

    LinearLayout layout_PrivacyProtection;
    Switch privacyProtectionSwitch;
    TextView privacyProtectionHint;

    LinearLayout layout_ParkingTimer;
    ImageView parkingTimerBtn;

    LinearLayout layout_UnitSelection;
    TextView unitSelectionMode;
    ImageView unitSelectionBtn;

    LinearLayout layout_SupportLink;
    ImageView supportLinkBtn;

    LinearLayout layout_privacypolicy;
    ImageView privacypolicyBtn;

    LinearLayout layout_AppVersion;
    TextView appVersionCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        setActionBarTitle(getString(R.string.asp_top_title));

        // Views must be found before init, because updateSettingState writes directly into them.
        findView(view);
        init();

        return view;
    }

    private void findView(View view) {

        layout_MapDisplayMode = (LinearLayout) view.findViewById(R.id.display_mode_layout);
        displayModeMapStyle = (TextView) view.findViewById(R.id.display_mode_map_style);
        displayModeBtn = (ImageView) view.findViewById(R.id.display_mode_btn);

        layout_LogDisplayMode = (LinearLayout) view.findViewById(R.id.log_display_mode_layout);
        logDisplayMode = (TextView) view.findViewById(R.id.log_display_mode);
        logDisplayModeBtn = (ImageView) view.findViewById(R.id.log_display_mode_btn);

        layout_LBSAssistance = (LinearLayout) view.findViewById(R.id.lbs_assistance_layout);
        lbsAssistanceSwitch = (Switch) view.findViewById(R.id.lbs_assistance_switch);
        lbsAssistanceHint = (TextView) view.findViewById(R.id.lbs_assistance_hint);

        layout_NotificationAlarm = (LinearLayout) view.findViewById(R.id.alarm_setting_layout);
        alarmSettingMode = (TextView) view.findViewById(R.id.alarm_setting_mode);
        alarmSettingBtn = (ImageView) view.findViewById(R.id.alarm_setting_btn);

        layout_PrivacyProtection = (LinearLayout) view.findViewById(R.id.privacy_protection_layout);
        privacyProtectionSwitch = (Switch) view.findViewById(R.id.privacy_protection_switch);
        privacyProtectionHint = (TextView) view.findViewById(R.id.privacy_protection_hint);

        layout_ParkingTimer = (LinearLayout) view.findViewById(R.id.parking_timer_layout);
        parkingTimerBtn = (ImageView) view.findViewById(R.id.parking_timer_btn);

        layout_UnitSelection = (LinearLayout) view.findViewById(R.id.unit_selection_layout);
        unitSelectionMode = (TextView) view.findViewById(R.id.unit_selection_mode);
        unitSelectionBtn = (ImageView) view.findViewById(R.id.unit_selection_btn);

        layout_SupportLink = (LinearLayout) view.findViewById(R.id.support_link_layout);
        supportLinkBtn = (ImageView) view.findViewById(R.id.support_link_btn);

        layout_privacypolicy = (LinearLayout) view.findViewById(R.id.privacypolicy_link_layout);
        privacypolicyBtn = (ImageView) view.findViewById(R.id.privacypolicy_link_btn);

        layout_AppVersion = (LinearLayout) view.findViewById(R.id.app_version_layout);
        appVersionCode = (TextView) view.findViewById(R.id.app_version_code);
    }

    private void init() {

        updateSettingState();
        setClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads every setting each time the fragment resumes, so values changed on other
        // screens appear here.
        updateSettingState();
    }

    public void updateSettingState() {

        Log.d("Tag", "Setting State updated.");

        settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());

        displayModeMapStyle.setText(getMapStyle());

        logDisplayMode.setText(getLogDisplayMode());

        // On the first call from init no listener is attached yet. Calls from onResume run after
        // the LBS checked-change listener exists, so a changed stored value also fires its
        // analytics events and writes the value back.
        lbsAssistanceSwitch.setChecked(getLBSAssistanceState());
        if(lbsAssistanceSwitch.isChecked()) {
            showLBSAssistanceHint(true);
        } else {
            showLBSAssistanceHint(false);
        }

        alarmSettingMode.setText(getAlarmType());

        privacyProtectionSwitch.setChecked(getPrivacyProtectionState());
        if(privacyProtectionSwitch.isChecked()) {
            showPrivacyProtectionHint(true);
        } else {
            showPrivacyProtectionHint(false);
        }

        unitSelectionMode.setText(getUnitType());

        appVersionCode.setText(getVersionCodeName());
    }

    /**
     * Maps stored layer types 1 to 4 to their labels; any other value, such as 5, leaves null and
     * falls back to the literal "Map Mode".
     */
    private String getMapStyle() {

        String mapStyle = null;

        // 1 normal, 2 satellite, 3 terrain, 4 hybrid
        switch (settingAppPreferencesCommon.getMapLayersType()) {

            case 1:
                mapStyle = getString(R.string.asp_mapmode_normal);
                break;

            case 2:
                mapStyle = getString(R.string.asp_mapmode_satellite);
                break;

            case 3:
                mapStyle = getString(R.string.asp_mapmode_terrain);
                break;

            case 4:
                mapStyle = getString(R.string.asp_mapmode_hybrid);
                break;
        }

        if(mapStyle==null) {
            mapStyle = "Map Mode";
        }
        return mapStyle;
    }

    private String getLogDisplayMode() {

        String logDisplayMode = null;

        boolean isShowNumbers = settingAppPreferencesCommon.getIsShowNumberMarker();
        boolean isShowPolyline = settingAppPreferencesCommon.getIsShowPolyline();

        // Advanced is shown only when both number markers and the polyline are on; a mixed state
        // such as numbers on and polyline off shows normal. This matches SettingHistoryFragment,
        // which writes both flags together.
        boolean isAdvanceMode = isShowNumbers && isShowPolyline;

        if(isAdvanceMode) {
            logDisplayMode = getString(R.string.asp_histroysetting_advanved);
        } else {
            logDisplayMode = getString(R.string.asp_histroysetting_normal);
        }

        return logDisplayMode;
    }

    private boolean getLBSAssistanceState() {

        return settingAppPreferencesCommon.getIsShowLBS();
    }

    private void showLBSAssistanceHint(boolean show) {

        if(show) {
            lbsAssistanceHint.setVisibility(View.VISIBLE);
        } else {
            lbsAssistanceHint.setVisibility(View.GONE);
        }
    }

    /**
     * On Android O and later the label is derived from the system notification settings; on older
     * versions it comes from the flags that SettingAlarmFragment stores.
     */
    private String getAlarmType() {

        String alarmType = null;
        boolean isEnable;
        boolean isRing;
        boolean isVibrate;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The app-wide notification switch is checked first, and when it is off the channel
            // settings are ignored.
            isEnable = NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();

            NotificationManager manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // getNotificationChannel returns null if no channel with this id exists; the resulting
            // exception inside the try is caught and shows the disabled label.
            NotificationChannel channel = manager.getNotificationChannel("iCare_channel");

            if (isEnable) {

                try{
                    // Importance above LOW counts as ringing. DEFAULT importance with vibration
                    // gives vibrate-on-ring, LOW with vibration gives vibrate, and LOW without
                    // vibration gives disabled.
                    if(channel.getImportance() > NotificationManager.IMPORTANCE_LOW && channel.shouldVibrate()) {
                        alarmType = getString(R.string.asp_notifications_mode_vibrateonring);
                    } else if(channel.getImportance() > NotificationManager.IMPORTANCE_LOW) {
                        alarmType = getString(R.string.asp_notifications_mode_ring);
                    } else if(channel.shouldVibrate()) {
                        alarmType = getString(R.string.asp_notifications_mode_vibrate);
                    } else {
                        alarmType = getString(R.string.asp_notifications_mode_disable);
                    }
                } catch (Exception e) {
                    alarmType = getString(R.string.asp_notifications_mode_disable);
                }
            } else {
                alarmType = getString(R.string.asp_notifications_mode_disable);
            }
        } else {
            // Uses the same order as SettingAlarmFragment.initLayout: disabled first, then both,
            // then ring, then vibrate. Warn on with neither ring nor vibrate leaves null, which
            // becomes "Alarm Type".
            isRing = settingAppPreferencesCommon.getIsRing();
            isVibrate = settingAppPreferencesCommon.getIsVibrate();
            isEnable = settingAppPreferencesCommon.getIsWarn();

            if (!isEnable) {
                alarmType = getString(R.string.asp_notifications_mode_disable);
            } else if (isRing && isVibrate) {
                alarmType = getString(R.string.asp_notifications_mode_vibrateonring);
            } else if (isRing) {
                alarmType = getString(R.string.asp_notifications_mode_ring);
            } else if (isVibrate) {
                alarmType = getString(R.string.asp_notifications_mode_vibrate);
            }
        }

        if(alarmType==null) {
            alarmType = "Alarm Type";
        }

        return alarmType;
    }

    /**
     * Privacy protection counts as on whenever a lock password is stored, and an empty string
     * means off.
     */
    private boolean getPrivacyProtectionState() {

        return !settingAppPreferencesCommon.getScreenLockPassword().isEmpty();
    }

    private void showPrivacyProtectionHint(boolean show) {

        if(show) {
            privacyProtectionHint.setVisibility(View.VISIBLE);
        } else {
            privacyProtectionHint.setVisibility(View.GONE);
        }
    }

    private String getUnitType() {

        String unitType = null;

        if(settingAppPreferencesCommon.getIsUnitMetric()) {
            unitType = getString(R.string.asp_unit_metric);
        } else {
            unitType = getString(R.string.asp_unit_imperial);
        }

        if(unitType==null) {
            unitType = "Unit selection";
        }

        return unitType;
    }

    private String getVersionCodeName() {

        String buildVersion = null;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            // For example, versionName "2.1" and versionCode 15 give "2.1 build 15"; if the
            // package lookup throws, the placeholder below is used.
            buildVersion = versionName + " " + "build" + " " + versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(buildVersion==null) {
            buildVersion = "Build version";
        }

        return buildVersion;
    }

    private void setClickListener() {

        layout_MapDisplayMode.setOnClickListener(clickListener);

        layout_LogDisplayMode.setOnClickListener(clickListener);

        // Being a checked-change listener, this also runs on programmatic setChecked calls that
        // change the state, not only on user taps.
        lbsAssistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                FabricManager.sendContentViewEvent("LBS ASSIST");
                FabricManager.sendCustomEvent("LBS ASSIST");

                showLBSAssistanceHint(isChecked);
                settingAppPreferencesCommon.setIsShowLBS(isChecked);
            }
        });

        layout_NotificationAlarm.setOnClickListener(clickListener);

        // A click listener rather than a checked-change one, so setChecked in updateSettingState
        // never runs it. The tap has already toggled the switch. Without a password it opens the
        // dialog to set one; otherwise it clears the password and hides the hint. The switch
        // itself is re-synced from the stored password on the next updateSettingState.
        privacyProtectionSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FabricManager.sendContentViewEvent("Privacy Protection");
                FabricManager.sendCustomEvent("Privacy Protection");

                if (settingAppPreferencesCommon.getScreenLockPassword().isEmpty()) {
                    SettingLockScreenDialogFragment settingLockScreenDialogFragment = new SettingLockScreenDialogFragment();
                    settingLockScreenDialogFragment.show(getActivity().getSupportFragmentManager(), SettingLockScreenDialogFragment.class.getSimpleName());
                } else {
                    // This local instance shadows the field and is used only for this write.
                    SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());
                    settingAppPreferencesCommon.setScreenLockPassword("");
                    showPrivacyProtectionHint(false);
                }
            }
        });

        layout_ParkingTimer.setOnClickListener(clickListener);

        layout_UnitSelection.setOnClickListener(clickListener);

        layout_privacypolicy.setOnClickListener(clickListener);

        layout_SupportLink.setOnClickListener(clickListener);
    }

    /**
     * One listener is shared by all the row layouts and dispatches on the clicked view's id.
     * Sub-screens are swapped in through the hosting activity cast to SettingActivity, so the
     * fragment must be hosted by one.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.display_mode_layout:
                    ((SettingActivity) getActivity()).replaceFragment(new SettingMapFragment());

                    FabricManager.sendContentViewEvent("Map Display Mode");
                    FabricManager.sendCustomEvent("Map Display Mode");
                    break;

                case R.id.log_display_mode_layout:
                    ((SettingActivity) getActivity()).replaceFragment(new SettingHistoryFragment());

                    FabricManager.sendContentViewEvent("History Display Mode");
                    FabricManager.sendCustomEvent("History Display Mode");
                    break;

                case R.id.alarm_setting_layout:
                    // From Android O onward, sound and vibration are controlled by the system
                    // channel, so this row opens the app's notification settings page instead of
                    // SettingAlarmFragment. Only the pre-O path sends analytics events.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                        getActivity().startActivity(intent);
                    } else {
                        ((SettingActivity) getActivity()).replaceFragment(new SettingAlarmFragment());

                        FabricManager.sendContentViewEvent("Notification Setting");
                        FabricManager.sendCustomEvent("Notification Setting");
                    }
                    break;

                case R.id.parking_timer_layout:
                    ((SettingActivity) getActivity()).replaceFragment(new SettingParkingTimerFragment());
                    break;

                case R.id.unit_selection_layout:
                    ((SettingActivity) getActivity()).replaceFragment(new SettingUnitFragment());

                    FabricManager.sendContentViewEvent("Unit Selection");
                    FabricManager.sendCustomEvent("Unit Selection");
                    break;

                case R.id.privacypolicy_link_layout:

                    FabricManager.sendContentViewEvent("Privacy Policy");
                    FabricManager.sendCustomEvent("Privacy Policy");

                    // The policy address comes from a string resource and is shown inside the app
                    // through openWebView.
                    openWebView(getString(R.string.asp_haeadline_privacypolicy_link));
                    break;

                case R.id.support_link_layout:
                    ((SettingActivity) getActivity()).replaceFragment(new SupportFragment());

                    FabricManager.sendContentViewEvent("Support");
                    FabricManager.sendCustomEvent("Support");
                    break;
            }
        }
    };

    /**
     * Hands the address to InappWebview in a bundle under the key "URI".
     */
    private void openWebView(String urlStr) {

        Bundle bundle = new Bundle();
        bundle.putString("URI", urlStr);
        Intent i = new Intent(getActivity(), InappWebview.class).putExtras(bundle);
        startActivity(i);
    }
}
