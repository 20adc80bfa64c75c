/*
 * Settings page for choosing metric or imperial units from a two-row single-choice list. The
 * stored flag from SettingAppPreferencesCommon picks the checked row on entry. A tap stores the
 * new flag, sets the refresh result for MainActivity, and navigates back.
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

public class SettingUnitFragment extends BaseFragment {

    /**
     * Row indices: they must match the order of the labels in lvArr below.
     */
    private static final int METRIC = 0;
    private static final int IMPERIAL = 1;

    ListView listView;

    SettingAppPreferencesCommon settingAppPreferencesCommon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_history, container, false);

        setActionBarTitle(getString(R.string.asp_headline_unit));

        settingAppPreferencesCommon = new SettingAppPreferencesCommon(getActivity());

        String[] lvArr = {getString(R.string.asp_unit_metric), getString(R.string.asp_unit_imperial)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_single_choice, lvArr);

        // Reuses the list id and layout of the map settings page.
        listView = (ListView) view.findViewById(R.id.setting_map_listview);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Maps the boolean to a row: true checks row 0, false checks row 1.
        listView.setItemChecked(settingAppPreferencesCommon.getIsUnitMetric() ? METRIC : IMPERIAL, true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Any row other than METRIC stores false, which means imperial.
                settingAppPreferencesCommon.setIsUnitMetric(position == METRIC);

                // Sets the same refresh result as the map settings page, so MainActivity redraws
                // with the new units.
                getActivity().setResult(StaticValues.OnActivityResult.MainActivityRefrashPage, new Intent(getActivity(), MainActivity.class));

                getActivity().onBackPressed();
            }
        });

        return view;
    }
}
