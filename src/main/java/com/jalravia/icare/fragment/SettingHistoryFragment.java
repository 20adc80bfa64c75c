/*
 * Lets the user choose between the normal and advanced history display and stores the choice as
 * two preference flags. onCreateView builds a two-row single-choice list, checks the row that
 * matches the stored flags and attaches the click handler. A click goes through
 * setHistoryAdvancedMode, which saves both flags, sets a refresh result on the hosting activity
 * and leaves the screen.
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
import android.widget.ListView;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.common.StaticValues;
import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.MainActivity;
import com.jalravia.icare.R;

public class SettingHistoryFragment extends BaseFragment {

    /**
     * The two constants are the row positions in lvArr and must follow its order.
     */
    private static final int NORMAL_MODE = 0;
    private static final int ADVANCED_MODE = 1;
    
    ListView listView;

    SettingAppPreferencesCommon settingAppPreferencesCommon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_history, container, false);

        setActionBarTitle(getString(R.string.asp_headline_histroysetting));

        settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());

        String[] lvArr = {getActivity().getString(R.string.asp_histroysetting_normal), getActivity().getString(R.string.asp_histroysetting_advanved)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, lvArr);

        listView = (ListView) view.findViewById(R.id.setting_map_listview);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        boolean isShowNumbers = settingAppPreferencesCommon.getIsShowNumberMarker();
        boolean isShowPolyline = settingAppPreferencesCommon.getIsShowPolyline();
        // Advanced is checked only when both flags are on; any mixed state checks Normal.
        boolean isAdvanceMode = isShowNumbers && isShowPolyline;

        if(isAdvanceMode) {
            listView.setItemChecked(ADVANCED_MODE, true);
        } else {
            listView.setItemChecked(NORMAL_MODE, true);
        }

        // A click on either row, including the one already checked, saves the choice and closes
        // the screen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                switch (position) {
                    case NORMAL_MODE:
                        setHistoryAdvancedMode(false);
                        break;
                    case ADVANCED_MODE:
                        setHistoryAdvancedMode(true);
                        break;
                }
            }
        });

        return view;
    }

    private void setHistoryAdvancedMode(boolean isAdvanced) {

        // Both flags always get the same value, so a choice made here never leaves a mixed state
        // behind.
        settingAppPreferencesCommon.setIsShowNumberMarker(isAdvanced);
        settingAppPreferencesCommon.setisShowPolyline(isAdvanced);

        setActivityResultToRefresh();

        // The result is set before going back, so it is already in place when the screen closes
        // after a single pick.
        getActivity().onBackPressed();
    }

    /**
     * Marks the hosting activity's result with the refresh code so its caller can reload once it
     * finishes.
     */
    private void setActivityResultToRefresh() {

        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().setResult(StaticValues.OnActivityResult.MainActivityRefrashPage, intent);
    }
}
