/*
 * Checks MainActivity right after launch. The search bar shows, while the download button and
 * preview image stay hidden. The toolbar is the action bar, with About and Rate in its menu, and
 * write-storage permission is requested at start-up.
 */
package com.evrobex.downloader4tiktok.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.evrobex.downloader4tiktok.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchShowsSearchBarEmptyPreviewAndMenuAndAsksForStorage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_search_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_download).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_preview).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_about));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_rate));
        // The launch request carries that single permission and no other.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
