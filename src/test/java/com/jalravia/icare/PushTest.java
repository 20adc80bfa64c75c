/*
 * Drives the app's push handling under Robolectric. Each test hands a data message to
 * FCMMessagingService and then runs the job it enqueued, through the Jobs shadow, which records
 * the JobInfo, the work items and how many are still open. The @Before method builds shared device
 * state: every clip lasts 1500 ms, each created ShadowMediaPlayer is collected, ring volume is
 * raised, the tracker gets a nickname, and a local receiver counts list-refresh broadcasts.
 * Assertions then read stored rows, posted notifications, ringtone players, the pop-up's sound
 * pool and vibrator, requests captured at the stub server and the alarm scheduled at application
 * start.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalravia.activity.OverLockScreenDialogActivity;
import com.jalravia.common.DevicePreferencesCommon;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.icare.fcm.FCMMessagingService;
import com.jalravia.sqlite.SQLdataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/** Job 13: push messages (FCMMessagingService → FCMNotificationServiceO), the alarm pop-up, new token, 15-min alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.Jobs.class)
public class PushTest {
    /**
     * The tracker every push names in its first comma field; the nickname stored for it ("Max")
     * shows up in notification text and in the pop-up.
     */
    private static final String IMEI = "356938035643809";
    /**
     * Filled by the create listener in host() and read only by rings(); as an instance field it
     * starts empty for each test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Counts "RefreshNotificationList" local broadcasts; each stored push is expected to add
     * exactly one.
     */
    private int broadcasts;

    /** The host's JobScheduler: Robolectric's, keeping the work enqueued (Robolectric's drops it). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Work items in the order they were enqueued, handed to HostRun.runJob by runJobs().
         */
        static final Deque<JobWorkItem> work = new ArrayDeque<>();
        /**
         * The JobInfo from the latest enqueue; each call overwrites it.
         */
        static JobInfo job;
        /**
         * Work items enqueued and not yet taken; runJobs counts it down and waits for zero.
         */
        static int open;

        /**
         * Records the job and its item before delegating, so Robolectric's own bookkeeping still
         * runs and its result is returned unchanged.
         */
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem item) {
            Jobs.job = job;
            work.add(item);
            open++;
            return super.enqueue(job, item);
        }
    }

    @Before
    public void host() {
        // the device: a notification sound of known length, volume up, a nickname for the tracker
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        // Every MediaPlayer the app creates is recorded, including the pop-up's clip-length
        // player, which rings() has to tell apart from ringtones.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        ((AudioManager) HostRun.app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        new DevicePreferencesCommon(HostRun.app()).setNickName(IMEI, "Max");
        // Registered on the local broadcast manager, so only broadcasts sent through
        // LocalBroadcastManager with this action are counted.
        LocalBroadcastManager.getInstance(HostRun.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts++; }
        }, new IntentFilter("RefreshNotificationList"));
    }

    @Test
    public void pushStoresRowBroadcastsAndNotifies() throws Exception {
        // The table may already hold rows, so the test compares against the count before the push
        // instead of a fixed number.
        int rows = rows();
        push(IMEI + ",2,1,3.9,4.0");
        assertEquals(rows + 1, rows());
        assertEquals(1, broadcasts);
        Notification n = notifications().get(0);
        assertEquals("Geofence alarm", n.extras.getString(Notification.EXTRA_TITLE));
        // The text is the tracker's nickname, a space, then the alarm type's name, as the title
        // shows it for type 2.
        assertEquals("Max Geofence alarm", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, rings());
        // With continuous alarm at its default, the push itself starts no activity; only the
        // notification tap below does.
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());
        // Fires the notification's PendingIntent, and Robolectric records the activity it starts.
        n.contentIntent.send();
        Intent tap = shadowOf(HostRun.app()).getNextStartedActivity();
        assertEquals(CoverPage.class.getName(), tap.getComponent().getClassName());
        // The tapped notification carries the tracker's IMEI so the cover page opens on that
        // tracker.
        assertEquals(IMEI, tap.getStringExtra("bundleKeyForDefaultImei"));
    }

    @Test
    public void continuousAlarmPopsUpAndPlaysUntilOk() throws Exception {
        // With continuous alarm on, the push starts the lock-screen pop-up instead of leaving only
        // a notification.
        new SettingAppPreferencesCommon(HostRun.app()).setIsContinusAlarm(true);
        push(IMEI + ",8,1,3.9,4.0");
        ActivityController<OverLockScreenDialogActivity> c = popUp();
        OverLockScreenDialogActivity a = c.get();
        assertEquals("Max", ((TextView) a.findViewById(R.id.tip_tv)).getText().toString());
        assertEquals("SOS alarm", ((TextView) a.findViewById(R.id.msg_tv)).getText().toString());
        // The pool is read from the activity's private field so its recorded playbacks can be
        // checked.
        ShadowSoundPool sound = shadowOf((SoundPool) ReflectionHelpers.getField(a, "soundPool"));
        // 600 ms after setup, the first round has played the clip and started a 500 ms vibration.
        ShadowLooper.idleMainLooper(600, MILLISECONDS);
        assertTrue(sound.wasResourcePlayed(R.raw.notification_1));
        assertEquals(500, vibrator().getMilliseconds());
        // 3200 ms after setup, two playbacks are recorded, so a second round has started within
        // that time.
        ShadowLooper.idleMainLooper(2600, MILLISECONDS);
        assertEquals(2, sound.getResourcePlaybacks(R.raw.notification_1).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // a new alert on the open pop-up: its rounds replace the pending ones, they don't run beside them
        c.newIntent(new Intent(a.getIntent()));
        ShadowLooper.idleMainLooper(2500, MILLISECONDS);
        assertEquals(3, sound.getResourcePlaybacks(R.raw.notification_1).size());
        a.findViewById(R.id.ok_layout).performClick();
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // After OK and destroy, another 3000 ms brings no new playback and the wake lock has been
        // released.
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        assertEquals(3, sound.getResourcePlaybacks(R.raw.notification_1).size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) HostRun.app().getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void warnRingVibrateAndTypeRules() throws Exception {
        SettingAppPreferencesCommon prefs = new SettingAppPreferencesCommon(HostRun.app());
        // With warnings off, the push is still stored and broadcast, but it posts no notification
        // and plays no ringtone.
        prefs.setIsWarn(false);
        int rows = rows();
        push(IMEI + ",1,1,3.9,4.0");
        assertEquals(rows + 1, rows());
        assertEquals(1, broadcasts);
        assertEquals(0, notifications().size());
        assertEquals(0, rings());

        prefs.setIsWarn(true);
        prefs.setIsContinusAlarm(true);
        push(IMEI + ",0,1,3.9,4.0");  // unknown type: stored and rings, no notification, no pop-up
        assertEquals(rows + 2, rows());
        assertEquals(0, notifications().size());
        assertEquals(1, rings());
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());

        // the ringtone and the pop-up's sound follow isRing, the pop-up's vibration isVibrate
        for (boolean[] ringVibrate : new boolean[][]{{true, false}, {false, true}, {false, false}}) {
            prefs.setIsRing(ringVibrate[0]);
            prefs.setIsVibrate(ringVibrate[1]);
            int rang = rings();
            push(IMEI + ",4,1,3.9,4.0");
            assertEquals(rang + (ringVibrate[0] ? 1 : 0), rings());
            ActivityController<OverLockScreenDialogActivity> c = popUp();
            ShadowSoundPool sound = shadowOf((SoundPool) ReflectionHelpers.getField(c.get(), "soundPool"));
            ShadowLooper.idleMainLooper(600, MILLISECONDS);
            assertEquals(ringVibrate[0], sound.wasResourcePlayed(R.raw.notification_1));
            assertEquals(ringVibrate[1], vibrator().isVibrating());
            // Each pop-up is torn down and the looper idled before the next combination, so its
            // rounds don't carry over.
            c.pause().stop().destroy();
            ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        }
        // Types 1 and 0 posted nothing, and the three type-4 pushes for one tracker leave a single
        // notification.
        assertEquals(1, notifications().size()); // one tracker and type: each alert replaces the last
    }

    @Test
    public void newTokenRelinksStoredTrackersAtNextStart() {
        // A second tracker and the two link queries expected after the new token, written as
        // links() records them, with MODE= removed.
        String luna = "356938035643817", toMax = "update&IMEI=" + IMEI + "&Token=token-2", toLuna = "update&IMEI=" + luna + "&Token=token-2";
        stubserver.StubServer server = HostRun.server();
        HostRun.refuse("/gcm_getway.aspx", toLuna, "fail"); // the server refuses one link at first
        // Wraps the link route before anything is sent, so every request from both app starts is
        // recorded.
        List<String> links = links(server);
        SQLdataHelper.getInstance().imei_addDevice(IMEI);
        SQLdataHelper.getInstance().imei_addDevice(luna);
        // A fresh service instance gets the new token; it is kept in the "FCM" preferences under
        // fcm_token.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("token-2");
        SharedPreferences fcm = HostRun.app().getSharedPreferences("FCM", Context.MODE_PRIVATE);
        assertEquals("token-2", fcm.getString("fcm_token", ""));

        // the refused link keeps the flag raised
        HostRun.launch();
        // Each stored tracker gets its own link request, with PushServer=fcm appended to the
        // query.
        assertTrue(HostRun.waitFor(() -> links.contains(toMax + "&PushServer=fcm") && links.contains(toLuna + "&PushServer=fcm")));
        // Luna's link was refused, so resendAllDeviceRegId stays true for the next start.
        assertTrue(fcm.getBoolean("resendAllDeviceRegId", false));

        // the next start sends both again; every link succeeds and the flag is lowered
        List<String> again = links(HostRun.server());
        HostRun.launch();
        // The default is true, so a missing key can't make this wait pass; only an explicitly
        // lowered flag does.
        assertTrue(HostRun.waitFor(() -> !fcm.getBoolean("resendAllDeviceRegId", true)));
        assertTrue(again.containsAll(List.of(toMax + "&PushServer=fcm", toLuna + "&PushServer=fcm")));
    }

    /** Records each tracker-link request (its query without MODE=) that the server stand-in answers. */
    private static List<String> links(stubserver.StubServer s) {
        // Synchronized because the server's handler thread adds entries while the test thread
        // reads them.
        List<String> links = Collections.synchronizedList(new ArrayList<>());
        // The existing handler is kept and called after recording, so the reply to the app stays
        // the same.
        com.sun.net.httpserver.HttpHandler h = s.routes.get("/gcm_getway.aspx");
        // Strips "MODE=", so a query such as "MODE=update&IMEI=...&Token=token-2&PushServer=fcm"
        // is stored as "update&IMEI=...&Token=token-2&PushServer=fcm".
        s.routes.put("/gcm_getway.aspx", ex -> { links.add(ex.getRequestURI().getQuery().replace("MODE=", "")); h.handle(ex); });
        return links;
    }

    @Test
    public void appStartSetsQuarterHourAlarmForAlarmReceiver() {
        ShadowAlarmManager am = shadowOf((AlarmManager) HostRun.app().getSystemService(Context.ALARM_SERVICE));
        // Takes the first scheduled alarm, the one set when the application started.
        ShadowAlarmManager.ScheduledAlarm alarm = am.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 15 × 60 × 1000 = 900000 ms, a quarter-hour repeat.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        // Firing sends the alarm's PendingIntent; idling the looper delivers the resulting
        // broadcast.
        am.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(HostRun.app()).getBroadcastIntents().get(0).getComponent().getClassName());
        // AlarmReceiver is also registered at run time, besides being named explicitly as the
        // broadcast's component.
        assertTrue(shadowOf(HostRun.app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof AlarmReceiver));
    }

    private ActivityController<OverLockScreenDialogActivity> popUp() {
        // Consumes the next started-activity Intent and requires that it targets the pop-up, then
        // builds the activity from that Intent through setup() so it is resumed and visible.
        Intent i = shadowOf(HostRun.app()).getNextStartedActivity();
        assertEquals(OverLockScreenDialogActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(OverLockScreenDialogActivity.class, i).setup();
    }

    /** Delivers a push as FCM does (one data value to the app's messaging service), then runs the job it enqueued. */
    private static void push(String value) throws Exception {
        // A new service instance per push; FCM's data map carries the whole comma-separated value
        // under "message".
        Robolectric.buildService(FCMMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("message", value)));
        runJobs();
    }

    /** Runs the job as the system does: binds its service, starts the job and hands it the work until all is done. */
    private static void runJobs() throws Exception {
        // The lambda tells HostRun whether work remains, taking one from open for each true
        // answer; the wait then requires open to be back at zero.
        HostRun.runJob(Jobs.job, Jobs.work, () -> Jobs.open-- > 0);
        assertTrue(HostRun.waitFor(() -> Jobs.open == 0));
        // Runs main-looper tasks the job posted, such as notifications and broadcasts, before
        // assertions read them.
        ShadowLooper.idleMainLooper();
    }

    private static int rows() {
        return HostRun.count(SQLdataHelper.getInstance().notification_getList());
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) HostRun.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Ringtone players started (the pop-up's released clip-length player has no URI). */
    private int rings() {
        int n = 0;
        for (ShadowMediaPlayer p : players)
            if (p.getState() != ShadowMediaPlayer.State.PREPARED && String.valueOf(p.getSourceUri()).contains("notification_sound")) n++;
        return n;
    }
}
