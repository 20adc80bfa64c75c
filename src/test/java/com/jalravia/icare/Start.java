package com.jalravia.icare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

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
        String[] perms = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
        shadowOf(HostRun.app()).grantPermissions(perms);
        cover.onRequestPermissionsResult(200, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        DialogFragment[] bulletin = new DialogFragment[1];
        HostRun.waitFor(() -> (bulletin[0] = (DialogFragment) cover.getSupportFragmentManager().findFragmentByTag("AnnouncementDialog")) != null
                || shadowOf(HostRun.app()).peekNextStartedActivity() != null);
        if (bulletin[0] != null) {
            HostRun.waitFor(() -> bulletin[0].getDialog() != null && bulletin[0].getDialog().isShowing());
            System.out.println("[AnnouncementDialog] " + texts(bulletin[0].getDialog().getWindow().getDecorView()));
            bulletin[0].getDialog().findViewById(R.id.ok_btn).performClick();
        }
        MainActivity main = HostRun.waitForStart(MainActivity.class);
        long settle = System.currentTimeMillis() + 2000;
        HostRun.waitFor(() -> System.currentTimeMillis() > settle);
        show(main);
    }

    private static void show(Activity a) {
        System.out.println("[" + a.getClass().getSimpleName() + "] " + texts(a.getWindow().getDecorView()));
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t.length() == 0 ? "" : "\"" + t + "\" ";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
