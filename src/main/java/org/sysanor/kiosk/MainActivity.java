/*
 * Runs a full-screen kiosk that shows one saved server page in a WebView and keeps it connected.
 * When no URL is saved it looks for a server with mDNS, or asks the user for one. Load errors show
 * a reconnect cover and retry with a growing delay. Pages on the saved origin get a JavaScript
 * bridge for brightness, night screen-off, volume, reload and update checks. App updates are found
 * on the saved server or GitHub Releases, downloaded on a worker thread, checked by SHA-256 and
 * installed through PackageInstaller. All persisted settings share one SharedPreferences file, and
 * cross-thread work is posted to the main-looper Handler or run with runOnUiThread.
 */
package org.sysanor.kiosk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns every piece of kiosk state. The static nested classes below reach back into its private
 * fields and methods through a stored activity reference instead of being inner classes.
 */
public class MainActivity extends Activity {
    /**
     * Name of the private SharedPreferences file that holds the saved server URL, the
     * gear-visibility choice and the day brightness.
     */
    private static final String PREFS = "sysanor_kiosk";
    private static final String KEY_URL = "server_url";
    private static final String KEY_HIDE_GEAR = "hide_gear";
    private static final String KEY_DAY_BRIGHTNESS = "day_brightness";
    /**
     * DNS-SD service type passed to NsdManager.discoverServices when searching the local network
     * for a server.
     */
    private static final String MDNS_TYPE = "_sysanor._tcp.";

    private WebView webView;
    private FrameLayout rootLayout;
    private TextView reconnectView;
    private TextView gearBtn;

    /**
     * Bound to the main looper, so the reconnect and night-heartbeat runnables posted here run on
     * the UI thread, where the WebView must be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set by scheduleReconnect and cleared by onPageStarted for same-origin pages. onPageFinished
     * reads it so an error page that finishes loading does not hide the reconnect cover. Volatile
     * because WebViewClient callbacks and the UI lambdas both read it.
     */
    private volatile boolean hasLoadError = false;
    /**
     * True between the bridge calls screenOff and screenOn. It keeps the heartbeat rescheduling
     * itself and makes KioskWebView report itself visible while the screen is dark.
     */
    private volatile boolean nightScreenOff = false;

    /**
     * Delay for the next reconnect. Each scheduleReconnect uses the current value, then doubles it
     * up to 30000: 4000, 8000, 16000, 30000 (32000 capped), 30000. onPageFinished resets it to
     * 4000 after a good same-origin load.
     */
    private int reconnectDelayMs = 4000;
    /**
     * Reloads the saved URL rather than the WebView's current URL, so a retry always returns to
     * the configured page, frame parameter included.
     */
    private final Runnable reconnectRunnable = () -> {
        String url = getSavedUrl();
        if (url != null && !url.isEmpty() && webView != null) {
            webView.loadUrl(url);
        }
    };

    /**
     * Kept as one field so handler.removeCallbacks can match the exact instance posted by
     * screenOff and tickNightHeartbeat.
     */
    private final Runnable nightHeartbeatRunnable = this::tickNightHeartbeat;

    /**
     * The locks are created lazily and set non-reference-counted. Repeated acquires renew them
     * instead of stacking, and one release frees them.
     */
    private PowerManager.WakeLock nightPollWakeLock;
    private WifiManager.WifiLock nightWifiLock;
    private WifiManager.MulticastLock mdnsMulticastLock;

    /**
     * Count of quick taps in the top-left corner and the time of the last one. dispatchTouchEvent
     * uses them for the hidden five-tap menu gesture.
     */
    private int cornerTaps = 0;
    private long lastCornerTapMs = 0L;

    /**
     * Non-null while a search or Wi-Fi prompt dialog is showing. onResume uses it to avoid
     * starting a second search over one already on screen.
     */
    private AlertDialog discoveryDialog;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    /**
     * Set while one NsdManager.resolveService call is in flight. Other services found meanwhile
     * are dropped, so at most one resolve runs at a time.
     */
    private final AtomicBoolean resolvingMdns = new AtomicBoolean(false);

    /**
     * The floating return button added to the WindowManager, or null when none is shown.
     * showReturnOverlay and hideReturnOverlay keep it a single instance.
     */
    private View returnOverlay;

    /**
     * An update stashed while the user grants install permission. All three are set together in
     * startApkDownload, and onResume or the Cancel button clears them together.
     */
    private String pendingUpdateUrl = null;
    private String pendingUpdateTag = null;
    private String pendingUpdateSha256 = null;

    /**
     * Random token of the install session now committed. onNewIntent drops any PackageInstaller
     * status intent whose token does not match it.
     */
    private volatile String activeInstallToken = null;

    /**
     * Installed app version from PackageManager's versionName, or a fallback.
     */
    private String getAppVersion() {
        try {
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (v != null && !v.trim().isEmpty()) return v.trim();
        } catch (Exception ignored) {}
        // Used when versionName is missing, blank or the package lookup throws, so the title,
        // User-Agent and version comparison always have a value.
        return "0.1.0";
    }

    /**
     * Runs every 30 s while the screen is off at night. Each tick renews the partial wake lock and
     * Wi-Fi lock, resumes WebView timers and calls the page's tick hook. It reposts itself only
     * while nightScreenOff is still true, so screenOn ends the loop by clearing the flag and
     * removing the pending callback.
     */
    private void tickNightHeartbeat() {
        if (nightScreenOff) acquireNightWakeLock();
        if (webView != null) {
            try {
                webView.resumeTimers();
                // The && guard turns the call into a no-op when the page has not defined the hook,
                // so pages without it raise no script error.
                webView.evaluateJavascript(
                    "window.__sysanorNativeTick && window.__sysanorNativeTick()",
                    null
                );
            } catch (Exception ignored) {}
        }
        if (nightScreenOff) {
            handler.postDelayed(nightHeartbeatRunnable, 30_000L);
        }
    }

    /**
     * One setup shared by first launch and crash recovery, so a recreated WebView has the same
     * settings, client and bridge. File and content access are off, DOM storage is on, and media
     * may autoplay without a user gesture.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView buildConfiguredWebView() {
        KioskWebView wv = new KioskWebView(this);

        wv.setBackgroundColor(0xff0c0f10);

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setGeolocationEnabled(false);
        ws.setSaveFormData(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Exposed to page script as window.SysaNorNative. Methods that change device state check
        // the page origin themselves before acting.
        wv.addJavascriptInterface(new NativeBridge(this), "SysaNorNative");

        wv.setWebChromeClient(new WebChromeClient());
        wv.setWebViewClient(new KioskWebViewClient(this));

        return wv;
    }

    /**
     * Called after the render process dies, which leaves the old WebView unusable. It is detached,
     * its bridge removed and destroyed, then a fresh one is built and the saved URL is loaded.
     * With no saved URL the new view stays blank.
     */
    private void recreateWebViewAfterCrash() {
        // Skips recovery while the activity is going away, because adding views to a finishing
        // activity would leak the new WebView.
        if (isFinishing() || isDestroyed() || rootLayout == null) return;

        if (webView != null) {
            try {
                rootLayout.removeView(webView);
                webView.removeJavascriptInterface("SysaNorNative");
                webView.destroy();
            } catch (Exception ignored) {}
            webView = null;
        }

        webView = buildConfiguredWebView();
        // Index 0 puts the new WebView under the reconnect cover and gear button. A FrameLayout
        // draws later children on top, so appending it would hide them.
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        String url = getSavedUrl();
        if (url != null && !url.isEmpty()) webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during the day. screenOff clears this flag so the system timeout
        // can dim the screen, and screenOn adds it back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = buildConfiguredWebView();

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(0xff0c0f10);
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        reconnectView = new TextView(this);
        reconnectView.setBackgroundColor(0xff080c0b);
        reconnectView.setTextColor(0xff6b8078);
        reconnectView.setTextSize(16);
        reconnectView.setGravity(Gravity.CENTER);
        reconnectView.setText("Reconnecting to SysaNor...");
        // Hidden until scheduleReconnect shows it. onPageFinished hides it again after a
        // successful same-origin load.
        reconnectView.setVisibility(View.GONE);
        rootLayout.addView(reconnectView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        gearBtn = new TextView(this);
        gearBtn.setText("\u2699");
        gearBtn.setTextSize(20);
        gearBtn.setTextColor(0x88ffffff);
        gearBtn.setGravity(Gravity.CENTER);
        gearBtn.setPadding(14, 10, 14, 10);
        // Opens the same menu as the five-tap corner gesture. That gesture still works when the
        // gear is hidden.
        gearBtn.setOnClickListener(v -> showDeviceSettingsMenu());
        FrameLayout.LayoutParams gearLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.START
        );
        gearLp.setMargins(8, 8, 0, 0);
        rootLayout.addView(gearBtn, gearLp);
        // Applies the persisted hide choice before the first draw.
        updateGearVisibility();

        setContentView(rootLayout);
        applyImmersiveMode();

        handleIntentUrl(getIntent());

        String saved = getSavedUrl();
        if (saved != null && !saved.isEmpty()) {
            webView.loadUrl(saved);
        } else {
            // autoConnect=true saves and loads the first resolved server without asking, which
            // suits first setup on a fresh device.
            startMdnsDiscovery(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideReturnOverlay();
        applyImmersiveMode();

        if (pendingUpdateUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
            // The pending fields are copied and cleared before the download starts, so a later
            // resume cannot start the same download again.
            String url    = pendingUpdateUrl;
            String tag    = pendingUpdateTag != null ? pendingUpdateTag : "update";
            String sha256 = pendingUpdateSha256;
            pendingUpdateUrl    = null;
            pendingUpdateTag    = null;
            pendingUpdateSha256 = null;
            startApkDownload(tag, url, sha256);
            return;
        }

        String saved = getSavedUrl();
        // Restarts the search after the user comes back from Wi-Fi settings with no URL saved. The
        // dialog check keeps an open search from being restarted.
        if ((saved == null || saved.isEmpty()) && discoveryDialog == null) {
            startMdnsDiscovery(true);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(nightHeartbeatRunnable);
        releaseNightWakeLock();
        hideReturnOverlay();
        stopMdnsDiscovery();
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.removeJavascriptInterface("SysaNorNative");
                webView.destroy();
            } catch (Exception ignored) {}
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps the CPU and Wi-Fi awake while the screen is off, so the page can keep polling. Errors
     * are swallowed, so a missing service just leaves the device without the lock.
     */
    private void acquireNightWakeLock() {
        try {
            if (nightPollWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    nightPollWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sysanor:night_poll");
                    nightPollWakeLock.setReferenceCounted(false);
                }
            }
            if (nightPollWakeLock != null) {
                // A timed acquire renews the timeout on each call, because the lock is not
                // reference counted. 16 * 60 * 60 * 1000 = 57,600,000 ms, which is 16 hours.
                nightPollWakeLock.acquire(16 * 60 * 60 * 1000L);
            }
            // A new Wi-Fi lock is made only when none is held. Low-latency mode exists from
            // Android Q; earlier versions use high-performance mode.
            if (nightWifiLock == null || !nightWifiLock.isHeld()) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    int lockType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    nightWifiLock = wm.createWifiLock(lockType, "sysanor:night_wifi");
                    nightWifiLock.setReferenceCounted(false);
                    nightWifiLock.acquire();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Each lock is released in its own try, so a failure on the wake lock still lets the Wi-Fi
     * lock be released.
     */
    private void releaseNightWakeLock() {
        try {
            if (nightPollWakeLock != null && nightPollWakeLock.isHeld()) nightPollWakeLock.release();
        } catch (Exception ignored) {}
        try {
            if (nightWifiLock != null && nightWifiLock.isHeld()) nightWifiLock.release();
        } catch (Exception ignored) {}
    }

    /**
     * Wi-Fi drivers on Android may filter multicast, so this lock is needed for mDNS replies to
     * arrive during discovery. stopMdnsDiscovery releases it. Returns early when already held, so
     * repeated searches do not create extra locks.
     */
    private void acquireMulticastLock() {
        try {
            if (mdnsMulticastLock != null && mdnsMulticastLock.isHeld()) return;
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                mdnsMulticastLock = wm.createMulticastLock("sysanor:mdns");
                mdnsMulticastLock.setReferenceCounted(false);
                mdnsMulticastLock.acquire();
            }
        } catch (Exception ignored) {}
    }

    private void releaseMulticastLock() {
        try {
            if (mdnsMulticastLock != null && mdnsMulticastLock.isHeld()) mdnsMulticastLock.release();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        if (intent != null && intent.hasExtra(PackageInstaller.EXTRA_STATUS)) {
            // Only a callback carrying the token stored by the running ApkInstallThread is
            // handled. The null check also drops callbacks that arrive when no install is active.
            String expected = activeInstallToken;
            String got      = intent.getStringExtra("pf_install_token");
            if (expected == null || !expected.equals(got)) {
                // Callback not belonging to the active install session — ignore silently
                return;
            }
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The system needs the user to confirm the install and supplies the confirmation
            // activity as a nested intent. The token is kept, because a final status callback
            // follows.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // URI grant flags are removed so launching the nested intent passes on no URI
                    // permissions from this app.
                    confirm.removeFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    startActivity(confirm);
                }
                return;
            }
            // A final status ends the session, so the token is cleared and any later callback for
            // it is ignored.
            activeInstallToken = null;
            if (status == PackageInstaller.STATUS_SUCCESS) {
                Toast.makeText(this, "SysaNor updated", Toast.LENGTH_SHORT).show();
                return;
            }
            // Any failure other than a user abort gets a toast with the installer's message when
            // it has one. A user abort falls through, and without a "url" extra handleIntentUrl
            // just returns false.
            if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                Toast.makeText(this, "Update failed" + (msg != null ? ": " + msg : ""), Toast.LENGTH_LONG).show();
                return;
            }
            // User cancelled — no toast; continue with normal intent handling
        }

        // Loads only when handleIntentUrl actually saved a new URL, so a plain relaunch does not
        // reload the page.
        if (handleIntentUrl(intent)) {
            String url = getSavedUrl();
            if (url != null && !url.isEmpty()) webView.loadUrl(url);
        }
    }

    private boolean handleIntentUrl(Intent intent) {
        if (intent == null) return false;
        String provided = intent.getStringExtra("url");
        if (provided == null || provided.trim().isEmpty()) return false;

        String existing = getSavedUrl();
        if (existing != null && !existing.isEmpty()) return false;

        String clean = provided.trim();
        if (clean.startsWith("http://") || clean.startsWith("https://")) {
            saveUrl(withFrameParam(clean));
            return true;
        }

        return false;
    }

    private String getSavedOrigin() {
        String url = getSavedUrl();
        if (url == null || url.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host   = uri.getHost();
            if (scheme == null || host == null || host.isEmpty()) return "";
            int port = uri.getPort();
            if (port != -1) {
                return scheme.toLowerCase() + "://" + host + ":" + port;
            }
            return scheme.toLowerCase() + "://" + host;
        } catch (Exception e) {
            return "";
        }
    }

    private boolean isSameOriginAsSaved(String targetUrl) {
        if (targetUrl == null || targetUrl.isEmpty()) return false;
        String saved = getSavedUrl();
        if (saved == null || saved.isEmpty()) return false;
        try {
            Uri savedUri  = Uri.parse(saved);
            Uri targetUri = Uri.parse(targetUrl);
            if (savedUri.getScheme() == null || targetUri.getScheme() == null) return false;
            if (!savedUri.getScheme().equalsIgnoreCase(targetUri.getScheme())) return false;
            if (savedUri.getHost() == null || targetUri.getHost() == null) return false;
            if (!savedUri.getHost().equalsIgnoreCase(targetUri.getHost())) return false;
            int savedPort  = savedUri.getPort()  != -1 ? savedUri.getPort()
                : ("https".equalsIgnoreCase(savedUri.getScheme())  ? 443 : 80);
            int targetPort = targetUri.getPort() != -1 ? targetUri.getPort()
                : ("https".equalsIgnoreCase(targetUri.getScheme()) ? 443 : 80);
            return savedPort == targetPort;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and other windows can bring the system bars back, so full screen is reapplied
        // whenever focus returns.
        if (hasFocus) applyImmersiveMode();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (ev.getX() < 120 && ev.getY() < 120) {
                long now = System.currentTimeMillis();
                if (now - lastCornerTapMs < 1400) {
                    cornerTaps++;
                } else {
                    cornerTaps = 1;
                }
                lastCornerTapMs = now;

                if (cornerTaps >= 5) {
                    cornerTaps = 0;
                    showDeviceSettingsMenu();
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * From Android P, content may extend into the display cutout. On R and later the insets
     * controller hides the bars and lets a swipe show them for a moment. The deprecated flag path
     * runs on older versions, and on R when no controller is available.
     */
    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                return;
            }
        }

        @SuppressWarnings("deprecation")
        int flags =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private String getSavedUrl() {
        // Returns "" rather than null when no URL was saved. Callers test for both.
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, "");
    }

    private void saveUrl(String url) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_URL, url).apply();
    }

    /**
     * Builds a short device id from ANDROID_ID: lowercase it, strip everything but a-z and 0-9,
     * keep at most six characters, then add the "frame-" prefix. For example, A1B2C3D4E5 gives
     * frame-a1b2c3, and a missing id gives frame-device.
     */
    private String getFrameDeviceId() {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}

        if (androidId == null || androidId.trim().isEmpty()) androidId = "device";
        androidId = androidId.toLowerCase().replaceAll("[^a-z0-9]", "");
        return "frame-" + (androidId.length() > 6 ? androidId.substring(0, 6) : androidId);
    }

    private String getDeviceName() {
        String model = Build.MODEL;
        // Falls back to a fixed label when the model string is missing or blank.
        if (model == null || model.trim().isEmpty()) model = "Android Frame";
        return model.trim();
    }

    private String withFrameParam(String url) {
        if (url == null || url.isEmpty()) return url;
        if (url.contains("frame=")) return url;

        if (url.contains("?")) return url + "&frame=" + getFrameDeviceId();

        String clean = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return clean + "/?frame=" + getFrameDeviceId();
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface that is up, in the order the
     * system lists them. The literal "offline" is the sentinel that startMdnsDiscovery checks when
     * there is none or the lookup fails.
     */
    private String getDeviceIP() {
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                if (!iface.isUp() || iface.isLoopback()) continue;
                Enumeration<InetAddress> addrs = iface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {}
        return "offline";
    }

    private boolean isGearHidden() {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_HIDE_GEAR, false);
    }

    /**
     * Persists the choice, then updates the button at once so the menu toggle takes effect without
     * a restart.
     */
    private void setGearHidden(boolean hidden) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_HIDE_GEAR, hidden).apply();
        updateGearVisibility();
    }

    private void updateGearVisibility() {
        if (gearBtn != null) gearBtn.setVisibility(isGearHidden() ? View.GONE : View.VISIBLE);
    }

    /**
     * Posted with runOnUiThread so it is safe to call from any thread. Without WRITE_SETTINGS
     * permission an extra "Grant Backlight Permission" item is added, so item positions differ
     * between the two lists. The click handler therefore dispatches on label prefixes, not on
     * indexes. The title shows the version, device id and IP.
     */
    private void showDeviceSettingsMenu() {
        runOnUiThread(() -> {
            boolean canWrite = Settings.System.canWrite(this);
            boolean hidden   = isGearHidden();

            String gearLabel = hidden
                ? "Show Corner Gear Icon"
                : "Hide Corner Gear Icon (5-tap still works)";

            final String[] items;
            if (canWrite) {
                items = new String[]{
                    "Find SysaNor on Network (mDNS)",
                    "Change Server URL",
                    "Reload Page",
                    gearLabel,
                    "Check for App Update",
                    "Wi-Fi Settings",
                    "Android System Settings"
                };
            } else {
                items = new String[]{
                    "Find SysaNor on Network (mDNS)",
                    "Change Server URL",
                    "Reload Page",
                    gearLabel,
                    "Check for App Update",
                    "Grant Backlight Permission",
                    "Wi-Fi Settings",
                    "Android System Settings"
                };
            }

            new AlertDialog.Builder(this)
                .setTitle("SysaNor v" + getAppVersion() + " · " + getFrameDeviceId() + " (" + getDeviceIP() + ")")
                .setItems(items, (dialog, which) -> {
                    String choice = items[which];
                    if (choice.startsWith("Find SysaNor")) {
                        startMdnsDiscovery(false);
                    } else if (choice.startsWith("Change Server")) {
                        promptForUrl();
                    } else if (choice.startsWith("Reload")) {
                        webView.reload();
                        applyImmersiveMode();
                    } else if (choice.startsWith("Hide Corner") || choice.startsWith("Show Corner")) {
                        // hidden was read when the menu opened, so the toggle flips the state the
                        // user saw.
                        setGearHidden(!hidden);
                        applyImmersiveMode();
                    } else if (choice.startsWith("Check for App")) {
                        checkForAppUpdate();
                    } else if (choice.startsWith("Grant Backlight")) {
                        try {
                            // Before leaving for a system settings screen, the floating return
                            // button is shown so the user can get back, when overlay permission
                            // allows.
                            showReturnOverlay();
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(i);
                        } catch (Exception ignored) {}
                    } else if (choice.startsWith("Wi-Fi")) {
                        try {
                            showReturnOverlay();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception ignored) {}
                    } else if (choice.startsWith("Android System")) {
                        try {
                            showReturnOverlay();
                            startActivity(new Intent(Settings.ACTION_SETTINGS));
                        } catch (Exception ignored) {}
                    }
                })
                .setNegativeButton("Close", (dialog, which) -> applyImmersiveMode())
                .show();
        });
    }

    /**
     * Any earlier search is stopped first. With autoConnect and no IPv4 address, a non-cancelable
     * Wi-Fi prompt is shown instead of searching. Otherwise a progress dialog opens and NSD
     * discovery starts. Results flow through DiscoveryListenerImpl, then ResolveListenerImpl, then
     * onMdnsResolved.
     */
    private void startMdnsDiscovery(boolean autoConnect) {
        runOnUiThread(() -> {
            stopMdnsDiscovery();

            String ip = getDeviceIP();
            if ("offline".equals(ip) && autoConnect) {
                discoveryDialog = new AlertDialog.Builder(this)
                    .setTitle("Connect to Wi-Fi First")
                    .setMessage("Join your home Wi-Fi network, then tap \"← Back to SysaNor\" to auto-discover your server.")
                    .setCancelable(false)
                    .setPositiveButton("Open Wi-Fi Settings", (d, w) -> {
                        // Clearing the field lets onResume start a fresh search after the user
                        // returns from Wi-Fi settings with no URL saved.
                        discoveryDialog = null;
                        try {
                            showReturnOverlay();
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception ignored) {}
                    })
                    .setNeutralButton("Enter URL", (d, w) -> {
                        discoveryDialog = null;
                        promptForUrl();
                    })
                    .show();
                return;
            }

            discoveryDialog = new AlertDialog.Builder(this)
                .setTitle("Searching for SysaNor...")
                .setMessage("Looking for SysaNor servers on Wi-Fi (" + ip + ")...")
                .setCancelable(true)
                .setPositiveButton("Enter URL Manually", (d, w) -> {
                    stopMdnsDiscovery();
                    promptForUrl();
                })
                .setNeutralButton("Wi-Fi Settings", (d, w) -> {
                    stopMdnsDiscovery();
                    try {
                        showReturnOverlay();
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    stopMdnsDiscovery();
                    applyImmersiveMode();
                })
                .show();

            // The multicast lock is taken before discovery starts so early replies are not
            // filtered. Any exception leaves the dialog open without a search; the user can still
            // enter a URL by hand.
            try {
                acquireMulticastLock();
                nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
                if (nsdManager != null) {
                    discoveryListener = new DiscoveryListenerImpl(this, autoConnect);
                    nsdManager.discoverServices(MDNS_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
                }
            } catch (Exception ignored) {}
        });
    }

    /**
     * Safe to call repeatedly. The listener, resolve flag, multicast lock and dialog are all reset
     * even when stopServiceDiscovery throws, so the next search starts from a clean state.
     */
    private void stopMdnsDiscovery() {
        try {
            if (nsdManager != null && discoveryListener != null) {
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
        } catch (Exception ignored) {}
        discoveryListener = null;
        resolvingMdns.set(false);
        releaseMulticastLock();

        if (discoveryDialog != null && discoveryDialog.isShowing()) {
            try { discoveryDialog.dismiss(); } catch (Exception ignored) {}
        }
        discoveryDialog = null;
    }

    /**
     * Reached from an NSD callback thread, so the work moves to the UI thread and stops if the
     * activity or WebView is gone. Discovery stops, so the first resolved service is the only
     * result. The URL is always plain http with the resolved address and port, plus the frame
     * parameter.
     */
    private void onMdnsResolved(String serviceName, String host, int port, boolean autoConnect) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || webView == null) return;
            stopMdnsDiscovery();

            String url = withFrameParam("http://" + host + ":" + port);

            if (autoConnect) {
                // In auto-connect mode the server is saved and loaded without a dialog.
                saveUrl(url);
                webView.loadUrl(url);
                applyImmersiveMode();
                return;
            }

            new AlertDialog.Builder(this)
                .setTitle("Found SysaNor")
                .setMessage(serviceName + "\n" + url)
                .setPositiveButton("Connect", (d, w) -> {
                    saveUrl(url);
                    webView.loadUrl(url);
                    applyImmersiveMode();
                })
                .setNeutralButton("Edit URL", (d, w) -> {
                    // Saving first means promptForUrl pre-fills its field with the found URL for
                    // editing.
                    saveUrl(url);
                    promptForUrl();
                })
                .setNegativeButton("Cancel", (d, w) -> applyImmersiveMode())
                .show();
        });
    }

    private void promptForUrl() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
            input.setHint("http://192.168.1.50:8082/?frame=kitchen");
            input.setText(getSavedUrl());

            new AlertDialog.Builder(this)
                .setTitle("SysaNor Server URL")
                .setMessage("Enter your SysaNor frame URL:")
                .setView(input)
                .setCancelable(true)
                .setPositiveButton("Connect", (d, w) -> {
                    String val = input.getText().toString().trim();
                    if (!val.isEmpty()) {
                        String finalUrl = val.startsWith("http://") || val.startsWith("https://")
                            ? val : "http://" + val;
                        finalUrl = withFrameParam(finalUrl);
                        saveUrl(finalUrl);
                        webView.loadUrl(finalUrl);
                    }
                    applyImmersiveMode();
                })
                .setNegativeButton("Cancel", (d, w) -> applyImmersiveMode())
                .show();
        });
    }

    /**
     * Adds a small button over other apps so the user can get back from system screens. It does
     * nothing without overlay permission or when a button is already shown. FLAG_NOT_FOCUSABLE
     * leaves keyboard input with the app underneath.
     */
    private void showReturnOverlay() {
        runOnUiThread(() -> {
            if (returnOverlay != null) return;
            if (!Settings.canDrawOverlays(this)) return;

            try {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) return;

                TextView btn = new TextView(this);
                btn.setText("← Back to SysaNor");
                btn.setTextColor(Color.parseColor("#09130d"));
                btn.setTextSize(15);
                btn.setPadding(30, 18, 30, 18);

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor("#58d68d"));
                bg.setCornerRadius(40);
                btn.setBackground(bg);

                btn.setOnClickListener(v -> {
                    hideReturnOverlay();
                    Intent launch = new Intent(this, MainActivity.class);
                    // The reorder and single-top flags bring the existing instance to the front
                    // instead of stacking a new one, and onResume then removes the button.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(launch);
                });

                // TYPE_APPLICATION_OVERLAY is the overlay type allowed from Android O; older
                // versions use TYPE_PHONE.
                int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlayType,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
                );
                params.gravity = Gravity.BOTTOM | Gravity.END;
                params.x = 24;
                params.y = 24;

                wm.addView(btn, params);
                returnOverlay = btn;
            } catch (Exception ignored) {}
        });
    }

    private void hideReturnOverlay() {
        runOnUiThread(() -> {
            // Runs on the UI thread like showReturnOverlay, so the null check and the reset cannot
            // interleave with an add. The field is cleared even when removeView throws, so a new
            // button can be shown later.
            if (returnOverlay == null) return;
            try {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (wm != null) wm.removeView(returnOverlay);
            } catch (Exception ignored) {}
            returnOverlay = null;
        });
    }

    /**
     * The network check runs on UpdateCheckThread. Its outcome comes back through
     * onUpdateCheckResult on the UI thread.
     */
    private void checkForAppUpdate() {
        Toast.makeText(this, "Checking for SysaNor app updates...", Toast.LENGTH_SHORT).show();
        new UpdateCheckThread(this).start();
    }

    private int getSavedDayBrightness() {
        // Clamped to 10..255 with a default of 200, so a stored 5 reads as 10. This keeps screenOn
        // from restoring a near-black day level.
        return Math.max(10, Math.min(255, getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_DAY_BRIGHTNESS, 200)));
    }

    private void saveDayBrightness(int value) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_DAY_BRIGHTNESS, Math.max(10, Math.min(255, value))).apply();
    }

    /**
     * Semver comparison supporting multi-digit segments and pre-release
     * identifiers. A pre-release version (containing "-") is lower than its
     * corresponding release version (e.g. 1.0.0-beta1 < 1.0.0).
     */
    private static int compareSemver(String a, String b) {
        // A null version becomes "", which parses as all-zero segments. One leading v or V is
        // removed, so v1.2.10 compares as 1.2.10.
        String av = a == null ? "" : a.trim();
        String bv = b == null ? "" : b.trim();
        av = av.replaceFirst("^[vV]", "");
        bv = bv.replaceFirst("^[vV]", "");

        String[] as = av.split("-", 2);
        String[] bs = bv.split("-", 2);

        // Only the part before the first "-" is split on dots. The pre-release suffix is compared
        // after the numeric segments tie.
        String[] aCore = as[0].split("\\.");
        String[] bCore = bs[0].split("\\.");

        int len = Math.max(aCore.length, bCore.length);
        for (int i = 0; i < len; i++) {
            int ai = 0, bi = 0;
            // Non-digits are stripped from each segment before parsing, so "2rc" counts as 2.
            // Missing or unparsable segments count as 0, so 1.2 equals 1.2.0, and 1.2.10 beats
            // 1.2.9 because 10 > 9.
            try { if (i < aCore.length) ai = Integer.parseInt(aCore[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            try { if (i < bCore.length) bi = Integer.parseInt(bCore[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            if (ai != bi) return Integer.compare(ai, bi);
        }

        String ap = as.length > 1 ? as[1] : "";
        String bp = bs.length > 1 ? bs[1] : "";
        if (ap.isEmpty() && !bp.isEmpty()) return 1;
        if (!ap.isEmpty() && bp.isEmpty()) return -1;
        // Two pre-release suffixes are compared as text, ignoring case.
        return ap.compareToIgnoreCase(bp);
    }

    /**
     * From Android O, installing needs the user's per-app permission. Without it the update is
     * stashed, and the user is sent to grant it with the return button shown; onResume resumes the
     * download once it is granted. Cancel discards the stash. With permission, or below O, the
     * download thread starts at once.
     */
    private void startApkDownload(String tag, String apkUrl, String sha256) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateTag    = tag;
            pendingUpdateUrl    = apkUrl;
            pendingUpdateSha256 = sha256;

            new AlertDialog.Builder(this)
                .setTitle("Allow In-App Updates")
                .setMessage("Grant SysaNor permission to install updates, then tap Back to SysaNor to continue.")
                .setPositiveButton("Open Permission", (d, w) -> {
                    try {
                        showReturnOverlay();
                        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("Cancel", (d, w) -> {
                    pendingUpdateUrl    = null;
                    pendingUpdateTag    = null;
                    pendingUpdateSha256 = null;
                    applyImmersiveMode();
                })
                .show();
            return;
        }

        hideReturnOverlay();
        Toast.makeText(this, "Downloading " + tag + "...", Toast.LENGTH_SHORT).show();
        new ApkInstallThread(this, apkUrl, sha256).start();
    }

    /**
     * Receives results from both worker threads and shows them on the UI thread. A non-null
     * errorMsg means the other arguments are null. Otherwise the tag is compared with the
     * installed version: tag v1.3.0 against 1.2.9 gives a positive result and offers the update. A
     * tag of "latest" parses as all zeros and is shown as up to date.
     */
    private void onUpdateCheckResult(String tag, String apkUrl, String sha256, String source, String errorMsg) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;

            if (errorMsg != null) {
                hideReturnOverlay();
                new AlertDialog.Builder(this)
                    .setTitle("App Update")
                    .setMessage(errorMsg)
                    .setPositiveButton("OK", (d, w) -> applyImmersiveMode())
                    .show();
                return;
            }

            String current = getAppVersion();
            String srcLabel = (source != null && !source.isEmpty()) ? " via " + source : "";

            if (compareSemver(tag, current) <= 0) {
                new AlertDialog.Builder(this)
                    .setTitle("Up to Date")
                    .setMessage("SysaNor Kiosk v" + current + " is already the latest version (" + tag + srcLabel + ").")
                    .setPositiveButton("OK", (d, w) -> applyImmersiveMode())
                    .setNeutralButton("Reinstall", (d, w) -> startApkDownload(tag, apkUrl, sha256))
                    .show();
                return;
            }

            new AlertDialog.Builder(this)
                .setTitle("SysaNor " + tag + " Available")
                .setMessage("Update SysaNor Kiosk from v" + current + " to " + tag + " over Wi-Fi" + srcLabel + "?")
                .setPositiveButton("Install Update", (d, w) -> startApkDownload(tag, apkUrl, sha256))
                .setNegativeButton("Later", (d, w) -> applyImmersiveMode())
                .show();
        });
    }

    // ── Inner classes ──────────────────────────────────────────────────────────

    private static class ResolveListenerImpl implements NsdManager.ResolveListener {
        /**
         * Holds the activity and the autoConnect choice of the search that found the service, so
         * the resolved address reaches onMdnsResolved with the same mode.
         */
        private final MainActivity act;
        private final boolean autoConnect;
        ResolveListenerImpl(MainActivity act, boolean autoConnect) {
            this.act = act; this.autoConnect = autoConnect;
        }
        @Override
        public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            // The flag is cleared on failure too, otherwise no other found service could ever be
            // resolved.
            act.resolvingMdns.set(false);
        }
        @Override
        public void onServiceResolved(NsdServiceInfo serviceInfo) {
            act.resolvingMdns.set(false);
            if (serviceInfo == null || serviceInfo.getHost() == null) return;
            String host = serviceInfo.getHost().getHostAddress();
            int port = serviceInfo.getPort();
            // Proceeds only with a resolved address and a positive port. Otherwise the service is
            // skipped, and the next one found may be resolved.
            if (host != null && port > 0) {
                act.onMdnsResolved(serviceInfo.getServiceName(), host, port, autoConnect);
            }
        }
    }

    /**
     * Keeps the WebView on the saved origin and turns main-page load failures into timed
     * reconnects. Recovery from render-process crashes also goes through this client.
     */
    private static class KioskWebViewClient extends WebViewClient {
        private final MainActivity act;
        KioskWebViewClient(MainActivity act) { this.act = act; }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation, so a link to another origin, or a request
            // without a URL, simply does not load. Same-origin links load in the WebView.
            if (request == null || request.getUrl() == null) return true;
            return !act.isSameOriginAsSaved(request.getUrl().toString());
        }

        /**
         * Marks the error, shows the reconnect cover and stops the failing load, then posts one
         * reload after the current delay. removeCallbacks first means several errors from one
         * failure leave a single pending retry, though each call still doubles the next delay.
         */
        private void scheduleReconnect(WebView view) {
            act.hasLoadError = true;
            act.runOnUiThread(() -> {
                if (act.reconnectView != null) act.reconnectView.setVisibility(View.VISIBLE);
                if (view != null) {
                    try { view.stopLoading(); } catch (Exception ignored) {}
                }
            });
            int delay = act.reconnectDelayMs;
            act.reconnectDelayMs = Math.min(30000, act.reconnectDelayMs * 2);
            act.handler.removeCallbacks(act.reconnectRunnable);
            act.handler.postDelayed(act.reconnectRunnable, delay);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears the error only for the kiosk's own origin, so a new attempt can hide the
            // cover when it finishes cleanly.
            if (act.isSameOriginAsSaved(url)) act.hasLoadError = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Error pages also reach onPageFinished. The error flag keeps the cover showing and
            // the backoff unchanged for them.
            if (act.hasLoadError || !act.isSameOriginAsSaved(url)) return;

            act.reconnectDelayMs = 4000;
            act.runOnUiThread(() -> {
                if (act.reconnectView != null) act.reconnectView.setVisibility(View.GONE);
            });
        }

        /**
         * The legacy overload, used on older WebView versions. Only failures of the saved URL or
         * the page on screen trigger a reconnect, so failed subresources on the same origin are
         * ignored.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (failingUrl == null || !act.isSameOriginAsSaved(failingUrl)) return;
            String saved = act.getSavedUrl();
            String viewUrl = view != null ? view.getUrl() : null;
            if (failingUrl.equals(saved) || failingUrl.equals(viewUrl)) {
                scheduleReconnect(view);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures on the saved origin reconnect. Failed images, scripts or
            // iframes leave the page in place.
            if (request == null || !request.isForMainFrame() || request.getUrl() == null) return;
            if (act.isSameOriginAsSaved(request.getUrl().toString())) {
                scheduleReconnect(view);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // A server error (HTTP 500 or above) on the main page is handled like a network
            // failure. 4xx pages stay on screen.
            if (request != null && request.isForMainFrame()
                    && errorResponse != null && errorResponse.getStatusCode() >= 500) {
                scheduleReconnect(view);
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed. The replacement is built on the UI thread.
            act.runOnUiThread(act::recreateWebViewAfterCrash);
            return true;
        }
    }

    /**
     * Hands each found service to a resolver and falls back to manual entry when discovery cannot
     * start.
     */
    private static class DiscoveryListenerImpl implements NsdManager.DiscoveryListener {
        private final MainActivity act;
        private final boolean autoConnect;
        DiscoveryListenerImpl(MainActivity act, boolean autoConnect) {
            this.act = act; this.autoConnect = autoConnect;
        }
        @Override public void onDiscoveryStarted(String serviceType) {}
        @Override public void onDiscoveryStopped(String serviceType) {}
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // If discovery fails to start, the search dialog is closed and manual URL entry is
            // offered instead.
            act.runOnUiThread(() -> {
                act.stopMdnsDiscovery();
                act.promptForUrl();
            });
        }
        @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {}
        @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            if (serviceInfo == null || act.nsdManager == null) return;
            // compareAndSet lets only one resolve start. The flag is cleared again if
            // resolveService throws, so discovery does not stall.
            if (!act.resolvingMdns.compareAndSet(false, true)) return;
            try {
                act.nsdManager.resolveService(serviceInfo, new ResolveListenerImpl(act, autoConnect));
            } catch (Exception ignored) {
                act.resolvingMdns.set(false);
            }
        }
    }

    private static class KioskWebView extends WebView {
        private final MainActivity act;
        KioskWebView(MainActivity activity) {
            super(activity);
            this.act = activity;
        }
        // Keep JS timers alive by forcing visibility=0 (VISIBLE) when asleep.
        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            // While the screen is dark for the night, a hidden state is passed to WebView as
            // VISIBLE so its timers keep running. Otherwise the real value passes through.
            if (act.nightScreenOff && visibility != View.VISIBLE) {
                super.onWindowVisibilityChanged(View.VISIBLE);
                return;
            }
            super.onWindowVisibilityChanged(visibility);
        }
    }

    private static class NativeBridge {
        private final MainActivity act;
        NativeBridge(MainActivity activity) { act = activity; }

        @JavascriptInterface
        public String getInfo() {
            // JSON built by string concatenation. "bridge":2 lets page script detect which set of
            // bridge methods is available.
            return "{\"app\":\"perchframe-kiosk\",\"bridge\":2,\"version\":\"" + act.getAppVersion() + "\",\"device_id\":\"" + act.getFrameDeviceId() + "\",\"day_brightness\":" + act.getSavedDayBrightness() + "}";
        }
        @JavascriptInterface
        public String getDeviceId() { return act.getFrameDeviceId(); }
        @JavascriptInterface
        public String getDeviceName() { return act.getDeviceName(); }

        @JavascriptInterface
        public void setBrightness(int value) {
            // Clamped to 1..255. Only levels of 10 or more set outside night mode are saved as day
            // brightness, so dim night levels never replace it. The window value is level/255, so
            // 128 gives about 0.502.
            final int level = Math.max(1, Math.min(255, value));
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                if (!act.nightScreenOff && level >= 10) {
                    act.saveDayBrightness(level);
                }

                WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                lp.screenBrightness = level / 255f;
                act.getWindow().setAttributes(lp);

                try {
                    // With WRITE_SETTINGS permission, manual mode is set before the level so
                    // automatic brightness does not override it.
                    if (Settings.System.canWrite(act)) {
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Starts night mode: the flag, the wake and Wi-Fi locks, and a heartbeat 30 s out keep the
         * page running. The keep-screen-on flag is cleared and brightness set to its minimum, so
         * the system can turn the display off. With permission, the system timeout becomes 15000
         * ms.
         */
        @JavascriptInterface
        public void screenOff() {
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                act.nightScreenOff = true;
                act.acquireNightWakeLock();
                // Removing before posting ensures repeated screenOff calls leave one heartbeat
                // pending, not several.
                act.handler.removeCallbacks(act.nightHeartbeatRunnable);
                act.handler.postDelayed(act.nightHeartbeatRunnable, 30_000L);
                act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                lp.screenBrightness = 0.005f;
                act.getWindow().setAttributes(lp);
                try {
                    if (Settings.System.canWrite(act)) {
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 1);
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Ends night mode and wakes the display. The heartbeat and locks are stopped, a 3000 ms
         * full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on, and the saved day
         * brightness and keep-screen-on flag are restored. With permission, the system timeout is
         * set to Integer.MAX_VALUE.
         */
        @JavascriptInterface
        public void screenOn() {
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                act.nightScreenOff = false;
                act.handler.removeCallbacks(act.nightHeartbeatRunnable);
                act.releaseNightWakeLock();

                try {
                    PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) {
                        PowerManager.WakeLock wl = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                            "sysanor:wake"
                        );
                        wl.acquire(3000);
                    }
                } catch (Exception ignored) {}

                int day = act.getSavedDayBrightness();
                act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                WindowManager.LayoutParams lp = act.getWindow().getAttributes();
                lp.screenBrightness = day / 255f;
                act.getWindow().setAttributes(lp);
                try {
                    if (Settings.System.canWrite(act)) {
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                        Settings.System.putInt(act.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, day);
                    }
                } catch (Exception ignored) {}
                act.applyImmersiveMode();
            });
        }

        @JavascriptInterface
        public void setVolume(int value) {
            // Percent is clamped to 0..100 and scaled to the music stream's maximum. With a
            // maximum of 15, 50 gives 7.5, which rounds to 8.
            final int percent = Math.max(0, Math.min(100, value));
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                try {
                    AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
                    if (am != null) {
                        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((percent / 100f) * max), 0);
                    }
                } catch (Exception ignored) {}
            });
        }

        @JavascriptInterface
        public void reload() {
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                // Loading the saved URL, rather than reloading, returns to the configured page
                // with its frame parameter even if the page has moved to another same-origin path.
                String saved = act.getSavedUrl();
                if (saved != null && !saved.isEmpty()) {
                    act.webView.loadUrl(saved);
                } else {
                    act.webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void checkForUpdate() {
            act.runOnUiThread(() -> {
                if (!verifyOriginOnUI()) return;
                act.checkForAppUpdate();
            });
        }

        // Called inside runOnUiThread lambdas so that webView is only accessed from its owning thread.
        private boolean verifyOriginOnUI() {
            // A null URL, before any page has loaded, fails the check, so no action runs then.
            String url = act.webView != null ? act.webView.getUrl() : null;
            return act.isSameOriginAsSaved(url);
        }
    }

    private static class UpdateCheckThread extends Thread {
        private final MainActivity act;
        UpdateCheckThread(MainActivity act) { this.act = act; }

        /**
         * Reads the whole response as UTF-8. Line breaks are dropped, which does not change the
         * JSON being parsed.
         */
        private static String readBody(HttpURLConnection conn) throws Exception {
            StringBuilder body = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) body.append(line);
            }
            return body.toString();
        }

        /**
         * Tries the saved server first and asks GitHub Releases only when the server gave no
         * usable APK URL. Exactly one onUpdateCheckResult call reports either the chosen source or
         * an error.
         */
        @Override
        public void run() {
            String serverVersion  = "";
            String serverApkUrl   = "";
            String serverApkSha256 = "";
            String githubVersion  = "";
            String githubApkUrl   = "";
            String githubApkSha256 = "";
            String githubError    = null;

            // 1. Try the saved SysaNor server first
            String origin = act.getSavedOrigin();
            // The server step runs only when an origin is saved, with 4 s timeouts. Any failure is
            // silent and just leads to the fallback.
            if (!origin.isEmpty()) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(origin + "/flash/version.json").openConnection();
                    conn.setConnectTimeout(4000);
                    conn.setReadTimeout(4000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("User-Agent", "SysaNor-Kiosk/" + act.getAppVersion());
                    if (conn.getResponseCode() == 200) {
                        JSONObject json = new JSONObject(readBody(conn));
                        // Prefer apk_version; fall back to version
                        String ver = json.optString("apk_version", json.optString("version", "")).trim();
                        // Versions are given a v prefix to match release tags, so 1.3.0 becomes
                        // v1.3.0.
                        if (!ver.isEmpty() && !ver.startsWith("v") && !ver.startsWith("V")) ver = "v" + ver;
                        String apkUrl = json.optString("apk_url", "/flash/sysanor-kiosk.apk").trim();
                        String sha256 = json.optString("sha256", "").trim().toLowerCase();
                        // A relative apk_url, including the default path, is resolved against the
                        // saved origin. An absolute URL on another origin fails the check below,
                        // and the server result is discarded.
                        if (apkUrl.startsWith("/")) apkUrl = origin + apkUrl;
                        // Validate: must be on the same origin, otherwise reject
                        if (!ver.isEmpty() && act.isSameOriginAsSaved(apkUrl)) {
                            serverVersion   = ver;
                            serverApkUrl    = apkUrl;
                            serverApkSha256 = sha256;
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }

            // 2. Fall back to GitHub Releases only if no server result
            if (serverApkUrl.isEmpty()) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL("https://api.github.com/repos/example-owner/sysanor/releases/latest").openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestProperty("Accept", "application/vnd.github+json");
                    conn.setRequestProperty("User-Agent", "SysaNor-Kiosk/" + act.getAppVersion());

                    int code = conn.getResponseCode();
                    if (code == 200) {
                        JSONObject json = new JSONObject(readBody(conn));
                        // A missing tag_name becomes "latest", which compareSemver treats as
                        // 0.0.0.
                        githubVersion = json.optString("tag_name", "latest").trim();
                        JSONArray assets = json.optJSONArray("assets");
                        if (assets != null) {
                            for (int i = 0; i < assets.length(); i++) {
                                JSONObject asset = assets.optJSONObject(i);
                                if (asset != null && "sysanor-kiosk.apk".equals(asset.optString("name"))) {
                                    githubApkUrl = asset.optString("browser_download_url", "").trim();
                                    // GitHub digest field: "sha256:<hex>"
                                    String digest = asset.optString("digest", "").trim().toLowerCase();
                                    // "sha256:" is 7 characters, so substring(7) leaves only the
                                    // hex digest.
                                    if (digest.startsWith("sha256:")) githubApkSha256 = digest.substring(7);
                                    break;
                                }
                            }
                        }
                    } else if (code == 404) {
                        // A 404 means the repository has no published release yet.
                        githubError = "No tagged release published on GitHub yet.";
                    } else {
                        githubError = "GitHub returned HTTP " + code;
                    }
                } catch (Exception e) {
                    githubError = "Update check failed: " + e.getMessage();
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }

            // 3. Report the best result we found
            if (!serverApkUrl.isEmpty()) {
                act.onUpdateCheckResult(serverVersion, serverApkUrl, serverApkSha256, "SysaNor Server", null);
            } else if (!githubApkUrl.isEmpty()) {
                act.onUpdateCheckResult(githubVersion, githubApkUrl, githubApkSha256, "GitHub Releases", null);
            } else {
                act.onUpdateCheckResult(
                        null, null, null, null,
                        githubError != null ? githubError : "No app update available yet.");
            }
        }
    }

    /**
     * Downloads the APK straight into a PackageInstaller session while hashing it, then commits
     * the session. The final status returns to the activity as a new intent tagged with a one-time
     * token.
     */
    private static class ApkInstallThread extends Thread {
        private final MainActivity act;
        private final String apkUrl;
        private final String expectedSha256;

        ApkInstallThread(MainActivity act, String apkUrl, String sha256) {
            this.act = act;
            this.apkUrl = apkUrl;
            // Normalised to trimmed lowercase so it compares directly with the hex produced by
            // bytesToHex.
            this.expectedSha256 = sha256 != null ? sha256.trim().toLowerCase() : "";
        }

        /**
         * Two lowercase hex digits per byte. & 0xff stops negative bytes from sign-extending.
         */
        private static String bytesToHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            PackageInstaller.Session session = null;
            try {
                // The download is allowed only from the project's release download path or from
                // the saved server origin. Any other URL is rejected before connecting.
                boolean allowed =
                    (apkUrl != null && apkUrl.startsWith("https://github.com/example-owner/sysanor/releases/download/"))
                    || (apkUrl != null && act.isSameOriginAsSaved(apkUrl));

                if (!allowed) {
                    act.onUpdateCheckResult(null, null, null, null, "Blocked untrusted update URL.");
                    return;
                }

                conn = (HttpURLConnection) new URL(apkUrl).openConnection();
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(25000);
                conn.setRequestProperty("User-Agent", "SysaNor-Kiosk/" + act.getAppVersion());

                if (conn.getResponseCode() != 200) {
                    act.onUpdateCheckResult(null, null, null, null,
                        "APK download failed (HTTP " + conn.getResponseCode() + ")");
                    return;
                }

                PackageInstaller installer = act.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The session is limited to this app's own package name.
                params.setAppPackageName(act.getPackageName());
                int sessionId = installer.createSession(params);
                session = installer.openSession(sessionId);

                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (OutputStream out = session.openWrite("sysanor-kiosk.apk", 0, -1);
                     InputStream  in  = conn.getInputStream()) {
                    byte[] buf = new byte[16384];
                    int n;
                    // Each 16 KB chunk goes to both the digest and the session, so the hash covers
                    // exactly the bytes written. read returns -1 at end of stream, which ends the
                    // loop.
                    while ((n = in.read(buf)) > 0) {
                        digest.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                    // fsync makes the session data durable before the checksum check and commit.
                    session.fsync(out);
                }

                String actualHex = bytesToHex(digest.digest());
                // When a checksum was supplied it must equal the computed hash. On mismatch the
                // session is abandoned before anything is committed.
                if (!expectedSha256.isEmpty() && !expectedSha256.equals(actualHex)) {
                    session.abandon();
                    act.onUpdateCheckResult(null, null, null, null,
                        "APK checksum mismatch — update aborted.");
                    return;
                }

                String installToken = UUID.randomUUID().toString();
                // The token is stored before commit so onNewIntent can recognise the status
                // callback even if it arrives quickly.
                act.activeInstallToken = installToken;
                Intent statusIntent = new Intent(act, MainActivity.class);
                statusIntent.setPackage(act.getPackageName());
                statusIntent.putExtra("pf_install_token", installToken);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                // On Android S and later a PendingIntent must declare mutability. It is mutable
                // because the installer adds status extras to it. The session id as request code
                // gives each session its own PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) piFlags |= PendingIntent.FLAG_MUTABLE;
                PendingIntent statusPI = PendingIntent.getActivity(act, sessionId, statusIntent, piFlags);

                session.commit(statusPI.getIntentSender());
                session.close();

            } catch (Exception e) {
                // Any failure clears the token, abandons a session that was opened, and reports
                // the exception message to the user.
                act.activeInstallToken = null;
                if (session != null) try { session.abandon(); } catch (Exception ignored) {}
                act.onUpdateCheckResult(null, null, null, null, "Install failed: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }
}
