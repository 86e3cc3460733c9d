/*
 * Posts JSON actions to the IvtNativePush listener as the portal page would, then checks the JSON
 * replies, stored preferences, permission requests and notifications. A reply echoes the request's
 * id and reports permission, with a token or a message depending on the state. Replies go into the
 * list Page.post returns, so one sent later, after a permission result, still lands there.
 */
package com.daldano.portal;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    /**
     * 48 lowercase hex characters, also used by PortalMessagingServiceTest.
     */
    static final String BINDING = "0123456789abcdef0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final SharedPreferences prefs = app.getSharedPreferences("ivt_push", 0);

    /** The app on a later launch, with or without the notification permission. */
    private MainActivity start(boolean permitted) {
        // Granted before launch, so the app sees the permission from its first check.
        if (permitted) shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Marks the first-launch request as done, so the launch asks nothing and any later request
        // comes from the bridge.
        prefs.edit().putBoolean("asked", true).apply();
        return Page.start();
    }

    private static JSONObject only(List<String> replies) throws Exception {
        // Exactly one reply, parsed as a JSON object.
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    @Test
    public void statusRepliesWithIdPermissionAndToken() throws Exception {
        JSONObject reply = only(Page.post(start(true), "{\"action\":\"status\",\"id\":\"s1\"}"));
        assertEquals("s1", reply.getString("id"));
        assertTrue(reply.getBoolean("permission"));
        assertFalse(reply.getString("token").isEmpty());
    }

    @Test
    public void allowWithoutPermissionAnswersAfterTheResult() throws Exception {
        MainActivity activity = start(false);
        // Starts from a stored opt-out.
        prefs.edit().putBoolean("enabled", false).apply();
        List<String> replies = Page.post(activity, "{\"action\":\"allow\",\"id\":\"a1\"}");
        // No reply until the permission result arrives.
        assertTrue(replies.isEmpty());
        // The result below must carry this same request code, 31.
        assertEquals(31, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // 0 is PERMISSION_GRANTED; the permission is granted before this call, as the system would
        // do.
        activity.onRequestPermissionsResult(31, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{0});
        JSONObject reply = only(replies);
        assertEquals("a1", reply.getString("id"));
        assertTrue(reply.getBoolean("permission"));
        // The page is also told through a DOM event.
        assertEquals("document.dispatchEvent(new Event('ivt:native-permission'));", shadowOf(Page.web(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void allowWithNotificationsOffOpensTheSettingsDialog() throws Exception {
        MainActivity activity = start(true);
        // Permission held, but notifications switched off for the app.
        notifications.setNotificationsEnabled(false);
        JSONObject off = only(Page.post(activity, "{\"action\":\"allow\"}"));
        assertFalse(off.getBoolean("permission"));
        // A message explains the state and no token is handed out.
        assertTrue(off.has("message") && !off.has("token"));
        Page.confirm("Allow institute notifications");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The dialog's positive button opens this app's notification settings.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals("com.daldano.portal", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void boundStoresTheBindingAndStopDropsIt() throws Exception {
        MainActivity activity = start(true);
        assertEquals("b1", only(Page.post(activity, "{\"action\":\"bound\",\"id\":\"b1\",\"binding\":\"" + BINDING + "\"}")).getString("id"));
        // The uppercase form of the binding gets no reply and leaves the stored value as it was.
        assertTrue(Page.post(activity, "{\"action\":\"bound\",\"binding\":\"" + BINDING.toUpperCase() + "\"}").isEmpty());
        assertEquals(BINDING, prefs.getString("binding", null));
        // Posts a notification so stop can be seen clearing it.
        app.getSystemService(NotificationManager.class).notify("ivt-1", 0, new Notification.Builder(app, PortalMessagingService.CHANNEL).setSmallIcon(R.drawable.ic_notification).build());
        JSONObject stopped = only(Page.post(activity, "{\"action\":\"stop\",\"id\":\"t1\"}"));
        assertEquals("t1", stopped.getString("id"));
        // Stop reports no permission, removes the binding and stores enabled as false.
        assertFalse(stopped.getBoolean("permission") || prefs.contains("binding") || prefs.getBoolean("enabled", true));
        assertEquals(0, notifications.size());
    }

    @Test
    public void messagesFromElsewhereGetNoReply() {
        MainActivity activity = start(true);
        String status = "{\"action\":\"status\"}";
        // Another origin gets no reply.
        assertTrue(Page.post(activity, status, "https://evil.example", true).isEmpty());
        // The portal's origin from a subframe gets no reply either.
        assertTrue(Page.post(activity, status, "https://portal.northgate.example", false).isEmpty());
        // Once the WebView shows the portal host on another port, even a main-frame message from
        // the portal origin is ignored.
        Page.web(activity).loadUrl("https://portal.northgate.example:8443/");
        assertTrue(Page.post(activity, status).isEmpty());
    }
}
