package com.daldano.portal;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, with the launcher intent, or with the notification_url
 * extra when that system property is set; prints the URL loaded and the permission asked for.
 * Run it with: mvn -q test -Dtest=Start [-Dnotification_url=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String url = System.getProperty("notification_url");
        if (url != null) launch.putExtra("notification_url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Asked: " + (asked == null ? "nothing" : String.join(", ", asked.requestedPermissions)));
    }
}
