/*
 * Tests the home-screen widget through Robolectric's ShadowAppWidgetManager acting as the
 * launcher. The @Before method wraps the stub server's static-map and gateway routes to record
 * each request's query, and the tests assert on those lists. Each test places widgets, taps their
 * views, picks a tracker in ChoiceWidgetImeiActivirt, and runs the refresh service. It then polls
 * until the widget's views show the tracker.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalravia.network_common.AppWidgetLoadDataServiceXML;
import com.jalravia.sqlite.SQLdataHelper;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** Job 14: the home-screen widget, placed and tapped as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private static final String A = "356938035643809", B = "356938035643817", C = "356938035643825";
    /**
     * Copy-on-write lists, because server threads append while the test thread streams over them.
     */
    private final List<String> maps = new CopyOnWriteArrayList<>(), queries = new CopyOnWriteArrayList<>();
    private ShadowAppWidgetManager launcher;

    /**
     * Also called again mid-test while stub.seed names an edited copy, so the HostRun.server()
     * call and the recorders are set up anew with that seed.
     */
    @Before
    public void host() {
        StubServer s = HostRun.server();
        HttpHandler map = s.routes.get("/maps/api/staticmap"), gateway = s.routes.get("/Gateway.aspx");
        s.routes.put("/maps/api/staticmap", ex -> { maps.add(ex.getRequestURI().getQuery()); map.handle(ex); });
        s.routes.put("/Gateway.aspx", ex -> { queries.add(ex.getRequestURI().getQuery()); gateway.handle(ex); });
        launcher = shadowOf(AppWidgetManager.getInstance(HostRun.app()));
    }

    @Test
    public void chooseTrackerShowsItsFixAndOneRefreshShowsTheNewFixes() throws Exception {
        HostRun.loadTrackers(A, B); // the main screen's refresh stores the trackers' fixes
        int[] ids = launcher.createWidgets(iPetAppWidgetProvider.class, R.layout.widget_layout, 2);
        // A new widget with no chosen tracker shows the empty panel.
        assertEquals(View.VISIBLE, view(ids[0], R.id.no_layout).getVisibility());
        choose(ids[0], A);
        // The choice is stored in the "DesktopWidget" preferences under the widget id as a string.
        assertEquals(A, HostRun.app().getSharedPreferences("DesktopWidget", 0).getString(String.valueOf(ids[0]), ""));
        assertShows(ids[0], A, "center=25.03888,121.56360");
        assertNotNull(((ImageView) view(ids[0], R.id.icon)).getDrawable());
        assertTrue(text(ids[0], R.id.time_tv).startsWith("2026/12/01"));
        choose(ids[1], B);
        assertShows(ids[1], B, "center=25.05281,121.51614");

        // the first tracker moves on the server; one tap on refresh shows it on its widget
        Path seed = Files.createTempFile("seed", ".txt");
        // Only tracker A's coordinates change in the copied seed; B's fix stays as it was.
        Files.writeString(seed, Files.readString(Paths.get("stubs/stubserver/seed.txt")).replace("Lat=N25.03888;Lng=E121.56360", "Lat=N25.04500;Lng=E121.57000"));
        System.setProperty("stub.seed", seed.toString());
        host();
        // Cleared at once so later tests start from the default seed.
        System.clearProperty("stub.seed");
        // Cleared so that only the refresh's map requests are counted: two, one per widget.
        maps.clear();
        view(ids[0], R.id.refrash_img_btn).performClick();
        HostRun.runService(AppWidgetLoadDataServiceXML.class);
        assertTrue(HostRun.waitFor(() -> maps.size() == 2 && queried(A) && queried(B)));
        assertShows(ids[0], A, "center=25.04500,121.57000");
        assertShows(ids[1], B, "center=25.05281,121.51614");
    }

    @Test
    public void trackerWithoutStoredFixKeepsThePanel() {
        // C exists as a device but has no fix, so choosing it keeps the empty panel and requests
        // no map.
        SQLdataHelper.getInstance().imei_addDevice(C);
        int id = launcher.createWidget(iPetAppWidgetProvider.class, R.layout.widget_layout);
        choose(id, C);
        assertEquals(View.VISIBLE, view(id, R.id.no_layout).getVisibility());
        assertTrue(maps.isEmpty());
    }

    @Test
    public void twoWidgetsShowTheirOwnTrackers() {
        HostRun.loadTrackers(A, B);
        int[] ids = launcher.createWidgets(iPetAppWidgetProvider.class, R.layout.widget_layout, 2);
        choose(ids[0], A);
        assertShows(ids[0], A, "center=25.03888,121.56360");
        assertEquals(View.VISIBLE, view(ids[1], R.id.no_layout).getVisibility());

        view(ids[0], R.id.refrash_img_btn).performClick();  // the second widget has no tracker yet
        HostRun.runService(AppWidgetLoadDataServiceXML.class);
        // The list still holds the one request from choosing A, so the refresh adds just one: only
        // the widget with a tracker asks for a map.
        assertTrue(HostRun.waitFor(() -> maps.size() == 2));
        assertShows(ids[0], A, "center=25.03888,121.56360");
        assertEquals(View.VISIBLE, view(ids[1], R.id.no_layout).getVisibility());

        choose(ids[1], B);
        // Choosing B adds two map requests, taking the count from 2 to 4.
        assertTrue(HostRun.waitFor(() -> maps.size() == 4));
        assertShows(ids[0], A, "center=25.03888,121.56360");
        assertShows(ids[1], B, "center=25.05281,121.51614");
    }

    /** Taps the widget's panel, then picks the tracker in the chooser it opens. */
    private void choose(int id, String imei) {
        view(id, R.id.no_layout).performClick();
        ChoiceWidgetImeiActivirt choice = HostRun.next();
        ListView list = choice.getListView();
        // Clicks the row whose item equals the IMEI; the list items are compared as IMEI strings.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).equals(imei)) shadowOf(list).performItemClick(i);
        assertTrue(choice.isFinishing());
    }

    /** Waits until the widget shows the tracker's nickname on the static map requested for it. */
    private void assertShows(int id, String imei, String center) {
        // Loading is over once the progress bar is hidden and the nickname field equals the IMEI.
        assertTrue(HostRun.waitFor(() -> view(id, R.id.lodding_progressBar).getVisibility() != View.VISIBLE && text(id, R.id.nick_name_tv).equals(imei)));
        assertEquals(View.VISIBLE, view(id, R.id.have_layout).getVisibility());
        assertEquals(View.GONE, view(id, R.id.no_layout).getVisibility());
        assertNotNull(((ImageView) view(id, R.id.bg_img)).getDrawable());
        // Passing the recorded queries as the message shows every requested map centre on failure.
        assertTrue(maps.toString(), maps.stream().anyMatch(q -> q.contains(center)));
    }

    private boolean queried(String imei) {
        // A refresh query must carry both MODE=QUERY and this tracker's IMEI.
        return queries.stream().anyMatch(q -> q.contains("MODE=QUERY") && q.contains("IMEI=" + imei));
    }

    private View view(int id, int viewId) {
        // Reads the widget's view as currently applied from its RemoteViews, so each call sees the
        // latest update.
        return launcher.getViewFor(id).findViewById(viewId);
    }

    private String text(int id, int viewId) {
        return ((TextView) view(id, viewId)).getText().toString();
    }
}
