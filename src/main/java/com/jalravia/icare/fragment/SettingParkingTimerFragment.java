/*
 * Parking timer settings page that only sets the action bar title and returns an empty View, so it
 * shows no controls.
 */
package com.jalravia.icare.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalravia.icare.BaseFragment;
import com.jalravia.icare.R;

public class SettingParkingTimerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setActionBarTitle(getString(R.string.asp_headline_parkingtimer));

        return new View(getActivity());
    }
}
