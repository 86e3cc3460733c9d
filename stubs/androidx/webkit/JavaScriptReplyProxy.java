// Stand-in for androidx.webkit's JavaScriptReplyProxy: the page's side of a web message listener,
// which the page (under Robolectric, a test) implements.
package androidx.webkit;

public abstract class JavaScriptReplyProxy {
    public abstract void postMessage(String message);
}
