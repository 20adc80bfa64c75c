/*
 * Exercises the main screen and the tracker loader under Robolectric: choosing trackers in the
 * drawer, switching tabs, adding trackers and showing their fixes on the Now map, with and without
 * LBS display. The loader runs two ways, as a started service or as a JobIntentService job, and
 * each run is counted by its local broadcasts. Robolectric records jobs without running them, so
 * runJobs runs each pending one through HostRun.runJob with a work item. Each test starts from an
 * empty tracker store, an empty selection and a fresh enqueuer map.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalravia.add_or_delete.AddDeviceMain;
import com.jalravia.network_common.LoadDataServiceXML;
import com.jalravia.network_common.LoadDataServiceXMLK;
import com.jalravia.network_common.LoadDataWhileService;
import com.jalravia.sqlite.SQLdataHelper;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String MAX = "356938035643809", LUNA = "356938035643817", CAR = "356938035643825", BIKE = "356938035643833";

    /**
     * The app's database and selection and JobIntentService's enqueuers (bound to one Application's
     * JobScheduler) are statics, which outlive one test's Application: start each test as a fresh process.
     */
    @Before
    public void forgetTrackers() {
        // Deletes every stored tracker first, then the histories of three of them, then clears the
        // selection.
        HostRun.server();
        Cursor c = SQLdataHelper.getInstance().imei_findAllDevice();
        while (c.moveToNext()) SQLdataHelper.getInstance().imei_deleteOneImei(c.getString(c.getColumnIndex("IMEI")));
        c.close();
        for (String imei : new String[]{MAX, LUNA, CAR}) SQLdataHelper.getInstance().history_deleteOneImeiAllData(imei);
        BaseApplication.setNowSelectIMEI("");
        // Cached enqueuers hold the earlier Application's JobScheduler; clearing makes enqueueWork
        // build new ones for this test's app.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    @Test
    public void drawerSelectsTrackerAndSwitchesScreens() throws Exception {
        SQLdataHelper.getInstance().imei_addDevice(MAX);
        SQLdataHelper.getInstance().imei_addDevice(LUNA);
        BaseApplication.setNowSelectIMEI(CAR); // the last selection, a tracker deleted since: the first one is selected
        MainActivity main = HostRun.toMain().get();
        // The loader jobs the main screen enqueued run only when runJobs runs them.
        runJobs();
        RadioGroup rows = main.findViewById(R.id.device_radio_group);
        // Waits until the group has four children and the row at index 2 shows its right-hand
        // drawable.
        assertTrue(HostRun.waitFor(() -> rows.getChildCount() == 4 && ((RadioButton) rows.getChildAt(2)).getCompoundDrawables()[2] != null));
        RadioButton max = (RadioButton) rows.getChildAt(0), luna = (RadioButton) rows.getChildAt(2);
        assertEquals(MAX, max.getText().toString());
        assertNotNull(max.getCompoundDrawables()[0]);
        assertTrue(max.isChecked() && !luna.isChecked());
        assertEquals(MAX, BaseApplication.getNowSelectIMEI());

        luna.performClick();
        assertEquals(LUNA, BaseApplication.getNowSelectIMEI());
        // Selecting a tracker moves the Now map's camera to its stored fix.
        assertEquals(new LatLng(25.05281, 121.51614), HostRun.nowMap(main).getCameraPosition().target);

        main.findViewById(R.id.log_location_RadioButton).performClick();
        assertTrue(HostRun.waitFor(() -> main.getLogLocationRightFragment() != null));
        main.findViewById(R.id.geo_fance_RadioButton).performClick();
        assertTrue(HostRun.waitFor(() -> main.getGeoFenceRightFragment() != null));
        main.findViewById(R.id.now_location_RadioButton).performClick();
        assertTrue(HostRun.waitFor(() -> main.getNowLocationFragment() != null));
    }

    @Test
    public void refreshShowsStoredFixOnMap() throws Exception {
        SQLdataHelper.getInstance().imei_addDevice(MAX);
        // The system creates the service MainActivity binds to and hands its binder back.
        Service refresher = Robolectric.buildService(LoadDataWhileService.class).create().get();
        JobScheduler js = HostRun.app().getSystemService(JobScheduler.class);
        // Creating the refresher service is what schedules the loader job checked below.
        assertTrue(HostRun.waitFor(() -> !js.getAllPendingJobs().isEmpty()));
        assertEquals(LoadDataServiceXMLK.class.getName(), js.getAllPendingJobs().get(0).getService().getClassName());
        // The bindService MainActivity makes is answered with the refresher's binder, as the
        // system would answer it.
        shadowOf(HostRun.app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(HostRun.app(), LoadDataWhileService.class),
                new ComponentName(HostRun.app(), LoadDataWhileService.class), refresher.onBind(null));
        ActivityController<MainActivity> main = HostRun.toMain();
        runJobs();
        GoogleMap map = HostRun.nowMap(main.get());
        assertTrue(HostRun.waitFor(() -> map.getMarkers().size() == 1));
        assertEquals(new LatLng(25.03888, 121.56360), map.getMarkers().get(0).getPosition());
        // Ends the activity's life so it lets go of the service binding.
        main.pause().stop().destroy();
    }

    @Test
    public void addTrackerFromDrawer() throws Exception {
        MainActivity main = HostRun.toMain().get();
        // With no trackers the History and Geofence tabs are disabled; adding one enables them.
        assertFalse(main.findViewById(R.id.log_location_RadioButton).isEnabled());
        assertFalse(main.findViewById(R.id.geo_fance_RadioButton).isEnabled());
        add(main, CAR);
        RadioGroup rows = main.findViewById(R.id.device_radio_group);
        assertEquals(CAR, ((RadioButton) rows.getChildAt(0)).getText().toString());
        assertTrue(main.findViewById(R.id.geo_fance_RadioButton).isEnabled());
        GoogleMap map = HostRun.nowMap(main);
        assertTrue(HostRun.waitFor(() -> map.getMarkers().size() == 1));
        assertEquals(new LatLng(25.06816, 121.52390), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void lbsSettingDecidesWhichFixTheMapShows() throws Exception {
        MainActivity main = HostRun.toMain().get();
        GoogleMap map = HostRun.nowMap(main);
        add(main, CAR); // LBS display on: its LBS fix, in a grey circle
        assertTrue(HostRun.waitFor(() -> map.getMarkers().size() == 1 && map.getCircles().size() == 1));
        assertEquals(new LatLng(25.06816, 121.52390), map.getMarkers().get(0).getPosition());

        Intent toSettings = HostRun.menu(main, R.id.app_settings, SettingActivity.class);
        SettingActivity set = HostRun.start(toSettings);
        // Turns LBS display off, then leaves settings as the back key does.
        set.findViewById(R.id.lbs_assistance_switch).performClick();
        set.onBackPressed();
        add(main, BIKE); // LBS display off: its last GPS fix (08:45), not its LBS fix
        // anyMatch, because CAR's marker may still be on the map beside BIKE's.
        assertTrue(HostRun.waitFor(() -> map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(25.04237, 121.52955)))));
    }

    @Test
    public void refreshKeepsEachTrackersOwnHistory() throws Exception {
        // Both loader paths are checked, and forgetTrackers resets everything between the two
        // runs.
        for (boolean job : new boolean[]{false, true}) {
            forgetTrackers();
            SQLdataHelper.getInstance().imei_addDevice(MAX);
            SQLdataHelper.getInstance().imei_addDevice(LUNA);
            load(job); // both fixes at 09:15
            Path seed = Files.createTempFile("seed", ".txt"); // MAX moves on at 09:30, LUNA stays
            Files.writeString(seed, Files.readString(Paths.get("stubs/stubserver/seed.txt")).replace("GPSTime=2026/12/01 09:15:00;GPSTimeFix=2026/12/01 09:15:00;Lat=N25.03888",
                    "GPSTime=2026/12/01 09:30:00;GPSTimeFix=2026/12/01 09:30:00;Lat=N25.04500"));
            // The server reads the edited seed while restarting; the property is cleared at once
            // so later servers use the default seed.
            System.setProperty("stub.seed", seed.toString());
            HostRun.server();
            System.clearProperty("stub.seed");
            load(job);
            // MAX keeps both the 09:15 and the 09:30 fix; LUNA's unchanged fix is stored once.
            assertEquals(2, HostRun.count(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(MAX, "5", true)));
            assertEquals(1, HostRun.count(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(LUNA, "5", true)));
        }
    }

    @Test
    public void refreshReportsEachTrackersResultThenTheRuns() throws Exception {
        SQLdataHelper.getInstance().imei_addDevice(MAX);
        SQLdataHelper.getInstance().imei_addDevice(LUNA);
        HttpHandler gateway = StubServer.start().routes.get("/Gateway.aspx");
        // Wraps the seeded handler: LUNA gets a 500 without a body, MAX the seeded answer after
        // half a second.
        StubServer.start().routes.put("/Gateway.aspx", ex -> { // LUNA's query fails at once, MAX's is answered a moment later
            if (ex.getRequestURI().getQuery().contains("IMEI=" + LUNA)) ex.sendResponseHeaders(500, -1);
            else {
                try { Thread.sleep(500); } catch (InterruptedException e) { throw new java.io.IOException(e); }
                gateway.handle(ex);
            }
        });
        // LUNA's failure arrives first, MAX's success after the delay, then the closing broadcast
        // reports false.
        for (boolean job : new boolean[]{false, true}) assertEquals(List.of(false, true, false), load(job));
    }

    /** Runs the loader, as a job (Android 8+) or a service; returns its broadcasts' results, one per tracker and one at the end. */
    private static List<Boolean> load(boolean job) throws Exception {
        // Thread-safe list, since the receiver adds results while waitFor polls them.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { results.add(i.getBooleanExtra("isSuccess", false)); }
        };
        LocalBroadcastManager.getInstance(HostRun.app()).registerReceiver(r, new IntentFilter("BroacastLoadDataFinish"));
        if (job) {
            LoadDataServiceXMLK.enqueueWork(HostRun.app(), new Intent(HostRun.app(), LoadDataServiceXMLK.class));
            runJobs();
        } else {
            LoadDataServiceXML.start(HostRun.app());
            HostRun.runService(LoadDataServiceXML.class);
        }
        // Counted after the run; waiting for more results than trackers takes in the closing
        // broadcast.
        int trackers = HostRun.count(SQLdataHelper.getInstance().imei_findAllDevice());
        assertTrue(HostRun.waitFor(() -> results.size() > trackers));
        LocalBroadcastManager.getInstance(HostRun.app()).unregisterReceiver(r);
        return results;
    }

    /** The user adds a tracker from the drawer; the main screen loads it. */
    private static void add(MainActivity main, String imei) throws Exception {
        main.findViewById(R.id.add_device_btn).performClick();
        // The drawer button starts AddDeviceMain for a result; its Intent is captured to start it
        // as the host would.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AddDeviceMain add = HostRun.start(request.intent);
        add.<EditText>findViewById(R.id.add_device_imei).setText(imei);
        add.findViewById(R.id.add_device_ok).performClick();
        assertTrue(HostRun.waitFor(add::isFinishing));
        assertEquals(MainActivity.addDevieResult, shadowOf(add).getResultCode());
        // Hands the result back to the main screen as the system would after the add screen
        // finishes.
        shadowOf(main).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // Runs the loader jobs the main screen enqueues for the new tracker.
        runJobs();
    }

    @Test
    public void addTrackerRefusesEmptyMalformedAndUnknownImei() {
        AddDeviceMain add = HostRun.start(new Intent(HostRun.app(), AddDeviceMain.class));
        EditText field = add.findViewById(R.id.add_device_imei);
        // Empty, non-digit and a well-formed IMEI the server does not know.
        for (String imei : new String[]{"", "35693803564380x", "356938035640000"}) {
            ShadowToast.reset();
            field.setText(imei);
            add.findViewById(R.id.add_device_ok).performClick();
            assertTrue(HostRun.waitFor(() -> ShadowToast.getLatestToast() != null));
            // 15 digits means the format passes and the server refuses it; anything else is a
            // format error, so "35693803564380x", 15 characters with a letter, expects
            // add_device_imei_error.
            assertEquals(add.getString(imei.length() == 15 && imei.matches("\\d+") ? R.string.server_error : R.string.add_device_imei_error),
                    ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        // No input was stored, so the tracker table stays empty.
        assertEquals(0, HostRun.count(SQLdataHelper.getInstance().imei_findAllDevice()));
    }

    /**
     * The system's part of JobScheduler: Robolectric's scheduler records each job but not its work
     * item, so each pending job is run as the system runs it, with a work item for that service.
     */
    private static void runJobs() throws Exception {
        JobScheduler js = HostRun.app().getSystemService(JobScheduler.class);
        for (JobInfo job : js.getAllPendingJobs()) {
            // Cancelled first, so a later runJobs call does not run the same job again.
            js.cancel(job.getId());
            ArrayDeque<JobWorkItem> queue = new ArrayDeque<>();
            // The work item's Intent names the job's own service.
            queue.add(new JobWorkItem(new Intent().setComponent(job.getService())));
            // Every completeWork call answers true.
            HostRun.runJob(job, queue, () -> true);
        }
    }
}
