/*
 * Callbacks reporting a found download URL, file name or thumbnail, or a read error.
 */
package com.evrobex.downloader4tiktok.listener;

public interface ReaderListener {
    void onFoundDownloadUrl(String dlUrl);
    void onFoundDlFilename(String dlFilename);
    void onFoundThumbnail(String thumbnailUrl);
    void onReaderError();
}
