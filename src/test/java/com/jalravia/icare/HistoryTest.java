/*
 * Drives the History tab end to end under Robolectric: each test stores and selects one seeded
 * tracker, opens the main screen's location-log tab, taps a calendar day and waits for the
 * playback page, then checks its map markers, info panel and satellite bar chart. The JVM default
 * zone is forced to UTC+8 before each test and put back after, because the tapped local day is
 * turned into a UTC query window. Helpers find the day cell by walking the calendar's view tree,
 * poll the panel until the geocoder has filled the address, and flatten the chart to label:height
 * text so a whole row compares as one string. Two tests swap the stub server's history route for a
 * single hand-built node.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jalravia.common.SettingAppPreferencesCommon;
import com.jalravia.icare.log_location.GpsHistoryPage;
import com.jalravia.icare.log_location.LogLocationRight2;
import com.jalravia.sqlite.SQLdataHelper;
import com.jalravia.widget.SatelliteBarChart;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer;

/** Job 9: the History tab's calendar (LogLocationRight2) and the playback page (GpsHistoryPage). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostRun.Geocoder.class)
public class HistoryTest {
    private static final String IMEI = "356938035643809"; // seed: 12 points 2026-12-01 01:00..09:15 UTC, LBS at 03:15, 04:45
    /**
     * Time, index, address and GSM texts of the last point, '|'-joined in the order assertPanel
     * reads them; 17:15 is the 09:15 UTC seed point plus 8 hours.
     */
    private static final String LAST = "01-Dec-2026 17:15:00|12/12|Near 25.03888,121.5636|Excellent|";
    /**
     * Saved so tearDown can restore the process-wide default zone, which would otherwise carry
     * UTC+8 into later test classes.
     */
    private TimeZone hostZone;
    private LogLocationRight2 tab;

    @Before
    public void openHistoryTab() {
        hostZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei")); // the host's zone, UTC+8
        // Starts the stub server and resets it, so every test begins from the seed.
        HostRun.server();
        // The tracker is stored and made the current selection before MainActivity is built.
        SQLdataHelper.getInstance().imei_addDevice(IMEI);
        BaseApplication.setNowSelectIMEI(IMEI);
        MainActivity main = HostRun.start(new Intent(HostRun.app(), MainActivity.class));
        main.findViewById(R.id.log_location_RadioButton).performClick();
        // The fragment and its view appear only after the looper runs the click; tapDay needs the
        // view to find the calendar.
        assertTrue(HostRun.waitFor(() -> main.getLogLocationRightFragment() != null && main.getLogLocationRightFragment().getView() != null));
        tab = main.getLogLocationRightFragment();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(hostZone);
    }

    @Test
    public void tappedDayOpensPlaybackOfThatLocalDay() {
        GpsHistoryPage page = openDay(1);
        // The page gets its window as yyyyMMddHHmmss extras: local 00:00:00 to 23:59:59 at UTC+8
        // becomes 16:00:00 UTC the day before through 15:59:59 UTC.
        Intent in = page.getIntent(); // the local day in UTC
        assertEquals("20261130160000-20261201155959", in.getStringExtra("STIME") + "-" + in.getStringExtra("ETIME"));
        GoogleMap map = HostRun.map(page.getSupportFragmentManager());
        List<Marker> m = map.getMarkers();
        // All 12 seed points, LBS ones included, since the LBS setting is left as is; the third
        // test turns it off and gets 10.
        assertEquals(12, m.size());
        assertEquals(new LatLng(25.03383, 121.56702), m.get(0).getPosition());
        // Snippets are local time: the first point's 01:00 UTC plus 8 hours.
        assertEquals("2026/12/01 09:00:00", m.get(0).getSnippet());
        // start, end, LBS and normal pins, tip on the point; no route in Normal mode
        assertSame(m.get(3).getIcon(), m.get(5).getIcon());
        assertSame(m.get(1).getIcon(), m.get(10).getIcon());
        assertNotSame(m.get(1).getIcon(), m.get(3).getIcon());
        assertNotSame(m.get(0).getIcon(), m.get(1).getIcon());
        // Anchor y of 1 puts the bottom of each pin on its point.
        for (Marker k : m) assertEquals(1f, k.getAnchor()[1], 0);
        assertTrue(map.getPolylines().isEmpty());
        // the camera fits all points; the last point is selected
        assertEquals(new LatLng((25.03383 + 25.03888) / 2, (121.56048 + 121.56702) / 2), map.getCameraPosition().target);
        assertPanel(page, LAST + "1.66 km|6 km/h|4.01 V|Excellent|");
        // Eight bars carry satellites; the other four slots are empty, with no label and zero
        // height.
        assertEquals("5:38 12:33 18:27 25:35 29:31 67:30 68:24 77:29 :0 :0 :0 :0", bars(page));
        IBarDataSet set = ((SatelliteBarChart) page.findViewById(R.id.satellite_chart)).getData().getDataSets().get(0);
        assertEquals(page.getColor(R.color.sap_green), set.getColor(0));
        assertEquals(page.getColor(R.color.dark_lavender), set.getColor(5));
    }

    @Test
    public void playbackNavigation() {
        GpsHistoryPage page = openDay(1);
        GoogleMap map = HostRun.map(page.getSupportFragmentManager());
        List<Marker> m = map.getMarkers();
        // Icons captured before navigating, so later checks can tell the normal, LBS and start
        // icons from the selected one.
        Object start = m.get(0).getIcon(), pin = m.get(1).getIcon(), lbsPin = m.get(3).getIcon();
        click(page, R.id.btn_next_node); // 12 wraps to 1
        // The selected marker is centred, drawn on top and fills the panel; 01:00 UTC shows as
        // 09:00 local.
        assertSelected(page, m.get(0), "01-Dec-2026 09:00:00|1/12|Near 25.03383,121.56702|Excellent|0 km|0 km/h|4.07 V|Excellent|");
        // Selecting the start point replaces its start icon.
        assertNotSame(start, m.get(0).getIcon());
        click(page, R.id.btn_previous_node); // 1 wraps to 12, the start pin comes back
        assertSelected(page, m.get(11), LAST + "1.66 km|6 km/h|4.01 V|Excellent|");
        assertSame(start, m.get(0).getIcon());
        // From point 12, eight more steps back reach point 4, the 03:15 LBS point, shown as 11:15
        // local.
        for (int i = 0; i < 8; i++) click(page, R.id.btn_previous_node);
        assertSelected(page, m.get(3), "01-Dec-2026 11:15:00|4/12|Near 25.03708,121.56305|Excellent|0.57 km|0 km/h|4.05 V|Searching|");
        assertEquals(String.join(" ", Collections.nCopies(12, ":0")), bars(page)); // no satellites on LBS
        assertNotSame(lbsPin, m.get(3).getIcon()); // the selected pin is the large one
        assertSame(pin, m.get(4).getIcon());
        // Moving to point 3 hands the LBS point its small pin again.
        click(page, R.id.btn_previous_node);
        assertSame(lbsPin, m.get(3).getIcon());

        click(page, R.id.btn_navigation);
        Intent nav = shadowOf(page).getNextStartedActivity();
        // The navigation Intent opens Google Maps with the selected point 3's coordinates as
        // destination.
        assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?daddr=25.03659%20121.56483&hl=en", nav.getAction() + " " + nav.getDataString());

        click(page, R.id.btn_street_view); // no panorama on the host: the error text shows
        assertEquals("11", shown(page, R.id.street_view_container, R.id.street_view_error_msg));
        // A second click hides the street-view container again.
        click(page, R.id.btn_street_view);
        assertEquals("0", shown(page, R.id.street_view_container));
        click(page, R.id.btn_detail);
        // The detail button hides both info containers; a second click shows them.
        assertEquals("00", shown(page, R.id.node_info_container, R.id.satellite_info_container));
        click(page, R.id.btn_detail);
        assertEquals("11", shown(page, R.id.node_info_container, R.id.satellite_info_container));

        Toolbar bar = page.findViewById(R.id.app_toolbar);
        // The heatmap switch shows a tile overlay and hides every marker and both panels; the
        // second switch undoes all of it.
        bar.getMenu().performIdentifierAction(R.id.heatmap_switch, 0);
        assertTrue(map.getTileOverlays().get(0).isVisible());
        for (Marker k : m) assertTrue(!k.isVisible());
        assertEquals("00", shown(page, R.id.map_topPanel, R.id.map_bottomPanel));
        bar.getMenu().performIdentifierAction(R.id.heatmap_switch, 0);
        assertTrue(!map.getTileOverlays().get(0).isVisible() && m.get(0).isVisible());
        assertEquals("11", shown(page, R.id.map_topPanel, R.id.map_bottomPanel));

        // Clicks every ImageButton among the toolbar's children, its navigation button among them,
        // after which the page is finishing.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void dayWithoutPointsToastsAndLbsPointsFollowTheSetting() {
        // Day 2 has no seed points, so a toast shows and no playback page is started.
        tapDay(2);
        assertTrue(HostRun.waitFor(() -> "No history for this day.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());

        // Set before the day is tapped, so the playback page loads with LBS points left out.
        new SettingAppPreferencesCommon(HostRun.app()).setIsShowLBS(false);
        GpsHistoryPage page = openDay(1);
        List<Marker> m = HostRun.map(page.getSupportFragmentManager()).getMarkers();
        // 12 points less the two LBS ones.
        assertEquals(10, m.size());
        assertEquals(new LatLng(25.03685, 121.56148), m.get(3).getPosition()); // 03:15 LBS left out
        // Index 4 is now the 05:30 point, an ordinary pin.
        assertSame(m.get(1).getIcon(), m.get(4).getIcon());
        // Index and total both drop to 10 and the distance to 1.63 km, since the LBS points no
        // longer count.
        assertPanel(page, LAST.replace("12/12", "10/10") + "1.63 km|6 km/h|4.01 V|Excellent|");
    }

    @Test
    public void advancedModeNumbersPinsAndDrawsTheRouteImperialUnits() {
        SettingAppPreferencesCommon s = new SettingAppPreferencesCommon(HostRun.app());
        s.setIsShowNumberMarker(true);
        s.setisShowPolyline(true);
        s.setIsUnitMetric(false);
        GpsHistoryPage page = openDay(1);
        GoogleMap map = HostRun.map(page.getSupportFragmentManager());
        List<Marker> m = map.getMarkers();
        // Numbered icons differ per point and are centred on it rather than standing on it.
        assertNotSame(m.get(1).getIcon(), m.get(2).getIcon()); // "2", "3", centred
        assertEquals(0.5f, m.get(2).getAnchor()[1], 0);
        assertSame(m.get(3).getIcon(), m.get(5).getIcon()); // LBS keep their pin
        assertEquals(1f, m.get(3).getAnchor()[1], 0);
        // One route through all 12 points, LBS ones included, ending at the last marker.
        assertEquals(1, map.getPolylines().size());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertTrue(route.size() == 12 && route.get(11).equals(m.get(11).getPosition()));
        // Imperial units: 1.66 km / 1.609 gives 1.03 miles, 6 km/h gives 3.73 mph.
        assertPanel(page, LAST + "1.03 miles|3.73 mph|4.01 V|Excellent|");
        Object eleven = m.get(10).getIcon();
        click(page, R.id.btn_previous_node); // a selected number keeps its icon
        assertSame(eleven, m.get(10).getIcon());

        ((Toolbar) page.findViewById(R.id.app_toolbar)).getMenu().performIdentifierAction(R.id.heatmap_switch, 0);
        // The heatmap hides the route as well as the markers.
        assertTrue(!map.getPolylines().get(0).isVisible());
    }

    @Test
    public void aNodeWithMoreThanTwelveSatellitesShowsTheFirstTwelve() {
        // 8 GPS plus 5 GLONASS is 13 satellites; numbers pair with signals by position, GPS come
        // first, and only 12 bars fit, so 69 is dropped.
        historyOf("N25.03383", "E121.56702", "1|2|3|4|5|6|7|8", "31|32|33|34|35|36|37|38", "65|66|67|68|69", "21|22|23|24|25");
        GpsHistoryPage page = openDay(1);
        assertEquals("1:31 2:32 3:33 4:34 5:35 6:36 7:37 8:38 65:21 66:22 67:23 68:24", bars(page));
    }

    @Test
    public void nodesWithoutUsableCoordinatesStillCloseTheProgressDialog() {
        // Empty coordinates give a node that cannot be placed; the page must still load.
        historyOf("", "", "0", "0", "0", "0");
        tapDay(1);
        GpsHistoryPage page = HostRun.waitForStart(GpsHistoryPage.class);
        // The dialog must both exist and be dismissed, not merely never shown.
        assertTrue(HostRun.waitFor(() -> progress(page) != null && !progress(page).isShowing()));
    }

    /** The playback page's progress dialog, once it has one. */
    private static android.app.Dialog progress(GpsHistoryPage page) {
        try {
            java.lang.reflect.Field f = GpsHistoryPage.class.getDeclaredField("dialog");
            f.setAccessible(true);
            return (android.app.Dialog) f.get(page);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server answers every history request with one node of these coordinates and satellites. */
    private static void historyOf(String lat, String lng, String gpsNo, String gpsSignal, String glonassNo, String glonassSignal) {
        // One page of one GPS node at 01:00 UTC, which falls in local day 1.
        String reply = "{\"CurrentPage\":1,\"CurrentPageNodes\":1,\"TotalPages\":1,\"MaxPageNodes\":100,\"TLGInfoList\":[{\"Type\":\"GPS\","
                + "\"UTCTime\":\"20261201010000\",\"Lat\":\"" + lat + "\",\"Lng\":\"" + lng + "\",\"Speed\":\"0\",\"Direction\":\"0\",\"Distance\":\"0\","
                + "\"Voltage\":\"4.07\",\"CSQ\":\"20\",\"GPSNo\":\"" + gpsNo + "\",\"GPSSignal\":\"" + gpsSignal + "\",\"GlonassSNo\":\"" + glonassNo
                + "\",\"GlonassSignal\":\"" + glonassSignal + "\"}]}";
        // Replaces the history route for the rest of the test; the length header matches the body
        // because the reply is ASCII.
        StubServer.start().routes.put("/GetTrackerUTCHistoryInfo.aspx", ex -> {
            ex.sendResponseHeaders(200, reply.length());
            ex.getResponseBody().write(reply.getBytes());
            ex.close();
        });
    }

    private GpsHistoryPage openDay(int day) {
        tapDay(day);
        GpsHistoryPage page = HostRun.waitForStart(GpsHistoryPage.class);
        // A non-empty index text means the history has loaded and a point is selected.
        assertTrue(HostRun.waitFor(() -> ((TextView) page.findViewById(R.id.info_number)).getText().length() > 0));
        return page;
    }

    /** Pages the calendar to December 2026, as a swipe would, and taps the day's cell. */
    private void tapDay(int day) {
        MaterialCalendarView calendar = tab.getView().findViewById(R.id.calendarView);
        // 11 picks the month in the doc comment, so months count from zero here.
        CalendarDay date = CalendarDay.from(2026, 11, day);
        calendar.setCurrentDate(date);
        View[] cell = new View[1];
        // Cells appear only after the pager lays out the new month; the array hands the found view
        // out of the lambda.
        assertTrue(HostRun.waitFor(() -> (cell[0] = find(calendar, date)) != null));
        cell[0].performClick();
    }

    /**
     * Depth-first search for the first shown DayView whose date equals the given one; DayView is
     * matched by simple name and read through getDate by reflection.
     */
    private static View find(View v, CalendarDay date) {
        if (v.getClass().getSimpleName().equals("DayView") && v.isShown()) {
            try {
                java.lang.reflect.Method m = v.getClass().getMethod("getDate");
                m.setAccessible(true);
                if (date.equals(m.invoke(v))) return v;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Recurses only into ViewGroups; leaves end the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), date);
            if (f != null) return f;
        }
        return null;
    }

    private static void click(GpsHistoryPage page, int id) { page.findViewById(id).performClick(); }

    /** 1 per visible view, 0 per hidden one. */
    private static String shown(GpsHistoryPage page, int... ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) sb.append(page.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        return sb.toString();
    }

    private static void assertSelected(GpsHistoryPage page, Marker marker, String panel) {
        // Selection means the camera is centred on the marker and its z-index is Float.MAX_VALUE,
        // so it is drawn above the others.
        assertEquals(marker.getPosition(), HostRun.map(page.getSupportFragmentManager()).getCameraPosition().target);
        assertEquals(Float.MAX_VALUE, marker.getZIndex(), 0);
        assertPanel(page, panel);
    }

    /** The info panel's texts; the address comes from the geocoder a moment later. */
    private static void assertPanel(GpsHistoryPage page, String expected) {
        StringBuilder sb = new StringBuilder();
        // The waitFor result is ignored on purpose: after a timeout the assertEquals below reports
        // the last texts read, giving a readable difference.
        HostRun.waitFor(() -> {
            // Cleared on each poll so only the latest read is compared.
            sb.setLength(0);
            for (int id : new int[]{R.id.info_time, R.id.info_number, R.id.info_address, R.id.tv_gsm_signal,
                    R.id.tv_distance, R.id.tv_speed, R.id.tv_voltage, R.id.tv_satellite_signal}) {
                sb.append(((TextView) page.findViewById(id)).getText().toString().trim()).append('|');
            }
            return sb.toString().equals(expected);
        });
        assertEquals(expected, sb.toString());
    }

    /** The chart's bars as label:height. */
    private static String bars(GpsHistoryPage page) {
        SatelliteBarChart chart = page.findViewById(R.id.satellite_chart);
        IBarDataSet set = chart.getData().getDataSets().get(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Labels come from the x-axis formatter, so empty slots print as ":0"; heights are cut
            // to whole numbers.
            sb.append(i == 0 ? "" : " ").append(chart.getXAxis().getValueFormatter().getFormattedValue(i, chart.getXAxis()))
                    .append(':').append((int) set.getEntryForIndex(i).getY());
        }
        return sb.toString();
    }
}
