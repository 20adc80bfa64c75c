package com.jalravia.icare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Address;
import android.os.Binder;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jalravia.network_common.LoadDataServiceXML;
import com.jalravia.network_common.PushGCMLog;
import com.jalravia.sqlite.SQLdataHelper;
import com.sun.net.httpserver.HttpHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part of a run: the server stand-in, starting activities and services as Android would,
 * the user's way from the launcher to the main screen, and idling the main looper while the app's
 * own background work finishes.
 */
public final class HostRun {

    public static StubServer server() {
        StubServer s = StubServer.start();
        StubServer.reset();
        return s;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest's LAUNCHER intent resolves to. */
    public static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Creates the activity the Intent names and brings it to the front, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> build(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Intent intent) {
        return HostRun.<T>build(intent).get();
    }

    /** The next activity the app started, started as the host would, or null. */
    public static <T extends Activity> T next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Idles the main looper (moving its clock on) until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    /** Waits until the app starts an activity of the given class; returns the app's Intent. */
    public static Intent waitForIntent(Class<? extends Activity> cls) {
        Intent[] seen = new Intent[1];
        boolean ok = waitFor(() -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) seen[0] = i;
            return seen[0] != null;
        });
        if (!ok) throw new AssertionError("not started: " + cls.getSimpleName());
        return seen[0];
    }

    /** Waits until the app starts an activity of the given class, then starts it. */
    public static <T extends Activity> T waitForStart(Class<T> cls) {
        return start(waitForIntent(cls));
    }

    /** Runs the next service of that class the app started (others skipped) as the system does: created, one start. */
    public static void runService(Class<? extends Service> cls) {
        Intent i;
        do i = shadowOf(app()).getNextStartedService(); while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
        if (i == null) throw new AssertionError("not started: " + cls.getSimpleName());
        Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    /**
     * Runs a job as the system does: its service is created and bound, and startJob hands it the
     * work through a job callback, whose completeWork answers complete.
     */
    public static void runJob(JobInfo job, Queue<JobWorkItem> work, BooleanSupplier complete) throws Exception {
        Intent bind = new Intent().setComponent(job.getService());
        Service s = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(Service.class), bind).create().get();
        Binder cb = new Binder();
        cb.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                (p, m, a) -> m.getName().equals("dequeueWork") ? work.poll() : m.getName().equals("asBinder") ? cb
                        : m.getName().equals("completeWork") ? (Object) complete.getAsBoolean() : m.getReturnType() == boolean.class ? true : null),
                IJobCallback.class.getName());
        IJobService.Stub.asInterface(s.onBind(bind)).startJob(new JobParameters(cb, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));
    }

    /**
     * Stores the trackers, runs the app's loader as the app starts it and waits for its broadcasts (one
     * per stored tracker, one at the end); then each given tracker has its fix stored.
     */
    public static void loadTrackers(String... imeis) {
        for (String imei : imeis) SQLdataHelper.getInstance().imei_addDevice(imei);
        int[] n = {0};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { n[0]++; }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(r, new IntentFilter("BroacastLoadDataFinish"));
        LoadDataServiceXML.start(app());
        runService(LoadDataServiceXML.class);
        int trackers = count(SQLdataHelper.getInstance().imei_findAllDevice());
        assertTrue(waitFor(() -> n[0] > trackers));
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(r);
        for (String imei : imeis) assertTrue(imei, count(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(imei, "1", true)) > 0);
    }

    /** The cursor's row count; the cursor is closed. */
    public static int count(Cursor c) {
        try (c) { return c.getCount(); }
    }

    /** From the launcher to the main screen as the user goes: permissions allowed, the bulletin's OK pressed. */
    public static ActivityController<MainActivity> toMain() {
        launch();
        CoverPage cover = next();
        allow(cover);
        dialog(cover, "AnnouncementDialog").getDialog().findViewById(R.id.ok_btn).performClick();
        return build(waitForIntent(MainActivity.class));
    }

    /** The user agrees to the app's permission notice, the host grants what the app asks for. */
    public static void allow(Activity a) {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> shadowOf(a).getLastRequestedPermission() != null));
        PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        shadowOf(app()).getNextStartedActivity(); // the system's permission screen
        shadowOf(app()).grantPermissions(r.requestedPermissions);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
    }

    /** The activity's dialog fragment of that tag, once its dialog shows. */
    public static DialogFragment dialog(FragmentActivity a, String tag) {
        DialogFragment[] d = new DialogFragment[1];
        assertTrue(waitFor(() -> (d[0] = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)) != null
                && d[0].getDialog() != null && d[0].getDialog().isShowing()));
        return d[0];
    }

    /** The host's Firebase hands out this token. */
    public static void firebaseToken(String token) {
        app().getSharedPreferences("firebase_messaging_stand_in", 0).edit().putString("token", token).commit();
    }

    /** This install's push log as the server answers it to the app's own request. */
    public static String pushLog() {
        String[] out = new String[1];
        PushGCMLog.Get get = new PushGCMLog.Get(app());
        get.response = s -> out[0] = s;
        get.execute();
        assertTrue(waitFor(() -> out[0] != null));
        return out[0];
    }

    /** The user picks an item of the screen's toolbar menu; returns the Intent of the activity the app starts for it. */
    public static Intent menu(Activity a, int item, Class<? extends Activity> next) {
        Toolbar tb = a.findViewById(R.id.app_toolbar);
        assertTrue(waitFor(() -> tb.getMenu().findItem(item) != null));
        tb.getMenu().performIdentifierAction(item, 0);
        return waitForIntent(next);
    }

    /** The map of the SupportMapFragment in that fragment manager, or null. */
    public static GoogleMap map(FragmentManager fm) {
        SupportMapFragment f = (SupportMapFragment) fm.findFragmentByTag("SupportMapFragment");
        return f == null ? null : f.getMap();
    }

    /** The main screen's Now tab map. */
    public static GoogleMap nowMap(MainActivity main) {
        return map(main.getNowLocationFragment().getChildFragmentManager());
    }

    /** The server stand-in answers one MODE of a path with the given text, the rest as before. */
    public static void refuse(String path, String mode, String reply) {
        StubServer s = StubServer.start();
        HttpHandler h = s.routes.get(path);
        s.routes.put(path, ex -> {
            if (!ex.getRequestURI().getQuery().contains("MODE=" + mode)) h.handle(ex);
            else { ex.sendResponseHeaders(200, reply.length()); ex.getResponseBody().write(reply.getBytes()); }
        });
    }

    /** The device's geocoder: names a point by its coordinates. */
    @Implements(android.location.Geocoder.class)
    public static class Geocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "Near " + lat + "," + lng);
            return List.of(a);
        }
    }
}
