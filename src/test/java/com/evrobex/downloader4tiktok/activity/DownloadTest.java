/*
 * Robolectric tests for the download button on MainActivity. Each test launches the activity and
 * hands it a file name and a download link through its reader callbacks. It then clicks download
 * and checks the request queued in the shadow DownloadManager, the toasts, and the state after a
 * completion broadcast. Storage permission decides whether a click queues anything.
 * completeDownload has to follow the click, because the completion receiver is checked to be
 * unregistered once it has run.
 */
package com.evrobex.downloader4tiktok.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.evrobex.downloader4tiktok.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity activity;
    private ShadowApplication app;
    private ShadowDownloadManager downloads;

    @Before
    public void showPreview() {
        // setup() drives the activity through create, start and resume, so the layout and
        // listeners exist before any view is touched.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = shadowOf(activity.getApplication());
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The reader callbacks are called directly, so each test starts from a found video without
        // loading any page.
        activity.onFoundDlFilename("clip");
        activity.onFoundDownloadUrl("https://dl.example.com/v.mp4");
    }

    /**
     * Sends the system completion broadcast, then idles the main looper so the activity's receiver
     * has run and shown its toast before the next assertion.
     */
    private void completeDownload() {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadEnqueuesVideoAndCompletionShowsFinish() {
        // The permission is granted first; without it a click only asks for permission, as the
        // second test shows.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((EditText) activity.findViewById(R.id.filename_edittext)).setText("My clip!");

        activity.findViewById(R.id.btn_download).performClick();

        // Analytics events are logged under the tag FirebaseAnalytics as the event name, a space,
        // then the parameters, so the prefix check matches the event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("file_download ")));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals("https://dl.example.com/v.mp4", shadowOf(request).getUri().toString());
        // "My clip!" becomes "Myclip" because the space and "!" are dropped, and the file goes
        // under Movies with the .mp4 extension.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Movies/Myclip.mp4"));
        assertEquals("TokLoader", shadowOf(request).getTitle());
        assertEquals("Downloading…", ShadowToast.getTextOfLatestToast());

        completeDownload();

        assertEquals("Downloaded to Movies/Myclip", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_edit).getVisibility());
        // After completion no receiver for ACTION_DOWNLOAD_COMPLETE may remain, so a later
        // broadcast reaches nothing.
        assertFalse(app.hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
    }

    @Test
    public void clickWithoutPermissionAsksAndStopsThenOneDownloadGivesOneToast() {
        // With no permission granted yet, the click queues no request and records a permission
        // request instead.
        activity.findViewById(R.id.btn_download).performClick();
        assertEquals(0, downloads.getRequestCount());
        assertNotNull(shadowOf(activity).getLastRequestedPermission());

        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((EditText) activity.findViewById(R.id.filename_edittext)).setText("");
        activity.findViewById(R.id.btn_download).performClick();
        // The count is taken after the click, so only toasts caused by the completion are counted,
        // and exactly one must follow.
        int toasts = ShadowToast.shownToastCount();
        completeDownload();

        assertEquals("one toast", toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Downloaded to Movies/tokloader_video", ShadowToast.getTextOfLatestToast());
    }
}
