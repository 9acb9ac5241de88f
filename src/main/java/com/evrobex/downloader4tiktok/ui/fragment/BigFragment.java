/*
 * Inflates a content page chosen by the menu item id in its arguments: the about layout, or the
 * privacy-policy layout filled from a string array, with any other id falling back to the about
 * layout. The chosen root view then gets the transparent color as background before it is
 * returned.
 */
package com.evrobex.downloader4tiktok.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.evrobex.downloader4tiktok.R;

public class BigFragment extends Fragment {

    private static final String TAG = BigFragment.class.getName();

    public BigFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays 0 when arguments or the key are missing, and 0 matches no resource id, so the
        // default branch runs.
        int menuItemId = 0;
        if (getArguments() != null) {
            menuItemId = getArguments().getInt(getString(R.string.key_extra_menu_item_id), 0);
        }

        View rootView;
        switch (menuItemId) {
            case R.id.action_about:
                rootView = inflater.inflate(R.layout.frag_about, container, false);
                break;
            case R.id.action_pp:
                rootView = inflater.inflate(R.layout.frag_pp, container, false);
                fillPrivacyPolicy(rootView);
                break;

            default:
                Log.w(TAG, "Unknown menu action");
                rootView = inflater.inflate(R.layout.frag_about, container, false);
                break;
        }

        int colorTransparent = ContextCompat.getColor(rootView.getContext(), R.color.transparent);
        rootView.setBackgroundColor(colorTransparent);

        return rootView;

    }

    /**
     * Shows only the first entry of pp_section_body, so that array needs at least one item or the
     * indexing throws.
     */
    public void fillPrivacyPolicy(View rootView) {
        Resources res = getResources();
        String[] paragraphs = res.getStringArray(R.array.pp_section_body);

        TextView paragraph1 = rootView.findViewById(R.id.text_pp_body);
        paragraph1.setText(paragraphs[0]);
    }
}
