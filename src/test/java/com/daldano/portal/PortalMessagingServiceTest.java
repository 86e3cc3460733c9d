/*
 * Feeds the messaging service token changes and push payloads directly, then checks the stored
 * preferences and the notifications it posts. Each push carries binding, tag and url as data, and
 * is shown only when its binding matches the stored one and notifications are allowed. BINDING is
 * shared with PushBridgeTest.
 */
package com.daldano.portal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.daldano.portal.PushBridgeTest.BINDING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalMessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final PortalMessagingService service = Robolectric.setupService(PortalMessagingService.class);
    /**
     * Mode 0 is MODE_PRIVATE; this is the store holding the app's token, binding and switches.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ivt_push", 0);

    private void push(String binding, String tag, String url) {
        Bundle b = new Bundle();
        b.putString("binding", binding);
        b.putString("tag", tag);
        b.putString("url", url);
        // Calls the service directly, as the messaging library would for a data message.
        service.onMessageReceived(new RemoteMessage(b));
    }

    private Intent tap(String tag) {
        // The intent that a tap on the notification with this tag and id 0 would send.
        return shadowOf(notifications.getNotification(tag, 0).contentIntent).getSavedIntent();
    }

    @Test
    public void newTokenDropsTheBindingOnlyWhenItChanges() {
        prefs.edit().putString("token", "first").putString("binding", BINDING).apply();
        // Same token as stored, so the binding stays.
        service.onNewToken("first");
        assertEquals(BINDING, prefs.getString("binding", null));
        // A new token is stored and the old binding removed.
        service.onNewToken("second");
        assertEquals("second", prefs.getString("token", null));
        assertFalse(prefs.contains("binding"));
    }

    @Test
    public void boundPushShowsFixedTextAndOpensTheFilteredUrl() {
        prefs.edit().putString("binding", BINDING).apply();
        push(BINDING, "ivt-42", "https://portal.northgate.example/index.php?page=fees");
        assertEquals("Northgate Academy", notifications.getNotification("ivt-42", 0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), tap("ivt-42").getComponent().getClassName());
        assertEquals("https://portal.northgate.example/index.php?page=fees", tap("ivt-42").getStringExtra("notification_url"));
        // A tag outside the accepted form with a foreign url; the test expects a notification
        // under tag ivt-update that opens the notifications page.
        push(BINDING, "ivt-4x", "https://evil.example/index.php");
        assertEquals("https://portal.northgate.example/index.php?page=notifications", tap("ivt-update").getStringExtra("notification_url"));
    }

    @Test
    public void pushIsDroppedWhenDisabledNotAllowedOrUnbound() {
        // No binding is stored yet.
        push("", "ivt-1", null);
        prefs.edit().putString("binding", BINDING).apply();
        // Differs from the stored binding only in its first character.
        push("f" + BINDING.substring(1), "ivt-2", null);
        notifications.setNotificationsEnabled(false);
        push(BINDING, "ivt-3", null);
        // Turned back on so that only the enabled preference stops the last push.
        notifications.setNotificationsEnabled(true);
        prefs.edit().putBoolean("enabled", false).apply();
        push(BINDING, "ivt-4", null);
        assertEquals(0, notifications.size());
    }
}
