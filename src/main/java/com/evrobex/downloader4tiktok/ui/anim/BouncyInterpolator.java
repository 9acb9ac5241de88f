/*
 * Maps animation progress to a damped cosine that starts at 0, swings around 1 and settles toward
 * 1 as progress grows.
 */
package com.evrobex.downloader4tiktok.ui.anim;

import android.view.animation.Interpolator;

public class BouncyInterpolator implements Interpolator {

    public static final double AMPLITUDE_DEFAULT = 0.2;
    public static final int FREQUENCY_DEFAULT = 20;

    double mAmplitude = 1;
    double mFrequency = 10;

    public BouncyInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Computes 1 - e^(-time/mAmplitude)·cos(mFrequency·time), so time 0 gives 0; with
        // amplitude 0.2, e^(-5) leaves under 1% of the swing at time 1.
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }

}
