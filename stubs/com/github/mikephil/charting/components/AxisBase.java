// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

/**
 * An axis: its labels (count, granularity, formatter), grid lines, and a fixed minimum or maximum
 * that overrides the data's extent (NaN while unset).
 */
public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected float granularity = 0f;
    protected ValueFormatter valueFormatter = new ValueFormatter();
    protected float axisMinimum = Float.NaN;
    protected float axisMaximum = Float.NaN;
    protected int labelCount = 6;
    protected boolean forceLabels = false;
    protected boolean centerAxisLabels = false;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** With force, exactly count labels from minimum to maximum; else at most count. */
    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public boolean isForceLabelsEnabled() {
        return forceLabels;
    }

    /** Labels sit in the middle between two axis values rather than on them. */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return centerAxisLabels;
    }
}
