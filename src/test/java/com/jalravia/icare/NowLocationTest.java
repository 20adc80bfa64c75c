/*
 * Drives MainActivity's now-location map and the DeviceDetailMain2 details screen under
 * Robolectric, with the HostRun Geocoder shadow, against a local StubServer. Before each test,
 * three trackers are loaded into the app's database and MainActivity is set up, and the test waits
 * for three markers and one fence circle. Tests find markers by latitude text, open the details
 * screen from the bottom bar with openDetails, act through dialogs and menus, and return with
 * back. back hands the details result to MainActivity and reloads the trackers. The app keeps
 * state in statics, so setup resets the selection and removes the three IMEIs before loading them
 * again.
 */
package com.jalravia.icare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import com.jalravia.common.*;
import com.jalravia.icare.now_location.ChangeIconDefault;
import com.jalravia.icare.now_location.DeviceDetailMain2;
import com.jalravia.sqlite.CursorToObjDeviceDetailList;
import com.jalravia.sqlite.SQLdataHelper;

import org.joda.time.DateTimeUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;

import stubserver.StubServer;

/** Jobs 6-7: the now-location map (NowLocationRight) and the tracker details (DeviceDetailMain2). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.Geocoder.class)
public class NowLocationTest {
    /**
     * After setup the map is centred on MAX at latitude 25.03888, so tests that pick no other
     * tracker act on MAX.
     */
    static final String MAX = "356938035643809", LUNA = "356938035643817", CAR = "356938035643825";
    StubServer server;
    /**
     * The controllers are kept so lifecycle steps can be driven by hand when moving between
     * MainActivity and the details screen.
     */
    ActivityController<MainActivity> mc;
    MainActivity main;
    GoogleMap map;
    ActivityController<DeviceDetailMain2> dc;
    DeviceDetailMain2 d;
    /**
     * Holds the intent MainActivity started for the details; back returns the details result to
     * MainActivity against this same intent.
     */
    Intent detailIntent;

    /** Three trackers stored and loaded by the app's own loader, then MainActivity with its map. */
    @Before
    public void mainScreen() {
        server = HostRun.server();
        // one device across test methods: the app keeps its icon folder, database and selection in statics
        File appDir = new File(StaticValues.appDir);
        appDir.mkdirs();
        // The directory three levels above appDir becomes the external storage root, so appDir
        // lies inside emulated external storage.
        ShadowEnvironment.setExternalStorageDirectory(appDir.getParentFile().getParentFile().getParentFile().toPath());
        // An empty selection and a pending map refresh undo what an earlier test left behind,
        // because statics outlive each activity.
        BaseApplication.setNowSelectIMEI("");
        SystemCommon.map_need_refresh = true;
        DateTimeUtils.setCurrentMillisFixed(1796116800000L); // the host's clock: 2026-12-01 09:20 UTC
        // Granted before MainActivity starts; the map's my-location layer is asserted as enabled
        // later, and the camera and storage grants cover the icon tests.
        shadowOf(HostRun.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The IMEIs are deleted first so the loader stores all three fresh, even when a previous
        // test changed them.
        for (String imei : new String[]{MAX, LUNA, CAR}) SQLdataHelper.getInstance().imei_deleteOneImei(imei);
        HostRun.loadTrackers(MAX, LUNA, CAR);
        mc = Robolectric.buildActivity(MainActivity.class, new Intent(HostRun.app(), MainActivity.class)).setup();
        main = mc.get();
        map = HostRun.nowMap(main);
        // Three markers, one per tracker, and a single circle for the selected tracker's fence.
        assertTrue(HostRun.waitFor(() -> map.getMarkers().size() == 3 && map.getCircles().size() == 1));
    }

    @Test
    public void mapShowsTrackersAndSelection() {
        // Markers are found by latitude: MAX is at 25.03888 and CAR at 25.06816.
        Marker max = marker("25.03888"), car = marker("25.06816");
        // The selected tracker's marker is raised to z-index 0.1.
        assertEquals(0.1f, max.getZIndex(), 0);
        assertTrue(max.getIcon().getBitmap().getWidth() > car.getIcon().getBitmap().getWidth()); // the larger photo marker
        assertEquals(R.drawable.ms_lt_icon_gps, res(view(R.id.device_status_img)));
        assertEquals(300, map.getCircles().get(0).getRadius(), 0); // the fence from GETGEOFENCE
        assertEquals(25.03888, map.getCameraPosition().target.latitude, 0);
        assertEquals(MAX, text(view(R.id.bottom_nickName)));
        assertEquals("Near 25.03888,121.5636", text(view(R.id.bottom_address)));
        assertEquals("5 min ago", text(view(R.id.bottom_how_long_tv)));

        // The wait looks the marker up again on each poll rather than reusing car.
        map.getOnMarkerClickListener().onMarkerClick(car);
        assertTrue(HostRun.waitFor(() -> marker("25.06816").getZIndex() == 0.1f));
        assertEquals(CAR, BaseApplication.getNowSelectIMEI());
        // The drawer's checked radio button follows the selection made on the map.
        assertEquals(CAR, text(drawer().findViewById(drawer().getCheckedRadioButtonId())));
        assertEquals(R.drawable.ms_lt_icon_disconnect, res(view(R.id.device_status_img)));
        assertEquals(500, map.getCircles().get(0).getRadius(), 0); // GPSStatus V: the grey circle
        assertEquals(25.06816, map.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void mapMyLocationRecordToggleAndMenu() {
        assertTrue(map.isMyLocationEnabled());
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the button returns true and shows an alert; OK there starts
        // the location source settings.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertTrue(map.getOnMyLocationButtonClickListener().onMyLocationButtonClick());
        ok();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, the listener returns false.
        assertFalse(map.getOnMyLocationButtonClickListener().onMyLocationButtonClick());

        // Copies MAX's latest stored record, moves it earlier and to latitude 25.035, and stores
        // it as a second history row for the record toggle to show.
        ObjDeviceDetail older = new CursorToObjDeviceDetailList(main).readSqlToList(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(MAX, "1", true)).get(0);
        older.setRequestTime("2026-12-01T09:10:00");
        older.setLat("25.035");
        SQLdataHelper.getInstance().history_add(older);
        // The toggle stores isShowLastRecord in the AppSetting preferences and swaps its icon; a
        // second tap removes the dot again.
        view(R.id.show_record_point_img).performClick();
        assertTrue(main.getSharedPreferences("AppSetting", 0).getBoolean("isShowLastRecord", false));
        assertEquals(R.drawable.icon_show_record, res(view(R.id.show_record_point_img)));
        assertNotNull(marker("25.035")); // the selected tracker's older record, as a dot
        view(R.id.show_record_point_img).performClick();
        assertNull(marker("25.035"));

        // Each menu item starts an activity, and next pops them in the order they started.
        shadowOf(main).clickMenuItem(R.id.app_settings);
        assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.push_message);
        assertEquals(NotificationMessage.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void trackerWithoutARecordShowsNoBottomBar() {
        SQLdataHelper.getInstance().history_deleteOneImeiAllData(CAR); // its fix is not stored yet
        RadioButton car = null;
        // Scans the drawer for the radio button whose text is CAR's IMEI, skipping children that
        // are not radio buttons.
        for (int i = 0; i < drawer().getChildCount(); i++) if (drawer().getChildAt(i) instanceof RadioButton && CAR.equals(text(drawer().getChildAt(i)))) car = (RadioButton) drawer().getChildAt(i);
        car.performClick();
        assertEquals(CAR, BaseApplication.getNowSelectIMEI());
        // With no stored record the bottom bar is hidden; tapping CAR again leaves the camera on
        // MAX's latitude.
        assertEquals(View.INVISIBLE, view(R.id.have_device_include).getVisibility());
        car.performClick(); // the selected tracker again: the camera stays
        assertEquals(25.03888, map.getCameraPosition().target.latitude, 0);
    }

    @Test
    public void detailsOfATrackerWithoutARecord() {
        SQLdataHelper.getInstance().history_deleteOneImeiAllData(CAR);
        while (next() != null) ;
        // Drains the activities already started, so the null check after the two clicks sees only
        // those clicks. The screen is then built straight from an IMEI and a time, since CAR has
        // no record to tap on the map.
        dc = Robolectric.buildActivity(DeviceDetailMain2.class, new Intent(HostRun.app(), DeviceDetailMain2.class).putExtra("imei", CAR).putExtra("requestTime", "2026-12-01T09:15:00")).setup();
        d = dc.get();
        d.findViewById(R.id.direction_layout).performClick();
        d.findViewById(R.id.street_view_layout).performClick();
        assertNull(next());
        d.findViewById(R.id.change_nick_name_layout).performClick();
        ((EditText) HostRun.dialog(d, "ChangeNickNameDialog").getDialog().findViewById(R.id.nick_name_ed)).setText("Old car");
        ok();
        assertEquals("Old car", dText(R.id.detail_nick_name));
    }

    @Test
    public void iconDialogOkWithoutATapKeepsTheStoredIcon() {
        openDetails();
        // The icon is stored as upper-case C; OK without choosing another keeps it, and getIcon
        // reads it back as lower-case c.
        new DevicePreferencesCommon(d).setIcon(MAX, "C");
        ChangeIconDefault icons = new ChangeIconDefault();
        Bundle args = new Bundle();
        args.putString("IMEI", MAX);
        icons.setArguments(args);
        icons.show(d.getSupportFragmentManager(), "ChangeIconDefault");
        HostRun.dialog(d, "ChangeIconDefault");
        ok();
        assertEquals("c", new DevicePreferencesCommon(d).getIcon(MAX));
    }

    @Test
    public void detailsHeaderFindModeAndDueDate() {
        // Selects LUNA by its marker and waits for the bottom bar before opening details, so the
        // details intent is for LUNA.
        map.getOnMarkerClickListener().onMarkerClick(marker("25.05281"));
        assertTrue(HostRun.waitFor(() -> LUNA.equals(text(view(R.id.bottom_nickName)))));
        openDetails();
        // Only a fragment of the formatted fix time in the title is checked.
        assertTrue(d.getSupportActionBar().getTitle().toString().contains("-2026 "));
        assertEquals("Near 25.05281,121.51614", dText(R.id.detail_address));
        assertEquals("Normal", dText(R.id.detail_gps_power)); // three satellites at 30 or more
        assertEquals(R.drawable.ts_icon_charge, res(d.findViewById(R.id.detail_power)));
        assertEquals(R.drawable.ts_icon_signal3, res(d.findViewById(R.id.detail_gsm_power_img)));
        assertEquals(LUNA, dText(R.id.detail_nick_name));
        assertEquals(LUNA, dText(R.id.detail_imei));
        assertEquals("1.2.3", dText(R.id.detail_fw));
        assertEquals("Normal", dText(R.id.detail_find_mode_text));
        assertEquals("31-Dec-2026", dText(R.id.detail_due_time));
    }

    @Test
    public void nicknameChange() {
        openDetails();
        d.findViewById(R.id.change_nick_name_layout).performClick();
        ((EditText) HostRun.dialog(d, "ChangeNickNameDialog").getDialog().findViewById(R.id.nick_name_ed)).setText("Rex");
        ok();
        assertEquals("Rex", dText(R.id.detail_nick_name));
        // After back reloads the trackers, the new nickname shows in the bottom bar and on the
        // first drawer entry.
        back();
        assertEquals("Rex", text(view(R.id.bottom_nickName)));
        assertEquals("Rex", text(drawer().getChildAt(0)));
    }

    @Test
    public void directionsAndStreetView() {
        openDetails();
        d.findViewById(R.id.direction_layout).performClick();
        // The destination is MAX's position, with the longitude written to five decimals: 121.5636
        // becomes 121.56360.
        assertEquals("http://maps.google.com/maps?daddr=25.03888%20121.56360&hl=en", next().getDataString());
        d.findViewById(R.id.street_view_layout).performClick(); // no street-view app: ignored
        assertNull(next());
        Intent sv = new Intent(Intent.ACTION_VIEW, Uri.parse("google.streetview:cbll=25.03888,121.56360"));
        // Once an activity resolves the street-view URI, the same click starts it.
        shadowOf(d.getPackageManager()).addResolveInfoForIntent(sv, hostApp("maps"));
        d.findViewById(R.id.street_view_layout).performClick();
        assertEquals(sv.getData(), next().getData());
    }

    @Test
    public void defaultIcon() {
        openDetails();
        // Item 0 of the icon menu opens the ChangeIconDefault dialog, which ticks the icon
        // currently set.
        iconMenu(0);
        Dialog dialog = HostRun.dialog(d, "ChangeIconDefault").getDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.chk_img_a).getVisibility()); // the icon now set
        // Choosing option c sets the icon. After back, the marker and drawer show the white c
        // bitmap and the bottom bar the orange one.
        dialog.findViewById(R.id.default_layout_c).performClick();
        back();
        assertIconShown("default_icon_white_c");
    }

    @Test
    public void albumIcon() throws Exception {
        openDetails();
        iconMenu(1);
        // Item 1 asks for a document pick; answering with a file URI opens the CropperFragment
        // dialog.
        Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(new File(d.getCacheDir(), "picked.jpg")))));
        DialogFragment cropper = HostRun.dialog(d, "CropperFragment");
        cropper.getDialog().findViewById(R.id.ok_crop).performClick();
        // Confirming the crop dismisses the dialog and writes the IMEI's png into appDir.
        assertTrue(HostRun.waitFor(() -> cropper.getDialog() == null));
        assertTrue(new File(StaticValues.appDir + MAX + ".png").length() > 0);
        back();
        assertIconShown(MAX + ".png");
    }

    @Test
    public void cameraIcon() throws Exception {
        // Item 2 can start the capture intent only while a camera activity resolves.
        shadowOf(HostRun.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), hostApp("camera"));
        openDetails();
        iconMenu(2);
        Intent capture = shadowOf(d).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT); // FileProvider: external Android/data/<package>/
        // The photo is written where the EXTRA_OUTPUT URI points, using its last path segment
        // under the app's external data folder.
        photo(new File(Environment.getExternalStorageDirectory(), "Android/data/com.jalravia.icare/" + out.getLastPathSegment()));
        shadowOf(d).receiveResult(capture, Activity.RESULT_OK, null);
        // The capture result starts Cropper_Activity, which is built from that intent and
        // confirmed; its lifecycle is ended by hand once it finishes.
        ActivityController<Cropper_Activity> cc = Robolectric.buildActivity(Cropper_Activity.class, next()).setup();
        cc.get().findViewById(R.id.ok_crop2).performClick();
        assertTrue(HostRun.waitFor(() -> cc.get().isFinishing()));
        cc.pause().stop().destroy();
        assertTrue(new File(StaticValues.appDir + MAX + ".png").length() > 0);
        back();
        assertIconShown(MAX + ".png");
    }

    @Test
    public void cropperClosesWithoutPhoto() {
        new File(StaticValues.appDir + MAX + ".png").delete(); // the camera wrote no photo
        Cropper_Activity c = Robolectric.buildActivity(Cropper_Activity.class, new Intent(HostRun.app(), Cropper_Activity.class)
                .putExtra("PATH", StaticValues.appDir + MAX + ".png").putExtra("IMEI", MAX)).setup().get();
        // Without the file named by PATH, the activity finishes during setup.
        assertTrue(c.isFinishing());
    }

    @Test
    public void findModeWrittenAndReadBack() {
        openDetails();
        // Item 1 sets Urgent and toasts Done.
        findMode(1);
        assertTrue(HostRun.waitFor(() -> dText(R.id.detail_find_mode_text).equals("Urgent")));
        assertEquals("Done.", ShadowToast.getTextOfLatestToast());
        // Item 2 (power saving) first shows a tip that must be confirmed.
        findMode(2);
        ok(); // the power-saving tip
        assertTrue(HostRun.waitFor(() -> dText(R.id.detail_find_mode_text).equals("Power saving")));
    }

    @Test
    public void deleteTracker() {
        openDetails();
        delete();
        assertTrue(HostRun.waitFor(() -> d.isFinishing()));
        // The details finish with deleteDeviceResult, and back delivers that result to
        // MainActivity.
        assertEquals(MainActivity.deleteDeviceResult, shadowOf(d).getResultCode());
        assertEquals(0, HostRun.count(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(MAX, "1", true)));
        back();
        assertEquals(4, drawer().getChildCount()); // two trackers, each with its divider
        assertNull(marker("25.03888"));
        // With MAX gone, the selection moves to LUNA.
        assertEquals(LUNA, BaseApplication.getNowSelectIMEI());
    }

    @Test
    public void serverRefusalsAndMissingRenewInfo() {
        // A 500 from the renew-info route leaves the due date empty, and tapping the due-date row
        // then starts nothing.
        server.routes.put("/api/paypal/GetRenewInfo", ex -> ex.sendResponseHeaders(500, -1));
        // The gateway answers the find-mode write with ITVTIME and the delete with fail. The find
        // mode stays Normal, the screen stays open, and MAX's history row remains.
        HostRun.refuse("/Gateway.aspx", "WRITEPARA", "ERROR: ITVTIME");
        HostRun.refuse("/gcm_getway.aspx", "delete", "fail");
        openDetails();
        assertEquals("", dText(R.id.detail_due_time));
        d.findViewById(R.id.service_due_layout).performClick();
        assertNull(next());

        findMode(1);
        assertTrue(HostRun.waitFor(() -> "Setting failed.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Normal", dText(R.id.detail_find_mode_text));

        delete();
        assertTrue(HostRun.waitFor(() -> "Server error. Please try again later.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(d.isFinishing());
        assertEquals(1, HostRun.count(SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(MAX, "1", true)));
    }


    @Test
    public void lbsOffShowsAndDetailsTheLastGpsFix() {
        // With LBS hidden, the map shows CAR at its GPS fix (25.06652) instead of its LBS fix
        // (25.06816), and the details address follows that GPS fix.
        new SettingAppPreferencesCommon(main).setIsShowLBS(false);
        HostRun.loadTrackers(CAR); // CAR's last GPS fix (08:30) stored beside its LBS fix (09:15)
        assertTrue(HostRun.waitFor(() -> marker("25.06652") != null && marker("25.06816") == null));
        map.getOnMarkerClickListener().onMarkerClick(marker("25.06652"));
        assertTrue(HostRun.waitFor(() -> CAR.equals(text(view(R.id.bottom_nickName)))));
        openDetails();
        assertEquals("Near 25.06652,121.52422", dText(R.id.detail_address));
    }

    /** Taps the bottom bar; the details screen the app asks for comes up over MainActivity. */
    private void openDetails() {
        view(R.id.map_bottom_touch_layout).performClick();
        // next takes the intent MainActivity started, which is replayed to build the details
        // screen after MainActivity is paused and stopped.
        detailIntent = next();
        mc.pause().stop();
        dc = Robolectric.buildActivity(DeviceDetailMain2.class, detailIntent).setup();
        d = dc.get();
        // Waits until the find-mode text is filled and the progress dialog is hidden, so loading
        // has ended before the test acts.
        assertTrue(HostRun.waitFor(() -> dText(R.id.detail_find_mode_text).length() > 0 && !d.mProgressDialog.isShowing()));
    }

    /** Leaves the details screen as Android does (result, MainActivity back on top, details destroyed), then the loader runs. */
    private void back() {
        // A screen that already finished itself, as after a delete, is not backed out again.
        if (!d.isFinishing()) d.onBackPressed();
        dc.pause();
        // Passes the details result and result data to MainActivity against the intent that opened
        // the details.
        shadowOf(main).receiveResult(detailIntent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        mc.restart().resume();
        dc.stop().destroy();
        // Runs the loader with no new IMEIs, then waits for one marker per stored tracker, for
        // example two after a delete.
        HostRun.loadTrackers();
        int trackers = HostRun.count(SQLdataHelper.getInstance().imei_findAllDevice());
        assertTrue(HostRun.waitFor(() -> map.getMarkers().size() == trackers));
    }

    private static void ok() {
        // Confirms the latest AlertDialog, then idles the main looper so the work posted by the
        // click runs before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void iconMenu(int item) {
        d.findViewById(R.id.change_icon_layout).performClick();
        // Clicks the given item in the list dialog that the row opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void findMode(int item) {
        d.findViewById(R.id.find_mode_layout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private void delete() {
        shadowOf(d).clickMenuItem(DeviceDetailMain2.DELETE_ITEM);
        ok();
    }

    /** The icon on the selected marker, the bottom bar and the drawer. */
    private void assertIconShown(String icon) {
        // Bitmaps are matched through their Robolectric description, which carries the name of
        // their source.
        assertTrue(desc(marker("25.03888").getIcon().getBitmap()).contains(icon));
        // The bottom bar expects the orange variant of a default icon; replace leaves a file name
        // such as the IMEI's png unchanged.
        assertTrue(desc(((BitmapDrawable) ((ImageView) view(R.id.bottom_icon)).getDrawable()).getBitmap()).contains(icon.replace("white", "orange")));
        // The first drawer entry carries the icon as its left compound drawable.
        assertTrue(desc(((BitmapDrawable) ((TextView) drawer().getChildAt(0)).getCompoundDrawables()[0]).getBitmap()).contains(icon));
    }

    private static File photo(File f) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            // A 640x480 JPEG at quality 90 gives the cropper a decodable image.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o); // as a camera writes it
        }
        return f;
    }

    private static ResolveInfo hostApp(String name) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        // Only a package name and an activity name are set, which is enough for the shadow package
        // manager to resolve the intent.
        ri.activityInfo.packageName = ri.activityInfo.name = "host." + name;
        return ri;
    }

    private Marker marker(String lat) {
        // Compares String.valueOf(latitude) with the given text, so the text must match Java's
        // double formatting exactly; returns null when no marker matches.
        return map.getMarkers().stream().filter(m -> String.valueOf(m.getPosition().latitude).equals(lat)).findFirst().orElse(null);
    }

    /**
     * The bottom bar and the map controls are looked up inside the now-location fragment's view.
     */
    private View view(int id) { return main.getNowLocationFragment().getView().findViewById(id); }
    private RadioGroup drawer() { return main.findViewById(R.id.device_radio_group); }
    private String dText(int id) { return text(d.findViewById(id)); }
    /**
     * Pops the next activity started on the application, or null when none is left.
     */
    private static Intent next() { return shadowOf(HostRun.app()).getNextStartedActivity(); }
    private static String text(View v) { return ((TextView) v).getText().toString(); }
    private static int res(View v) { return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId(); }
    private static String desc(Bitmap b) { return shadowOf(b).getDescription(); }
}
