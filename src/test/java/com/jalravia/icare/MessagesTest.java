/*
 * Drives the message-log screen (NotificationMessage) and its edit screen (EditMessage) under
 * Robolectric against the StubServer, checking the rows shown, deleting one or all rows, and the
 * toasts for server error texts. Each test starts the server through HostRun, reaches
 * NotificationMessage from MainActivity's menu, waits for its list to fill, then opens EditMessage
 * from that screen's menu. answer wraps the server's SOAP handler so one method returns a chosen
 * result. delete presses Delete and confirms. row scrolls a RecyclerView to a position and reads
 * one TextView from it.
 */
package com.jalravia.icare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalravia.common.DevicePreferencesCommon;
import com.sun.net.httpserver.HttpHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.TimeZone;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Job 11: the message log (NotificationMessage) and deleting messages (EditMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void messageLogListsAndDeletes() {
        HostRun.server();
        // The default zone is set before any screen opens, and the date text expected in the first
        // row is formatted in it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Taipei"));
        // the host's token is one the server knows under another CID: the splash moves its logs here
        HostRun.firebaseToken("seed-fcm-token-0001");
        MainActivity main = HostRun.toMain().get();
        NotificationMessage ms = HostRun.start(HostRun.menu(main, R.id.push_message, NotificationMessage.class));
        // The nickname is stored before any row is read, and the first row's expected text shows
        // it in place of that IMEI.
        new DevicePreferencesCommon(HostRun.app()).setNickName("356938035643809", "Max");
        RecyclerView list = ms.findViewById(R.id.ms_list_container);
        // Polls until the server's log for this client has reached the adapter, six entries in
        // all.
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 6));
        assertEquals("01-Dec-2026 17:30:00", row(list, 0, R.id.ms_date_time));
        // An IMEI with a stored nickname shows the nickname above the message type; the second row
        // has no nickname, so it shows the raw IMEI.
        assertEquals("Max\nSOS alarm", row(list, 0, R.id.ms_imei_type));
        assertEquals("356938035643825\nTracker powered off", row(list, 1, R.id.ms_imei_type));

        EditMessage edit = HostRun.start(HostRun.menu(ms, R.id.edit_ms_list, EditMessage.class));
        RecyclerView rows = edit.findViewById(R.id.ms_list_container);
        // Ticks the second row only, so exactly one entry is sent for deletion.
        rows.getChildAt(1).findViewById(R.id.ms_checkbox).performClick();
        delete(edit);
        assertEquals(5, rows.getAdapter().getItemCount());
        // The edit list shrinks at once, while the server side is polled until its push log no
        // longer holds 1005.
        assertTrue(HostRun.waitFor(() -> !HostRun.pushLog().contains("1005")));
        // the push service's broadcast reloads the list shown
        LocalBroadcastManager.getInstance(ms).sendBroadcast(new Intent("RefreshNotificationList"));
        // NotificationMessage keeps its old rows until the broadcast, then reloads to five, whose
        // last row is checked below.
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 5));
        assertEquals("Tracker powered on", row(list, 4, R.id.ms_imei_type).split("\n")[1]);

        // Select-all ticks every row, so one delete clears both the edit list and the server's
        // log, which then reads as an empty PushLogList.
        edit.findViewById(R.id.btn_select_all).performClick();
        delete(edit);
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(HostRun.waitFor(() -> HostRun.pushLog().equals("{\"PushLogList\":[]}")));
        LocalBroadcastManager.getInstance(ms).sendBroadcast(new Intent("RefreshNotificationList"));
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void deleteErrorTextsAndEmptyLog() {
        StubServer s = HostRun.server();
        HostRun.firebaseToken("seed-fcm-token-0001");
        MainActivity main = HostRun.toMain().get();
        NotificationMessage ms = HostRun.start(HostRun.menu(main, R.id.push_message, NotificationMessage.class));
        RecyclerView list = ms.findViewById(R.id.ms_list_container);
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 6));
        EditMessage edit = HostRun.start(HostRun.menu(ms, R.id.edit_ms_list, EditMessage.class));
        RecyclerView rows = edit.findViewById(R.id.ms_list_container);

        // the server's error text names what was wrong; the app toasts the first name it knows
        String[] reply = new String[1];
        // Only DelPushGCMLog is overridden, and the supplier reads reply[0] on every request, so
        // changing that element between cases changes the answer without installing the handler
        // again.
        answer(s, "DelPushGCMLog", () -> reply[0]);
        // Each pair is a server error text and the toast expected for it; for example, a reply of
        // DB error: timeout should toast Server database error.
        String[][] cases = {{"MODE Null", "Mode params error"}, {"MODE error: not supported", "Unknown mode type"},
                {"tb_key error: no such log", "Unknown log number"}, {"DB error: timeout", "Server database error"}};
        for (String[] c : cases) {
            reply[0] = c[0];
            // Row 0 is picked each round, and the assertion message names the expected toast, so a
            // failing case can be told apart.
            rows.getChildAt(0).findViewById(R.id.ms_checkbox).performClick();
            delete(edit);
            assertTrue(c[1], HostRun.waitFor(() -> c[1].equals(ShadowToast.getTextOfLatestToast())));
        }

        // the server lost this client: deleting says so, and the log comes back as an error text: no rows
        StubServer.reset();
        rows.getChildAt(0).findViewById(R.id.ms_checkbox).performClick();
        delete(edit);
        // The lost-client reply is toasted as CID error, and the reload that follows yields no
        // rows.
        assertTrue(HostRun.waitFor(() -> "CID error".equals(ShadowToast.getTextOfLatestToast())));
        LocalBroadcastManager.getInstance(ms).sendBroadcast(new Intent("RefreshNotificationList"));
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 0));
    }

    @Test
    public void logEntryWithoutTimeIsListed() {
        StubServer s = HostRun.server();
        MainActivity main = HostRun.toMain().get();
        // the server's log holds an SOS alarm that has no time
        answer(s, "GetPushGCMLog", () -> "{\"PushLogList\":[{\"tb_key\":1,\"IMEICode\":\"356938035643809\",\"PushType\":8,\"PushUTCTime\":\"\"}]}");
        // The override is installed before the screen opens, so the screen's first load already
        // gets the one-entry log.
        NotificationMessage ms = HostRun.start(HostRun.menu(main, R.id.push_message, NotificationMessage.class));
        RecyclerView list = ms.findViewById(R.id.ms_list_container);
        assertTrue(HostRun.waitFor(() -> list.getAdapter().getItemCount() == 1));
        // An empty PushUTCTime gives an empty date cell on both screens instead of a failure.
        assertEquals("", row(list, 0, R.id.ms_date_time));
        EditMessage edit = HostRun.start(HostRun.menu(ms, R.id.edit_ms_list, EditMessage.class));
        assertEquals("", row(edit.findViewById(R.id.ms_list_container), 0, R.id.ms_date_time));
    }

    /** The server stand-in answers that SOAP method with the given result, the others as before. */
    private static void answer(StubServer s, String method, Supplier<String> result) {
        // The previous handler is kept so requests for other methods still reach it; a second call
        // to answer wraps this wrapper in turn.
        HttpHandler soap = s.routes.get("/AppWebsvc.asmx");
        s.routes.put("/AppWebsvc.asmx", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // The body stream can be read only once. Setting a copy as the exchange's input lets
            // the wrapped handler read the request again, and null leaves the output stream
            // unchanged.
            ex.setStreams(new ByteArrayInputStream(body), null);
            // This is a plain substring test, so any body that mentions the method name is
            // answered here.
            if (!new String(body).contains(method)) {
                soap.handle(ex);
                return;
            }
            // The result is inserted without escaping, so JSON or a plain error text goes into the
            // Result element as it is.
            byte[] b = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method + "Response>"
                    + "<" + method + "Result>" + result.get() + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>").getBytes();
            // The full byte length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
    }

    /** Delete, then OK in the app's confirmation. */
    private static void delete(EditMessage edit) {
        // The confirmation is the latest dialog Robolectric recorded, and its positive button
        // confirms the delete.
        edit.findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the clicks before the caller asserts on
        // the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(RecyclerView list, int i, int id) {
        // A RecyclerView holds view holders only for laid-out positions, so it scrolls first and
        // then polls until position i is bound.
        list.scrollToPosition(i);
        HostRun.waitFor(() -> list.findViewHolderForAdapterPosition(i) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString();
    }
}
