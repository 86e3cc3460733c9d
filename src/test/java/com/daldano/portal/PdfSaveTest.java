/*
 * Serves the portal host over HTTPS from a local server, taps PDF links in the WebView, and checks
 * what the app writes into the document the user picked. A test taps a link, answers the
 * create-document picker, then polls the main looper until a toast shows the save has ended. The
 * server records each request's Cookie header, so a test can check which cookies the download
 * carried.
 */
package com.daldano.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The portal, served on 127.0.0.1:443 over TLS: print.php answers a PDF, other paths a page. */
@RunWith(RobolectricTestRunner.class)
public class PdfSaveTest {
    private static final String BASE = "https://portal.northgate.example/";
    private final MainActivity activity = Page.start();
    private final WebView web = Page.web(activity);
    private HttpsServer portal;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String cookie;

    @Before
    public void servePortal() throws Exception {
        char[] password = "northgate".toCharArray();
        // One PKCS12 store serves as both key and trust material, so a client with this context
        // trusts the server's own certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("/portal.p12"), password);
        KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX");
        km.init(keys, password);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Sets the default for HttpsURLConnection in this process, so connections made that way
        // trust the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Backlog 0 takes the system default; port 443 matches the portal URLs, which carry no
        // port.
        portal = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        portal.setHttpsConfigurator(new HttpsConfigurator(tls));
        portal.createContext("/", exchange -> {
            cookie = exchange.getRequestHeaders().getFirst("Cookie");
            // Only the exact path /print.php gets a PDF; the query string is ignored, so
            // statement.php?format=pdf gets HTML.
            boolean pdf = exchange.getRequestURI().getPath().equals("/print.php");
            exchange.getResponseHeaders().set("Content-Type", pdf ? "application/pdf" : "text/html");
            byte[] body = (pdf ? "%PDF-1.4\n" : "<p>hi</p>").getBytes();
            // The length is sent before the body, so body.length must match what is written next.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        portal.start();
    }

    @After
    public void stopPortal() {
        // Stops at once and frees port 443 for the next test's server.
        portal.stop(0);
    }

    /** Taps link, which opens the picker; a document is picked, or none; waits for the save's toast. */
    private String save(String link, boolean picked) throws InterruptedException {
        // A tapped main-frame link, which the app must take out of the WebView.
        assertTrue(Page.intercepted(web, link, true, true));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://com.example.documents/document/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Anything the app writes to document lands in saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(picker, picked ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent().setData(document));
        // Polls up to 500 times, 20 ms apart (about 10 seconds), idling the main looper so the
        // app's posted work and its toast can run; a cancelled picker skips the wait.
        for (int i = 0; picked && i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Empty when the app wrote nothing.
        return saved.toString();
    }

    @Test
    public void pdfLinkIsSavedWithTheWebViewsCookies() throws Exception {
        CookieManager.getInstance().setCookie(BASE, "PHPSESSID=abc123");
        assertEquals("%PDF-1.4\n", save(BASE + "print.php?receipt=7", true));
        // The server saw the cookie set through the WebView's CookieManager, so the app's request
        // carried it.
        assertEquals("PHPSESSID=abc123", cookie);
        assertEquals("PDF saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyPortalPdfsAreSaved() throws Exception {
        assertEquals("", save(BASE + "print.php", false));
        // statement.php opens the picker and a document is picked, but the server answers HTML, so
        // nothing is saved and the failure toast shows.
        assertEquals("", save(BASE + "statement.php?format=pdf", true));
        assertEquals("Could not save PDF. Please try again.", ShadowToast.getTextOfLatestToast());
        // The uppercase format=PDF still opens the picker, which save asserts before cancelling.
        save(BASE + "attendance-export.php?format=PDF", false);
        assertFalse(Page.intercepted(web, BASE + "attendance-export.php?format=csv", true, true));
        assertFalse(Page.intercepted(web, BASE + "statement.php", true, true));
        // A zip download offered by the WebView is refused with a toast.
        shadowOf(web).getDownloadListener().onDownloadStart(BASE + "timetable.zip", "", "", "application/zip", 9);
        assertEquals("This download is not supported in the app.", ShadowToast.getTextOfLatestToast());
    }
}
