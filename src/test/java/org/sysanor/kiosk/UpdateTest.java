/*
 * Tests the update check and APK install against a local HttpServer that plays the SysaNor
 * server's /flash routes and, through a JVM-wide https handler, the GitHub release feed and its
 * downloads. Each test registers routes, starts the app pointed at the server's origin, triggers a
 * check from the menu or the bridge, then waits for the app's background threads and drains the
 * looper before reading the dialog or toast. Installs go through Robolectric's package installer;
 * the status intent that a committed session starts is captured and replayed through onNewIntent
 * with various status extras.
 */
package org.sysanor.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The update check and the APK install against a SysaNor server (and the GitHub feed) played on 127.0.0.1. */
public class UpdateTest extends KioskTestSupport {
    /**
     * Body served for each APK download; tests hash it to build matching or mismatching checksums.
     */
    private static final byte[] APK = "PK fake apk body".getBytes(StandardCharsets.UTF_8);
    private static final String GITHUB_FEED = "/repos/example-owner/sysanor/releases/latest";

    private HttpServer server;
    /**
     * Maps a request path to {status, body bytes}; concurrent because the server's thread reads it
     * while the test thread writes.
     */
    private final Map<String, Object[]> routes = new ConcurrentHashMap<>();
    private String origin;

    static {
        // Test-only: https (the GitHub hosts) is answered by the local server whose port is set below.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("kiosk.test.github.port"), u.getFile()).openConnection();
            }
        });
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Unrouted paths get 404 with an empty body.
            Object[] route = routes.getOrDefault(exchange.getRequestURI().getPath(), new Object[]{404, new byte[0]});
            byte[] body = (byte[]) route[1];
            // A length of -1 sends headers with no body; otherwise the exact byte count is
            // declared.
            exchange.sendResponseHeaders((Integer) route[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before any request, so the https handler above reaches this test's server.
        System.setProperty("kiosk.test.github.port", String.valueOf(server.getAddress().getPort()));
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the APK is routed by default; a test that serves no version.json gets 404 from the
        // server feed.
        serve("/flash/sysanor-kiosk.apk", 200, APK);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, int status, Object body) {
        // Byte arrays are stored as they are; anything else becomes UTF-8 text.
        routes.put(path, new Object[]{status, body instanceof byte[] ? body : String.valueOf(body).getBytes(StandardCharsets.UTF_8)});
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex, two digits per byte; one test sends it upper-cased and still expects the
        // offer and install to proceed.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private void startKiosk() {
        // The saved URL is this server's origin plus the frame parameter, so the app's /flash
        // requests reach the routes above.
        start(origin + "/?frame=frame-device", null);
    }

    /** Waits for the app's update threads to end, then runs what they handed to the UI thread. */
    private static void finishBackgroundWork() throws InterruptedException {
        // Joins each thread whose class is nested in MainActivity (name starting with
        // "MainActivity$"), waiting up to 15 s for each.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().startsWith(MainActivity.class.getName() + "$")) t.join(15000);
        }
        // Runs what those threads posted to the main looper.
        idle();
    }

    private void checkFromMenu() throws Exception {
        clickItemOfMenu("Check for App Update");
        assertEquals("Checking for SysaNor app updates...", ShadowToast.getTextOfLatestToast());
        finishBackgroundWork();
    }

    private void allowInstalls(boolean allowed) {
        // Sets the package manager's answer on whether this app may request package installs,
        // which decides whether installing proceeds or first asks for the unknown-sources
        // permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    /** Presses the dialog's install button and returns the status intent that the committed session hands back. */
    private Intent install(int button) throws Exception {
        clickButton(button);
        finishBackgroundWork();
        // The commit is expected to start MainActivity with an install token; tests reuse this
        // intent as the base for simulated status callbacks.
        Intent status = nextStarted();
        assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
        assertTrue(status.hasExtra("pf_install_token"));
        return status;
    }

    @Test
    public void newerServerVersionIsOfferedAndInstalls() throws Exception {
        // An apk_version above 0.1.0 with a matching sha256 makes the server feed offer the
        // update.
        serve("/flash/version.json", 200, "{\"apk_version\":\"0.2.0\",\"sha256\":\"" + sha256(APK).toUpperCase() + "\"}");
        startKiosk();
        allowInstalls(true);
        checkFromMenu();
        assertEquals("SysaNor v0.2.0 Available", title());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("via SysaNor Server?"));
        assertEquals("Later", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Install Update", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // A success status is added now but replayed only at the end.
        Intent status = install(AlertDialog.BUTTON_POSITIVE)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);

        // A status carrying another token is ignored: the latest toast is still the download
        // notice.
        Intent foreign = new Intent(status).putExtra("pf_install_token", "another-session");
        controller.newIntent(foreign);
        idle();
        assertEquals("Downloading v0.2.0...", ShadowToast.getTextOfLatestToast());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action makes the app start the confirmation intent carried in EXTRA_INTENT.
        controller.newIntent(new Intent(status)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", nextStarted().getAction());

        controller.newIntent(status);
        idle();
        assertEquals("SysaNor updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameOrPreReleaseVersionIsUpToDate() throws Exception {
        // A server version equal to the installed 0.1.0 is up to date, yet Reinstall is still
        // offered.
        serve("/flash/version.json", 200, "{\"version\":\"0.1.0\"}");
        startKiosk();
        checkFromMenu();
        assertEquals("Up to Date", title());
        assertEquals("Reinstall", dialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog().dismiss();

        // apk_version is read in place of version, and a pre-release of 0.1.0 is not newer than
        // 0.1.0, so the 9.0.0 in version changes nothing.
        serve("/flash/version.json", 200, "{\"apk_version\":\"v0.1.0-beta1\",\"version\":\"9.0.0\"}");
        bridge("checkForUpdate");
        finishBackgroundWork();
        assertEquals("Up to Date", title());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void crossOriginApkFallsBackToGitHubFeed() throws Exception {
        // The server's APK lies on another origin, so the check falls back to the GitHub feed; the
        // APK asset carries its digest as "sha256:" plus hex.
        serve("/flash/version.json", 200, "{\"apk_version\":\"0.9.0\",\"apk_url\":\"http://other.example/sysanor-kiosk.apk\"}");
        serve(GITHUB_FEED, 200, "{\"tag_name\":\"v0.2.0\",\"assets\":[{\"name\":\"notes.txt\"},{\"name\":\"sysanor-kiosk.apk\","
            + "\"browser_download_url\":\"https://github.com/example-owner/sysanor/releases/download/v0.2.0/sysanor-kiosk.apk\","
            + "\"digest\":\"sha256:" + sha256(APK) + "\"}]}");
        // The github.com download path, answered locally through the https handler.
        serve("/example-owner/sysanor/releases/download/v0.2.0/sysanor-kiosk.apk", 200, APK);
        startKiosk();
        allowInstalls(true);
        checkFromMenu();
        assertEquals("SysaNor v0.2.0 Available", title());
        assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("via GitHub Releases?"));
        install(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void bothFeedsFailingShowsTheError() throws Exception {
        // version.json is unrouted and gets 404, the feed answers 500, and the dialog reports the
        // feed's error.
        serve(GITHUB_FEED, 500, "");
        startKiosk();
        checkFromMenu();
        assertEquals("App Update", title());
        assertEquals("GitHub returned HTTP 500", shadowOf(dialog()).getMessage());
    }

    @Test
    public void installWaitsForUnknownSourcesPermission() throws Exception {
        serve("/flash/version.json", 200, "{\"apk_version\":\"0.1.0\",\"sha256\":\"" + sha256(APK) + "\"}");
        startKiosk();
        // Without install permission, Reinstall leads to a dialog that opens the unknown-sources
        // settings for this package, and no install starts yet.
        allowInstalls(false);
        checkFromMenu();
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Allow In-App Updates", title());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:org.sysanor.kiosk", settings.getDataString());
        assertNull(nextStarted());

        allowInstalls(true);
        // Resuming with the permission now granted carries on the pending install without another
        // button press.
        controller.pause().stop().restart().start().resume();
        finishBackgroundWork();
        Intent status = nextStarted();
        assertTrue(status.hasExtra("pf_install_token"));
        // A failure status shows its EXTRA_STATUS_MESSAGE in the toast.
        controller.newIntent(new Intent(status)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures do not match"));
        idle();
        assertEquals("Update failed: signatures do not match", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void untrustedUrlIsBlocked() throws Exception {
        // With no server version.json, the feed offers an APK on a host the app refuses; no
        // installer session is created.
        serve(GITHUB_FEED, 200, "{\"tag_name\":\"v0.2.0\",\"assets\":[{\"name\":\"sysanor-kiosk.apk\","
            + "\"browser_download_url\":\"https://downloads.example.net/sysanor-kiosk.apk\"}]}");
        startKiosk();
        allowInstalls(true);
        checkFromMenu();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        finishBackgroundWork();
        assertEquals("App Update", title());
        assertEquals("Blocked untrusted update URL.", shadowOf(dialog()).getMessage());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void failedDownloadsAbortAndInstallNothing() throws Exception {
        // A relative apk_url is fetched from the server; its 404 ends the download with an error
        // dialog.
        serve("/flash/version.json", 200, "{\"apk_version\":\"0.2.0\",\"apk_url\":\"/flash/missing.apk\"}");
        startKiosk();
        allowInstalls(true);
        checkFromMenu();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        finishBackgroundWork();
        assertEquals("APK download failed (HTTP 404)", shadowOf(dialog()).getMessage());

        // A checksum of other bytes aborts after download: no session is left and no status intent
        // has been started.
        serve("/flash/version.json", 200, "{\"apk_version\":\"0.2.0\",\"sha256\":\"" + sha256(new byte[]{1}) + "\"}");
        checkFromMenu();
        clickButton(AlertDialog.BUTTON_POSITIVE);
        finishBackgroundWork();
        assertEquals("APK checksum mismatch — update aborted.", shadowOf(dialog()).getMessage());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertNull(nextStarted());
    }
}
