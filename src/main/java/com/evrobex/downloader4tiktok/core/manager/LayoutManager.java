/*
 * Drives the single-screen UI. A search bar watcher detects a pasted link or a cleared bar, loads
 * the link into a WebView, and moves the screen through loading, preview, downloading and finished
 * states. Two nested clients watch that WebView: MvxClient reads the content page's html for a
 * file name, runs a script on the converter page and reports thumbnail requests, while
 * MvxChromeClient picks the download link out of console messages. Public static strings carry the
 * content and target urls between the instance and the static nested clients. The constructor
 * needs a MainActivity, and initViews must run before any layout or load method.
 */
package com.evrobex.downloader4tiktok.core.manager;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.mancj.materialsearchbar.MaterialSearchBar;
import com.evrobex.downloader4tiktok.R;
import com.evrobex.downloader4tiktok.activity.MainActivity;
import com.evrobex.downloader4tiktok.core.reader.HtmlReader;
import com.evrobex.downloader4tiktok.listener.ReaderListener;
import com.evrobex.downloader4tiktok.ui.anim.BouncyInterpolator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.varunest.loader.TheGlowingLoader;

public class LayoutManager {
    private static final String TAG = LayoutManager.class.getCanonicalName();
    public static final long ANIM_DURATION_ENTRANCE = 1100L;
    /**
     * evaluateJavascript returns the script's value JSON-encoded, so the page html arrives as one
     * quoted string with escaped inner quotes, starting with MVX.
     */
    private static final String JS_SCRIPT_INNER_HTML = "'MVX'+document.documentElement.innerHTML;";
    /**
     * Public and static, so these values are shared by every LayoutManager and both nested
     * clients. descriptionMeta is written in the escaped form that quotes take in that
     * JSON-encoded html.
     */
    public static String
            contentUrl = "", targetUrl = "",
            // swapMarker is the part of a download link whose x is swapped for w;
            // consoleLinkMarker marks the console message carrying the download link
            swapMarker = "7YjoxO3", consoleLinkMarker = "download-link",
            descriptionMeta = "name=\\\"description\\\"",
            // marker of thumbnail request urls
            thumbnailMarker = "p16-sign";
    /**
     * All views below are found in initViews, so every layout method depends on initViews having
     * run; main is also the ReaderListener given to the chrome client.
     */
    MainActivity main;
    WebView previewWebView;
    Animation bounce;
    ImageView imgPreview;
    TheGlowingLoader glowingLoader;
    ScrollView mainScroll;
    ImageButton btnDownload, btnDone;
    EditText filenameEdittext;
    MaterialSearchBar searchBar;

    public LayoutManager(Context context) {
        // The context must be a MainActivity; any other context makes this cast throw
        // ClassCastException.
        main = (MainActivity) context;
        initAnimations();
    }

    public void initViews() {
        imgPreview = main.findViewById(R.id.img_preview);
        glowingLoader = main.findViewById(R.id.glowing_loader);
        btnDownload = main.findViewById(R.id.btn_download);
        searchBar = main.findViewById(R.id.main_search_bar);
        btnDone = main.findViewById(R.id.btn_edit);
        filenameEdittext = main.findViewById(R.id.filename_edittext);
        mainScroll = main.findViewById(R.id.main_scroll);

        // The preview WebView gets its clients here, before any url is loaded, so the first page's
        // events reach them.
        initPreviewWebView();
        main.setSupportActionBar(main.findViewById(R.id.toolbar));

        // ?Set the text watcher in the search bar (a bit hacky, but it works)
        searchBar.addTextChangeListener(new TextWatcher() {
            // Number of characters about to be replaced, kept from beforeTextChanged for the
            // onTextChanged call that follows it.
            int oldCount;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldCount = count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ?"cleared-searchbar" event
                if (s.length() == 0 && oldCount != 0) {
                    Log.i(TAG, "Event: Cleared search bar");
                    main.resetUrls();
                    killKeyboard();
                    emptyLayout();

                } else if (count - oldCount > 1) {
                    // ?"paste-in-searchbar" event
                    Log.i(TAG, "Event: Text pasted in search bar");
                    // resetUrls runs before the pasted text is judged, so it runs whether or not
                    // the text turns out to be a link.
                    main.resetUrls();

                    // Sets context urls and calls load,
                    // else the event is triaged to MainActivity#eventInvalidUrl()
                    if (s.toString().trim().startsWith("http")) {
                        targetUrl = s.toString().trim();
                        loadUrl(targetUrl);
                    } else {
                        main.eventInvalidUrl(s.toString());
                        Toast.makeText(main, main.getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initAnimations() {
        bounce = AnimationUtils.loadAnimation(main, R.anim.bouncy);
        // The animation's own duration is replaced by the 1100 ms entrance duration, which both
        // buttons then share.
        bounce.setDuration(ANIM_DURATION_ENTRANCE);
        BouncyInterpolator interpolator = new BouncyInterpolator(
                BouncyInterpolator.AMPLITUDE_DEFAULT, BouncyInterpolator.FREQUENCY_DEFAULT);
        bounce.setInterpolator(interpolator);
    }

    public void killKeyboard() {
        InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the search bar view, and flag 0 hides the keyboard with no
        // extra conditions.
        imm.hideSoftInputFromWindow(main.findViewById(R.id.main_search_bar).getWindowToken(), 0);
    }

    private void initPreviewWebView() {
        previewWebView = main.findViewById(R.id.preview_webview);
        previewWebView.setWebViewClient(new MvxClient());
        previewWebView.setWebChromeClient(new MvxChromeClient(main));
    }

    public void loadUrl(String url) {
        Log.i(TAG, "loadUrl(): " + url);
        killKeyboard();
        loadingLayout();

        // JavaScript and DOM storage are switched on, and a desktop browser user agent replaces
        // the WebView default before each load.
        WebSettings settings = previewWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.164 Safari/537.36");

        // Third-party cookies are accepted for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(previewWebView, true);
        // contentUrl is static, so every instance and both nested clients see the url requested
        // last.
        contentUrl = url;
        previewWebView.loadUrl(url);
    }

    /**
     * One of five screen states (empty, loading, preview, downloading, finish), each setting the
     * visibility and enabled flags of the same controls.
     */
    public void emptyLayout() {
        Log.i(TAG, ".emptyLayout()");
        // ?general initial layout
        imgPreview.setVisibility(View.GONE);
        searchBar.setEnabled(true);
        glowingLoader.setVisibility(View.GONE);
        // Alpha is restored here because the thumbnail success path dims the loader to 0.69.
        glowingLoader.setAlpha(1.0f);
        btnDownload.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);
        filenameEdittext.setEnabled(false);
        filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInvisible));
        filenameEdittext.setText("");
    }

    public void loadingLayout() {
        Log.i(TAG, ".loadingLayout()");
        // INVISIBLE rather than GONE keeps the preview's space in the layout during loading.
        imgPreview.setVisibility(View.INVISIBLE);
        searchBar.setEnabled(false);
        glowingLoader.setVisibility(View.VISIBLE);
        btnDownload.setVisibility(View.GONE);
        btnDone.setVisibility(View.GONE);
    }

    public void loadThumb(String thumbnailLink) {
        imgPreview.setVisibility(View.VISIBLE);
        // The thumbnail is shown dimmed at 0.43 until previewLayout raises it to 1.0.
        imgPreview.setAlpha(0.43f);

        Picasso.get()
                .load(thumbnailLink)
                .fit()
                .centerCrop()
                .into(imgPreview, new Callback() {
                    @Override
                    public void onSuccess() {
                        Toast.makeText(imgPreview.getContext(), "Finishing…", Toast.LENGTH_SHORT).show();
                        // A loaded thumbnail dims the loader, which stays visible until
                        // previewLayout hides it.
                        glowingLoader.setAlpha(0.69f);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w(TAG, "picasso failed! url: " + thumbnailLink);
                        e.printStackTrace();
                        Toast.makeText(imgPreview.getContext(), "Missing thumbnail", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void previewLayout() {
        Log.i(TAG, ".previewLayout()");
        // The stored file name is shown without its extension, as cut by updateEditFilenameView.
        updateEditFilenameView(main.prefsManager.getDlFilename());
        searchBar.setEnabled(true);
        imgPreview.setAlpha(1.0f);
        glowingLoader.setVisibility(View.GONE);
        glowingLoader.setAlpha(1.0f);
        btnDone.setVisibility(View.GONE);
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.startAnimation(bounce);
        btnDownload.setEnabled(true);
        filenameEdittext.setEnabled(true);
        filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInverse));
        // The scroll offset is set to the filename field's bottom coordinate within its parent.
        mainScroll.scrollTo(0, filenameEdittext.getBottom());
    }

    public void downloadingLayout() {
        Log.i(TAG, ".downloadingLayout");
        // The edited name is saved before the field is disabled, so Downloader later reads the
        // formatted name from prefs.
        updateFilenamePref();
        searchBar.setEnabled(false);
        glowingLoader.setVisibility(View.VISIBLE);
        btnDone.setVisibility(View.GONE);
        btnDownload.setVisibility(View.GONE);
        filenameEdittext.setEnabled(false);
        filenameEdittext.setHintTextColor(main.getColor(R.color.shadowInvisible));
    }

    public void finishLayout() {
        Log.i(TAG, ".finishLayout()");
        glowingLoader.setVisibility(View.GONE);
        searchBar.setEnabled(true);
        btnDownload.setVisibility(View.GONE);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.startAnimation(bounce);
    }

    public void updateFilenamePref() {
        String editText = filenameEdittext.getText().toString();
        // An empty field stores the default name; other text goes through setDlFilename, which
        // formats it before storing.
        if (editText.isEmpty()) {
            main.prefsManager.setDlFilename("tokloader_video");
        } else
            main.prefsManager.setDlFilename(editText);
    }

    public void updateEditFilenameView(String input) {
        // Cuts at the last dot: "clip.mp4" becomes "clip" and "a.b.mp4" becomes "a.b", while a
        // name with no dot is shown unchanged.
        if (input.indexOf('.') != -1)
            input = input.substring(0, input.lastIndexOf('.'));
        filenameEdittext.setText(input);
    }

    public String getSearchText() {
        return searchBar.getText();
    }

    /*
     *  Custom WebViewClient
     */
    private static class MvxClient extends WebViewClient {
        /**
         * Static, so the last finished url is shared by every MvxClient; repeat events for it are
         * ignored until a different page finishes.
         */
        static String currentUrl;
        private final String TAG = MvxClient.class.getCanonicalName();

        public MvxClient() {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            Log.i(TAG, "onPageFinished: " + url);

            // skip repeated events for the same page
            if (url.equals(currentUrl))
                return;
            currentUrl = url;

            // MainActivity.getStuff1 supplies a Base64 string, decoded on each new page; the
            // decoded text marks pages for the second branch below.
            String converterUrl = new String(Base64.decode(MainActivity.getStuff1(), Base64.CRLF));
            Log.i(TAG, "converterUrl: " + converterUrl);

            // content page: read its html to extract the download filename
            if (url.contains("tiktok.com/@")) {
                // Kept for the later script, which substitutes it for "{}". If a converter page
                // finishes first, that script gets whatever targetUrl already holds.
                targetUrl = url;

                // The script reads the whole page html, and HtmlReader turns that result into the
                // file name passed to MainActivity.
                Runnable runnable = () -> view.evaluateJavascript(JS_SCRIPT_INNER_HTML, resultHtml -> {
                    Log.i(TAG, "html callback: ");
                    String dlFilename = HtmlReader.extractDlFilename(resultHtml);
                    Log.i(TAG, "extracted filename: " + dlFilename);

                    ((MainActivity) view.getContext()).onFoundDlFilename(dlFilename);
                });

                // run the JS *with a delay
                new Handler().postDelayed(runnable, 123L);

            } else if (url.contains(converterUrl)) {
                // user is on the target url -> inject js into page and wait for btn click event
                Log.i(TAG, "evaluating javascript");

                WebSettings settings = view.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);

                // String.replace swaps every "{}" in the decoded script for the current targetUrl.
                String script = new String(Base64.decode(MainActivity.getStuff2(), Base64.CRLF))
                        .replace("{}", targetUrl);

                // getStuff2 -> js inserting the link into the page
                view.evaluateJavascript(
                        script,
                        (i) -> Log.i(TAG, "inserted url: " + targetUrl));
            }
        }

        /**
         * WebView calls this on a thread other than the UI thread for each resource request, so
         * onFoundThumbnail is reached off the UI thread.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // ?Manually fetch and load thumbnail in the image preview
            String url = request.getUrl().toString();

            // A request qualifies when its url has the thumbnail marker and contains neither
            // "100x100" nor ".jpeg"; a marked url ending in .jpeg is skipped.
            if (url.contains(thumbnailMarker)
                    && !url.contains("100x100")
                    && !url.contains(".jpeg")) {

                Log.i(TAG, "intercepted thumbnail: " + url);
                ((MainActivity) view.getContext()).onFoundThumbnail(url);
            }

            // The request is only observed; returning the default lets WebView fetch it as usual.
            return super.shouldInterceptRequest(view, request);
        }
    }

    /*
     *  Custom WebChromeClient Implementation
     */
    private static class MvxChromeClient extends WebChromeClient {
        private final String TAG = MvxChromeClient.class.getCanonicalName();
        private ReaderListener listener;

        // Listener is set as context on construction. See:
        // LayoutManager#initPreviewWebView() && ReaderListener
        MvxChromeClient(ReaderListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            String msg = cm.message();

            Log.i(TAG, "onConsoleMessage: " + msg);

            // target message received from js click callback
            if (msg.contains(consoleLinkMarker)) {
                String dlUrl = HtmlReader.extractDlUrl(msg);
                listener.onFoundDownloadUrl(dlUrl);
            }

            // Returns the default result, leaving the message to WebView's normal console
            // handling.
            return super.onConsoleMessage(cm);
        }
    }
}
