/*
 * Callbacks for conversion, download, button click, invalid URL and download-failure events.
 */
package com.evrobex.downloader4tiktok.listener;

public interface EventListener {
    void eventConversion(String id);
    void eventDownload(String pageUrl);
    void eventButtonClick(String btn);
    void eventInvalidUrl(String url);
    void eventDownloadFail();
}
