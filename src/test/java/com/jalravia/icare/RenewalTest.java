package com.jalravia.icare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.jalravia.common.ObjDeviceDetail;
import com.jalravia.common.TEncrypt;
import com.jalravia.icare.now_location.DeviceDetailMain2;
import com.jalravia.icare.payment.Paypal;
import com.jalravia.icare.payment.ShoppingList;
import com.jalravia.sqlite.CursorToObjDeviceDetailList;
import com.jalravia.sqlite.SQLdataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Job 8: service renewal from the details screen's due-date row (ShoppingList, Paypal). */
@RunWith(RobolectricTestRunner.class)
public class RenewalTest {

    private static final String MAX = "356938035643809";
    private StubServer server;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<DeviceDetailMain2> details;
    private String requestTime;

    /** A stored tracker, loaded by the app's own loader as the app starts it. */
    @Before
    public void load() {
        server = HostRun.server();
        for (String path : new String[]{"GetURLToPayPal", "paymentcancelled"}) {
            com.sun.net.httpserver.HttpHandler h = server.routes.get("/api/paypal/" + path);
            server.routes.put("/api/paypal/" + path, ex -> {
                calls.add(path + "?" + ex.getRequestURI().getRawQuery());
                h.handle(ex);
            });
        }
        HostRun.loadTrackers(MAX);
        assertNotNull(requestTime = stored());
    }

    /** The stored row's request time, as the map's selection holds it. */
    private static String stored() {
        Cursor c = SQLdataHelper.getInstance().history_findOneImeiWhatLimitData(MAX, "1", true);
        List<ObjDeviceDetail> rows = new CursorToObjDeviceDetailList(HostRun.app()).readSqlToList(c);
        c.close();
        return rows.isEmpty() ? null : rows.get(0).getRequestTime();
    }

    /** The details screen, opened by the Intent the map's bottom bar sends. */
    private void openDetails(String due) {
        Intent intent = new Intent(HostRun.app(), DeviceDetailMain2.class).putExtra("imei", MAX).putExtra("requestTime", requestTime);
        details = Robolectric.buildActivity(DeviceDetailMain2.class, intent).setup();
        assertTrue(HostRun.waitFor(() -> dueDate().equals(due) && !details.get().mProgressDialog.isShowing()));
    }

    @Test
    public void renewalCheckoutCancelled() throws Exception {
        openDetails("15-Jan-2027");
        ShoppingList list = openList();
        assertEquals("IMEI : " + MAX, ((TextView) list.findViewById(R.id.tv_imei)).getText().toString());
        assertEquals("1 Year Service : USD 29.99", row(list, 0, R.id.tv_title));
        assertEquals("12 months of tracking\nHistory and alerts", row(list, 0, R.id.tv_sub_title));
        assertEquals("2 Years Service : USD 49.99", row(list, 1, R.id.tv_title));

        Paypal paypal = choose(list, "owner@example.com", 1);
        assertEquals("GetURLToPayPal?IMEICODE=" + MAX + "&Email=" + TEncrypt.GetEncrypt("owner@example.com") + "&RenewType=2Y", calls.get(0));
        checkout(paypal, "cancel");
        assertTrue(HostRun.waitFor(paypal::isFinishing));
        assertEquals("paymentcancelled?IMEICODE=" + MAX + "&PaymentID=PAYID-STUB-1", calls.get(1));

        AlertDialog result = back();
        assertEquals(HostRun.app().getString(R.string.iap_dialog_success_cancelpay), shadowOf(result).getMessage().toString());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("15-Jan-2027", dueDate());
    }

    @Test
    public void paidRunShowsRenewedDate() throws Exception {
        openDetails("15-Jan-2027");
        // test code alone makes the run paid: a checkout page that pays, and the success page
        page("/checkoutnow", "<a id=\"pay\" href=\"https://payment.example/api/paypal/success?token=PAYID-STUB-1\">Pay</a>");
        page("/api/paypal/success", "{\"Status\":\"true\",\"EDate\":\"20280115\"}");
        Paypal paypal = choose(openList(), "owner@example.com", 0);
        checkout(paypal, "pay");
        assertTrue(HostRun.waitFor(paypal::isFinishing));
        assertEquals(1, calls.size());

        AlertDialog result = back();
        assertEquals(HostRun.app().getString(R.string.iap_toast_renewdate), shadowOf(result).getMessage().toString());
        assertEquals("15-Jan-2027", dueDate());
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostRun.waitFor(() -> dueDate().equals("15-Jan-2028")));
    }

    @Test
    public void badEmailPendingPaymentAndServerErrors() throws Exception {
        openDetails("15-Jan-2027");
        // empty or malformed email: a notice, no request
        ShoppingList list = openList();
        for (String email : new String[]{"", "owner@example"}) {
            tap(list, email, 0);
            assertEquals(HostRun.app().getString(R.string.trp_dialog_failure_emailformat), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(calls.isEmpty());
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());

        // the user leaves the checkout: the payment stays pending, the next try offers to cancel it
        choose(list, "owner@example.com", 0).onBackPressed();
        back();
        list = openList();
        tap(list, "owner@example.com", 1);
        dialog(R.string.iap_dialog_failure_unfinishpay).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(R.string.iap_dialog_failure_continue).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog(R.string.iap_dialog_success_cancellastpay);
        assertEquals("paymentcancelled?IMEICODE=" + MAX + "&PaymentID=PAYID-STUB-1", calls.get(2));
        Paypal paypal = choose(list, "owner@example.com", 1);
        assertTrue(shadowOf((WebView) paypal.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("token=PAYID-STUB-2"));

        // the user leaves while the request runs: the pending-payment offer is not shown on the closed screen
        ShoppingList left = openList();
        tap(left, "owner@example.com", 0);
        left.onBackPressed();
        assertTrue(HostRun.waitFor(() -> calls.size() == 5 && !left.mProgressDialog.isShowing()));
        assertSame(left.mProgressDialog, ShadowAlertDialog.getLatestAlertDialog());

        // the server refuses (Status "false", an error status): a notice, the list stays
        list = openList();
        for (String reply : new String[]{"{\"Status\":\"false\",\"Description\":\"RenewType not found\"}", null}) {
            answer("/api/paypal/GetURLToPayPal", reply == null ? 500 : 200, reply == null ? "" : reply);
            ShadowToast.reset();
            tap(list, "owner@example.com", 0);
            assertTrue(HostRun.waitFor(() -> HostRun.app().getString(R.string.cmwr_warning_content).equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(list.isFinishing());
        }
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());

        // renewal not offered (PaymentEnable "false"): the due date shows, the row opens nothing
        answer("/api/paypal/GetRenewInfo", 200, "{\"Status\":\"true\",\"IMEICODE\":\"" + MAX + "\",\"PaymentSeviceName\":\"PayPal\","
                + "\"PaymentEnable\":\"false\",\"Currency\":\"USD\",\"EDate\":\"20270115\",\"Description\":\"\"}");
        openDetails("15-Jan-2027");
        details.get().findViewById(R.id.service_due_layout).performClick();
        assertNull(shadowOf(HostRun.app()).getNextStartedActivity());
    }

    // ---- the user's and the host's part

    private String dueDate() {
        return ((TextView) details.get().findViewById(R.id.detail_due_time)).getText().toString();
    }

    /** Taps the due-date row; the details screen goes to the back. */
    private ShoppingList openList() {
        details.get().findViewById(R.id.service_due_layout).performClick();
        details.pause().stop();
        return HostRun.next();
    }

    /** Types the email and taps a plan. */
    private static void tap(ShoppingList list, String email, int plan) {
        ((EditText) list.findViewById(R.id.et_email)).setText(email);
        shadowOf((ListView) list.findViewById(R.id.list_item)).performItemClick(plan);
    }

    /** Types the email and taps a plan; returns the Paypal screen the app opens. */
    private static Paypal choose(ShoppingList list, String email, int plan) {
        tap(list, email, plan);
        return HostRun.waitForStart(Paypal.class);
    }

    private static AlertDialog dialog(int message) {
        AlertDialog[] d = new AlertDialog[1];
        assertTrue(HostRun.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing()
                && HostRun.app().getString(message).equals(String.valueOf(shadowOf(d[0]).getMessage()))));
        return d[0];
    }

    /** Test code's own page at that path, on every host. */
    private void page(String path, String body) {
        answer(path, 200, "<html><head></head><body>" + body + "</body></html>");
    }

    private void answer(String path, int status, String body) {
        server.routes.put(path, ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
        });
    }

    /** The app's screen is back on top; returns the dialog it shows. */
    private AlertDialog back() {
        details.restart().resume();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String row(ShoppingList list, int i, int id) {
        ListView lv = list.findViewById(R.id.list_item);
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
    }

    /** The host's WebView: fetches the page, tells the app's client it finished, runs the script it asks for. */
    private static String load(WebView web, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        ValueCallback<String> before = shadowOf(web).getLastEvaluatedJavascriptCallback();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        Matcher m = Pattern.compile("^(?:javascript:)?(\\w+)\\.(\\w+)\\(document\\.documentElement\\.innerHTML\\);?$")
                .matcher(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()));
        if (shadowOf(web).getLastEvaluatedJavascriptCallback() != before && m.matches()) {
            Object bridge = shadowOf(web).getJavascriptInterface(m.group(1));
            Method method = bridge.getClass().getMethod(m.group(2), String.class);
            assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
            method.setAccessible(true);
            String inner = html.replaceAll("(?s)^.*?<html[^>]*>|</html>.*$", "");
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(json((String) method.invoke(bridge, inner)));
        }
        return html;
    }

    /** The user taps the checkout page's link of that id; the WebView goes there unless the app's client takes it. */
    private static void checkout(Paypal paypal, String id) throws Exception {
        WebView web = paypal.findViewById(R.id.webView);
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(load(web, shadowOf(web).getLastLoadedUrl()));
        assertTrue(m.find());
        String url = m.group(1).replace("&amp;", "&");
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url)) load(web, url);
    }

    /** A string result as the WebView hands it back: JSON, with '<' escaped. */
    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003C").replace("\n", "\\n") + "\"";
    }
}
