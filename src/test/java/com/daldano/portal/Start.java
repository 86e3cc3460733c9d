/*
 * Launches the app as the launcher would, with a notification_url taken from a system property
 * when one is set, and prints the URL the WebView loaded and the permissions the launch requested.
 * It runs as a test but asserts nothing.
 */
package com.daldano.portal;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** The start: mvn -q test -Dtest=Start [-Dnotification_url=URL] (see README.md). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("notification_url");
        if (url != null) launch.putExtra("notification_url", url);
        MainActivity activity = Page.start(launch);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        System.out.println("Loaded: " + shadowOf(Page.web(activity)).getLastLoadedUrl());
        // When no request was made, the word nothing is printed.
        System.out.println("Asked: " + (asked == null ? "nothing" : String.join(", ", asked.requestedPermissions)));
    }
}
