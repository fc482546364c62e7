// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** Easing curves for chart animations. */
public class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Quadratic: speeds up over the first half, slows down over the second. */
    public static final EasingFunction EaseInOutQuad = new EasingFunction() {
        @Override
        public float getInterpolation(float t) {
            return t < 0.5f ? 2 * t * t : -1 + (4 - 2 * t) * t;
        }
    };
}
