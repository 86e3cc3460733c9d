// Stand-in for androidx.webkit's WebViewCompat web message listener, which the WebView provider
// (Chromium) implements and Robolectric lacks. Listeners are kept per WebView and object name with
// their allowed origin rules; postFromPage plays the page's call and delivers a message only where
// its origin matches a rule.
package androidx.webkit;

import android.net.Uri;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class WebViewCompat {
    public interface WebMessageListener {
        void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy);
    }

    private static final Map<WebView, Map<String, Map.Entry<Set<String>, WebMessageListener>>> LISTENERS = new WeakHashMap<>();

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, v -> new HashMap<>()).put(jsObjectName, Map.entry(allowedOriginRules, listener));
    }

    /** The page's jsObjectName.postMessage(data) from a frame of sourceOrigin; false when nothing receives it. */
    public static boolean postFromPage(WebView webView, String jsObjectName, String data, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        Map.Entry<Set<String>, WebMessageListener> listener = LISTENERS.getOrDefault(webView, Map.of()).get(jsObjectName);
        int port = sourceOrigin.getPort();
        String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getHost() + (port == -1 ? "" : ":" + port);
        if (listener == null || !listener.getKey().contains(origin)) return false;
        listener.getValue().onPostMessage(webView, new WebMessageCompat(data), sourceOrigin, isMainFrame, replyProxy);
        return true;
    }
}
