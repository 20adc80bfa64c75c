/*
 * Entry screen that starts push registration and then opens either CoverPage or, when a lock
 * password is saved, the lock-screen password screen. It finishes itself so it does not stay on
 * the back stack.
 */
package com.jalravia.icare;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.jalravia.common.SettingAppPreferencesCommon;

public class FirstActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerRegId();

        SettingAppPreferencesCommon settingAppPreferencesCommon = new SettingAppPreferencesCommon(this);
        String lockpassword = settingAppPreferencesCommon.getScreenLockPassword();
        // An empty saved password means no screen lock is set.
        if(lockpassword.isEmpty()) {
            startActivity(new Intent(this, CoverPage.class));
        }else{
            startActivity(new Intent(this, EnterLockScreenPasswordActivity.class));
        }
        finish();
    }

    public void registerRegId(){
        RegisterRegId2 registerRegId = new RegisterRegId2();
        registerRegId.start(this);
    }
}
