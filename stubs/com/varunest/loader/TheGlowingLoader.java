/*
 * Stand-in for the TheGlowingLoader library, which no registry here serves: a plain indeterminate
 * loader view.
 */
package com.varunest.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TheGlowingLoader extends ProgressBar {
    public TheGlowingLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
