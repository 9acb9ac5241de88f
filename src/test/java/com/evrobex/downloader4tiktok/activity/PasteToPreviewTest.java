/*
 * Robolectric tests for the path from a pasted link to a video preview. Text in the search bar is
 * checked and loaded into the hidden preview WebView. A finished content page has its HTML
 * returned by a script, and the file name is taken from it. An intercepted thumbnail request saves
 * the thumbnail address and loads the converter page, whose finish runs a script holding the
 * original link. A console message with "download-link" then gives the download address and shows
 * the download button. Each step is driven by calling the clients the activity set on the WebView,
 * so no network is used.
 */
package com.evrobex.downloader4tiktok.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.evrobex.downloader4tiktok.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PasteToPreviewTest {
    // The converter page's address, as the app decodes it.
    private static final String CONVERTER = new String(Base64.decode(MainActivity.getStuff1(), Base64.CRLF));
    private MainActivity activity;
    private WebView webView;
    /**
     * The shadow gives the last loaded URL, the last evaluated script and its callback, and the
     * clients the activity registered.
     */
    private ShadowWebView web;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.preview_webview);
        web = shadowOf(webView);
    }

    private EditText searchField() {
        // The search bar keeps its text field as its first child, and setting that field's text
        // fires the activity's watcher.
        return (EditText) ((ViewGroup) activity.findViewById(R.id.main_search_bar)).getChildAt(0);
    }

    /**
     * True when an analytics event with that name has been logged.
     */
    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith(event + " "));
    }

    /**
     * Reports the page as finished and idles the main looper 200 ms so the script evaluation has
     * been made. It then answers the callback with a JSON-quoted string, the form
     * evaluateJavascript returns, that starts with the MVX marker and holds a meta description.
     */
    private void finishContentPage(String url, String description) {
        web.getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"MVX<head><meta name=\\\"description\\\" content=\\\"" + description + " more words\\\"></head>\"");
    }

    /**
     * Delivers text as a LOG-level console message, the channel the converter page's script uses
     * to hand back the link.
     */
    private void consoleMessage(String text) {
        web.getWebChromeClient().onConsoleMessage(new ConsoleMessage(text, "", 1, ConsoleMessage.MessageLevel.LOG));
    }

    @Test
    public void pastedLinkLoadsInHiddenWebViewWithLoader() {
        searchField().setText("https://www.tiktok.com/@user/video/1");

        assertEquals("https://www.tiktok.com/@user/video/1", web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glowing_loader).getVisibility());
        // The search bar stays disabled while the page loads.
        assertFalse(activity.findViewById(R.id.main_search_bar).isEnabled());
    }

    @Test
    public void searchBarWatcherBranches() {
        searchField().setText("h");
        // A single character, as when typing starts, neither loads nor warns.
        assertNull("one typed character does nothing", web.getLastLoadedUrl());

        searchField().setText("not a link");
        assertNull(web.getLastLoadedUrl());
        assertEquals(activity.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("invalid_url"));

        // Leading spaces are trimmed before the text is checked and loaded.
        searchField().setText("  https://www.tiktok.com/@user/video/2");
        assertEquals("leading space trimmed", "https://www.tiktok.com/@user/video/2", web.getLastLoadedUrl());

        // Deleting one character from the field keeps the stored download URL. Clearing it resets
        // the URL, hides the loader and enables the bar again.
        activity.prefsManager.setDownloadUrl("https://dl.example.com/v.mp4");
        searchField().getText().delete(0, 1);
        assertEquals("one deleted character keeps the link", "https://dl.example.com/v.mp4",
                activity.prefsManager.getDownloadUrl());
        searchField().setText("");
        assertEquals("", activity.prefsManager.getDownloadUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.glowing_loader).getVisibility());
        assertTrue(activity.findViewById(R.id.main_search_bar).isEnabled());
    }

    @Test
    public void finishedContentPageGivesSanitisedFileName() {
        // The description "My_clip!#fun more words" gives its first word, and dropping "!" and "#"
        // while keeping "_" leaves "My_clipfun".
        finishContentPage("https://www.tiktok.com/@user/video/3", "My_clip!#fun");

        assertEquals("'MVX'+document.documentElement.innerHTML;", web.getLastEvaluatedJavascript());
        assertEquals("My_clipfun", activity.prefsManager.getDlFilename());
        assertEquals("Movies", activity.prefsManager.getDlDirectory());
        assertEquals(".mp4", activity.prefsManager.getDlExtension());
    }

    @Test
    public void thumbnailRequestLoadsConverterAndThumbnail() throws Exception {
        // Picasso gets its context through this provider, so it must be set up before any image
        // load.
        Robolectric.setupContentProvider(PicassoProvider.class);
        File thumb = File.createTempFile("p16-sign-", ".png");
        thumb.deleteOnExit();
        // The decoded bytes are written as the thumbnail file, whose name starts with p16-sign-,
        // like the thumbnail address used in the last test.
        Files.write(thumb.toPath(), Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==", 0));
        String url = Uri.fromFile(thumb).toString();
        // Any method called on this proxy returns the file's URI, so the request's getUrl gives
        // that address.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));

        web.getWebViewClient().shouldInterceptRequest(webView, request);

        assertEquals(url, activity.prefsManager.getThumbUrl());
        assertEquals(CONVERTER, web.getLastLoadedUrl());
        // Picasso loads off the main thread, so the loop alternates idling the main looper and
        // sleeping 50 ms. After at most 200 rounds, about 10 s of sleep, it stops, or sooner once
        // "Finishing…" is the latest toast.
        for (int i = 0; i < 200 && !"Finishing…".equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals("Picasso loaded it", "Finishing…", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_preview).getVisibility());
    }

    @Test
    public void finishedConverterPageGetsScriptAndConsoleLinkGivesPreview() {
        finishContentPage("https://www.tiktok.com/@user/video/4", "clip");
        // The converter address with a query still counts as the converter page, and its script
        // quotes the link of the content page finished just before.
        web.getWebViewClient().onPageFinished(webView, CONVERTER + "?4");
        assertTrue(web.getLastEvaluatedJavascript().contains("'https://www.tiktok.com/@user/video/4'"));

        consoleMessage("download-link \"https://dl.example.com/7YjoxO3/v.mp4\"");

        // The x in the path segment 7YjoxO3 comes back as w, giving 7YjowO3, while the rest of the
        // link, including the x in the host, is unchanged.
        assertEquals("marker's x swapped for w", "https://dl.example.com/7YjowO3/v.mp4",
                activity.prefsManager.getDownloadUrl());
        // The name found on the earlier content page fills the file name field.
        assertEquals("clip", ((EditText) activity.findViewById(R.id.filename_edittext)).getText().toString());
        View download = activity.findViewById(R.id.btn_download);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertTrue(download.isEnabled());
    }

    @Test
    public void emptyConsoleLinkIsReaderError() {
        // A thumbnail address is stored first so the test can see it cleared when the empty link
        // is treated as a reader failure.
        activity.prefsManager.setThumbUrl("https://p16-sign.example.com/t.webp");
        consoleMessage("download-link \"\"");

        assertTrue(logged("download_fail"));
        assertEquals("", activity.prefsManager.getThumbUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_download).getVisibility());
    }
}
