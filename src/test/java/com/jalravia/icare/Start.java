/*
 * Walks the app as a user would, from launch through the cover page and its bulletin to
 * MainActivity, and prints each screen's visible texts prefixed with the screen's class name. The
 * texts method gathers those texts depth first from the window's decor view. Output goes to
 * standard output; nothing is asserted.
 */
package com.jalravia.icare;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches the app as the launcher does, goes through its screens to
 * the main screen as a user would, and prints what each screen shows. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        HostRun.server();
        Activity first = HostRun.launch();
        show(first);
        CoverPage cover = HostRun.next();
        show(cover);
        HostRun.allow(cover);
        DialogFragment bulletin = HostRun.dialog(cover, "AnnouncementDialog");
        System.out.println("[AnnouncementDialog] " + texts(bulletin.getDialog().getWindow().getDecorView()));
        bulletin.getDialog().findViewById(R.id.ok_btn).performClick();
        MainActivity main = HostRun.waitForStart(MainActivity.class);
        // Waits two seconds of wall clock so content the main screen loads after starting is
        // included in the printout.
        long settle = System.currentTimeMillis() + 2000;
        HostRun.waitFor(() -> System.currentTimeMillis() > settle);
        show(main);
    }

    private static void show(Activity a) {
        System.out.println("[" + a.getClass().getSimpleName() + "] " + texts(a.getWindow().getDecorView()));
    }

    private static String texts(View v) {
        // An invisible view gives nothing, and neither do any of its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Each non-empty text is quoted and followed by a space, so "Hi" becomes "\"Hi\" ";
            // TextView subclasses such as buttons count too.
            return t.length() == 0 ? "" : "\"" + t + "\" ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
