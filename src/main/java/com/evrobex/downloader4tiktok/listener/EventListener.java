package com.evrobex.downloader4tiktok.listener;

/**
 * Callbacks for conversion, download and button-click outcomes.
 */
public interface EventListener {
    void eventConversion(String dlUrl);
    void eventDownload(String dlFilename);
    void eventButtonClick(String clipboardUrl);
    void eventInvalidUrl(String dlUrl);
    void eventDownloadFail();
}
