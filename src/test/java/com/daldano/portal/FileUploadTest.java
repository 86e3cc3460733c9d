/*
 * Opens the page's file chooser through the app's WebChromeClient, answers the chooser the app
 * launches, and checks what the page's callback gets. Each answer is appended to answers, so
 * entries follow the order of choose calls.
 */
package com.daldano.portal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private final MainActivity activity = Page.start();
    /**
     * Every Uri[] the app hands to the chooser callback, in call order; a null entry is an answer
     * with no file.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /** The page's file input opens the chooser that the WebView describes. */
    private void choose() {
        // Asks for a chooser of any file type; createIntent gives a GET_CONTENT intent for the app
        // to launch.
        shadowOf(Page.web(activity)).getWebChromeClient().onShowFileChooser(Page.web(activity), answers::add, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    private Intent chooser() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void pickedFileReachesThePage() {
        choose();
        Intent chooser = chooser();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = Uri.parse("content://com.example.files/document/7");
        // Returns the picked Uri as the result data, as a document picker does on success.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
    }

    @Test
    public void cancelledOrUnstartableChooserAnswersNull() {
        choose();
        shadowOf(activity).receiveResult(chooser(), Activity.RESULT_CANCELED, null);
        // From here Robolectric refuses to start an activity that nothing resolves, so the next
        // chooser cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose();
        // Two null answers: the first from the cancel, the second from the chooser that failed to
        // start.
        assertArrayEquals(new Uri[][]{null, null}, answers.toArray());
    }
}
