/*
 * Wraps one private SharedPreferences file holding the download url, file name, extension,
 * directory, thumbnail url and a run counter. initSharedPrefs must run first, because every getter
 * and setter uses the preferences object it opens. Each setter writes one value under a fixed key
 * with apply. Each getter returns an empty string, or 0 for the counter, when its key is absent.
 * File names pass through SafetyManager.formatFileName before they are stored.
 */
package com.evrobex.downloader4tiktok.core.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.evrobex.downloader4tiktok.R;

public class PrefsManager {
    private static final String TAG = PrefsManager.class.getCanonicalName();
    /**
     * These are string resource ids; initSharedPrefs turns them into key names through a Context.
     */
    public static final int[] KEYS = new int[]{
            R.string.key_prefs_total_runs,
            R.string.key_prefs_path,
            R.string.key_prefs_download_url,
            R.string.key_prefs_thumb_url,
            R.string.key_prefs_dl_filename,
            R.string.key_prefs_dl_directory,
            R.string.key_prefs_dl_extension
    };

    /**
     * Evaluated once, when the class loads, and ends with a slash so a file name can be appended
     * directly.
     */
    public static final String BASE_MOVIES_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/";

    SharedPreferences sharedPrefs;

    public PrefsManager() {
    }

    /**
     * This function initializes the shared preferences.
     * Missing keys are added with empty values.
     * <br>
     *
     * @param context Context used to open the preferences file
     */
    public void initSharedPrefs(Context context) {
        try {
            String filename = context.getString(R.string.key_shared_prefs_file);
            sharedPrefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();

            // The counter is seeded with 0 only when absent, so an existing count survives later
            // calls.
            if (!sharedPrefs.contains("TOTAL_RUNS")) edit.putInt("TOTAL_RUNS", 0);
            edit.apply();

            // Each key name missing from the file gets an empty string; keys already present keep
            // their values.
            for (int i = 0; i < KEYS.length; i++) {
                String sharedKey = context.getString(KEYS[i]);

                if (!sharedPrefs.contains(sharedKey)) {
                    edit.putString(sharedKey, "");
                    edit.apply();
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void setDownloadUrl(String newUrl) {
        Log.i(TAG, "set url in shared prefs: {DOWNLOAD_URL," + newUrl + "}");

        // apply updates the in-memory value at once and writes it to disk in the background.
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("DOWNLOAD_URL", newUrl);
        edit.apply();
    }

    public String getDownloadUrl() {
        return sharedPrefs.getString("DOWNLOAD_URL", "");
    }

    public void setDlFilename(String newName) {
        // The stored name is always the formatted form; for example, "My clip!" is stored as
        // "Myclip".
        newName = SafetyManager.formatFileName(newName);
        Log.i(TAG, "set in shared prefs: {DL_FILENAME," + newName + "}");

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("DL_FILENAME", newName);
        edit.apply();
    }

    public String getDlFilename() {
        return sharedPrefs.getString("DL_FILENAME", "");
    }

    public void setDlExtension(String newExtension) {
        Log.i(TAG, "set in shared prefs: {DL_EXTENSION," + newExtension + "}");

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("DL_EXTENSION", newExtension);
        edit.apply();
    }

    public String getDlExtension() {
        return sharedPrefs.getString("DL_EXTENSION", "");
    }

    public void setDlDirectory(String newDir) {
        Log.i(TAG, "set in shared prefs: {DL_DIRECTORY," + newDir + "}");

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("DL_DIRECTORY", newDir);
        edit.apply();
    }

    public String getDlDirectory() {
        return sharedPrefs.getString("DL_DIRECTORY", "");
    }

    public void setThumbUrl(String newThumbUrl) {
        Log.i(TAG, "setting shared pref: {THUMB_URL," + newThumbUrl + "}");

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putString("THUMB_URL", newThumbUrl);
        edit.apply();
    }

    public String getThumbUrl() {
        return sharedPrefs.getString("THUMB_URL", "");
    }

    /**
     * Reads the count, adds one and writes it back, returning the new total; the first call on a
     * fresh file returns 1.
     */
    public int incrementTotalRuns() {
        int total = sharedPrefs.getInt("TOTAL_RUNS", 0);
        total++;
        Log.i(TAG, "set pref: {TOTAL_RUNS," + total + "}");

        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt("TOTAL_RUNS", total);
        edit.apply();
        return total;
    }

    public int getTotalRuns() {
        return sharedPrefs.getInt("TOTAL_RUNS", 0);
    }
}
