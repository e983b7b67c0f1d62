package org.sysanor.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Test;

public class MainActivityTest extends KioskTestSupport {

    @Test
    public void launchLoadsSavedUrlWithBridge() {
        start(SERVER, null);
        assertEquals(SERVER, loaded(webView()));
        assertNotNull(shadowOf(webView()).getJavascriptInterface("SysaNorNative"));
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
