// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/**
 * The series of a bar chart and the bar width in x units. groupBars sets the bars of the series
 * side by side in groups, one group per entry index.
 */
public class BarData extends ChartData<IBarDataSet> {
    private float barWidth = 0.85f;
    int groupCount = 0;
    float groupFromX, groupWidth;

    public BarData(List<IBarDataSet> dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        barWidth = width;
    }

    public float getBarWidth() {
        return barWidth;
    }

    /** Width of a group: one bar plus barSpace per series, plus groupSpace. */
    public float getGroupWidth(float groupSpace, float barSpace) {
        return dataSets.size() * (barWidth + barSpace) + groupSpace;
    }

    /**
     * Group i spans fromX + i * groupWidth onwards, half of groupSpace on each side; in it the
     * bar of series k sits at slot k. Each entry's x becomes the centre of its bar.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        groupFromX = fromX;
        groupWidth = getGroupWidth(groupSpace, barSpace);
        groupCount = 0;
        for (IBarDataSet set : dataSets) {
            groupCount = Math.max(groupCount, set.getEntries().size());
        }
        for (int k = 0; k < dataSets.size(); k++) {
            List<BarEntry> entries = dataSets.get(k).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                float start = fromX + i * groupWidth + groupSpace / 2 + k * (barWidth + barSpace);
                entries.get(i).setX(start + barSpace / 2 + barWidth / 2);
            }
        }
        notifyDataChanged();
    }

    public boolean isGrouped() {
        return groupCount > 0;
    }

    public int getGroupCount() {
        return groupCount;
    }

    /** Centre of group i on the x axis. */
    public float getGroupCenter(int i) {
        return groupFromX + (i + 0.5f) * groupWidth;
    }
}
