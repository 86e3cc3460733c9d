package com.daldano.portal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalMessagingServiceTest {
    private static final String BINDING = "0123456789abcdef0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final PortalMessagingService service = Robolectric.setupService(PortalMessagingService.class);
    private final SharedPreferences prefs = app.getSharedPreferences("ivt_push", Context.MODE_PRIVATE);

    private static RemoteMessage push(String binding, String tag, String url) {
        Bundle b = new Bundle();
        b.putString("binding", binding);
        b.putString("tag", tag);
        b.putString("url", url);
        return new RemoteMessage(b);
    }

    @Test
    public void newTokenDropsTheBindingOnlyWhenItChanges() {
        prefs.edit().putString("token", "first").putString("binding", BINDING).apply();
        service.onNewToken("first");
        assertEquals(BINDING, prefs.getString("binding", null));
        service.onNewToken("second");
        assertEquals("second", prefs.getString("token", null));
        assertNull(prefs.getString("binding", null));
    }

    @Test
    public void boundPushShowsFixedTextAndOpensTheFilteredUrl() {
        prefs.edit().putString("binding", BINDING).apply();
        service.onMessageReceived(push(BINDING, "ivt-42", "https://portal.northgate.example/index.php?page=fees"));
        Notification n = notifications.getNotification("ivt-42", 0);
        assertEquals("A new institute update is available. Open the app to view it.", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://portal.northgate.example/index.php?page=fees", tap.getStringExtra("notification_url"));

        service.onMessageReceived(push(BINDING, "ivt-4x", "https://evil.example/index.php"));
        Intent fallback = shadowOf(notifications.getNotification("ivt-update", 0).contentIntent).getSavedIntent();
        assertEquals("https://portal.northgate.example/index.php?page=notifications", fallback.getStringExtra("notification_url"));
    }

    @Test
    public void pushIsDroppedWhenDisabledNotAllowedOrUnbound() {
        service.onMessageReceived(push("", "ivt-1", null));
        prefs.edit().putString("binding", BINDING).apply();
        service.onMessageReceived(push("f" + BINDING.substring(1), "ivt-2", null));
        notifications.setNotificationsEnabled(false);
        service.onMessageReceived(push(BINDING, "ivt-3", null));
        notifications.setNotificationsEnabled(true);
        prefs.edit().putBoolean("enabled", false).apply();
        service.onMessageReceived(push(BINDING, "ivt-4", null));
        assertEquals(0, notifications.size());
    }
}
