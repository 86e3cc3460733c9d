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

    private static final class Registration {
        final Set<String> allowedOriginRules;
        final WebMessageListener listener;

        Registration(Set<String> allowedOriginRules, WebMessageListener listener) {
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    private static final Map<WebView, Map<String, Registration>> LISTENERS = new WeakHashMap<>();

    public static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules, WebMessageListener listener) {
        LISTENERS.computeIfAbsent(webView, v -> new HashMap<>()).put(jsObjectName, new Registration(allowedOriginRules, listener));
    }

    /** The page's jsObjectName.postMessage(data) from a frame of sourceOrigin; false when nothing receives it. */
    public static boolean postFromPage(WebView webView, String jsObjectName, String data, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        Registration r = LISTENERS.getOrDefault(webView, Map.of()).get(jsObjectName);
        if (r == null) return false;
        int port = sourceOrigin.getPort();
        String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getHost() + (port == -1 || port == 443 && "https".equals(sourceOrigin.getScheme()) ? "" : ":" + port);
        if (!r.allowedOriginRules.contains(origin)) return false;
        r.listener.onPostMessage(webView, new WebMessageCompat(data), sourceOrigin, isMainFrame, replyProxy);
        return true;
    }
}
