package com.evrobex.downloader4tiktok.core.reader;

import android.util.Log;

import com.evrobex.downloader4tiktok.core.manager.LayoutManager;

public final class HtmlReader {
    private static final String TAG = HtmlReader.class.getName();

    private static final int OFFSET_META = 11;

    /**
     * Returns the text from the first "https:" after the stuff4 marker up to the next double
     * quote, or "" when the marker or such a link is absent. The link must end with a quote.
     */
    public static String extractDlUrl(String downloadedHtml) {
        Log.i(TAG, "extractDlUrl()");
        String dlUrl = "";
        if (downloadedHtml.contains(LayoutManager.stuff4)) {
            String aftercho = downloadedHtml.substring(downloadedHtml.indexOf(LayoutManager.stuff4));
            if (!aftercho.contains("https:"))
                return dlUrl;
            aftercho = aftercho.substring(aftercho.indexOf("https:"));
            dlUrl = aftercho.substring(0, aftercho.indexOf("\""));
        }
        return dlUrl;
    }

    public static String extractDlFilename(String downloadedHtml) {
        Log.i(TAG, "extractDlFilename()");
        // Current epoch millis is the fallback name when stuff5 is absent.
        String dlFilename = System.currentTimeMillis() + "";
        if (downloadedHtml.contains(LayoutManager.stuff5)) {
            // Skips the marker plus OFFSET_META more characters; the name runs to the next space,
            // so one must follow.
            String aftercho = downloadedHtml.substring(downloadedHtml.indexOf(LayoutManager.stuff5) + OFFSET_META + LayoutManager.stuff5.length());
            String filename = aftercho.substring(0, aftercho.indexOf(" "));
            dlFilename = filename;
        }
        return dlFilename;
    }

}
