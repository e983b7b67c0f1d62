/*
 * Gives the test classes one way to launch MainActivity under Robolectric and to reach its views,
 * dialogs, started intents and JavaScript bridge. start seeds the "server_url" preference, builds
 * the activity through create, start and resume, and drains the main looper; every other instance
 * helper reads the controller and activity fields it sets, so it must run first. Views are found
 * by position under the content root: child 0 is the WebView and child 2 the gear button. Each
 * helper that clicks drains the looper afterwards, so posted work has run before the test checks
 * results.
 */
package org.sysanor.kiosk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared steps for the tests: start the real MainActivity and reach what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTestSupport {

    /**
     * Set by start and replaced on each call, so a second start in one test points every helper at
     * the new activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * The same preferences file the app reads at launch, so tests can seed and inspect
     * "server_url" and the other keys.
     */
    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sysanor_kiosk", Context.MODE_PRIVATE);
    }

    /** Starts the app as the launcher does, with a saved URL (or none) and an optional "url" extra. */
    MainActivity start(String savedUrl, String extraUrl) {
        // commit writes synchronously, so the value is stored before onCreate reads it; a null
        // savedUrl leaves any earlier value in place.
        if (savedUrl != null) prefs().edit().putString("server_url", savedUrl).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (extraUrl != null) intent.putExtra("url", extraUrl);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock; delayed
     * tasks stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    /**
     * The client the app installed, so tests can call its callbacks directly.
     */
    WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * Returns the most recent dialog even if it has been dismissed, so callers check isShowing
     * themselves.
     */
    static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", d);
        return d;
    }

    static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    NsdManager nsd() {
        return (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }

    void openMenuByGear() {
        root().getChildAt(2).performClick();
        idle();
    }

    void clickItemOfMenu(String label) {
        openMenuByGear();
        clickItem(label);
    }

    static void clickItem(String label) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        // The label must match an item's text exactly.
        shadowOf(dialog()).clickOnItem(Arrays.asList(items).indexOf(label));
        idle();
    }

    static void clickButton(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /**
     * Each call takes one intent off the queue of started activities; null means none is left.
     */
    Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls a method of the JavaScript bridge as the page's script would. */
    Object bridge(String method, Object... args) throws Exception {
        // The object registered under "SysaNorNative"; the first public method whose name and
        // argument count match is invoked, and an int argument autoboxes to Integer, which
        // reflection unboxes for an int parameter.
        Object bridge = shadowOf(webView()).getJavascriptInterface("SysaNorNative");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // Lets reflection call a public method whose declaring class is itself not public.
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            }
        }
        // Reached when no method matches both name and argument count.
        throw new NoSuchMethodException(method);
    }

    /**
     * A GET with no headers, no gesture and no redirect; only the URL and the main-frame flag vary
     * between calls.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
