/*
 * Tests the text rules with no activity involved: taking the download link and the file name out
 * of page text, and turning a raw name into a file name.
 */
package com.evrobex.downloader4tiktok.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrobex.downloader4tiktok.core.manager.SafetyManager;
import com.evrobex.downloader4tiktok.core.reader.HtmlReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    @Test
    public void extractDlUrlTakesQuotedHttpsLinkAfterMarker() {
        // The quoted https link after the "download-link" marker is taken, and the unquoted link
        // before the marker is passed over.
        assertEquals("https://dl.example.com/v.mp4",
                HtmlReader.extractDlUrl("x https://a.example.com/ download-link: \"https://dl.example.com/v.mp4\" y"));
        assertEquals("no marker", "", HtmlReader.extractDlUrl("\"https://dl.example.com/v.mp4\""));
        assertEquals("no link", "", HtmlReader.extractDlUrl("download-link \"\""));
    }

    @Test
    public void extractDlFilenameReadsDescriptionOrFallsBackToTime() {
        // The content comes with escaped quotes, as the page script returns it, and only its first
        // word is used; without a description the name is digits only.
        assertEquals("Cats", HtmlReader.extractDlFilename("<meta name=\\\"description\\\" content=\\\"Cats on a roof\\\">"));
        assertTrue(HtmlReader.extractDlFilename("<meta name=\"keywords\">").matches("\\d+"));
    }

    @Test
    public void formatFileNameRules() {
        // Only letters, digits and underscores survive, and results are cut to 29 characters.
        // Leading underscores are dropped while at least one other character remains. A name left
        // empty becomes "tokloader_video".
        assertEquals("MyClipmp4", SafetyManager.formatFileName("My Clip!.mp4"));
        assertEquals("abcdefghijklmnopqrstuvwxyz012", SafetyManager.formatFileName("abcdefghijklmnopqrstuvwxyz0123456789"));
        assertEquals("clip", SafetyManager.formatFileName("__#clip"));
        assertEquals("_", SafetyManager.formatFileName("___"));
        assertEquals("tokloader_video", SafetyManager.formatFileName("?!. "));
    }
}
