// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: only
// what DevilChartComponent calls, written from its calls; charts draw their data simply on a Canvas.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** A labelled series of entries with its colours. */
public interface IDataSet<T extends Entry> {
    List<T> getEntries();

    String getLabel();

    /** Colour of the entry at that index; the colours repeat. */
    int getColor(int index);
}
