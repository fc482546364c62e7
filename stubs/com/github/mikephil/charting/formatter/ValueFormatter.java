// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Turns values and axis values into the text drawn for them. */
public class ValueFormatter {
    private final DecimalFormat format = new DecimalFormat("#,##0.##");

    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
