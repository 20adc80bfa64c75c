/*
 * Exercises the settings screen opened from the main screen's menu. Tests click rows, pick list
 * lines and type PIN digits into the lock dialog fragment, then read back
 * SettingAppPreferencesCommon values, row labels, action bar titles and the result handed back to
 * the main screen. After each click the helpers idle the main looper, because fragment
 * transactions and dialog changes are posted rather than run at once. The last test starts
 * InappWebview directly and asks its WebViewClient which URLs it keeps in the view.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.network_common.InappWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 12: settings (SettingActivity with SettingFragment and the screens its rows open). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void eachRowStoresAndShowsItsChange() {
        // Starts the stub server before the main screen is reached.
        HostRun.server();
        MainActivity main = HostRun.toMain().get();
        // The Intent is kept so the settings screen's result can later be delivered to the main
        // screen against it.
        Intent toSettings = HostRun.menu(main, R.id.app_settings, SettingActivity.class);
        SettingActivity set = HostRun.start(toSettings);
        SettingAppPreferencesCommon prefs = new SettingAppPreferencesCommon(set);
        // Labels in the order labels() reads them: map style, history display, alarm mode, units,
        // app version.
        assertEquals("Normal Normal Ring and vibrate Metric 3.7.4 build 22", labels(set));

        pick(set, R.id.display_mode_layout, "Map mode", 1);
        pick(set, R.id.log_display_mode_layout, "History display", 1);
        pick(set, R.id.unit_selection_layout, "Units", 1);
        assertEquals("Satellite Advanced Ring and vibrate Imperial 3.7.4 build 22", labels(set));
        // Satellite is stored as map layer type 2, and the Advanced history display turns on both
        // the polyline and the numbered markers.
        assertTrue(prefs.getMapLayersType() == 2 && prefs.getIsShowPolyline() && prefs.getIsShowNumberMarker() && !prefs.getIsUnitMetric());

        set.findViewById(R.id.lbs_assistance_switch).performClick();
        assertFalse(prefs.getIsShowLBS());
        assertEquals(View.GONE, set.findViewById(R.id.lbs_assistance_hint).getVisibility());

        // privacy PIN: typed twice, stored; the switch then clears it
        set.findViewById(R.id.privacy_protection_switch).performClick();
        // The first click on the switch opens the PIN dialog fragment; pinDialog idles first so it
        // is attached.
        EditText pin = pinDialog(set);
        type(pin, "1357");
        // After four digits the dialog asks for the PIN again without any button press, so each
        // typed digit must reach its listener.
        assertEquals("Enter the password again", ((TextView) pinDialog(set).getRootView().findViewById(R.id.msg_to_user_tv)).getText());
        type(pin, "1357");
        idle();
        assertEquals("1357", prefs.getScreenLockPassword());
        assertNull(set.getSupportFragmentManager().findFragmentByTag("SettingLockScreenDialogFragment"));
        assertTrue(((android.widget.Switch) set.findViewById(R.id.privacy_protection_switch)).isChecked());
        assertEquals(View.VISIBLE, set.findViewById(R.id.privacy_protection_hint).getVisibility());
        // Clicking the switch while it is on clears the stored PIN to "" and hides the hint.
        set.findViewById(R.id.privacy_protection_switch).performClick();
        assertEquals("", prefs.getScreenLockPassword());
        assertEquals(View.GONE, set.findViewById(R.id.privacy_protection_hint).getVisibility());

        set.findViewById(R.id.parking_timer_layout).performClick();
        idle();
        assertEquals("Parking timer", set.getSupportActionBar().getTitle());
        set.onBackPressed();
        idle();

        // The privacy link opens InappWebview directly; the support row first opens a screen of
        // its own whose link does.
        set.findViewById(R.id.privacypolicy_link_layout).performClick();
        assertEquals("https://api.service.example/privacy", webPage());
        set.findViewById(R.id.support_link_layout).performClick();
        idle();
        set.findViewById(R.id.support_link_tv).performClick();
        assertEquals("https://api.service.example/support", webPage());
        set.onBackPressed();
        idle();
        assertEquals("Settings", set.getSupportActionBar().getTitle());

        // leaving the settings hands result 102 to the main screen, which redraws its map type
        set.onBackPressed();
        assertTrue(set.isFinishing());
        // Delivers the settings screen's result code (102 after the picks) and its data to the
        // main screen.
        shadowOf(main).receiveResult(toSettings, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        // Map type 2 matches the Satellite choice made above.
        assertEquals(2, HostRun.nowMap(main).getMapType());
    }

    @Test
    public void pinMismatchAndAlarmRow() {
        HostRun.server();
        // Built through a controller rather than started, so the test can drive pause, stop,
        // restart and resume later.
        ActivityController<SettingActivity> c = HostRun.build(HostRun.menu(HostRun.toMain().get(), R.id.app_settings, SettingActivity.class));
        SettingActivity set = c.get();

        // PIN: a different confirmation is refused and stores nothing; cancelling leaves protection off
        set.findViewById(R.id.privacy_protection_switch).performClick();
        EditText pin = pinDialog(set);
        type(pin, "1357");
        // A second entry that differs from the first shows a toast and stores nothing.
        type(pin, "2468");
        assertEquals("The passwords do not match", ShadowToast.getTextOfLatestToast());
        assertEquals("", new SettingAppPreferencesCommon(set).getScreenLockPassword());
        ((DialogFragment) set.getSupportFragmentManager().findFragmentByTag("SettingLockScreenDialogFragment")).getDialog().cancel();
        idle();
        assertFalse(((android.widget.Switch) set.findViewById(R.id.privacy_protection_switch)).isChecked());

        // alarm row (Android 8+): the system's notification settings of this app; on return the
        // row shows what was set there
        set.findViewById(R.id.alarm_setting_layout).performClick();
        Intent system = shadowOf(set).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, system.getAction());
        assertEquals("com.jalravia.icare", system.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        NotificationManager nm = (NotificationManager) set.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turning vibration off on the app's channel makes the row read "Ring" once the screen
        // resumes and reads the channel again.
        nm.getNotificationChannel("iCare_channel").enableVibration(false); // the user turns vibration off
        c.pause().stop().restart().resume();
        assertEquals("Ring", ((TextView) set.findViewById(R.id.alarm_setting_mode)).getText());
        // With notifications off for the whole app, the row reads "Off" after the next resume.
        shadowOf(nm).setNotificationsEnabled(false);
        c.pause().stop().restart().resume();
        assertEquals("Off", ((TextView) set.findViewById(R.id.alarm_setting_mode)).getText());
    }

    /** Opens a row's list screen and picks one line; the screen goes back to the settings list. */
    private static void pick(SettingActivity set, int row, String title, int line) {
        set.findViewById(row).performClick();
        idle();
        assertEquals(title, set.getSupportActionBar().getTitle());
        ListView lv = set.findViewById(R.id.setting_map_listview);
        // Passes the child view, position and id as the same index, which is how the list's click
        // listener receives the line.
        lv.performItemClick(lv.getChildAt(line), line, line);
        idle();
        // Each pick sets result code 102, which the main screen later receives.
        assertEquals(102, shadowOf(set).getResultCode());
    }

    private static String labels(SettingActivity set) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.display_mode_map_style, R.id.log_display_mode, R.id.alarm_setting_mode, R.id.unit_selection_mode, R.id.app_version_code}) {
            // Joins the labels with single spaces; the first one gets no leading space.
            sb.append(sb.length() == 0 ? "" : " ").append(((TextView) set.findViewById(id)).getText());
        }
        return sb.toString();
    }

    @Test
    public void webViewKeepsOnlyTheAppsOwnPages() {
        InappWebview web = HostRun.start(new Intent(HostRun.app(), InappWebview.class).putExtra("URI", "https://api.service.example/support"));
        android.webkit.WebView view = web.findViewById(R.id.webview);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        // A page on the app's own host stays in the web view, so the client doesn't take it.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://api.service.example/privacy"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.customerservice.example.org/")); // another site: not in the app's page
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@service.example"));
        assertNull(shadowOf(web).getNextStartedActivity()); // no app here takes these links, so none is asked (a device would throw)
        assertFalse(web.isFinishing());
    }

    private static EditText pinDialog(SettingActivity set) {
        idle();
        // The dialog fragment is looked up by the tag it is shown with; the field for typed digits
        // is in its dialog.
        DialogFragment d = (DialogFragment) set.getSupportFragmentManager().findFragmentByTag("SettingLockScreenDialogFragment");
        return d.getDialog().findViewById(R.id.password_edit);
    }

    private static void type(EditText pin, String digits) {
        // Appends one character at a time so a listener sees every keystroke, as when the user
        // types.
        for (char c : digits.toCharArray()) pin.append(String.valueOf(c));
    }

    /** The web page the app opened in its own web view. */
    private static String webPage() {
        InappWebview web = HostRun.waitForStart(InappWebview.class);
        return shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
