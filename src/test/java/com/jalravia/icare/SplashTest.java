/*
 * Drives the app's launch flow in Robolectric against a StubServer, checking token registration,
 * the announcement bulletin, the screen-lock PIN and failure paths. Each test first calls
 * HostRun.server(), and some tests then replace that server's route handlers with wrappers that
 * record or alter replies before calling the original handler. The test then launches the app and
 * follows the started activities with HostRun.next and waitForStart. The tests share the app's
 * SharedPreferences through SettingAppPreferencesCommon, and preset the no-show bulletin id or the
 * lock PIN before launch to choose which path the splash takes.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.SettingAppPreferencesCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/** Jobs 1-3: launch (token registration), unlock and re-lock, splash to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * Bulletin key that ticking the reminder box stores as the first no-show id; errorPaths writes
     * it with a timestamp to decide whether the bulletin reappears.
     */
    private static final String TBKEY = "2612010001";

    @Test
    public void splashReachesMainActivity() {
        // The recorder must wrap the routes before launch, or the registration calls made at
        // startup would go unseen.
        List<String> calls = record(HostRun.server());
        // the host's Firebase hands out a token the server already knows under another CID
        HostRun.firebaseToken("seed-fcm-token-0001");
        HostRun.launch();
        // Computes the same CID the app sends, so the recorded REGCLIENT entry can be matched
        // exactly.
        String cid = new GetLocalDeviceId(HostRun.app()).start();
        // Polls until both have happened: the token is saved in the "RegisterRegId" preferences
        // and REGCLIENT reached the api host with this CID.
        assertTrue(HostRun.waitFor(() -> "seed-fcm-token-0001".equals(HostRun.app().getSharedPreferences("RegisterRegId", 0).getString("registration_id", null))
                && calls.contains("api.service.example REGCLIENT&CID=" + cid)));
        // The push log starts empty; the check at the end of this first run shows it filled once
        // the CID was moved.
        assertEquals("{\"PushLogList\":[]}", HostRun.pushLog());

        CoverPage cover = HostRun.next();
        assertEquals("3.7.4", ((TextView) cover.findViewById(R.id.version_tv)).getText().toString());
        HostRun.allow(cover);
        DialogFragment bulletin = HostRun.dialog(cover, "AnnouncementDialog");
        assertEquals("Service notice", ((TextView) bulletin.getDialog().findViewById(R.id.title_tv)).getText().toString());
        assertTrue(((TextView) bulletin.getDialog().findViewById(R.id.content_tv)).getText().toString()
                .startsWith("Scheduled maintenance on 2026-12-20, 02:00-03:00 UTC."));
        ((CheckBox) bulletin.getDialog().findViewById(R.id.remind_chk)).setChecked(true);
        // With the reminder box ticked, OK stores the bulletin key as a no-show id, which the
        // check below reads back.
        bulletin.getDialog().findViewById(R.id.ok_btn).performClick();
        HostRun.waitForStart(MainActivity.class);
        assertEquals(TBKEY, new SettingAppPreferencesCommon(HostRun.app()).getNoShowId()[0]);
        // the server's CID differed: UpdateClientID moved that client's push logs to this CID
        assertTrue(calls.contains("UpdateClientID"));
        // The moved push log now holds entries, where it was empty before.
        assertTrue(HostRun.pushLog().contains("\"tb_key\":1006"));

        // next start: no bulletin, the server's CID is this one, so straight on to MainActivity
        calls.clear();
        // Clearing the calls first means the assertions below see only this second launch.
        HostRun.launch();
        CoverPage again = HostRun.next();
        HostRun.waitForStart(MainActivity.class);
        // The no-show id saved in the first run suppresses the bulletin here.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog"));
        assertTrue(calls.contains("QueryCIDbyPushToken"));
        assertFalse(calls.contains("UpdateClientID"));
    }

    @Test
    public void pinUnlocksAndRelocksAfterFiveSeconds() {
        HostRun.server();
        new SettingAppPreferencesCommon(HostRun.app()).setScreenLockPassword("4821");
        HostRun.launch();
        type(HostRun.next(), "4821");
        Intent toCover = shadowOf(HostRun.app()).getNextStartedActivity();
        assertEquals(CoverPage.class.getName(), toCover.getComponent().getClassName());

        // Builds the cover page from the intent the lock screen started, so its lifecycle can be
        // driven step by step.
        ActivityController<CoverPage> cover = Robolectric.buildActivity(CoverPage.class, toCover).setup();
        // A quick background round trip does not relock: no activity is started.
        cover.pause().stop().restart().resume();
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());
        cover.pause().stop();
        long back = System.currentTimeMillis() + 5000;
        // Polls the wall clock, so this test takes at least five real seconds.
        HostRun.waitFor(() -> System.currentTimeMillis() >= back);
        cover.restart();
        // Coming back after five seconds in the background starts the lock screen again.
        assertEquals(EnterLockScreenPasswordActivity.class.getName(),
                shadowOf(HostRun.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorPaths() {
        List<String> calls = record(HostRun.server());
        Context app = HostRun.app();
        String[] perms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
        shadowOf(HostRun.app()).grantPermissions(perms);

        // no network: the splash toasts and closes
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the later launches in this test.
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HostRun.launch();
        Activity cover = HostRun.next();
        assertEquals(app.getString(R.string.cmwr_warning_toast_nonetwork), ShadowToast.getTextOfLatestToast());
        assertTrue(cover.isFinishing());
        shadowOf(cm).setActiveNetworkInfo(net);

        // bulletin dismissed less than 24 h ago: not shown; a token the server does not know
        // (status 32) registers this CID through REGCLIENT on the gateway
        SettingAppPreferencesCommon prefs = new SettingAppPreferencesCommon(app);
        // 23 h back is 82,800,000 ms, inside the 24 h window, so the bulletin stays hidden.
        prefs.setNoShowId(TBKEY, String.valueOf(System.currentTimeMillis() - 23 * 3600000L));
        HostRun.launch();
        CoverPage quiet = HostRun.next();
        HostRun.waitForStart(MainActivity.class);
        assertNull(quiet.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog"));
        // The recorder logs gateway calls as "host query" without "MODE=", so this names the
        // gateway host rather than the api host of the first test.
        assertTrue(calls.contains("gateway.example REGCLIENT&CID=" + new GetLocalDeviceId(app).start()));
        // dismissed more than 24 h ago: shown again
        prefs.setNoShowId(TBKEY, String.valueOf(System.currentTimeMillis() - 25 * 3600000L));
        HostRun.launch();
        HostRun.dialog(HostRun.next(), "AnnouncementDialog");

        // wrong PIN: error toast, the lock screen stays
        prefs.setScreenLockPassword("4821");
        HostRun.launch();
        Activity lock = HostRun.waitForStart(EnterLockScreenPasswordActivity.class);
        type(lock, "1234");
        assertEquals(app.getString(R.string.asp_privacy_errorpassword), ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // Nothing was started, so a wrong PIN does not move on.
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());
    }

    @Test
    public void unreadableClientIdRepliesStillReachMain() {
        StubServer s = HostRun.server();
        shadowOf(HostRun.app()).grantPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
        new SettingAppPreferencesCommon(HostRun.app()).setNoShowId(TBKEY, String.valueOf(System.currentTimeMillis()));
        // the web service answers an error text in place of JSON: first to the query, then to the update too
        for (String method : new String[]{"QueryCIDbyPushToken", "UpdateClientID"}) {
            com.sun.net.httpserver.HttpHandler h = s.routes.get("/AppWebsvc.asmx");
            s.routes.put("/AppWebsvc.asmx", ex -> {
                // The regex drops everything up to the last slash and any quotes, leaving the bare
                // SOAP method name.
                if (!ex.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*/|\"", "").equals(method)) {
                    h.handle(ex);
                    return;
                }
                // A well-formed SOAP envelope whose result is plain text where the app expects
                // JSON.
                byte[] b = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method + "Response><"
                        + method + "Result>Server busy</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>").getBytes();
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            });
            HostRun.launch();
            HostRun.next();
            HostRun.waitForStart(MainActivity.class);
        }
    }

    @Test
    public void leavingTheSplashDuringTheBulletinClosesItsDialog() {
        StubServer s = HostRun.server();
        // Holds the bulletin reply, so its progress dialog is still up when the activity is torn
        // down.
        java.util.concurrent.CountDownLatch reply = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpHandler h = s.routes.get("/bulletinSVC.asmx");
        s.routes.put("/bulletinSVC.asmx", ex -> {
            try { reply.await(); } catch (InterruptedException e) { }
            h.handle(ex);
        });
        HostRun.launch();
        ActivityController<CoverPage> cover = HostRun.build(shadowOf(HostRun.app()).getNextStartedActivity());
        HostRun.allow(cover.get());
        // The held reply keeps this ProgressDialog showing until the latch is released.
        assertTrue(HostRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // the user backs out while the bulletin is still on its way
        cover.get().finish();
        cover.pause().stop().destroy();
        // Destroying the activity must have dismissed the dialog.
        assertFalse(progress.isShowing());
        // Releases the blocked server thread so it can answer and finish.
        reply.countDown();
    }

    /** Records each gateway call (host and query) and each web-service call (its method). */
    private static List<String> record(StubServer s) {
        // Synchronized because the stub server's handler threads append while the test thread
        // reads.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        for (String path : new String[]{"/Gateway.aspx", "/AppWebsvc.asmx"}) {
            com.sun.net.httpserver.HttpHandler h = s.routes.get(path);
            s.routes.put(path, ex -> {
                String action = ex.getRequestHeaders().getFirst("SOAPAction");
                // Web-service calls carry SOAPAction and are logged by method name. Gateway calls
                // have none and become the Host header plus the query with "MODE=" removed, for
                // example "gateway.example REGCLIENT&CID=…".
                calls.add(action != null ? action.replaceAll(".*/|\"", "")
                        : ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI().getQuery().replace("MODE=", ""));
                h.handle(ex);
            });
        }
        return calls;
    }

    private static void type(Activity lock, String digits) {
        EditText pin = lock.findViewById(R.id.password_edittext);
        // Robolectric's Activity.getCurrentFocus() answers what the host set: the window's focus
        shadowOf(lock).setCurrentFocus(lock.getWindow().getDecorView().findFocus());
        // Appends one digit at a time, so the field's text changes once per digit as with typing.
        for (char c : digits.toCharArray()) pin.append(String.valueOf(c));
    }
}
