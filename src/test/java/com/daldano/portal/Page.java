package com.daldano.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app as its host starts it, and the WebView that shows the portal page. */
final class Page {
    private Page() {
    }

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The WebView's request for url; the page's tap gives the gesture. */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Whether the app's WebViewClient keeps url out of the WebView. */
    static boolean intercepted(WebView web, String url, boolean mainFrame, boolean gesture) {
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, mainFrame, gesture));
    }

    /** The user reads the latest dialog's title and taps its positive button. */
    static void confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The page posts json to IvtNativePush from a frame of origin; the list gathers the app's replies. */
    static List<String> post(Activity activity, String json, String origin, boolean mainFrame) {
        List<String> replies = new ArrayList<>();
        WebViewCompat.postFromPage(web(activity), "IvtNativePush", json, Uri.parse(origin), mainFrame, new JavaScriptReplyProxy() {
            @Override
            public void postMessage(String message) {
                replies.add(message);
            }
        });
        return replies;
    }

    static List<String> post(Activity activity, String json) {
        return post(activity, json, "https://portal.northgate.example", true);
    }
}
