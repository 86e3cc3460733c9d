// Stand-in for androidx.webkit's WebViewFeature: the WebView provider (Chromium) that reports
// features is missing under Robolectric, so this reports the one feature these stand-ins give.
package androidx.webkit;

public class WebViewFeature {
    public static final String WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER";

    public static boolean isFeatureSupported(String feature) {
        return WEB_MESSAGE_LISTENER.equals(feature);
    }
}
