/*
 * Hosts the settings screen. init puts a SettingFragment, tagged SettingFragment, into
 * fragment_container without a back-stack entry, and replaceFragment swaps in further pages that
 * back navigation pops. Dialogs such as the lock-screen one report changes through
 * onSettingChanged, which refreshes the tagged fragment when the manager still finds it.
 */
package com.jalravia.icare;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalravia.common.OnSettingChangedListener;
import com.jalravia.icare.fragment.SettingFragment;

public class SettingActivity extends BaseFragmentActivity implements OnSettingChangedListener {

    private static final String SETTING_FRAGMENT = "SettingFragment";
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);


        setInitActionBar(R.id.app_toolbar);
        setOtherActionBar();
        init();
    }


    /**
     * Runs after setInitActionBar and only sets the title on actBar.
     */
    private void setOtherActionBar() {
        actBar.setTitle(getString(R.string.asp_top_title));
    }

    private void init() {
        fm = getSupportFragmentManager();
        Fragment settingFragment = new SettingFragment();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag lets onSettingChanged find this fragment later. Without a back-stack entry, back
        // closes the activity.
        ft.replace(R.id.fragment_container, settingFragment, SETTING_FRAGMENT);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }



    public void replaceFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            // Unlike init, this puts the replacement on the back stack, so back returns to the
            // page it replaced. A null fragment is ignored.
            ft.addToBackStack(null);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow acts as back, and the item is still passed on to the superclass.
        if (id == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSettingChanged() {
        Log.d("Tag", "Setting state changed.");
        if (fm.findFragmentByTag(SETTING_FRAGMENT) != null)
            ((SettingFragment)fm.findFragmentByTag(SETTING_FRAGMENT)).updateSettingState();
    }
}
