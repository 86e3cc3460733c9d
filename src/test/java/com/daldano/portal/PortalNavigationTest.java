/*
 * Starts the app from a notification intent and checks which URLs it loads, which links it keeps
 * in the WebView, and how it handles errors, back presses and page permission requests. Links pass
 * through the app's WebViewClient via Page.intercepted, where true means the app kept the URL out
 * of the WebView. A notification URL that fails the rules is replaced by FALLBACK.
 */
package com.daldano.portal;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PortalNavigationTest {
    private static final String BASE = "https://portal.northgate.example/", FALLBACK = BASE + "index.php?page=notifications";
    /**
     * Each test gets a fresh activity launched with the fees page as its notification target.
     */
    private final MainActivity activity = Page.start(new Intent().putExtra("notification_url", BASE + "index.php?page=fees"));
    private final WebView web = Page.web(activity);
    private final WebViewClient client = shadowOf(web).getWebViewClient();

    @Test
    public void notificationUrlOpensOnlyWhenSafe() {
        assertEquals(BASE + "index.php?page=fees", shadowOf(web).getLastLoadedUrl());
        // A later notification with a foreign host is not loaded; the fallback page is.
        activity.onNewIntent(new Intent().putExtra("notification_url", "https://evil.example/index.php"));
        assertEquals(FALLBACK, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void safeNotificationUrlRules() {
        assertEquals(BASE + "index.php?page=1", MainActivity.safeNotificationUrl(BASE + "index.php?page=1"));
        // An explicit 443 is the https default port, so this URL passes unchanged.
        assertEquals("https://portal.northgate.example:443/index.php", MainActivity.safeNotificationUrl("https://portal.northgate.example:443/index.php"));
        // Each is refused: plain http, a host that only begins with the portal host, another port,
        // user info before the host, a page other than index.php, and null.
        for (String unsafe : new String[]{"http://portal.northgate.example/index.php", "https://portal.northgate.example.evil/index.php",
                "https://portal.northgate.example:8443/index.php", "https://me@portal.northgate.example/index.php", BASE + "other.php", null})
            assertEquals(FALLBACK, MainActivity.safeNotificationUrl(unsafe));
    }

    @Test
    public void linksStayInsideThePortal() {
        assertFalse(Page.intercepted(web, BASE + "index.php", true, true));
        // A subframe load without a tap stays in the WebView.
        assertFalse(Page.intercepted(web, "https://ads.example/frame", false, false));
        // A foreign main-frame load without a tap is blocked with no prompt.
        assertTrue(Page.intercepted(web, "https://news.example/", true, false));
        assertTrue(Page.intercepted(web, "http://news.example/", true, true));
        // Neither blocked load, not even the tapped http link, showed a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Only a tapped https link in the main frame asks before leaving.
        assertTrue(Page.intercepted(web, "https://news.example/", true, true));
        Page.confirm("External link");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/"), browser.getData());
    }

    @Test
    public void trustedRules() {
        // Scheme and host compare without case.
        assertFalse(Page.intercepted(web, "HTTPS://PORTAL.NORTHGATE.EXAMPLE/a", true, false));
        assertFalse(Page.intercepted(web, "https://portal.northgate.example:443/a", true, false));
        assertTrue(Page.intercepted(web, "https://portal.northgate.example:8443/a", true, false));
        assertTrue(Page.intercepted(web, "https://me@portal.northgate.example/a", true, false));
    }

    @Test
    public void trustedPagesGetBlankLinksRetargetedAndBackGoesBack() {
        client.onPageFinished(web, "https://news.example/");
        // No script runs on a page outside the portal.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, BASE);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("el.target='_self'"));
        shadowOf(web).pushEntryToHistory(BASE);
        shadowOf(web).pushEntryToHistory(BASE + "index.php?page=fees");
        // History holds BASE then the fees page, so the first back press returns to BASE.
        activity.onBackPressed();
        assertEquals(BASE, web.getUrl());
        assertFalse(activity.isFinishing());
        // No earlier entry is left, so this press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsafeLoadsAndPermissionsAreRefused() {
        boolean[] refused = {false, false};
        // Passes a null SslError; the handler records whether the load was cancelled.
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { refused[0] = true; }
        }, null);
        assertEquals("Secure connection failed. Contact the institute.", ShadowToast.getTextOfLatestToast());
        // A failed subresource load shows no dialog.
        client.onReceivedError(web, Page.request(BASE + "logo.png", false, false), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(web, Page.request(BASE + "index.php", true, false), null);
        Page.confirm("Connection unavailable");
        // Confirming the dialog reloads the portal's base URL.
        assertEquals(BASE, shadowOf(web).getLastLoadedUrl());
        // A camera request from the portal's own origin is still denied.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(BASE); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { refused[1] = true; }
        });
        assertArrayEquals(new boolean[]{true, true}, refused);
    }
}
