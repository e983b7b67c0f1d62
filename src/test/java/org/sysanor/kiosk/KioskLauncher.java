package org.sysanor.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here: Robolectric stands in for the device. Builds the real MainActivity
 * (create, start, resume), with the "url" extra from -Dkiosk.url when given, runs its looper
 * and prints what it shows.
 * Run: mvn -q test -Dtest=KioskLauncher -Dkiosk.url=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class KioskLauncher {
    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("kiosk.url", "");
        if (!url.isEmpty()) intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            if (dialog.getListView() != null) {
                for (CharSequence item : shadowOf(dialog).getItems()) System.out.println("  - " + item);
            }
        }
    }
}
