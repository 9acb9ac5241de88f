/*
 * Builds one system DownloadManager request from values stored in preferences and queues it. The
 * calling activity supplies both the download service and its PrefsManager, so the download url,
 * file name and extension must be stored before start is called.
 */
package com.evrobex.downloader4tiktok.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evrobex.downloader4tiktok.activity.MainActivity;

public class Downloader {
    private static final String TAG = Downloader.class.getCanonicalName();

    String fileDir, fileName;
    Uri fileUri;
    DownloadManager downloadManager;

    public Downloader() {
    }

    public void start(String url, MainActivity main) {
        Log.i(TAG, "start called on url: " + url);

        // The system-wide download service shows the download in the notification bar
        downloadManager = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);

        // store url | filename | extension and location
        fileUri = Uri.parse(url = main.prefsManager.getDownloadUrl());
        // No dot is added between the two parts, so the dot must already be part of one of the
        // stored values.
        fileName = main.prefsManager.getDlFilename() + main.prefsManager.getDlExtension();

        Log.i(TAG, "target url, filename:\n" + url + ", " + fileName);

        // DownloadManager.Request accepts only http and https uris and throws
        // IllegalArgumentException for anything else, including an empty stored url.
        DownloadManager.Request request = new DownloadManager.Request(fileUri);
        request.setTitle("TokLoader");
        request.setDescription("video");

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, fileName);

        request.setVisibleInDownloadsUi(true);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.allowScanningByMediaScanner();

        downloadManager.enqueue(request);
    }
}
