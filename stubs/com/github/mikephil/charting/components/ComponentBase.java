// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.components;

/** Shared settings of the parts of a chart around the data; sizes in dp. */
public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float yOffset = 5f;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setYOffset(float offset) {
        yOffset = offset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
