/*
 * Lets the user pick one of four notification modes and stores it as warn, ring and vibrate flags
 * in the app preferences. onCreateView reads the stored flags once, initLayout checks the matching
 * list row and sets the continuous-alarm switch, and setClickListener wires both controls. A row
 * click goes through setNotificationType, which writes the flags and sets a refresh result on the
 * hosting activity. enableContinusAlarmSwitch keeps the continuous alarm off and locked while the
 * disabled mode is chosen.
 */
package com.jalravia.icare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;

public class SettingAlarmFragment extends BaseFragment {

    /**
     * The four constants double as row positions in the list built by initLayout, so their values
     * must follow the order of lvArr; setNotificationType maps each one to a single
     * warn/ring/vibrate combination.
     */
    private static final int TYPE_RING = 0;
    private static final int TYPE_VIBRATE = 1;
    private static final int TYPE_VIBRATEONRING = 2;
    private static final int TYPE_NONE = 3;

    ListView listView;
    Switch continusAlarmSwitch;

    SettingAppPreferencesCommon settingAppPreferencesCommon;

    /**
     * A snapshot of the stored flags, taken once in onCreateView and used only to choose the first
     * checked row; later clicks write to preferences and leave these fields unchanged.
     */
    private boolean isRing;
    private boolean isVibrate;
    private boolean isVibrateOnRing;
    private boolean isNone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_alarm, container, false);

        setActionBarTitle(getString(R.string.asp_headline_notifications));

        settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());

        isRing = settingAppPreferencesCommon.getIsRing();
        isVibrate = settingAppPreferencesCommon.getIsVibrate();
        // Ring and vibrate together select the combined row, which initLayout tests before the
        // single-mode rows.
        isVibrateOnRing = isRing && isVibrate;

        isNone = !settingAppPreferencesCommon.getIsWarn();

        initLayout(view);
        setClickListener();

        return view;
    }

    private void initLayout(View view) {

        String[] lvArr = {getActivity().getString(R.string.asp_notifications_mode_ring), getActivity().getString(R.string.asp_notifications_mode_vibrate),
                            getActivity().getString(R.string.asp_notifications_mode_vibrateonring), getActivity().getString(R.string.asp_notifications_mode_disable)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, lvArr);

        listView = (ListView) view.findViewById(R.id.setting_alarm_listview);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // isNone is tested first, so a disabled warning wins over any stored ring or vibrate flag.
        // With warn on but both ring and vibrate false, no branch matches and no row starts
        // checked.
        if(isNone) {
            listView.setSelection(TYPE_NONE);
            listView.setItemChecked(TYPE_NONE, true);
        } else if(isVibrateOnRing) {
            listView.setSelection(TYPE_VIBRATEONRING);
            listView.setItemChecked(TYPE_VIBRATEONRING, true);
        } else if(isRing && !isVibrate) {
            listView.setSelection(TYPE_RING);
            listView.setItemChecked(TYPE_RING, true);
        } else if(isVibrate && !isRing) {
            listView.setSelection(TYPE_VIBRATE);
            listView.setItemChecked(TYPE_VIBRATE, true);
        }

        continusAlarmSwitch = (Switch) view.findViewById(R.id.continus_alarm_switch);
        // Loaded before setClickListener attaches the change listener, so this setChecked does not
        // write the value back.
        continusAlarmSwitch.setChecked(settingAppPreferencesCommon.getIsContinusAlarm());
        // As when the disabled row is picked: no continuous alarm without notifications.
        if(isNone) enableContinusAlarmSwitch(false);
    }

    private void setClickListener() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                switch (position) {
                    case TYPE_RING:
                        setNotificationType(TYPE_RING);
                        break;
                    case TYPE_VIBRATE:
                        setNotificationType(TYPE_VIBRATE);
                        break;
                    case TYPE_VIBRATEONRING:
                        setNotificationType(TYPE_VIBRATEONRING);
                        break;
                    case TYPE_NONE:
                        setNotificationType(TYPE_NONE);
                        break;
                }

                // If the mode is disabled, the continus alarm switch should be disabled.
                if(position == TYPE_NONE) {
                    enableContinusAlarmSwitch(false);
                } else {
                    enableContinusAlarmSwitch(true);
                }
            }
        });

        continusAlarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                settingAppPreferencesCommon.setIsContinusAlarm(isChecked);
            }
        });
    }

    /**
     * Every type writes all three flags, so no part of the previous combination survives. For
     * example, picking TYPE_VIBRATE after vibrate-on-ring turns ring off. The refresh result is
     * then set on the hosting activity.
     */
    private void setNotificationType(int type) {

        switch (type) {
            case TYPE_RING:
                settingAppPreferencesCommon.setIsWarn(true);
                settingAppPreferencesCommon.setIsRing(true);
                settingAppPreferencesCommon.setIsVibrate(false);
                break;
            case TYPE_VIBRATE:
                settingAppPreferencesCommon.setIsWarn(true);
                settingAppPreferencesCommon.setIsRing(false);
                settingAppPreferencesCommon.setIsVibrate(true);
                break;
            case TYPE_VIBRATEONRING:
                settingAppPreferencesCommon.setIsWarn(true);
                settingAppPreferencesCommon.setIsRing(true);
                settingAppPreferencesCommon.setIsVibrate(true);
                break;
            case TYPE_NONE:
                settingAppPreferencesCommon.setIsWarn(false);
                settingAppPreferencesCommon.setIsRing(false);
                settingAppPreferencesCommon.setIsVibrate(false);
                break;
        }
        setActivityResultToRefresh();
    }

    /**
     * Disabling forces the switch off and stores false; unchecking also runs the switch's change
     * listener, which stores the same value. Enabling only unlocks the switch and leaves its
     * checked state as it was.
     */
    private void enableContinusAlarmSwitch(boolean enable) {

        if(!enable) {
            continusAlarmSwitch.setChecked(false);
            settingAppPreferencesCommon.setIsContinusAlarm(false);
        }

        continusAlarmSwitch.setEnabled(enable);
    }

    /**
     * Marks the hosting activity's result with the refresh code so its caller can reload once it
     * finishes; the intent carries no extras.
     */
    private void setActivityResultToRefresh() {

        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().setResult(StaticValues.OnActivityResult.MainActivityRefrashPage, intent);
    }
}
