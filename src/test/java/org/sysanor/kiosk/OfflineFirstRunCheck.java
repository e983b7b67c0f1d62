/*
 * Checks first run with no network: the app asks for Wi-Fi instead of discovering, asks again on
 * return from the Wi-Fi settings, and its neutral button leads to manual URL entry.
 */
package org.sysanor.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import org.junit.Test;

/** Runs in a JVM without network interfaces (surefire execution "offline", src/test/offline/bin/java). */
public class OfflineFirstRunCheck extends KioskTestSupport {
    @Test
    public void firstRunWithoutNetworkAsksForWifi() {
        start(null, null);
        assertEquals("Connect to Wi-Fi First", title());
        // No discovery listener is registered while offline.
        assertNull(shadowOf(nsd()).getDiscoveryListeners("_sysanor._tcp."));
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

        controller.pause().stop().restart().start().resume();
        idle();
        assertEquals("Connect to Wi-Fi First", title());
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("SysaNor Server URL", title());
    }
}
