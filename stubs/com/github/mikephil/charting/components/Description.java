// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.components;

/** The chart's description; callers only switch it off and never give it a text to draw. */
public class Description extends ComponentBase {
}
