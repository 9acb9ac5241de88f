/*
 * Robolectric tests for MainActivity's toolbar menu. About and the privacy policy open a panel in
 * frag_holder over a blur view, and a click on the blur view closes both. Rate opens the market
 * link, or the store web page when nothing handles that link. The developer item logs an analytics
 * click and opens the developer page; if nothing can open it, the activity logs a line and keeps
 * running. Each test starts with the started-activity queue empty, so getNextStartedActivity sees
 * only what that test triggered.
 */
package com.evrobex.downloader4tiktok.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evrobex.downloader4tiktok.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Web address of the app's store page, which Rate falls back to.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.evrobex.downloader4tiktok";
    private MainActivity activity;
    private Menu menu;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Cleared so the queue of started activities holds only what each test triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Clicks a menu item and idles the main looper so the panel's fragment is in place. Checks
     * that the panel and blur view show, then returns the body text. That is the privacy-policy
     * body view when present, otherwise the panel's first child, which must then be a TextView.
     */
    private String panelText(int id) {
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View panel = activity.findViewById(R.id.frag_holder);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blur_view).getVisibility());
        TextView body = activity.findViewById(R.id.text_pp_body);
        return body != null ? body.getText().toString() : ((TextView) ((ViewGroup) panel).getChildAt(0)).getText().toString();
    }

    @Test
    public void aboutAndPrivacyPolicyPanelsShowAndClose() {
        assertEquals(activity.getString(R.string.about_body), panelText(R.id.action_about));
        // The privacy-policy panel shows the first entry of pp_section_body.
        assertEquals(activity.getResources().getStringArray(R.array.pp_section_body)[0], panelText(R.id.action_pp));
        // Rate's id is not a panel id, and showBigFrag falls back to About, so no privacy-policy
        // body view exists afterwards.
        activity.showBigFrag(menu.findItem(R.id.action_rate));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("unknown id shows About", activity.findViewById(R.id.text_pp_body));

        activity.findViewById(R.id.blur_view).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.frag_holder).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blur_view).getVisibility());
    }

    @Test
    public void rateOpensStoreAppOrElseStorePage() {
        menu.performIdentifierAction(R.id.action_rate, 0);
        assertEquals(Uri.parse("market://details?id=com.evrobex.downloader4tiktok"),
                shadowOf(activity).getNextStartedActivity().getData());

        // With checkActivities on, starting an activity fails unless something resolves the
        // intent. Only the store page gets a resolver, so the market link fails and the web page
        // opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        menu.performIdentifierAction(R.id.action_rate, 0);
        assertEquals(Uri.parse(STORE_PAGE), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void developerPageLogsClickAndOpensPageOrWarns() {
        menu.performIdentifierAction(R.id.action_developer, 0);
        // The click is logged as a button_click event whose parameters hold value=mvx.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("button_click ") && l.msg.contains("value=mvx")));
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("https://play.google.com/store/apps/dev?id="));

        // Now nothing resolves the developer page, so opening it fails. The activity is expected
        // to log "unable to open link" under its class name and not finish.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.action_developer, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowLog.getLogsForTag(MainActivity.class.getCanonicalName()).stream().anyMatch(l -> l.msg.equals("unable to open link")));
        assertFalse(activity.isFinishing());
    }
}
