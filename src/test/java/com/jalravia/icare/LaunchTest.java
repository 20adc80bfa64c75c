/*
 * Checks the launcher's routing: FirstActivity finishes and starts the cover page, but once a
 * screen-lock password is stored it starts the PIN screen instead.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.jalravia.common.SettingAppPreferencesCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherRoutesToCoverPageOrPinScreen() {
        HostRun.server();
        assertTrue(HostRun.app() instanceof BaseApplication);

        Activity first = HostRun.launch();
        assertTrue(first instanceof FirstActivity);
        assertTrue(first.isFinishing());
        assertEquals(CoverPage.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // Setting a lock password switches the second launch's target.
        new SettingAppPreferencesCommon(HostRun.app()).setScreenLockPassword("1234");
        first = HostRun.launch();
        assertEquals(EnterLockScreenPasswordActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }
}
