/*
 * Provides static helpers that check a url by substring and clean user text into a short file
 * name.
 */
package com.evrobex.downloader4tiktok.core.manager;

import android.util.Log;

import androidx.annotation.NonNull;

public final class SafetyManager {
    private static final String TAG = SafetyManager.class.getCanonicalName();

    // Subdomains for legitimate url checks
    public static final String SUBDOMAIN_1 = "tiktok.com", SUBDOMAIN_2 = "musical.ly";

    // Maximum filename length, currently at 29 characters
    public static final int MAX_LENGTH_FILENAME = 29;

    public static final String PHONE_UA = "Mozilla/5.0 (Linux; {Android Version}; {Build Tag etc.})"
            + " AppleWebKit/{WebKit Rev} (KHTML, like Gecko)"
            + " Chrome/{Chrome Rev} Mobile Safari/{WebKit Rev}";

    public static boolean isValidUrl(String s) {
        // This is a plain substring test, so any text containing tiktok.com or musical.ly anywhere
        // passes.
        return (s.contains(SUBDOMAIN_2) || s.contains(SUBDOMAIN_1));
    }

    @NonNull
    public static String formatFileName(@NonNull String in) {
        Log.i(TAG, "formatFileName: " + in);
        // Keeps only ASCII letters, digits and underscores, so "__My Video!!" becomes "__MyVideo";
        // truncation to 29 runs before underscores are stripped, so the result can be shorter.
        String out = in.replaceAll("[^a-zA-Z0-9_]", "");

        if (out.length() > MAX_LENGTH_FILENAME)
            out = out.substring(0, MAX_LENGTH_FILENAME);

        // strip leading underscores
        while (out.startsWith("_") && out.length() > 1)
            out = out.substring(1);

        // The result is empty only when no allowed character survived, such as "!!!", and then the
        // default name is used.
        if (out.isEmpty())
            out = "tokloader_video";

        return out;
    }
}
