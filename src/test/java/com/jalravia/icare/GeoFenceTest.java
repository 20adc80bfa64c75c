/*
 * Robolectric tests of the geofence screen, opened from MainActivity's drawer button against the
 * StubServer gateway. Each test starts through start(), which prepares the server, permissions and
 * trackers, launches MainActivity, selects a tracker and waits for its fence to be read. Actions
 * go through toolbar menu items, map listeners, the seek bar and the enable checkbox. Each change
 * is then waited on by its toast and the hidden progress bar. stored() then reads the gateway's
 * GETGEOFENCE answer directly, so each check compares what the server now holds, not just what the
 * screen shows.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalravia.icare.geo_fence.GeoFenceRight;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.sqlite.SQLdataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Job 10: the geofence screen (GeoFenceRight), from the main screen's Geofence button. */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceTest {
    /**
     * Tracker IMEIs used below: MAX opens with a stored 300 m fence, LUNA with none, and BIKE is
     * added locally in one test only.
     */
    private static final String MAX = "356938035643809", LUNA = "356938035643817", BIKE = "356938035643833";
    /**
     * Item ids of the toolbar's edit and delete actions, looked up in the toolbar menu.
     */
    private static final int EDIT = Menu.FIRST, DELETE = Menu.FIRST + 1;
    /**
     * Set by start() and used by every helper below.
     */
    private MainActivity main;

    @Test
    public void addReadBackEditDelete() {
        // A last known GPS fix, so that "from my location" has a position; the same coordinates
        // are asserted after that button is pressed.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.04781);
        here.setLongitude(121.517);
        shadowOf((LocationManager) HostRun.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        start(LUNA);
        // With no fence stored there is one marker and no circle.
        assertEquals(1, map().getMarkers().size());
        assertEquals(0, map().getCircles().size());
        assertTrue(menu().findItem(EDIT).isVisible());

        // Edit switches to picking mode, which shows the from-my-location button and the delete
        // action.
        menu().performIdentifierAction(EDIT, 0);
        assertTrue(shown(R.id.add_geo_from_my_location_btn) && menu().findItem(DELETE).isVisible());
        map().getOnMapLongClickListener().onMapLongClick(new LatLng(25.06, 121.53));
        // A long press places the centre with a starting radius of 100 m.
        assertEquals(100, circle().getRadius(), 0);
        ((SeekBar) view(R.id.rangeSeekBar)).setProgress(2500);
        // The seek bar progress becomes the radius in metres one to one within its range.
        assertEquals(2500, circle().getRadius(), 0);
        send(R.id.ok_btn, R.string.cmwr_warning_toast_success);
        // A new fence is stored as an OUT fence with Enable 1.
        assertTrue(stored(LUNA).contains("<data.Lat>25.06</data.Lat><data.Lng>121.53</data.Lng><data.R>2500</data.R><data.inout>OUT</data.inout><data.Enable>1</data.Enable>"));

        // Up (back) from the stored fence goes to the Now tab; the Geofence button reads it back.
        for (int i = 0; i < bar().getChildCount(); i++) if (bar().getChildAt(i) instanceof ImageButton) bar().getChildAt(i).performClick();
        // Pressing the toolbar's up button leaves the geofence screen, so this waits until the Now
        // fragment exists before reopening.
        until(() -> main.getNowLocationFragment() != null);
        open();
        assertEquals(new LatLng(25.06, 121.53), circle().getCenter());
        // The radius is shown as a float with one decimal place and " m".
        assertEquals("2500.0 m", text(R.id.radius_tv));
        // The OUT mode read back is shown as the leave mode text.
        assertEquals(main.getString(R.string.gofp_top_info_mode_leave), text(R.id.mode_tv));
        assertTrue(((CheckBox) view(R.id.enble_geo_chk)).isChecked());

        // Edit: centre from my location.
        menu().performIdentifierAction(EDIT, 0);
        // Editing changes the action bar title to the setting title.
        assertEquals(main.getString(R.string.gsp_top_title), main.getSupportActionBar().getTitle());
        view(R.id.add_geo_from_my_location_btn).performClick();
        send(R.id.ok_btn, R.string.cmwr_warning_toast_success);
        // The centre is the last known location set at the start of this test.
        assertEquals(new LatLng(25.04781, 121.517), circle().getCenter());
        // Picking a centre this way resets the radius to 100.
        assertTrue(stored(LUNA).contains("<data.R>100</data.R>"));

        // Delete from the menu: confirm, the fence goes, picking starts again.
        menu().performIdentifierAction(EDIT, 0);
        // Delete opens a confirmation dialog; confirm() taps its positive button.
        menu().performIdentifierAction(DELETE, 0);
        confirm(R.string.cmwr_warning_toast_success);
        assertEquals(0, map().getCircles().size());
        assertEquals(1, map().getMarkers().size());
        // After delete the screen stays in picking mode, so the delete action is still shown.
        assertTrue(menu().findItem(DELETE).isVisible());
        // A deleted fence is stored as zero latitude, longitude and radius.
        assertTrue(stored(LUNA).contains("<data.Lat>0.0</data.Lat><data.Lng>0.0</data.Lng><data.R>0</data.R>"));
    }

    @Test
    public void storedFenceShownToggledRestoredAndDeletedFromItsInfoWindow() {
        start(MAX);
        // The centre marker and circle show the fence stored for MAX.
        assertEquals(new LatLng(25.03383, 121.56452), centre().getPosition());
        assertEquals(300, circle().getRadius(), 0);
        assertEquals("300.0 m", text(R.id.radius_tv));
        CheckBox enable = (CheckBox) view(R.id.enble_geo_chk);
        assertTrue(enable.isChecked());

        // Unticking sends the fence again with only Enable changed to 0, keeping radius and mode.
        send(R.id.enble_geo_chk, R.string.cmwr_warning_toast_success);
        assertFalse(enable.isChecked());
        assertTrue(stored(MAX).contains("<data.R>300</data.R><data.inout>OUT</data.inout><data.Enable>0</data.Enable>"));
        send(R.id.enble_geo_chk, R.string.cmwr_warning_toast_success);
        assertTrue(enable.isChecked());
        assertTrue(stored(MAX).contains("<data.Enable>1</data.Enable>"));

        // Back while editing drops the new centre and shows the stored fence again.
        menu().performIdentifierAction(EDIT, 0);
        // The moved centre is shown at once, before anything is sent.
        map().getOnMapLongClickListener().onMapLongClick(new LatLng(25.1, 121.6));
        assertEquals(new LatLng(25.1, 121.6), circle().getCenter());
        back();
        // Back reloads the fence from the server asynchronously, so the test waits for the stored
        // centre and the edit action to return.
        until(() -> map().getCircles().size() == 1 && circle().getCenter().equals(new LatLng(25.03383, 121.56452)) && menu().findItem(EDIT).isVisible());
        assertEquals(300, circle().getRadius(), 0);

        // Tapping the centre marker's info window offers the same delete confirmation as the menu.
        map().getOnInfoWindowClickListener().onInfoWindowClick(centre());
        confirm(R.string.cmwr_warning_toast_success);
        assertEquals(0, map().getCircles().size());
        assertTrue(stored(MAX).contains("<data.Lat>0.0</data.Lat>"));
    }

    @Test
    public void serverRefusalKeepsTheStoredFence() {
        start(MAX);
        // After this call every change below ends in the set-failure toast, and the stored answer
        // must stay equal to before.
        HostRun.refuse("/Gateway.aspx", "SETGEOFENCE", "ERROR");
        String before = stored(MAX);
        CheckBox enable = (CheckBox) view(R.id.enble_geo_chk);

        // Add: the new centre is refused, the screen reads the stored fence back.
        menu().performIdentifierAction(EDIT, 0);
        map().getOnMapLongClickListener().onMapLongClick(new LatLng(25.1, 121.6));
        send(R.id.ok_btn, R.string.cmwr_warning_toast_setfailure);
        // After a refused set, the screen reloads the stored fence and leaves editing.
        until(() -> circle().getCenter().equals(new LatLng(25.03383, 121.56452)) && menu().findItem(EDIT).isVisible());
        // Disable: refused, the box shows the server's state again.
        send(R.id.enble_geo_chk, R.string.cmwr_warning_toast_setfailure);
        // The checkbox returns to the server's enabled state.
        until(enable::isChecked);
        // Delete: refused, the fence stays in the editing state.
        menu().performIdentifierAction(EDIT, 0);
        menu().performIdentifierAction(DELETE, 0);
        confirm(R.string.cmwr_warning_toast_setfailure);
        // A refused delete keeps the circle and stays in picking mode.
        assertEquals(1, map().getCircles().size());
        assertTrue(menu().findItem(DELETE).isVisible());
        // None of the three refused requests changed what the gateway holds.
        assertEquals(before, stored(MAX));
    }

    @Test
    public void unreadableFenceIsNotSentBack() {
        start(MAX);
        String before = stored(MAX);
        // Saves the handler registered for /Gateway.aspx in the routes map so it can be put back
        // after this test.
        com.sun.net.httpserver.HttpHandler gateway = StubServer.start().routes.get("/Gateway.aspx");
        // From here, GETGEOFENCE answers "Server busy", which the screen cannot read as a fence.
        HostRun.refuse("/Gateway.aspx", "GETGEOFENCE", "Server busy");
        // Disabling reads the stored fence first; unreadable, so nothing is sent and the box stays on.
        send(R.id.enble_geo_chk, R.string.cmwr_warning_toast_setfailure);
        assertTrue(((CheckBox) view(R.id.enble_geo_chk)).isChecked());
        // Puts the saved handler back, so the stored() read below gets a normal answer.
        StubServer.start().routes.put("/Gateway.aspx", gateway);
        assertEquals(before, stored(MAX));
    }

    @Test
    public void noFenceStored() {
        start(LUNA);
        // Long press is not handled until picking starts.
        assertTrue(map().getOnMapLongClickListener() == null);
        // Enabling without a fence asks for a centre instead of sending.
        ShadowToast.reset();
        view(R.id.enble_geo_chk).performClick();
        // With no fence to enable, the screen asks for a long touch and enters picking mode
        // instead of sending.
        assertEquals(main.getString(R.string.gsp_toast_longtouch), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.add_geo_from_device_btn) && menu().findItem(DELETE).isVisible());
        view(R.id.add_geo_from_device_btn).performClick();
        // From-device centres on the tracker's position, here 25.05281, 121.51614.
        assertEquals(new LatLng(25.05281, 121.51614), circle().getCenter());
        SeekBar seek = (SeekBar) view(R.id.rangeSeekBar);
        seek.setProgress(40);
        // Progress below the range is raised to the 100 m minimum.
        assertEquals(100, circle().getRadius(), 0);
        seek.setProgress(20000);
        // Progress above the range is capped at 10000 m.
        assertEquals(10000, circle().getRadius(), 0);
        // Back while picking reads the server again: still no fence.
        back();
        until(() -> menu().findItem(EDIT).isVisible());
        assertEquals(0, map().getCircles().size());
        assertFalse(((CheckBox) view(R.id.enble_geo_chk)).isChecked());
        // The no-fence answer carries Lat as "0", unlike the "0.0" a deleted fence gives.
        assertTrue(stored(LUNA).contains("<data.Lat>0</data.Lat>"));
    }

    @Test
    public void trackerWithoutAStoredFixGivesNoCentreFromTheDevice() {
        // Adds BIKE to the local database so the drawer lists it as a choice.
        SQLdataHelper.getInstance().imei_addDevice(BIKE);
        start(LUNA);
        // Deleting BIKE's history leaves no stored fix to centre on.
        SQLdataHelper.getInstance().history_deleteOneImeiAllData(BIKE); // its fix is not stored yet
        select(BIKE);
        // Waits until BIKE is the selected tracker and its fence read has finished.
        until(() -> BIKE.equals(BaseApplication.getNowSelectIMEI()) && view(R.id.geo_progressBar).getVisibility() == View.INVISIBLE);
        menu().performIdentifierAction(EDIT, 0);
        view(R.id.add_geo_from_device_btn).performClick();
        // Without a fix, from-device draws no circle.
        assertEquals(0, map().getCircles().size());
        // Removes BIKE again so later tests start with the original tracker list.
        SQLdataHelper.getInstance().imei_deleteOneImei(BIKE);
    }

    private void start(String imei) {
        HostRun.server();
        // Granting permissions beforehand keeps MainActivity from asking for them during the test.
        shadowOf(HostRun.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HostRun.loadTrackers(imei);
        main = HostRun.start(new Intent(HostRun.app(), MainActivity.class));
        select(imei);
        open();
    }

    /** Picks the tracker in the drawer. */
    private void select(String imei) {
        // Drawer rows are RadioButtons labelled with the IMEI; the matching one is clicked.
        ViewGroup devices = main.findViewById(R.id.device_radio_group);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View d = devices.getChildAt(i);
            if (d instanceof RadioButton && ((RadioButton) d).getText().toString().equals(imei)) d.performClick();
        }
    }

    /** Presses the drawer's Geofence button and waits until the stored fence is read. */
    private void open() {
        main.findViewById(R.id.geo_fance_RadioButton).performClick();
        // The fragment, its map and the end of the first read must all be ready before any view or
        // menu item is used.
        until(() -> geo() != null && map() != null && view(R.id.geo_progressBar).getVisibility() == View.INVISIBLE);
    }

    private GeoFenceRight geo() { return main.getGeoFenceRightFragment(); }

    private GoogleMap map() { return HostRun.map(geo().getChildFragmentManager()); }

    private Marker centre() {
        // Finds the centre marker by its title; returns null when no fence is drawn.
        for (Marker m : map().getMarkers()) if (main.getString(R.string.geo_fence_center).equals(m.getTitle())) return m;
        return null;
    }

    /**
     * Assumes at least one circle; callers check the count first or use it only where a fence is
     * drawn.
     */
    private Circle circle() { return map().getCircles().get(0); }

    private Toolbar bar() { return main.findViewById(R.id.app_toolbar); }

    /**
     * The geofence actions live in the activity toolbar's menu, not in the fragment's view.
     */
    private Menu menu() { return bar().getMenu(); }

    private View view(int id) { return geo().getView().findViewById(id); }

    private boolean shown(int id) { return view(id).getVisibility() == View.VISIBLE; }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    /**
     * Only a key-down event is dispatched, and the back handling below reacts to that.
     */
    private void back() { main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

    /** Clicks a view and waits for the toast the server's answer gives and the read after it. */
    private void send(int id, int toast) {
        // Clearing earlier toasts keeps an old message from ending the wait too early.
        ShadowToast.reset();
        view(id).performClick();
        done(toast);
    }

    private void confirm(int toast) {
        ShadowToast.reset();
        // The dialog appears after the click is handled, so this waits for it to exist and be
        // showing.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        done(toast);
    }

    private void done(int toast) {
        // The toast alone is not enough, because the screen reads the fence again afterwards; the
        // hidden progress bar marks that read as finished.
        until(() -> ShadowToast.showedToast(main.getString(toast)) && view(R.id.geo_progressBar).getVisibility() == View.INVISIBLE);
    }

    private String stored(String imei) {
        // Reads the raw gateway answer for the IMEI; the tests check it with substring matches.
        return new ReadHtmlString().getHtmlString("https://api.service.example/Gateway.aspx?MODE=GETGEOFENCE&CID=test&IMEI=" + imei);
    }

    /**
     * Fails the test when HostRun.waitFor returns false for the condition.
     */
    private static void until(BooleanSupplier condition) { assertTrue(HostRun.waitFor(condition)); }
}
