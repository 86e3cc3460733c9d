/*
 * Launches the app twice and checks the first launch's window, WebView and notification setup, and
 * that only the first launch asks for the notification permission.
 */
package com.daldano.portal;

import android.app.NotificationManager;
import android.graphics.Color;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenPortalTest {
    @Test
    public void launchOpensThePortalSecurelyAndAsksForNotificationsOnce() {
        MainActivity first = Page.start();
        // FLAG_SECURE is one bit of the window flags, so a nonzero mask means the window is marked
        // secure.
        assertTrue((first.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(Color.rgb(241, 245, 252), first.getWindow().getStatusBarColor());
        assertTrue(Page.web(first).getSettings().getJavaScriptEnabled());
        assertEquals("https://portal.northgate.example/", shadowOf(Page.web(first)).getLastLoadedUrl());
        assertArrayEquals(new String[]{"android.permission.POST_NOTIFICATIONS"}, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        assertNotNull(first.getSystemService(NotificationManager.class).getNotificationChannel(PortalMessagingService.CHANNEL));

        // Preferences written during the first launch are still there, so the test expects this
        // launch not to ask again.
        MainActivity second = Page.start();
        assertNull(shadowOf(second).getLastRequestedPermission());
    }
}
