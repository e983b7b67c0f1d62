/*
 * Exercises MainActivity end to end under Robolectric: choosing the server URL from the intent,
 * saved preferences or network discovery, the settings menu, reconnecting after load errors,
 * limits on WebView navigation, renderer recovery, the JavaScript bridge and the floating return
 * button. Network events are played by calling the captured NsdManager listeners directly, and
 * time is driven through the paused main looper, so retry delays can be measured exactly. Each
 * test begins with start and reaches views by their index in the root layout.
 */
package org.sysanor.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class MainActivityTest extends KioskTestSupport {
    /**
     * The form the app stores and loads: the server origin with "/?frame=frame-device" appended.
     */
    private static final String SAVED = "http://127.0.0.1:8082/?frame=frame-device";

    @Test
    public void launchLoadsSavedUrlWithBridge() {
        start(SAVED, null);
        assertEquals(SAVED, loaded(webView()));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("SysaNorNative"));
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        // The window keeps the screen on while the page runs; screenOff later clears this flag.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void urlExtraIsSavedOnceWithFrameParameter() {
        start(null, "http://127.0.0.1:8082/");
        assertEquals(SAVED, prefs().getString("server_url", ""));
        assertEquals(SAVED, loaded(webView()));

        // A second URL through onNewIntent must not replace the one already stored, so both the
        // preference and the loaded page keep the first value.
        controller.newIntent(new Intent().putExtra("url", "http://10.0.0.9:8082/"));
        idle();
        assertEquals(SAVED, prefs().getString("server_url", ""));
        assertEquals(SAVED, loaded(webView()));
    }

    @Test
    public void urlExtraOtherThanHttpIsIgnored() {
        // Neither an ftp URL at launch nor a blank extra later is stored, and the WebView loads
        // nothing at all.
        start(null, "ftp://127.0.0.1/");
        controller.newIntent(new Intent().putExtra("url", "  "));
        assertEquals("", prefs().getString("server_url", ""));
        assertNull(loaded(webView()));
    }

    private NsdManager.DiscoveryListener discoveryListener() {
        // Discovery for "_sysanor._tcp." must be registered exactly once; the size check fails if
        // the app started it twice or not at all.
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd()).getDiscoveryListeners("_sysanor._tcp.");
        assertEquals(1, listeners.size());
        return listeners.get(0);
    }

    /** Plays the network: the service is found, then resolved to 127.0.0.1:port. */
    private void serviceOnNetwork(int port) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("SysaNor Home");
        found.setServiceType("_sysanor._tcp.");
        discoveryListener().onServiceFound(found);
        // The app is expected to ask for resolution inside onServiceFound; host and port are
        // filled in only afterwards, as a real resolve would return them.
        NsdManager.ResolveListener resolve = shadowOf(nsd()).getResolveListeners(found).get(0);
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(port);
        resolve.onServiceResolved(found);
        idle();
    }

    @Test
    public void firstRunDiscoversAndConnects() throws Exception {
        start(null, null);
        // With neither a saved URL nor an extra, the first screen is the search dialog.
        assertEquals("Searching for SysaNor...", title());
        serviceOnNetwork(8082);
        assertEquals(SAVED, prefs().getString("server_url", ""));
        assertEquals(SAVED, loaded(webView()));
        // Resolving to port 8082 stores and loads SAVED and closes the search dialog.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void discoveryFailureAsksForUrlAndManualEntryConnects() {
        start(null, null);
        // A failed discovery start switches to the manual URL dialog.
        discoveryListener().onStartDiscoveryFailed("_sysanor._tcp.", NsdManager.FAILURE_INTERNAL_ERROR);
        idle();
        assertEquals("SysaNor Server URL", title());

        EditText input = (EditText) shadowOf(dialog()).getView();
        // A blank entry confirmed with the positive button stores nothing.
        input.setText("  ");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs().getString("server_url", ""));

        clickItemOfMenu("Change Server URL");
        ((EditText) shadowOf(dialog()).getView()).setText("127.0.0.1:9000");
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:9000/?frame=frame-device", prefs().getString("server_url", ""));
        assertEquals("http://127.0.0.1:9000/?frame=frame-device", loaded(webView()));
    }

    private void tapCorner() {
        long now = SystemClock.uptimeMillis();
        // A touch down at (40, 40) counts as a corner tap; no up event is sent.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 40, 40, 0);
        activity.dispatchTouchEvent(down);
        down.recycle();
        idle();
    }

    @Test
    public void settingsMenuOpensByGearAndFiveCornerTaps() throws Exception {
        start(SAVED, null);
        openMenuByGear();
        // The title carries the version, the device id and a bracketed part matched by ".+".
        assertTrue(title().matches("SysaNor v0\\.1\\.0 · frame-device \\(.+\\)"));
        dialog().dismiss();

        // Four taps are one short of the five that open the menu.
        for (int i = 0; i < 4; i++) tapCorner();
        assertFalse(dialog().isShowing());
        // The 1.5 s pause exceeds the 1.4 s limit named below, so the count restarts: the next
        // four taps alone still show nothing and the fifth opens the menu.
        Thread.sleep(1500);
        for (int i = 0; i < 4; i++) tapCorner();
        assertFalse("taps more than 1.4 s apart start again", dialog().isShowing());
        tapCorner();
        assertTrue(dialog().isShowing());
        assertTrue(title().startsWith("SysaNor v"));
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package, which decides whether the
        // menu offers "Grant Backlight Permission".
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void settingsMenuItemsDoTheirJob() {
        start(SAVED, null);
        // Denied here, so the menu includes the grant item; once allowed, the menu is expected to
        // list seven items.
        allowWriteSettings(false);
        clickItemOfMenu("Reload Page");
        assertEquals(1, shadowOf(webView()).getReloadInvocations());

        clickItemOfMenu("Wi-Fi Settings");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        clickItemOfMenu("Android System Settings");
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        clickItemOfMenu("Grant Backlight Permission");
        Intent grant = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, grant.getAction());
        // The grant screen is opened for this package alone, through a "package:" data URI.
        assertEquals("package:org.sysanor.kiosk", grant.getDataString());

        allowWriteSettings(true);
        openMenuByGear();
        assertEquals(7, shadowOf(dialog()).getItems().length);
        dialog().dismiss();

        clickItemOfMenu("Hide Corner Gear Icon (5-tap still works)");
        assertEquals(View.GONE, root().getChildAt(2).getVisibility());
        // The hidden gear must outlive the activity: a new one, still using the stored URL, keeps
        // it hidden, and five corner taps still open the menu, which now offers to show it again.
        controller.pause().stop().destroy();
        start(null, null);
        assertEquals(View.GONE, root().getChildAt(2).getVisibility());
        for (int i = 0; i < 5; i++) tapCorner();
        clickItem("Show Corner Gear Icon");
        assertEquals(View.VISIBLE, root().getChildAt(2).getVisibility());
    }

    @Test
    public void findOnNetworkOffersConnectEditAndCancel() throws Exception {
        start(SAVED, null);
        // With a URL already saved, a found server is offered in a dialog rather than stored at
        // once; the preference keeps SAVED until Connect is pressed.
        clickItemOfMenu("Find SysaNor on Network (mDNS)");
        assertEquals("Searching for SysaNor...", title());
        serviceOnNetwork(9100);
        assertEquals("Found SysaNor", title());
        assertEquals("Connect", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Edit URL", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals(SAVED, prefs().getString("server_url", ""));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1:9100/?frame=frame-device", loaded(webView()));

        clickItemOfMenu("Find SysaNor on Network (mDNS)");
        serviceOnNetwork(9200);
        // Edit URL opens the manual dialog prefilled with the found server's URL, frame parameter
        // included.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("SysaNor Server URL", title());
        assertEquals("http://127.0.0.1:9200/?frame=frame-device",
            ((EditText) shadowOf(dialog()).getView()).getText().toString());
    }

    private long nextRetryDelay() {
        // Time from the looper clock to its next queued task, that is, the delay of the reconnect
        // just scheduled.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void loadErrorsReconnectWithGrowingDelay() {
        start(SAVED, null);
        TextView overlay = (TextView) root().getChildAt(1);
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
        // A failing subresource (not the main frame) leaves the reconnect overlay hidden.
        client().onReceivedError(webView(), request("http://127.0.0.1:8082/style.css", false), error);
        assertEquals(View.GONE, overlay.getVisibility());

        // Each main-frame failure doubles the delay from 4 s, capped at 30 s: 4000, 8000, 16000,
        // then 32000 cut to 30000 and held there.
        long[] delays = {4000, 8000, 16000, 30000, 30000};
        for (long delay : delays) {
            client().onReceivedError(webView(), request(SAVED, true), error);
            idle();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals("Reconnecting to SysaNor...", overlay.getText().toString());
            assertEquals(delay, nextRetryDelay());
            // Loading about:blank first proves the retry loads SAVED again rather than leaving the
            // last URL in place.
            webView().loadUrl("about:blank");
            // Advancing by exactly the delay runs the scheduled retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
            assertEquals(SAVED, loaded(webView()));
        }

        // A page that starts and finishes resets the backoff, so the next main-frame failure, here
        // an HTTP 500, waits 4000 ms again.
        client().onPageStarted(webView(), SAVED, null);
        client().onPageFinished(webView(), SAVED);
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        client().onReceivedHttpError(webView(), request(SAVED, true),
            new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(4000, nextRetryDelay());
    }

    @Test
    public void onlyTheServersOriginLoadsInTheWebView() {
        start(SAVED, null);
        // Only URLs on the saved server's scheme, host and port stay in the WebView (false);
        // another port on the same host or another host is overridden (true) and not loaded there.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request("http://127.0.0.1:8082/frame/next", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("http://127.0.0.1:9999/", true)));
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("https://example.com/", true)));
    }

    @Test
    public void rendererCrashMakesANewWebViewThatReloads() {
        start(SAVED, null);
        WebView crashed = webView();
        // Returning true tells WebView the crash was handled; the old view must be destroyed and a
        // new one put at child 0 with the bridge registered again and SAVED loaded.
        assertTrue(client().onRenderProcessGone(crashed, null));
        idle();
        assertNotSame(crashed, webView());
        assertTrue(shadowOf(crashed).wasDestroyCalled());
        assertEquals(SAVED, loaded(webView()));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("SysaNorNative"));
    }

    @Test
    public void bridgeAnswersAndControlsTheDevice() throws Exception {
        start(SAVED, null);
        // getInfo returns JSON text; the substring shows the version, the device id from the frame
        // parameter and a default day brightness of 200.
        assertTrue(((String) bridge("getInfo")).contains("\"version\":\"0.1.0\",\"device_id\":\"frame-device\",\"day_brightness\":200"));
        assertEquals("frame-device", bridge("getDeviceId"));
        assertEquals(android.os.Build.MODEL, bridge("getDeviceName"));

        // Brightness uses the 0 to 255 scale: 120 is stored as day brightness, set on the window
        // as 120/255 (about 0.47) and written as system brightness.
        bridge("setBrightness", 120);
        assertEquals(120, prefs().getInt("day_brightness", 0));
        assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(120, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        // screenOff holds a wake lock, clears the keep-screen-on flag and drops system brightness
        // to 1.
        bridge("screenOff");
        PowerManager.WakeLock nightLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(nightLock.isHeld());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        // After 30 s with the screen off, the page's tick hook is called through JavaScript,
        // guarded so a page without it is not called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("window.__sysanorNativeTick && window.__sysanorNativeTick()",
            shadowOf(webView()).getLastEvaluatedJavascript());
        // With the screen off, setBrightness must not overwrite the stored day value.
        bridge("setBrightness", 50);
        assertEquals("night brightness is not the day brightness", 120, prefs().getInt("day_brightness", 0));

        // screenOn releases the lock and restores the stored 120 to both window and system.
        bridge("screenOn");
        assertFalse(nightLock.isHeld());
        assertEquals(120 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(120, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume is a percentage of the music stream's maximum: 50 becomes round(max / 2), so a
        // maximum of 15 gives 8.
        bridge("setVolume", 50);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // reload goes back to the saved URL, not to the page currently shown.
        webView().loadUrl("http://127.0.0.1:8082/other");
        bridge("reload");
        assertEquals(SAVED, loaded(webView()));
    }

    @Test
    public void bridgeIgnoresAnotherOrigin() throws Exception {
        start(SAVED, null);
        // With a page from another origin shown, bridge calls change nothing: volume stays 0 and
        // reload does not return to SAVED.
        webView().loadUrl("http://evil.example/");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        bridge("setVolume", 100);
        bridge("reload");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("http://evil.example/", loaded(webView()));
    }

    @Test
    public void returnOverlayBringsTheAppBackAndHidesOnResume() {
        start(SAVED, null);
        // With drawing over other apps allowed, leaving for Settings puts up a return window,
        // taken as the last view added to the window manager.
        ShadowSettings.setCanDrawOverlays(true);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(wm);
        clickItemOfMenu("Wi-Fi Settings");
        controller.pause().stop();
        List<View> views = windows.getViews();
        TextView back = (TextView) views.get(views.size() - 1);
        assertEquals("← Back to SysaNor", back.getText().toString());

        // Takes the Wi-Fi settings intent off the queue, so the next one read is the launch caused
        // by the tap.
        nextStarted();
        // Tapping the overlay starts MainActivity again and removes the overlay.
        back.performClick();
        idle();
        Intent launch = nextStarted();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(windows.getViews().contains(back));

        clickItemOfMenu("Android System Settings");
        views = windows.getViews();
        TextView again = (TextView) views.get(views.size() - 1);
        assertEquals("← Back to SysaNor", again.getText().toString());
        // Coming back through the lifecycle to resume removes the overlay without a tap.
        controller.pause().stop().restart().start().resume();
        idle();
        assertFalse(windows.getViews().contains(again));
    }
}
