/*
 * Hosts the single screen of a video downloader and acts as the callback target for a reader and
 * the download flow. The reader reports a filename, a thumbnail and a download URL, and each is
 * stored through PrefsManager and reflected in the views through LayoutManager, which are created
 * together in initManagers before anything else uses them. The download button sends the stored
 * URL to a Downloader. A one-shot broadcast receiver then watches for DownloadManager completion
 * and switches the layout to its finished state. The rest opens store pages, shows a modal
 * fragment and logs analytics events.
 */
package com.evrobex.downloader4tiktok.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evrobex.downloader4tiktok.R;
import com.evrobex.downloader4tiktok.core.download.Downloader;
import com.evrobex.downloader4tiktok.core.manager.LayoutManager;
import com.evrobex.downloader4tiktok.core.manager.PrefsManager;
import com.evrobex.downloader4tiktok.listener.EventListener;
import com.evrobex.downloader4tiktok.listener.ReaderListener;
import com.evrobex.downloader4tiktok.ui.fragment.BigFragment;

public class MainActivity extends AppCompatActivity implements ReaderListener, EventListener
{
    /**
     * Used as the log tag on every Log call in this class.
     */
    private final String TAG = MainActivity.class.getCanonicalName();
    public PrefsManager prefsManager;
    BroadcastReceiver receiver;
    LayoutManager layoutManager;
    public String downloadableUrl = "";
    public String thumbnailUrl = "";

    /*Native library providing the encoded strings*/
    static
    {
        // Runs when the class is initialised, so the native getStuff methods are bound before any
        // call to them; a missing library fails class loading.
        System.loadLibrary("stuff");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /*Allow network access on the main thread*/
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Managers must exist before initViews and before any reader callback, all of which
        // dereference them.
        initManagers();
        layoutManager.initViews();
        hasPermissions();
    }

    @Override
    protected void onStart()
    {
        // Rebuilds the managers if they are null, so the callbacks below do not hit a null
        // manager.
        if (layoutManager == null || prefsManager == null)
            initManagers();

        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /*Runtime Permissions*/
    private boolean hasPermissions()
    {
        // Returns false and starts the system prompt when storage write is not granted, so the
        // current click stops; a later tap goes ahead once the user has granted it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
        return true;
    }

    @Override
    public void onFoundDlFilename(String name)
    {
        Log.i(TAG, "onFoundDlFilename() " + name);
        prefsManager.setDlFilename(name);
        // Every download is filed under the Movies directory with an .mp4 extension, which the
        // completion toast assumes when it prints Movies/ plus the name.
        prefsManager.setDlDirectory(Environment.DIRECTORY_MOVIES);
        prefsManager.setDlExtension(".mp4");
    }

    @Override
    public void onFoundThumbnail(String thumbnailUrl)
    {
        Log.i(TAG, "onFoundThumbnail() " + thumbnailUrl);
        this.thumbnailUrl = thumbnailUrl;

        prefsManager.setThumbUrl(thumbnailUrl);
        // The native string is Base64-decoded into the page the layout loads; the decode happens
        // here on the calling thread, and only the view work is posted.
        String converterUrl = new String(Base64.decode(getStuff1(), Base64.CRLF));

        runOnUiThread(() ->
        {
            layoutManager.loadUrl(converterUrl);
            // Reads the field when the runnable runs rather than when it was posted, so a
            // resetUrls in between skips the thumbnail load.
            if (!this.thumbnailUrl.isEmpty())
                layoutManager.loadThumb(this.thumbnailUrl);
        });
    }

    @Override
    public void onFoundDownloadUrl(String dlUrl)
    {
        Log.i(TAG, "onFoundDownloadUrl():" + dlUrl);
        // An empty URL counts as a reader failure: analytics, reset and empty layout all run and
        // nothing is stored.
        if (dlUrl.isEmpty())
        {
            onReaderError();
            return;
        }
        downloadableUrl = dlUrl;
        /*swap the "x" in the marker part of the link for "w"*/
        if (downloadableUrl.contains(LayoutManager.swapMarker))
        {
            // Only the marker substring changes: every "x" inside it becomes "w", and "x"
            // elsewhere in the URL is left alone.
            String swapped = LayoutManager.swapMarker.replace("x", "w");
            downloadableUrl = downloadableUrl.replace(LayoutManager.swapMarker, swapped);
        }
        prefsManager.setDownloadUrl(downloadableUrl);
        // Reader callbacks may arrive off the main thread, so layout changes are posted to the UI
        // thread.
        runOnUiThread(() -> layoutManager.previewLayout());
    }

    @Override
    public void onReaderError()
    {
        Log.e(TAG, "onReaderError()");
        eventDownloadFail();
        // Runs before the layout change so the stored URLs are already blank when the empty layout
        // shows.
        resetUrls();
        runOnUiThread(()->layoutManager.emptyLayout());
    }

    /*MANAGERS*/
    /*prefs & layout*/
    private void initManagers()
    {
        prefsManager = new PrefsManager();
        // The prefs manager needs this context before any getter or setter is called on it.
        prefsManager.initSharedPrefs(this);
        layoutManager = new LayoutManager(this);
    }

    /*DOWNLOAD RECEIVERS*/
    private void initDownloadReceiver()
    {
        // One receiver at a time: it unregisters itself after the first broadcast it gets.
        if (receiver != null) return;
        // Listens only for DownloadManager completion. After its first broadcast it unregisters
        // and clears the field, so the next download click registers a new one.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.i(TAG, "onDownloadReceived");
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
                {
                    String name = prefsManager.getDlFilename();
                    Log.i(TAG, "Downloaded file!");
                    Toast.makeText(context, "Downloaded to Movies/" + name, Toast.LENGTH_SHORT).show();
                    layoutManager.finishLayout();
                }
                unregisterReceiver(this);
                receiver = null;
            }
        };
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public void resetUrls()
    {
        Log.i(TAG, "resetUrls()");
        downloadableUrl = "";
        thumbnailUrl = "";
        prefsManager.setDownloadUrl("");
        prefsManager.setThumbUrl("");
        // Restores the default filename so a later download without a reported name still has one.
        prefsManager.setDlFilename("tokloader_video");
    }

    /*BUTTONS*/
    public void onDownloadClicked(View view)
    {
        if (!hasPermissions()) return;
        // Registered before the download starts so an early completion broadcast is not missed.
        initDownloadReceiver();
        eventDownload(layoutManager.getSearchText());
        layoutManager.downloadingLayout();

        // Uses the URL stored by onFoundDownloadUrl, so an earlier reset sends an empty string.
        new Downloader().start(prefsManager.getDownloadUrl(), this);
        Toast.makeText(this, "Downloading…", Toast.LENGTH_LONG).show();
    }

    // App Star
    public void onRateClick(MenuItem menuItem)
    {
        String appPackage = getPackageName();
        try
        {
            // Tries the store app's market scheme first. If no activity handles it, the web page
            // for the same package id is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
        }
    }

    // Developer page
    public void evroBex(MenuItem menuItem)
    {
        eventButtonClick("mvx");
        try
        {
            // Has no web fallback, so when nothing handles the link only a warning is logged.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID")));
        }
        catch (ActivityNotFoundException e)
        {
            Log.w(TAG, "unable to open link");
        }
    }

    // Modal
    public void showBigFrag(MenuItem menuItem)
    {
        int menuItemId = menuItem.getItemId();
        Bundle args = new Bundle();
        // The fragment gets the id of the menu item that opened it under this key.
        args.putInt(getString(R.string.key_extra_menu_item_id), menuItemId);

        findViewById(R.id.blur_view).setVisibility(View.VISIBLE);
        BigFragment fragment = new BigFragment();
        fragment.setArguments(args);
        ConstraintLayout holder = findViewById(R.id.frag_holder);
        // Clears the holder and replaces its fragment, so repeated taps show one modal rather than
        // a stack.
        holder.removeAllViews();
        holder.setVisibility(View.VISIBLE);
        getSupportFragmentManager()
                .beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.frag_holder, fragment, null)
                .commit();
    }

    public void closeBigFrag(View view)
    {
        // Only hides the holder and blur; the fragment stays attached until the next showBigFrag
        // replaces it.
        findViewById(R.id.frag_holder).setVisibility(View.GONE);
        findViewById(R.id.blur_view).setVisibility(View.GONE);
    }

    /*ANALYTICS*/
    @Override
    public void eventInvalidUrl(String url)
    {
        Bundle bundle = new Bundle();
        bundle.putString("value", url);
        FirebaseAnalytics.getInstance(this).logEvent("invalid_url", bundle);
    }

    @Override
    public void eventButtonClick(String btn)
    {
        Bundle bundle = new Bundle();
        bundle.putString("value", btn);
        FirebaseAnalytics.getInstance(this).logEvent("button_click", bundle);
    }

    @Override
    public void eventConversion(String id)
    {
        Bundle bundle = new Bundle();
        // Unlike the other events, which put their argument under "value", this one uses
        // "ad_unit_name".
        bundle.putString("ad_unit_name", id);
        FirebaseAnalytics.getInstance(this).logEvent("conversion", bundle);
    }

    @Override
    public void eventDownload(String pageUrl)
    {
        Bundle bundle = new Bundle();
        bundle.putString("value", pageUrl);
        FirebaseAnalytics.getInstance(this).logEvent("file_download", bundle);
    }

    @Override
    public void eventDownloadFail()
    {
        Bundle bundle = new Bundle();
        // Logs whatever search text the layout holds at failure time, which may differ from the
        // URL that was read.
        bundle.putString("value", layoutManager.getSearchText());
        FirebaseAnalytics.getInstance(this).logEvent("download_fail", bundle);
    }

    public static native String getStuff0();

    public static native String getStuff1();

    public static native String getStuff2();

    public static native String getStuff3();
}
