package com.daldano.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> page = answers::add;

    /** The page's file input, as the WebView describes it. */
    private static final WebChromeClient.FileChooserParams INPUT = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); }
    };

    private ShadowActivity.IntentForResult choose(MainActivity activity) {
        shadowOf(Page.web(activity)).getWebChromeClient().onShowFileChooser(Page.web(activity), page, INPUT);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickedFileReachesThePage() {
        MainActivity activity = Page.start();
        ShadowActivity.IntentForResult chooser = choose(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri picked = Uri.parse("content://com.example.files/document/7");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void cancelledOrUnstartableChooserAnswersNull() {
        MainActivity activity = Page.start();
        shadowOf(activity).receiveResult(choose(activity).intent, Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(activity);
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }
}
