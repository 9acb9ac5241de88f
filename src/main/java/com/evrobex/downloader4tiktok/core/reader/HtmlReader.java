package com.evrobex.downloader4tiktok.core.reader;

import android.util.Log;

import com.evrobex.downloader4tiktok.core.manager.LayoutManager;

public final class HtmlReader {
    private static final String TAG = HtmlReader.class.getName();

    private static final int OFFSET_META = 11;

    /**
     * Returns the text from the first "https:" after consoleLinkMarker up to the next double quote,
     * or "" when the marker or such a link is absent. The link must end with a quote.
     */
    public static String extractDlUrl(String downloadedHtml) {
        Log.i(TAG, "extractDlUrl()");
        String dlUrl = "";
        if (downloadedHtml.contains(LayoutManager.consoleLinkMarker)) {
            String afterMarker = downloadedHtml.substring(downloadedHtml.indexOf(LayoutManager.consoleLinkMarker));
            if (!afterMarker.contains("https:"))
                return dlUrl;
            afterMarker = afterMarker.substring(afterMarker.indexOf("https:"));
            dlUrl = afterMarker.substring(0, afterMarker.indexOf("\""));
        }
        return dlUrl;
    }

    public static String extractDlFilename(String downloadedHtml) {
        Log.i(TAG, "extractDlFilename()");
        // Current epoch millis is the fallback name when descriptionMeta is absent.
        String dlFilename = System.currentTimeMillis() + "";
        if (downloadedHtml.contains(LayoutManager.descriptionMeta)) {
            // Skips the marker plus OFFSET_META more characters; the name runs to the next space,
            // so one must follow.
            String afterMarker = downloadedHtml.substring(downloadedHtml.indexOf(LayoutManager.descriptionMeta) + OFFSET_META + LayoutManager.descriptionMeta.length());
            dlFilename = afterMarker.substring(0, afterMarker.indexOf(" "));
        }
        return dlFilename;
    }

}
